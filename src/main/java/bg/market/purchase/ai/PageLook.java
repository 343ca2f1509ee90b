package bg.market.purchase.ai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * PageLook is a crude, computer-vision description of a page's visual
 * appearance, measured from an ink-detected bitmap of the page.
 *
 * <p>It finds the ink (an Otsu brightness threshold computed for each page),
 * reads how tall the lines are and how far apart, how thick the strokes are and
 * where the text starts, all as fractions of the page width. It reads the
 * colour of the ink, finds the long vertical dark runs a table is drawn with,
 * and the positions where text columns start.
 *
 * <p>The stored JSON form ignores fields it does not know.
 *
 * @param width       the page raster width in pixels
 * @param height      the page raster height in pixels
 * @param aspect      page height divided by page width
 * @param letter      median ink-row height as a fraction of page width
 * @param pitch       median top-to-top line spacing as a fraction of page width
 * @param stroke      median horizontal ink-run length as a fraction of page width —
 *                    a proxy for stroke weight
 * @param margin      the left text margin (10th percentile of line-start x) as a
 *                    fraction of page width
 * @param columns     the detected vertical rules — table columns — as fractions of
 *                    the page width, ascending; empty for prose
 * @param ink         the dominant ink colour: {@code "black"}, {@code "blue"},
 *                    {@code "mixed"}, or empty when no ink was found
 * @param tabs        the detected text column starts as fractions of the page width
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PageLook(int width, int height, double aspect,
                       double letter, double pitch, double stroke, double margin,
                       List<Double> columns, String ink, List<Double> tabs) {

    /**
     * Builds a look without measured tab stops.
     */
    public PageLook(int width, int height, double aspect,
                    double letter, double pitch, double stroke, double margin,
                    List<Double> columns, String ink) {
        this(width, height, aspect, letter, pitch, stroke, margin, columns, ink, List.of());
    }

    /**
     * The verdict two looks come to about typeface or column layout.
     */
    public enum Likeness {
        /** Both held to be the same */
        SAME,
        /** Both held to be different */
        DIFFERENT,
        /** Not enough to say either way */
        UNKNOWN
    }

    public record Comparison(Likeness likeness, String detail) {
    }

    static final int WORKING_WIDTH = 1200;
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Measures an encoded image — a page render or a scan — into a look, or null
     *  when the bytes will not decode to anything measurable */
    public static PageLook measure(byte[] picture) {
        if (picture == null || picture.length == 0) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            return image == null ? null : measure(image);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Measures a rendered page image into a look, or null when there is no image
     *  or it is smaller than 50 pixels on a side */
    public static PageLook measure(BufferedImage source) {
        if (source == null || source.getWidth() < 50 || source.getHeight() < 50) {
            return null;
        }
        // Scale down to at most the working width, drawn over a white background
        int width = Math.min(WORKING_WIDTH, source.getWidth());
        // Aspect is kept when scaling. For example, 2400x3400 becomes 1200x1700, while narrower
        // sources keep their own width.
        int height = Math.max(1, (int) Math.round(source.getHeight() * (double) width / source.getWidth()));
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = rgb.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The raster has no alpha, so the white fill makes transparent source pixels read as
            // paper.
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, width, height);
            g2.drawImage(source, 0, 0, width, height, null);
        } finally {
            g2.dispose();
        }
        int[] rgbPixels = rgb.getRGB(0, 0, width, height, null, 0, width);
        int[] gray = new int[rgbPixels.length];
        int[] histogram = new int[256];
        for (int i = 0; i < rgbPixels.length; i++) {
            // Rec. 601 luma weights summing to 1000, so v stays within 0..255 and always indexes
            // the histogram. For example, pure blue (0,0,255) gives 28.
            int v = (((rgbPixels[i] >> 16) & 0xFF) * 299 + ((rgbPixels[i] >> 8) & 0xFF) * 587 + (rgbPixels[i] & 0xFF) * 114) / 1000;
            gray[i] = v;
            histogram[v]++;
        }
        // The histogram has a single level on a blank or flat page; otsu then keeps its default of
        // 128. An all-white page gets no ink, and an all-black one is all ink.
        int threshold = otsu(histogram, gray.length);
        // Ink is dark: the threshold is capped at 200
        threshold = Math.min(threshold, 200);
        boolean[] dark = new boolean[gray.length];
        // Ignore a thin margin around the edges of the page
        int mx = Math.max(2, width / 100);
        int my = Math.max(2, height / 100);
        for (int y = my; y < height - my; y++) {
            for (int x = mx; x < width - mx; x++) {
                dark[y * width + x] = gray[y * width + x] < threshold;
            }
        }
        // Vertical rules are found first so their ink can be left out of the
        // text rows
        List<Double> columns = verticalRules(dark, width, height);
        boolean[] ruled = new boolean[width];
        for (double column : columns) {
            // Each rule masks a band 7 pixels wide (±3) so its stroke is not counted as text ink
            // or as a line start.
            int cx = (int) Math.round(column * width);
            for (int d = -3; d <= 3; d++) {
                if (cx + d >= 0 && cx + d < width) {
                    ruled[cx + d] = true;
                }
            }
        }
        // Share of each row covered by ink that is not on a rule
        double[] inkRow = new double[height];
        for (int y = 0; y < height; y++) {
            int hits = 0;
            for (int x = 0; x < width; x++) {
                if (dark[y * width + x] && !ruled[x]) {
                    hits++;
                }
            }
            // The share is taken over the full width, edge margins included, so textRows' cutoffs
            // are fractions of the whole page.
            inkRow[y] = hits / (double) width;
        }
        List<int[]> rows = textRows(inkRow, width);
        // Aspect and the stored size come from the source, not the scaled raster.
        double aspect = round((double) source.getHeight() / source.getWidth());
        if (rows.isEmpty()) {
            // Without text rows only the aspect and the rules are recorded
            return new PageLook(source.getWidth(), source.getHeight(), aspect, 0, 0, 0, 0, columns, "", List.of());
        }
        double[] rowHeights = rows.stream().mapToDouble(r -> r[1] - r[0] + 1).toArray();
        double letterPx = median(rowHeights);
        // A single text row has no gaps, so pitch is recorded as 0.
        double[] rowGaps = new double[Math.max(0, rows.size() - 1)];
        for (int i = 1; i < rows.size(); i++) {
            rowGaps[i - 1] = rows.get(i)[0] - rows.get(i - 1)[0];
        }
        double pitchPx = rowGaps.length == 0 ? 0 : median(rowGaps);
        List<Integer> runs = new ArrayList<>();
        List<Integer> lineStarts = new ArrayList<>();
        // Where inked runs begin, voted per line into bins across the page width
        final int tabBins = 200;
        int[] tabVotes = new int[tabBins + 1];
        // At width 1200 a gap must be at least 18 pixels to count as a column break.
        int tabGap = Math.max(8, (int) Math.round(width * 0.015));
        int colourVoteBlue = 0;
        int colourVoteBlack = 0;
        int colourVoteTotal = 0;
        for (int[] row : rows) {
            int lineStart = -1;
            boolean[] lineInk = new boolean[width];
            for (int y = row[0]; y <= row[1]; y++) {
                // Horizontal ink-run lengths, up to the letter height, approximate
                // stroke weight
                int run = 0;
                // Running to x == width closes a run that touches the right edge.
                for (int x = 0; x <= width; x++) {
                    boolean d = x < width && dark[y * width + x] && !ruled[x];
                    if (d) {
                        run++;
                        lineInk[x] = true;
                        if (lineStart < 0 || x < lineStart) {
                            lineStart = x;
                        }
                        // Colour votes from the first inked pixels: bluish or
                        // near-grey
                        if (colourVoteTotal < 60000) {
                            int px = rgbPixels[y * width + x];
                            int r = (px >> 16) & 0xFF;
                            int g = (px >> 8) & 0xFF;
                            int b = px & 0xFF;
                            int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                            // Ink that is neither bluish nor near-grey still counts in the total,
                            // which pulls the verdict towards "mixed".
                            if (b - r > 30 && b >= g) {
                                colourVoteBlue++;
                            } else if (spread < 28) {
                                colourVoteBlack++;
                            }
                            colourVoteTotal++;
                        }
                    } else if (run > 0) {
                        // Runs longer than the median row height are underlines or fills, not
                        // strokes, and are dropped.
                        if (run <= letterPx) {
                            runs.add(run);
                        }
                        run = 0;
                    }
                }
            }
            if (lineStart >= 0) {
                lineStarts.add(lineStart);
            }
            // A stop is where a line's ink restarts after a real gap; each line
            // votes a bin at most once
            boolean[] voted = new boolean[tabBins + 1];
            // gap starts at tabGap so the first ink of each line always votes.
            int gap = tabGap;
            for (int x = 0; x < width; x++) {
                if (lineInk[x]) {
                    if (gap >= tabGap) {
                        // at runs 0..tabBins inclusive, because ink near the right edge rounds up
                        // to 200 (x 1199 of 1200 gives 199.83). The arrays therefore hold tabBins
                        // + 1 bins.
                        int at = (int) Math.round(x * (double) tabBins / width);
                        if (!voted[at]) {
                            tabVotes[at]++;
                            voted[at] = true;
                        }
                    }
                    gap = 0;
                } else {
                    gap++;
                }
            }
        }
        double strokePx = runs.isEmpty() ? 0 : median(runs.stream().mapToDouble(Integer::doubleValue).toArray());
        // The 10th percentile is used instead of the minimum so a few stray marks left of the text
        // do not set the margin.
        double marginPx = lineStarts.isEmpty() ? 0 : percentile(lineStarts.stream().mapToDouble(Integer::doubleValue).toArray(), 0.10);
        // Blue is tested before black. Above 50% blue votes means blue, else above 60% grey votes
        // means black.
        String ink = colourVoteTotal == 0 ? ""
                : colourVoteBlue > colourVoteTotal * 0.5 ? "blue"
                : colourVoteBlack > colourVoteTotal * 0.6 ? "black"
                : "mixed";
        return new PageLook(source.getWidth(), source.getHeight(), aspect,
                round(letterPx / width), round(pitchPx / width), round(strokePx / width),
                round(marginPx / width), columns, ink, tabs(tabVotes, rows.size()));
    }

    /** Otsu's method: the grey level that best splits the paper from the ink */
    static int otsu(int[] histogram, int total) {
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += i * (double) histogram[i];
        }
        double sumBack = 0;
        long weightBack = 0;
        double bestVariance = -1;
        int threshold = 128;
        for (int t = 0; t < 256; t++) {
            // Leading empty levels are skipped. Nothing needs adding to sumBack for them, because
            // their count is zero.
            weightBack += histogram[t];
            if (weightBack == 0) {
                continue;
            }
            long weightFore = total - weightBack;
            // Every pixel is now in the background class, so no split beyond this level exists.
            if (weightFore == 0) {
                break;
            }
            sumBack += t * (double) histogram[t];
            double meanBack = sumBack / weightBack;
            double meanFore = (sum - sumBack) / weightFore;
            // This is the unnormalised between-class variance. Dividing by total squared would not
            // change which t wins, and the product is kept in double so large pages cannot
            // overflow.
            double betweenClass = (double) weightBack * weightFore * (meanBack - meanFore) * (meanBack - meanFore);
            if (betweenClass > bestVariance) {
                bestVariance = betweenClass;
                // The result is t + 1 because callers test gray < threshold, so levels 0..t count
                // as ink.
                threshold = t + 1;
            }
        }
        return threshold;
    }

    /** Finds long vertical dark runs — the strokes a drawn table is made of */
    static List<Double> verticalRules(boolean[] dark, int width, int height) {
        // A rule must run at least a sixth of the page height; short gaps in it
        // are forgiven
        int minRun = Math.max(20, height / 6);
        int maxGap = Math.max(2, height / 200);
        List<Integer> candidates = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            int run = 0;
            int gap = 0;
            int best = 0;
            for (int y = 0; y < height; y++) {
                if (dark[y * width + x]) {
                    // Bridged gap pixels are added to the run, so a rule broken by short gaps
                    // measures its full length. At height 1700, minRun is 283 and maxGap is 8.
                    run += 1 + gap;
                    gap = 0;
                    best = Math.max(best, run);
                } else if (run > 0 && gap < maxGap) {
                    gap++;
                } else {
                    run = 0;
                    gap = 0;
                }
            }
            if (best >= minRun) {
                candidates.add(x);
            }
        }
        // Cluster adjacent columns into rules and keep each rule's centre
        List<Double> rules = new ArrayList<>();
        int groupStart = -1;
        // Starting at -10 puts the first candidate in a new group whenever tolerance is below 10,
        // which holds for every width up to WORKING_WIDTH (7 at 1200).
        int previous = -10;
        int tolerance = Math.max(2, width / 160);
        for (int x : candidates) {
            if (x - previous > tolerance) {
                if (groupStart >= 0) {
                    // A rule's position is the midpoint of its adjacent columns. For example,
                    // columns 400..404 at width 1200 give 0.335.
                    rules.add(round(((groupStart + previous) / 2.0) / width));
                }
                groupStart = x;
            }
            previous = x;
        }
        if (groupStart >= 0) {
            rules.add(round(((groupStart + previous) / 2.0) / width));
        }
        // More than forty rules is noise, not a table
        return rules.size() > 40 ? List.of() : rules;
    }

    /** Row bands whose ink share is above a cutoff taken from the page's quieter rows */
    static List<int[]> textRows(double[] rowInk, int width) {
        // The cutoff is relative to the page's own quiet rows
        double[] nonZero = Arrays.stream(rowInk).filter(v -> v > 0 && v < 0.5).toArray();
        double background = nonZero.length == 0 ? 0 : percentile(nonZero, 0.25);
        // The cutoff is clamped to 0.004..0.03. For example, a background of 0.01 gives 0.019.
        double cutoff = Math.max(0.004, Math.min(0.03, background * 1.5 + 0.004));
        List<int[]> rows = new ArrayList<>();
        int start = -1;
        int gap = 0;
        // Running one past the end closes a band that reaches the last row.
        for (int y = 0; y <= rowInk.length; y++) {
            boolean inked = y < rowInk.length && rowInk[y] > cutoff && rowInk[y] < 0.5;
            if (inked) {
                if (start < 0) {
                    start = y;
                }
                gap = 0;
            } else if (start >= 0) {
                // One quiet row inside a band is bridged. A second quiet row, a solid row or the
                // page end closes the band, and end excludes the bridged row.
                if (y < rowInk.length && gap < 1 && rowInk[y] < 0.5) {
                    gap++;
                    continue;
                }
                int end = y - 1 - gap;
                int height = end - start + 1;
                // Discard slivers and anything taller than a plausible text line
                // (an image or large heading dominating the band)
                if (height > 2 && height < width * 0.08) {
                    rows.add(new int[]{start, end});
                }
                start = -1;
                gap = 0;
            }
        }
        return rows;
    }

    /**
     * Turns the per-column start votes into tab-stop positions, as fractions of
     * the page width.
     */
    private static List<Double> tabs(int[] votes, int rows) {
        // A stop needs votes from at least a third of the lines, and no fewer
        // than three
        int floor = Math.max(3, (int) Math.ceil(rows * 0.33));
        // Each bin also counts its neighbours' votes
        int[] smoothed = new int[votes.length];
        for (int i = 0; i < votes.length; i++) {
            int score = votes[i];
            if (i > 0) score += votes[i - 1];
            if (i + 1 < votes.length) score += votes[i + 1];
            smoothed[i] = score;
        }
        List<Double> stops = new ArrayList<>();
        for (int i = 0; i < smoothed.length; i++) {
            if (smoothed[i] < floor) {
                continue;
            }
            // Keep only the head of a plateau, so one stop is carried by one number
            if (i > 0 && smoothed[i] <= smoothed[i - 1]) {
                continue;
            }
            if (i + 1 < smoothed.length && smoothed[i] < smoothed[i + 1]) {
                continue;
            }
            // 200.0 must match tabBins in measure.
            double at = round(i / 200.0);
            // A stop within 1.2% of the page width of the previous one is dropped
            if (stops.isEmpty() || i / 200.0 - stops.get(stops.size() - 1) > 0.012) {
                stops.add(at);
            }
        }
        // More than twenty-five stops is scatter, not columns
        return stops.size() > 25 ? List.of() : stops;
    }

    private static double median(double[] values) {
        return percentile(values, 0.5);
    }

    private static double percentile(double[] values, double p) {
        if (values.length == 0) {
            return 0;
        }
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        // This is the lower nearest rank with no interpolation. The median of [1,2,3,4] is 2.
        int index = (int) Math.floor(p * (sorted.length - 1));
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    private static double round(double v) {
        // Values are rounded to five decimals to keep the JSON short.
        return Math.round(v * 100000.0) / 100000.0;
    }

    /**
     * Compares two looks' letter height, stroke weight and ink colour against
     * fixed thresholds and returns a verdict plus the deciding numbers.
     * @param a    the first look
     * @param b    the second look
     */
    public static Comparison typeface(PageLook a, PageLook b) {
        if (a == null || b == null || a.letter() <= 0 || b.letter() <= 0) {
            return new Comparison(Likeness.UNKNOWN, "шрифтът не може да се измери");
        }
        // Relative differences of letter height and stroke weight
        double letterDiff = relative(a.letter(), b.letter());
        // A missing stroke scores as fully different. That rules out SAME but cannot by itself
        // give DIFFERENT.
        double strokeDiff = a.stroke() > 0 && b.stroke() > 0 ? relative(a.stroke(), b.stroke()) : 1;
        // Mixed or missing ink is not a known colour
        String inkA = a.ink() == null ? "" : a.ink();
        String inkB = b.ink() == null ? "" : b.ink();
        boolean inkKnown = !inkA.isBlank() && !inkB.isBlank()
                && !"mixed".equals(inkA) && !"mixed".equals(inkB);
        boolean inkDiffers = inkKnown && !inkA.equals(inkB);

        // Locale.ROOT keeps the decimal point a dot whatever the default locale.
        String measured = String.format(java.util.Locale.ROOT,
                "височина на буквите %s / %s, дебелина %s / %s",
                pct(a.letter()), pct(b.letter()), pct(a.stroke()), pct(b.stroke()));

        if (inkDiffers) {
            return new Comparison(Likeness.DIFFERENT,
                    "различно мастило (" + inkName(inkA) + " / " + inkName(inkB) + ")");
        }
        // Letter heights more than 25% apart
        if (letterDiff > 0.25) {
            return new Comparison(Likeness.DIFFERENT,
                    "различна големина на буквите (" + measured + ")");
        }
        // Equal ink also covers both empty or both "mixed", so unknown colour on both sides does
        // not block SAME.
        if (letterDiff <= 0.12 && strokeDiff <= 0.25 && inkA.equals(inkB)) {
            return new Comparison(Likeness.SAME, "еднакъв шрифт и мастило (" + measured + ")");
        }
        // Close but not within the thresholds for the same typeface
        return new Comparison(Likeness.UNKNOWN, "шрифтът е близък, но не съвсем (" + measured + ")");
    }

    /**
     * Compares the page format and column positions of two looks. Where both
     * pages have ruled columns those are compared; otherwise the tab stops
     * inferred from line starts are. No measured layout at all is a non-answer.
     * @param a    the first look
     * @param b    the second look
     */
    public static Comparison layout(PageLook a, PageLook b) {
        if (a == null || b == null) {
            return new Comparison(Likeness.UNKNOWN, "бланката не може да се измери");
        }
        double pageDiff = relative(a.aspect(), b.aspect());
        if (pageDiff > 0.08) {
            return new Comparison(Likeness.DIFFERENT, "листове с различен формат");
        }
        // Ruled columns are used when both pages have at least two; otherwise
        // the tab stops
        List<Double> ra = a.columns() == null ? List.of() : a.columns();
        List<Double> rb = b.columns() == null ? List.of() : b.columns();
        boolean ruled = ra.size() >= 2 && rb.size() >= 2;
        List<Double> stopsA = ruled ? ra : (a.tabs() == null ? List.of() : a.tabs());
        List<Double> stopsB = ruled ? rb : (b.tabs() == null ? List.of() : b.tabs());
        String kind = ruled ? "линиите на таблицата" : "колоните на текста";
        if (stopsA.size() < 2 || stopsB.size() < 2) {
            return new Comparison(Likeness.UNKNOWN, "няма колони на таблица, по които да се сравни");
        }
        // The share is taken over the shorter list, so a page whose stops are a subset of the
        // other's matches fully. Several stops may match the same one.
        List<Double> few = stopsA.size() <= stopsB.size() ? stopsA : stopsB;
        List<Double> many = few == stopsA ? stopsB : stopsA;
        int matched = 0;
        for (double stop : few) {
            for (double other : many) {
                if (Math.abs(stop - other) <= 0.03) {
                    matched++;
                    break;
                }
            }
        }
        double share = matched / (double) few.size();
        // Stops within 3% of the page width count as matching
        if (share < 0.40) {
            return new Comparison(Likeness.DIFFERENT, kind + " са на различни места");
        }
        // Aspects 3% to 8% apart can never be SAME, only UNKNOWN or DIFFERENT.
        if (share >= 0.60 && pageDiff <= 0.03) {
            return new Comparison(Likeness.SAME,
                    "същият формат и " + kind + " на същите места (" + matched + " от " + few.size() + ")");
        }
        return new Comparison(Likeness.UNKNOWN, kind + " съвпадат отчасти");
    }

    private static double relative(double a, double b) {
        double scale = Math.max(Math.abs(a), Math.abs(b));
        // Two zeros count as equal rather than dividing by zero.
        return scale == 0 ? 0 : Math.abs(a - b) / scale;
    }

    private static String pct(double fraction) {
        return String.format(java.util.Locale.ROOT, "%.2f%%", fraction * 100);
    }

    private static String inkName(String ink) {
        return switch (ink) {
            case "blue" -> "синьо";
            case "black" -> "черно";
            default -> "смесено";
        };
    }

    /** Serialises the look to JSON, or null when that fails */
    public String toJson() {
        try {
            return JSON.writeValueAsString(this);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a look back from JSON, or null when the text is blank or cannot be
     * read.
     */
    public static PageLook fromJson(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            // Fields absent from the JSON arrive as null or zero. The copy below makes the lists
            // and ink non-null for layout and typeface.
            PageLook look = JSON.readValue(json, PageLook.class);
            // Missing lists and ink are replaced by empty values
            return new PageLook(look.width(), look.height(), look.aspect(), look.letter(),
                    look.pitch(), look.stroke(), look.margin(),
                    look.columns() == null ? List.of() : look.columns(),
                    look.ink() == null ? "" : look.ink(),
                    look.tabs() == null ? List.of() : look.tabs());
        } catch (IOException e) {
            return null;
        }
    }
}
