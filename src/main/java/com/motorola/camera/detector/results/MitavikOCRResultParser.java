/*
 * Keeps the OCR text blocks whose share of characters the engine marked certain passes a threshold
 * and, if any block passes, wraps the layout in an OcrData tidbit tagged as OCR text. parseResult
 * hands the layout's blocks to filterValidBlocks. The first passing block's text length sizes the
 * tidbit. If no block passes, null is returned.
 */
package com.motorola.camera.detector.results;

import android.util.Log;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.results.tidbit.OcrData;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns the text layout returned from the OCR engine into a tidbit.
 */
public class MitavikOCRResultParser {
    private static final String TAG = MitavikOCRResultParser.class.getSimpleName();

    /**
     * A block is kept only when strictly more than this fraction of its characters are certain; 2
     * certain out of 5 gives 0.4 and is rejected.
     */
    public static final float CONF_THRESHOLD = 0.4f;

    private MitavikOCRResultParser() {}

    public static Tidbit createTidbit(MocrLayout result) {
        return parseResult(result);
    }

    /**
     * Entry point for the OCR result parser.
     */
    private static Tidbit parseResult(MocrLayout result) {
        if (Util.VERBOSE) {
            Log.v(TAG, "Decoded bCard text: \n === BEGIN === \n " + result.toString()
                    + "\n === END ===");
        }

        List<MocrTextBlock> valid = filterValidBlocks(result.getTextBlocks());

        Tidbit tidbit = null;
        if (Util.DEBUG) {
            Log.d(TAG, "OCR: " + result);
        }

        if (valid == null || valid.isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "OCR: no valid text blocks");
            }
        } else {
            OcrData ocr = new OcrData();
            MocrTextBlock block = valid.get(0);
            // The first block that passed, in the layout's own order, sets the tidbit size.
            tidbit = new Tidbit(block.getText().length());
            // The whole unfiltered layout is stored, so blocks that failed the check are still in
            // the data.
            ocr.ocr = result;
            tidbit.mData = ocr;
            tidbit.mSource = 3;
            tidbit.mAlwaysAwareData.setType(AlwaysAwareData.OBJECT_SOURCE.OCR,
                    AlwaysAwareData.OBJECT_CONTENT.TEXT);
        }

        return tidbit;
    }

    public static List<MocrTextBlock> filterValidBlocks(Collection<MocrTextBlock> blocks) {
        List<MocrTextBlock> valid = new ArrayList<MocrTextBlock>();

        for (MocrTextBlock block : blocks) {
            // Running average of the share of certain characters in the block
            float totalConf = 0.0f;
            // A block with no characters leaves totalConf at 0 and is always skipped.
            int charcount = 0;
            for (final MocrTextLine line : block.getTextLines()) {
                for (final MocrCharacter ch : line.getCharacters()) {
                    charcount++;
                    // After n characters this equals certain/n; for certain, uncertain, certain it
                    // goes 1, 0.5, then about 0.667.
                    totalConf = (totalConf * (charcount - 1) + (ch.isUncertain() ? 0 : 1))
                            / charcount;
                }
            }

            if (totalConf > CONF_THRESHOLD) {
                valid.add(block);
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Skipping block due to low confidence: ");
                    Log.d(TAG, "Text: " + block.getText());
                    Log.d(TAG, "Conf: " + totalConf);
                }
            }
        }

        return valid;
    }

}
