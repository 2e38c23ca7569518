// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here).
package com.sollaria.eldblelib;

import java.util.ArrayList;

public interface EldBleScanCallback {
    /** The ELDs found, or null when there is none. */
    void onScanResult(ArrayList list);
}
