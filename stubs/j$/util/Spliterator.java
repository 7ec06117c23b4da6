// Stand-in for the desugared library's j$.util.Spliterator: carries the java.util.Spliterator that does the work.
package j$.util;

public final class Spliterator<T> {
    public final java.util.Spliterator<T> spliterator;

    public Spliterator(java.util.Spliterator<T> spliterator) {
        this.spliterator = spliterator;
    }
}
