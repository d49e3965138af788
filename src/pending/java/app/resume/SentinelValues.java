/*
 * Shared marker constants that stand for a null value and an uninitialized value.
 */
package app.resume;

import core.SentinelMarker;

public abstract class SentinelValues {
    public static final SentinelMarker NULL_VALUE = new SentinelMarker(0, "NULL");
    public static final SentinelMarker UNINITIALIZED_VALUE = new SentinelMarker(0, "UNINITIALIZED");
}
