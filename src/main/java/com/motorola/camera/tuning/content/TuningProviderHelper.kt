/*
 * Declares an empty class with no members, constructor arguments or behavior.
 */
package com.motorola.camera.tuning.content

class TuningProviderHelper
