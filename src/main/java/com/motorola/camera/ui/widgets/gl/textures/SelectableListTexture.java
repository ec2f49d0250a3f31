package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

public class SelectableListTexture extends ListTexture {

    private static final String TAG = "SelectableListTexture";

    public SelectableListTexture(iTextureManager textureManager, iRenderer renderer,
                                 iGlComponent hud) {
        super(textureManager, renderer, hud);
    }

    @Override
    protected synchronized void layout() {
        float maxWidth = 0;
        float listHeight = 0;
        float listWidth = 0;

        // Calculate the list height and max width as we will show then textures centered
        for (int i = getAdapter().size() - 1; i >= 0; i--) {
            Texture texture = getAdapter().get(i);
            if (texture.getLayoutSize() != null) {
                // Find the maximum texture width
                if (maxWidth < texture.getLayoutSize().x) {
                    maxWidth = texture.getLayoutSize().x;
                }
                listHeight += texture.getLayoutSize().y;
                // Padding goes between items only. Example: heights 40, 50, 60 with padding 10
                // give a listHeight of 170.
                if (i != getAdapter().size() - 1) {
                    listHeight += mLayoutSpec.getItemPadding();
                }
            }
        }

        // Setup each texture layout
        for (int i = getAdapter().size() - 1; i >= 0; i--) {
            // Visits items in forward order while i counts down, so i == 0 marks the last item and
            // gets no trailing padding.
            Texture texture = getAdapter().get(getAdapter().size() - 1 - i);
            if (texture.getLayoutSize() != null) {
                float indent = 0;
                if (mLayoutSpec.getJustify() == LayoutSpec.Justify.CENTER) {
                    indent = 0;
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.LEFT) {
                    // Shifts the item's centre so its edge lines up with the widest item. Example:
                    // maxWidth 200, item 120 gives LEFT -40 and RIGHT +40.
                    indent = (texture.getLayoutSize().x / 2) - (maxWidth / 2);
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.RIGHT) {
                    indent = (maxWidth / 2) - (texture.getLayoutSize().x / 2);
                }
                if (isVisible()) {
                    // Place the item on the list
                    texture.setPostTranslation(indent,
                            -listWidth - (texture.getLayoutSize().y / 2) + (listHeight / 2), 0);
                    listWidth += texture.getLayoutSize().y;
                    // Add space between the items
                    if (i != 0) {
                        listWidth += mLayoutSpec.getItemPadding();
                    }
                } else {
                    // Hidden items are all placed at half their height, but the length still
                    // accumulates, so mSize.y is the same as when visible.
                    listWidth += texture.getLayoutSize().y;
                    // Add space between the items
                    if (i != 0) {
                        listWidth += mLayoutSpec.getItemPadding();
                    }
                    texture.setPostTranslation(indent, texture.getLayoutSize().y / 2, 0);
                }
            }
        }
        // mSize.y holds the stacked length including padding.
        mSize.x = maxWidth;
        mSize.y = listWidth;
    }

    @Override
    protected void resizeFbo() {
        if (Util.DEBUG) Log.v(TAG, "enter into resizeFbo");
        // Runs only when flagged. With an empty adapter the flag stays set, so a later call tries
        // again.
        if (!mResizeFbo) {
            return;
        }

        if (mAdapter.size() > 0) {
            // Resize the offscreen FBO
            Point onScreenSize = getOnScreenSizeOfList();
            // Size first, then view scale, then texture, then projection. Each step depends on the
            // size set before it.
            mOffScreenTexture.setSize(onScreenSize);

            // Reset the view size to match the newly sized FBO
            mOffScreenTexture.setViewScale();

            // While the data has not changed, the FBO size and hence the texture will
            // change
            mOffScreenTexture.resizeTexture();

            // If the FBO is resized, the projection matrix associated with it also
            // must be modified
            setupFboProjection();

            // Reset the resizeFbo flag
            mResizeFbo = false;
        }
    }

    /**
     * Fractional sizes are truncated to whole pixels.
     */
    protected Point getOnScreenSizeOfList() {
        // On the screen, the list size is given by maxTextureWidth (width) and
        // the listLenght (height)
        return new Point((int) mSize.x, (int) mSize.y);
    }
}
