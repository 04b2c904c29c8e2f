/*
 * Empty type; AnalyticsApp builds a single instance, returned by getSessionTracker.
 */
package analytics;

public class SessionTracker
{
}
