package com.motorola.camera.utility;

import androidx.annotation.NonNull;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Encapsulates an EnumSet implementation, optionally synchronized, to manage state.
 * Only boolean flags.
 *
 *
 * @param <E> Enum (key) for the flag to be set/unset.
 */
public class Flags<E extends Enum<E>> extends AbstractSet<E> {

    /**
     * Every Set operation delegates here. The factory-style methods below replace this field with
     * a new plain EnumSet, which drops a synchronized wrapper chosen in the constructor; clear()
     * keeps it.
     */
    private Set<E> mFlags;

    public Flags(Class<E> elementType) {
        this(elementType, false);
    }

    public Flags(Class<E> elementType, boolean sync) {
        if (sync) {
            // The wrapper locks each call. Iterating still needs external locking on the wrapper,
            // which this class does not expose.
            mFlags = Collections.synchronizedSet(EnumSet.noneOf(elementType));
        } else {
            mFlags = EnumSet.noneOf(elementType);
        }
    }

    @Override
    public boolean add(E e) {
        // Returns false for a flag already set. EnumSet rejects null with NullPointerException.
        return mFlags.add(e);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends E> collection) {
        return mFlags.addAll(collection);
    }

    @Override
    public void clear() {
        mFlags.clear();
    }

    @Override
    public boolean contains(Object o) {
        // Null or a value of another type returns false rather than throwing.
        return mFlags.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return mFlags.containsAll(collection);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mFlags.removeAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mFlags.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<E> iterator() {
        // Iterates in declaration order. The EnumSet iterator is weakly consistent and never
        // throws ConcurrentModificationException; on the synchronized wrapper it runs unlocked.
        return mFlags.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return mFlags.remove(o);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        return mFlags.retainAll(collection);
    }

    @Override
    public int size() {
        return mFlags.size();
    }

    @NonNull
    @Override
    public Object [] toArray() {
        return mFlags.toArray();
    }

    @NonNull
    @Override
    public <T> T [] toArray(@NonNull T [] array) {
        return mFlags.toArray(array);
    }

    @Override
    public String toString() {
        // Lists flags in declaration order, for example [A, C].
        return mFlags.toString();
    }

    /**
     * Creates an empty Flags with the specified element type.
     *
     * @param elementType the class object of the element type for this copy
     */
    public void noneOf(Class<E> elementType) {
        // Replaces the backing set instead of clearing it, so an earlier sync choice is lost.
        mFlags = EnumSet.noneOf(elementType);
    }

    /**
     * Creates an Flags containing all of the elements in the specified
     * element type.
     *
     * @param elementType the class object of the element type for this copy
     */
    public void allOf(Class<E> elementType) {
        // Replaces the backing set, so an earlier sync choice is lost.
        mFlags = EnumSet.allOf(elementType);
    }

    /**
     * Creates an Flags containing all the elements of the element type that are
     * not contained in the specified Flags.
     *
     * @param flagSet the Flags whose complement is used
     */
    @SuppressWarnings("unchecked")
    public void complementOf(Flags<E> flagSet) {
        // Precondition: flagSet must hold a plain EnumSet. A Flags built with sync=true holds a
        // synchronized wrapper, and the cast throws ClassCastException.
        mFlags = EnumSet.complementOf((EnumSet<E>) flagSet.mFlags);
    }

    /**
     * Creates an Flags with the same element type as the specified
     * Flags, initially containing the same elements (if any).
     *
     * @param flagSet the Flags from which to copy element type and elements
     */
    public void copyOf(Flags<E> flagSet) {
        // Accepts a wrapped set too, but throws IllegalArgumentException when that set is empty
        // and not itself an EnumSet.
        mFlags = EnumSet.copyOf(flagSet.mFlags);
    }

    /**
     * Creates an Flags with the same element type as the specified
     * Collection, initially containing the same elements (if any).  If
     * the specified collection is an EnumSet instance, the element type is
     * taken from it.  Otherwise, the specified collection must contain at
     * least one element (in order to determine the new enum set's element type).
     *
     * @param set the collection from which to initialize this Flags
     * @throws IllegalArgumentException if set is not an EnumSet instance and
     *                                  contains no elements
     * @throws NullPointerException     if set is null
     */
    public void copyOf(Collection<E> set) {
        mFlags = EnumSet.copyOf(set);
    }

    /**
     * Creates an Flags initially containing the specified element.
     * <p>
     * <p>Overloadings of this method exist to initialize an flag set
     * with one through five elements.  A sixth overloading is provided that
     * uses the varargs feature.  This overloading may be used to create an flag
     * set initially containing an arbitrary number of elements, but is
     * likely to run slower than the overloadings that do not use varargs.
     *
     * @param e the element that this flag set is to contain initially
     * @throws NullPointerException if e is null
     */
    public void of(E e) {
        mFlags = EnumSet.of(e);
    }

    /**
     * Creates an Flags initially containing the specified elements.
     * <p>
     * <p>Overloadings of this method exist to initialize an flag set
     * with one through five elements.  A sixth overloading is provided that
     * uses the varargs feature.  This overloading may be used to create an flag
     * set initially containing an arbitrary number of elements, but is
     * likely to run slower than the overloadings that do not use varargs.
     *
     * @throws NullPointerException if any of the elements is null
     */
    public void of(E e1, E e2) {
        mFlags = EnumSet.of(e1, e2);
    }

    /**
     * Creates an Flags initially containing the specified elements.
     * <p>
     * <p>Overloadings of this method exist to initialize an flag set
     * with one through five elements.  A sixth overloading is provided that
     * uses the varargs feature.  This overloading may be used to create an flag
     * set initially containing an arbitrary number of elements, but is
     * likely to run slower than the overloadings that do not use varargs.
     *
     * @throws NullPointerException if any of the elements is null
     */
    public void of(E e1, E e2, E e3) {
        mFlags = EnumSet.of(e1, e2, e3);
    }

    /**
     * Creates an Flags initially containing the specified elements.
     * <p>
     * <p>Overloadings of this method exist to initialize an flag set
     * with one through five elements.  A sixth overloading is provided that
     * uses the varargs feature.  This overloading may be used to create an flag
     * set initially containing an arbitrary number of elements, but is
     * likely to run slower than the overloadings that do not use varargs.
     *
     * @throws NullPointerException if any of the elements is null
     */
    public void of(E e1, E e2, E e3, E e4) {
        mFlags = EnumSet.of(e1, e2, e3, e4);
    }

    /**
     * Creates an Flags initially containing the specified elements.
     * <p>
     * <p>Overloadings of this method exist to initialize an flag set
     * with one through five elements.  A sixth overloading is provided that
     * uses the varargs feature.  This overloading may be used to create an flag
     * set initially containing an arbitrary number of elements, but is
     * likely to run slower than the overloadings that do not use varargs.
     *
     * @throws NullPointerException if any of the elements is null
     */
    public void of(E e1, E e2, E e3, E e4, E e5) {
        mFlags = EnumSet.of(e1, e2, e3, e4, e5);
    }

    /**
     * Creates an Flags initially containing the specified element.
     * <p>
     * <p>Overloadings of this method exist to initialize an flag set
     * with one through five elements.  A sixth overloading is provided that
     * uses the varargs feature.  This overloading may be used to create an flag
     * set initially containing an arbitrary number of elements, but is
     * likely to run slower than the overloadings that do not use varargs.
     *
     * @param first  an element that this flag set is to contain initially
     * @param others the remaining elements the flag set is to contain initially
     * @throws NullPointerException if any of the specified elements are null,
     *                              or if {@code others} is null
     */
    public void of(E first, E ... others) {
        // Starts from first and adds the rest one by one. Duplicates in others are ignored, and a
        // null element throws NullPointerException.
        mFlags = EnumSet.of(first);
        for (E e : others) {
            mFlags.add(e);
        }
    }

    /**
     * Creates an flag set initially containing all of the elements in the
     * range defined by the two specified endpoints.  The returned set will
     * contain the endpoints themselves, which may be identical but must not
     * be out of order.
     *
     * @param from the first element in the range
     * @param to   the last element in the range
     * @throws NullPointerException     if {@code from} or {@code to} are null
     * @throws IllegalArgumentException if {@code from.compareTo(to) > 0}
     */
    public void range(E from, E to) {
        mFlags = EnumSet.range(from, to);
    }

    /**
     * Add the flag if the condition holds, remove it otherwise
     */
    public void addOrRemoveIf(boolean condition, E item) {
        // Keeps one flag in step with a boolean. Repeating a call with the same condition changes
        // nothing.
        if (condition) {
            mFlags.add(item);
        } else {
            mFlags.remove(item);
        }
    }

    /**
     * Add Flags associated with a condition
     */
    public void addIf(boolean condition, E item) {
        if (condition) {
            mFlags.add(item);
        }
    }

    /**
     * Remove Flags associated with a condition
     */
    public void removeIf(boolean condition, E item) {
        if (condition) {
            mFlags.remove(item);
        }
    }

}
