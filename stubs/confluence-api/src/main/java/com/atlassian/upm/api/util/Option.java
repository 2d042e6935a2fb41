// Stand-in for Confluence's API: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Option<A> implements Iterable<A> {

    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new IllegalArgumentException("some() needs a value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("Option is none");
        }
        return value;
    }

    @Override
    public Iterator<A> iterator() {
        return value == null ? Collections.<A>emptyIterator() : Collections.singleton(value).iterator();
    }
}
