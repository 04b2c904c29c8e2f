/*
 * Callbacks for a whole guide's start and end, without step details.
 */
package guidelisteners;

/**
 * Told when a guide starts and when its last step ends.
 */
public interface GuideStateListener {
    void onStarted();

    void onEnded();
}
