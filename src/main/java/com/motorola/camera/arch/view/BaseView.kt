package com.motorola.camera.arch.view

/**
 * Base class for all camera views.
 */
interface BaseView {

}
