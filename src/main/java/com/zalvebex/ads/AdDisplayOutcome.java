package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Offer;
import com.zalvebex.util.TimestampProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What happened during one ad display: the events by name, each occurrence with its time relative
 * to the start and an int context (a VAST progress percent or error code, else 0), the offer
 * shown, and whether the display was aborted. AdManager reads it to report the display.
 */
public class AdDisplayOutcome {

    /**
     * One occurrence of an event.
     */
    private static class Event {
        final long timestamp;
        final int context;

        Event(long timestamp, int context) {
            this.timestamp = timestamp;
            this.context = context;
        }
    }

    @Nullable private final AdAdapter adapter;
    /**
     * Read at construction, so later changes to the adapter's content do not change what is
     * reported.
     */
    @Nullable private final Integer assetId;
    @Nullable private final Integer campaignId;
    @NonNull private final TimestampProvider timestampProvider;
    /**
     * Absolute ms. Event times are stored relative to it: with a start of 10000, an event at 10250
     * is kept as 250.
     */
    private final long startTime;
    /**
     * Occurrences of a name are kept in the order they were recorded. Names repeat, for example
     * vast_progress with contexts 25, 50, 75.
     */
    private final HashMap<String, ArrayList<Event>> events = new HashMap<>();
    @Nullable private Offer offer;
    private boolean aborted;

    /**
     * Starts now. The adapter is null when no ad could be shown; the asset and campaign ids are
     * those of the adapter's content at this moment.
     */
    public AdDisplayOutcome(@Nullable AdAdapter adapter, @NonNull TimestampProvider timestampProvider) {
        this.adapter = adapter;
        this.timestampProvider = timestampProvider;
        this.startTime = timestampProvider.get();
        this.assetId = adapter != null ? adapter.getAssetId() : null;
        this.campaignId = adapter != null ? adapter.getCampaignId() : null;
    }

    public void recordEvent(@NonNull String name) {
        recordEvent(name, 0);
    }

    public void recordEvent(@NonNull String name, int context) {
        ArrayList<Event> occurrences = events.get(name);
        if (occurrences == null) {
            occurrences = new ArrayList<>();
            events.put(name, occurrences);
        }
        // Relative to startTime, not absolute.
        occurrences.add(new Event(timestampProvider.get() - startTime, context));
    }

    public void setOffer(@Nullable Offer offer) {
        this.offer = offer;
    }

    public void setAborted() {
        aborted = true;
    }

    @Nullable
    public Integer getAdapterId() {
        return adapter != null ? adapter.getID() : null;
    }

    /**
     * Absolute, in ms.
     */
    public long getStartTime() {
        return startTime;
    }

    public boolean didAbortAd() {
        return aborted;
    }

    public int getEventCount(@NonNull String name) {
        ArrayList<Event> occurrences = events.get(name);
        return occurrences != null ? occurrences.size() : 0;
    }

    /**
     * The first occurrence's time relative to the start, or null when the event did not happen.
     */
    @Nullable
    public Long getEventTimestamp(@NonNull String name) {
        return getEventTimestamp(name, 0);
    }

    @Nullable
    public Long getEventTimestamp(@NonNull String name, int occurrence) {
        Event event = getEvent(name, occurrence);
        return event != null ? event.timestamp : null;
    }

    /**
     * 0 when the occurrence does not exist.
     */
    public int getEventContext(@NonNull String name, int occurrence) {
        Event event = getEvent(name, occurrence);
        return event != null ? event.context : 0;
    }

    /**
     * These names must match the strings AdDisplayRequest records.
     */
    public boolean didShowAd() {
        return getEventCount("ad_displayed") > 0;
    }

    public boolean didClickAd() {
        return getEventCount("ad_clicked") > 0;
    }

    public boolean didCompleteAd() {
        return getEventCount("ad_completed") > 0;
    }

    public boolean didEarnReward() {
        return getEventCount("reward_earned") > 0;
    }

    public boolean wasVideoAd() {
        return adapter != null && adapter.isVideo();
    }

    @Nullable
    public Offer getOffer() {
        return offer;
    }

    @Nullable
    public Integer getAssetId() {
        return assetId;
    }

    @Nullable
    public Integer getCampaignId() {
        return campaignId;
    }

    @Nullable
    private Event getEvent(@NonNull String name, int occurrence) {
        ArrayList<Event> occurrences = events.get(name);
        // Guards against a missing name, a negative index and an index past the end.
        if (occurrences == null || occurrence < 0 || occurrence >= occurrences.size()) {
            return null;
        }
        return occurrences.get(occurrence);
    }
}
