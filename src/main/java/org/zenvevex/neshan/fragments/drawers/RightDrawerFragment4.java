package org.zenvevex.neshan.fragments.drawers;

/**
 * The right drawer: only its switch for the advanced settings is here yet.
 */
public class RightDrawerFragment4 {
    public static boolean advancedSettingsEnabled;
}
