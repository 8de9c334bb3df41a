/*
 * Pairs an integer count with a unit label, as built by ModelSale.GetCreatedTimeAgo. valueString
 * returns the same count as decimal text.
 */
package com.talrofen.saler.models;

public class ValueMeassure {
    private int value;
    private String meassure;

    public int valueInt() {
        return value;
    }
    public String valueString(){return String.valueOf(value); }

    public void value(int value) {
        this.value = value;
    }

    public String meassure() {
        return meassure;
    }

    public void meassure(String meassure) {
        this.meassure = meassure;
    }

    public ValueMeassure(int value, String meassure) {
        this.value = value;
        this.meassure = meassure;
    }
}
