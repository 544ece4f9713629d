/*
 * Holds two static fields, one flag and one counter, that any class can read and change.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

public class GlobalState {

    public static boolean pendingTransition;
    public static int transitionCount;
}
