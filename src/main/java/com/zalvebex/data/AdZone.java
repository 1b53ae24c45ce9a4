/*
 * Describes an ad zone: an id, a lowercased name, a Waterfall built from an int array, a frequency
 * and an enabled flag. The reward and offer objects are public non-final fields, filled in after
 * construction. createFromValues parses a zone from a string map, and map indexes an array of
 * zones by their stored name.
 */
package com.zalvebex.data;

import com.zalvebex.util.HashMapCaster;

import java.util.HashMap;

/**
 * Data encapsulation for an ad zone
 *
 * Zone name should always be stored internally as lowercase.
 */
public class AdZone {
    public final int id;
    public final String name;
    public final Waterfall waterfall;
    /**
     * Not final and assigned after construction, yet included in equals and hashCode. Changing it
     * while the zone sits in a hash-based collection leaves it filed under its old hash.
     */
    public Reward rewardedObject;
    public Offer IAPOfferObject;
    public Offer virtualGoodsOfferObject;
    public final int frequency;
    public final boolean enabled;

    public AdZone(final int id, final String name, final int[] waterfall, final int frequency, final boolean enabled) {
        this.id = id;
        // Lowercasing here is what keeps names lowercase, so a zone named "MainMenu" is stored,
        // and keyed by map, as "mainmenu". Lookups must lowercase their key the same way.
        this.name = name != null ? name.toLowerCase() : null;
        this.waterfall = new Waterfall(waterfall);
        this.frequency = frequency;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "AdZone: " + id + ": " + name + ": " + waterfall.toString();
    }

    /**
     * Zones with the same name overwrite one another, so the last one in the array wins.
     */
    public static HashMap<String, AdZone> map(final AdZone[] zones) {
        final HashMap<String, AdZone> mappedZones = new HashMap<String, AdZone>(zones.length);
        for (final AdZone zone : zones) {
            mappedZones.put(zone.name, zone);
        }
        return mappedZones;
    }

    public static AdZone createFromValues(final HashMap<String, String> values) {
        final HashMapCaster map = new HashMapCaster(values);
        // The "w" key supplies the waterfall as an int array, which the constructor wraps in a
        // Waterfall.
        return new AdZone(map.getInt("id"),
                map.get("name"),
                map.getIntArray("w"),
                map.getInt("freq"),
                map.getBool("enabled"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AdZone adZone = (AdZone) o;

        if (id != adZone.id) {
            return false;
        }
        if (frequency != adZone.frequency) {
            return false;
        }
        if (enabled != adZone.enabled) {
            return false;
        }
        // name is dereferenced directly, so this comparison relies on both zones having a non-null
        // name.
        if (!name.equals(adZone.name)) {
            return false;
        }
        if (!waterfall.equals(adZone.waterfall)) {
            return false;
        }
        if (rewardedObject != null ? !rewardedObject.equals(adZone.rewardedObject) : adZone.rewardedObject != null) {
            return false;
        }
        if (IAPOfferObject != null ? !IAPOfferObject.equals(adZone.IAPOfferObject) : adZone.IAPOfferObject != null) {
            return false;
        }
        return virtualGoodsOfferObject != null ? virtualGoodsOfferObject.equals(adZone.virtualGoodsOfferObject) : adZone.virtualGoodsOfferObject == null;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + name.hashCode();
        result = 31 * result + waterfall.hashCode();
        result = 31 * result + (rewardedObject != null ? rewardedObject.hashCode() : 0);
        result = 31 * result + (IAPOfferObject != null ? IAPOfferObject.hashCode() : 0);
        result = 31 * result + (virtualGoodsOfferObject != null ? virtualGoodsOfferObject.hashCode() : 0);
        result = 31 * result + frequency;
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
