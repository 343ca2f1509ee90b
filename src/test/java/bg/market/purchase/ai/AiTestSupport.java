/*
 * Shared helpers for the AI tests build an invoice read as plain maps, render a simple PNG page
 * and, when a read is given, embed it in the PNG as a tEXt chunk with the keyword invoice before
 * uploading it to the scan endpoint. Every request goes through call, which adds the admin's
 * bearer token, checks the expected status and turns a JSON body into a tree, so tests can chain
 * upload, check and query calls. Random paper numbers and quantities keep tests that share one
 * running application from matching each other's data.
 */
package bg.market.purchase.ai;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.purchase.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * Pictures that carry their invoice (a PNG {@code tEXt} chunk "invoice" with the read as JSON, which the demo
 * reader takes) and the calls the AI tests share.
 */
abstract class AiTestSupport extends IntegrationTest {

    /**
     * Fixed ids kept here for the tests built on this class.
     */
    static final String BIO_PLOD = "40000000-0000-4000-8000-000000000004";
    static final String NAPITKI = "40000000-0000-4000-8000-000000000003";
    static final String BREAD = "50000000-0000-4000-8000-000000000002";
    static final String OIL = "50000000-0000-4000-8000-000000000009";
    static final String WATER = "50000000-0000-4000-8000-000000000005";

    /**
     * Today's date in the Sofia time zone, the date written into every read.
     */
    static final java.time.LocalDate TODAY = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Sofia"));

    String admin() {
        return bearer("Петя Иванова", "ADMIN");
    }

    /** A paper number no other test reads. */
    static String paperNumber() {
        // Ten-digit numbers from 1 000 000 000 up to 9 999 999 998, drawn from the per-thread
        // generator.
        return String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
    }

    /** A quantity no other delivery of the run is likely to have (duplicate deliveries are looked for by goods and sum). */
    static int quantity() {
        // Between 11 and 399 inclusive.
        return ThreadLocalRandom.current().nextInt(11, 400);
    }

    /**
     * The map stays mutable and keeps insertion order, so callers can add page fields afterwards
     * and the JSON keys come out in a fixed order.
     */
    static Map<String, Object> invoice(String supplier, String eik, String number, String total,
                                       List<Map<String, Object>> lines) {
        Map<String, Object> read = new LinkedHashMap<>();
        read.put("supplierName", supplier);
        read.put("supplierEik", eik);
        read.put("invoiceNumber", number);
        // Written in dd.MM.yyyy form, with day first.
        read.put("invoiceDate", TODAY.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        read.put("currency", "EUR");
        read.put("lines", lines);
        read.put("totalInclVat", total);
        read.put("confidence", "high");
        read.put("documentType", "ФАКТУРА");
        return read;
    }

    /**
     * Every line gets 20% VAT; quantity and price stay strings, so decimal commas reach the reader
     * exactly as written.
     */
    static Map<String, Object> line(String name, String barcode, String quantity, String price) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("name", name);
        line.put("barcode", barcode);
        line.put("quantity", quantity);
        line.put("unitPriceExclVat", price);
        line.put("vatPercent", "20");
        return line;
    }

    /** A white page with a few dark rows, {@code width} wide, carrying {@code read} as its invoice (or nothing). */
    static byte[] picture(Object read, int width) throws IOException {
        // Height is four thirds of the width, so a width of 420 gives 560 pixels.
        BufferedImage page = new BufferedImage(width, width * 4 / 3, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        g.setColor(Color.DARK_GRAY);
        // Six-pixel rows every 24 pixels, leaving 20 pixels top and bottom and 15 at each side; at
        // width 420 that gives 22 rows, from y=20 to y=524.
        for (int y = 20; y < page.getHeight() - 20; y += 24) {
            g.fillRect(15, y, width - 30, 6);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(page, "png", out);
        byte[] png = out.toByteArray();
        if (read == null) {
            return png;
        }
        // A tEXt chunk holds the keyword, one zero byte, then the text, which here is the read
        // serialized by JSON.
        byte[] text = ("invoice\0" + JSON.writeValueAsString(read)).getBytes(StandardCharsets.UTF_8);
        // Room for the 4-byte length, the 4-byte type, the data and the 4-byte CRC.
        ByteBuffer chunk = ByteBuffer.allocate(12 + text.length);
        chunk.putInt(text.length).put("tEXt".getBytes(StandardCharsets.ISO_8859_1)).put(text);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, so it starts at offset 4 and
        // spans 4 + text.length bytes.
        crc.update(chunk.array(), 4, 4 + text.length);
        chunk.putInt((int) crc.getValue());
        // The 8-byte signature plus the 25-byte IHDR chunk (length, type, 13 data bytes, CRC);
        // splicing the new chunk in right after them puts it ahead of the image data.
        int afterHeader = 8 + 25; // signature, IHDR
        ByteArrayOutputStream withText = new ByteArrayOutputStream();
        withText.write(png, 0, afterHeader);
        withText.write(chunk.array());
        withText.write(png, afterHeader, png.length - afterHeader);
        return withText.toByteArray();
    }

    static MockMultipartHttpServletRequestBuilder upload(byte[] picture) {
        // Sends the picture as the multipart part named image, with a fixed file name and the PNG
        // content type.
        return multipart("/api/ai/invoice-scans")
                .file(new MockMultipartFile("image", "faktura.png", "image/png", picture));
    }

    /** Scans a picture and answers the scan. */
    JsonNode scan(byte[] picture) throws Exception {
        return call(upload(picture), 201);
    }

    JsonNode scan(Map<String, Object> read) throws Exception {
        return scan(picture(read, 420));
    }

    /** Sends the request with the admin's token, expects {@code status} and answers the JSON body. */
    JsonNode call(RequestBuilder request, int expected) throws Exception {
        // The status is asserted before the body is read, so a wrong status fails the test even
        // when the body would parse.
        MvcResult result = mvc.perform(withAdmin(request)).andExpect(status().is(expected)).andReturn();
        String type = result.getResponse().getContentType();
        String body = result.getResponse().getContentAsString(StandardCharsets.UTF_8);
        // An empty body, a missing content type or a non-JSON answer comes back as a JSON null
        // node instead of failing, so calls that only check the status still work.
        return body.isEmpty() || type == null || !type.contains("json") ? JSON.nullNode() : JSON.readTree(body);
    }

    private RequestBuilder withAdmin(RequestBuilder request) {
        // The token is made once per call and added to the request after it is built, so builders
        // passed in need no header of their own.
        String token = admin();
        return context -> {
            var built = request.buildRequest(context);
            built.addHeader("Authorization", token);
            return built;
        };
    }

    static List<String> texts(JsonNode array, String field) {
        List<String> out = new ArrayList<>();
        // A missing or null field becomes a null entry, which keeps the list aligned with the
        // array's elements.
        array.forEach(n -> out.add(n.path(field).asText(null)));
        return out;
    }

    static boolean any(JsonNode array, String field, String value) {
        // True when any element's field, read as text, equals the value.
        return texts(array, field).contains(value);
    }

    static byte[] tooBig(int bytes) {
        // Every byte of the array is set to 7.
        byte[] big = new byte[bytes];
        Arrays.fill(big, (byte) 7);
        return big;
    }
}
