/*
 * Has no members; AnalyticsApp holds a single instance, returned by getEventStore.
 */
package analytics.internal;

public final class EventStore
{
}
