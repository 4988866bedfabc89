/*
 * Offers a static log call whose empty body makes every call do nothing.
 */
package com.ftdi.j2xx.hyperterm;

public class TraceLog {

    public static void log(String tag, String msg) {
    }

}
