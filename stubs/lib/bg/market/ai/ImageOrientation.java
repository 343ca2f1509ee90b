/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Reads the EXIF orientation of a JPEG and turns pictures upright. */
public final class ImageOrientation {

    private static final int ORIENTATION_TAG = 0x0112;

    private ImageOrientation() {
    }

    /** The EXIF orientation (1..8) of a JPEG picture, or 0 when it has none or is not a JPEG. */
    public static int exifOrientation(byte[] original) {
        byte[] exif = jpegSegment(original, 0xE1, "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1));
        if (exif == null || exif.length < 8) {
            return 0;
        }
        boolean little;
        if (exif[0] == 'I' && exif[1] == 'I') {
            little = true;
        } else if (exif[0] == 'M' && exif[1] == 'M') {
            little = false;
        } else {
            return 0;
        }
        long ifd = read(exif, 4, 4, little);
        if (ifd < 8 || ifd + 2 > exif.length) {
            return 0;
        }
        int entries = (int) read(exif, (int) ifd, 2, little);
        for (int i = 0; i < entries; i++) {
            int at = (int) ifd + 2 + 12 * i;
            if (at + 12 > exif.length) {
                return 0;
            }
            if (read(exif, at, 2, little) == ORIENTATION_TAG) {
                int value = (int) read(exif, at + 8, 2, little);
                return value >= 1 && value <= 8 ? value : 0;
            }
        }
        return 0;
    }

    /** Whether a picture with this EXIF orientation must be turned or mirrored to stand upright. */
    public static boolean needsTurning(int orientation) {
        return orientation >= 2 && orientation <= 8;
    }

    /** The picture as it should be seen, by its EXIF orientation; the same picture when nothing is to be done. */
    public static BufferedImage upright(BufferedImage image, int orientation) {
        int w = image.getWidth();
        int h = image.getHeight();
        return switch (orientation) {
            case 2 -> draw(image, w, h, new AffineTransform(-1, 0, 0, 1, w, 0));   // mirrored left-right
            case 3 -> rotate(image, 180);
            case 4 -> draw(image, w, h, new AffineTransform(1, 0, 0, -1, 0, h));   // mirrored top-bottom
            case 5 -> draw(image, h, w, new AffineTransform(0, 1, 1, 0, 0, 0));    // transposed
            case 6 -> rotate(image, 90);
            case 7 -> draw(image, h, w, new AffineTransform(0, -1, -1, 0, h, w));  // transversed
            case 8 -> rotate(image, 270);
            default -> image;
        };
    }

    /**
     * The picture turned clockwise by {@code degrees}, rounded to quarter turns; the very same instance
     * when that is no turn at all.
     */
    public static BufferedImage rotate(BufferedImage image, int degrees) {
        int quarters = quarterTurns(degrees);
        if (quarters == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        AffineTransform turn = new AffineTransform();
        switch (quarters) {
            case 1 -> turn.translate(h, 0);
            case 2 -> turn.translate(w, h);
            default -> turn.translate(0, w);
        }
        turn.quadrantRotate(quarters);
        return quarters == 2 ? draw(image, w, h, turn) : draw(image, h, w, turn);
    }

    /** Degrees clockwise as quarter turns 0..3 (nearest quarter). */
    static int quarterTurns(int degrees) {
        int d = Math.floorMod(degrees, 360);
        return Math.floorMod(Math.round(d / 90f), 4);
    }

    private static BufferedImage draw(BufferedImage image, int width, int height, AffineTransform transform) {
        int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage out = new BufferedImage(width, height, type);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, transform, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    /**
     * The payload of the first JPEG segment with this marker whose payload starts with {@code prefix}
     * (the prefix cut off), or null. Only the header segments before the picture data are looked at.
     */
    static byte[] jpegSegment(byte[] jpeg, int marker, byte[] prefix) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return null;
        }
        int at = 2;
        while (at + 4 <= jpeg.length) {
            if ((jpeg[at] & 0xFF) != 0xFF) {
                return null;
            }
            int kind = jpeg[at + 1] & 0xFF;
            if (kind == 0xFF) {          // fill byte
                at++;
                continue;
            }
            if (kind == 0xDA || kind == 0xD9) { // picture data or end: no more header segments
                return null;
            }
            if (kind == 0x01 || (kind >= 0xD0 && kind <= 0xD7)) { // markers without a length
                at += 2;
                continue;
            }
            int length = ((jpeg[at + 2] & 0xFF) << 8) | (jpeg[at + 3] & 0xFF);
            int start = at + 4;
            int end = at + 2 + length;
            if (length < 2 || end > jpeg.length) {
                return null;
            }
            if (kind == marker && end - start >= prefix.length
                    && Arrays.equals(jpeg, start, start + prefix.length, prefix, 0, prefix.length)) {
                return Arrays.copyOfRange(jpeg, start + prefix.length, end);
            }
            at = end;
        }
        return null;
    }

    private static long read(byte[] bytes, int at, int size, boolean little) {
        if (at < 0 || at + size > bytes.length) {
            return -1;
        }
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = bytes[little ? at + size - 1 - i : at + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
