/*
 * Callback that hands the listener a category's integer id and its text.
 */
package com.talrofen.saler.listeners;

public interface OnCategorySelectListener
{
    public void onCategorySelectListener(int id, String category);
}
