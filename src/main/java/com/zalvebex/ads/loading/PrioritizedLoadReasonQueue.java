/*
 * Keeps one list of ad zones per load reason and hands zones out by reason priority. The
 * constructor sorts the reasons in descending priority (Show, Preload, Other) and creates an empty
 * list for each. add leaves a zone in exactly one list, and pop takes the head of the first
 * non-empty list in that order.
 */
package com.zalvebex.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.AdZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class PrioritizedLoadReasonQueue {

    @NonNull
    private final HashMap<LoadReason, ArrayList<AdZone>> mQueues = new HashMap<>(LoadReason.values().length);
    private final LoadReason[] prioritySortedReasons;

    public PrioritizedLoadReasonQueue() {
        prioritySortedReasons = LoadReason.values().clone();
        Arrays.sort(prioritySortedReasons, new LoadReasonComparator());
        for (LoadReason reason : LoadReason.values()) {
            mQueues.put(reason, new ArrayList<AdZone>());
        }
    }

    /**
     * Walks the reasons from highest priority down. If a higher list already holds the zone, it
     * stays there unmoved and every lower list drops it. Otherwise it is moved to the head of the
     * target list and removed from the lists below. Example: a zone is queued under Show, then
     * add(zone, Preload) is called; Show contains it, so Preload and Other remove it.
     */
    public void add(@NonNull AdZone zone, @NonNull LoadReason loadReason) {
        // If already queued in a queue of lower priority, remove it.
        boolean alreadyQueued = false;
        for (LoadReason r : prioritySortedReasons) {
            ArrayList<AdZone> rQueue = mQueues.get(r);
            if (!alreadyQueued) {
                if (r == loadReason) {
                    rQueue.remove(zone);
                    rQueue.add(0, zone); // add to beginning if this is target queue
                }
                alreadyQueued = rQueue.contains(zone);
            } else {
                rQueue.remove(zone);
            }

        }
    }

    @Nullable
    public QueuedZone pop() {
        // Returns null only when every list is empty. Within one reason, the most recently added
        // zone comes out first, because add inserts at index 0.
        for (LoadReason r : prioritySortedReasons) {
            ArrayList<AdZone> rQueue = mQueues.get(r);
            if (!rQueue.isEmpty()) {
                AdZone zone = rQueue.remove(0);
                return new QueuedZone(zone, r);
            }
        }
        return null;
    }

    public static class QueuedZone {
        public final AdZone adZone;
        public final LoadReason loadReason;
        public QueuedZone(AdZone adZone, LoadReason loadReason) {
            this.adZone = adZone;
            this.loadReason = loadReason;
        }
    }

    /**
     * Orders by descending priority: compare(Show, Preload) gives 1 - 2 = -1, so Show sorts first.
     */
    public static class LoadReasonComparator implements Comparator<LoadReason> {
        @Override
        public int compare(LoadReason r1, LoadReason r2) {
            return r2.getPriority() - r1.getPriority();
        }
    }

}
