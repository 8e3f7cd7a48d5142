// Stand-in for the maker's utility library, written from its callers (OverlayFS). It hands the
// work on to java.util.stream.
package net.torveno.quack.collection;

import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A single-use stream that can also be iterated with for-each.
 */
public class FastStream<T> implements Iterable<T> {

    private final Stream<T> stream;

    private FastStream(Stream<T> stream) {
        this.stream = stream;
    }

    public static <T> FastStream<T> of() {
        return new FastStream<>(Stream.empty());
    }

    public static <T> FastStream<T> of(Stream<T> stream) {
        return new FastStream<>(stream);
    }

    public static <T> FastStream<T> of(Iterable<T> itr) {
        return new FastStream<>(StreamSupport.stream(itr.spliterator(), false));
    }

    public FastStream<T> concat(Iterable<? extends T> other) {
        return new FastStream<>(Stream.concat(stream, StreamSupport.stream(other.spliterator(), false)));
    }

    public FastStream<T> filter(Predicate<? super T> pred) {
        return new FastStream<>(stream.filter(pred));
    }

    public <R> FastStream<R> map(Function<? super T, ? extends R> func) {
        return new FastStream<>(stream.map(func));
    }

    public FastStream<T> distinct() {
        return new FastStream<>(stream.distinct());
    }

    public FastStream<T> sorted() {
        return new FastStream<>(stream.sorted());
    }

    public T[] toArray(T[] arr) {
        return stream.toList().toArray(arr);
    }

    public boolean anyMatch(Predicate<? super T> pred) {
        return stream.anyMatch(pred);
    }

    @Override
    public Iterator<T> iterator() {
        return stream.iterator();
    }
}
