package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Fits the demand of every article of a location from its daily history.
 *
 * <p>The days that say something about demand are the open days the article was known and had
 * stock ({@link DemandDays}: out-of-stock days are censored and left out, partly sold-out days come
 * already scaled up, days sold below zero stock count). On them the model is
 * {@code level × weekday × holiday × rule × season × weather}:
 * <ul>
 *   <li>the level is a recency-weighted mean of the ordinary days (half-life {@link #LEVEL_HALF_LIFE}
 *       days), each divided by its other factors; a new article starts from a prior (other shops,
 *       its group or the shop) that fades over its first {@link #PRIOR_FADE_DAYS} observed days;
 *       sparse sellers take the SBA/TSB rate of {@link Intermittent} instead;</li>
 *   <li>the weekday factors are shrunk toward the group's (or the other shops') shape, the group's
 *       toward the shop's, counted in expected units;</li>
 *   <li>holidays and pre-holiday days ({@link BulgarianCalendar}) get a general factor and one per
 *       official holiday, from the article's own years, last year alone, its group or the shop;</li>
 *   <li>learned day rules ({@link DayRule}) get sold over expected on their days, shrunk toward the
 *       group and the shop, taken from the group under {@link #RULE_OWN_DAYS} days; fixed rules keep
 *       their factor;</li>
 *   <li>the yearly curve comes from {@link YearlySeason}, or from the yearly effects for short
 *       windows;</li>
 *   <li>the weather response over {@link Weather.Point#x()} is one quasi-Poisson Newton step with a
 *       prior centred on the group's, the group's on the shop's, the shop's on no effect.</li>
 * </ul>
 * Two rounds settle these against each other. Then the spread ({@link PostMortem#spread}), a
 * running event, the same-day level and the learned corrections ({@link PostMortem.Ledger}) are
 * added. Everything is deterministic.
 */
public final class DemandModel {

    /** Half-life in days of a day's weight in the level. */
    static final double LEVEL_HALF_LIFE = 56;
    /** Half-life in days of a day's weight in the weekday factors. */
    static final double SHAPE_HALF_LIFE = 182;
    /** Expected units the weekday factors are shrunk with toward the group's shape. */
    static final double WEEKDAY_PRIOR_UNITS = 8;
    /** ... four times as many for sparse sellers. */
    static final double SPARSE_SHAPE_PRIOR = 4;
    /** Own days a new article's prior weighs at first ... */
    static final double PRIOR_DAYS = 7;
    /** ... fading to nothing over this many observed days. */
    static final double PRIOR_FADE_DAYS = 28;
    /** Fewer observed days than this make a new article. */
    static final int NEW_DAYS = 14;
    /** Expected units a holiday factor is shrunk with toward its parent. */
    static final double HOLIDAY_PRIOR_UNITS = 10;
    /** Holiday and rule factors stay within these bounds. */
    static final double MIN_FACTOR = 0.05;
    static final double MAX_FACTOR = 10;
    /** A holiday read only once counts as last year's while it is this recent. */
    static final int LAST_YEAR_DAYS = 400;
    /** Expected units a rule factor is shrunk with toward its parent. */
    static final double RULE_PRIOR_UNITS = 10;
    /** Under this many own days a learned rule takes the group's factor. */
    static final int RULE_OWN_DAYS = 8;
    /** Rounds in which level, weekdays, calendar and weather are fitted against each other. */
    static final int ROUNDS = 2;

    /** Measured weather days needed before the weather counts at all. */
    static final int WEATHER_MIN_DAYS = 60;
    /** Prior information on each weather coefficient, in expected units at its reference. */
    static final double WEATHER_PRIOR_INFO = 50;
    /** An article has its own weather response from this many days ... */
    static final int WEATHER_OWN_DAYS = 90;
    /** ... and this much information; a group from this much information and two articles. */
    static final double WEATHER_OWN_INFO = 150;
    /** Runs of bad weather an article needs for its own rebound coefficient. */
    static final int REBOUND_OWN_DAYS = 5;
    /** Dispersion the weather fit assumes, for pieces and for weighted articles. */
    static final double WEATHER_DISPERSION = 0.2;
    static final double WEATHER_WEIGHED_DISPERSION = 0.5;

    /**
     * The reference change of each weather feature: ten degrees under normal, a ten-degree drop, a
     * rain day, the first fine day after a bad run, and half a day more sun than normal.
     */
    public static final double[] WEATHER_REFERENCE = {-10, -10, 1, 1, 0.5};

    /** Dispersion of a new article, and the days it weighs, for pieces and for weighted articles. */
    static final double DISPERSION_PIECES = 0.2;
    static final double DISPERSION_WEIGHED = 0.5;
    static final double DISPERSION_PRIOR_DAYS = 28;
    static final double MAX_DISPERSION = 50;
    static final double MIN_WEIGHED_DISPERSION = 0.05;
    /** The dispersion is read from the latest this many days. */
    static final int DISPERSION_DAYS = 182;

    /** An event is looked for in the latest this many open days (within twice as many calendar days) ... */
    static final int EVENT_MAX_DAYS = 7;
    /** ... selling at least this many times the expectation (or this part of it) ... */
    static final double EVENT_RATIO = 1.5;
    /** ... by at least this many units (pieces) ... */
    static final double EVENT_UNITS = 3;
    /** ... this far in the tail ... */
    static final double EVENT_TAIL = 0.01;
    /** ... and reaching at least to this many days before the end of the history. */
    static final int EVENT_RECENT_DAYS = 2;
    /** Censored days inside an event are named one by one up to this many. */
    static final int EVENT_NAMED_DAYS = 3;
    /** An event factor stays within these bounds. */
    static final double EVENT_MIN_FACTOR = 1.0 / 3;
    static final double EVENT_MAX_FACTOR = 3;

    /** Observed days the same-day level needs. */
    static final int SAME_DAY_OWN_DAYS = 21;
    /** Weeks looked back for same weekdays, and how many of them make enough. */
    static final int SAME_DAY_WEEKS = 12;
    static final int SAME_DAY_MIN = 4;
    /** Weight of a same weekday per week of age. */
    static final double SAME_DAY_RECENCY = 0.85;
    /** An analog counts with at most this many times what the model expected on it. */
    static final double TAKEN_CAP = 2.5;
    /** Expected units the group's lift is shrunk with toward 1. */
    static final double LIFT_PRIOR_UNITS = 5;

    /** Weekdays looked at per weekday when deciding the shop's closed days, and how many are needed. */
    static final int CLOSED_LOOKBACK = 8;
    static final int CLOSED_MIN = 2;

    /** Sources of an estimate. */
    static final String OWN = "OWN";
    static final String LAST_YEAR = "LAST_YEAR";
    static final String GROUP = "GROUP";
    static final String SHOP = "SHOP";
    static final String SHARED_ARTICLE = "SHARED_ARTICLE";
    static final String SHARED_GROUP = "SHARED_GROUP";
    static final String MEAN = "MEAN";

    private DemandModel() {}

    /**
     * One article's daily history, one slot per day of the {@link History}.
     *
     * @param firstSeen  the day the article was first seen; {@code null} when only imported
     * @param daily      the sales of each day
     * @param outOfStock the article has no stock now
     * @param days       the demand with the stock ledger taken into account; {@code null} without it
     */
    public record Series(UUID articleId, String group, boolean weighted, LocalDate firstSeen, double[] daily,
                         boolean outOfStock, DemandDays.Result days) {

        public Series(UUID articleId, String group, boolean weighted, LocalDate firstSeen, double[] daily) {
            this(articleId, group, weighted, firstSeen, daily, false, null);
        }

        /** The demand of the day; 0 outside the data. */
        public double value(int i) {
            double v = days != null && i >= 0 && i < days.value().length ? days.value()[i]
                    : daily != null && i >= 0 && i < daily.length ? daily[i] : 0;
            return Double.isFinite(v) ? Math.max(0, v) : 0;
        }

        /** The day had no stock to sell. */
        public boolean censored(int i) {
            return days != null && i >= 0 && i < days.censored().length && days.censored()[i];
        }

        public DemandDays.Flag flag(int i) {
            if (days == null || i < 0 || i >= days.flags().length || days.flags()[i] == null) {
                return DemandDays.Flag.NONE;
            }
            return days.flags()[i];
        }

        /** The days {@code [a, b)}. */
        private Series slice(int a, int b) {
            DemandDays.Result part = days == null ? null : new DemandDays.Result(
                    range(days.value(), a, b, 0), bools(days.censored(), a, b), flags(days.flags(), a, b),
                    days.open() == null ? null : range(days.open(), a, b, Double.NaN),
                    days.close() == null ? null : range(days.close(), a, b, Double.NaN));
            return new Series(articleId, group, weighted, firstSeen, range(daily, a, b, 0), outOfStock, part);
        }

        private static double[] range(double[] v, int a, int b, double missing) {
            double[] out = new double[b - a];
            Arrays.fill(out, missing);
            if (v != null && a < v.length) {
                System.arraycopy(v, a, out, 0, Math.min(v.length, b) - a);
            }
            return out;
        }

        private static boolean[] bools(boolean[] v, int a, int b) {
            boolean[] out = new boolean[b - a];
            if (v != null && a < v.length) {
                System.arraycopy(v, a, out, 0, Math.min(v.length, b) - a);
            }
            return out;
        }

        private static DemandDays.Flag[] flags(DemandDays.Flag[] v, int a, int b) {
            DemandDays.Flag[] out = new DemandDays.Flag[b - a];
            Arrays.fill(out, DemandDays.Flag.NONE);
            if (v != null && a < v.length) {
                System.arraycopy(v, a, out, 0, Math.min(v.length, b) - a);
            }
            return out;
        }
    }

    /**
     * Everything a fit reads: the days {@code from..to}, the shop's open days, the series, the
     * calendar and rules, the yearly effects a short window borrows, imported history, the other
     * shops' priors, the weather, the model choices, the learned corrections and the declared week.
     */
    public record History(LocalDate from, LocalDate to, Set<LocalDate> openDays, List<Series> series,
                          LocalDate firstSale, BulgarianCalendar calendar, List<DayRule> rules,
                          Map<UUID, ArticleForecast.CalendarEffects> yearly, Imports imports, SharedPriors shared,
                          Weather weather, Choices choices, Learning learning, DeclaredWeek week) {

        public History(LocalDate from, LocalDate to, Set<LocalDate> openDays, List<Series> series,
                       LocalDate firstSale, BulgarianCalendar calendar, List<DayRule> rules,
                       Map<UUID, ArticleForecast.CalendarEffects> yearly, Imports imports, SharedPriors shared,
                       Weather weather) {
            this(from, to, openDays, series, firstSale, calendar, rules, yearly, imports, shared, weather,
                    Choices.DEFAULT, null, null);
        }

        /** Days in the history. */
        public int length() {
            return from == null || to == null ? 0 : Math.max(0, (int) ChronoUnit.DAYS.between(from, to) + 1);
        }

        /** The first {@code days} days. */
        public History upTo(int days) {
            return slice(0, days);
        }

        /** The days {@code [start, end)}. */
        public History slice(int start, int end) {
            int n = length();
            int a = Math.max(0, Math.min(n, start));
            int b = Math.max(a, Math.min(n, end));
            List<Series> part = new ArrayList<>();
            for (Series s : series) {
                part.add(s.slice(a, b));
            }
            return new History(from.plusDays(a), from.plusDays(b - 1L), openDays, part, firstSale, calendar,
                    rules, yearly, imports, shared, weather, choices, learning, week);
        }

        public History withLearning(Learning learned) {
            return new History(from, to, openDays, series, firstSale, calendar, rules, yearly, imports, shared,
                    weather, choices, learned, week);
        }

        public History withYearly(Map<UUID, ArticleForecast.CalendarEffects> effects) {
            return new History(from, to, openDays, series, firstSale, calendar, rules, effects, imports, shared,
                    weather, choices, learning, week);
        }

        public History withWeek(DeclaredWeek declared) {
            return new History(from, to, openDays, series, firstSale, calendar, rules, yearly, imports, shared,
                    weather, choices, learning, declared);
        }
    }

    /**
     * History imported from an older program: its name, the first day of the shop's own records,
     * and the span each article's imported days cover.
     */
    public record Imports(String sourceName, LocalDate ownFrom, Map<UUID, Span> spans) {

        public record Span(LocalDate from, LocalDate to) {}
    }

    /** The model each article follows, {@code OWN_DAYS} or {@code CLASSIC}; {@code OWN_DAYS} when absent. */
    public record Choices(Map<UUID, String> winners) {

        public static final Choices DEFAULT = new Choices(Map.of());
    }

    /** The learned corrections by article; {@code mining} also asks for the residuals of the fit. */
    public record Learning(Map<UUID, LearnedLedger> ledgers, boolean mining) {

        public Learning(Map<UUID, LearnedLedger> ledgers) {
            this(ledgers, false);
        }
    }

    /** The sums of a {@link PostMortem.Ledger} the fit needs. */
    public record LearnedLedger(double biasObserved, double biasExpected, double[] wdObserved,
                                double[] wdExpected, int days, LocalDate updatedOn, String state,
                                LocalDate pausedUntil, LastMiss last) {

        /** The latest miss and the review it opened. */
        public record LastMiss(LocalDate day, double expected, double actual, String cause, String text,
                               LocalDate reviewUntil, String reviewCause) {}
    }

    /**
     * How much one expected unit tells about the level (the weight of a day in the learning):
     * {@code 1 / (1 + dispersion·mean)} for pieces, {@code 1 / dispersion} for weighted articles.
     */
    public static double information(boolean weighted, double dispersion, double mean) {
        if (weighted) {
            return 1 / Math.max(MIN_WEIGHED_DISPERSION, dispersion);
        }
        return 1 / (1 + Math.max(0, dispersion) * Math.max(0, mean));
    }

    /**
     * The weekdays the shop does not trade on: of the latest {@link #CLOSED_LOOKBACK} such weekdays
     * since the first sale, at least {@link #CLOSED_MIN} were seen and none was open.
     */
    public static boolean[] closedWeekdays(LocalDate from, LocalDate to, Set<LocalDate> open, LocalDate firstSale) {
        boolean[] closed = new boolean[7];
        if (from == null || to == null || open == null || open.isEmpty()) {
            return closed;
        }
        LocalDate start = firstSale != null && firstSale.isAfter(from) ? firstSale : from;
        int[] seen = new int[7];
        boolean[] opened = new boolean[7];
        for (LocalDate day = to; !day.isBefore(start); day = day.minusDays(1)) {
            int w = day.getDayOfWeek().getValue() - 1;
            if (seen[w] >= CLOSED_LOOKBACK) {
                if (Arrays.stream(seen).allMatch(s -> s >= CLOSED_LOOKBACK)) {
                    break;
                }
                continue;
            }
            seen[w]++;
            opened[w] |= open.contains(day);
        }
        int count = 0;
        for (int w = 0; w < 7; w++) {
            closed[w] = seen[w] >= CLOSED_MIN && !opened[w];
            count += closed[w] ? 1 : 0;
        }
        return count == 7 ? new boolean[7] : closed;
    }

    /** Fits every series of the history; the forecasts come in the order of the series. */
    public static Map<UUID, ArticleForecast> fit(History history) {
        if (history == null || history.series() == null || history.series().isEmpty()
                || history.from() == null || history.to() == null) {
            return new LinkedHashMap<>();
        }
        return new Fit(history).run();
    }

    // ==================== the fit ====================

    /** Observed and expected units, the days behind them, and the years they came from. */
    private static final class Sums {
        double observed;
        double expected;
        int days;
        int years;
        int lastYear = Integer.MIN_VALUE;
        int lastIndex = -1;
        double lastObserved;
        double lastExpected;
        int lastDays;

        void add(double y, double mu) {
            observed += y;
            expected += mu;
            days++;
        }

        void add(double y, double mu, int year, int index) {
            add(y, mu);
            if (year != lastYear) {
                years++;
                lastYear = year;
                lastObserved = 0;
                lastExpected = 0;
                lastDays = 0;
            }
            lastObserved += y;
            lastExpected += mu;
            lastDays++;
            lastIndex = index;
        }

        void add(Sums other) {
            observed += other.observed;
            expected += other.expected;
            days += other.days;
        }

        /** Observed over expected, shrunk toward {@code parent} with {@code prior} expected units. */
        double ratio(double parent, double prior) {
            return bounded((observed + prior * parent) / (expected + prior));
        }
    }

    /** A factor and where it comes from. */
    private record Reading(double factor, String source) {}

    /** The weather sums of a quasi-Poisson step: score and information over (1, x). */
    private static final class WeatherSums {
        final double[] score = new double[Weather.FEATURES + 1];
        final double[][] info = new double[Weather.FEATURES + 1][Weather.FEATURES + 1];
        double units;
        int days;
        int runs;
        int articles;

        void add(WeatherSums other) {
            for (int j = 0; j <= Weather.FEATURES; j++) {
                score[j] += other.score[j];
                for (int k = 0; k <= Weather.FEATURES; k++) {
                    info[j][k] += other.info[j][k];
                }
            }
            units += other.units;
            days += other.days;
            runs += other.runs;
            articles += other.days > 0 ? 1 : 0;
        }
    }

    /** One article during the fit. */
    private static final class Article {
        final Series series;
        final UUID id;
        final String groupKey;
        final double[] y;
        final boolean[] counted;
        final boolean[] use;
        final boolean[] eventDay;
        final double[] season;
        final double[] hol;
        final double[] rule;
        final double[] wx;
        double[] mu;
        int ownStart;
        int importFrom = -1;
        int importTo = -1;
        int observed;
        int seen;
        int censored;
        int partial;
        int negative;
        double sold;
        boolean anySale;
        boolean dormant;
        boolean sleeping;
        YearlySeason.Curve curve;
        Intermittent.Classification classification;
        Intermittent.Fit croston;

        final double[] shapeObserved = new double[7];
        final double[] shapeExpected = new double[7];
        double[] shapePrior;
        double[] shape = new double[7];
        double levelSum;
        double levelDays;
        double rawLevel;
        double level;

        double sharedLevel;
        int sharedFrom;
        String sharedSource;
        double[] sharedShape;
        int shapeFrom;
        Double sharedHoliday;
        Double sharedPreHoliday;
        double priorLevel;
        double priorDays;
        String priorSource;

        final Sums holidaySums = new Sums();
        final Sums preHolidaySums = new Sums();
        final Map<String, Sums> holidayKeys = new HashMap<>();
        double holiday = 1;
        double preHoliday = 1;
        double groupHoliday = 1;
        double groupPreHoliday = 1;
        final Map<String, ArticleForecast.HolidayEffect> holidayEffects = new LinkedHashMap<>();

        final Map<String, List<DayRule>> ruleKeys = new LinkedHashMap<>();
        final Map<String, boolean[]> ruleMasks = new HashMap<>();
        final Map<String, Sums> ruleSums = new HashMap<>();
        final List<ArticleForecast.RuleEffect> ruleEffects = new ArrayList<>();

        WeatherSums weather = new WeatherSums();
        final double[] coefficients = new double[Weather.FEATURES];
        String weatherSource;

        double dispersion;
        double levelVariance;
        double missed;
        ArticleForecast.EventEffect event;
        ArticleForecast.SameDayLevel sameDay;
        final List<List<ArticleForecast.SameDayLevel.Analog>> analogs = new ArrayList<>();
        final List<double[]> analogExpected = new ArrayList<>();

        Article(Series series, int n) {
            this.series = series;
            this.id = series.articleId();
            this.groupKey = groupKey(series.weighted(), series.group());
            y = new double[n];
            counted = new boolean[n];
            use = new boolean[n];
            eventDay = new boolean[n];
            season = new double[n];
            hol = new double[n];
            rule = new double[n];
            wx = new double[n];
            mu = new double[n];
            Arrays.fill(season, 1);
            Arrays.fill(hol, 1);
            Arrays.fill(rule, 1);
            Arrays.fill(wx, 1);
        }

        boolean weighted() {
            return series.weighted();
        }

        boolean sparse() {
            return croston != null;
        }

        /** Everything but the level, the weekday and the holiday on day {@code i}. */
        double others(int i) {
            return season[i] * rule[i] * wx[i];
        }
    }

    private static String groupKey(boolean weighted, String group) {
        return (weighted ? "kg|" : "pcs|") + (group == null ? "" : group.trim());
    }

    private static double bounded(double factor) {
        return Double.isFinite(factor) ? Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor)) : 1;
    }

    /** One fit of one history. */
    private static final class Fit {
        final History h;
        final int n;
        final LocalDate[] date;
        final int[] dow;
        final boolean[] open;
        final BulgarianCalendar.Kind[] kind;
        final String[] key;
        final int[] keyYear;
        final Weather.Point[] point;
        final double[] levelWeight;
        final double[] shapeWeight;
        final boolean[] closed;
        final boolean closedOnHolidays;
        final Map<String, Boolean> keyClosed = new HashMap<>();
        final int ownIndex;
        final boolean weatherKnown;
        final SharedPriors shared;
        final List<DayRule> rules = new ArrayList<>();
        final List<boolean[]> masks = new ArrayList<>();
        final List<Article> articles = new ArrayList<>();
        final Map<String, double[]> groupShapes = new HashMap<>();
        double[] shopShape;

        Fit(History h) {
            this.h = h;
            n = h.length();
            date = new LocalDate[n];
            dow = new int[n];
            open = new boolean[n];
            kind = new BulgarianCalendar.Kind[n];
            key = new String[n];
            keyYear = new int[n];
            point = new Weather.Point[n];
            levelWeight = new double[n];
            shapeWeight = new double[n];
            shared = h.shared() == null ? SharedPriors.NONE : h.shared();
            boolean[] shut = h.week() != null ? h.week().closed()
                    : closedWeekdays(h.from(), h.to(), h.openDays(), h.firstSale());
            boolean all = true;
            for (boolean c : shut) {
                all &= c;
            }
            closed = all ? new boolean[7] : shut;
            Predicate<LocalDate> openWeekday = d -> !closed[d.getDayOfWeek().getValue() - 1];
            BulgarianCalendar calendar = h.calendar();
            int weatherDays = 0;
            for (int i = 0; i < n; i++) {
                LocalDate d = h.from().plusDays(i);
                date[i] = d;
                dow[i] = d.getDayOfWeek().getValue() - 1;
                // Without any known open day every day counts as open.
                open[i] = h.openDays() == null || h.openDays().isEmpty() || h.openDays().contains(d);
                kind[i] = calendar == null ? BulgarianCalendar.Kind.NORMAL : calendar.kind(d, openWeekday);
                if (kind[i] != BulgarianCalendar.Kind.NORMAL) {
                    BulgarianCalendar.HolidayKey k = kind[i] == BulgarianCalendar.Kind.HOLIDAY
                            ? calendar.holidayKey(d) : calendar.holidayKey(calendar.holidayAfter(d, openWeekday));
                    if (k != null) {
                        key[i] = k.key();
                        keyYear[i] = k.year();
                    }
                }
                point[i] = h.weather() == null ? null : h.weather().observed(d);
                weatherDays += point[i] == null ? 0 : 1;
                levelWeight[i] = Math.pow(0.5, (n - 1 - i) / LEVEL_HALF_LIFE);
                shapeWeight[i] = Math.pow(0.5, (n - 1 - i) / SHAPE_HALF_LIFE);
            }
            weatherKnown = weatherDays >= WEATHER_MIN_DAYS;
            closedOnHolidays = holidayClosings();
            ownIndex = h.imports() == null || h.imports().ownFrom() == null ? 0 : index(h.imports().ownFrom());
            if (h.rules() != null) {
                for (DayRule r : h.rules()) {
                    if (r == null) {
                        continue;
                    }
                    boolean[] mask = new boolean[n];
                    for (int i = 0; i < n; i++) {
                        mask[i] = r.matches(date[i], calendar);
                    }
                    rules.add(r);
                    masks.add(mask);
                }
            }
        }

        /** The day's index, clamped to {@code 0..n}. */
        int index(LocalDate day) {
            return (int) Math.max(0, Math.min(n, ChronoUnit.DAYS.between(h.from(), day)));
        }

        /**
         * Whether the shop mostly does not trade on holidays; also notes the holidays it did not
         * trade on at their latest occurrence.
         */
        private boolean holidayClosings() {
            int first = 0;
            while (first < n && !open[first]) {
                first++;
            }
            int holidays = 0;
            int shut = 0;
            Map<String, int[]> latest = new HashMap<>();
            for (int i = first; i < n; i++) {
                if (kind[i] != BulgarianCalendar.Kind.HOLIDAY || closed[dow[i]]) {
                    continue;
                }
                holidays++;
                shut += open[i] ? 0 : 1;
                if (key[i] != null) {
                    int[] seen = latest.get(key[i]);
                    if (seen == null || keyYear[i] != seen[0]) {
                        seen = new int[] {keyYear[i], 0, 0};
                        latest.put(key[i], seen);
                    }
                    seen[1]++;
                    seen[2] += open[i] ? 0 : 1;
                }
            }
            latest.forEach((k, seen) -> keyClosed.put(k, seen[1] > 0 && seen[2] == seen[1]));
            return holidays >= 2 && shut * 2 > holidays;
        }

        Map<UUID, ArticleForecast> run() {
            for (Series s : h.series()) {
                if (s != null && s.articleId() != null) {
                    articles.add(prepare(s));
                }
            }
            season();
            for (Article a : articles) {
                classify(a);
            }
            for (int round = 0; round < ROUNDS; round++) {
                base();
                holidays();
                rules();
                weather();
            }
            base();
            for (Article a : articles) {
                expect(a);
            }
            for (Article a : articles) {
                event(a);
                spread(a);
            }
            sameDays();
            Map<UUID, ArticleForecast> result = new LinkedHashMap<>();
            for (Article a : articles) {
                result.put(a.id, forecast(a));
            }
            return result;
        }

        // ---------- data ----------

        private Article prepare(Series s) {
            Article a = new Article(s, n);
            int firstSeen = s.firstSeen() == null ? 0 : index(s.firstSeen());
            Imports.Span span = h.imports() == null || h.imports().spans() == null
                    ? null : h.imports().spans().get(a.id);
            if (span != null && span.from() != null && span.to() != null) {
                a.importFrom = index(span.from());
                a.importTo = Math.min(ownIndex, index(span.to().plusDays(1)));
            }
            a.ownStart = Math.max(ownIndex, firstSeen);
            a.seen = Math.max(0, n - a.ownStart);
            for (int i = 0; i < n; i++) {
                boolean own = i >= a.ownStart;
                a.counted[i] = own || (i >= a.importFrom && i < a.importTo);
                if (!a.counted[i]) {
                    continue;
                }
                a.y[i] = s.value(i);
                boolean censored = s.censored(i);
                a.use[i] = open[i] && !censored;
                if (own && open[i]) {
                    a.censored += censored ? 1 : 0;
                    DemandDays.Flag flag = s.flag(i);
                    a.partial += flag == DemandDays.Flag.PARTIAL ? 1 : 0;
                    a.negative += flag == DemandDays.Flag.NEGATIVE ? 1 : 0;
                }
                if (a.use[i]) {
                    a.anySale |= a.y[i] > 0;
                    if (own) {
                        a.observed++;
                        a.sold += a.y[i];
                    }
                }
            }
            boolean ownSale = a.sold > 0;
            a.sleeping = !ownSale && !a.anySale && s.outOfStock() && a.observed < NEW_DAYS;
            a.dormant = !ownSale && !a.sleeping && a.observed >= NEW_DAYS;

            // The other shops' prior: by barcode first, else by category.
            SharedPriors.Prior byArticle = usable(shared.article(a.id));
            SharedPriors.Prior byGroup = usable(shared.group(s.group(), s.weighted()));
            SharedPriors.Prior levelPrior = byArticle != null && byArticle.rate() > 0 ? byArticle
                    : byGroup != null && byGroup.rate() > 0 ? byGroup : null;
            if (levelPrior != null) {
                a.sharedLevel = levelPrior.rate();
                a.sharedFrom = levelPrior.installations();
                a.sharedSource = levelPrior == byArticle ? SHARED_ARTICLE : SHARED_GROUP;
            }
            for (SharedPriors.Prior prior : new SharedPriors.Prior[] {byArticle, byGroup}) {
                if (prior != null && prior.hasShape() && a.shapeFrom == 0) {
                    a.shapeFrom = prior.installations();
                    a.sharedShape = prior.weekday() == null ? null : normalised(prior.weekday().clone());
                    a.sharedHoliday = prior.holiday();
                    a.sharedPreHoliday = prior.preHoliday();
                }
            }

            // The rules that reach the article, by key.
            for (int r = 0; r < rules.size(); r++) {
                DayRule rule = rules.get(r);
                if (!rule.appliesTo(a.id, s.group())) {
                    continue;
                }
                a.ruleKeys.computeIfAbsent(rule.key(), k -> new ArrayList<>()).add(rule);
                boolean[] mask = a.ruleMasks.computeIfAbsent(rule.key(), k -> new boolean[n]);
                boolean[] days = masks.get(r);
                for (int i = 0; i < n; i++) {
                    mask[i] |= days[i];
                }
            }
            return a;
        }

        private static SharedPriors.Prior usable(SharedPriors.Prior prior) {
            return prior != null && prior.installations() >= DemandShare.MIN_INSTALLATIONS ? prior : null;
        }

        /** The yearly curve: own from two years of data, else the group's or the shop's, else the yearly effects'. */
        private void season() {
            Map<UUID, YearlySeason.Curve> curves = Map.of();
            if (YearlySeason.spansTwoYears(h.from(), n)) {
                List<YearlySeason.Input> inputs = new ArrayList<>();
                for (Article a : articles) {
                    double[] values = new double[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = a.use[i] ? a.y[i] : Double.NaN;
                    }
                    inputs.add(new YearlySeason.Input(a.id, a.groupKey, SHOP, values));
                }
                curves = YearlySeason.fit(h.from(), inputs, ownIndex);
            }
            for (Article a : articles) {
                YearlySeason.Curve curve = curves.get(a.id);
                if (curve == null && yearly(a) != null) {
                    curve = yearly(a).season();
                }
                a.curve = curve;
                if (curve != null) {
                    for (int i = 0; i < n; i++) {
                        a.season[i] = curve.factor(date[i]);
                    }
                }
            }
        }

        private ArticleForecast.CalendarEffects yearly(Article a) {
            return h.yearly() == null ? null : h.yearly().get(a.id);
        }

        /** The demand class, and the SBA/TSB rate of a sparse seller. */
        private void classify(Article a) {
            double[] values = new double[n];
            int m = 0;
            for (int i = 0; i < n; i++) {
                if (a.use[i]) {
                    values[m++] = a.y[i];
                }
            }
            double[] used = Arrays.copyOf(values, m);
            a.classification = Intermittent.classify(used);
            if (Intermittent.applies(a.classification)) {
                a.croston = Intermittent.fit(used);
            }
        }

        private boolean ordinary(Article a, int i) {
            return a.use[i] && kind[i] == BulgarianCalendar.Kind.NORMAL && !a.eventDay[i] && !closed[dow[i]];
        }

        // ---------- level and weekdays ----------

        /** Weekday factors (shrunk toward the group and the shop), priors and levels of every article. */
        private void base() {
            double[] shopSums = new double[14];
            Map<String, double[]> groupSums = new HashMap<>();
            for (Article a : articles) {
                shapeSums(a);
                double[] g = groupSums.computeIfAbsent(a.groupKey, k -> new double[14]);
                for (int d = 0; d < 7; d++) {
                    shopSums[d] += a.shapeObserved[d];
                    shopSums[7 + d] += a.shapeExpected[d];
                    g[d] += a.shapeObserved[d];
                    g[7 + d] += a.shapeExpected[d];
                }
            }
            double[] flat = normalised(new double[] {1, 1, 1, 1, 1, 1, 1});
            shopShape = shrunkShape(shopSums, flat, WEEKDAY_PRIOR_UNITS);
            groupShapes.clear();
            groupSums.forEach((k, sums) -> groupShapes.put(k, shrunkShape(sums, shopShape, WEEKDAY_PRIOR_UNITS)));
            for (Article a : articles) {
                a.shapePrior = a.sharedShape != null ? a.sharedShape : groupShapes.get(a.groupKey);
                shape(a);
            }
            priors();
            for (Article a : articles) {
                level(a);
            }
        }

        private void shapeSums(Article a) {
            Arrays.fill(a.shapeObserved, 0);
            double[] weights = new double[7];
            double sum = 0;
            double days = 0;
            for (int i = 0; i < n; i++) {
                double g = a.others(i);
                if (!ordinary(a, i) || g <= 0) {
                    continue;
                }
                double v = a.y[i] / g;
                a.shapeObserved[dow[i]] += shapeWeight[i] * v;
                weights[dow[i]] += shapeWeight[i];
                sum += shapeWeight[i] * v;
                days += shapeWeight[i];
            }
            double mean = days > 0 ? sum / days : 0;
            for (int d = 0; d < 7; d++) {
                a.shapeExpected[d] = mean * weights[d];
            }
        }

        private double[] shrunkShape(double[] sums, double[] parent, double prior) {
            double[] shape = new double[7];
            for (int d = 0; d < 7; d++) {
                shape[d] = (sums[d] + prior * parent[d]) / (sums[7 + d] + prior);
            }
            return normalised(shape);
        }

        /** The article's weekday factors and its level without a prior. */
        private void shape(Article a) {
            double[] sums = new double[14];
            System.arraycopy(a.shapeObserved, 0, sums, 0, 7);
            System.arraycopy(a.shapeExpected, 0, sums, 7, 7);
            double prior = WEEKDAY_PRIOR_UNITS * (a.sparse() ? SPARSE_SHAPE_PRIOR : 1);
            a.shape = shrunkShape(sums, a.shapePrior, prior);
            a.levelSum = 0;
            a.levelDays = 0;
            for (int i = 0; i < n; i++) {
                double g = a.others(i);
                if (!ordinary(a, i) || g <= 0) {
                    continue;
                }
                a.levelSum += levelWeight[i] * a.y[i] / g;
                a.levelDays += levelWeight[i] * a.shape[dow[i]];
            }
            a.rawLevel = a.sparse() ? a.croston.rate() : a.levelDays > 0 ? a.levelSum / a.levelDays : 0;
        }

        /** Weekday factors with a mean of 1 over the open weekdays, 0 on the closed ones. */
        private double[] normalised(double[] shape) {
            double sum = 0;
            int days = 0;
            for (int d = 0; d < 7; d++) {
                if (!closed[d] && shape[d] > 0 && Double.isFinite(shape[d])) {
                    sum += shape[d];
                    days++;
                }
            }
            for (int d = 0; d < 7; d++) {
                shape[d] = closed[d] ? 0 : days == 0 || sum <= 0 ? 1 : Math.max(0, shape[d]) / (sum / days);
            }
            return shape;
        }

        /** The start of a new article: the other shops', else the median level of its group or the shop. */
        private void priors() {
            Map<String, List<Double>> groups = new HashMap<>();
            Map<Boolean, List<Double>> shops = new HashMap<>();
            for (Article a : articles) {
                if (a.observed >= PRIOR_FADE_DAYS && a.rawLevel > 0) {
                    groups.computeIfAbsent(a.groupKey, k -> new ArrayList<>()).add(a.rawLevel);
                    shops.computeIfAbsent(a.weighted(), k -> new ArrayList<>()).add(a.rawLevel);
                }
            }
            for (Article a : articles) {
                boolean grouped = a.series.group() != null && !a.series.group().isBlank();
                double group = grouped ? median(groups.get(a.groupKey)) : 0;
                double shop = median(shops.get(a.weighted()));
                if (a.sharedLevel > 0) {
                    a.priorLevel = a.sharedLevel;
                    a.priorSource = a.sharedSource;
                } else if (group > 0) {
                    a.priorLevel = group;
                    a.priorSource = GROUP;
                } else if (shop > 0) {
                    a.priorLevel = shop;
                    a.priorSource = SHOP;
                } else {
                    a.priorLevel = 0;
                    a.priorSource = null;
                }
                a.priorDays = a.priorLevel > 0 && a.observed < PRIOR_FADE_DAYS
                        ? PRIOR_DAYS * (1 - a.observed / PRIOR_FADE_DAYS) : 0;
            }
        }

        private void level(Article a) {
            if (a.dormant) {
                a.level = 0;
            } else if (a.sparse()) {
                a.level = a.rawLevel;
            } else {
                double days = a.levelDays + a.priorDays;
                a.level = days > 0 ? (a.levelSum + a.priorDays * a.priorLevel) / days : 0;
            }
        }

        /** The model without holidays on day {@code i}. */
        private double plain(Article a, int i) {
            return a.level * a.shape[dow[i]] * a.others(i);
        }

        // ---------- holidays ----------

        private void holidays() {
            Sums shopHoliday = new Sums();
            Sums shopPre = new Sums();
            Map<String, Sums> groupHoliday = new HashMap<>();
            Map<String, Sums> groupPre = new HashMap<>();
            Map<String, Sums> shopKeys = new HashMap<>();
            Map<String, Sums> groupKeys = new HashMap<>();
            for (Article a : articles) {
                a.holidaySums.observed = a.holidaySums.expected = 0;
                a.holidaySums.days = 0;
                a.preHolidaySums.observed = a.preHolidaySums.expected = 0;
                a.preHolidaySums.days = 0;
                a.holidayKeys.clear();
                for (int i = 0; i < n; i++) {
                    if (!a.use[i] || a.eventDay[i] || kind[i] == BulgarianCalendar.Kind.NORMAL) {
                        continue;
                    }
                    double m = plain(a, i);
                    if (m <= 0) {
                        continue;
                    }
                    boolean isHoliday = kind[i] == BulgarianCalendar.Kind.HOLIDAY;
                    (isHoliday ? a.holidaySums : a.preHolidaySums).add(a.y[i], m);
                    if (key[i] != null) {
                        a.holidayKeys.computeIfAbsent((isHoliday ? "H|" : "P|") + key[i], k -> new Sums())
                                .add(a.y[i], m, keyYear[i], i);
                    }
                }
                shopHoliday.add(a.holidaySums);
                shopPre.add(a.preHolidaySums);
                groupHoliday.computeIfAbsent(a.groupKey, k -> new Sums()).add(a.holidaySums);
                groupPre.computeIfAbsent(a.groupKey, k -> new Sums()).add(a.preHolidaySums);
                a.holidayKeys.forEach((k, sums) -> {
                    shopKeys.computeIfAbsent(k, x -> new Sums()).add(sums);
                    groupKeys.computeIfAbsent(a.groupKey + "#" + k, x -> new Sums()).add(sums);
                });
            }
            double shopHolidayFactor = shopHoliday.ratio(1, HOLIDAY_PRIOR_UNITS);
            double shopPreFactor = shopPre.ratio(1, HOLIDAY_PRIOR_UNITS);
            List<String> keys = new ArrayList<>();
            if (h.calendar() != null) {
                for (String k : BulgarianCalendar.HOLIDAY_NAMES.keySet()) {
                    if (!BulgarianCalendar.MOVED.equals(k) || shopKeys.containsKey("H|" + k)
                            || shopKeys.containsKey("P|" + k)) {
                        keys.add(k);
                    }
                }
            }
            for (Article a : articles) {
                double groupH = groupHoliday.get(a.groupKey).ratio(shopHolidayFactor, HOLIDAY_PRIOR_UNITS);
                double groupP = groupPre.get(a.groupKey).ratio(shopPreFactor, HOLIDAY_PRIOR_UNITS);
                a.groupHoliday = a.sharedHoliday != null ? a.sharedHoliday : groupH;
                a.groupPreHoliday = a.sharedPreHoliday != null ? a.sharedPreHoliday : groupP;
                a.holiday = a.holidaySums.ratio(a.groupHoliday, HOLIDAY_PRIOR_UNITS);
                a.preHoliday = a.preHolidaySums.ratio(a.groupPreHoliday, HOLIDAY_PRIOR_UNITS);
                a.holidayEffects.clear();
                for (String k : keys) {
                    Reading holidayPart = keyFactor(a, "H|" + k, shopKeys, groupKeys, shopHolidayFactor, a.holiday);
                    Reading prePart = keyFactor(a, "P|" + k, shopKeys, groupKeys, shopPreFactor, a.preHoliday);
                    double holidayValue = holidayPart.factor();
                    String holidaySource = holidayPart.source();
                    if (Boolean.TRUE.equals(keyClosed.get(k))) {
                        holidayValue = 0;
                        holidaySource = SHOP;
                    }
                    Sums own = a.holidayKeys.get("H|" + k);
                    Sums ownPre = a.holidayKeys.get("P|" + k);
                    a.holidayEffects.put(k, new ArticleForecast.HolidayEffect(k,
                            BulgarianCalendar.HOLIDAY_NAMES.get(k), holidayValue, prePart.factor(),
                            own == null ? 0 : own.years, ownPre == null ? 0 : ownPre.years,
                            holidaySource, prePart.source(), lastRatio(own), lastRatio(ownPre),
                            own == null ? 0 : own.lastDays, ownPre == null ? 0 : ownPre.lastDays,
                            own == null ? 0 : own.days, ownPre == null ? 0 : ownPre.days));
                }
                holidayFactors(a);
            }
        }

        /**
         * The factor of one holiday (or the day before it) and its source: the article's own
         * reading (several years, or last year alone), else its group's, else the shop's, else the
         * article's general factor.
         */
        private Reading keyFactor(Article a, String k, Map<String, Sums> shopKeys, Map<String, Sums> groupKeys,
                                   double shopKind, double general) {
            Sums shop = shopKeys.get(k);
            Sums group = groupKeys.get(a.groupKey + "#" + k);
            Sums own = a.holidayKeys.get(k);
            double shopFactor = shop == null ? shopKind : shop.ratio(shopKind, HOLIDAY_PRIOR_UNITS);
            double groupFactor = group == null ? shopFactor : group.ratio(shopFactor, HOLIDAY_PRIOR_UNITS);
            if (own != null && own.days > 0) {
                boolean lastYear = own.years == 1 && own.lastIndex >= n - LAST_YEAR_DAYS;
                return new Reading(own.ratio(groupFactor, HOLIDAY_PRIOR_UNITS), lastYear ? LAST_YEAR : OWN);
            }
            if (group != null && group.days > 0) {
                return new Reading(groupFactor, GROUP);
            }
            if (shop != null && shop.days > 0) {
                return new Reading(shopFactor, SHOP);
            }
            return new Reading(general, null);
        }

        private static Double lastRatio(Sums sums) {
            return sums == null || sums.lastExpected <= 0 ? null : sums.lastObserved / sums.lastExpected;
        }

        /** The holiday factor of every day, taken from the yearly effects when they saw more holidays. */
        private void holidayFactors(Article a) {
            ArticleForecast.CalendarEffects year = yearly(a);
            boolean yearly = year != null && year.holidayDays() + year.preHolidayDays()
                    > a.holidaySums.days + a.preHolidaySums.days;
            for (int i = 0; i < n; i++) {
                if (kind[i] == BulgarianCalendar.Kind.NORMAL) {
                    a.hol[i] = 1;
                } else if (yearly) {
                    a.hol[i] = year.holidayFactor(date[i], true);
                } else {
                    a.hol[i] = ownHoliday(a, i);
                }
            }
        }

        private double ownHoliday(Article a, int i) {
            boolean isHoliday = kind[i] == BulgarianCalendar.Kind.HOLIDAY;
            if (isHoliday && closedOnHolidays) {
                return 0;
            }
            ArticleForecast.HolidayEffect effect = key[i] == null ? null : a.holidayEffects.get(key[i]);
            if (effect != null) {
                String source = isHoliday ? effect.holidaySource() : effect.preHolidaySource();
                if (source != null) {
                    return isHoliday ? effect.holiday() : effect.preHoliday();
                }
            }
            return isHoliday ? a.holiday : a.preHoliday;
        }

        // ---------- rules ----------

        private void rules() {
            Map<String, Sums> shopSums = new HashMap<>();
            Map<String, Sums> groupSums = new HashMap<>();
            for (Article a : articles) {
                a.ruleSums.clear();
                for (Map.Entry<String, boolean[]> entry : a.ruleMasks.entrySet()) {
                    Sums sums = new Sums();
                    boolean[] mask = entry.getValue();
                    for (int i = 0; i < n; i++) {
                        if (!mask[i] || !a.use[i] || a.eventDay[i]) {
                            continue;
                        }
                        double m = a.level * a.shape[dow[i]] * a.season[i] * a.hol[i] * a.wx[i];
                        if (m > 0) {
                            sums.add(a.y[i], m);
                        }
                    }
                    a.ruleSums.put(entry.getKey(), sums);
                    shopSums.computeIfAbsent(entry.getKey(), k -> new Sums()).add(sums);
                    groupSums.computeIfAbsent(a.groupKey + "#" + entry.getKey(), k -> new Sums()).add(sums);
                }
            }
            for (Article a : articles) {
                a.ruleEffects.clear();
                Arrays.fill(a.rule, 1);
                ArticleForecast.CalendarEffects year = yearly(a);
                for (Map.Entry<String, List<DayRule>> entry : a.ruleKeys.entrySet()) {
                    String k = entry.getKey();
                    List<DayRule> list = entry.getValue();
                    DayRule first = list.get(0);
                    Sums own = a.ruleSums.get(k);
                    String name = first.name() == null || first.name().isBlank() ? k : first.name();
                    ArticleForecast.RuleEffect effect;
                    if (!first.learn()) {
                        effect = new ArticleForecast.RuleEffect(k, name, true, first.factor(), own.days,
                                first.factor(), list);
                    } else {
                        double shopFactor = shopSums.get(k).ratio(1, RULE_PRIOR_UNITS);
                        double groupFactor = groupSums.get(a.groupKey + "#" + k).ratio(shopFactor, RULE_PRIOR_UNITS);
                        double factor = own.days >= RULE_OWN_DAYS ? own.ratio(groupFactor, RULE_PRIOR_UNITS) : groupFactor;
                        effect = new ArticleForecast.RuleEffect(k, name, false, factor, own.days, groupFactor, list);
                        ArticleForecast.RuleEffect longer = year == null ? null : ruleOf(year, k);
                        if (longer != null && !longer.fixed() && longer.days() > own.days) {
                            effect = new ArticleForecast.RuleEffect(k, name, false, longer.factor(), longer.days(),
                                    longer.groupFactor(), list);
                        }
                    }
                    a.ruleEffects.add(effect);
                    boolean[] mask = a.ruleMasks.get(k);
                    for (int i = 0; i < n; i++) {
                        if (mask[i]) {
                            a.rule[i] *= effect.factor();
                        }
                    }
                }
            }
        }

        private static ArticleForecast.RuleEffect ruleOf(ArticleForecast.CalendarEffects effects, String k) {
            for (ArticleForecast.RuleEffect effect : effects.ruleEffects()) {
                if (effect.key().equals(k)) {
                    return effect;
                }
            }
            return null;
        }

        // ---------- weather ----------

        private void weather() {
            if (!weatherKnown) {
                return;
            }
            WeatherSums shop = new WeatherSums();
            Map<String, WeatherSums> groups = new HashMap<>();
            for (Article a : articles) {
                a.weather = new WeatherSums();
                double d = a.weighted() ? WEATHER_WEIGHED_DISPERSION : WEATHER_DISPERSION;
                for (int i = 0; i < n; i++) {
                    if (!a.use[i] || a.eventDay[i] || point[i] == null) {
                        continue;
                    }
                    double m = a.level * a.shape[dow[i]] * a.season[i] * a.hol[i] * a.rule[i];
                    if (m <= 0) {
                        continue;
                    }
                    double[] x = features(point[i]);
                    double weight = a.weighted() ? m / d : m / (1 + d * m);
                    double residual = a.weighted() ? (a.y[i] - m) / d : (a.y[i] - m) / (1 + d * m);
                    for (int j = 0; j < x.length; j++) {
                        a.weather.score[j] += residual * x[j];
                        for (int k = 0; k < x.length; k++) {
                            a.weather.info[j][k] += weight * x[j] * x[k];
                        }
                    }
                    a.weather.units += weight;
                    a.weather.days++;
                    a.weather.runs += point[i].rebound() > 0 ? 1 : 0;
                }
                shop.add(a.weather);
                groups.computeIfAbsent(a.groupKey, k -> new WeatherSums()).add(a.weather);
            }
            double[] shopStep = step(shop, new double[Weather.FEATURES + 1]);
            Map<String, double[]> groupSteps = new HashMap<>();
            groups.forEach((k, sums) -> groupSteps.put(k, step(sums, shopStep)));
            for (Article a : articles) {
                WeatherSums group = groups.get(a.groupKey);
                double[] coefficients;
                if (a.weather.days >= WEATHER_OWN_DAYS && a.weather.units >= WEATHER_OWN_INFO) {
                    coefficients = step(a.weather, groupSteps.get(a.groupKey));
                    a.weatherSource = OWN;
                } else if (group.articles >= 2 && group.units >= WEATHER_OWN_INFO) {
                    coefficients = groupSteps.get(a.groupKey);
                    a.weatherSource = GROUP;
                } else {
                    coefficients = shopStep;
                    a.weatherSource = SHOP;
                }
                for (int f = 0; f < Weather.FEATURES; f++) {
                    double bound = Math.log(ArticleForecast.WeatherEffect.CAP) / Math.abs(WEATHER_REFERENCE[f]);
                    a.coefficients[f] = Math.max(-bound, Math.min(bound, coefficients[f + 1]));
                }
                for (int i = 0; i < n; i++) {
                    a.wx[i] = point[i] == null ? 1 : weatherFactor(a.coefficients, point[i]);
                }
            }
        }

        /** (1, x) of a measured day. */
        private static double[] features(Weather.Point p) {
            double[] x = p.x();
            double[] out = new double[x.length + 1];
            out[0] = 1;
            System.arraycopy(x, 0, out, 1, x.length);
            return out;
        }

        private static double weatherFactor(double[] coefficients, Weather.Point p) {
            double[] x = p.x();
            double sum = 0;
            for (int f = 0; f < Weather.FEATURES; f++) {
                sum += coefficients[f] * x[f];
            }
            return ArticleForecast.WeatherEffect.cap(Math.exp(sum));
        }

        /**
         * One Newton step from no effect with a normal prior centred on {@code parent}:
         * {@code (I + Λ) θ = U + Λ·parent}. The intercept is left almost free.
         */
        private static double[] step(WeatherSums sums, double[] parent) {
            int m = Weather.FEATURES + 1;
            double[][] a = new double[m][m + 1];
            for (int j = 0; j < m; j++) {
                double lambda = j == 0 ? 1e-3 : WEATHER_PRIOR_INFO / (WEATHER_REFERENCE[j - 1] * WEATHER_REFERENCE[j - 1]);
                for (int k = 0; k < m; k++) {
                    a[j][k] = sums.info[j][k];
                }
                a[j][j] += lambda;
                a[j][m] = sums.score[j] + lambda * parent[j];
            }
            return solve(a, m);
        }

        /** Gaussian elimination with partial pivoting of an augmented {@code m × (m+1)} system. */
        private static double[] solve(double[][] a, int m) {
            for (int c = 0; c < m; c++) {
                int pivot = c;
                for (int r = c + 1; r < m; r++) {
                    if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
                        pivot = r;
                    }
                }
                double[] t = a[c];
                a[c] = a[pivot];
                a[pivot] = t;
                if (Math.abs(a[c][c]) < 1e-12) {
                    continue;
                }
                for (int r = c + 1; r < m; r++) {
                    double f = a[r][c] / a[c][c];
                    for (int k = c; k <= m; k++) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
            double[] x = new double[m];
            for (int r = m - 1; r >= 0; r--) {
                double s = a[r][m];
                for (int k = r + 1; k < m; k++) {
                    s -= a[r][k] * x[k];
                }
                x[r] = Math.abs(a[r][r]) < 1e-12 ? 0 : s / a[r][r];
            }
            return x;
        }

        // ---------- expectation, event, spread ----------

        /** What the model expected on each counted open day, before event and learned corrections. */
        private void expect(Article a) {
            for (int i = 0; i < n; i++) {
                a.mu[i] = a.counted[i] && open[i] ? a.level * a.shape[dow[i]] * a.hol[i] * a.others(i) : 0;
            }
        }

        /**
         * A run of the latest open days that sold far from the model: the run with the smallest tail
         * probability among those that pass the ratio, size and tail gates. Its days are then left
         * out of the level and the weekday factors.
         */
        private void event(Article a) {
            if (a.sparse() || a.level <= 0 || a.dormant || a.observed < SAME_DAY_OWN_DAYS) {
                return;
            }
            double dispersion = dispersionOf(a);
            double sold = 0;
            double expected = 0;
            double variance = 0;
            int days = 0;
            int best = -1;
            double bestTail = 1;
            double bestSold = 0;
            double bestExpected = 0;
            int lastUsed = -1;
            int earliest = Math.max(a.ownStart, n - 2 * EVENT_MAX_DAYS);
            for (int i = n - 1; i >= earliest && days < EVENT_MAX_DAYS; i--) {
                if (!a.use[i] || a.mu[i] <= 0) {
                    continue;
                }
                if (lastUsed < 0) {
                    lastUsed = i;
                    if (i < n - 1 - EVENT_RECENT_DAYS) {
                        return;
                    }
                }
                sold += a.y[i];
                expected += a.mu[i];
                variance += a.weighted() ? dispersion * a.mu[i] : a.mu[i] + dispersion * a.mu[i] * a.mu[i];
                days++;
                HorizonDemand demand = new HorizonDemand(expected, variance, a.weighted());
                double units = a.weighted() ? 0 : EVENT_UNITS;
                double tail = 1;
                if (sold >= EVENT_RATIO * expected && sold - expected >= units) {
                    tail = 1 - demand.cdf(a.weighted() ? sold : sold - 1);
                } else if (sold * EVENT_RATIO <= expected && expected - sold >= units) {
                    tail = demand.cdf(sold);
                }
                if (tail <= EVENT_TAIL && tail < bestTail) {
                    bestTail = tail;
                    best = i;
                    bestSold = sold;
                    bestExpected = expected;
                }
            }
            if (best < 0) {
                return;
            }
            List<LocalDate> censoredDays = new ArrayList<>();
            int censoredCount = 0;
            for (int i = best; i < n; i++) {
                if (a.use[i] && a.mu[i] > 0) {
                    a.eventDay[i] = true;
                }
                if (a.counted[i] && open[i] && a.series.censored(i)) {
                    censoredCount++;
                    censoredDays.add(date[i]);
                }
            }
            double perDay = bestExpected / Math.max(1, countEventDays(a));
            double factor = Math.max(EVENT_MIN_FACTOR, Math.min(EVENT_MAX_FACTOR,
                    (bestSold + perDay) / (bestExpected + perDay)));
            a.event = new ArticleForecast.EventEffect(date[best], date[lastUsed], h.to(), bestSold, bestExpected,
                    factor, bestSold > bestExpected,
                    censoredCount <= EVENT_NAMED_DAYS ? List.copyOf(censoredDays) : List.of(), censoredCount);
            // The level and weekdays without the event's days.
            shapeSums(a);
            shape(a);
            level(a);
            expect(a);
        }

        private int countEventDays(Article a) {
            int days = 0;
            for (boolean e : a.eventDay) {
                days += e ? 1 : 0;
            }
            return days;
        }

        /** The dispersion of the latest days around the model, shrunk toward a default. */
        private double dispersionOf(Article a) {
            double numerator = 0;
            double denominator = 0;
            int days = 0;
            for (int i = Math.max(0, n - DISPERSION_DAYS); i < n; i++) {
                if (!a.use[i] || a.eventDay[i] || a.mu[i] <= 0) {
                    continue;
                }
                double e = a.y[i] - a.mu[i];
                if (a.weighted()) {
                    numerator += e * e;
                    denominator += a.mu[i];
                } else {
                    numerator += e * e - a.mu[i];
                    denominator += a.mu[i] * a.mu[i];
                }
                days++;
            }
            double prior = a.weighted() ? DISPERSION_WEIGHED : DISPERSION_PIECES;
            double measured = denominator > 0 ? Math.max(0, numerator / denominator) : prior;
            double d = (days * measured + DISPERSION_PRIOR_DAYS * prior) / (days + DISPERSION_PRIOR_DAYS);
            return Math.max(a.weighted() ? MIN_WEIGHED_DISPERSION : 0, Math.min(MAX_DISPERSION, d));
        }

        /** Dispersion, the variance of the level, and what the censored days would have sold. */
        private void spread(Article a) {
            a.dispersion = dispersionOf(a);
            double days = a.levelDays + a.priorDays;
            if (a.level > 0 && days > 0) {
                double variance = a.weighted() ? a.dispersion / (a.level * days)
                        : (1 + a.dispersion * a.level) / (a.level * days);
                a.levelVariance = Math.min(1, variance);
            }
            a.missed = 0;
            for (int i = a.ownStart; i < n; i++) {
                if (a.counted[i] && open[i] && a.series.censored(i)) {
                    a.missed += a.mu[i];
                }
            }
        }

        // ---------- same weekdays ----------

        /**
         * For each weekday, the latest same weekdays (up to {@link #SAME_DAY_WEEKS} back, holidays,
         * censored and event days left out), with what the model expected on them, and the group's
         * lift on its own such days.
         */
        private void sameDays() {
            Map<String, double[]> lifts = new HashMap<>();
            for (Article a : articles) {
                a.analogs.clear();
                a.analogExpected.clear();
                boolean able = !a.sparse() && a.level > 0 && !a.dormant && a.observed >= SAME_DAY_OWN_DAYS;
                double[] lift = lifts.computeIfAbsent(a.groupKey, k -> new double[14]);
                for (int w = 0; w < 7; w++) {
                    List<ArticleForecast.SameDayLevel.Analog> list = new ArrayList<>();
                    List<Double> expected = new ArrayList<>();
                    int last = n == 0 ? -1 : n - 1 - Math.floorMod(dow[n - 1] - w, 7);
                    for (int week = 0; able && !closed[w] && week < SAME_DAY_WEEKS; week++) {
                        int i = last - 7 * week;
                        if (i < Math.max(0, a.ownStart)) {
                            break;
                        }
                        if (!a.use[i] || a.eventDay[i] || kind[i] != BulgarianCalendar.Kind.NORMAL || a.mu[i] <= 0) {
                            continue;
                        }
                        double recency = Math.pow(SAME_DAY_RECENCY, (n - 1 - i) / 7);
                        double cap = TAKEN_CAP * a.mu[i] + (a.weighted() ? 0 : 1);
                        double taken = Math.min(a.y[i], cap);
                        Weather.Point p = point[i];
                        list.add(new ArticleForecast.SameDayLevel.Analog(date[i], a.y[i], taken, recency,
                                p == null ? null : p.temperature(), p == null ? null : p.anomaly(),
                                p == null ? null : p.rain(), p == null ? null : p.sky()));
                        expected.add(a.mu[i]);
                        lift[w] += recency * taken;
                        lift[7 + w] += recency * a.mu[i];
                    }
                    a.analogs.add(list);
                    a.analogExpected.add(expected.stream().mapToDouble(Double::doubleValue).toArray());
                }
            }
            for (Article a : articles) {
                double[] lift = lifts.get(a.groupKey);
                boolean able = !a.sparse() && a.level > 0 && !a.dormant && a.observed >= SAME_DAY_OWN_DAYS;
                List<ArticleForecast.SameDayLevel.Weekday> weekdays = new ArrayList<>();
                boolean any = false;
                for (int w = 0; w < 7; w++) {
                    boolean enough = able && a.analogs.get(w).size() >= SAME_DAY_MIN;
                    double groupLift = (lift[w] + LIFT_PRIOR_UNITS) / (lift[7 + w] + LIFT_PRIOR_UNITS);
                    weekdays.add(new ArticleForecast.SameDayLevel.Weekday(enough, groupLift,
                            List.copyOf(a.analogs.get(w))));
                    any |= enough;
                }
                a.sameDay = new ArticleForecast.SameDayLevel(h.to(), any, List.copyOf(weekdays),
                        List.copyOf(a.analogExpected), a.dispersion, a.weighted());
            }
        }

        // ---------- the forecast ----------

        private ArticleForecast forecast(Article a) {
            String choice = h.choices() == null || h.choices().winners() == null ? null
                    : h.choices().winners().get(a.id);
            if (!ArticleForecast.CLASSIC.equals(choice)) {
                choice = ArticleForecast.OWN_DAYS;
            }
            boolean ownDays = ArticleForecast.OWN_DAYS.equals(choice);

            ArticleForecast.Imported imported = imported(a);
            ArticleForecast.WeatherEffect weather = weatherKnown && a.weatherSource != null
                    ? new ArticleForecast.WeatherEffect(h.weather(), a.weatherSource, a.weather.days,
                            a.coefficients[0], a.coefficients[1], a.coefficients[2], a.coefficients[3],
                            a.coefficients[4], h.to().plusDays(1),
                            OWN.equals(a.weatherSource) && a.weather.runs >= REBOUND_OWN_DAYS)
                    : null;
            ArticleForecast.CalendarEffects calendar = new ArticleForecast.CalendarEffects(h.calendar(),
                    closed.clone(), closedOnHolidays, a.holiday, a.preHoliday, a.groupHoliday, a.groupPreHoliday,
                    a.holidaySums.days, a.preHolidaySums.days, new ArrayList<>(a.holidayEffects.values()),
                    a.ruleEffects, a.curve, imported, weather, a.event, learned(a), ownDays);
            ArticleForecast.Details details = new ArticleForecast.Details(a.classification, a.croston,
                    a.censored, a.missed, a.partial, a.negative,
                    a.priorSource != null && a.priorSource.startsWith("SHARED") ? a.sharedFrom : 0,
                    a.priorSource, a.shapeFrom, choice, calendar, residuals(a));
            return new ArticleForecast(a.id, a.series.group(), a.weighted(), a.level, a.sold, a.observed, a.seen,
                    a.dormant, a.sleeping, a.priorLevel, a.priorDays,
                    a.priorSource != null && a.priorSource.startsWith("SHARED"),
                    a.sparse() ? a.croston.method() : MEAN, a.dispersion, a.levelVariance, a.shape.clone(),
                    closed.clone(), ownDays, calendar, details, a.sameDay);
        }

        private ArticleForecast.Imported imported(Article a) {
            if (a.importFrom < 0 || a.importTo <= a.importFrom || h.imports() == null) {
                return null;
            }
            int days = 0;
            double sold = 0;
            double sum = 0;
            double weight = 0;
            for (int i = a.importFrom; i < a.importTo; i++) {
                if (!a.use[i]) {
                    continue;
                }
                days++;
                sold += a.y[i];
                double g = a.others(i);
                if (ordinary(a, i) && g > 0) {
                    sum += a.y[i] / g;
                    weight += levelWeight[i] * a.shape[dow[i]];
                }
            }
            if (days == 0) {
                return null;
            }
            double shaped = 0;
            for (int i = a.importFrom; i < a.importTo; i++) {
                if (ordinary(a, i) && a.others(i) > 0) {
                    shaped += a.shape[dow[i]];
                }
            }
            Imports.Span span = h.imports().spans().get(a.id);
            return new ArticleForecast.Imported(h.imports().sourceName(), span.from(), span.to(), days, sold,
                    shaped > 0 ? sum / shaped : 0, weight);
        }

        /** The learned corrections of the article, decayed to the end of the history. */
        private ArticleForecast.LearnedCorrection learned(Article a) {
            LearnedLedger ledger = h.learning() == null || h.learning().ledgers() == null
                    ? null : h.learning().ledgers().get(a.id);
            if (ledger == null) {
                return null;
            }
            LocalDate to = h.to();
            double decay = ledger.updatedOn() != null && to.isAfter(ledger.updatedOn())
                    ? Math.pow(0.95, ChronoUnit.DAYS.between(ledger.updatedOn(), to)) : 1;
            double observed = Math.max(0, ledger.biasObserved() * decay);
            double expected = Math.max(0, ledger.biasExpected() * decay);
            double bias = (observed + 30) / (expected + 30);
            double[] weekday = new double[7];
            double[] units = new double[7];
            for (int d = 0; d < 7; d++) {
                double wdObserved = ledger.wdObserved() == null || d >= ledger.wdObserved().length
                        ? 0 : Math.max(0, ledger.wdObserved()[d] * decay);
                units[d] = ledger.wdExpected() == null || d >= ledger.wdExpected().length
                        ? 0 : Math.max(0, ledger.wdExpected()[d] * decay);
                weekday[d] = Math.max(0.5, Math.min(1.5, (wdObserved + 20 * bias) / (units[d] + 20)));
            }
            boolean paused = "PAUSED".equals(ledger.state()) && ledger.pausedUntil() != null
                    && ledger.pausedUntil().isAfter(to.plusDays(1));
            return new ArticleForecast.LearnedCorrection(bias, expected, weekday, units, paused,
                    ledger.pausedUntil(), to, ledger.last());
        }

        /**
         * Only while mining: two rows of the history's length laid end to end (as {@link RuleMiner.Article}
         * reads them), what each day sold minus what the fit expected, then what it expected, both without
         * the rule factors (the miner puts those on itself); NaN where the day says nothing about demand.
         */
        private double[] residuals(Article a) {
            if (h.learning() == null || !h.learning().mining()) {
                return null;
            }
            double[] out = new double[2 * n];
            for (int i = 0; i < n; i++) {
                boolean says = a.use[i];
                double expected = a.rule[i] > 0 ? a.mu[i] / a.rule[i] : 0;
                out[i] = says ? a.y[i] - expected : Double.NaN;
                out[n + i] = says ? expected : Double.NaN;
            }
            return out;
        }
    }

    private static double median(List<Double> values) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(Double::compare);
        int m = sorted.size();
        return m % 2 == 1 ? sorted.get(m / 2) : (sorted.get(m / 2 - 1) + sorted.get(m / 2)) / 2;
    }
}
