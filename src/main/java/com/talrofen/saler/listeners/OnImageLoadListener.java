/*
 * Callback that delivers a loaded Bitmap to the listener.
 */
package com.talrofen.saler.listeners;

import android.graphics.Bitmap;

public interface OnImageLoadListener
{
    public void onImageLoadListener(Bitmap bitmap);
}
