/*
 * Typed key/value pairs that AnalyticsService builds from a Bundle and writes into a CheckinEvent.
 * Each subclass fixes the value type and forwards its key and value to the CheckinEvent setValue
 * overload for that type. Entries sort by key for verbose logging, and equality and hashing use
 * key, value and concrete class.
 */
package com.motorola.camera.analytics;

public abstract class CheckInEntry<T> implements Comparable<CheckInEntry> {

    String mKey;
    T mValue;

    public CheckInEntry(String key, T value) {
        mKey = key;
        mValue = value;
    }

    abstract public void setValue(CheckinEvent event) throws UnsupportedException;

    @Override
    public String toString() {
        // mValue.getClass() needs a non-null value; entries built by mapBundleToEntries never hold
        // null, because null values map to UNKNOWN and are skipped.
        return "CheckInEntry[Key:" + mKey + ", Value:" + mValue +
                ", Type:" + mValue.getClass().getSimpleName() + "]";
    }

    @Override
    public int compareTo(CheckInEntry another) {
        // Orders by key alone in String's case-sensitive order, so SEQID sorts before evttme; mKey
        // must not be null.
        return mKey.compareTo(another.mKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes keeps entries of different subclasses unequal even when they share a
        // key.
        if (o == null || getClass() != o.getClass()) return false;

        CheckInEntry that = (CheckInEntry) o;

        if (mKey != null ? !mKey.equals(that.mKey) : that.mKey != null) return false;
        if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    public static class CheckInIntEntry extends CheckInEntry<Integer> {

        public CheckInIntEntry(String key, Integer value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            // The static type of mValue picks the matching CheckinEvent overload.
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInDoubleEntry extends CheckInEntry<Double> {

        public CheckInDoubleEntry(String key, Double value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInLongEntry extends CheckInEntry<Long> {

        public CheckInLongEntry(String key, Long value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInStringEntry extends CheckInEntry<String> {

        public CheckInStringEntry(String key, String value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }

    public static class CheckInBoolEntry extends CheckInEntry<Boolean> {

        public CheckInBoolEntry(String key, Boolean value) {
            super(key, value);
        }

        @Override
        public void setValue(CheckinEvent event) throws UnsupportedException {
            event.setValue(mKey, mValue);
        }
    }
}
