// Stand-in for the desugared library's j$.util.List$-CC: List's defaults (replaceAll, sort, spliterator) for j$ types.
package j$.util;

import j$.util.function.UnaryOperator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.Spliterators;

public final class List$_CC {
    public static <E> void $default$replaceAll(java.util.List<E> list, UnaryOperator<E> operator) {
        for (ListIterator<E> it = list.listIterator(); it.hasNext(); ) {
            it.set(operator.apply(it.next()));
        }
    }

    @SuppressWarnings("unchecked")
    public static <E> void $default$sort(java.util.List<E> list, Comparator<? super E> comparator) {
        Object[] elements = list.toArray();
        Arrays.sort(elements, (Comparator<Object>) comparator);
        ListIterator<E> it = list.listIterator();
        for (Object element : elements) {
            it.next();
            it.set((E) element);
        }
    }

    public static <E> Spliterator<E> $default$spliterator(java.util.List<E> list) {
        return new Spliterator<>(Spliterators.spliterator(list, java.util.Spliterator.ORDERED));
    }
}
