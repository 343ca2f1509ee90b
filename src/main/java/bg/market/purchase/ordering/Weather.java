package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weather of one location, built from measured days and issued forecasts.
 *
 * <p>
 * The measured days give a calendar climatology: the temperature normal, the share of rain
 * days, the normal sunshine share and the mean run feature, each averaged over a window of
 * {@link #NORMAL_WINDOW_DAYS} days on each side of the date.
 *
 * <p>
 * Each measured day becomes a state vector of {@link #FEATURES} values ({@link Point#x()}):
 * deviation from normal, change against the three days before, the rain residual, the run
 * feature and the sunshine departure from normal. {@link #covariance()} is the mean outer
 * product of these vectors over the archive.
 *
 * <p>
 * Forecasts are kept by issue date. {@link #aheadOf(LocalDate)} reads the latest issue on or
 * before the given day, and {@link #leads()} measures the forecasts against the archive by
 * lead, shrinking the measured skill toward a prior.
 */
public final class Weather {

    /** Daily rainfall at or above this amount is a rain day. */
    public static final double RAIN_MM = 5.0;
    /** Calendar window reach, days each side of the date, for normals and shares. */
    static final int NORMAL_WINDOW_DAYS = 15;
    /** Samples needed inside the calendar window for a climatology value. */
    static final int NORMAL_MIN_DAYS = 20;
    /** Days before a day whose mean temperature forms the change feature. */
    static final int CHANGE_DAYS = 3;
    /** Longest accepted forecast lead, days. */
    public static final int MAX_LEAD = 15;
    /** Prior forecast reliability by lead in days; zero past the end. */
    static final double[] PRIOR_RELIABILITY = {0.9, 0.85, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1};
    /** Weight of the prior reliability, counted in forecast pairs. */
    static final double PRIOR_FORECASTS = 30;
    /** A day at least this much colder than the average of the days before it is a bad day. */
    public static final double BAD_DROP = 5;
    /** A day at least this much below normal counts as cold. */
    public static final double BAD_COLD = 4;
    /** Longest lookback, days, when linking a wet or cold stretch back to a bad day. */
    static final int SPELL_LOOKBACK = 14;
    /** Days before a day whose average forms the baseline for a bad day. */
    public static final int BAD_DAYS_BEFORE = 4;
    /** Most days counted back into a run. */
    public static final int REBOUND_MAX_RUN = 5;
    /** Shortest run that counts. */
    public static final int REBOUND_MIN_RUN = 2;
    /** Length of the state vector. */
    public static final int FEATURES = 5;
    /** Index of the sunshine feature in the state vector. */
    public static final int SUN = 4;

    /**
     * Sunshine shares at or above {@code SUNNY} read as sunny, at or below {@code CLOUDY} as
     * cloudy, and in between as changeable.
     */
    public static final double SUNNY = 0.6;
    public static final double CLOUDY = 0.25;

    /** A sunshine share in words; {@code null} if there is no sunshine data. */
    public static String sky(Double sunShare) {
        if (sunShare == null) {
            return null;
        }
        // Both bounds are inclusive: a share of exactly 0.6 reads as sunny, and exactly 0.25 reads
        // as cloudy.
        return sunShare >= SUNNY ? "слънчево" : sunShare <= CLOUDY ? "облачно" : "променливо";
    }

    /** Rain if it rained, else the sky, else dry. */
    public static String wetOrSky(boolean rain, Double sunShare) {
        String sky = sky(sunShare);
        // Rain wins over the sky, so a rainy but sunny day still reads as rain. Dry is used only
        // when there is no sunshine data.
        return rain ? "дъжд" : sky != null ? sky : "сухо";
    }

    /**
     * One day of weather: mean, minimum and maximum temperature, precipitation, and optionally
     * the sunshine and daylight durations.
     */
    public record Day(LocalDate day, double mean, Double min, Double max, double precipitation,
            Double sunshine, Double daylight) {

        public Day(LocalDate day, double mean, Double min, Double max, double precipitation) {
            this(day, mean, min, max, precipitation, null, null);
        }

        /** The sunshine share of daylight, clamped to 0..1; {@code null} if there is no data. */
        public Double sunShare() {
            // Zero or negative daylight gives null instead of a division. For example, 5 h of sun
            // in 10 h of daylight is 0.5, and 12 h in 10 h clamps to 1.
            return sunshine == null || daylight == null || daylight <= 0 ? null
                    : Math.max(0, Math.min(1, sunshine / daylight));
        }
    }

    /** A forecast day issued on {@code issuedOn}. */
    public record Issued(LocalDate issuedOn, Day day) {

        /** Lead, days. */
        public int lead() {
            // This is negative when the day is before the issue. Such entries, and leads above
            // MAX_LEAD, are dropped when the weather is built.
            return (int) ChronoUnit.DAYS.between(issuedOn, day.day());
        }
    }

    /**
     * The state of a day: temperature, its normal and deviation from it, the change against
     * the days before, rain and its residual against the rain-day share, the run feature, the
     * sunshine share and its departure from normal, and the length of the run before the day.
     */
    public record Point(LocalDate day, double temperature, double normal, double anomaly, double change,
            boolean rain, double rainFeature, double rebound, Double sunShare, double sun, int badRun) {

        public Point(LocalDate day, double temperature, double normal, double anomaly, double change,
                boolean rain, double rainFeature, double rebound, Double sunShare, double sun) {
            // Derives the run length from the run feature. A feature of 1.0 gives 5 days. A
            // feature of 0.3 gives round(1.5) = 2. A feature of 0.1 gives round(0.5) = 1, which is
            // raised to the minimum of 2. A feature of 0 or below gives no run.
            this(day, temperature, normal, anomaly, change, rain, rainFeature, rebound, sunShare, sun,
                    rebound > 0 ? Math.max(REBOUND_MIN_RUN, (int) Math.round(rebound * REBOUND_MAX_RUN)) : 0);
        }

        public Point(LocalDate day, double temperature, double normal, double anomaly, double change,
                boolean rain, double rainFeature, double rebound) {
            this(day, temperature, normal, anomaly, change, rain, rainFeature, rebound, null, 0);
        }

        /** Without sunshine data and without a run. */
        public Point(LocalDate day, double temperature, double normal, double anomaly, double change,
                boolean rain, double rainFeature) {
            this(day, temperature, normal, anomaly, change, rain, rainFeature, 0);
        }

        /** The state vector: anomaly, change, rain residual, run feature, sunshine departure. */
        public double[] x() {
            return new double[] {anomaly, change, rainFeature, rebound, sun};
        }

        /** The sky in words. */
        public String sky() {
            return Weather.sky(sunShare);
        }

        /** Days of the bad-weather run before this day; 0 without one. */
        public int badDays() {
            return badRun;
        }

        /**
         * Keeps the run's own day count instead of deriving it from the feature, because the
         * feature is 1 for every run of two days or more.
         */
        Point withRun(Run run) {
            return new Point(day, temperature, normal, anomaly, change, rain, rainFeature,
                    run.feature(), sunShare, sun, run.days());
        }
    }

    /**
     * A run of bad-weather days just before a day: its length and its rain and cold days.
     * {@link #reliability} is the product of the forecast reliabilities of its days; 1.0 for
     * measured days.
     */
    public record Run(int days, int rainy, int cold, double reliability) {

        /** The run feature for this run's length. */
        public double feature() {
            return feature(days);
        }

        /** The kind of the run in words. */
        public String words() {
            // Every counted run day is wet or cold. So a run with no rain days always has cold
            // days and reads as cold.
            return rainy > 0 && cold > 0 ? "дъжд и студ" : rainy > 0 ? "дъжд" : "студ";
        }

        /** The run feature by length: 1 from two days on, else 0. */
        public static double feature(int days) {
            // Runs are only built with at least REBOUND_MIN_RUN days, so a built run always has
            // feature 1.
            return days < REBOUND_MIN_RUN ? 0 : 1;
        }

        /** The day count in words, capped at five. */
        public static String daysWords(int days) {
            // Runs are counted back at most REBOUND_MAX_RUN days, so 5 also stands for longer
            // stretches.
            return days >= REBOUND_MAX_RUN ? "5 и повече дни" : days + " дни";
        }
    }

    /**
     * A forecast day seen from its issue: the state, the lead, the reliability for that lead,
     * and the run before the day, if any.
     */
    public record Ahead(Point point, int lead, double reliability, Run run) {

        public Ahead(Point point, int lead, double reliability) {
            this(point, lead, reliability, null);
        }

        public double runReliability() {
            // Without a run there is nothing to scale down, so it counts as fully reliable.
            return run == null ? 1.0 : run.reliability();
        }
    }

    /** Hindsight forecast quality at one lead. */
    public record Lead(int lead, int pairs, Double meanAbsError, Double skill, double prior,
            double reliability) {}

    /** Measured days by date. */
    private final NavigableMap<LocalDate, Day> measured = new TreeMap<>();

    /** States of the measured days. */
    private final NavigableMap<LocalDate, Point> observed = new TreeMap<>();

    /** Runs before the measured days. */
    private final NavigableMap<LocalDate, Run> observedRuns = new TreeMap<>();

    /** Forecast days by issue date. */
    private final NavigableMap<LocalDate, Map<LocalDate, Day>> issues = new TreeMap<>();

    /** Temperature normal by position in the year. */
    private final double[] normal = new double[365];

    /** Share of rain days by position in the year. */
    private final double[] rainShare = new double[365];

    /** Mean run feature by position in the year. */
    private final double[] reboundMean = new double[365];

    /** Normal sunshine share by position in the year. */
    private final double[] sunNormal = new double[365];

    /** Mean outer product of the observed state vectors. */
    private final double[][] covariance = new double[FEATURES][FEATURES];

    /** Hindsight forecast quality by lead. */
    private final List<Lead> leads;

    /** {@link #aheadOf(LocalDate)} memo by day. */
    private final Map<LocalDate, Map<LocalDate, Ahead>> aheadCache = new ConcurrentHashMap<>();

    private Weather(String place, Collection<Day> days, Collection<Issued> forecasts) {
        this.place = place;
        for (Day day : days) {
            // Days without a date or with a non-finite mean are skipped. A repeated date keeps the
            // last day given.
            if (day == null || day.day() == null || !Double.isFinite(day.mean())) {
                continue;
            }
            measured.put(day.day(), day);
        }
        for (Issued issued : forecasts) {
            if (issued == null || issued.issuedOn() == null || issued.day() == null
                    || !Double.isFinite(issued.day().mean())) {
                continue;
            }
            int lead = issued.lead();
            // Only leads 0..MAX_LEAD are kept, which lets measureLeads index its arrays by lead
            // without checks. A repeated target day within one issue keeps the last one.
            if (lead < 0 || lead > MAX_LEAD) {
                continue;
            }
            issues.computeIfAbsent(issued.issuedOn(), k -> new TreeMap<>())
                    .put(issued.day().day(), issued.day());
        }

        // This must run before the states are built, because point() reads the normals, rain
        // shares and sunshine normals that it fills.
        climatology();

        // State of every measured day, with the run before it.
        for (Day day : measured.values()) {
            // Measured states use no forecast and no today. So only measured days feed the change
            // and the run, and reliability() is never reached before leads is set.
            Point point = point(day, previousMeans(day.day(), measured, null, null), false);
            if (point == null) {
                continue;
            }
            Run run = run(point, null, null, null);
            if (run != null) {
                point = point.withRun(run);
                observedRuns.put(day.day(), run);
            }
            observed.put(day.day(), point);
        }
        // This runs after every state holds its run, because the mean run feature is averaged from
        // those states.
        reboundClimatology();

        // Mean outer product of the state vectors.
        int counted = 0;
        for (Point point : observed.values()) {
            double[] x = point.x();
            for (int i = 0; i < FEATURES; i++) {
                for (int j = 0; j < FEATURES; j++) {
                    covariance[i][j] += x[i] * x[j];
                }
            }
            counted++;
        }
        for (int i = 0; i < FEATURES; i++) {
            for (int j = 0; j < FEATURES; j++) {
                // Without observed states the matrix stays zero, which then gives skill 0 for
                // every lead that has pairs.
                covariance[i][j] = counted == 0 ? 0 : covariance[i][j] / counted;
            }
        }

        // This comes last because measureLeads reads covariance[0][0].
        leads = Collections.unmodifiableList(measureLeads());
    }

    /** Builds the weather of a place; missing collections count as empty. */
    public static Weather of(String place, Collection<Day> days, Collection<Issued> forecasts) {
        return new Weather(place, days == null ? List.of() : days, forecasts == null ? List.of() : forecasts);
    }

    /** Name of the place. */
    private final String place;

    public String place() {
        return place;
    }

    /** Observed state by date; {@code null} if there is none. */
    public Point observed(LocalDate day) {
        return observed.get(day);
    }

    /** Observed run before the day; {@code null} if there is none. */
    public Run observedRun(LocalDate day) {
        return observedRuns.get(day);
    }

    /** Number of observed states. */
    public int observedDays() {
        return observed.size();
    }

    /** Date of the first observed state; {@code null} if there is none. */
    public LocalDate firstObserved() {
        return observed.isEmpty() ? null : observed.firstKey();
    }

    /** Date of the last observed state; {@code null} if there is none. */
    public LocalDate lastObserved() {
        return observed.isEmpty() ? null : observed.lastKey();
    }

    /** Date of the last forecast issue; {@code null} if there is none. */
    public LocalDate lastIssued() {
        return issues.isEmpty() ? null : issues.lastKey();
    }

    /** Temperature normal for the date; NaN without enough data. */
    public double normal(LocalDate day) {
        return normal[(int) YearlySeason.position(day)];
    }

    /** Share of rain days around the date. */
    public double rainShare(LocalDate day) {
        return rainShare[(int) YearlySeason.position(day)];
    }

    /** Mean run feature around the date. */
    public double reboundMean(LocalDate day) {
        return reboundMean[(int) YearlySeason.position(day)];
    }

    /** Normal sunshine share around the date; NaN without enough data. */
    public double sunNormal(LocalDate day) {
        return sunNormal[(int) YearlySeason.position(day)];
    }

    /** A copy of the mean outer product of the state vectors. */
    public double[][] covariance() {
        // Rows are cloned so that callers cannot change the stored matrix.
        double[][] copy = new double[FEATURES][];
        for (int i = 0; i < FEATURES; i++) {
            copy[i] = covariance[i].clone();
        }
        return copy;
    }

    /** Hindsight forecast quality for every lead from 0 to {@link #MAX_LEAD}. */
    public List<Lead> leads() {
        return leads;
    }

    private List<Lead> measureLeads() {
        int[] pairs = new int[MAX_LEAD + 1];
        double[] squared = new double[MAX_LEAD + 1];
        double[] absolute = new double[MAX_LEAD + 1];
        for (Map.Entry<LocalDate, Map<LocalDate, Day>> issue : issues.entrySet()) {
            for (Day forecast : issue.getValue().values()) {
                Day actual = measured.get(forecast.day());
                if (actual == null) {
                    continue;
                }
                // Always within 0..MAX_LEAD, because the constructor drops other leads.
                int lead = (int) ChronoUnit.DAYS.between(issue.getKey(), forecast.day());
                double error = forecast.mean() - actual.mean();
                pairs[lead]++;
                squared[lead] += error * error;
                absolute[lead] += Math.abs(error);
            }
        }
        // The state vectors are not centred, so this is the mean square anomaly. It is the scale
        // against which the forecast error is measured.
        double variance = covariance[0][0];
        List<Lead> result = new ArrayList<>();
        for (int lead = 0; lead <= MAX_LEAD; lead++) {
            double prior = prior(lead);
            Double skill = null;
            Double error = null;
            double reliability = prior;
            // Leads without pairs keep the prior as their reliability, with a null error and a
            // null skill.
            if (pairs[lead] > 0) {
                error = absolute[lead] / pairs[lead];
                // Skill is one minus mean squared error over that variance, clamped to 0..1. For
                // example, mean squared error 4 against variance 16 gives 0.75. With 10 pairs at
                // lead 0 (prior 0.9), this shrinks to (10 × 0.75 + 30 × 0.9) / 40 = 0.8625.
                skill = variance > 0
                        ? Math.max(0, Math.min(1, 1 - (squared[lead] / pairs[lead]) / variance))
                        : 0.0;
                // Shrinks the measured skill toward the prior.
                reliability = (pairs[lead] * skill + PRIOR_FORECASTS * prior) / (pairs[lead] + PRIOR_FORECASTS);
            }
            result.add(new Lead(lead, pairs[lead], error, skill, prior, reliability));
        }
        return result;
    }

    /** Hindsight reliability for the lead; 0 outside 0..{@link #MAX_LEAD}. */
    public double reliability(int lead) {
        return lead < 0 || lead > MAX_LEAD ? 0 : leads.get(lead).reliability();
    }

    /** Prior reliability for the lead; 0 outside the prior table. */
    static double prior(int lead) {
        // Leads of 10 and above fall past the table and get prior 0, so their reliability shrinks
        // toward 0.
        return lead < 0 ? 0 : lead < PRIOR_RELIABILITY.length ? PRIOR_RELIABILITY[lead] : 0;
    }

    /**
     * The forecast for {@code day} as seen on {@code today}; {@code null} if there is none or
     * the day is before today.
     */
    public Ahead ahead(LocalDate today, LocalDate day) {
        // Null arguments return null here. aheadOf itself does not accept a null today, because
        // ConcurrentHashMap takes no null keys.
        if (today == null || day == null || day.isBefore(today)) {
            return null;
        }
        return aheadOf(today).get(day);
    }

    /** All forecast days from {@code today} on, as seen on {@code today}; empty if there is no issue. */
    public Map<LocalDate, Ahead> aheadOf(LocalDate today) {
        // Nothing changes after construction, so a memo entry never goes stale. makeAhead does not
        // touch the cache, which keeps computeIfAbsent free of recursive updates.
        return aheadCache.computeIfAbsent(today, this::makeAhead);
    }

    private Map<LocalDate, Ahead> makeAhead(LocalDate today) {
        // The latest issue on or before today.
        Map.Entry<LocalDate, Map<LocalDate, Day>> issue = issues.floorEntry(today);
        if (issue == null) {
            return Map.of();
        }
        Map<LocalDate, Ahead> result = new TreeMap<>();
        for (Day forecast : issue.getValue().values()) {
            // Issue days before today are skipped as targets. They can still serve as earlier days
            // through dayOn when no measured day exists.
            if (forecast.day().isBefore(today)) {
                continue;
            }
            // Forecast points accept missing earlier days and get a zero change.
            Point point = point(forecast, previousMeans(forecast.day(), measured, issue.getValue(), today), true);
            if (point == null) {
                continue;
            }
            Run run = run(point, issue.getValue(), issue.getKey(), today);
            if (run != null) {
                point = point.withRun(run);
            }
            // The lead counts from the issue date, not from today. So an older issue gives longer
            // leads and lower reliability.
            int lead = (int) ChronoUnit.DAYS.between(issue.getKey(), forecast.day());
            result.put(forecast.day(), new Ahead(point, lead, reliability(lead), run));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The run of bad-weather days just before {@code point}'s day, counted back up to
     * {@link #REBOUND_MAX_RUN} days. {@code null} if the day itself is a spell day, its data is
     * missing, or the run is shorter than {@link #REBOUND_MIN_RUN}. Days on or after
     * {@code today} come from the forecast and weigh the run's reliability by their lead.
     */
    private Run run(Point point, Map<LocalDate, Day> forecast, LocalDate issuedOn, LocalDate today) {
        Day self = dayOn(point.day(), forecast, today);
        // A day that itself belongs to a spell has no run before it.
        if (self == null || spellDay(self, forecast, today)[0]) {
            return null;
        }
        int days = 0;
        int rainy = 0;
        int cold = 0;
        double reliability = 1.0;
        for (int k = 1; k <= REBOUND_MAX_RUN; k++) {
            LocalDate before = point.day().minusDays(k);
            Day known = dayOn(before, forecast, today);
            double worth = 1.0;
            if (known == null) {
                // A missing day ends the run.
                break;
            }
            // Forecast days count with the reliability of their lead.
            if (today != null && !before.isBefore(today)) {
                // The lead counts from the issue. For example, two run days at reliability 0.8 and
                // 0.7 give a run reliability of 0.56.
                worth = reliability((int) ChronoUnit.DAYS.between(issuedOn, before));
            }
            boolean[] spell = spellDay(known, forecast, today);
            if (!spell[0]) {
                break;
            }
            days++;
            rainy += spell[1] ? 1 : 0;
            cold += spell[2] ? 1 : 0;
            reliability *= worth;
        }
        // A single spell day is not a run.
        return days >= REBOUND_MIN_RUN ? new Run(days, rainy, cold, reliability) : null;
    }

    /**
     * Spell test for a day: {@code [0]} - the day belongs to a spell, {@code [1]} - it is wet,
     * {@code [2]} - it is cold.
     */
    private boolean[] spellDay(Day day, Map<LocalDate, Day> forecast, LocalDate today) {
        // This is null when any of the four days before is missing. In that case only the normal
        // can mark the day as cold.
        boolean[] own = bad(day, forecast, today);
        boolean wet = day.precipitation() >= RAIN_MM;
        // A drop against the days before also counts as cold, even when the day is not 4 below its
        // normal.
        boolean chilly = underNormal(day) || own != null && own[1];
        if (own != null && (own[0] || own[1])) {
            return new boolean[] {true, wet, chilly};
        }
        // A wet or cold day belongs to a spell if an unbroken wet or cold stretch leads back
        // to a bad day within the lookback.
        if (!wet && !chilly) {
            return new boolean[] {false, false, false};
        }
        Day at = dayOn(day.day().minusDays(1), forecast, today);
        // Walks back one day at a time. It stops at a bad day, at a day that is neither wet nor
        // under normal, at a missing day, or after 14 days.
        for (int j = 1; j <= SPELL_LOOKBACK && at != null; at = dayOn(at.day().minusDays(1), forecast, today),
                j++) {
            boolean[] earlier = bad(at, forecast, today);
            if (earlier != null && (earlier[0] || earlier[1])) {
                return new boolean[] {true, wet, chilly};
            }
            if (at.precipitation() < RAIN_MM && !underNormal(at)) {
                break;
            }
        }
        return new boolean[] {false, false, false};
    }

    /** Whether the day is at least {@link #BAD_COLD} below its normal. */
    private boolean underNormal(Day day) {
        double normalOf = normal[(int) YearlySeason.position(day.day())];
        // Without a normal the day is never cold. For example, a normal of 12 and a mean of 8
        // gives -4, which counts.
        return Double.isFinite(normalOf) && day.mean() - normalOf <= -BAD_COLD;
    }

    /** The measured day before {@code today}, else the forecast's day. */
    private Day dayOn(LocalDate when, Map<LocalDate, Day> forecast, LocalDate today) {
        // On or after today only the forecast is read. With no today, the measured day comes
        // first.
        Day known = today == null || when.isBefore(today) ? measured.get(when) : null;
        return known != null ? known : forecast != null ? forecast.get(when) : null;
    }

    /**
     * Bad-day test: {@code [0]} - rain after {@link #BAD_DAYS_BEFORE} dry days, {@code [1]} - a
     * drop of at least {@link #BAD_DROP} below their average. {@code null} if one of those days
     * is missing.
     */
    private boolean[] bad(Day day, Map<LocalDate, Day> forecast, LocalDate today) {
        double sum = 0;
        boolean dry = true;
        for (int k = 1; k <= BAD_DAYS_BEFORE; k++) {
            Day before = dayOn(day.day().minusDays(k), forecast, today);
            if (before == null) {
                // Without all four days the test cannot decide, which is different from a false
                // result.
                return null;
            }
            sum += before.mean();
            dry &= before.precipitation() < RAIN_MM;
        }
        boolean freshRain = day.precipitation() >= RAIN_MM && dry;
        // For example, the days before average 19 and the day is 14: 14 - 19 = -5 counts as a
        // drop.
        boolean drop = day.mean() - sum / BAD_DAYS_BEFORE <= -BAD_DROP;
        return new boolean[] {freshRain, drop};
    }

    /** Mean temperatures of the three days before the day; {@code null} if one is missing. */
    private static double[] previousMeans(LocalDate day, Map<LocalDate, Day> measured,
            Map<LocalDate, Day> forecast, LocalDate today) {
        double[] means = new double[CHANGE_DAYS];
        for (int k = 1; k <= CHANGE_DAYS; k++) {
            LocalDate before = day.minusDays(k);
            Day known = today == null || before.isBefore(today) ? measured.get(before) : null;
            if (known == null && forecast != null) {
                known = forecast.get(before);
            }
            if (known == null) {
                // One missing day drops the whole change.
                return null;
            }
            means[k - 1] = known.mean();
        }
        return means;
    }

    /**
     * The state of the day without a run. {@code before} holds the temperatures of the three
     * days before; {@code forecast} allows a zero change when they are missing. {@code null}
     * without a normal for the date, or for a measured day without the days before.
     */
    private Point point(Day day, double[] before, boolean forecast) {
        int position = (int) YearlySeason.position(day.day());
        double normalOf = normal[position];
        // Without a normal there is no anomaly, so the day gets no state.
        if (!Double.isFinite(normalOf)) {
            return null;
        }
        double change;
        if (before == null) {
            if (!forecast) {
                return null;
            }
            change = 0;
        } else {
            double sum = 0;
            for (double b : before) {
                sum += b;
            }
            // For example, days before at 10, 12 and 14 average 12, so a day at 15 has change 3.
            change = day.mean() - sum / before.length;
        }
        boolean rain = day.precipitation() >= RAIN_MM;
        Double share = day.sunShare();
        // Sunshine departure from normal; 0 without data.
        double sun = share != null && Double.isFinite(sunNormal[position])
                ? share - sunNormal[position] : 0.0;
        // The rain feature is the residual against the rain-day share. With a share of 0.2, a rain
        // day gives 0.8 and a dry day gives -0.2.
        return new Point(day.day(), day.mean(), normalOf, day.mean() - normalOf, change,
                rain, (rain ? 1 : 0) - rainShare[position], 0, share, sun);
    }

    /**
     * Mean run feature by calendar, over {@link #NORMAL_WINDOW_DAYS} days each side of the
     * date; 0 with fewer than {@link #NORMAL_MIN_DAYS} samples.
     */
    private void reboundClimatology() {
        double[] sum = new double[365];
        int[] count = new int[365];
        for (Point point : observed.values()) {
            int position = (int) YearlySeason.position(point.day());
            // The rebound is 1 on days with a run and 0 otherwise, so the mean is the share of
            // days preceded by a run.
            sum[position] += point.rebound();
            count[position]++;
        }
        for (int index = 0; index < 365; index++) {
            double total = 0;
            int samples = 0;
            for (int k = -NORMAL_WINDOW_DAYS; k <= NORMAL_WINDOW_DAYS; k++) {
                // floorMod wraps the window across the year end: position 0 sums positions
                // 350..364 and 0..15.
                int slot = Math.floorMod(index + k, 365);
                total += sum[slot];
                samples += count[slot];
            }
            // Too few samples give zero here, not NaN as for the temperature normal.
            reboundMean[index] = samples >= NORMAL_MIN_DAYS ? total / samples : 0;
        }
    }

    /** Climatology by calendar: temperature normal, share of rain days, normal sunshine share. */
    private void climatology() {
        double[] sum = new double[365];
        int[] count = new int[365];
        int[] rainy = new int[365];
        double[] sunSum = new double[365];
        int[] sunCount = new int[365];
        for (Day day : measured.values()) {
            int position = (int) YearlySeason.position(day.day());
            sum[position] += day.mean();
            count[position]++;
            if (day.precipitation() >= RAIN_MM) {
                rainy[position]++;
            }
            Double share = day.sunShare();
            if (share != null) {
                sunSum[position] += share;
                sunCount[position]++;
            }
        }
        for (int index = 0; index < 365; index++) {
            double total = 0;
            int samples = 0;
            int rainyDays = 0;
            double sunTotal = 0;
            int sunSamples = 0;
            for (int k = -NORMAL_WINDOW_DAYS; k <= NORMAL_WINDOW_DAYS; k++) {
                int slot = Math.floorMod(index + k, 365);
                total += sum[slot];
                samples += count[slot];
                rainyDays += rainy[slot];
                sunTotal += sunSum[slot];
                sunSamples += sunCount[slot];
            }
            // The window spans 31 positions in all. With fewer than 20 samples the normal is NaN,
            // and point() then gives no state for that date.
            normal[index] = samples >= NORMAL_MIN_DAYS ? total / samples : Double.NaN;
            // The rain share falls back to 0, so the rain feature is then 1 or 0.
            rainShare[index] = samples >= NORMAL_MIN_DAYS ? (double) rainyDays / samples : 0;
            // The sunshine normal counts only days with sunshine data.
            sunNormal[index] = sunSamples >= NORMAL_MIN_DAYS ? sunTotal / sunSamples : Double.NaN;
        }
    }
}
