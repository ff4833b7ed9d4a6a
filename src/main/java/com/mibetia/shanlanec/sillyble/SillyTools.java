/*
 * Turns bytes into lowercase hex, two digits each, so {0x0A, -1} gives "0aff"; the & 0xff keeps
 * negative bytes from sign-extending.
 */
package com.mibetia.shanlanec.sillyble;

public class SillyTools {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
