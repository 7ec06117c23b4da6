// Stand-in for the desugared library's converter of a java.util.function.UnaryOperator to a j$.util.function.UnaryOperator.
package j$;

public final class $r8$wrapper$java$util$function$UnaryOperator$_V_WRP {
    public static <T> j$.util.function.UnaryOperator<T> convert(java.util.function.UnaryOperator<T> operator) {
        return operator::apply;
    }
}
