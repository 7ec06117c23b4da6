// Stand-in for the desugared library's j$.util.function.UnaryOperator.
package j$.util.function;

public interface UnaryOperator<T> {
    T apply(T t);
}
