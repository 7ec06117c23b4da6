// Stand-in for the desugared library's converter of a j$.util.Spliterator to a java.util.Spliterator.
package j$;

public final class $r8$wrapper$java$util$Spliterator$_WRP {
    public static <T> java.util.Spliterator<T> convert(j$.util.Spliterator<T> spliterator) {
        return spliterator.spliterator;
    }
}
