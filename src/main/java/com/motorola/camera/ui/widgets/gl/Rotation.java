package com.motorola.camera.ui.widgets.gl;

/**
 * Structure for rotation information.
 */
public class Rotation {
    /** angle in degrees - helper for glRotate methods */
    public float mRot;

    /** rotation axis x component - helper for glRotate methods */
    public float mX;

    /** rotation axis y component - helper for glRotate methods */
    public float mY;

    /** rotation axis z component - helper for glRotate methods */
    public float mZ;

    /**
     * All fields are zero: angle 0 about axis (0,0,0).
     */
    public Rotation() { }

    public Rotation(float rot, float x, float y, float z) {
        mRot = rot;
        mX = x;
        mY = y;
        mZ = z;
    }

    public Rotation(Rotation other) {
        mRot = other.mRot;
        mX = other.mX;
        mY = other.mY;
        mZ = other.mZ;
    }

    /**
     * Copies in place, so a caller can reuse one instance without allocating.
     */
    public void set(Rotation other) {
        mRot = other.mRot;
        mX = other.mX;
        mY = other.mY;
        mZ = other.mZ;
    }

    @Override
    public String toString() {
        return "Rotation: rot(" + mRot + ", " + mX + ", " + mY + ", " + mZ + ")";
    }

    @Override
    public boolean equals(Object object) {
        // The class does not override hashCode, so this compares the inherited Object hash codes.
        if(object != null && (object.hashCode() == this.hashCode())) {
            return true;
        }

        if(object != null && (object.getClass() == this.getClass())) {
            Rotation other = (Rotation) object;

            // Uses float ==, so NaN fields never match and 0.0 equals -0.0.
            if( mRot == other.mRot &&
                    mX == other.mX &&
                    mY == other.mY &&
                    mZ == other.mZ) {
                return true;
            }
        }

        return false;
    }
}
