/*
 * Shows the text blocks from a serialized OCR layout as editable text views and exports them. The
 * layout arrives in the "DATA" extra, and onResume reduces its blocks to the valid ones. After the
 * first layout pass of the zoomable container, adjustLayout takes the union box of all blocks and
 * may snap its proportions to a paper ratio. From that box it derives one scale factor and places
 * a scaled, size-fitted TextView per block. Tapping a view edits its text, and the action bar
 * copies, saves or shares either a one-page PDF drawn from the page frame or the joined text of
 * all views.
 */
package com.motorola.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.motorola.camera.detector.results.MitavikOCRResultParser;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * mLayoutMinX, mLayoutMinY and mScaleFactor are written by adjustLayout before it calls addText
 * for each block, and addText reads them to map OCR coordinates into page pixels. adjustLayout
 * reads mTextBlocks, which onResume fills, so the placement relies on the first layout pass coming
 * after onResume.
 */
public class OcrActivity extends Activity {

    public static final String TAG = OcrActivity.class.getSimpleName();

    /** Extra text padding in dp */
    public static final float PADDING = 16f;

    /** Starting text size in px */
    public static final float TEXT_SIZE = 12f;

    /** Keys for views in the save and share dialogs */
    private static final String[] VIEW_KEYS = new String[] {"title", "subtitle"};

    // Filename formatting
    public static final String FILE_NAME = "scan";
    /**
     * The leading underscore is literal, so getAvailableFileName builds names of the form
     * scan_<date>_<time> plus the extension, at one-second resolution.
     */
    public static final String TIMESTAMP_FORMAT = "_yyyy-MM-dd_HHmmss";
    public static final String FILE_EXT_TXT = ".txt";
    public static final String FILE_EXT_PDF = ".pdf";

    // MIME types
    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_PDF = "application/pdf";

    /** Aspect ratio of A4 paper (long side / short side) */
    private static final float A4_SIZE_RATIO = (float) Math.sqrt(2);

    /** Aspect ratio of US letter paper (long side / short side) */
    private static final float US_LETTER_SIZE_RATIO = 1.2941f;

    /** Max allowed deviation to snap to a given ratio */
    private static final float SNAP_TOLERANCE = 0.15f;

    /** OCR download dir constant */
    public static final String DIR_DOWNLOADS =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    /** Parsed OCR data */
    private MocrLayout mOcrData;

    /** Main layout w/ zoom */
    private ZoomableRelativeLayout mZoomableLayout;

    /** Layout with added OCR text */
    private RelativeLayout mRelativeLayout;

    /** Page layout drawn into the PDF */
    private FrameLayout mFrameLayout;

    /** OCR'd text blocks */
    private List<MocrTextBlock> mTextBlocks;

    /** Offset for output page in X and Y */
    private float mLayoutMinX, mLayoutMinY;

    /** Scale factor for drawn text */
    private float mScaleFactor;

    /**
     * The listener removes itself after the first call, so text views are added only once even
     * though adding them triggers further layout passes.
     */
    ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adjustLayout();
            mZoomableLayout.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(mLayoutListener);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra there is no layout to show, and every later step reads mOcrData.
        if (!getIntent().hasExtra("DATA")) {
            finish();
            return;
        }

        mOcrData = (MocrLayout) getIntent().getSerializableExtra("DATA");

        // A window feature must be requested before setContentView, so this order has to stay.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Inflate content
        setContentView(R.layout.ocr_fragment);
        mZoomableLayout = (ZoomableRelativeLayout) findViewById(R.id.ocrWindow);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.ocrLayout);
        mFrameLayout = (FrameLayout) findViewById(R.id.ocrPage);
        mZoomableLayout.init();
        // The container's width and height are 0 until it has been laid out, so the scale
        // computation is deferred to this listener.
        mZoomableLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume replaces the list with a freshly filtered one; it is the list adjustLayout
        // iterates and places.
        mTextBlocks = MitavikOCRResultParser.filterValidBlocks(mOcrData.getTextBlocks());
    }

    /**
     * Resize and scale text (if present)
     */
    private void adjustLayout() {
        // Set the page margins
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) mRelativeLayout.getLayoutParams();
        // Converts the dp constant to pixels, for example 16 dp at density 2.625 gives 42 px, used
        // as the margin on all four sides.
        int padding = (int) (PADDING * DisplayMetricsHelper.getDisplayMetrics(this).density);
        layoutParams.setMargins(padding, padding, padding, padding);

        // The minimum side starts at the container size and the maximum at 0, so after the loop
        // the four values bound the union of every block's rectangle.
        float left = mZoomableLayout.getWidth();
        float top = mZoomableLayout.getHeight();
        float right = 0.0f;
        float bottom = 0.0f;
        for (MocrTextBlock m : mTextBlocks) {
            Rect textRect = m.getBoundingRect();
            left = Math.min(textRect.left, left);
            top = Math.min(textRect.top, top);
            right = Math.max(textRect.right, right);
            bottom = Math.max(textRect.bottom, bottom);
        }
        PointF ocrSize = new PointF(right - left, bottom - top);
        // The union's top-left corner becomes the page origin; addText subtracts it so the
        // top-left block lands at margin 0.
        mLayoutMinX = left;
        mLayoutMinY = top;

        // Get the ideal size to scale the text
        ocrSize = snapToRatio(ocrSize);
        // Four paddings are subtracted from each dimension. The longer side is fitted first, then
        // the scale is reduced if the other side would overflow. Example: container 1080×1920,
        // padding 42, box 1000×1294.1 takes the portrait branch: 1752/1294.1 ≈ 1.354. Then
        // 1000×1.354 = 1354 exceeds 912, so the scale becomes 912/1000 = 0.912.
        if (ocrSize.x > ocrSize.y) {
            mScaleFactor = (mZoomableLayout.getWidth() - padding * 4) / ocrSize.x;
            if (ocrSize.y * mScaleFactor > mZoomableLayout.getHeight() - padding * 4) {
                mScaleFactor = (mZoomableLayout.getHeight() - padding * 4) / ocrSize.y;
            }
        } else {
            mScaleFactor = (mZoomableLayout.getHeight() - padding * 4) / ocrSize.y;
            if (ocrSize.x * mScaleFactor > mZoomableLayout.getWidth() - padding * 4) {
                mScaleFactor = (mZoomableLayout.getWidth() - padding * 4) / ocrSize.x;
            }
        }
        if (Util.DEBUG) Log.d(TAG, "ocrWidth: " + ocrSize.x + " ocrHeight: " + ocrSize.y + " mScaleFactor: " + mScaleFactor);
        // Add text views
        for (MocrTextBlock m : mTextBlocks) {
            addText(m);
        }
    }

    /**
     * Return a size in standard paper proportions if it's 'close' to a standard paper size.
     *
     * @param ocrSize Text bounding box width & height
     * @return Original size or snapped to ratio if 'close'
     */
    private PointF snapToRatio(PointF ocrSize) {
        // Only a default locale equal to en_US uses the letter ratio; every other locale,
        // including other English locales, is tested against A4.
        boolean isUs = Locale.US.equals(Locale.getDefault());
        float shortSide, longSide;
        if (ocrSize.y > ocrSize.x) {
            longSide = ocrSize.y;
            shortSide = ocrSize.x;
        } else {
            longSide = ocrSize.x;
            shortSide = ocrSize.y;
        }
        // The ratio is always at least 1 regardless of orientation; a zero short side gives
        // infinity, which falls outside both windows and leaves the size unchanged.
        float ratio = longSide / shortSide;
        // The accepted window is ratio ±0.15: 1.144 to 1.444 for US letter and 1.264 to 1.564 for
        // A4. The height is rebuilt from the width, divided by the ratio when the width is the
        // long side. For example, US with 1000×1300 gives a ratio of 1.3, which snaps to
        // 1000×1294.1.
        if (isUs && Math.abs(ratio - US_LETTER_SIZE_RATIO) < SNAP_TOLERANCE) {
            ocrSize = ocrSize.x > ocrSize.y
                    ? new PointF(ocrSize.x, ocrSize.x / US_LETTER_SIZE_RATIO)
                    : new PointF(ocrSize.x, ocrSize.x * US_LETTER_SIZE_RATIO);
        } else if(!isUs && Math.abs(ratio - A4_SIZE_RATIO) < SNAP_TOLERANCE) {
            ocrSize = ocrSize.x > ocrSize.y
                    ? new PointF(ocrSize.x, ocrSize.x / A4_SIZE_RATIO)
                    : new PointF(ocrSize.x, ocrSize.x * A4_SIZE_RATIO);
        }
        return ocrSize;
    }

    /**
     * Add text view for a single text block from MOCR results.
     *
     * @param m Text to add
     */
    private void addText(MocrTextBlock m) {
        Rect textRect = m.getBoundingRect();

        final TextView textView = new TextView(mRelativeLayout.getContext());
        textView.setText(m.getText().trim());
        textView.setTextColor(Color.BLACK);
        textView.setHorizontallyScrolling(true);
        // The click passes this view and its block, so the edit dialog updates this view's text.
        textView.setOnClickListener(v -> showEditDialog((TextView) v, m));
        // Returning false leaves the long click unconsumed.
        textView.setOnLongClickListener(v -> false);

        // The block's target box in page pixels; the same w and h become the view's layout size
        // below.
        int w = (int) (textRect.width() * mScaleFactor);
        int h = (int) (textRect.height() * mScaleFactor);

        // Grow the text size until it no longer fits the bounding box
        float textSize = TEXT_SIZE;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // measure(0, 0) passes UNSPECIFIED in both directions, so the measured size is the text's
        // natural size. Horizontal scrolling keeps it on one line, so width grows with the text
        // size.
        textView.measure(0, 0);
        while (textView.getMeasuredHeight() < h
                && textView.getMeasuredWidth() < w) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ++textSize);
            textView.measure(0, 0);
        }
        // The loop stops at the first size that fails to fit, so one step back is the last size
        // that fit. Example: fits at 20 px, fails at 21, so 20 is set. If 12 px already fails, the
        // result is 11 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Example: block left 300, mLayoutMinX 100, scale 0.9 gives a left margin of (300-100)×0.9
        // = 180 px.
        params.leftMargin = (int) ((textRect.left - mLayoutMinX) * mScaleFactor);
        params.topMargin = (int) ((textRect.top - mLayoutMinY) * mScaleFactor);

        // Children are added in block order, and toPlainText relies on that order to join the
        // text.
        mRelativeLayout.addView(textView, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                showFormatChoiceDialog(getString(R.string.ocr_save_as), (dialog, which) -> {
                    dialog.dismiss();
                    // The index follows the order of outputTypes in showFormatChoiceDialog: 0 is
                    // PDF, 1 is text.
                    switch (which) {
                        case 0:
                            makePdf();
                            break;
                        case 1:
                            makeText();
                            break;
                        default:
                    }
                });
                break;
            case R.id.action_copy:
                copyToClipboard();
                break;
            case R.id.action_share:
                showFormatChoiceDialog(getString(R.string.ocr_share_as), (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            sharePdf();
                            break;
                        case 1:
                            shareText();
                            break;
                        default:
                    }
                });
                break;
            // Any other item, including the home/up button enabled in onCreate, closes the
            // activity.
            default:
                finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ocr_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** Show dialog to edit OCR text
     *
     * @param textView to update when done editing
     * @param m MocrTextBlock associated with original text
     */
    private void showEditDialog(final TextView textView, MocrTextBlock m) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mRelativeLayout.getContext(),
                R.style.OcrTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(R.string.ocr_edit_text);

        // Add the text box
        final EditText editText = new EditText(mRelativeLayout.getContext());

        ViewGroup.LayoutParams layoutParams = editText.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        editText.setLayoutParams(layoutParams);
        // The editor can show as many lines as the block has OCR lines.
        editText.setMaxLines(m.getTextLines().size());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The editor starts from the view's current text rather than the block, so earlier edits
        // persist. Saving writes back only to the TextView, which is what PDF drawing and
        // toPlainText read.
        editText.setText(textView.getText());
        editText.setTextColor(Color.BLACK);

        // Set the dialog's theme properly
        RelativeLayout layout = new RelativeLayout(wrapper);
        // Same dp-to-pixel conversion as in adjustLayout, used as side padding around the edit
        // box.
        int padding = (int) (PADDING * DisplayMetricsHelper.getDisplayMetrics(this).density);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(editText);
        builder.setView(layout);

        // Set up the buttons
        builder.setPositiveButton(R.string.aware_action_save, (dialog, which)
                -> textView.setText(editText.getText().toString()));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.indicate_mode_text),
                toPlainText());
        // The clip is built first; the copy and its toast are skipped when the system clipboard
        // service is unavailable.
        if (null != clipboard) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.aware_action_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    private String toPlainText() {
        StringBuilder sb = new StringBuilder();
        // Every child is cast to TextView; addText is the only place here that adds children to
        // this layout.
        for (int i = 0; i < mRelativeLayout.getChildCount(); i++) {
            sb.append(((TextView) mRelativeLayout.getChildAt(i)).getText());
            sb.append('\n');
        }
        // The trim removes the newline appended after the last view, along with any leading blank
        // text.
        return sb.toString().trim();
    }

    private void shareText() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(MIME_TYPE_TEXT);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, toPlainText());
        startActivity(Intent.createChooser(sharingIntent,
                getResources().getString(R.string.aware_action_share)));
    }

    private void sharePdf() {
        // The page uses the frame's current pixel size, and drawing the frame renders its views
        // into the page exactly as laid out.
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                mFrameLayout.getWidth(),
                mFrameLayout.getHeight(),
                0).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        mFrameLayout.draw(page.getCanvas());
        document.finishPage(page);

        // The PDF is written to public Downloads before the share intent is built, because the
        // intent carries a URI to that file.
        File file = new File(DIR_DOWNLOADS, getAvailableFileName(FILE_NAME, FILE_EXT_PDF));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType(MIME_TYPE_PDF);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Util.getUriForFile(sharingIntent, file));
            startActivity(Intent.createChooser(sharingIntent,
                    getResources().getString(R.string.aware_action_share)));
        } catch (IOException e) {
            if (Util.DEBUG) Log.e(TAG, "Error writing PDF", e);
        } finally {
            // The document is closed whether writing succeeded or threw.
            document.close();
        }
    }

    private void makePdf() {
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                mFrameLayout.getWidth(),
                mFrameLayout.getHeight(),
                0).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        mFrameLayout.draw(page.getCanvas());
        document.finishPage(page);

        File file = new File(DIR_DOWNLOADS, getAvailableFileName(FILE_NAME, FILE_EXT_PDF));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Util.getUriForFile(intent, file), MIME_TYPE_PDF);
            // Registration happens after writeTo, so file.length() reports the finished size.
            queueDownload(file, MIME_TYPE_PDF);
            startActivity(intent);
        } catch (IOException e) {
            if (Util.DEBUG) Log.e(TAG, "Error writing PDF", e);
        } finally {
            document.close();
        }
    }

    private void makeText() {
        // The text file takes the same timestamped name pattern as the PDF, with a .txt extension.
        File file = new File(DIR_DOWNLOADS, getAvailableFileName(FILE_NAME, FILE_EXT_TXT));

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The writer uses the platform default charset; close flushes it and closes the
            // underlying stream before the file is registered.
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(toPlainText());
            writer.close();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Util.getUriForFile(intent, file), MIME_TYPE_TEXT);
            queueDownload(file, MIME_TYPE_TEXT);
            startActivity(intent);
        } catch (IOException e) {
            if (Util.DEBUG) Log.e(TAG, "Error writing PDF", e);
        }
    }

    private String getAvailableFileName(String prefix, String suffix) {
        // A formatter is created on each call, and Locale.US keeps the digits ASCII. Two saves of
        // the same type within one second produce the same name.
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        String timestamp = sdf.format(new Date());
        return prefix + timestamp + suffix;
    }

    private void queueDownload(File file, String mimeType) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            // Title and description are both the file name. The first true makes the file visible
            // to the media scanner, and the last shows a notification for the entry.
            downloadManager.addCompletedDownload(file.getName(), file.getName(),
                    true, mimeType, file.getAbsolutePath(), file.length(), true);
        }
    }

    private void showFormatChoiceDialog(String title, DialogInterface.OnClickListener listener) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mRelativeLayout.getContext(),
                R.style.OcrTheme);
        // Row order here defines the which index handled in onOptionsItemSelected.
        String[] outputTypes = new String[] {
                getString(R.string.ocr_output_pdf),
                getString(R.string.ocr_output_text),
        };
        String[] outputDescriptions = new String[] {
                getString(R.string.ocr_output_pdf_subtitle),
                getString(R.string.ocr_output_text_subtitle),
        };

        // Runs before the dialog opens, so it always precedes any PDF drawing chosen from it.
        mZoomableLayout.restore();

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(title);
        List<Map<String, String>> entries = new ArrayList<>();
        for (int i = 0; i < outputTypes.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put(VIEW_KEYS[0], outputTypes[i]);
            map.put(VIEW_KEYS[1], outputDescriptions[i]);
            entries.add(map);
        }
        // Each row map's title and subtitle values go to the two TextViews in the row layout,
        // matched by position in VIEW_KEYS and the id array.
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                entries,
                R.layout.ocr_save_dialog,
                VIEW_KEYS,
                new int[] { R.id.ocr_save_dialog_title, R.id.ocr_save_dialog_subtitle });
        builder.setAdapter(adapter, listener);
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

}
