package analytics.internal;

public final class SamplerMarker
{
}
