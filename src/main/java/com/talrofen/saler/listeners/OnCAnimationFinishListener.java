/*
 * Argument-free callback fired to report that an animation has finished.
 */
package com.talrofen.saler.listeners;

public interface OnCAnimationFinishListener
{
    public void onCAnimationFinishListener();
}
