package com.motorola.camera.libs;

/** Automatically-generated resource class. Not intended to be modified by hand. */
public final class R {
    private R() {}
}
