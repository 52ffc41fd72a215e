/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code that needs the string.
 */
package com.galvalor.album.ais00000002604;

public final class Manifest {


  public static final class permission {

    /**
     * The app package plus ".permission.C2D_MESSAGE" is the form GCM uses for the permission that
     * limits who may deliver its messages.
     */
    public static final String C2D_MESSAGE = "com.galvalor.album.ais00000002604.permission.C2D_MESSAGE";


  }

}
