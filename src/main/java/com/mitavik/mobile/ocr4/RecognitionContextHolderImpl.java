/*
 * Owns one recognition context, created in the constructor, which passes on BadLicenseException
 * from createInstance. It releases the context either directly or after a cancel and wait, then
 * unregisters itself from the Engine singleton.
 */
package com.mitavik.mobile.ocr4;

class RecognitionContextHolderImpl implements RecognitionContextHolder
{
    private RecognitionContext _recognitionContext;

    RecognitionContextHolderImpl() throws License.BadLicenseException
    {
        super();
        _recognitionContext = RecognitionContext.createInstance();
    }

    RecognitionContext getContext()
    {
        return _recognitionContext;
    }

    @Deprecated
    @Override
    public void close() throws IllegalStateException
    {
        RecognitionContext.destroyInstance(_recognitionContext);
        Engine.getInstance().removeContextHolder(this);
    }

    @Override
    public void waitAndClose()
    {
        _recognitionContext.cancelWaitAndDestroy();
        Engine.getInstance().removeContextHolder(this);
    }
}
