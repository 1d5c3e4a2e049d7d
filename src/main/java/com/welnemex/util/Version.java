package com.welnemex.util;

/**
 * A named version with its description, e.g. of the SDK or of a device's network package.
 */
public class Version {
    private final String descr;
    private final String version;
    private final String name;

    public Version(String descr, String version, String name) {
        this.descr = descr;
        this.version = version;
        this.name = name;
    }

    public String getDescription() {
        return descr;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
