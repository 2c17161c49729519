/*
 * Holds fixed JMX port numbers used across the program.
 */
package com.cyvivio.utilities;

public class Constants {
    public static final int JMXPORT = 10990;

    public static final int DIS_SERVER_JMX_PORT = 10980;
}
