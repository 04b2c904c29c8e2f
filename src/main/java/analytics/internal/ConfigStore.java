/*
 * Interface for a string-keyed settings store with typed setters and an editor of type U.
 */
package analytics.internal;

public interface ConfigStore<U extends ConfigValues>
{

    U getEditor();

    void setBoolean(String key, boolean value);

    void setInt(String key, int value);

    void setString(String key, String value);

    void setStringValue(String key, String value);
}
