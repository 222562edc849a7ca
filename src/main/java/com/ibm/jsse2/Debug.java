package com.ibm.jsse2;

import java.io.PrintStream;

/**
 * Debug tracing, switched on by the system property {@code tls.debug}: its value lists the
 * options to trace ("all" or any word); an empty option is on whenever tracing is.
 */
public final class Debug {
    static final String PROPERTY = "tls.debug";
    static final PrintStream out = System.out;
    static final PrintStream TRACE = System.out;

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    public static Debug getInstance(String option) {
        return getInstance(option, option);
    }

    public static Debug getInstance(String option, String prefix) {
        return isOn(option) ? new Debug(prefix) : null;
    }

    public static boolean isOn(String option) {
        String value = System.getProperty(PROPERTY);
        if (value == null) {
            return false;
        }
        value = value.toLowerCase();
        return value.contains("all") || value.contains(option.toLowerCase());
    }

    static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = name.isEmpty() ? null : System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void println(String message) {
        out.println(prefix.isEmpty() ? message : prefix + ": " + message);
    }

    static void print(PrintStream stream, String message) {
        stream.print(message);
    }

    static void println(PrintStream stream, String message) {
        stream.println(message);
    }
}
