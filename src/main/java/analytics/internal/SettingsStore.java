/*
 * Has no members; AnalyticsApp keeps one instance for getStorage.
 */
package analytics.internal;

public final class SettingsStore
{
}
