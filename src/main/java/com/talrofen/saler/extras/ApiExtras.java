/*
 * Constants for server calls: the two HTTP status codes, relative route paths, and the query
 * fragments that begin the key parameter and append the secret parameter after it.
 */
package com.talrofen.saler.extras;

public final class ApiExtras
{
    // Codes
    public static final int OK                      = 200;
    public static final int CREATED                 = 201;

    // Routs
    public static final String CREATE_USER          = "account";
    public static final String LOAD_AVATAR          = "profile/avatar";
    public static final String SEND_USER_PROFILE_DATA = "profile";

    // Secure
    public static final String KEY                  = "?key=";
    public static final String SECRET               = "&secret=";

}
