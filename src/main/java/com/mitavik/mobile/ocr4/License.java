/*
 * Base for license sources: a subclass supplies the license bytes through getLicenseData and the
 * application ID through setApplicationId. loadLicense passes both, together with a recognition
 * context's native pointer, to the native engine. Loads on one instance are serialized by
 * _loadLicenseLock, and a successful load sets a flag shared by all instances.
 */
package com.mitavik.mobile.ocr4;

public abstract class License
{
	//==========================================================================================
	// Types
	//==========================================================================================

	public final class BadLicenseException extends Exception
	{
		private static final long serialVersionUID = 3346944097447626757L;

		public BadLicenseException(Throwable cause)
		{
			super(cause);
		}

		public BadLicenseException()
		{
		}

		public BadLicenseException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	
	//==========================================================================================
	// Members
	//==========================================================================================

	private static boolean _isLicenseLoaded = false;
	/**
	 * This lock belongs to each instance, so two License objects can load at the same time, yet
	 * both write the one static success flag.
	 */
	private final Object _loadLicenseLock = new Object();
	private String _applicationId;
	
	//==========================================================================================
	// Construction/destruction
	//==========================================================================================

	protected abstract DataArray getLicenseData();
	
	protected final void setApplicationId(String applicationId)
	{
		_applicationId = applicationId;
	}
	
	protected final String getApplicationId()
	{
		return _applicationId;
	}
	
	public abstract void close();

	
	//==========================================================================================
	// License loading
	//==========================================================================================

	/**
	 * License must be set before creation the first recognition context.
	 * @throws BadLicenseException
	 */
	final void loadLicense(RecognitionContext context) throws BadLicenseException
	{
		synchronized(_loadLicenseLock)
		{
			// Checked first, so a missing application ID throws NullPointerException before
			// getLicenseData is called.
			if(_applicationId == null) {
				throw new NullPointerException("Application ID was not set");
			}
			DataArray buffer = getLicenseData();
			if(buffer == null) {
				// A null buffer is reported as a bad license with the NullPointerException as its
				// cause. BadLicenseException is an inner class, so this License serves as its
				// enclosing instance.
				throw new BadLicenseException(new NullPointerException("getLicenseData() returned null"));
			}
			
			if(nativeSetLicenseData(context, buffer.getPointerToNativeArray(), _applicationId) == false) {
				throw new BadLicenseException();
			}
			// Set only after the native call accepts the data; a failed load leaves any earlier
			// true value as it was.
			_isLicenseLoaded = true;
		}
	}

	public static final boolean isLoaded()
	{
		return _isLicenseLoaded;
	}

	//==========================================================================================
	// JNI
	//==========================================================================================

	private static final boolean nativeSetLicenseData(RecognitionContext context, long licenseData, String projectId)
	{
		// Passes the context's native pointer, the native address of the license buffer and the
		// application ID.
		return MobileOcrEngine.setLicenseData(context.getPointerToNativeContext(), licenseData, projectId);
	}
}
