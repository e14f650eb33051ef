/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.solredor.breathewell;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.solredor.breathewell.permission.C2D_MESSAGE";
    }
}
