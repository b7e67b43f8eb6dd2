/*
 * Mutable batch of short-array samples with a count and a finished flag.
 */
package com.zalteza.zapr.datasdk.wifi;

import java.util.ArrayList;

public class WifiScanBatch {
    public ArrayList<short[]> samples;
    public int sampleCount;
    public boolean finished;

    public WifiScanBatch() {
        samples = new ArrayList<>();
    }

}
