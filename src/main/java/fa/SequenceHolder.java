/*
 * One process-wide AtomicInteger, so increments from any thread are not lost.
 */
package fa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter shared by the app; the navigator starts it again at 0 for each navigation.
 */
public class SequenceHolder {
    public static AtomicInteger counter = new AtomicInteger(0);
}
