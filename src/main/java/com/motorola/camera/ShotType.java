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

    /**
     * The free storage, in bytes, that a shot of this type needs before it is taken: 200M for
     * video, 150M for a cinemagraph, 100M for a panorama, 75M for raw and 50M for other images.
     */
    public long getMinimumFreeBytes() {
        if (isVideo()) {
            return 200L * 1024 * 1000;
        } else if (this == CINEMAGRAPH) {
            return 150L * 1024 * 1000;
        } else if (this == PANORAMA) {
            return 100L * 1024 * 1000;
        } else if (this == SINGLE_RAW) {
            return 75L * 1024 * 1000;
        }
        return 50L * 1024 * 1000;
    }

}
