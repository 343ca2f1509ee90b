/*
 * Fits a yearly seasonal multiplier curve for each article from daily sales series. A curve is 12
 * values at month midpoints, read at any day by linear interpolation with wrap-around at year end.
 * fit derives calendar indices per day and weekday multipliers per article. It then runs ROUNDS
 * passes: each pass deseasonalises sales with the article's current curve, sums observed and
 * expected monthly sales per shop and group, and shrinks shop curves toward flat, group curves
 * toward a shop curve, and article curves toward their group curve. MONTH_MEAN and its inverse
 * translate between midpoint values and monthly averages. Articles with too few covered months
 * fall back to a group or shop curve.
 */
package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Годишна сезонна крива, зададена с 12 стойности в средите на месеците и
 * линейно интерполирана между тях. Кривата се измерва за артикул, група и
 * магазин, като всяка по-долна се свива към по-горната.
 */
public final class YearlySeason {

    /** минимум покрити месеца, под който артикулът не получава собствена крива */
    static final int MIN_MONTHS = 24;
    /** покрит месец: поне толкова дни с данни */
    static final int MIN_MONTH_DAYS = 14;
    /** половин прозорец в дни за нивото на ден */
    static final int HALF_YEAR = 182;
    /** под толкова дни с данни в прозореца денят не се брои */
    static final int MIN_YEAR_DAYS = 120;

    /** тегло на родителската крива при свиването */
    static final double PRIOR_UNITS = 150.0;
    /** априорни дни към единица за множителя на деня от седмицата */
    static final double WEEKDAY_PRIOR_DAYS = 7.0;
    /** брой итерации */
    static final int ROUNDS = 5;
    /** долна граница на месечния множител */
    static final double MIN_FACTOR = 0.2;
    /** горна граница на месечния множител */
    static final double MAX_FACTOR = 5.0;
    /** граници на нивото на ден спрямо средното в прозореца */
    static final double LEVEL_BOUND_LOW = 0.5;
    static final double LEVEL_BOUND_HIGH = 1.5;

    /** допуск за излизане на кривата извън съотношенията на месеца и съседите му */
    static final double SHARP_DIP = 0.36;

    /** източник на кривата */
    public static final String OWN = "OWN";
    public static final String GROUP = "GROUP";
    public static final String SHOP = "SHOP";

    /**
     * Non-leap month lengths summing to 365; leap days are folded away by position before any
     * lookup here.
     */
    private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** средата на всеки месец в дни от началото */
    private static final double[] MIDDLE = new double[12];

    static {
        int start = 0;
        for (int m = 0; m < 12; m++) {
            // Midpoint in 0-based day-of-year, e.g. January gives 0 + 30/2 = 15.0 and February
            // gives 31 + 27/2 = 44.5.
            MIDDLE[m] = start + (MONTH_DAYS[m] - 1) / 2.0;
            start += MONTH_DAYS[m];
        }
    }

    /** {@link #MONTH_MEAN}·стойности = месечни средни */
    private static final double[][] MONTH_MEAN = new double[12][12];
    /** {@link #MONTH_MEAN}⁻¹ */
    private static final double[][] MIDDLES_OF_MEANS;

    static {
        // месечните средни на кривата с единица в средата на месец j
        int start = 0;
        // Column j holds the monthly means of a curve that is 1 at midpoint j and 0 elsewhere, so
        // the matrix maps midpoint values to monthly means because at is linear in its values. A
        // day of month k lies between midpoints k-1 and k+1, so only those three columns of row k
        // are nonzero.
        for (int k = 0; k < 12; k++) {
            for (int j = 0; j < 12; j++) {
                double[] unit = new double[12];
                unit[j] = 1.0;
                double sum = 0.0;
                for (int d = start; d < start + MONTH_DAYS[k]; d++) {
                    sum += at(d, unit);
                }
                MONTH_MEAN[k][j] = sum / MONTH_DAYS[k];
            }
            start += MONTH_DAYS[k];
        }
        // Built after MONTH_MEAN is filled, since inverse reads it; it maps target monthly means
        // back to midpoint values.
        MIDDLES_OF_MEANS = inverse(MONTH_MEAN);
    }

    /** имената на месеците */
    public static final List<String> MONTHS = List.of("януари", "февруари", "март", "април", "май", "юни", "юли", "август", "септември", "октомври", "ноември", "декември");

    /** измерена крива */
    public record Curve(double[] months, String source, int monthsSeen) {

        /** множител спрямо средния */
        public double factor(LocalDate day) {
            // The leap-folded position keeps every day inside the 365-day range that at covers.
            return at(position(day), months);
        }

        /** множител на месец */
        public double month(int month) {
            // Month is 1-based and returns the midpoint value, not the month's average.
            return months[month - 1];
        }

        /** средна стойност на кривата за месеца */
        public double average(int month) {
            // Row month-1 of MONTH_MEAN dotted with the values gives the curve's mean over that
            // month's days.
            double sum = 0;
            for (int j = 0; j < 12; j++) {
                sum += MONTH_MEAN[month - 1][j] * months[j];
            }
            return sum;
        }
    }

    /** данни за един артикул */
    public record Input(UUID articleId, String group, String shop, double[] y) {
    }

    private YearlySeason() {
    }

    /**
     * Изчислява кривите за поредица дни, започваща от {@code from}.
     *
     * @param from ден 0
     * @param inputs данни
     * @param ownStart индекс на първия ден със собствени данни
     * @return крива по артикул
     */
    public static Map<UUID, Curve> fit(LocalDate from, List<Input> inputs, int ownStart) {
        // LinkedHashMap keeps results in input order.
        Map<UUID, Curve> result = new LinkedHashMap<>();
        // Every series is taken to have the first series' length; an empty list or a span touching
        // fewer than MIN_MONTHS calendar months gives an empty map.
        if (inputs.isEmpty() || !spansTwoYears(from, inputs.get(0).y().length)) {
            return result;
        }

        int n = inputs.get(0).y().length;
        int[] month = new int[n], weekday = new int[n], cell = new int[n];
        double[] position = new double[n];
        for (int i = 0; i < n; i++) {
            LocalDate day = from.plusDays(i);
            month[i] = day.getMonthValue() - 1;
            weekday[i] = day.getDayOfWeek().getValue() - 1;
            // year*12+month gives each calendar month a distinct key, so the same month in
            // different years is counted separately.
            cell[i] = day.getYear() * 12 + month[i];
            position[i] = position(day);
        }

        List<Article> articles = new ArrayList<>();
        for (Input input : inputs) {
            Article a = new Article(input, n);
            a.monthsSeen = monthsSeen(input.y(), cell);
            a.weekday = weekdays(input.y(), weekday);
            // Only qualifying articles get their own curve and feed the shop and group sums.
            a.qualifies = a.monthsSeen >= MIN_MONTHS;
            articles.add(a);
        }

        Map<String, double[]> shopCurves = new HashMap<>();
        Map<String, double[]> groupCurves = new HashMap<>();
        // Each round deseasonalises with the curves from the previous round, so the estimates are
        // refined step by step; the first round starts from flat curves.
        for (int round = 0; round < ROUNDS; round++) {
            Map<String, double[][]> shopSums = new LinkedHashMap<>(), groupSums = new LinkedHashMap<>();
            for (var a : articles) {
                if (!a.qualifies) {
                    continue;
                }
                // ownStart is clamped into 0..n so the split between imported and own data always
                // falls inside the series.
                a.measure(month, weekday, position, Math.max(0, Math.min(n, ownStart)));
                // Index 0 accumulates observed sales and index 1 expected sales per month.
                add(shopSums.computeIfAbsent(a.input.shop(), key -> new double[2][12]), a.observed, a.expected);
                add(groupSums.computeIfAbsent(a.input.group(), key -> new double[2][12]), a.observed, a.expected);
            }
            shopCurves.clear();
            groupCurves.clear();
            double[] flat = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            // Shop curves have no parent, so they shrink toward a flat curve of ones.
            shopSums.forEach((key, sums) -> shopCurves.put(key, shrunk(sums[0], sums[1], flat)));
            for (var a : articles) {
                // A group shrinks toward the shop curve of the first qualifying article in that
                // group, in input order; groupSums has that key because the same article added it.
                if (a.qualifies && !groupCurves.containsKey(a.input.group())) {
                    var sums = groupSums.get(a.input.group());
                    groupCurves.put(a.input.group(), shrunk(sums[0], sums[1], shopCurves.get(a.input.shop())));
                }
            }
            for (var a : articles) {
                if (a.qualifies) {
                    // The group curve exists here because this qualifying article's group was
                    // filled in the loop above.
                    a.curve = shrunk(a.observed, a.expected, groupCurves.get(a.input.group()));
                }
            }
        }

        // Priority is own curve, then group, then shop; an article whose group and shop have no
        // qualifying member gets no entry.
        for (var a : articles) {
            if (a.qualifies) {
                result.put(a.input.articleId(), new Curve(a.curve, OWN, a.monthsSeen));
            } else if (groupCurves.containsKey(a.input.group())) {
                result.put(a.input.articleId(), new Curve(groupCurves.get(a.input.group()), GROUP, a.monthsSeen));
            } else if (shopCurves.containsKey(a.input.shop())) {
                result.put(a.input.articleId(), new Curve(shopCurves.get(a.input.shop()), SHOP, a.monthsSeen));
            }
        }
        return result;
    }

    /** междинни сметки за един артикул */
    private static final class Article {

        final Input input;
        /**
         * The prefix arrays have n+1 slots so the sum over days lo..hi is s[hi+1] - s[lo].
         */
        final double[] observed = new double[12], expected = new double[12], adjusted;
        final double[] sums, sumX, sumXX, sumXY;
        final int[] counts;

        /**
         * Starts flat, so in the first round adjusted sales are divided by the weekday factor
         * only.
         */
        double[] curve = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, weekday;
        int monthsSeen;
        boolean qualifies;

        Article(Input input, int n) {
            this.input = input;
            adjusted = new double[n];
            sums = new double[n + 1];
            counts = new int[n + 1];
            sumX = new double[n + 1];
            sumXX = new double[n + 1];
            sumXY = new double[n + 1];
        }

        /** Измерва наблюдаваните и очакваните продажби по месеци. */
        void measure(int[] month, int[] weekday, double[] position, int ownStart) {
            double[] y = input.y();
            int n = y.length;
            for (int i = 0; i < n; i++) {
                boolean counted = !Double.isNaN(y[i]);
                // Deseasonalised level: sales divided by the weekday multiplier and the current
                // seasonal factor; NaN days add 0 and are not counted.
                adjusted[i] = counted ? y[i] / (this.weekday[weekday[i]] * at(position[i], curve)) : 0;
                sums[i + 1] = sums[i] + adjusted[i];
                counts[i + 1] = counts[i] + (counted ? 1 : 0);
                sumX[i + 1] = sumX[i] + (counted ? i : 0);
                sumXX[i + 1] = sumXX[i] + (counted ? (double) i * i : 0);
                sumXY[i + 1] = sumXY[i] + (counted ? i * adjusted[i] : 0);
            }

            Arrays.fill(observed, 0);
            Arrays.fill(expected, 0);
            // Separate trend lines for the imported segment [0, ownStart) and the own segment
            // [ownStart, n).
            double importedTrend = ownStart > 0 ? slope(0, ownStart - 1) : 0;
            double ownTrend = slope(ownStart, n - 1);

            for (int i = 0; i < n; i++) {
                if (Double.isNaN(y[i])) {
                    continue;
                }
                // прозорецът не минава границата между внесените и собствените данни
                boolean imported = i < ownStart;
                // A window of up to HALF_YEAR days each side, clipped to the segment that day i
                // belongs to.
                int lo = Math.max(imported ? 0 : ownStart, i - HALF_YEAR);
                int hi = Math.min(imported ? ownStart - 1 : n - 1, i + HALF_YEAR);
                // Only non-NaN days are counted, through the prefix counts.
                int days = counts[hi + 1] - counts[lo];
                if (days < MIN_YEAR_DAYS) {
                    continue;
                }

                double level = levelAt(i, lo, hi, days, imported ? importedTrend : ownTrend);
                // Observed takes raw sales and expected takes the trend level times the weekday
                // factor, so observed/expected per month estimates that month's seasonal mean.
                observed[month[i]] += y[i];
                expected[month[i]] += level * this.weekday[weekday[i]];
            }
        }

        double slope(int lo, int hi) {
            // An empty range, fewer than MIN_YEAR_DAYS counted days, or zero spread gives no
            // trend.
            if (hi < lo) {
                return 0;
            }
            int days = counts[hi + 1] - counts[lo];
            if (days < MIN_YEAR_DAYS) {
                return 0;
            }

            double mean = (sums[hi + 1] - sums[lo]) / days;
            double meanX = (sumX[hi + 1] - sumX[lo]) / days;
            double spread = sumXX[hi + 1] - sumXX[lo] - days * meanX * meanX;
            // Least-squares slope of adjusted sales against day index: (Σxy − n·x̄·ȳ)/(Σx² −
            // n·x̄²) over counted days only.
            return spread <= 0 ? 0 : (sumXY[hi + 1] - sumXY[lo] - days * meanX * mean) / spread;
        }

        double levelAt(int i, int lo, int hi, int days, double trend) {
            double mean = (sums[hi + 1] - sums[lo]) / days;
            // Without a positive mean or a trend, the window mean is the level.
            if (mean <= 0 || trend == 0) {
                return mean;
            }

            double meanX = (sumX[hi + 1] - sumX[lo]) / days;
            // Moves the mean along the trend from the window's mean day index to day i.
            double level = mean + trend * (i - meanX);
            // Clamped to [0.5, 1.5]·mean; e.g. mean 10, trend 0.1 and i 100 days past meanX give
            // 20, which is cut to 15.
            return Math.max(LEVEL_BOUND_LOW * mean, Math.min(LEVEL_BOUND_HIGH * mean, level));
        }
    }

    /** дали периодът обхваща поне толкова календарни месеца, колкото са нужни */
    static boolean spansTwoYears(LocalDate from, int n) {
        if (n <= 0) {
            return false;
        }
        LocalDate to = from.plusDays(n - 1L);
        // Counts calendar months touched, inclusive; January of one year through December of the
        // next gives 12 + 12 − 1 + 1 = 24.
        int months = (to.getYear() - from.getYear()) * 12 + to.getMonthValue() - from.getMonthValue() + 1;
        return months >= MIN_MONTHS;
    }

    /** в колко календарни месеца има поне 14 дни с данни */
    static int monthsSeen(double[] y, int[] cell) {
        Map<Integer, Integer> perCell = new HashMap<>();
        for (int i = 0; i < y.length; i++) {
            if (!Double.isNaN(y[i])) {
                // Counts non-NaN days per calendar month key.
                perCell.merge(cell[i], 1, Integer::sum);
            }
        }
        int seen = 0;
        for (int days : perCell.values()) {
            if (days >= MIN_MONTH_DAYS) {
                seen++;
            }
        }
        return seen;
    }

    /** множители по ден от седмицата */
    static double[] weekdays(double[] y, int[] weekday) {
        double[] sum = new double[7];
        int[] count = new int[7];
        double total = 0;
        int days = 0;
        for (int i = 0; i < y.length; i++) {
            if (!Double.isNaN(y[i])) {
                sum[weekday[i]] += y[i];
                count[weekday[i]]++;
                total += y[i];
                days++;
            }
        }
        double[] m = {1, 1, 1, 1, 1, 1, 1};
        // With no data or a non-positive total, every weekday stays at 1.
        if (days == 0 || total <= 0) {
            return m;
        }

        double mean = total / days;
        double weighted = 0;
        for (int w = 0; w < 7; w++) {
            // Each weekday's share is shrunk toward 1 with WEEKDAY_PRIOR_DAYS pseudo-days; e.g.
            // count 100 and sum/mean 120 give 127/107 ≈ 1.187.
            m[w] = (sum[w] / mean + WEEKDAY_PRIOR_DAYS) / (count[w] + WEEKDAY_PRIOR_DAYS);
            weighted += count[w] * m[w];
        }
        if (weighted > 0) {
            // Rescales so the count-weighted average multiplier is 1; the 0.001 floor keeps later
            // divisions by it positive.
            double scale = days / weighted;
            for (int w = 0; w < 7; w++) {
                m[w] = Math.max(0.001, m[w] * scale);
            }
        }
        return m;
    }

    /**
     * Свива месечните съотношения към родителската крива.
     *
     * @param observed наблюдавани продажби по месеци
     * @param expected очаквани продажби по месеци
     * @param parent родителската крива
     */
    static double[] shrunk(double[] observed, double[] expected, double[] parent) {
        double[] parentMeans = means(parent);
        double[] ratios = new double[12];
        for (int m = 0; m < 12; m++) {
            // The parent adds PRIOR_UNITS of expected sales at its own monthly mean; e.g. observed
            // 300, expected 200 and parent mean 1 give 450/350 ≈ 1.286.
            ratios[m] = (observed[m] + PRIOR_UNITS * parentMeans[m]) / (expected[m] + PRIOR_UNITS);
        }

        // Ratios are monthly means, so they are converted to midpoint values, then kept near the
        // month's and neighbours' ratios and bounded to [MIN_FACTOR, MAX_FACTOR].
        double[] curve = limited(middles(ratios), ratios);
        for (int m = 0; m < 12; m++) {
            curve[m] = Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, curve[m]));
        }
        return normalised(curve);
    }

    /**
     * Ограничава стойността на всеки месец около съотношенията на месеца и
     * съседите му.
     */
    static double[] limited(double[] middles, double[] ratios) {
        double[] result = middles.clone();
        for (int m = 0; m < 12; m++) {
            double before = ratios[(m + 11) % 12], own = ratios[m], after = ratios[(m + 1) % 12];
            // The range of the month and its two neighbours, wrapping December to January.
            double low = Math.min(own, Math.min(before, after));
            double high = Math.max(own, Math.max(before, after));
            // Non-positive ratios leave the midpoint value unbounded for that month.
            if (low <= 0 || high <= 0) {
                continue;
            }
            // The widening shrinks as neighbours differ more; ratios 0.8, 1.0 and 1.2 give allowed
            // 0.24 and a range of [0.608, 1.488].
            double allowed = SHARP_DIP * low / high;
            result[m] = Math.max(low * (1 - allowed), Math.min(high * (1 + allowed), result[m]));
        }
        return result;
    }

    /** месечни средни на кривата */
    static double[] means(double[] months) {
        return times(MONTH_MEAN, months);
    }

    /** крива по месечни средни */
    static double[] middles(double[] means) {
        return times(MIDDLES_OF_MEANS, means);
    }

    /** A·v */
    private static double[] times(double[][] matrix, double[] vector) {
        double[] result = new double[12];
        for (int k = 0; k < 12; k++) {
            double sum = 0;
            for (int j = 0; j < 12; j++) {
                sum += matrix[k][j] * vector[j];
            }
            result[k] = sum;
        }
        return result;
    }

    /** обратна матрица по Гаус-Жордан */
    private static double[][] inverse(double[][] matrix) {
        int size = matrix.length;
        double[][] a = new double[size][2 * size];
        for (int r = 0; r < size; r++) {
            System.arraycopy(matrix[r], 0, a[r], 0, size);
            a[r][size + r] = 1;
        }
        for (int c = 0; c < size; c++) {
            // Partial pivoting takes the largest absolute value in the column to limit rounding
            // error.
            int pivot = c;
            for (int r = c + 1; r < size; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
                    pivot = r;
                }
            }
            double[] swap = a[c];
            a[c] = a[pivot];
            a[pivot] = swap;

            double scale = a[c][c];
            for (int k = 0; k < 2 * size; k++) {
                a[c][k] /= scale;
            }
            for (int r = 0; r < size; r++) {
                if (r == c || a[r][c] == 0) {
                    continue;
                }

                double factor = a[r][c];
                for (int k = 0; k < 2 * size; k++) {
                    a[r][k] -= factor * a[c][k];
                }
            }
        }
        double[][] result = new double[size][size];
        for (int r = 0; r < size; r++) {
            System.arraycopy(a[r], size, result[r], 0, size);
        }
        return result;
    }

    /**
     * Мащабира кривата така, че средната ѝ стойност за 365 дни да е единица.
     */
    static double[] normalised(double[] curve) {
        double sum = 0;
        // Averages the interpolated curve over all 365 folded positions, matching the range
        // position produces.
        for (int d = 0; d < 365; d++) {
            sum += at(d, curve);
        }
        double mean = sum / 365;
        double[] months = new double[12];
        for (int m = 0; m < 12; m++) {
            // A non-positive mean gives a flat curve instead of dividing by it.
            months[m] = mean > 0 ? curve[m] / mean : 1;
        }
        return months;
    }

    /** натрупва наблюдаваните и очакваните суми */
    private static void add(double[][] sums, double[] observed, double[] expected) {
        for (int m = 0; m < 12; m++) {
            sums[0][m] += observed[m];
            sums[1][m] += expected[m];
        }
    }

    /** позиция в годината */
    static double position(LocalDate day) {
        int index = day.getDayOfYear() - 1;
        // In a leap year the 29th of February (index 59) shares 58 with the 28th and later days
        // shift back one, so the 31st of December maps to 364.
        if (day.isLeapYear() && index >= 59) {
            index = index == 59 ? 58 : index - 1;
        }
        return index;
    }

    /** крива в една позиция */
    static double at(double position, double[] months) {
        int after = 0;
        // Finds the first midpoint beyond the position; positions before January's midpoint or
        // after December's need wrap-around.
        while (after < 12 && MIDDLE[after] <= position) {
            after++;
        }
        int before = after - 1;
        double start, end;
        if (after == 0) {
            before = 11;
            // Before the 15th of January, interpolation runs from December's midpoint one year
            // earlier (349 − 365 = −16) to 15, so position 0 gives share 16/31.
            start = MIDDLE[11] - 365;
            end = MIDDLE[0];
            after = 0;
        } else if (after == 12) {
            after = 0;
            start = MIDDLE[11];
            end = MIDDLE[0] + 365;
        } else {
            start = MIDDLE[before];
            end = MIDDLE[after];
        }
        double share = (position - start) / (end - start);
        // Linear blend of the two neighbouring midpoint values; e.g. position 30 lies 15/29.5 of
        // the way from January to February.
        return months[before] + share * (months[after] - months[before]);
    }
}
