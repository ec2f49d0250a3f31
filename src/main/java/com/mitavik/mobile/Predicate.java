package com.mitavik.mobile;

/**
 * A test on one value, as used by CollectionsAlgorithms.filter.
 */
public interface Predicate<T>
{
    boolean apply(T value);
}
