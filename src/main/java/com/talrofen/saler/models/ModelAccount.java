/*
 * Holds an account key and secret; both getters turn an unset value into an empty string, and
 * CheckAccount is true only when both are non-empty.
 */
package com.talrofen.saler.models;

public class ModelAccount
{
    private String key, secret;

    public String key()
    {
        return this.key == null ? "" : this.key;
    }
    public void key(String key)
    {
        this.key = key;
    }
    public String secret()
    {
        return this.secret == null ? "" : this.secret;
    }
    public void secret(String secret)
    {
        this.secret = secret;
    }
    public boolean CheckAccount()
    {
        if(!this.key().equals("") && !this.secret().equals(""))
            return true;
        else
            return false;
    }
}
