package analytics.internal;

/**
 * Typed setters that store values by key name; getEditor returns an object of the bound type U.
 */
public interface ConfigStore<U extends ConfigValues>
{

    public abstract U getEditor();

    public abstract void setBoolean(String key, boolean value);

    public abstract void setInt(String key, int value);

    public abstract void setString(String key, String value);

    public abstract void setStringValue(String key, String value);
}
