/*
 * Exposes a single permission name as a compile-time string constant.
 */
package com.fenvadex.android.inJobber;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.mobiwise.fastgcm.permission.C2D_MESSAGE";
    }
}
