/*
 * Growable list of primitive ints: add appends and doubles the backing array when it is full, and
 * toArray copies out the first size() values.
 */
package com.motorola.camera;

public class IntArray {
    private static final int INIT_CAPACITY = 8;

    private int mData[];
    private int mSize;

    public IntArray() {
        mData = new int[INIT_CAPACITY];
        mSize = 0;
    }

    public void add(int value) {
        if (mData.length == mSize) {
            // Capacity goes 8, 16, 32 and so on, and only the filled prefix is copied across.
            int temp[] = new int[mSize + mSize];
            System.arraycopy(mData, 0, temp, 0, mSize);
            mData = temp;
        }
        mData[mSize++] = value;
    }

    public int size() {
        return mSize;
    }

    public int[] toArray(int[] a) {
        if (a == null || a.length < mSize) a = new int[mSize];
        System.arraycopy(mData, 0, a, 0, mSize);
        return a;
    }
}
