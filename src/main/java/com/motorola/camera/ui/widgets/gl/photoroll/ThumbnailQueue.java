/*
 * Keeps a bounded, newest-first list of thumbnails, evicting from the tail when an insert pushes
 * it past its capacity, with lookups by position or by sequence id.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import com.motorola.camera.fsm.camera.record.SequenceIdentifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ThumbnailQueue<T extends iThumbnail> {
    private LinkedList<T> mList = new LinkedList<>();
    private final int mSize;
    private final boolean mIsSecure;

    public ThumbnailQueue(int size, boolean isSecure) {
        mSize = size;
        mIsSecure = isSecure;
    }

    /**
     * Returns the evicted item, or null when still within capacity. For example, with capacity 3
     * and [a,b,c], add(d) gives [d,a,b,c] and then evicts c.
     */
    public T add(int index, T item) {
        mList.add(index, item);
        if (mList.size() > mSize) {
            return removeLast();
        } else {
            return null;
        }
    }

    public T add(T item) {
        return add(0, item);
    }

    public T removeLast() {
        // In secure mode the final element stays in place and the one before it is removed; in the
        // example above, b would be evicted instead of c.
        return mList.remove(mList.size() - (mIsSecure ? 2 : 1));
    }

    public T remove(int index) {
        return mList.remove(index);
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void clear() {
        mList.clear();
    }

    public List<T> getList() {
        return Collections.unmodifiableList(mList);
    }

    public int size() {
        return mList.size();
    }

    public T get(int index) {
        return mList.get(index);
    }

    public T getSeqId(SequenceIdentifier identifier) {
        for (T item : mList) {
            if (Objects.equals(item.getSeqId(), identifier)) {
                return item;
            }
        }
        return null;
    }

    public T removeSeqId(SequenceIdentifier identifier) {
        Iterator<T> iterator = mList.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            if (Objects.equals(item.getSeqId(), identifier)) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    public int indexOf(T obj) {
        return mList.indexOf(obj);
    }

    /**
     * Unlike getList, this returns a live, writable view backed by the internal list.
     */
    public List<T> sublist(int start, int end) {
        return mList.subList(start, end);
    }
}
