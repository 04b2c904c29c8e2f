/*
 * Settings of one guide built by chained setters that each return this, e.g. new
 * GuideModel().setDelay(500).setChangeListener(l).
 */
package org.zenvevex.neshan.tools.guide.models;

import guidelisteners.GuideStateListener;

/**
 * A guide: the screen class it belongs to (its shown-once key), the delay before it shows, in ms,
 * and its listener.
 */
public class GuideModel {
    private String className;
    /**
     * Milliseconds Guide.show waits before drawing; 0 when never set, so the guide appears on the
     * next main-thread pass.
     */
    private int delay;
    /**
     * Optional; Guide calls onStarted when the overlay appears and onEnded after the last step.
     */
    private GuideStateListener changeListener;

    public GuideModel setClassName(String className) {
        this.className = className;
        return this;
    }

    public GuideModel setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public GuideModel setChangeListener(GuideStateListener changeListener) {
        this.changeListener = changeListener;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public int getDelay() {
        return delay;
    }

    public GuideStateListener getChangeListener() {
        return changeListener;
    }
}
