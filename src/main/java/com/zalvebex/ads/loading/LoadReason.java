/*
 * Gives each load reason a fixed integer priority; the queue serves larger values first.
 */
package com.zalvebex.ads.loading;

public enum LoadReason {
    Preload(1), Show(2), Other(0);

    private final int priority;

    private LoadReason(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
