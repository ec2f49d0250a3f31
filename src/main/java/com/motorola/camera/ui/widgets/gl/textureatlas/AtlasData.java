/*
 * Holds the placement of one sprite inside a texture atlas in both pixels and atlas-relative
 * coordinates, adjusting the rectangles for nine-patch images.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Describes one sprite frame within a texture atlas.
 */
public class AtlasData {
    private static final String NINE = ".9";
    public String mFileName;
    public Rect mFrame;
    public boolean mTrimmed;
    public Rect mSpriteSourceSize;
    public Point mSourceSize;
    public RectF mFrameRel;
    public boolean mNinePatch;

    /*package*/ AtlasData(){
    }

    /*package*/ AtlasData(String name,
               Rect frame,
               boolean tri,
               Rect spriteSourceSize,
               Point sourceSize,
               Point atlasSize)
    {
        mFileName = name;
        mFrame = frame;
        mTrimmed = tri;
        mSpriteSourceSize = spriteSourceSize;
        mSourceSize = sourceSize;
        // Nine-patch frames are recognised only by a name ending in ".9". For example, frame
        // (0,0,34,34) becomes (1,1,33,33) and a 34x34 source size becomes 32x32.
        mNinePatch = mFileName.endsWith(NINE);
        if (mNinePatch) {
            // Trim the nine-patch border off the frame and shrink the source size.
            mFrame.inset(1, 1);
            mSpriteSourceSize.inset(1, 1);
            mSourceSize.set(mSourceSize.x - 2, mSourceSize.y - 2);
        }

        // Computed after any nine-patch inset. For example, frame (64,0,128,32) in a 256x128 atlas
        // gives (0.25, 0, 0.5, 0.25).
        mFrameRel = new RectF( (float) mFrame.left / (float)(atlasSize.x),
                               (float) mFrame.top / (float)(atlasSize.y),
                               (float) mFrame.right / (float)(atlasSize.x),
                               (float) mFrame.bottom / (float)(atlasSize.y));
    }

    public String toString() {
        return "AtlasData{" +
                "mFileName='" + mFileName + '\'' +
                ", mFrame=" + mFrame +
                ", mTrimmed=" + mTrimmed +
                ", mSpriteSourceSize=" + mSpriteSourceSize +
                ", mSourceSize=" + mSourceSize +
                ", mFrameRel=" + mFrameRel +
                ", mNinePatch=" + mNinePatch +
                '}';
    }
}
