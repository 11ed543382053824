/*
 * Mutable settings for one blur: output size, tint color, blur radius and downscale factor; the
 * sized constructor uses radius 4 and scale 4.
 */
package us.zalmenix.tubeplayer.artwork.blur;

public final class BlurParams {
    public int color = 0;
    public int height;
    public int radius = 10;
    public int scale = 8;
    public int width;

    public BlurParams() {
    }

    public BlurParams(int width, int height) {
        this.width = width;
        this.height = height;
        this.radius = 4;
        this.scale = 4;
    }
}
