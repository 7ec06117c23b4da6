// Stand-in for the desugared library's j$.util.function.Consumer.
package j$.util.function;

public interface Consumer<T> {
    void accept(T t);
}
