/*
 * Holds the app-defined C2D_MESSAGE permission name as a constant string.
 */
package com.vungle.mediation;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.cyvadex.monstercryeternal.permission.C2D_MESSAGE";
    }
}
