/*
 * Draws a top-bar setting button as an icon resource, plus an optional notification dot, on top of
 * the base class's selection circle. loadTexture runs the base load first and stops if no view
 * size was set. It then loads and shows the icon and dot, offsets the dot from the icon's layout
 * size, and finishes with postLoadTexture, which marks the button loaded and starts the rotation.
 * onDraw and setAlpha pass through to the children, and the dot is included only while mShowDot is
 * set.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SettingTopBarButtonIconTexture extends SettingTopBarButtonTexture
{
    @SuppressWarnings("unused")
    private static final String TAG = "SettingTopBarButtonIconTexture"; //$NON-NLS-1$

    private ResourceTexture mDotTexture;

    private boolean mShowDot = false;

    /**
     * Initialised after the super constructor has run, so mRenderer is already assigned here.
     */
    protected ResourceTexture mIcon = new ResourceTexture(mRenderer);

    public SettingTopBarButtonIconTexture(iRenderer rdr, SettingsManager.Key setting,
            ListAdapter.DataSetObserver observer)
    {
        super(rdr, setting, observer);

        mDotTexture = new ResourceTexture(mRenderer, R.drawable.cnt_ai_notification_indicator_icon);
    }

    @Override
    public boolean isShowDot()
    {
        return mShowDot;
    }

    @Override
    public void setShowDot(boolean showDot)
    {
        mShowDot = showDot;
    }

    @Override
    public void loadTexture()
    {
        super.loadTexture();

        if (mViewSize == null)
        {
            return;
        }

        // Load textures
        mIcon.loadTexture();
        mIcon.setVisibility(true);
        mDotTexture.loadTexture();
        mDotTexture.setVisibility(true);

        PointF size = mIcon.getLayoutSize();
        // Puts the dot a third of the icon size away from the centre on each axis; for example, a
        // 90 by 90 icon places the dot at (30, 30).
        mDotTexture.setPreTranslation(size.x/3f, size.y/3f, 0f);

        // Runs last because it marks the button loaded and rotates mIcon, which must already be
        // loaded.
        postLoadTexture();
    }

    @Override
    public void unloadTexture()
    {
        // Unload textures
        if (mLoaded)
        {
            // Children are released only when a load has completed. The super call then clears
            // mLoaded, so it must come after this block.
            mIcon.unloadTexture();
            mDotTexture.unloadTexture();
        }

        super.unloadTexture();
    }

    @Override
    protected void onDraw(float[] rdrMatrix, float[] projectionMatrix)
    {
        super.onDraw(rdrMatrix, projectionMatrix);
        mIcon.draw(mMvpMatrix, projectionMatrix);
        if (mShowDot)
        {
           // The dot uses the same mMvpMatrix as the icon, so it follows the button's transform.
           mDotTexture.draw(mMvpMatrix, projectionMatrix);
        }
    }

    @Override
    public synchronized void setAlpha(float alpha)
    {
        super.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        if (mShowDot)
        {
            // Only a visible dot gets the new alpha, so a dot shown later keeps whatever alpha it
            // had before.
            mDotTexture.setAlpha(alpha);
        }
    }

    @Override
    public void setDisplayOrientation(int displayOrientation)
    {
        super.setDisplayOrientation(displayOrientation);

        // Only rotate if we are not loaded - in which case we are lazy loading
        if (!isLoaded() || !isVisible())
        {
            // When the button is loaded and visible, the super call already animates the change
            // through rotate(). Otherwise the icon snaps straight to the new orientation.
            mIcon.setPreRotation(mDisplayOrientation, 0, 0, 1);
        }
    }

    /* (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTexture#setIcon(int)
     */
    @Override
    public void setIcon(int icon)
    {
        mIcon.setResource(icon);
    }

    @Override
    public void rotate()
    {
        rotateTexture(mIcon);
    }



    /* (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.SettingTopBarButtonTexture#rotateDot(com.motorola.camera.ui.widgets.gl.Rotation)
     */
    @Override
    public void rotateDot(Rotation newRotation)
    {
        // Turns only the dot, through its post-rotation, leaving the icon's pre-rotation
        // unchanged.
        mDotTexture.setPostRotation(newRotation);
    }
}
