/*
 * Data holder for one category entry: its text, a position string, a count and a subscription
 * flag, each with a same-named getter and setter. Nothing is checked or defaulted, so unset
 * strings read as null, the count as zero and the flag as false.
 */
package com.talrofen.saler.models;

public class ModelCategories
{
    private String category, position;
    private int count;
    private boolean subscribe;

    public String category()
    {
        return category;
    }
    public void category(String category)
    {
        this.category = category;
    }
    public String position()
    {
        return position;
    }
    public void position(String position)
    {
        this.position = position;
    }
    public int count()
    {
        return count;
    }
    public void count(int count)
    {
        this.count = count;
    }
    public boolean subscribe()
    {
        return subscribe;
    }
    public void subscribe(boolean subscribe)
    {
        this.subscribe = subscribe;
    }
}
