// Stand-in for the Sollaria ELD vendor library (a device's library that can't be had here).
package com.sollaria.eldblelib;

/** A line the ELD broadcast. */
public class EldBroadcast {
    final String line;

    EldBroadcast(String line) {
        this.line = line;
    }
}
