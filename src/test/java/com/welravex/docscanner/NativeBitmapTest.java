/*
 * Checks native bitmap handling: a 40 x 20 PNG, red on its left half and blue on its right, is
 * read into a buffer, rotated and resized, and single pixels are compared. A missing file yields
 * null, and the buffer's first int holds the width.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class NativeBitmapTest extends ScreenTest {

    @Test
    public void readsTurnsAndScalesPagePixels() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) image.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
        }
        File file = new File(app.getFilesDir(), "page.png");
        ImageIO.write(image, "png", file);
        assertNull(OcreJniLib.readBitmap(new File(app.getFilesDir(), "none.png").getPath()));
        ByteBuffer buffer = OcreJniLib.readBitmap(file.getPath());
        assertEquals(40, buffer.getInt(0));
        // After resizing to 10 x 20 and turning by 90, the red half lies at the top and the blue
        // half at the bottom.
        Bitmap turned = OcreJniLib.getRotateResizebitmap(buffer, 10, 20, 90);
        assertEquals(0xFFFF0000, turned.getPixel(5, 2));
        assertEquals(0xFF0000FF, turned.getPixel(5, 17));
        // The turned bitmap goes back into a buffer and is halved to 5 x 10; its bottom row stays
        // blue.
        Bitmap small = OcreJniLib.getResizebitmap(OcreJniLib.storeBitmap(turned), 5, 10);
        assertEquals(0xFF0000FF, small.getPixel(2, 9));
    }
}
