package com.lanvilio.sostafacile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission name is the application id plus a fixed suffix.
     */
    public static final String C2D_MESSAGE = "com.lanvilio.sostafacile.permission.C2D_MESSAGE";
  }
}
