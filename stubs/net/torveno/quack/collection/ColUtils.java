// Stand-in for the maker's utility library, written from its callers (Main).
package net.torveno.quack.collection;

import java.util.function.Predicate;

public class ColUtils {

    public static <T> boolean anyMatch(Iterable<T> itr, Predicate<? super T> pred) {
        for (T t : itr) {
            if (pred.test(t)) return true;
        }
        return false;
    }
}
