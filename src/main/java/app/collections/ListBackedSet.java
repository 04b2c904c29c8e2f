/*
 * Combines ArrayList storage and insertion order with the Set interface. Equality and hashing are
 * delegated to a SetView that iterates the same elements.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class ListBackedSet<E> extends ArrayList<E> implements Set<E> {
    /**
     * A live, read-only AbstractSet view: iterator and size delegate to the enclosing list.
     */
    public class SetView extends AbstractSet<E> {
        @Override
        public Iterator<E> iterator() {
            return ListBackedSet.this.iterator();
        }

        @Override
        public int size() {
            return ListBackedSet.this.size();
        }

    }

    @Override
    public boolean equals(Object o) {
        // AbstractSet.equals compares size and containsAll, so any Set holding the same elements
        // is equal regardless of order; hashCode is the sum of the element hashes.
        return new SetView().equals(o);
    }

    @Override
    public int hashCode() {
        return new SetView().hashCode();
    }

    public ListBackedSet() { }

    public ListBackedSet(Collection<? extends E> c) {
        super(c);
    }

    public ListBackedSet(int initialCapacity) {
        super(initialCapacity);
    }
}
