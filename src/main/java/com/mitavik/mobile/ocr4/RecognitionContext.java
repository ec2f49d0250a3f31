package com.mitavik.mobile.ocr4;

/**
 * One native recognition context: the engine state a recognition runs in. It counts the
 * recognitions running in it, so that it is not freed under them.
 */
final class RecognitionContext
{
    private long _pointerToNativeContext;
    private final Object _lock = new Object();
    private int _runningRecognitions = 0;
    private boolean _isClosing = false;

    private RecognitionContext(long pointerToNativeContext)
    {
        _pointerToNativeContext = pointerToNativeContext;
    }

    /**
     * Creates a context and loads the engine's license into it; a refused license frees the
     * context again and is rethrown.
     */
    static RecognitionContext createInstance() throws License.BadLicenseException
    {
        RecognitionContext context = new RecognitionContext(MobileOcrEngine.createContext());
        try
        {
            Engine.getInstance().getLicense().loadLicense(context);
        }
        catch (License.BadLicenseException | RuntimeException e)
        {
            context.destroy();
            throw e;
        }
        return context;
    }

    /**
     * @throws IllegalStateException while a recognition runs in the context.
     */
    static void destroyInstance(RecognitionContext context) throws IllegalStateException
    {
        synchronized (context._lock)
        {
            if (context._runningRecognitions > 0)
            {
                throw new IllegalStateException("Recognition is in progress.");
            }
            context.destroy();
        }
    }

    /**
     * Refuses new recognitions, waits for the running ones to end, then frees the context.
     */
    void cancelWaitAndDestroy()
    {
        boolean interrupted = false;
        synchronized (_lock)
        {
            _isClosing = true;
            while (_runningRecognitions > 0)
            {
                try
                {
                    _lock.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
            destroy();
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    void beginRecognition() throws RecognitionFailedException
    {
        synchronized (_lock)
        {
            if (_isClosing || _pointerToNativeContext == 0)
            {
                throw new RecognitionFailedException("Recognition context is closed.");
            }
            ++_runningRecognitions;
        }
    }

    void endRecognition()
    {
        synchronized (_lock)
        {
            --_runningRecognitions;
            _lock.notifyAll();
        }
    }

    private void destroy()
    {
        if (_pointerToNativeContext != 0)
        {
            MobileOcrEngine.destroyContext(_pointerToNativeContext);
            _pointerToNativeContext = 0;
        }
    }

    long getPointerToNativeContext()
    {
        return _pointerToNativeContext;
    }

    //==========================================================================================
    // Native
    //==========================================================================================

    boolean nativeSetPatterns(long europeanPatterns, long cjkPatterns, long koreanSpecificPatterns,
                              long koreanHanjaPatterns, long userPatterns)
    {
        return MobileOcrEngine.setDataArrays(_pointerToNativeContext, europeanPatterns, cjkPatterns,
                koreanSpecificPatterns, koreanHanjaPatterns, userPatterns);
    }

    boolean nativeSetFindTextPatterns(long findTextPatterns, long translationDictionary)
    {
        return MobileOcrEngine.setDataArrays(_pointerToNativeContext, findTextPatterns, translationDictionary);
    }

    boolean nativeSetDictionaries(long[] dictionaries)
    {
        return MobileOcrEngine.setDataArrays(_pointerToNativeContext, dictionaries);
    }

    boolean nativeSetKeywords(long[] keywords)
    {
        return MobileOcrEngine.setDataArrays(_pointerToNativeContext, keywords);
    }

    void nativeFreeObject(NativeObject object)
    {
        MobileOcrEngine.freeObject(_pointerToNativeContext, object);
    }

    <T> T nativeRecognize(Class<T> resultType, NV21Image image, RecognitionConfiguration configuration,
                          RecognitionManager.RecognitionCallback callback)
            throws ImageLoadingFailedException, RecognitionFailedException
    {
        return MobileOcrEngine.recognize(_pointerToNativeContext, resultType, image, configuration, callback);
    }
}
