package com.test.callpolice.base;

/**
 * App-wide settings.
 */
public class AppConstants {
    public static final int DEFAULT_STYLE = 0;
    /**
     * Longest video clip, in seconds.
     */
    public static final int MAX_RECORD_SECONDS = 10;
    /**
     * When true, calling and reporting are only offered where the located address contains "唐山".
     */
    public static boolean isTangshanOnly = false;
}
