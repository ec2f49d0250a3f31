/*
 * Immutable pair of X and Y focal lengths, fixed in the constructor and exposed through getters
 * and a readable string. @Keep stops code shrinking from removing or renaming the class and its
 * members.
 */
package com.motorola.camera.mcf;

import androidx.annotation.Keep;

@Keep
public final class McfImagingModelAuxData {

    public final float mFocalLengthX;

    public final float mFocalLengthY;

    public McfImagingModelAuxData(float focalLengthX, float focalLengthY) {
        mFocalLengthX = focalLengthX;
        mFocalLengthY = focalLengthY;
    }

    public float getFocalLengthX() {
        return mFocalLengthX;
    }

    public float getFocalLengthY() {
        return mFocalLengthY;
    }

    public String toString() {
        return "McfImagingModelAuxData{" +
                " FocalLengthX: " + mFocalLengthX +
                ", FocalLengthY: " + mFocalLengthY +
                " }";
    }
}
