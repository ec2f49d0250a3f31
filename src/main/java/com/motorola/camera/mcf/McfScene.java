/*
 * Holds, for one scene mode, a detection confidence together with hit and sample counts, and
 * prints them for logs; nothing here changes the values after construction.
 */
package com.motorola.camera.mcf;

/**
 * McfScene - holds accuracy data as applied to a specific SceneMode
 */

public final class McfScene {
    private static final String CNAME = McfScene.class.getSimpleName();

    private final Mcf.SceneMode mSceneMode;
    private final int mConfidence;
    private final int mHits;
    private final int mSamples;

    /**
     * The only constructor sets a DEFAULT mode and zero confidence, hits and samples, and the
     * final fields keep those values.
     */
    private McfScene() {
        mSceneMode = Mcf.SceneMode.DEFAULT;
        mConfidence = 0;
        mHits = 0;
        mSamples = 0;
    }

    public Mcf.SceneMode getSceneMode() {
        return mSceneMode;
    }

    public int getConfidence() {
        return mConfidence;
    }

    public int getHits() {
        return mHits;
    }

    public int getSamples() {
        return mSamples;
    }

    @Override
    public String toString() {
        return CNAME + ": [" + "sceneMode=" + mSceneMode + ",confidence=" + mConfidence + ",hits="
                + mHits + ",samples=" + mSamples + "]";
    }
}
