// Stand-in for Google Play services vision's Frame (not served by Maven Central): an image built
// from a bitmap, with its size, format and rotation.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private Bitmap bitmap;

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The luminance of each pixel, row by row.
     */
    public ByteBuffer getGrayscaleImageData() {
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[metadata.width * metadata.height];
        bitmap.getPixels(pixels, 0, metadata.width, 0, 0, metadata.width, metadata.height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            gray[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        return ByteBuffer.wrap(gray);
    }

    public static class Metadata {
        private int width, height, format, rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }

        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * A bitmap frame reports the JPEG format, the one whose pixels are read from the bitmap.
         */
        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            frame.metadata.format = ImageFormat.JPEG;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        /**
         * Builds a frame with no bitmap; Play services throws IllegalStateException for missing
         * image data.
         */
        public Frame build() {
            return frame;
        }
    }
}
