package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (Play services is not
 * served by any registry reachable here). Only the checked exception the SDK catches; the
 * stand-in services never throw it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
