/*
 * Holds the custom permission name that MainActivity uses to guard its broadcast receivers.
 */
package de.talrerex.fonme;

/**
 * Global Permissions
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.talrerex.fonme.permission.C2D_MESSAGE";
    }
}
