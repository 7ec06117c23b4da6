// Stand-in for the desugared library's j$.util.function.Predicate.
package j$.util.function;

public interface Predicate<T> {
    boolean test(T t);
}
