/*
 * A single static flag shared across the whole process, with no instance state.
 */
package org.zenvevex.neshan.fragments.drawers;

/**
 * Holds whether the advanced settings are enabled. The left drawer's settings long-press reads it.
 */
public class RightDrawerFragment4 {
    public static boolean advancedSettingsEnabled;
}
