/*
 * Makes a blurred, optionally tinted bitmap from a source. blur draws the source into a bitmap
 * shrunk by the scale factor through a SRC_ATOP color filter, runs stackBlur over that small
 * bitmap, and scales it back up to width×height unless scale is 8. stackBlur makes two sliding
 * passes with triangular weights. The horizontal pass fills per-channel arrays, and the vertical
 * pass reads them and writes RGB back into the pixels, keeping the original alpha. Both passes
 * share one circular stack, one offsets cache and one division lookup table.
 */
package us.zalmenix.tubeplayer.artwork.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.lang.reflect.Array;

public final class StackBlur {

    public static Bitmap blur(Bitmap bitmap, BlurParams blurParams) {
        if (bitmap == null) {
            return null;
        }
        // Size of the small bitmap. For example, 360×200 at scale 8 gives 45×25; integer division
        // makes any side shorter than scale come out as 0.
        int[] dimensions = new int[2];
        dimensions[0] = blurParams.width / blurParams.scale;
        dimensions[1] = blurParams.height / blurParams.scale;
        int length = dimensions.length;
        boolean hasEmptySide = false;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            }
            if (dimensions[index] == 0) {
                hasEmptySide = true;
                break;
            }
            index++;
        }
        // A bitmap with a zero side cannot be created, so a too-small target returns null.
        if (hasEmptySide) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(dimensions[0], dimensions[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The shrunken canvas draws the full-size source into the small bitmap, with the source's
        // top-left corner at the origin.
        canvas.scale(1.0f / blurParams.scale, 1.0f / blurParams.scale);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_ATOP paints the color only where the source has alpha, so the tint keeps the
        // artwork's transparency. The default color 0 is fully transparent and leaves the pixels
        // unchanged.
        paint.setColorFilter(new PorterDuffColorFilter(blurParams.color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        try {
            // stackBlur blurs this same bitmap in place and returns it, or returns null when
            // radius is 0 or less.
            result = stackBlur(result, blurParams.radius);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            // keep the downscaled, unblurred bitmap
        }
        // Only when scale is not 8 is the result enlarged back to width×height; at scale 8 the
        // small bitmap (e.g. 45×25) is returned as is. The small bitmap is recycled once the
        // scaled copy exists.
        if (blurParams.scale != 8) {
            Bitmap scaled = Bitmap.createScaledBitmap(result, blurParams.width, blurParams.height, true);
            result.recycle();
            result = scaled;
        }
        return result;
    }

    /**
     * Blurs the bitmap's red, green and blue channels in place and returns the same bitmap, which
     * must be mutable for setPixels.
     */
    private static Bitmap stackBlur(Bitmap bitmap, int radius) throws Exception {
        int offset;
        if (radius <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int maxX = width - 1;
        int maxY = height - 1;
        int pixelCount = width * height;
        // Weights run 1..r+1..1 and sum to (r+1)², which equals halfKernel². For r=4 the sum is
        // 25, so the largest weighted sum is 255·25=6375, which fits the 6400-entry table;
        // divideTable[s]=s/25 turns it back into an average.
        int kernelSize = (radius + radius) + 1;
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        // Caches clamped neighbour indices, filled on the first row and reused by every later row,
        // then refilled by the first column of the vertical pass; its length fits either.
        int[] offsets = new int[Math.max(width, height)];
        int halfKernel = (kernelSize + 1) >> 1;
        // lookup table that turns a weighted channel sum back into a channel value
        int[] divideTable = new int[256 * halfKernel * halfKernel];
        for (int k = 0; k < halfKernel * halfKernel * 256; k++) {
            divideTable[k] = k / (halfKernel * halfKernel);
        }
        // Circular buffer of kernelSize RGB triples holding the pixels currently inside the
        // window.
        int[][] stack = (int[][]) Array.newInstance(Integer.TYPE, kernelSize, 3);
        int radiusPlusOne = radius + 1;
        int rowStart = 0;
        int pixelIndex = 0;
        // horizontal pass
        for (int y = 0; y < height; y++) {
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            // Fills the window for x=0. Indices left of the edge clamp to 0, so the first pixel
            // counts r+1 times. The out sums hold the centre and left half; the in sums hold the
            // right half.
            for (int k = -radius; k <= radius; k++) {
                int pixel = pixels[pixelIndex + Math.min(maxX, Math.max(k, 0))];
                int[] entry = stack[k + radius];
                // Masks pull out red, green and blue; alpha is not blurred.
                entry[0] = (pixel & 16711680) >> 16;
                entry[1] = (pixel & 65280) >> 8;
                entry[2] = pixel & 255;
                int weight = radiusPlusOne - Math.abs(k);
                redSum += entry[0] * weight;
                greenSum += entry[1] * weight;
                blueSum += weight * entry[2];
                if (k > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
            }
            int stackPointer = radius;
            int x = 0;
            // Each step writes the average, subtracts the outgoing half from the sum, and reuses
            // the oldest slot for the pixel at x+r+1. That pixel is added to the in sums and the
            // sum. The pointer then advances and the new centre moves from the in sums to the out
            // sums.
            while (x < width) {
                reds[pixelIndex] = divideTable[redSum];
                greens[pixelIndex] = divideTable[greenSum];
                blues[pixelIndex] = divideTable[blueSum];
                int nextRedSum = redSum - redOutSum;
                int nextGreenSum = greenSum - greenOutSum;
                int nextBlueSum = blueSum - blueOutSum;
                // The oldest slot sits r places behind the pointer; for r=4 and pointer 4 that is
                // slot 0.
                int[] stackStart = stack[((stackPointer - radius) + kernelSize) % kernelSize];
                int nextRedOutSum = redOutSum - stackStart[0];
                int nextGreenOutSum = greenOutSum - stackStart[1];
                int nextBlueOutSum = blueOutSum - stackStart[2];
                if (y == 0) {
                    // The incoming column is clamped to the last one. For width 45 and r=4, x=42
                    // gives min(47,44)=44, so the right edge pixel repeats.
                    offset = Math.min(x + radius + 1, maxX);
                    offsets[x] = offset;
                } else {
                    offset = offsets[x];
                }
                int pixel = pixels[offset + rowStart];
                stackStart[0] = (pixel & 16711680) >> 16;
                stackStart[1] = (pixel & 65280) >> 8;
                stackStart[2] = pixel & 255;
                int nextRedInSum = redInSum + stackStart[0];
                int nextGreenInSum = greenInSum + stackStart[1];
                int nextBlueInSum = blueInSum + stackStart[2];
                redSum = nextRedSum + nextRedInSum;
                greenSum = nextGreenSum + nextGreenInSum;
                blueSum = nextBlueSum + nextBlueInSum;
                stackPointer = (stackPointer + 1) % kernelSize;
                int[] current = stack[stackPointer % kernelSize];
                redOutSum = nextRedOutSum + current[0];
                greenOutSum = nextGreenOutSum + current[1];
                blueOutSum = nextBlueOutSum + current[2];
                redInSum = nextRedInSum - current[0];
                greenInSum = nextGreenInSum - current[1];
                blueInSum = nextBlueInSum - current[2];
                x++;
                pixelIndex++;
            }
            rowStart += width;
        }
        // vertical pass
        int column = 0;
        while (column < width) {
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            // Starts r rows above the top; Math.max clamps that to row 0, so the top pixel repeats
            // r+1 times.
            int rowOffset = -radius * width;
            int k = -radius;
            while (k <= radius) {
                int index = Math.max(0, rowOffset) + column;
                int[] entry = stack[k + radius];
                entry[0] = reds[index];
                entry[1] = greens[index];
                entry[2] = blues[index];
                int weight = radiusPlusOne - Math.abs(k);
                redSum += reds[index] * weight;
                greenSum += greens[index] * weight;
                blueSum += blues[index] * weight;
                if (k > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
                // Stops advancing at the last row, so an image shorter than the radius keeps
                // reading that row. For height 3 and r=4, k=2,3,4 all read row 2.
                if (k < maxY) {
                    rowOffset += width;
                }
                k++;
            }
            int stackPointer = radius;
            int target = column;
            for (int row = 0; row < height; row++) {
                // pixels still holds the source here, since the horizontal pass wrote only to the
                // channel arrays, so the original alpha byte is kept.
                pixels[target] = (divideTable[redSum] << 16) | (pixels[target] & (-16777216)) | (divideTable[greenSum] << 8) | divideTable[blueSum];
                int nextRedSum = redSum - redOutSum;
                int nextGreenSum = greenSum - greenOutSum;
                int nextBlueSum = blueSum - blueOutSum;
                int[] stackStart = stack[((stackPointer - radius) + kernelSize) % kernelSize];
                int nextRedOutSum = redOutSum - stackStart[0];
                int nextGreenOutSum = greenOutSum - stackStart[1];
                int nextBlueOutSum = blueOutSum - stackStart[2];
                // Stores row starts already multiplied by width, overwriting the column offsets
                // the horizontal pass no longer needs.
                if (column == 0) {
                    offsets[row] = Math.min(row + radiusPlusOne, maxY) * width;
                }
                int source = offsets[row] + column;
                stackStart[0] = reds[source];
                stackStart[1] = greens[source];
                stackStart[2] = blues[source];
                int nextRedInSum = redInSum + stackStart[0];
                int nextGreenInSum = greenInSum + stackStart[1];
                int nextBlueInSum = blueInSum + stackStart[2];
                redSum = nextRedSum + nextRedInSum;
                greenSum = nextGreenSum + nextGreenInSum;
                blueSum = nextBlueSum + nextBlueInSum;
                stackPointer = (stackPointer + 1) % kernelSize;
                int[] current = stack[stackPointer];
                redOutSum = nextRedOutSum + current[0];
                greenOutSum = nextGreenOutSum + current[1];
                blueOutSum = nextBlueOutSum + current[2];
                redInSum = nextRedInSum - current[0];
                greenInSum = nextGreenInSum - current[1];
                blueInSum = nextBlueInSum - current[2];
                target += width;
            }
            column++;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
