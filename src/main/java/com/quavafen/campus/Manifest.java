/*
 * Holds the app's custom permission names as string constants so other code can use them without
 * retyping the literals.
 */
package com.quavafen.campus;

/** Permission names declared by the app. */
public final class Manifest {
  /**
   * Callers reach each name as Manifest.permission.NAME.
   */
  public static final class permission {
    public static final String MESSAGE = "com.quavafen.campus.push.permission.MESSAGE";
    public static final String PROCESS_PUSH_MSG = "com.quavafen.campus.permission.PROCESS_PUSH_MSG";
    public static final String MIPUSH_RECEIVE = "com.quavafen.campus.permission.MIPUSH_RECEIVE";
    public static final String C2D_MESSAGE = "com.quavafen.campus.permission.C2D_MESSAGE";
    /**
     * Unlike the other four, this name ends with the package name instead of starting with it.
     */
    public static final String campus = "getui.permission.GetuiService.com.quavafen.campus";
  }
}
