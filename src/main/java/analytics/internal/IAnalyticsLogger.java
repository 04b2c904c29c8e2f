/*
 * Logger component of AnalyticsApp: record formats a message with up to three values, passes it to
 * a PreferenceSampler stored under "monitoring", and forwards it to the sink as a warning.
 */
package analytics.internal;

import analytics.LogSink;

/**
 * The host's logger: Logger.log hands it every warning and error. It keeps one of them a window in
 * a PreferenceSampler and hands each to its sink.
 */
public final class IAnalyticsLogger extends InitializableComponent
{

    public LogSink sink;
    public PreferenceSampler sampler;

    public IAnalyticsLogger(AnalyticsApp host)
    {
        super(host);
        // Starts with a NullLogSink, so record has a sink before any other one is assigned.
        sink = new NullLogSink();
    }

    @Override
    public final void onInitialize()
    {
        // Until this runs the sampler is null, and record would throw.
        sampler = new PreferenceSampler(getSettings(), "monitoring", AnalyticsConfig.getSampleWindow());
    }

    /**
     * Writes nothing through log(): log() would hand it back here.
     */
    public final void record(int level, String message, Object value1, Object value2, Object value3)
    {
        String text = formatMessage(message, value1, value2, value3);
        sampler.sample(text);
        sink.warn(text);
    }
}
