/*
 * Holds a custom permission name as a constant, nested under a permission class.
 */
package com.cyrodor.easyaccess;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyrodor.easyaccess.permission.C2D_MESSAGE";
    }
}
