package com.mitavik.mobile.ocr4;

/**
 * Thrown when the engine cannot read the image it was given (wrong size or layout).
 */
public class ImageLoadingFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ImageLoadingFailedException(String detailMessage)
    {
        super(detailMessage);
    }
}
