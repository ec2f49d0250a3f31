/*
 * Keeps a shared table of screen rectangles, one per UI component, marking areas where touches
 * belong to a bar or slider. setBarKeepOut computes a component's rectangle from its texture's
 * translation and scaled size and stores it as hidden. updateBarKeepOut then toggles its
 * visibility, and clearBarKeepOut empties it. Both change only an entry already stored by
 * setBarKeepOut and do nothing otherwise. The table is a synchronized map keyed by component, so
 * each new setBarKeepOut replaces the previous entry.
 */
package com.motorola.camera.utility;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.TouchKeepOutHelper.Info.COMPONENT;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TouchKeepOutHelper {

    /**
     * Synchronized map; each put replaces the existing entry for that component.
     */
    public static final Map<COMPONENT, Info> sTouchKeepOuts =
            Collections.synchronizedMap(new HashMap<COMPONENT, Info>());

    public static class Info {
        public Rect mRect;
        /**
         * False on every new entry; changed later by updateBarKeepOut or clearBarKeepOut.
         */
        public boolean mVisible;

        public Info(Rect rect, boolean visible) {
            mRect = rect;
            mVisible = visible;
        }

        public enum COMPONENT {
            MODES_SLIDER,
            TOP_BAR,
            RT_BOKEH_SLIDER,
            RT_BOKEH_BAR,
            SINGLE_BOKEH_SLIDER,
            SINGLE_BOKEH_BAR,
            RELIGHTING,
            FACE_BEAUTY_SLIDER,
            LIVE_FILTER_BAR,
            GALLERY_THUMBNAIL
        }
    }

    /*
     * Clears any touch prevention keep out by given component
     */
    public static void clearBarKeepOut(COMPONENT component) {
        Info touchKeepOutRect = getTouchKeepOut(component);
        if (touchKeepOutRect != null){
            // Keeps the entry but empties its rectangle, so getTouchKeepOut still returns it.
            touchKeepOutRect.mRect.setEmpty();
            touchKeepOutRect.mVisible = false;
        }
    }

    public static Rect computeKeepOutHorizontal(Vector3F pos, PointF size, Point layoutSize,
                                                 int orientation, float offset) {
        // Compute the clickable area for the bar based on its size and
        // position.
        Rect touchKeepOut = new Rect();
        float damnedSize = size.x;
        float damnedLength = size.y;
        // At 0 or 180 degrees the band spans the full layout width and only its vertical extent
        // comes from the bar. At other angles both axes come from the bar, with length on x and
        // size on y.
        if (0 == orientation || 180 == orientation) {
            touchKeepOut.left = 0;
            touchKeepOut.right = layoutSize.x; //Whole screen
            // Converts from a centre origin with y pointing up to screen rows. Example: layout
            // 1080x1920, length 100, pos.y 0 and offset 10 give top = -50 + 960 - 10 = 900 and
            // bottom = 100 + 20 + 900 = 1020.
            touchKeepOut.top = (int) (-damnedLength / 2 - pos.y + (layoutSize.y / 2f) - offset);
            touchKeepOut.bottom = (int) (damnedLength + 2 * offset + touchKeepOut.top);
        } else {
            // x is shifted by half the layout width. The offset widens each side, so the width is
            // the length plus twice the offset.
            touchKeepOut.left = (int) (pos.x - damnedLength / 2 + layoutSize.x / 2f - offset);
            touchKeepOut.right = (int) (damnedLength + 2 * offset + touchKeepOut.left);
            touchKeepOut.top = (int) (-damnedSize / 2 - pos.y + (layoutSize.y / 2f) - offset);
            touchKeepOut.bottom = (int) (damnedSize + 2 * offset + touchKeepOut.top);
        }
        return touchKeepOut;
    }

    public static Info getTouchKeepOut(COMPONENT component) {
        return sTouchKeepOuts.get(component);
    }

    public static void setBarKeepOut(COMPONENT  component, Texture texture, Point layoutSize, int rotation, float margin) {
        // The face beauty slider converts through the app's view size; layoutSize and margin are
        // not used in this branch.
        if (COMPONENT.FACE_BEAUTY_SLIDER == component){
            Vector3F translation = texture.getPostTranslation();
            float width = texture.getScaledWidth();
            float height = texture.getScaledHeight();
            PointF dimensions = new PointF(width, height);
            PointF center = GlToolBox.convertToTouchCoords(translation, CameraApp.sInstance.mViewSize);
            float left = center.x - dimensions.x / 2;
            float top = center.y - dimensions.y / 2;
            float right = center.x + dimensions.x / 2;
            float bottom = center.y + dimensions.y / 2;

            // At 90 or 270 degrees the footprint on screen is turned, so width and height swap.
            if (90 == rotation || 270 == rotation) {
                left = center.x - dimensions.y / 2;
                top = center.y - dimensions.x / 2;
                right = center.x + dimensions.y / 2;
                bottom = center.y + dimensions.x / 2;
            }
            Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            Info touchKeepOutRect = new Info(rect, false);
            sTouchKeepOuts.put(component, touchKeepOutRect);
        } else {
            Vector3F translation = texture.getPostTranslation();
            PointF dimensions;
            // A bokeh edge slider is vertical, so its height and width are swapped before the
            // horizontal bar math runs.
            if ((COMPONENT.SINGLE_BOKEH_SLIDER == component || COMPONENT.RT_BOKEH_SLIDER == component)
                    && texture instanceof EdgeSliderTexture) {
                // it's a vertical edge slider
                float height = texture.getScaledHeight();
                float width = texture.getScaledWidth();
                dimensions = new PointF(height, width);
            } else {
                // A normal slider
                float width = texture.getScaledWidth();
                float height = texture.getScaledHeight();
                dimensions = new PointF(width, height);
            }
            Rect rect = computeKeepOutHorizontal(translation, dimensions, layoutSize, rotation, margin);
            // Stored as hidden; callers make it visible through updateBarKeepOut.
            Info touchKeepOutRect = new Info(rect, false);
            sTouchKeepOuts.put(component, touchKeepOutRect);
        }
    }

    /**
     * Update a bar with new visibility
     * @param component the component that requests this keep out change
     * @param visible whether the component is visible or invisible
     */
    public static void updateBarKeepOut(COMPONENT component, boolean visible) {
        Info touchKeepOutRect = getTouchKeepOut(component);
        if (touchKeepOutRect != null) {
            touchKeepOutRect.mVisible = visible;
        }
    }

}
