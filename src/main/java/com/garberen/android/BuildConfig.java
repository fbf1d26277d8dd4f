package com.garberen.android;

public final class BuildConfig {
    /** Prefills the sign-in phone with the number that leads to email sign-in; off in release builds. */
    public static final boolean AUTO_ENTER_SECRET_LOGIN_PHONE_NUMBER = false;
}
