/*
 * Stand-in for com.morphoinc.app.panoramagp3.UpDirectionFunction of the vendor's PanoramaGP3 SDK
 * (no registry serves it): the sweep direction 2.
 */
package com.morphoinc.app.panoramagp3;

public class UpDirectionFunction extends DirectionFunction {
    public UpDirectionFunction(int inputWidth, int inputHeight, int maxWidth, int maxHeight,
            int scale, int rotation) {
        super(inputWidth, inputHeight, maxWidth, maxHeight, scale, rotation);
    }

    @Override
    public int getDirection() {
        return 2;
    }
}
