/*
 * Callback that delivers a chosen finish date as a string.
 */
package com.talrofen.saler.listeners;

public interface OnDateFinishSelectedListener
{
    public void onDateFinishSelectedListener(String onFinishDate);
}
