package com.galvitra.fadeinmobile;

/**
 * Build flag constants.
 */
public final class BuildFlags {
    /**
     * Fixed at false, so anything gated on this flag stays off in every build.
     */
    public static final Boolean debugEnabled = false;
}
