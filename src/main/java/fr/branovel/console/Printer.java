/*
 * Prefixes messages with "::", sending logs to standard output and errors to standard error.
 */
package fr.branovel.console;

public class Printer {

    public static void log(String msg) {
        System.out.println(":: " + msg);
    }

    public static void error(String error) {
        System.err.println(":: " + error);
    }
}
