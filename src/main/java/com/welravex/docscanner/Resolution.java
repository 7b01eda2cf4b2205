package com.welravex.docscanner;

/**
 * Immutable width-by-height pair. Ordering goes by pixel area, while equality and hashing use the
 * exact dimensions, so 200x100 and 100x200 compare as 0 yet are not equal. It can format itself
 * plainly or with a rounded megapixel count.
 */
public class Resolution implements Comparable<Object> {

    private final int width;
    private final int height;

    @Override
    public int compareTo(Object o) {
        return compareArea((Resolution) o);
    }

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof Resolution)) {
            return false;
        }
        Resolution otherResolution = (Resolution) other;
        return width == otherResolution.width && height == otherResolution.height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    public String toMegapixelString() {
        return roundedMegapixels() + "M(" + width + "x" + height + ")";
    }

    @Override
    public int hashCode() {
        // Width's two 16-bit halves are swapped before the XOR, so 2x1 hashes to 131073 and 1x2 to
        // 65538.
        return height ^ (width << 16 | width >>> 16);
    }

    public int compareArea(Resolution other){
        return this.width*this.height-other.width*other.height;
    }
    private int roundedMegapixels() {
        // A megapixel is one million pixels
        float rawMegapixels = width * height / 1000000f;
        // Adding 0.5 and then truncating rounds to the nearest whole megapixel: 1920x1080 is
        // 2.0736 raw, which gives 2.
        return (int) (rawMegapixels + 0.5f);
    }

}
