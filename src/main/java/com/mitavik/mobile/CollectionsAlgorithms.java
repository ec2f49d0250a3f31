package com.mitavik.mobile;

import java.util.Collection;
import java.util.Iterator;

/**
 * Algorithms on collections that java.util lacks at the engine's API level.
 */
public final class CollectionsAlgorithms
{
    private CollectionsAlgorithms()
    {
    }

    /**
     * Removes in place every element for which the predicate does not hold, so the collection
     * keeps only the accepted ones.
     */
    public static <T> void filter(Predicate<? super T> predicate, Collection<T> collection)
    {
        for (Iterator<T> iterator = collection.iterator(); iterator.hasNext(); )
        {
            if (!predicate.apply(iterator.next()))
            {
                iterator.remove();
            }
        }
    }
}
