// Stand-in for the desugared library's j$.util.stream.Stream: carries the java.util.stream.Stream that does the work.
package j$.util.stream;

public final class Stream<T> {
    public final java.util.stream.Stream<T> stream;

    public Stream(java.util.stream.Stream<T> stream) {
        this.stream = stream;
    }
}
