/*
 * One source of feature limits: subclasses supply a name, start and stop hooks and their feature
 * set, while mLimited holds the state FeatureLimiter assigns.
 */
package com.motorola.camera.limitfunctionality;

import java.util.EnumSet;

public abstract class LimiterHandler {
    protected boolean mLimited;

    abstract String getName();
    abstract void start();
    abstract void stop();
    abstract void processEvent();
    abstract EnumSet<FeatureLimiter.FeatureType> getLimitedFeatures();

    public void setLimited(boolean state) {
        mLimited = state;
    }

    public boolean isLimited() {
        return mLimited;
    }
}
