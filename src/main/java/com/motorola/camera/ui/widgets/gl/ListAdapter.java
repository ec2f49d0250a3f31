/*
 * Holds textures in a copy-on-write list and calls onChanged on each registered observer when the
 * list is modified, so a list view can refresh. Reads and iteration work on the copy-on-write
 * snapshot, while the observer list is guarded by the adapter's monitor. Only onChanged is fired
 * in this class.
 */
package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListAdapter extends CopyOnWriteArrayList<Texture> {

    public interface DataSetObserver {
        public void requestRenderContinuously(Texture t);
        public void requestRenderWhenDirty(Texture t);
        public void onChanged();
        public void onDirty();
    }
    /**
     * Touched only inside this adapter's synchronized methods.
     */
    List<DataSetObserver> mObservers = new LinkedList<DataSetObserver>();

    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    private synchronized void notifyDataSetChanged() {
        for (DataSetObserver observer:mObservers) {
            observer.onChanged();
        }
    }

    @Override
    public boolean addAll(Collection<? extends Texture> collection) {
        // Appends notify observers only when the list actually changed.
        boolean propagate = super.addAll(collection);
        if (propagate) {
            notifyDataSetChanged();
        }
        return propagate;
    }

    @Override
    public boolean add(Texture texture) {
        boolean propagate = super.add(texture);
        if (propagate) {
            notifyDataSetChanged();
        }
        return propagate;
    }

    @Override
    public void add(int i, Texture texture) {
        // Indexed inserts, indexed removals and clear always notify, and remove(Object) notifies
        // even when no element matched.
        super.add(i, texture);
        notifyDataSetChanged();
    }

    @Override
    public Texture remove(int i) {
        Texture texture = super.remove(i);
        notifyDataSetChanged();
        return texture;
    }

    @Override
    public synchronized boolean remove(Object o) {
        boolean propagate = super.remove(o);
        notifyDataSetChanged();
        return propagate;
    }

    @Override
    public void clear() {
        super.clear();
        notifyDataSetChanged();
    }

    /**
     * Lets callers refresh observers after an item's content changes without any structural
     * change.
     */
    public void invalidateContent() {
       notifyDataSetChanged();
    }
}
