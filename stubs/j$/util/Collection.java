// Stand-in for the desugared library's j$.util.Collection: the j$-typed defaults a collection class overrides.
package j$.util;

import j$.util.function.Consumer;
import j$.util.function.Predicate;
import j$.util.stream.Stream;

public interface Collection<E> {
    void forEach(Consumer<? super E> consumer);

    boolean removeIf(Predicate<? super E> predicate);

    Stream<E> stream_2();

    Stream<E> parallelStream_2();
}
