/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Demo barcode search: it searches nothing. From the normalised query (lower case, single spaces, the brand
 * after it) it derives two EAN-13 codes: "380" (Bulgaria), nine digits from the SHA-256 of the text (the second
 * code from the text with " 2" appended) and the check digit. The same query always gives the same codes.
 * Each candidate carries the query as its name, the brand, the quantity written in the query (e.g. "500 г")
 * and certainty "doubtful". Token counts follow from the length of the query.
 */
public class DemoBarcodeFinder implements BarcodeFinder {

    private static final String MODEL = "демо (баркодове, изчислени от името)";
    private static final Pattern QUANTITY = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*(кг|гр|г|мл|л|бр|kg|g|ml|l|pcs)(?![\\p{L}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    @Override
    public String provider() {
        return "DEMO";
    }

    @Override
    public boolean configured() {
        return true;
    }

    @Override
    public String model() {
        return MODEL;
    }

    @Override
    public Search find(String query, String brand) {
        String name = query == null ? "" : query.strip().replaceAll("\\s+", " ");
        String label = brand == null || brand.isBlank() ? null : brand.strip().replaceAll("\\s+", " ");
        String key = (name + (label == null ? "" : " " + label)).toLowerCase(Locale.ROOT);
        Matcher m = QUANTITY.matcher(name);
        String quantity = m.find() ? m.group(1) + " " + m.group(2) : null;
        List<FoundBarcodes.FoundBarcode> found = new ArrayList<>();
        found.add(new FoundBarcodes.FoundBarcode(ean13(key), name, label, quantity, "демо", null, "doubtful"));
        found.add(new FoundBarcodes.FoundBarcode(ean13(key + " 2"), name, label, quantity, "демо", null, "doubtful"));
        String note = "ДЕМО: кодовете не са търсени в интернет, а са изчислени от „" + key
                + "“ - не ги въвеждай като истински баркодове.";
        return new Search(new FoundBarcodes(found, note), MODEL, Math.max(1, key.length() / 4),
                Math.max(1, note.length() / 4), 0);
    }

    /** "380", nine digits from the hash of the text, and the EAN-13 check digit. */
    static String ean13(String text) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder code = new StringBuilder("380");
        for (int i = 0; code.length() < 12; i++) {
            code.append((hash[i] & 0xFF) % 10);
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = code.charAt(i) - '0';
            sum += i % 2 == 0 ? digit : 3 * digit;
        }
        return code.append((10 - sum % 10) % 10).toString();
    }
}
