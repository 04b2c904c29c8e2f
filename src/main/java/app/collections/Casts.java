package app.collections;

public class Casts<T> extends Object {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object instance, Casts<T> casts) {
        return (T) instance;
    }
}
