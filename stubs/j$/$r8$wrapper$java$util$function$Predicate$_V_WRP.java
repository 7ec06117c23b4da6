// Stand-in for the desugared library's converter of a java.util.function.Predicate to a j$.util.function.Predicate.
package j$;

public final class $r8$wrapper$java$util$function$Predicate$_V_WRP {
    public static <T> j$.util.function.Predicate<T> convert(java.util.function.Predicate<T> predicate) {
        return predicate::test;
    }
}
