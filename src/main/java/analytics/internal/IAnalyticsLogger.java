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

    public IAnalyticsLogger(AnalyticsApp analyticsapp)
    {
        super(analyticsapp);
        sink = new NullLogSink();
    }

    @Override
    public final void onInitialize()
    {
        sampler = new PreferenceSampler(getSettings(), "monitoring", AnalyticsConfig.getSampleWindow());
    }

    /**
     * Writes nothing through log(): log() would hand it back here.
     */
    public final void record(int i, String s, Object obj, Object obj1, Object obj2)
    {
        String s1 = formatMessage(s, obj, obj1, obj2);
        sampler.sample(s1);
        sink.warn(s1);
    }
}
