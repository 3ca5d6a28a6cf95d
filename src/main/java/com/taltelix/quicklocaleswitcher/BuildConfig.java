package com.taltelix.quicklocaleswitcher;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
