/*
 * Has no members; AnalyticsApp keeps the one instance that getEventReporter returns.
 */
package analytics.internal;

public final class EventReporter
{
}
