/*
 * Holds read-only age, sex, orientation and smile degree values and formats them in brackets for
 * logging.
 */
package com.motorola.camera.mcf;

public final class McfFaceBeauty {
    private static final String CNAME = McfFaceBeauty.class.getSimpleName();

    private final int mAge;
    private final int mSex;
    private final int mOrientation;
    private final int mSmileDegree;

    /**
     * This private constructor is the only one, and it sets all four final fields to 0, so each
     * getter returns 0. toString then gives McfFaceBeauty:
     * [age=0,sex=0,orientation=0,smileDegree=0].
     */
    private McfFaceBeauty() {
        mAge = 0;
        mSex = 0;
        mOrientation = 0;
        mSmileDegree = 0;
    }

    public int getAge() {
        return mAge;
    }

    public int getSex() {
        return mSex;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getSmileDegree() {
        return mSmileDegree;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(CNAME + ": [");
        ret.append("age=" + mAge);
        ret.append(",sex=" + mSex);
        ret.append(",orientation=" + mOrientation);
        ret.append(",smileDegree=" + mSmileDegree + "]");
        return ret.toString();
    }

}
