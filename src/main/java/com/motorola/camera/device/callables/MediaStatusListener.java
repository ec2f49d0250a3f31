/*
 * Receives playback events as Status values; each holds an event type plus the player's what and
 * extra codes, which are 0 for completion.
 */
package com.motorola.camera.device.callables;

public interface MediaStatusListener {
    class Status {
        public enum TYPE {
            COMPLETION,
            ERROR,
            INFO
        }

        public final TYPE mTYPE;
        public final int mWhat;
        public final int mExtra;

        public Status(TYPE type, int what, int extra) {
            mTYPE = type;
            mWhat = what;
            mExtra = extra;
        }

        public String toString() {
            return "Status{mTYPE=" + mTYPE + ", mWhat=" + mWhat + ", mExtra=" + mExtra + "}";
        }
    }

    void onStatusCallback(Status status);
}
