/*
 * Has no members; AnalyticsApp keeps one instance for getAnalyticsStore.
 */
package analytics.internal;

public final class AnalyticsStore
{
}
