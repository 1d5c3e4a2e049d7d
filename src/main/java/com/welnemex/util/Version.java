/*
 * Immutable holder of a version string and its name, both set once in the constructor and read
 * through getters.
 */
package com.welnemex.util;

/**
 * A named version, e.g. of the SDK or of a device's network package.
 */
public class Version {
    private final String version;
    private final String name;

    /**
     * The description is not kept; nothing reads it.
     */
    public Version(String descr, String version, String name) {
        this.version = version;
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
