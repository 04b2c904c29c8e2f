package analytics.internal;

/**
 * Typed setters that store values by key name; getEditor returns an object of the bound type U.
 */
public interface ConfigStore<U extends ConfigValues>
{

    public abstract U getEditor();

    public abstract void setBoolean(String s, boolean flag);

    public abstract void setInt(String s, int i);

    public abstract void setString(String s, String s1);

    public abstract void setStringValue(String s, String s1);
}
