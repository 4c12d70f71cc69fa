/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to use.
 */
package jp.co.dalrenex.mira;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.dalrenex.mira.permission.C2D_MESSAGE";
    }
}
