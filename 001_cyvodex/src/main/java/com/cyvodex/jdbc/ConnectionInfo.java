/*
 * Holds one connection's protocol and string-encoding settings, such as the protocol version,
 * whether the server is Unicode and whether doubles use IEEE format. Each constructor sets
 * isUnicodeServer before calling setupLocale, which depends on it. clone returns a field-by-field
 * copy.
 */
package com.cyvodex.jdbc;

import java.io.InputStreamReader;

public final class ConnectionInfo implements Cloneable {
    public int protocolVersion = 59;
    int serverMajorVersion = 0;
    int serverMinorVersion = 0;
    String namespace;
    String serverVersion;
    public String serverLocale = "ISO8859_1";
    public boolean isUnicodeServer = false;
    boolean useIEEEDouble = true;
    String hostname;
    int port;
    int sqlEmptyString= 0;

    /**
     * Set once at class load, and never null after the static block's finally.
     */
    private static String defaultEncoding;
    // Fallback locale for non-Unicode servers, taken from the platform's input encoding
    static {
        try {
            defaultEncoding = (new InputStreamReader(System.in)).getEncoding();
            if (defaultEncoding.equals("Cp1252")) {
                defaultEncoding = "ISO8859_1";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (defaultEncoding == null) {
                defaultEncoding = "ISO8859_1";
            }

        }

    }
    /**
     * Uses protocol 59, IEEE doubles and ISO8859_1.
     */
    public ConnectionInfo() {
        this.isUnicodeServer = true;
    }

    public ConnectionInfo(boolean supprotIEEDouble, boolean unicode, String locale) {
        this.isUnicodeServer = unicode;
        this.useIEEEDouble = supprotIEEDouble;
        setupLocale(locale);
    }

    public ConnectionInfo(int protocol, String locale, boolean unicode) {
        if ( protocol > 0 ) {
            this.protocolVersion = protocol;
        }
        // Tests the raw argument, so protocol 0 keeps version 59 but still turns off IEEE doubles.
        if (protocol < 41) {
            this.useIEEEDouble = false;
        }
        this.isUnicodeServer = unicode;
        setupLocale(locale);
    }

    private void setupLocale(String locale) {
        // Unicode servers always get ISO8859_1. Other servers get the given locale, or
        // defaultEncoding when it is null.
        if ( !this.isUnicodeServer ) {
            this.serverLocale = (locale == null) ? defaultEncoding : locale;
        } else {
            this.serverLocale = "ISO8859_1";
        }
    }

    public boolean isIEEEDoubleSupported() {
        return useIEEEDouble;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // This is not expected to happen, since the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

}
