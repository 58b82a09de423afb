/*
 * Opens a listening socket on the first free port in a range. Both overloads try ports from
 * startPort through endPort in ascending order, treat an IOException as a busy port and move on,
 * and throw a plain Exception carrying the message in strings if none opens. One uses the
 * ServerSocket constructor, the other a supplied factory.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class ServerSocketUtil {

    /**
     * Failure message, built in the static block by XOR with a five-value repeating mask.
     */
    private static final String strings;

    static {
        char[] chars = ""
                .toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        strings = new String(chars).intern();
    }

    private ServerSocketUtil() {
    }

    public static ServerSocket createServerSocket(int startPort, int endPort) throws Exception {
        ServerSocket socket = null;
        // The loop stops at the first success; startPort above endPort makes no attempt and goes
        // straight to the exception. A backlog of 0 lets ServerSocket use its default.
        for (int i = startPort; i <= endPort && socket == null; i++) {
            try {
                socket = new ServerSocket(i, 0);
            } catch (IOException ex) {
                // port not available, try the next one
            }

        }

        if (socket == null) {
            throw new Exception(strings);
        }

        return socket;
    }

    public static ServerSocket createServerSocket(ServerSocketFactory f,
                                                  int startPort,
                                                  int endPort) throws Exception {
        ServerSocket socket = null;
        for (int i = startPort; i <= endPort && socket == null; i++) {
            try {
                // Same search as the other overload, with every socket made by f.
                socket = f.createServerSocket(i, 0);
            } catch (IOException ex) {
                // port not available, try the next one
            }

        }

        if (socket == null) {
            throw new Exception(strings);
        }

        return socket;
    }




}
