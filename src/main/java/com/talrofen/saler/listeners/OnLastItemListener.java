/*
 * Callback that passes one integer item id to the listener.
 */
package com.talrofen.saler.listeners;

public interface OnLastItemListener
{
    public void onLastItemListener(int itemId);
}
