/*
 * Shows a setting as a text label, or as a globe icon when the setting's string equals the device
 * language code, on top of the icon button. setIcon makes that choice and records it in
 * mIsLangSelectUnused. loadTexture re-applies the matching visibility after the parent has loaded
 * the icon and dot. rotate animates only the texture currently shown. During one load,
 * postLoadTexture runs twice: once inside the parent's loadTexture and again here.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Locale;

public class SettingTopBarButtonTextTexture extends SettingTopBarButtonIconTexture
{

    @SuppressWarnings("unused")
    private static final String TAG = "SettingTopBarButtonTextTexture"; //$NON-NLS-1$

    private static final float TEXT_SIZE_SP = 16f;

    private static final int TEXT_COLOR = Color.WHITE;

    private TextTexture mTextTexture;

    private boolean mIsLangSelectUnused = false;

    public SettingTopBarButtonTextTexture(iRenderer rdr, SettingsManager.Key setting,
            ListAdapter.DataSetObserver observer)
    {
        super(rdr, setting, observer);

        // Starts with empty text; setIcon fills it from the setting's string resource.
        mTextTexture = new TextTexture(mRenderer,
                "", TEXT_SIZE_SP, TEXT_COLOR, 0);
    }

    @Override
    public void loadTexture()
    {
        super.loadTexture();

        if (mViewSize == null)
        {
            return;
        }

        mTextTexture.loadTexture();
        // The parent's load has just made mIcon visible unconditionally, so both visibilities are
        // set again here from the mode that setIcon chose.
        mTextTexture.setVisibility(!mIsLangSelectUnused);
        mIcon.setVisibility(mIsLangSelectUnused);

        postLoadTexture();
    }

    @Override
    public void unloadTexture()
    {
        // Unload textures
        if (mLoaded)
        {
            // The text is released before the parent releases the icon and dot, and before mLoaded
            // is cleared.
            mTextTexture.unloadTexture();
        }

        super.unloadTexture();
    }

    @Override
    protected void onDraw(float[] rdrMatrix, float[] projectionMatrix)
    {
        super.onDraw(rdrMatrix, projectionMatrix);

        // The text is drawn after the icon and dot, so it lies on top of them.
        mTextTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void setDisplayOrientation(int displayOrientation)
    {
        super.setDisplayOrientation(displayOrientation);

        // Only rotate if we are not loaded - in which case we are lazy loading
        if (!isLoaded() || !isVisible())
        {
            // Mirrors the parent: the text snaps to the orientation only while the button is
            // unloaded or hidden.
            mTextTexture.setPreRotation(mDisplayOrientation, 0, 0, 1);
        }
    }

    /* (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTexture#setAlpha(float)
     */
    @Override
    public synchronized void setAlpha(float alpha)
    {
        super.setAlpha(alpha);
        mTextTexture.setAlpha(alpha);
    }

    @Override
    @SuppressWarnings("nls")
    public void setIcon(int resource)
    {
        // The resource is read as a string and compared, ignoring case, with the default locale's
        // language code. For example, a resource string "en" with device language "en" selects the
        // globe icon, while "fr" would be shown as text.
        String stringResource = CameraApp.getInstance().getString(resource);
        String deviceLang = Locale.getDefault().getLanguage();

        if (stringResource.equalsIgnoreCase(deviceLang))
        {
            // Goes through the parent's setIcon, which sets mIcon's resource.
            super.setIcon(R.drawable.ic_stat_device_globe);
            mIsLangSelectUnused = true;
            mTextTexture.setVisibility(false);
            mIcon.setVisibility(true);
        }
        else
        {
            mIsLangSelectUnused = false;
            mTextTexture.setText(CameraApp.getInstance().getString(resource));
            mTextTexture.setVisibility(true);
            mIcon.setVisibility(false);
        }
    }

    @Override
    public void rotate()
    {
        // Animates whichever of the two textures the current mode shows.
        if (mIsLangSelectUnused)
        {
            rotateTexture(mIcon);
        }
        else
        {
            rotateTexture(mTextTexture);
        }
    }
}
