/*
 * Draws a 64x64 ARGB icon of a skin's head as an isometric cube by inverse mapping. render visits
 * each output pixel, and paint undoes the projection to find which cube face the pixel lands on
 * and where. over then samples that face's 8x8 skin region and composites it. The opaque head cube
 * is painted first, and the slightly larger hat cube is blended over it by texel alpha. renderPng
 * wraps the same work in PNG decoding and encoding.
 */
package com.fenvavex.housingstudio.client.skulls;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Renders the head of a Minecraft skin as an isometric skull icon. */
public final class SkullRenderer {
    public static final int SIZE = 64;

    /**
     * ImageIO.read returns null rather than throwing when no reader recognises the bytes, and
     * ImageIO.write returns false when no PNG writer exists; both become IOException, while a
     * wrong skin size surfaces from render as IllegalArgumentException.
     */
    public static byte[] renderPng(byte[] skinPng) throws IOException {
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinPng));
        if (skin == null) throw new IOException("The skin is not an image");
        var output = new ByteArrayOutputStream();
        if (!ImageIO.write(render(skin), "png", output)) {
            throw new IOException("PNG encoding is unavailable");
        }
        return output.toByteArray();
    }

    public static BufferedImage render(BufferedImage skin) {
        // Parsed as width != 64 || (height != 64 && height != 32), so only 64x64 and 64x32 pass.
        if (skin.getWidth() != 64 || skin.getHeight() != 64 && skin.getHeight() != 32) {
            throw new IllegalArgumentException("A skin must be 64x64 or 64x32, not " + skin.getWidth() + "x" + skin.getHeight());
        }
        // Tall skins always draw the hat. A 64x32 skin draws it only if some pixel in the right
        // half of the top 32 rows has alpha below 128, since a fully solid region would composite
        // over and cover the head.
        boolean hasOverlay = skin.getHeight() == 64 || !solid(skin, 32, 0, 64, 32);
        var image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        double cell = 1.0;
        for (int pixelY = 0; pixelY < SIZE; pixelY++) {
            for (int pixelX = 0; pixelX < SIZE; pixelX++) {
                double covered = 0, red = 0, green = 0, blue = 0;
                for (int sampleY = 0; sampleY < SAMPLES; sampleY++) {
                for (int sampleX = 0; sampleX < SAMPLES; sampleX++) {
                    // With SAMPLES = 1 each pixel is sampled once at its centre; subtracting
                    // CENTER_X and CENTER_Y puts the cube's centre at the origin paint works from.
                    double x = pixelX + (sampleX + 0.5) * cell - CENTER_X;
                    double y = pixelY + (sampleY + 0.5) * cell - CENTER_Y;
                    var color = new double[] {0, 0, 0, 0};
                    paint(color, skin, HEAD, x, y);
                    if (hasOverlay) paint(color, skin, HAT, x, y);
                    covered += color[3];
                    red += color[0] * color[3];
                    green += color[1] * color[3];
                    blue += color[2] * color[3];
                }
                }
                if (covered <= 0) continue;
                // Colours were summed premultiplied by alpha, so dividing by total coverage
                // recovers straight colour, while coverage over the sample count gives the output
                // alpha; uncovered pixels were skipped and stay transparent zero.
                int samples = SAMPLES * SAMPLES;
                image.setRGB(pixelX, pixelY,
                    (channel(covered / samples) << 24)
                    | (channel(red / covered) << 16)
                    | (channel(green / covered) << 8)
                    | channel(blue / covered));
            }
        }
        return image;
    }

    /**
     * Tests the top face first and returns on a hit, so it wins where it overlaps a side face. x
     * >= 0 goes to the face region and x < 0 to the side region, so those two never overlap.
     */
    private static void paint(double[] color, BufferedImage skin, Layer layer, double x, double y) {
        double h = layer.half();
        // Undo the isometric projection onto the plane of the cube's top face.
        double top = x / ACROSS;
        double straight = (y + h * UP) / DOWN;
        double forward = (top + straight) / 2;
        double left = (straight - top) / 2;

        double u, v;
        // On the top face x = (forward - left) * ACROSS and y = (forward + left) * DOWN - h * UP,
        // so a hit needs both coordinates in [-h, h]; u and v then run 0..1 across the region.
        if (inside(forward, h) && inside(left, h)) {
            // Top face.
            u = (h - left) / (2 * h);
            v = (forward + h) / (2 * h);
            over(color, skin, layer, layer.topX(), layer.topY(), u, v, TOP_LIGHT);
            return;
        }
        // Front face: forward is fixed at h, so left is h - x / ACROSS and v first holds the
        // height on the face before being flipped so the upper edge samples row 0.
        top = h - top;
        v = ((h + top) * DOWN - y) / UP;
        if (x >= 0 && inside(top, h) && inside(v, h)) {
            u = (h - top) / (2 * h);
            v = (h - v) / (2 * h);
            over(color, skin, layer, layer.faceX(), layer.faceY(), u, v, FACE_LIGHT);
            return;
        }
        // Side face: left is fixed at h, so forward is x / ACROSS + h.
        top = x / ACROSS + h;
        v = ((top + h) * DOWN - y) / UP;
        if (x < 0 && inside(top, h) && inside(v, h)) {
            u = (top + h) / (2 * h);
            v = (h - v) / (2 * h);
            over(color, skin, layer, layer.sideX(), layer.sideY(), u, v, SIDE_LIGHT);
        }
    }

    /**
     * Source-over compositing on straight colour: new alpha is a + dstAlpha * (1 - a), and each
     * channel is the alpha-weighted blend divided by it, after light has darkened the texel.
     */
    private static void over(double[] color, BufferedImage skin, Layer layer,
            int regionX, int regionY, double u, double v, double light) {
        int texel = skin.getRGB(regionX + texel(u), regionY + texel(v));
        // Opaque layers ignore texel alpha, so transparent pixels in the head region still draw
        // solid.
        double a = layer.opaque() ? 1 : (texel >>> 24 & 255) / 255.0;
        if (a <= 0) return;
        double[] source = {
            (texel >> 16 & 255) / 255.0 * light,
            (texel >> 8 & 255) / 255.0 * light,
            (texel & 255) / 255.0 * light,
        };
        double alpha = a + color[3] * (1 - a);
        for (int channel = 0; channel < 3; channel++) {
            color[channel] = (source[channel] * a + color[channel] * color[3] * (1 - a)) / alpha;
        }
        color[3] = alpha;
    }

    private static boolean inside(double value, double half) {
        return value >= -half && value <= half;
    }

    /**
     * Maps 0..1 to a row or column 0..7; the clamp keeps u = 1.0 on a face edge at 7 instead of
     * stepping into the neighbouring region.
     */
    private static int texel(double coordinate) {
        return Math.max(0, Math.min(7, (int) Math.floor(coordinate * 8)));
    }

    private static int channel(double value) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255);
    }

    private static boolean solid(BufferedImage skin, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((skin.getRGB(x, y) >>> 24 & 255) < 128) return false;
            }
        }
        return true;
    }

    private record Layer(
        double half,
        int topX,
        int topY,
        int faceX,
        int faceY,
        int sideX,
        int sideY,
        boolean opaque
    ) {}

    private SkullRenderer() {}

    private static final double TOP_LIGHT = 1.00;

    private static final double SIDE_LIGHT = 0.82;

    private static final double FACE_LIGHT = 0.62;

    private static final double CENTER_X = SIZE / 2.0;

    private static final double CENTER_Y = 34.0;

    /**
     * Gives ACROSS = 23 / 8 = 2.875, DOWN = 23 / 16 = 1.4375 and UP about 3.52. A head half of 4
     * then spans x from -23 to 23, and the hat cube reaches roughly y = 5.2 to 62.8 after the
     * CENTER_Y offset, inside the icon.
     */
    private static final double SCALE = 23.0 / (8 * Math.sqrt(0.5));

    private static final double ACROSS = Math.sqrt(0.5) * SCALE;

    private static final double DOWN = Math.sqrt(0.125) * SCALE;

    private static final double UP = Math.sqrt(0.75) * SCALE;

    private static final double HEAD_HALF = 4.0;

    private static final double HAT_HALF = 4.5;

    private static final int SAMPLES = 1;

    private static final Layer HEAD = new Layer(HEAD_HALF, 8, 0, 8, 8, 0, 8, true);

    private static final Layer HAT = new Layer(HAT_HALF, 40, 0, 40, 8, 32, 8, false);

}
