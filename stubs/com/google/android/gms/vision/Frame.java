// Stand-in for Play services vision (not served by any registry): the decoding is handed to ZXing.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One image for a detector: either a bitmap or planar YUV image data (the Y plane first).
 */
public class Frame {
    private final Metadata metadata = new Metadata();
    private Bitmap bitmap;
    private ByteBuffer data;

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The image data given to the builder, whose first width * height bytes are the luminance.
     * Null for a bitmap frame.
     */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    /**
     * Only the size is kept, with no rotation or timestamp.
     */
    public static class Metadata {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            return this;
        }

        /**
         * The format is ImageFormat.NV21, NV16 or YV12; all of them start with the Y plane.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // The format is ignored and never checked, while the library rejects formats other
            // than NV16, NV21 and YV12.
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
