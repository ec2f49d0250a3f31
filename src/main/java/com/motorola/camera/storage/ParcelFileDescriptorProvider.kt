package com.motorola.camera.storage

/** A [ParcelFileDescriptor] provider. */
interface ParcelFileDescriptorProvider
