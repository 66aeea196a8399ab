/*
 * Static helpers: a mode check that accepts only 1 or 2, an iterator over what the protocol
 * handler encodes from a map for a given mode, and a mapping from three source names to integer
 * ids.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;

import java.util.HashMap;
import java.util.Iterator;

public abstract class CommandEncoder {

    public static int validateMode(int mode) {
        switch (mode) {
            case 1:
                return 1;
            case 2:
                return 2;
        }
        // Any mode other than 1 or 2 ends here, since throwing null raises a NullPointerException.
        throw null;
    }

    public static Iterator getProtocolIterator(int mode, ICBleProtocol handler,HashMap dict) {
        return handler.encodeData(dict, mode).iterator();
    }

    public static int sourceIdFromName(String name) {
        if (name != null) {
            if (name.equals("CAMERA")) {
                return 2;
            }
            if (name.equals("PHOTOS")) {
                return 3;
            }
            if (name.equals("PROMPT")) {
                return 1;
            }
            // Matching is case-sensitive, so "camera" is rejected here, while null is rejected
            // below with a NullPointerException.
            throw new IllegalArgumentException("No enum constant com.capacitorjs.plugins.camera.CameraSource.".concat(name));
        }
        throw new NullPointerException("Name is null");
    }
}
