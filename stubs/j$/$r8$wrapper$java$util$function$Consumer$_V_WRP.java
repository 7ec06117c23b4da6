// Stand-in for the desugared library's converter of a java.util.function.Consumer to a j$.util.function.Consumer.
package j$;

public final class $r8$wrapper$java$util$function$Consumer$_V_WRP {
    public static <T> j$.util.function.Consumer<T> convert(java.util.function.Consumer<T> consumer) {
        return consumer::accept;
    }
}
