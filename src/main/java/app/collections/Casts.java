/*
 * Unchecked cast of any object to T, with T fixed by the witness argument.
 */
package app.collections;

public class Casts<T> {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object instance, Casts<T> typeWitness) {
        return (T) instance;
    }
}
