/*
 * Reads a license file from a DataSource into a DataArray at construction and gives it to License
 * through getLicenseData; close frees that buffer.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;

public final class FileLicense extends License
{
	//==========================================================================================
	// Members
	//==========================================================================================

	final DataArray _licenseData;

	//==========================================================================================
	// Construction/destruction
	//==========================================================================================

	public FileLicense(DataSource dataSource, String fileName, String applicationID) throws IOException
	{
		// A null stream is reported as a NullPointerException here, and the stream is closed right
		// after the DataArray is built from it.
		SizedInputStream stream = dataSource.getSizedInputStream(fileName);
		if(stream == null) {
			throw new NullPointerException("stream is null.");
		}
		_licenseData = new DataArray(stream);
		stream.close();
		
		// Must be set, because loadLicense throws when no application ID is present.
		setApplicationId(applicationID);
	}

	//==========================================================================================
	// License class interface
	//==========================================================================================
	@Override
	protected DataArray getLicenseData()
	{
		return _licenseData;
	}
	@Override
	public void close()
	{
		_licenseData.free();
	}
}
