package net.selnenex.holokilo.depth;

import android.graphics.Bitmap;

public class MaxNeighborFilter {
    /**
     * Returns a new bitmap of the same size and leaves the input untouched, so the caller still
     * owns and must recycle the input.
     */
    public static Bitmap filter(Bitmap bitmap) {
        Bitmap filteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // take the max of the pixel and the pixels up to 4 away left, right, up and down,
        // with the distance shrunk near the edges so it stays in bounds
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The offset is the distance to the nearest edge, capped at 4, and is the same on
                // both sides. For width 10, x=8 gives 1, so both neighbours are 1 pixel away.
                int minLeft = Math.min(x, bitmap.getWidth() - x - 1);
                int minRight = Math.min(x, bitmap.getWidth() - x - 1);
                int minTop = Math.min(y, bitmap.getHeight() - y - 1);
                int minBottom = Math.min(y, bitmap.getHeight() - y - 1);

                int radius = 4; // (9 - 1) / 2
                // Only the lowest byte, the blue channel, is read. For a gray input every channel
                // holds the same value.
                int center = bitmap.getPixel(x, y) & 0xFF;
                int left = bitmap.getPixel(x - Math.min(radius, minLeft), y) & 0xFF;
                int right = bitmap.getPixel(x + Math.min(radius, minRight), y) & 0xFF;
                int up = bitmap.getPixel(x, y - Math.min(radius, minTop)) & 0xFF;
                int down = bitmap.getPixel(x, y + Math.min(radius, minBottom)) & 0xFF;

                int max = Math.max(Math.max(Math.max(Math.max(center, left), right), up), down);
                // The max also goes into alpha, so a value of 0 gives a fully transparent pixel.
                filteredBitmap.setPixel(x, y, max << 24 | max << 16 | max << 8 | max);
            }
        }

        return filteredBitmap;
    }
}
