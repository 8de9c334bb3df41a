/*
 * String keys whose values equal their own names, suited to tagging extras passed between
 * components.
 */
package com.talrofen.saler.extras;

public final class AppExtras
{
    public static final String DATA                 = "DATA";
    public static final String TYPE                 = "TYPE";
    public static final String PATH                 = "PATH";
    public static final String URI                  = "URI";
    public static final String ADDRESS_RU           = "ADDRESS_RU";
    public static final String ADDRESS_EN           = "ADDRESS_EN";
    public static final String URL                  = "URL";
}
