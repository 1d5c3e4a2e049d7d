package com.welnemex.color;

/**
 * Anything that can be shown as an sRGB color.
 */
public interface Colorable {
    /**
     * @return opaque ARGB color int
     */
    int toColor();

    /**
     * @return "#RRGGBB"
     */
    String toHex();
}
