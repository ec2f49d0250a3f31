/*
 * Handler for a storage broadcast; returns whether it applied.
 */
package com.motorola.camera.saving.location;

import android.content.Intent;

interface OnStorageEvent {
    boolean OnStorageEventReceived(Intent intent);
}
