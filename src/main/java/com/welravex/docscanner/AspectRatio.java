package com.welravex.docscanner;

/**
 * The ratio of a picture's long side to its short side, such as 4:3.
 */
public class AspectRatio {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        return new AspectRatio(x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Whether a size, either way round, has this ratio. */
    public boolean matches(int width, int height) {
        // The values are cross-multiplied to avoid division; x is the long side. For 4:3,
        // 1440x1080 matches, since 1440*3 == 1080*4 == 4320.
        return Math.max(width, height) * y == Math.min(width, height) * x;
    }
}
