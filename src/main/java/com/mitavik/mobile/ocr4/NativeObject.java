/*
 * Base for Java objects that own a native object made in a RecognitionContext. close asks that
 * context to free the object and then zeroes the pointer, and finalize calls close as a fallback.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.Keep;

import java.io.Closeable;

public class NativeObject implements Closeable
{
	//==========================================================================================
	// Members
	//==========================================================================================
	
	private RecognitionContext _context = null;
	/**
	 * This class only reads and clears the pointer; zero means there is nothing to free.
	 */
	@Keep
	private long _pointerToNativeObject = 0;
	
	//==========================================================================================
	// Construction/destruction
	//==========================================================================================

	@Override
	public void close()
	{
		// Freeing needs both a nonzero pointer and a context. Zeroing the pointer afterwards makes
		// any later close, including the one from finalize, do nothing. With no context set,
		// nothing is freed here.
		if(_pointerToNativeObject != 0 && _context != null) {
			_context.nativeFreeObject(this);
			_pointerToNativeObject = 0;
		}
	}
	
	protected void setRecognitionContext(RecognitionContext recognitionContext) {
		_context = recognitionContext;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		close();
	}
}
