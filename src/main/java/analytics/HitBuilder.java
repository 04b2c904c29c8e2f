/*
 * Empty type; AnalyticsApp creates one instance and exposes it through getHitBuilder.
 */
package analytics;

public class HitBuilder
{
}
