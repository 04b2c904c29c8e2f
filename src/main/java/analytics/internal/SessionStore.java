/*
 * Has no members; AnalyticsApp keeps one instance for getSessionStore.
 */
package analytics.internal;

public final class SessionStore
{
}
