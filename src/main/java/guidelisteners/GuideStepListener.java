/*
 * Per-step callbacks, each handed that step's target of type T.
 */
package guidelisteners;

/**
 * Told when a step of a guide shows and when it is tapped away.
 */
public interface GuideStepListener<T> {
    void onStarted(T target);

    void onEnded(T target);
}
