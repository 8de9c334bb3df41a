package com.talrofen.saler.extras;

/**
 * Key names for user and app state. Each value equals its constant's name, so changing a value
 * changes the key read and written. Help keys are one per screen, so each screen's help can be
 * tracked on its own.
 */
public final class SExtras
{
    // user gender
    public static final String GENDER               = "GENDER";
    // user key
    public static final String KEY                  = "KEY";
    // user secret
    public static final String SECRET               = "SECRET";
    // user name
    public static final String NAME                 = "NAME";
    // user birthdate
    public static final String BDATE                = "BDATE";
    // user avatar
    public static final String AVATAR               = "AVATAR";
    // user profile
    public static final String PROFILE              = "PROFILE";
    // if the user first start into application is
    public static final String FIRST_START          = "FIRST_START";
    /**
     * A key separate from FIRST_START, so its flag is tracked independently and setting one leaves
     * the other untouched.
     */
    public static final String FIRST_START_V1_5     = "FIRST_START_V1_5";
    // if the user is registered
    public static final String REGISTERED           = "REGISTERED";
    // if the user avatar is uploaded
    public static final String AVATAR_UPLOADED      = "AVATAR_UPLOADED";
    // if the user avatar is selected
    public static final String AVATAR_SELECTED      = "AVATAR_SELECTED";
    // if the user add sale is rated
    public static final String RATE                 = "RATE";
    // if the user add sale is rated temporary
    public static final String RATE_TEMP            = "RATE_TEMP";
    // user subscribe is
    public static final String SUBSCRIBE            = "SUBSCRIBE";
    // map size of images
    public static final String MAP_SALE_SIZE        = "MAP_SALE_SIZE";
    // catalog size of images
    public static final String CATALOG_SALE_SIZE     = "CATALOG_SALE_SIZE";
    // map posittion zoom
    public static final String MAP_ZOOM_LEVEL       = "MAP_ZOOM_LEVEL";
    // geoText array
    public static final String GEO_TAGS             = "GEO_TAGS";
    // geoText array for server
    public static final String GEO_TAGS_SERVER      = "GEO_TAGS_SERVER";
    // access token for facebook
    public static final String AT_FB                = "AT_FB";
    // access token for vkontakte
    public static final String AT_VK                = "AT_VK";
    // MainActivity Help
    public static final String HELP_MAIN            = "HELP_MAIN";
    // RegisterActivity Help
    public static final String HELP_REG             = "HELP_REG";
    // AddActivity Help
    public static final String HELP_ADD             = "HELP_ADD";
    // MapFragment Help
    public static final String HELP_MAP             = "HELP_MAP";
    // Categories Help
    public static final String HELP_CATEGORIES      = "HELP_CATEGORIES";
    // Catalog Help
    public static final String HELP_CATALOG         = "HELP_CATALOG";
    // Description Help
    public static final String HELP_DESCRIPTION     = "HELP_DESCRIPTION";
    // WallFragment Help
    public static final String HELP_WALL            = "HELP_WALL";
    // Analytics key
    public static final String ANALYTICS_KEY        = "ANALYTICS_KEY";
    // Analytics registered
    public static final String ANALYTICS_REGISTERED = "ANALYTICS_REGISTERED";
    // Analytics enabled
    public static final String ANALYTICS_ENABLED = "ANALYTICS_ENABLED";
}
