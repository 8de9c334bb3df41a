package com.talrofen.saler;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
