/*
 * Stand-in for com.morphoinc.app.panoramagp3.DownDirectionFunction of the vendor's PanoramaGP3 SDK
 * (no registry serves it): the sweep direction 3.
 */
package com.morphoinc.app.panoramagp3;

public class DownDirectionFunction extends DirectionFunction {
    public DownDirectionFunction(int inputWidth, int inputHeight, int maxWidth, int maxHeight,
            int scale, int rotation) {
        super(inputWidth, inputHeight, maxWidth, maxHeight, scale, rotation);
    }

    @Override
    public int getDirection() {
        return 3;
    }
}
