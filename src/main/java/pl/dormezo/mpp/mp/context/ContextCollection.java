package pl.dormezo.mpp.mp.context;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Special type value.
 * Allows pretending to be collection and supports iterator that will gather collections objects/sub-trees etc.
 * Iterated elements are objects referring to same parent {@link Context} but each sub-tree additionally gathers
 * information about used paths.
 *
 */
public class ContextCollection implements Iterable {

    private final Context parent;
    private final String path;
    private final int size;

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        // A negative size counts as empty.
        return size <= 0;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {

            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < size;
            }

            @Override
            public Object next() {
                if (hasNext()) {
                    // Each element is a new child context at path[i], sharing the parent's
                    // properties and result.
                    String path = String.format("%s[%s]", ContextCollection.this.path, i++);
                    return new Context(parent, path);
                }

                throw new NoSuchElementException();
            }

            @Override
            public void remove() {
                //not implemented
            }
        };
    }

    public ContextCollection(Context parent, String path, int size) {
        this.parent = parent;
        this.path = path;
        this.size = size;
    }
}
