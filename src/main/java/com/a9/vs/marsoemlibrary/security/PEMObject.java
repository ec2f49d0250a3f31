package com.a9.vs.marsoemlibrary.security;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;

@Contract(threading = ThreadingBehavior.IMMUTABLE)

/**
 * Object which encapsulates an entry from a PEM encoded file.
 */
public class PEMObject {
    /**
     * The begin marker which kind of PEM object this is
     */
    private final String        beginMarker;

    /**
     * Base64 decoded contents
     */
    private final byte[]        derBytes;

    /**
     * The array is copied on the way in and out so callers cannot change the stored bytes. A null
     * array throws NullPointerException.
     */
    public PEMObject( String beginMarker, byte[] derBytes ) {
        this.beginMarker    = beginMarker;
        this.derBytes       = derBytes.clone();
    }

    public String getBeginMarker() {
        return this.beginMarker;
    }

    public byte[] getDerBytes() {
        return derBytes.clone();
    }

    /**
     * Derived from the marker on every call and never stored.
     */
    public PEMObjectType getPEMObjectType() {
        return PEMObjectType.fromBeginMarker(beginMarker);
    }
}
