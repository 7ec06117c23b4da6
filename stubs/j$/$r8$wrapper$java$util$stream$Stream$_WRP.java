// Stand-in for the desugared library's converter of a j$.util.stream.Stream to a java.util.stream.Stream.
package j$;

public final class $r8$wrapper$java$util$stream$Stream$_WRP {
    public static <T> java.util.stream.Stream<T> convert(j$.util.stream.Stream<T> stream) {
        return stream.stream;
    }
}
