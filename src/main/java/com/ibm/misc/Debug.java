/*
 * Gives a component a tracer only when the debug property asks for it, so callers test the result
 * for null and skip tracing otherwise. Every output method formats its message and passes it to
 * print. print writes one line to standard error, tagged with the component and the type in hex.
 */
package com.ibm.misc;

import java.util.Arrays;

/**
 * Tracing to standard error. It is off unless the system property com.ibm.misc.debug is "all" or
 * lists the component, comma-separated.
 */
public final class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /*
     * Returns the component's tracer, or null when its tracing is off.
     */
    public static Debug getInstance(String component) {
        // The property is read on every call, so each tracer reflects the setting at the moment it
        // was requested.
        String setting = System.getProperty("com.ibm.misc.debug");
        if (setting == null
                || !(setting.equals("all") || Arrays.asList(setting.split(",")).contains(component))) {
            return null;
        }
        return new Debug(component);
    }

    public void entry(long type, String className, String method, Object... args) {
        // The arguments appear in bracketed list form, for example entry [x, 3].
        print(type, className, method, "entry " + Arrays.toString(args));
    }

    public void exit(long type, String className, String method) {
        print(type, className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result) {
        print(type, className, method, "exit " + result);
    }

    public void text(long type, String className, String method, String text) {
        print(type, className, method, text);
    }

    public void exception(long type, String className, String method, Throwable thrown) {
        print(type, className, method, "exception " + thrown);
    }

    private void print(long type, String className, String method, String message) {
        // For example, component prov with type 16 prints as [prov 10] Cls.m: exit.
        System.err.println("[" + component + " " + Long.toHexString(type) + "] " + className + "." + method + ": "
                + message);
    }
}
