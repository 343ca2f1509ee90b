/*
 * Stand-in for the maker's AI library (bg.market.ai), which is not in this repository.
 */
package bg.market.ai;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text form of a box on the page: "left,top,right,bottom" as fractions of the page's width and height
 * (0..1, top-left origin), e.g. {@code "0.05,0.31,0.95,0.34"}. Four numbers written as percentages (any above 1,
 * none above 100) are read as well.
 */
public final class Places {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private Places() {
    }

    /** [left, top, right, bottom] in 0..1, or null for null, blank or unreadable text. */
    public static double[] parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        Matcher m = NUMBER.matcher(text);
        double[] box = new double[4];
        int n = 0;
        while (m.find()) {
            if (n == 4) {
                return null;
            }
            box[n++] = Double.parseDouble(m.group());
        }
        if (n != 4) {
            return null;
        }
        double most = Math.max(Math.max(box[0], box[1]), Math.max(box[2], box[3]));
        double scale = most > 1 ? 100 : 1;
        if (most > 100) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            box[i] = Math.max(0, Math.min(1, box[i] / scale));
        }
        if (box[2] < box[0] || box[3] < box[1]) {
            return null;
        }
        return box;
    }

    /** The text of a box; {@link #parse} reads it back. Null for null or a box that is not four numbers. */
    public static String format(double[] box) {
        if (box == null || box.length != 4) {
            return null;
        }
        return String.format(Locale.ROOT, "%s,%s,%s,%s", num(box[0]), num(box[1]), num(box[2]), num(box[3]));
    }

    /** The box's text after the page was turned clockwise by this many quarter turns; unreadable text stays. */
    static String turned(String text, int quarters) {
        double[] b = parse(text);
        if (b == null) {
            return text;
        }
        double l = b[0], t = b[1], r = b[2], d = b[3];
        return switch (Math.floorMod(quarters, 4)) {
            case 1 -> format(new double[]{1 - d, l, 1 - t, r});
            case 2 -> format(new double[]{1 - r, 1 - d, 1 - l, 1 - t});
            case 3 -> format(new double[]{t, 1 - r, d, 1 - l});
            default -> text;
        };
    }

    private static String num(double value) {
        return java.math.BigDecimal.valueOf(Math.round(value * 10000) / 10000.0).stripTrailingZeros().toPlainString();
    }
}
