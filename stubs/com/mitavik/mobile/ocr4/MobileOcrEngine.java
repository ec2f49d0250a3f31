package com.mitavik.mobile.ocr4;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for libMobileOcrEngine.so, the native side of the OCR engine, which cannot be had.
 * It plays the library's part for the engine's Java classes: it must be loaded first, it keeps
 * the data arrays (data files, license data) and the recognition contexts they are handed to,
 * and it checks licenses. It refuses every license: the license check stays in force, so no
 * recognition context ever gets a license and recognition stops there. It recognizes nothing.
 */
final class MobileOcrEngine
{
    private static boolean sIsLoaded = false;
    private static long sNextPointer = 1;
    private static final Map<Long, byte[]> sArrays = new HashMap<Long, byte[]>();
    private static final Set<Long> sContexts = new HashSet<Long>();

    private MobileOcrEngine()
    {
    }

    static synchronized void loadLibrary(String libraryName)
    {
        sIsLoaded = true;
    }

    static synchronized long allocateArray(byte[] data)
    {
        checkLoaded();
        long pointer = sNextPointer++;
        sArrays.put(pointer, data.clone());
        return pointer;
    }

    static synchronized void freeArray(long pointer)
    {
        checkLoaded();
        sArrays.remove(pointer);
    }

    static synchronized long createContext()
    {
        checkLoaded();
        long pointer = sNextPointer++;
        sContexts.add(pointer);
        return pointer;
    }

    static synchronized void destroyContext(long context)
    {
        checkContext(context);
        sContexts.remove(context);
    }

    /**
     * Always false: every license is refused, whatever its data and application id.
     */
    static synchronized boolean setLicenseData(long context, long licenseData, String applicationId)
    {
        checkContext(context);
        return false;
    }

    /**
     * True when every non-zero pointer is a live data array.
     */
    static synchronized boolean setDataArrays(long context, long... arrays)
    {
        checkContext(context);
        for (long array : arrays)
        {
            if (array != 0 && !sArrays.containsKey(array))
            {
                return false;
            }
        }
        return true;
    }

    static synchronized void freeObject(long context, NativeObject object)
    {
        checkContext(context);
    }

    /**
     * A context never holds a license, so recognition always fails.
     */
    static <T> T recognize(long context, Class<T> resultType, NV21Image image,
            RecognitionConfiguration configuration, RecognitionManager.RecognitionCallback callback)
            throws RecognitionFailedException
    {
        synchronized (MobileOcrEngine.class)
        {
            checkContext(context);
        }
        throw new RecognitionFailedException("No license is loaded in the recognition context.");
    }

    private static void checkLoaded()
    {
        if (!sIsLoaded)
        {
            throw new UnsatisfiedLinkError("MobileOcrEngine is not loaded.");
        }
    }

    private static void checkContext(long context)
    {
        checkLoaded();
        if (!sContexts.contains(context))
        {
            throw new IllegalStateException("No recognition context " + context + ".");
        }
    }
}
