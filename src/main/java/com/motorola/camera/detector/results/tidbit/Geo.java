/*
 * Wraps a detected coordinate pair and offers a map-view intent and a clipboard copy; it has no
 * share action. getText produces the single text form that the info label, the copy action and the
 * details string all use. It returns null when neither coordinate is set, and each caller handles
 * that differently.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;

public class Geo implements ITidbitData {

    /**
     * A private sentinel with the same value as Event.NOT_SET; it lies outside valid coordinate
     * ranges.
     */
    private static final double NOT_SET = -1000.1;

    public double latitude = NOT_SET;
    public double longitude = NOT_SET;
    /**
     * altitude has no NOT_SET default and starts at 0.0, so getFieldsCount counts it unless it is
     * set to NOT_SET.
     */
    public double altitude;

    /**
     * Either coordinate being set is enough to build geo:lat,lon. Returns null when both are unset
     * or the intent is unsupported.
     */
    public static TidbitAction getMapAction(Geo geo) {
        if (geo.latitude != NOT_SET || geo.longitude != NOT_SET) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.fromParts(SCHEME_GEO, geo.latitude + COMMA
                + geo.longitude, null));
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(TidbitAction.Resource.LOCATION, intent);
            }
        }
        return null;
    }

    private static String getText(Geo geo) {
        String text;
        if (geo.latitude != NOT_SET || geo.longitude != NOT_SET) {
            // wrapped in left-to-right marks
            text = "\u200e" + geo.latitude + COMMA + SPACE
                + geo.longitude + "\u200e";
        } else {
            text = null;
        }
        return text;
    }

    @Override
    public Kind getKind() {
        return Kind.Location;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        final List<TidbitAction> actions = new ArrayList<TidbitAction>();
        final TidbitAction mapAction = getMapAction(this);
        if (mapAction != null) {
            actions.add(mapAction);
        }
        final TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }
        return actions;
    }

    /**
     * When getText returns null, string concatenation makes the label end in "null".
     */
    @Override
    public List<String> getAllActionsInfo() {
        final List<String> extraLabel = new ArrayList<String>();
        final String labelText = CameraApp.getInstance().getString(
            R.string.aware_info_geo);
        extraLabel.add(labelText + COLON + SPACE + getText(this));
        return extraLabel;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    };

    @Override
    public TidbitAction getCopyAction() {
        final String copyString = getText(this);
        final String label = CameraApp.getInstance().getResources()
            .getString(R.string.app_name);
        return copyString != null ? new ClipboardAction(
            ClipData.newPlainText(label, copyString)) : null;
    }

    @Override
    public String getTitleString() {
        return CameraApp.getInstance().getString(R.string.aware_info_geo);
    }

    @Override
    public String getDetailsString() {
        final String geoText = getText(this);
        return geoText == null ? EMPTY_STRING : geoText;
    }

    /**
     * Result ranges from 0 to 3, one for each coordinate that differs from NOT_SET.
     */
    @Override
    public int getFieldsCount() {
        int fieldCount = 0;
        fieldCount += latitude == NOT_SET ? 0 : 1;
        fieldCount += longitude == NOT_SET ? 0 : 1;
        fieldCount += altitude == NOT_SET ? 0 : 1;
        return fieldCount;
    }

    @Override
    public String toString() {
        return "Geo{" + "latitude=" + latitude + ", longitude=" + longitude
            + ", altitude=" + altitude + '}';
    }

}
