// Stand-in for the desugared library's j$.util.Collection$-CC: Collection's defaults (removeIf, streams) for j$ types.
package j$.util;

import j$.util.function.Predicate;
import j$.util.stream.Stream;

import java.util.Iterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

public final class Collection$_CC {
    public static <E> boolean $default$removeIf(java.util.Collection<E> collection, Predicate<? super E> predicate) {
        boolean removed = false;
        for (Iterator<E> it = collection.iterator(); it.hasNext(); ) {
            if (predicate.test(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static <E> Stream<E> $default$stream(java.util.Collection<E> collection) {
        return new Stream<>(StreamSupport.stream(Spliterators.spliterator(collection, 0), false));
    }

    public static <E> Stream<E> $default$parallelStream(java.util.Collection<E> collection) {
        return new Stream<>(StreamSupport.stream(Spliterators.spliterator(collection, 0), true));
    }
}
