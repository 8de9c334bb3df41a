/*
 * Argument-free callback fired to report a change of category.
 */
package com.talrofen.saler.listeners;

public interface OnCategoryChangeListener
{
    public void onCategoryChangeListener();
}
