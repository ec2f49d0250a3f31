package com.motorola.camera;

public enum ShotType {
    SINGLE,
    MULTI,
    VIDEO,
    PANORAMA,
    VIDEO_SLOW_MOTION,
    VIDEO_SNAPSHOT,
    VIDEO_ULTRA_HD,
    SINGLE_RAW,
    CINEMAGRAPH;

    public boolean isCinemagraph() {
        return this == CINEMAGRAPH;
    }

    /**
     * VIDEO_SNAPSHOT is not counted as video.
     */
    public boolean isVideo() {
        return this == VIDEO ||
               this == VIDEO_SLOW_MOTION ||
               this == VIDEO_ULTRA_HD;
    }

    public boolean isPanorama() {
        return this == PANORAMA;
    }

}
