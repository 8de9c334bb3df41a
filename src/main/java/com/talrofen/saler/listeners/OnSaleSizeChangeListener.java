/*
 * Callback that reports a size change as the selected item's integer id.
 */
package com.talrofen.saler.listeners;

public interface OnSaleSizeChangeListener
{
    public void onSaleSizeChangeListener(int itemSelectedId);
}
