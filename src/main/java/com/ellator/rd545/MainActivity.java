/*
 * Registers both native plugins before super.onCreate, so the bridge built there can expose them.
 */
package com.ellator.rd545;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TanitaBondPlugin.class);
        registerPlugin(PrecisionFitPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
