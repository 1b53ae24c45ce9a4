/*
 * Measures wall-clock milliseconds since the last start call; before any start, it counts from the
 * epoch.
 */
package com.zalvebex.ads;

import java.util.Date;

public class DurationTimer {

    private long startTime = 0;

    public void start(){
        startTime = new Date().getTime();
    }

    public long getCurrentDuration(){
        return (new Date().getTime() - startTime);
    }

}
