package com.mitavik.mobile.ocr4;

import java.io.IOException;

/**
 * Where the engine reads its data files (patterns, dictionaries, keywords, the license) from.
 * Paths are relative, such as "patterns/European.mp3". A source may return null or throw for a
 * file it does not hold.
 */
public interface DataSource
{
    SizedInputStream getSizedInputStream(String filePath) throws IOException;
}
