/*
 * Holds nullable width, height and stride values, all mutable after construction.
 */
package com.motorola.camera.background.provider.filedatacontract

data class DimProp(var width: Int?, var height: Int?, var stride: Int?)
