package com.mitavik.mobile.ocr4;

/**
 * Thrown when recognition stops without a result: cancelled through the callback, on a closed
 * context, or refused by the engine.
 */
public class RecognitionFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RecognitionFailedException(String detailMessage)
    {
        super(detailMessage);
    }
}
