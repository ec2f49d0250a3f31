package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrLayout;

import java.io.IOException;

/**
 * A recognition manager with its own context. The engine's shared data (patterns, dictionaries,
 * keywords) is handed to the context just before each recognition, so a configuration changed in
 * between takes effect.
 */
final class RecognitionManagerImpl extends RecognitionContextHolderImpl implements RecognitionManager
{
    private final RecognitionConfiguration _configuration;

    /**
     * Creating the context loads the license into it, so this throws BadLicenseException when the
     * engine refuses the license.
     */
    RecognitionManagerImpl(RecognitionConfiguration configuration) throws License.BadLicenseException
    {
        super();
        _configuration = configuration;
    }

    @Override
    public RecognitionConfiguration getRecognitionConfiguration()
    {
        return _configuration;
    }

    @Override
    public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callback)
            throws IOException, ImageLoadingFailedException, RecognitionFailedException
    {
        RecognitionContext context = getContext();
        context.beginRecognition();
        try
        {
            Engine.getInstance().getRecognitionData().loadFindTextData(context, _configuration);
            return context.nativeRecognize(Rect.class, image, _configuration, callback);
        }
        finally
        {
            context.endRecognition();
        }
    }

    @Override
    public MocrLayout recognizeText(NV21Image image, RecognitionCallback callback)
            throws IOException, ImageLoadingFailedException, RecognitionFailedException
    {
        RecognitionContext context = getContext();
        context.beginRecognition();
        try
        {
            RecognitionData data = Engine.getInstance().getRecognitionData();
            data.loadPatterns(context, _configuration);
            data.loadDictionaries(context, _configuration);
            return context.nativeRecognize(MocrLayout.class, image, _configuration, callback);
        }
        finally
        {
            context.endRecognition();
        }
    }

    /**
     * Business card reading also needs the keywords that name the fields ("Tel", "Fax", ...).
     */
    @Override
    public MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callback)
            throws IOException, ImageLoadingFailedException, RecognitionFailedException
    {
        RecognitionContext context = getContext();
        context.beginRecognition();
        try
        {
            RecognitionData data = Engine.getInstance().getRecognitionData();
            data.loadPatterns(context, _configuration);
            data.loadDictionaries(context, _configuration);
            data.loadKeywords(context, _configuration);
            return context.nativeRecognize(MocrBusinessCard.class, image, _configuration, callback);
        }
        finally
        {
            context.endRecognition();
        }
    }
}
