package com.motorola.camera;

/**
 * Conversions of geographic coordinates for the EXIF GPS tags.
 */
public class Geographic {

    private Geographic() {
    }

    /**
     * Converts a non-negative coordinate in decimal degrees to the EXIF rational form
     * "degrees/1,minutes/1,seconds/1000", e.g. 12.5125 gives "12/1,30/1,45000/1000".
     */
    public static String decimalToDMS(double coordinate) {
        int degrees = (int) coordinate;
        double minutesDecimal = (coordinate - degrees) * 60;
        int minutes = (int) minutesDecimal;
        long milliSeconds = Math.round((minutesDecimal - minutes) * 60 * 1000);
        // Rounding can carry a whole minute, e.g. 59.9999 seconds.
        if (milliSeconds >= 60000) {
            milliSeconds -= 60000;
            minutes++;
        }
        if (minutes >= 60) {
            minutes -= 60;
            degrees++;
        }
        return degrees + "/1," + minutes + "/1," + milliSeconds + "/1000";
    }
}
