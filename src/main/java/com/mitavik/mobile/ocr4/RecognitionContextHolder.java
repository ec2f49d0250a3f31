/*
 * Declares the two ways a held recognition context is shut down.
 */
package com.mitavik.mobile.ocr4;

interface RecognitionContextHolder
{
    @Deprecated
    void close() throws IllegalStateException;
    void waitAndClose();
}
