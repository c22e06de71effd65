/*
 * Keeps the C2D_MESSAGE permission name available as a static final constant.
 */
package com.quavoro.googleplay;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.cyvadex.monstercryeternal.permission.C2D_MESSAGE";
    }
}
