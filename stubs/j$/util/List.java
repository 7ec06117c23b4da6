// Stand-in for the desugared library's j$.util.List: the j$-typed defaults a list class overrides.
package j$.util;

import j$.util.function.UnaryOperator;

public interface List<E> {
    void replaceAll(UnaryOperator<E> operator);

    Spliterator<E> spliterator_2();
}
