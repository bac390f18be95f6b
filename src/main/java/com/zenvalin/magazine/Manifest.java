package com.zenvalin.magazine;

/**
 * Holds permission name strings as constants, so code refers to them without repeating the
 * literal.
 */
public final class Manifest {
  public static final class permission {
    /**
      * Permission to receive push notifications.
     */
    public static final String C2D_MESSAGE = "com.revistadehistoria.permission.C2D_MESSAGE";
  }
}
