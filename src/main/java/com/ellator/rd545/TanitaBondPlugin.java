package com.ellator.rd545;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity beside PrecisionFit; the page sees it as "TanitaBond". It has no methods.
 */
@CapacitorPlugin(name = "TanitaBond")
public class TanitaBondPlugin extends Plugin {
}
