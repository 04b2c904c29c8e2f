/*
 * Declares the preference groups; Navigator is the only one.
 */
package na;

/**
 * The groups of the app's preferences; each is kept in its own preferences file.
 */
public enum PrefGroup {
    Navigator
}
