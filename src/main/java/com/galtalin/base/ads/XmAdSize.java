package com.galtalin.base.ads;

/**
 * An ad's size in dp. A null or non-positive side means the ad wraps its content.
 */
public final class XmAdSize {

    private final Integer width;
    private final Integer height;

    public XmAdSize(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
