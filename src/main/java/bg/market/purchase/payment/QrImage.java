/*
 * Turns a text into a QR code picture: ZXing encodes the text into a bit matrix, each module is
 * painted into a one-bit image, and ImageIO writes that image as PNG bytes held in memory.
 */
package bg.market.purchase.payment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.imageio.ImageIO;

/** A QR code of a text as a PNG picture. */
public final class QrImage {

    private QrImage() {
    }

    /** The PNG of a QR code holding {@code text} (UTF-8, error correction M), {@code size} pixels square. */
    public static byte[] png(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8",
                            EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
            // The image takes the matrix's own width and height rather than size, so every module
            // of the matrix is copied.
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // A set bit is a dark module and becomes opaque black; a clear bit becomes
                    // opaque white.
                    image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException e) {
            // An encoding failure is rethrown as an unchecked argument error, keeping the cause.
            throw new IllegalArgumentException("Текстът не се побира в QR код.", e);
        } catch (IOException e) {
            // ImageIO.write declares IOException, so it is wrapped to keep the method free of
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
