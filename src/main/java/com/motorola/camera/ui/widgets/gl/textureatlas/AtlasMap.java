package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * The sprites of one texture atlas image, keyed by sprite id. Each density has its own subclass
 * that fills the map; an AtlasMap of its own is empty.
 */
public class AtlasMap {

    /** The size in pixels of the atlas image. */
    protected Point mSize = new Point();

    /** The sprites, keyed by sprite id. */
    protected final Map<Integer, AtlasData> mAtlasMap = new HashMap<>();

    public AtlasMap() {
    }

    /**
     * Fills this map with the sprites of the given one at the given scale, for a density whose
     * atlas image is the given one's scaled (as Android scales a bitmap for a density it lacks).
     * Every coordinate is rounded to the nearest pixel.
     */
    AtlasMap(AtlasMap source, float scale) {
        mSize = new Point(Math.round(source.mSize.x * scale), Math.round(source.mSize.y * scale));
        for (Map.Entry<Integer, AtlasData> entry : source.mAtlasMap.entrySet()) {
            AtlasData data = entry.getValue();
            Rect frame = scale(data.mFrame, scale);
            Rect spriteSourceSize = scale(data.mSpriteSourceSize, scale);
            Point sourceSize = new Point(Math.round(data.mSourceSize.x * scale),
                    Math.round(data.mSourceSize.y * scale));
            // AtlasData takes a nine-patch's border off the rects it is given, so the scaled
            // content gets that border back first.
            if (data.mNinePatch) {
                frame.inset(-1, -1);
                spriteSourceSize.inset(-1, -1);
                sourceSize.offset(2, 2);
            }
            mAtlasMap.put(entry.getKey(), new AtlasData(data.mFileName, frame, data.mTrimmed,
                    spriteSourceSize, sourceSize, mSize));
        }
    }

    private static Rect scale(Rect rect, float scale) {
        return new Rect(Math.round(rect.left * scale), Math.round(rect.top * scale),
                Math.round(rect.right * scale), Math.round(rect.bottom * scale));
    }

    public boolean containsKey(int spriteId) {
        return mAtlasMap.containsKey(spriteId);
    }

    public AtlasData get(int spriteId) {
        return mAtlasMap.get(spriteId);
    }

    public void clear() {
        mAtlasMap.clear();
    }

    /** @return the size in pixels of the atlas image */
    public Point getAtlasSize() {
        return mSize;
    }
}
