// Stand-in for the desugared library's j$.lang.Iterable$-CC: Iterable's default forEach for a j$ Consumer.
package j$.lang;

import j$.util.function.Consumer;

public final class Iterable$_CC {
    public static <T> void $default$forEach(Iterable<T> iterable, Consumer<? super T> consumer) {
        for (T t : iterable) {
            consumer.accept(t);
        }
    }
}
