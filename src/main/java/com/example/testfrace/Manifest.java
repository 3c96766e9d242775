/*
 * Exposes one custom permission name as a constant string for code to reference.
 */
package com.example.testfrace;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String TT_PANGOLIN="com.gzsd.mhxrty.mi.openadsdk.permission.TT_PANGOLIN";
    }
}
