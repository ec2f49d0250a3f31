package com.mitavik.mobile.ocr4;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data files from the application's assets. A missing asset throws FileNotFoundException.
 */
public final class AssetDataSource implements DataSource
{
    private final AssetManager _assetManager;

    public AssetDataSource(AssetManager assetManager)
    {
        if (assetManager == null)
        {
            throw new NullPointerException("assetManager is null.");
        }
        _assetManager = assetManager;
    }

    @Override
    public SizedInputStream getSizedInputStream(String filePath) throws IOException
    {
        InputStream stream = _assetManager.open(filePath, AssetManager.ACCESS_STREAMING);
        // A freshly opened asset stream reports its whole length as available.
        return new SizedInputStream(stream, stream.available());
    }
}
