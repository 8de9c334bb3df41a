/*
 * Bundles the callbacks of one publishing flow: category choice, size change as a percent, finish
 * date as a string, address as a ModelLocation, and the publish action.
 */
package com.talrofen.saler.listeners;

import com.talrofen.saler.models.ModelLocation;

public interface OnPublishEventListener
{

    public void onCategorySelectListener();
    public void onSaleSizeChangeListener(int percent);
    public void onSaleDateFinishSelectListener(String finishDate);
    public void onSaleAddressSelectListener(ModelLocation modelLocationAddress);
    public void onPublishListener();

}
