package com.motorola.camera.saving;

import java.io.Serializable;

/**
 * An object that keeps a viewpoint related to photospheres. Only point in heading and pitch
 * and not roll.
 *
 */
public class ViewPoint implements Serializable {
    /**
     * Serializable without a serialVersionUID, so changing these fields alters the stored form.
     */
    public int mHeading;
    public int mPitch;

    public ViewPoint(int heading, int pitch) {
        mHeading = heading;
        mPitch = pitch;
    }
}
