/*
 * Has no members; AnalyticsApp keeps one instance for getPreferenceStore.
 */
package analytics.internal;

public final class PreferenceStore
{
}
