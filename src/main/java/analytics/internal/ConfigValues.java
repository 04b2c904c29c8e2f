package analytics.internal;

/**
 * The values a ConfigStore builds.
 */
public interface ConfigValues
{
}
