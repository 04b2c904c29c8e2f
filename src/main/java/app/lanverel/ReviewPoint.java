/*
 * Implementing Serializable lets it travel in a Bundle or Intent extra.
 */
package app.lanverel;

import java.io.Serializable;

/**
 * A place the server offers for checking its reported errors.
 */
public class ReviewPoint implements Serializable {
    public int pointId;
}
