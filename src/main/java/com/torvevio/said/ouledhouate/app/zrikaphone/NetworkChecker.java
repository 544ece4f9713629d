/*
 * Works from java.net's interface list rather than Android's connectivity service; isConnected
 * simply runs the same test.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface that is up and is not the loopback.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isConnected() {
        return isAvailable();
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null list, a SocketException, or a list holding only down or loopback interfaces
            // all give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
