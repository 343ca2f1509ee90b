package bg.market.purchase.ordering;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evening review of a forecast: what was expected, what sold, and which factor explains the gap.
 * The expectation and its factors are stored at the moment of the decision in {@link Issued}.
 */
public final class PostMortem {

    /** A result this far in the tails of the forecast distribution counts as a miss. */
    static final double MISS_Z = 2.0;
    static final double MISS_TAIL = Distributions.normalCdf(-MISS_Z);

    /** Share of articles expected to miss by chance alone. */
    static final double CHANCE_SHARE = 0.046;

    /** The error must be at least this share of the expectation before a cause is looked for. */
    static final double CAUSE_MIN_ERROR = 0.20;
    /** A candidate factor must remove at least this share of the error ... */
    static final double CAUSE_MIN_GAIN  = 0.50;
    /** ... and move the expectation by at least this much (log scale). */
    static final double CAUSE_MIN_MOVE  = 0.05;

    /** A stockout is mentioned only when at least this many units were expected. */
    static final double STOCKOUT_SAID_UNITS = 3.0;
    /** Thin stock: the morning shelf below this share of the hindsight expectation ... */
    static final double THIN_STOCK_SHARE = 0.75;
    /** ... and at least this share of the shelf sold. */
    static final double THIN_STOCK_SOLD_SHARE = 0.80;

    /** Articles observed for fewer days than this are still learning and are not recorded. */
    static final int NEW_DAYS = 14;

    /** The weekday factor is learned only when the event factor is within this of 1. */
    static final double EVENT_LEARN_TOLERANCE = 0.10;

    /** Ratios above / below these count as over / under the expectation. */
    static final double SIGN_OVER = 1.10;
    static final double SIGN_UNDER = 0.90;

    /** Exception: this far in the tails ... */
    static final double EXCEPTION_Z = 3.0;
    static final double EXCEPTION_TAIL = Distributions.normalCdf(-EXCEPTION_Z);
    /** ... with at least this much information, or this many unexplained misses within these days. */
    static final double EXCEPTION_MIN_INFO = 2.0;
    static final int EXCEPTION_RUN = 3;
    static final int EXCEPTION_RUN_DAYS = 7;

    /** An exception keeps the ledger under review for this many days. */
    static final int REVIEW_DAYS = 7;

    /** At most this many exceptions per night. */
    static final int EXCEPTIONS_PER_DAY = 20;

    /** Smallest change of a weekday factor worth mentioning. */
    static final double LEARN_FLOOR = 0.01;

    /** A weekday factor is said only with at least this many expected units behind it. */
    static final double SAID_UNITS = 6.0;

    /** The overall bias is said only with at least this many expected units behind it. */
    static final double BIAS_SAID_UNITS = 30.0;

    /** A factor change below this does not count as a change of the ledger. */
    static final double REPLICATE_MOVE = 0.02;
    /** The corrections are judged only after this many (decayed) days. */
    static final double HELPED_MIN_DAYS = 10;
    /** Pause when the corrections made the error this much larger than without them. */
    static final double HELPED_HARM = 1.10;
    /** Length of the pause. */
    static final int PAUSE_DAYS = 28;

    /** A learned correction is announced once it is this far from 1. */
    static final double LEARNED_SAID = 0.10;
    static final double NOTE_SAID = 0.05;

    /** Up to this many missing days are named one by one; more are given as a range. */
    static final int MISSING_NAMED_DAYS = 7;

    /** Per-update decay of a kind's sums. */
    static final double KIND_DECAY = 0.7;
    /** Minimum number of kinds kept on write. */
    static final int KIND_MIN_KEPT = 10;
    /** Characters of a sign string kept. */
    static final int KIND_SIGNS = 3;

    public static final String CLOSED = "CLOSED";
    public static final String STOCKOUT = "STOCKOUT";
    public static final String THIN_STOCK = "THIN_STOCK";
    public static final String NEW = "NEW";
    public static final String RARE = "RARE";
    public static final String NEGATIVE = "NEGATIVE";
    public static final String WEATHER_FORECAST = "WEATHER_FORECAST";
    public static final String WEATHER = "WEATHER";
    public static final String RULE = "RULE";
    public static final String HOLIDAY = "HOLIDAY";
    public static final String EVENT = "EVENT";
    public static final String SAME_DAY = "SAME_DAY";
    public static final String LESSON = "LESSON";
    public static final String PRICE = "PRICE";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String NORMAL = "NORMAL";

    private PostMortem() { }

    /**
     * What was said about one day: the expectation, its spread and each factor separately.
     * {@code sameDayRatio} is null when no same-day level was in force.
     */
    public record Issued(double expected, double level, double weekdayFactor, Double sameDayRatio,
                             double holidayFactor, double ruleFactor, double seasonFactor, double weatherFactor,
                             Double weatherFull, double eventFactor, double learnedFactor,
                             double dispersion, boolean weighted,
                             Double weatherA, Double weatherD, Double weatherR, Double forecastTemp,
                             Boolean forecastRain, String dayKind, String ruleKeys,
                             int observedDays, String model,
                             Double forecastReliability, Integer forecastLead, String choice,
                             Double weatherB, Integer reboundDays, Double reboundFactor,
                             Double weatherS, Double forecastSun) {
        /** Without the sun terms. */
        public Issued(double expected, double level, double weekdayFactor, Double sameDayRatio,
                      double holidayFactor, double ruleFactor, double seasonFactor, double weatherFactor,
                      Double weatherFull, double eventFactor, double learnedFactor,
                      double dispersion, boolean weighted,
                      Double weatherA, Double weatherD, Double weatherR, Double forecastTemp,
                      Boolean forecastRain, String dayKind, String ruleKeys, int observedDays,
                      String model, Double forecastReliability, Integer forecastLead, String choice,
                      Double weatherB, Integer reboundDays, Double reboundFactor) {
            this(expected, level, weekdayFactor, sameDayRatio, holidayFactor, ruleFactor, seasonFactor,
                    weatherFactor, weatherFull, eventFactor, learnedFactor, dispersion, weighted,
                    weatherA, weatherD, weatherR, forecastTemp, forecastRain, dayKind, ruleKeys,
                    observedDays, model, forecastReliability, forecastLead, choice, weatherB,
                    reboundDays, reboundFactor, null, null);
        }
        /** Without the rebound terms. */
        public Issued(double expected, double level, double weekdayFactor, Double sameDayRatio,
                      double holidayFactor, double ruleFactor, double seasonFactor, double weatherFactor,
                      Double weatherFull, double eventFactor, double learnedFactor,
                      double dispersion, boolean weighted,
                      Double weatherA, Double weatherD, Double weatherR, Double forecastTemp,
                      Boolean forecastRain, String dayKind, String ruleKeys, int observedDays,
                      String model, Double forecastReliability, Integer forecastLead, String choice) {
            this(expected, level, weekdayFactor, sameDayRatio, holidayFactor, ruleFactor, seasonFactor,
                    weatherFactor, weatherFull, eventFactor, learnedFactor, dispersion, weighted,
                    weatherA, weatherD, weatherR, forecastTemp, forecastRain, dayKind, ruleKeys,
                    observedDays, model, forecastReliability, forecastLead, choice, null, null, null);
        }
        /** Without the forecast reliability, lead and choice. */
        public Issued(double expected, double level, double weekdayFactor, Double sameDayRatio,
                      double holidayFactor, double ruleFactor, double seasonFactor, double weatherFactor,
                      Double weatherFull, double eventFactor, double learnedFactor,
                      double dispersion, boolean weighted,
                      Double weatherA, Double weatherD, Double weatherR, Double forecastTemp,
                      Boolean forecastRain, String dayKind, String ruleKeys, int observedDays, String model) {
            this(expected, level, weekdayFactor, sameDayRatio, holidayFactor, ruleFactor, seasonFactor,
                    weatherFactor, weatherFull, eventFactor, learnedFactor, dispersion, weighted,
                    weatherA, weatherD, weatherR, forecastTemp, forecastRain, dayKind, ruleKeys,
                    observedDays, model, null, null, null);
        }

        /** The ruleKeys of the rules active, read as a list. */
        public List<String> keys() {
            List<String> k = new ArrayList<>();
            if (ruleKeys != null) for (String s : ruleKeys.split(",")) if (!s.isBlank()) k.add(s.trim());
            return k;
        }
    }

    /** What actually happened on the day. */
    public record Observed(double actual, double soldRaw, DemandDays.Flag flag, boolean censored, Double stockOpen,
                           Weather.Point measured, PriceChange price, Double stockClose) {
        public Observed(double actual, double soldRaw, DemandDays.Flag flag, boolean censored, Double stockOpen,
                        Weather.Point measured, PriceChange price) {
            this(actual, soldRaw, flag, censored, stockOpen, measured, price, null);
        }

        /** True when goods arrived during the day, i.e. more was sold or kept than the morning shelf. */
        public boolean cameIn() {
            if (stockOpen == null) return false;
            if (stockClose != null) return Math.max(0, soldRaw) + stockClose - stockOpen > 1e-6;
            return Math.max(0, actual) > stockOpen + 1e-6;
        }
    }

    /** A price change of the article. */
    public record PriceChange(LocalDate day, double from, double to) { }

    /** The names of what moved the day, for the diagnosis text; unknown parts are null. */
    public record Names(String ruleName, String ruleWord, String holidayName, String holidaySource,
                        String restDays) {
        public static final Names NONE = new Names(null, null, null, null);

        public Names(String ruleName, String ruleWord, String holidayName, String holidaySource) {
            this(ruleName, ruleWord, holidayName, holidaySource, null);
        }

        /** With the declared rest days of the shop. */
        public Names withRestDays(String days) {
            return new Names(ruleName, ruleWord, holidayName, holidaySource, days);
        }
    }

    /** The diagnosis of one day. */
    public record Closed(double actual, double expected, double hindsight, double uncorrected, double weatherGain,
                         double sd, double z, boolean miss, String cause, double gain, String detail,
                         boolean learnBias, boolean learnWeekday, double information, boolean exception,
                         String exceptionText, boolean said, String text) {
        Closed withAddition(String addition) {
            if (addition != null && !addition.isBlank()) {
                return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z, miss, cause, gain,
                        detail, learnBias, learnWeekday, information, exception, exceptionText, said,
                        text + " " + addition);
            }
            return this;
        }

        /** True for causes under which the day tells nothing about demand. */
        public boolean saysNothingOfDemand() {
            return CLOSED.equals(cause) || STOCKOUT.equals(cause) || NEGATIVE.equals(cause)
                    || THIN_STOCK.equals(cause) || NEW.equals(cause) || RARE.equals(cause);
        }
    }

    /** A candidate cause and the expectation without its factor. */
    private record Candidate(String cause, double without) { }

    /** What was said about the day: the forecast and its parts at the moment of the decision. */
    public static Issued issue(ArticleForecast f, LocalDate day) {
        ArticleForecast.CalendarEffects cal = f.calendar();
        boolean working = f.ownDays();
        int dow = day.getDayOfWeek().getValue() - 1;

        Double sameDay = null;
        ArticleForecast.SameDayLevel level = f.sameDay();
        if (working && level != null && level.inForceAnywhere() && level.fittedTo() != null && day.isAfter(level.fittedTo())) {
            ArticleForecast.SameDayLevel.Estimate e = level.on(day, f);
            if (e.enough()) sameDay = e.ratio();
        }

        ArticleForecast.WeatherEffect we = cal.weather();
        Double weatherFull = null, wa = null, wd = null, wr = null, temp = null;
        Boolean wet = null;
        Double sunny = null;
        Double reliability = null;
        Integer lead = null;
        Double weatherB = null, weatherS = null;
        Integer reboundDays = null;
        Double reboundFactor = null;
        if (we != null) {
            wa = we.anomaly(); wd = we.change(); wr = we.rain(); weatherB = we.rebound(); weatherS = we.sun();
            Weather.Ahead ahead = we.ahead(day);
            if (ahead != null) {
                weatherFull = we.fullFactor(ahead.point());
                temp = ahead.point().temperature();
                wet = ahead.point().rain();
                sunny = ahead.point().sunShare();
                reliability = ahead.reliability();
                lead = ahead.lead();
                if (ahead.run() != null) {
                    reboundDays = ahead.run().days();
                    reboundFactor = we.reboundFactor(day);
                }
            }
        }

        List<String> keys = new ArrayList<>();
        for (ArticleForecast.RuleEffect r : cal.rulesOn(day)) keys.add(r.key());

        return new Issued(f.meanOn(day), f.level(), f.weekday()[dow], sameDay, cal.holidayFactor(day, working),
                cal.ruleFactor(day), cal.seasonFactor(day), we == null ? 1 : we.factor(day), weatherFull,
                working ? cal.eventFactor(day) : 1, cal.learnedFactor(day), f.dispersion(), f.weighted(),
                wa, wd, wr, temp, wet, cal.kind(day).name(), keys.isEmpty() ? null : String.join(",", keys),
                f.observedDays(), f.model(), reliability, lead, f.details() == null ? null : f.details().choice(),
                weatherB, reboundDays, reboundFactor, weatherS, sunny);
    }

    /** The names of the rule and holiday that moved the day, for the diagnosis text. */
    public static Names namesOf(ArticleForecast f, LocalDate day) {
        ArticleForecast.CalendarEffects cal = f.calendar();
        String rule = null, word = null, holiday = null, source = null;
        List<ArticleForecast.RuleEffect> rules = cal.rulesOn(day);
        if (!rules.isEmpty()) { rule = rules.get(0).name(); word = ruleWord(rules.get(0).key()); }
        BulgarianCalendar.HolidayKey key = cal.holidayKey(day);
        if (key != null) {
            holiday = key.name();
            ArticleForecast.HolidayEffect fe = cal.holidayEffect(key);
            if (fe != null) source = cal.kind(day) == BulgarianCalendar.Kind.HOLIDAY
                    ? fe.holidaySource() : fe.preHolidaySource();
        }
        return new Names(rule, word, holiday, source);
    }

    /** The plain word for a known rule key; null for others, which are spoken by name. */
    static String ruleWord(String k) {
        k = k == null ? "" : k.toUpperCase(Locale.ROOT);
        if (k.startsWith("PAYDAY")) return "за\u043F\u043B\u0430\u0442\u0430";
        if (k.startsWith("PENSION")) return "\u043F\u0435\u043D\u0441\u0438\u044F";
        if (k.startsWith("SCHOOL")) return "ва\u043A\u0430\u043D\u0446\u0438\u044F";
        return null;
    }

    /** The evening diagnosis of one day. */
    public static Closed decompose(LocalDate day, Issued issued, Observed observed, Names names) {
        if (names == null) names = Names.NONE;
        double expected = Math.max(0, issued.expected());
        double actual = Math.max(0, observed.actual());

        // The weather effect of the measured weather, with the coefficients stored at the decision.
        Double weatherFull = null;
        if (observed.measured() != null && issued.weatherA() != null && issued.weatherD() != null
                && issued.weatherR() != null) {
            double[] x = observed.measured().x();
            double b = issued.weatherB() == null ? 0 : issued.weatherB();
            double s = issued.weatherS() == null ? 0 : issued.weatherS();
            weatherFull = ArticleForecast.WeatherEffect.cap(Math.exp(
                    issued.weatherA() * x[0] + issued.weatherD() * x[1] + issued.weatherR() * x[2] + b * x[3] + s * x[4]));
        }
        double weatherForecast = issued.weatherFactor() > 0 ? issued.weatherFactor() : 1.0;
        double weatherGain = weatherFull == null ? 1 : weatherFull / weatherForecast;

        double hindsight = expected * weatherGain;                           // with the weather as it was

        double learnedFactor = issued.learnedFactor() > 0 ? issued.learnedFactor() : 1.0;
        double uncorrected = hindsight / learnedFactor;          // without the learned correction
        double sd = spread(issued, hindsight);
        double z = sd > 0 ? (actual - hindsight) / sd : 0;
        double tail = tail(issued, hindsight, actual);
        boolean miss = tail <= MISS_TAIL;
        // The same test against the expectation as issued.
        boolean missIssued = tail(issued, expected, actual) <= MISS_TAIL;

        double info = DemandModel.information(issued.weighted(), issued.dispersion(), uncorrected);
        // A partial day counts only with the share of the day it covered.
        boolean partial = observed.flag() == DemandDays.Flag.PARTIAL;
        double covered = partial && actual > 0
                ? Math.max(1.0 / 3, Math.min(1, observed.soldRaw() / actual)) : 1.0;
        info *= covered;
        List<String> issuedWords = issuedWords(day, issued, names);

        String head = head(day, expected, issuedWords, false, observed);
        String partialNote = partial ? partialWords(observed, actual) : "";

        // A closed day is not demand.
        if (observed.flag() == DemandDays.Flag.CLOSED) {
            String text = head + closedWords(names.restDays());
            return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                    false, CLOSED, 0, null, false, false, info, false, null, false, text);
        }

        // No stock all day: the zero is not an error of the demand.
        if (observed.censored() || observed.flag() == DemandDays.Flag.STOCKOUT) {
            String text = head
                    + "\u043d\u044f\u043c\u0430\u0448\u0435 \u043d\u0430\u043b\u0438\u0447\u043d\u043e\u0441\u0442 \u0446\u044f\u043b \u0434\u0435\u043d - \u043d\u0435 \u0441\u0435 \u0431\u0440\u043e\u0438 \u043a\u0430\u0442\u043e \u0433\u0440\u0435\u0448\u043a\u0430 \u043d\u0430 \u0442\u044a\u0440\u0441\u0435\u043d\u0435\u0442\u043e (\u043f\u043e \u043c\u043e\u0434\u0435\u043b\u0430 \u0449\u044f\u0445\u0430 \u0434\u0430 \u0441\u0430 ~"
                    + OrderPlanner.num(hindsight) + ").";
            return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                    false, STOCKOUT, 0, null, false, false, info, false, null, expected >= STOCKOUT_SAID_UNITS, text);
        }

        if (observed.flag() == DemandDays.Flag.NEGATIVE) {
            String text = head
                    + "\u043f\u0440\u043e\u0434\u0430\u0434\u0435\u043d \u043f\u0440\u0438 \u043d\u0443\u043b\u0435\u0432\u0430 \u043d\u0430\u043b\u0438\u0447\u043d\u043e\u0441\u0442 \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0430\u0442\u0430 - \u043f\u0440\u043e\u0432\u0435\u0440\u0438 \u043d\u0430\u043b\u0438\u0447\u043d\u043e\u0441\u0442\u0442\u0430; \u043d\u0435 \u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0432\u0430.";
            return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                    miss, NEGATIVE, 0, null, false, false, info, false, null, true, text);
        }

        // A thin morning shelf that sold out: demand was at least that much, nothing to learn.
        if (!partial && observed.stockOpen() != null && observed.stockOpen() > 0
                && observed.stockOpen() < THIN_STOCK_SHARE * hindsight
                && actual >= THIN_STOCK_SOLD_SHARE * observed.stockOpen() && !observed.cameIn()) {
            String text = head + "\u0441\u0430\u043c\u043e " + OrderPlanner.num(observed.stockOpen())
                    + " \u043d\u0430 \u0440\u0430\u0444\u0442\u0430 \u0441\u0443\u0442\u0440\u0438\u043d\u0442\u0430 \u0438 \u0432\u0441\u0438\u0447\u043a\u043e \u0441\u0435 \u043f\u0440\u043e\u0434\u0430\u0434\u0435 - \u0442\u044a\u0440\u0441\u0435\u043d\u0435\u0442\u043e \u0435 \u0431\u0438\u043b\u043e \u043f\u043e\u043d\u0435 \u0442\u043e\u043b\u043a\u043e\u0432\u0430; \u0441\u0432\u044a\u0440\u0448\u0438\u043b \u0430\u0440\u0442\u0438\u043a\u0443\u043b \u043a\u0430\u0437\u0432\u0430 \u043c\u0430\u043b\u043a\u043e, \u043d\u0435 \u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0432\u0430.";
            boolean bigOrAway = miss || missIssued;
            return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                    miss, THIN_STOCK, 0, null, false, false, info, false, null, bigOrAway, text);
        }

        // A new article is still learning.
        if (issued.observedDays() < NEW_DAYS) {
            String text = head + partialNote + "\u043D\u043E\u0432 \u0430\u0440\u0442\u0438\u043A\u0443\u043B ("
                    + issued.observedDays() + " \u0434\u043D\u0438) - \u043E\u0449\u0435 "
                    + "\u0441\u0435 \u0443\u0447\u0438, \u043D\u0435 \u0441\u0435 \u0437\u0430\u043F\u0438\u0441\u0432\u0430.";
            return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                    miss, NEW, 0, null, false, false, info, false, null, miss, text);
        }
        // A rarely sold article is reviewed by weeks, not by days.
        if (issued.model() != null && !"MEAN".equals(issued.model())) {
            String text = head + partialNote + "\u043F\u0440\u043E\u0434\u0430\u0432\u0430 \u0441\u0435 "
                    + "\u0440\u044F\u0434\u043A\u043E - \u0440\u0430\u0437\u0431\u043E\u0440\u044A\u0442 "
                    + "\u0435 \u043F\u043E "
                    + "\u0441\u0435\u0434\u043C\u0438\u0446\u0438 (\u0422\u043E\u0447\u043D\u043E\u0441\u0442); "
                    + "\u043D\u0435 \u0441\u0435 \u0437\u0430\u043F\u0438\u0441\u0432\u0430.";
            return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                    miss, RARE, 0, null, false, false, info, false, null, miss, text);
        }

        // The cause is the factor whose removal closes the largest share of the error.
        String cause = NORMAL;
        double gain = 0;
        String detail = null;

        double distance = Math.abs(actual - expected);
        if (expected > 0 && distance >= CAUSE_MIN_ERROR * expected) {
            List<Candidate> candidates = new ArrayList<>();
            if (weatherFull != null) candidates.add(new Candidate(WEATHER_FORECAST, expected * weatherFull / weatherForecast));
            candidates.add(new Candidate(WEATHER, divide(expected, issued.weatherFactor())));
            candidates.add(new Candidate(RULE, divide(expected, issued.ruleFactor())));
            candidates.add(new Candidate(HOLIDAY, divide(expected, issued.holidayFactor())));
            candidates.add(new Candidate(EVENT, divide(expected, issued.eventFactor())));
            if (issued.sameDayRatio() != null) candidates.add(new Candidate(SAME_DAY, divide(expected, issued.sameDayRatio())));
            candidates.add(new Candidate(LESSON, divide(expected, issued.learnedFactor())));
            for (Candidate c : candidates) {
                if (c.without() <= 0 || expected <= 0) continue;
                double fix = (distance - Math.abs(actual - c.without())) / distance;
                double move = Math.abs(Math.log(expected / c.without()));
                if (fix >= CAUSE_MIN_GAIN && move >= CAUSE_MIN_MOVE && fix > gain) { gain = fix; cause = c.cause(); }
            }
            // No factor explains it: the price first, otherwise unknown if it was a miss.
            if (NORMAL.equals(cause)) {
                String priceWords = priceCause(observed);
                if (priceWords != null) { cause = PRICE; detail = priceWords; }
                else if (miss) cause = UNKNOWN;
            }
        } else {
            cause = miss ? UNKNOWN : NORMAL;
        }

        // What is learned from the day: the bias, and the weekday factor only when nothing else moved the day.
        boolean learnWeekday;
        boolean applyBias;
        switch (cause) {
            case RULE, HOLIDAY, EVENT, WEATHER, WEATHER_FORECAST, SAME_DAY -> { applyBias = false; learnWeekday = false; }
            case LESSON     -> { applyBias = true;  learnWeekday = true;  }
            case PRICE, UNKNOWN, NORMAL -> {
                applyBias = true;
                learnWeekday = issued.sameDayRatio() == null && Math.abs(issued.eventFactor() - 1) < EVENT_LEARN_TOLERANCE;
            }
            default         -> { applyBias = false; learnWeekday = false; }
        }

        boolean exception = tail <= EXCEPTION_TAIL
                && (UNKNOWN.equals(cause) || LESSON.equals(cause) || PRICE.equals(cause))
                && expected * info >= EXCEPTION_MIN_INFO;
        String exceptionText = exception
                ? OrderPlanner.dayText(day) + " \u043F\u0440\u043E\u0434\u0430\u0434\u0435 "
                + OrderPlanner.num(actual) + " \u043F\u0440\u0438 \u043E\u0447\u0430\u043A\u0432\u0430\u043D\u0438 "
                + OrderPlanner.num(expected) + " - " + causeShort(cause, detail)
                : null;

        if (UNKNOWN.equals(cause)) head = head(day, expected, issuedWords, true, observed);
        String text = head + partialNote + causeWords(day, cause, detail, issued, observed, names,
                actual, hindsight, weatherFull, miss);
        boolean said = miss || exception || partial || PRICE.equals(cause)
                || (!NORMAL.equals(cause) && missIssued);
        return new Closed(actual, expected, hindsight, uncorrected, weatherGain, sd, z,
                miss, cause, gain, detail, applyBias, learnWeekday, info, exception, exceptionText, said, text);
    }

    /** The price change that explains the day; none is recognised. */
    static String priceCause(Observed observed) {
        return null;
    }

    /** The expectation without factor {@code f}; unchanged when the factor is not positive and finite. */
    private static double divide(double expected, double f) {
        return (f > 0 && Double.isFinite(f)) ? expected / f : expected;
    }

    /** The standard deviation of the forecast at mean {@code mu}. */
    static double spread(Issued issued, double mu) {
        mu = Math.max(0, mu);
        return issued.weighted()
                ? Math.sqrt(Math.max(0, issued.dispersion()) * mu)
                : Math.sqrt(mu + Math.max(0, issued.dispersion()) * mu * mu);
    }

    /** The smaller tail probability of {@code actual} under the forecast at mean {@code mu}. */
    static double tail(Issued issued, double mu, double actual) {
        if (!(mu > 0)) return 0.5;
        double sd = spread(issued, mu);
        HorizonDemand d = new HorizonDemand(mu, sd * sd, issued.weighted());
        double lower = d.cdf(actual);
        double upper = 1 - d.cdf(issued.weighted() ? actual : actual - 1);
        return Math.max(0, Math.min(lower, upper));
    }

    /** The weekday, capitalised, and the date. */
    static String dayWords(LocalDate day) {
        String w = Weekdays.longName(day.getDayOfWeek());
        return Character.toUpperCase(w.charAt(0)) + w.substring(1) + " " + OrderPlanner.DAY.format(day);
    }

    /** The opening of the diagnosis: day, expectation with its named factors, and units sold. */
    private static String head(LocalDate day, double expected, List<String> issuedWords,
                               boolean confession, Observed observed) {
        List<String> in = new ArrayList<>();
        if (confession) in.add("\u0432\u0435\u0447\u0435\u0440\u0442\u0430 \u043F\u0440\u0435\u0434\u0438");
        in.addAll(issuedWords);
        return dayWords(day) + ": \u043E\u0447\u0430\u043A\u0432\u0430\u043D\u0438 " + OrderPlanner.num(expected)
                + (in.isEmpty() ? "" : " (" + String.join(", ", in) + ")")
                + ", \u043F\u0440\u043E\u0434\u0430\u0434\u0435\u043D\u0438 "
                + OrderPlanner.num(Math.max(0, observed.soldRaw())) + " - ";
    }

    /** The factors that noticeably moved the issued expectation, in words. */
    private static List<String> issuedWords(LocalDate day, Issued issued, Names names) {
        List<String> in = new ArrayList<>();
        if (Math.abs(issued.ruleFactor() - 1) >= NOTE_SAID && (names.ruleName() != null || names.ruleWord() != null))
            in.add(ruleWord(names) + " \u00D7" + OrderPlanner.num2(issued.ruleFactor()));
        if (Math.abs(issued.holidayFactor() - 1) >= NOTE_SAID && names.holidayName() != null) {
            in.add("\u043F\u0440\u0430\u0437\u043D\u0438\u043A \u00D7" + OrderPlanner.num2(issued.holidayFactor())
                    + sourceWords(names.holidaySource()));
        }
        if (Math.abs(issued.eventFactor() - 1) >= NOTE_SAID) {
            in.add("\u0441\u044A\u0431\u0438\u0442\u0438\u0435 \u00D7" + OrderPlanner.num2(issued.eventFactor()));
        }
        if (issued.sameDayRatio() != null && Math.abs(issued.sameDayRatio() - 1) >= NOTE_SAID) {
            in.add("\u043F\u043E " + OrderPlanner.WEEKDAY_PLURAL[day.getDayOfWeek().getValue() - 1]
                    + " \u00D7" + OrderPlanner.num2(issued.sameDayRatio()));
        }
        if (Math.abs(issued.learnedFactor() - 1) >= NOTE_SAID)
            in.add("попра\u0432\u043A\u0430 \u00D7" + OrderPlanner.num2(issued.learnedFactor()));
        return in;
    }

    private static String ruleWord(Names names) {
        if (names.ruleWord() != null && !names.ruleWord().isBlank()) return names.ruleWord();
        return "п\u0440\u0430\u0432\u0438\u043B\u043E \u201E" + names.ruleName() + "\u201C";
    }

    private static String sourceWords(String source) {
        if (source == null) return "";
        return switch (source) {
            case "GROUP" -> " п\u043E \u0433\u0440\u0443\u043F\u0430\u0442\u0430";
            case "SHOP" -> " п\u043E \u043C\u0430\u0433\u0430\u0437\u0438\u043D\u0430";
            case "LAST_YEAR" -> " м\u0438\u043D\u0430\u043B\u0430\u0442\u0430 \u0433\u043E\u0434\u0438\u043D\u0430";
            default -> "";
        };
    }

    /** When the article ran out and what the full day was scaled to. */
    private static String partialWords(Observed observed, double scaledExpected) {
        double sold = Math.max(0, observed.soldRaw());
        double share = scaledExpected > 0
                ? Math.max(1.0 / 3, Math.min(1, sold / scaledExpected)) : 1.0;
        int minute = (int) Math.round(DemandDays.OPENS_MINUTE
                + share * (DemandDays.CLOSES_MINUTE - DemandDays.OPENS_MINUTE));
        String hour = String.format("%d:%02d", minute / 60, minute % 60);
        String shelf = observed.stockOpen() == null ? ""
                : " (\u0441\u0430\u043C\u043E " + OrderPlanner.num(observed.stockOpen()) + " \u043D\u0430 \u0440\u0430\u0444\u0442\u0430 \u0441\u0443\u0442\u0440\u0438\u043D\u0442\u0430)";
        return "\u0441\u0432\u044a\u0440\u0448\u0438 \u0432 " + hour + shelf + " - допълнени до ~" + OrderPlanner.num(scaledExpected) + " за цял ден: ";
    }

    /** The words for the cause, with the names and numbers behind it. */
    private static String causeWords(LocalDate day, String cause, String detail, Issued issued,
                                     Observed observed, Names names,
                                     double actual, double hindsight, Double weatherFull, boolean miss) {
        String v = switch (cause) {
            case WEATHER_FORECAST -> {
                Weather.Point pt = observed.measured();
                String fellBack = issued.forecastTemp() == null ? "дру\u0433\u043E \u0432\u0440\u0435\u043C\u0435"
                        : Weather.wetOrSky(Boolean.TRUE.equals(issued.forecastRain()), issued.forecastSun())
                        + ", ~" + Math.round(issued.forecastTemp()) + "\u00B0";
                if (issued.reboundDays() != null && issued.forecastTemp() != null) {
                    fellBack += ", \u043f\u044a\u0440\u0432\u0438 \u0445\u0443\u0431\u0430\u0432 \u0434\u0435\u043d \u0441\u043b\u0435\u0434 "
                            + Weather.Run.daysWords(issued.reboundDays()) + " \u043B\u043E\u0448\u043E "
                            + "\u0432\u0440\u0435\u043C\u0435";
                }
                String heard = pt == null ? "дру\u0433\u043E"
                        : Weather.wetOrSky(pt.rain(), pt.sunShare()) + ", "
                        + Math.round(pt.temperature()) + "\u00B0";
                if (pt != null && pt.badDays() > 0 && issued.weatherB() != null) {
                    heard += ", \u043f\u044a\u0440\u0432\u0438 \u0445\u0443\u0431\u0430\u0432 \u0434\u0435\u043d \u0441\u043b\u0435\u0434 "
                            + Weather.Run.daysWords(pt.badDays()) + " \u043B\u043E\u0448\u043E "
                            + "\u0432\u0440\u0435\u043C\u0435";
                }
                double pose = weatherFull == null ? 1 : weatherFull;
                String sales = Math.round(Math.abs(pose - 1) * 100) + "% "
                        + (pose < 1 ? "п\u043E-\u043C\u0430\u043B\u043A\u043E" : "повече");
                // The rest is judged against the hindsight expectation.
                String verdict = miss
                        ? "\u041E\u0441\u0442\u0430\u0442\u044A\u043A\u044A\u0442 ("
                          + OrderPlanner.num(actual) + " \u0441\u0440\u0435\u0449\u0443 "
                          + OrderPlanner.num(hindsight)
                          + ") \u0435 \u0438\u0437\u0432\u044A\u043D \u043E\u0431\u0438\u0447\u0430\u0439\u043D\u043E\u0442\u043E "
                          + "- \u043F\u0440\u0438\u0447\u0438\u043D\u0430 \u043D\u0435\u044F\u0441\u043D\u0430."
                        : "\u041E\u0441\u0442\u0430\u0442\u044A\u043A\u044A\u0442 ("
                          + OrderPlanner.num(actual) + " \u0441\u0440\u0435\u0449\u0443 "
                          + OrderPlanner.num(hindsight)
                          + ") \u0435 \u0432 \u043E\u0431\u0438\u0447\u0430\u0439\u043D\u043E\u0442\u043E; "
                          + "\u0437\u0430 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0430 \u043D\u044F\u043C\u0430 "
                          + "\u043A\u0430\u043A\u0432\u043E \u0434\u0430 \u0441\u0435 \u0443\u0447\u0438 - "
                          + "\u043F\u0440\u043E\u0433\u043D\u043E\u0437\u0438\u0442\u0435 \u0441\u0435 "
                          + "\u0432\u0437\u0435\u043C\u0430\u0442 \u0441\u043F\u043E\u0440\u0435\u0434 "
                          + "\u0441\u0431\u044A\u0434\u0432\u0430\u043D\u0435\u0442\u043E \u0438\u043C.";
                yield "причина: пр\u043E\u0433\u043D\u043E\u0437\u0430\u0442\u0430 \u0437\u0430 "
                    + "\u0432\u0440\u0435\u043C\u0435\u0442\u043E \u0438\u0437\u043B\u044A\u0433\u0430 "
                    + "(\u043E\u0447\u0430\u043A\u0432\u0430\u0448\u0435 \u0441\u0435 " + fellBack
                    + "; \u0431\u0435\u0448\u0435 " + heard
                    + " - \u043F\u0440\u0438 \u0442\u0430\u043A\u043E\u0432\u0430 \u0432\u0440\u0435\u043C\u0435 "
                    + "\u0441\u0435 \u043F\u0440\u043E\u0434\u0430\u0432\u0430 ~" + sales + " \u2192 "
                    + "\u0441 \u043D\u0435\u0433\u043E \u043E\u0447\u0430\u043A\u0432\u0430\u043D\u0438 "
                    + OrderPlanner.num(hindsight) + "). " + verdict;
            }
            case WEATHER -> {
                // The rebound part is named when it moved the factor noticeably.
                String afterwords = issued.reboundFactor() != null && issued.reboundDays() != null
                        && Math.abs(issued.reboundFactor() - 1) >= OrderPlanner.REBOUND_SAID
                        ? ", от него \u00D7" + OrderPlanner.num2(issued.reboundFactor())
                          + " за първи хубав ден след " + Weather.Run.daysWords(issued.reboundDays())
                          + " лошо \u0432\u0440\u0435\u043C\u0435"
                        : "";
                yield "\u0432\u0440\u0435\u043c\u0435\u0442\u043e \u043d\u0435 \u0433\u043e \u043f\u043e\u043c\u0435\u0441\u0442\u0438 \u043a\u0430\u043a\u0442\u043e \u043c\u043e\u0434\u0435\u043b\u044a\u0442 \u043e\u0447\u0430\u043a\u0432\u0430\u0448\u0435 (\u00d7"
                        + OrderPlanner.num2(issued.weatherFactor()) + afterwords
                        + "); \u0447\u0443\u0432\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u043d\u043e\u0441\u0442\u0442\u0430 \u043a\u044a\u043c \u0432\u0440\u0435\u043c\u0435\u0442\u043e \u0441\u0435 \u043f\u043e\u043f\u0440\u0430\u0432\u044f \u0441\u0430\u043c\u0430 \u043e\u0442 \u0442\u043e\u0437\u0438 \u0434\u0435\u043d.";
            }
            case RULE -> {
                String name = names.ruleName() == null ? "правилото"
                        : "\u201E" + names.ruleName() + "\u201C";
                String who = names.ruleWord() == null ? "денят по " + name
                        : "денят на " + names.ruleWord();
                yield who
                        + " \u043d\u0435 \u043f\u0440\u043e\u0434\u0430\u0434\u0435 \u043a\u0430\u0442\u043e \u0442\u0430\u043a\u044a\u0432; \u043c\u043d\u043e\u0436\u0438\u0442\u0435\u043b\u044f\u0442 \u0437\u0430 "
                        + name
                        + " \u0441\u0435 \u043f\u043e\u043f\u0440\u0430\u0432\u044f \u0441\u0430\u043c \u043e\u0442 \u0442\u043e\u0437\u0438 \u0434\u0435\u043d.";
            }
            case HOLIDAY -> {
                String name = names.holidayName() == null ? "п\u0440\u0430\u0437\u043D\u0438\u043A\u0430"
                        : "\u201E" + names.holidayName() + "\u201C";
                yield "\u043f\u0440\u0430\u0437\u043d\u0438\u043a\u044a\u0442 \u043d\u0435 \u043f\u0440\u043e\u0434\u0430\u0434\u0435 \u043a\u0430\u0442\u043e \u0442\u0430\u043a\u044a\u0432; \u043c\u043d\u043e\u0436\u0438\u0442\u0435\u043b\u044f\u0442 \u0437\u0430 "
                        + name
                        + " \u0441\u0435 \u043f\u043e\u043f\u0440\u0430\u0432\u044f \u0441\u0430\u043c \u043e\u0442 \u0442\u043e\u0437\u0438 \u0434\u0435\u043d.";
            }
            case EVENT -> "\u0441\u044a\u0431\u0438\u0442\u0438\u0435\u0442\u043e \u043e\u0442 \u043f\u0440\u0435\u0434\u043d\u0438\u0442\u0435 \u0434\u043d\u0438 \u043d\u0435 \u043f\u0440\u043e\u0434\u044a\u043b\u0436\u0438; \u043e\u0442\u0441\u043b\u0430\u0431\u0432\u0430 \u0441\u0430\u043c\u043e \u0438 \u043d\u0435 \u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0432\u0430.";
            case SAME_DAY -> {
                String plural = OrderPlanner.WEEKDAY_PLURAL[day.getDayOfWeek().getValue() - 1];
                yield plural
                        + " \u0441\u0435 \u0440\u0430\u0437\u043c\u0438\u043d\u0430\u0445\u0430; \u0441\u043b\u0435\u0434\u0432\u0430\u0449\u0438\u044f\u0442 "
                        + Weekdays.longName(day.getDayOfWeek())
                        + " \u0432\u0435\u0447\u0435 \u0431\u0440\u043e\u0438 \u0438 \u0442\u043e\u0437\u0438.";
            }
            case LESSON -> "\u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u0430\u0442\u0430 \u043f\u043e\u043f\u0440\u0430\u0432\u043a\u0430 (\u00d7"
                    + OrderPlanner.num2(issued.learnedFactor())
                    + ") \u0431\u0435\u0448\u0435 \u0432 \u043f\u043e\u0432\u0435\u0447\u0435; \u0437\u0430\u043f\u0438\u0441\u0432\u0430 \u0441\u0435 \u043e\u0431\u0440\u0430\u0442\u043d\u043e.";
            case PRICE -> "\u0446\u0435\u043d\u0430\u0442\u0430 \u0435 \u0441\u043c\u0435\u043d\u0435\u043d\u0430 ("
                    + detail
                    + "); \u0437\u0430\u043f\u0438\u0441\u0432\u0430 \u0441\u0435 \u043a\u0430\u0442\u043e \u0438\u0437\u043c\u0435\u0441\u0442\u0432\u0430\u043d\u0435 \u0437\u0430 \u0432\u0441\u0438\u0447\u043a\u0438 \u0434\u043d\u0438.";
            case UNKNOWN -> "\u043f\u0440\u0438\u0447\u0438\u043d\u0430 \u043d\u0435\u044f\u0441\u043d\u0430 (\u043d\u0438\u0442\u043e \u0432\u0440\u0435\u043c\u0435\u0442\u043e, \u043d\u0438\u0442\u043e \u043a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044a\u0442, \u043d\u0438\u0442\u043e \u0446\u0435\u043d\u0430\u0442\u0430 \u0433\u043e \u043e\u0431\u044f\u0441\u043d\u044f\u0432\u0430\u0442).";
            default -> "\u0432 \u0440\u0430\u043c\u043a\u0438\u0442\u0435 \u043d\u0430 \u043e\u0431\u0438\u0447\u0430\u0439\u043d\u043e\u0442\u043e.";
        };
        return v;
    }

    /** The text for a closed day; with declared rest days, an undeclared closing is taken for repairs. */
    static String closedWords(String days) {
        if (days == null) return "м\u0430\u0433\u0430\u0437\u0438\u043D\u044A\u0442 не \u0435 работил този ден "
                + "- не се брои.";
        return "м\u0430\u0433\u0430\u0437\u0438\u043D\u044A\u0442 не \u0435 работил, а "
                + "\u0434\u0435\u043D\u044F\u0442 не \u0435 обявен за почивен"
                + (days.isEmpty() ? "" : " (почивни: " + days + ")") + " "
                + "- смята се за ремонт, денят не се брои.";
    }

    /** The short form of the cause. */
    static String causeShort(String cause, String detail) {
        return switch (cause == null ? "" : cause) {
            case WEATHER_FORECAST -> "пр\u043E\u0433\u043D\u043E\u0437\u0430\u0442\u0430 \u0437\u0430 "
                    + "\u0432\u0440\u0435\u043C\u0435\u0442\u043E излъга";
            case WEATHER -> "в\u0440\u0435\u043C\u0435\u0442\u043E";
            case RULE -> "п\u0440\u0430\u0432\u0438\u043B\u043E\u0442\u043E";
            case HOLIDAY -> "п\u0440\u0430\u0437\u043D\u0438\u043A\u044A\u0442";
            case EVENT -> "с\u044A\u0431\u0438\u0442\u0438\u0435\u0442\u043E";
            case SAME_DAY -> "еднакви\u0442\u0435 дни";
            case LESSON -> "собствена\u0442\u0430 п\u043E\u043F\u0440\u0430\u0432\u043A\u0430";
            case PRICE -> "цен\u0430\u0442\u0430" + (detail == null ? "" : " (" + detail + ")");
            case CLOSED -> "м\u0430\u0433\u0430\u0437\u0438\u043D\u044A\u0442 не \u0435 работил";
            case STOCKOUT -> "без \u043D\u0430\u043B\u0438\u0447\u043D\u043E\u0441\u0442";
            case THIN_STOCK -> "м\u0430\u043B\u043A\u043E на рафта";
            case NEW -> "нов ар\u0442\u0438\u043A\u0443\u043B";
            case RARE -> "про\u0434\u0430\u0432\u0430 се рядко";
            case NEGATIVE -> "наличност под нул\u0430";
            case NORMAL -> "\u0432 \u043e\u0431\u0438\u0447\u0430\u0439\u043d\u043e\u0442\u043e";
            default -> "\u043f\u0440\u0438\u0447\u0438\u043d\u0430 \u043d\u0435\u044f\u0441\u043d\u0430";
        };
    }

    /** The group a cause is counted under in the night account. */
    static String causeGroup(String cause) {
        return switch (cause == null ? "" : cause) {
            case WEATHER_FORECAST, WEATHER -> "вр\u0435\u043C\u0435\u0442\u043E";
            case STOCKOUT, THIN_STOCK -> "б\u0435з наличност";
            case RULE, HOLIDAY -> "календарът";
            case EVENT -> "с\u044A\u0431\u0438\u0442\u0438\u0435";
            case SAME_DAY -> "еднакви\u0442\u0435 дни";
            case LESSON -> "п\u043E\u043F\u0440\u0430\u0432\u043A\u0430\u0442\u0430";
            case PRICE -> "цен\u0430";
            case NEGATIVE -> "наличност под нул\u0430";
            case NEW, RARE -> "\u043d\u043e\u0432\u0438 \u0438 \u0440\u0435\u0434\u043a\u0438";
            case CLOSED -> "затв\u043E\u0440\u0435но";
            default -> "неясни";
        };
    }

    /** The night account. */
    static String nightText(LocalDate day, int eligible, int misses, Map<String, Integer> billed,
                            int corrections, int proposals, List<LocalDate> unreviewed) {
        return nightText(day, eligible, misses, billed, corrections, proposals, unreviewed, false);
    }

    /** The night account; with {@code repair}, the day is also named as an undeclared closing. */
    static String nightText(LocalDate day, int eligible, int misses, Map<String, Integer> billed,
                            int corrections, int proposals, List<LocalDate> unreviewed, boolean repair) {
        String text = nightTextBefore(day, eligible, misses, billed,
                corrections, proposals, unreviewed);
        return repair
                ? text + " \u041C\u0430\u0433\u0430\u0437\u0438\u043D\u044A\u0442 \u043D\u0435 \u0435 "
                        + "\u0440\u0430\u0431\u043E\u0442\u0438\u043B \u043D\u0430 "
                        + OrderPlanner.dayText(day) + " (\u043D\u0435 \u0435 \u043E\u0431\u044F\u0432\u0435\u043D "
                        + "\u043F\u043E\u0447\u0438\u0432\u0435\u043D \u0434\u0435\u043D) "
                        + "- \u0441\u043C\u044F\u0442\u0430 \u0441\u0435 \u0437\u0430 \u0440\u0435\u043C\u043E\u043D\u0442, "
                        + "\u0434\u0435\u043D\u044F\u0442 \u043D\u0435 \u0441\u0435 \u0431\u0440\u043E\u0438."
                : text;
    }

    /** The standard night account (the repair suffix is appended by the overload above). */
    private static String nightTextBefore(LocalDate day, int eligible, int misses, Map<String, Integer> billed,
                            int corrections, int proposals, List<LocalDate> unreviewed) {
        StringBuilder text = new StringBuilder("Разбор на " + OrderPlanner.dayText(day)
                + ": " + thousands(eligible) + " артикула; "
                + thousands(misses) + " извън обичайното (случайно биха били ~"
                + thousands(chance(eligible)) + ")");
        List<String> parts = new ArrayList<>();
        if (billed != null) for (var e : billed.entrySet()) if (e.getValue() != null && e.getValue() > 0)
            parts.add(thousands(e.getValue()) + " " + e.getKey());
        if (!parts.isEmpty()) text.append(" - ").append(String.join(", ", parts));
        text.append("; п\u043E\u043F\u0440\u0430\u0432\u043A\u0438 \u0432 \u0441\u0438\u043B\u0430 \u0437\u0430 ")
                .append(thousands(corrections)).append(" ар\u0442\u0438\u043A\u0443\u043B\u0430");
        if (proposals > 0) text.append("; ").append(proposals)
                .append(proposals == 1 ? " предложено правило" : " предложени правила");
        text.append('.');
        if (unreviewed != null && !unreviewed.isEmpty()) {
            List<String> days = new ArrayList<>();
            for (LocalDate d : unreviewed) days.add(OrderPlanner.dayText(d));
            // A long gap is given as a range instead of a list of days.
            String names = days.size() > MISSING_NAMED_DAYS
                    ? "повече от седмица (" + days.get(0) + " - "
                      + days.get(days.size() - 1) + ", " + days.size() + " дни)"
                    : String.join(", ", days);
            text.append(" За ").append(names)
                    .append(" няма разбор (касата не е работила през нощта преди ")
                    .append(days.size() == 1 ? "него" : "тях").append(").");
        }
        return text.toString();
    }

    /** Misses expected by chance among {@code eligible} articles — see {@link #CHANCE_SHARE}. */
    static int chance(int eligible) { return (int) Math.round(CHANCE_SHARE * eligible); }

    /** What a night account said, read back. */
    public record Night(LocalDate day, int articles, int misses, int chance, int corrections, int proposals) { }

    private static final Pattern NIGHT_HEAD = Pattern.compile(
            "^Разбор на \\S+ (\\d{2})\\.(\\d{2}): ([\\d ]+) артикула; ([\\d ]+) извън обичайното "
            + "\\(случайно биха били ~([\\d ]+)\\)");
    private static final Pattern NIGHT_CORRECTIONS = Pattern.compile("поп\u0440\u0430вки в \u0441\u0438\u043B\u0430 за ([\\d ]+) ар\u0442\u0438\u043A\u0443\u043B\u0430");
    private static final Pattern NIGHT_PROPOSALS = Pattern.compile("; (\\d+) \u043F\u0440\u0435\u0434\u043B\u043E\u0436\u0435\u043D");

    /**
     * Reads the text {@link #nightText} wrote. The account names only day and month; the year is the
     * one that puts the day on or before {@code near}. Null on anything that does not look like the account.
     */
    public static Night parseNight(String text, LocalDate near) {
        if (text == null || near == null) return null;
        Matcher head = NIGHT_HEAD.matcher(text);
        if (!head.find()) return null;
        try {
            LocalDate day = LocalDate.of(near.getYear(),
                    Integer.parseInt(head.group(2)), Integer.parseInt(head.group(1)));
            if (day.isAfter(near)) day = day.minusYears(1);
            int corrections = 0, proposals = 0;
            Matcher c = NIGHT_CORRECTIONS.matcher(text);
            if (c.find()) corrections = digits(c.group(1));
            Matcher p = NIGHT_PROPOSALS.matcher(text);
            if (p.find()) proposals = digits(p.group(1));
            return new Night(day, digits(head.group(3)), digits(head.group(4)), digits(head.group(5)),
                    corrections, proposals);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int digits(String n) { return Integer.parseInt(n.replace(" ", "")); }

    /** Groups of thousands separated by spaces ("30 280"). */
    static String thousands(int n) {
        String s = Integer.toString(Math.abs(n));
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) t.append(' ');
            t.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + t;
    }

    /**
     * The corrections in force, in words: the weekdays whose factor stands apart (largest first, at most
     * three) and the overall bias; null when nothing is worth saying.
     */
    static String correctionWords(double bias, double expectedOnBias, double[] weekday, double[] expected) {
        boolean overall = expectedOnBias >= BIAS_SAID_UNITS && Math.abs(bias - 1) >= NOTE_SAID;
        List<Integer> wobbling = new ArrayList<>();
        for (int d = 0; d < 7 && weekday != null && d < weekday.length; d++) {
            double own = expected != null && d < expected.length ? expected[d] : 0;
            if (own < SAID_UNITS || Math.abs(weekday[d] - 1) < NOTE_SAID || Math.abs(weekday[d] - bias) < NOTE_SAID / 2) continue;
            wobbling.add(d);
        }
        if (wobbling.isEmpty())
            return overall ? "×" + OrderPlanner.num2(bias) + " за всичк\u0438 дни" : null;
        wobbling.sort((a, b) -> Double.compare(Math.abs(weekday[b] - 1), Math.abs(weekday[a] - 1)));
        List<String> words = new ArrayList<>();
        for (int d : wobbling) {
            if (words.size() >= 3) break;
            words.add(Weekdays.longName(DayOfWeek.of(d + 1)) + " ×" + OrderPlanner.num2(weekday[d]));
        }
        return String.join(", ", words)
                + (overall ? "; останалите дни ×" + OrderPlanner.num2(bias) : "");
    }

    /** The line about the learned corrections. */
    static String learningText(String wobbling, boolean paused, LocalDate pausedUntil) {
        if (paused) return "Поправката от разборите е спряна"
                + (pausedUntil == null ? "" : " до " + OrderPlanner.DAY.format(pausedUntil))
                + " - увеличаваше грешката.";
        return wobbling == null
                ? "Разборите не поправят нищо - грешките са в обичайното."
                : "Поправка от разборите: " + wobbling + " - отслабва, ако грешките спрат.";
    }

    /** '+' above the expectation, '-' below, '0' within. */
    static char sign(double actual, double expected) {
        if (expected <= 0) return actual > 0 ? '+' : '0';
        double ratio = actual / expected;
        return ratio > SIGN_OVER ? '+' : ratio < SIGN_UNDER ? '-' : '0';
    }

    /** Appends a sign, keeping the last {@code KIND_SIGNS} characters. */
    static String pushSign(String signs, char sign) {
        String s = (signs == null ? "" : signs) + sign;
        return s.length() <= KIND_SIGNS ? s : s.substring(s.length() - KIND_SIGNS);
    }

    /** Length of the run of equal signs at the end. */
    static int run(String signs) {
        if (signs == null || signs.isEmpty()) return 0;
        char last = signs.charAt(signs.length() - 1);
        int n = 0;
        for (int i = signs.length() - 1; i >= 0 && signs.charAt(i) == last; i--) n++;
        return n;
    }

    /** Observed and expected sums for one kind of day (a rule key or a holiday kind). */
    public static final class KindLedger {
        public final String key;
        public double observed;
        public double expected;
        public int days;
        public String signs = "";
        public LocalDate lastDay;
        /** Recent dates, newest first. */
        public final List<LocalDate> recent = new ArrayList<>();
        public LocalDate saidOn;
        /** Fields beyond the ones this code reads, carried verbatim. */
        String rest;
        /** A line that could not be read, carried verbatim. */
        String unread;
        /** How many dates and signs the stored line carried; at least that many are kept. */
        int recentRead;
        int signsRead;

        public KindLedger(String key) { this.key = key; }

        public boolean unread() { return unread != null; }

        /** Observed over expected, shrunk toward 1 with a prior of 18 units. */
        public double ratio() {
            return (Math.max(0, observed) + 18) / (Math.max(0, expected) + 18);
        }

        /** The parsed kinds, with the number of lines that could be read. */
        static final class Kinds extends LinkedHashMap<String, KindLedger> {
            int readable;
        }

        /** Reads {@code key|observed|expected|days|signs|lastDay|recent|saidOn[|rest]} lines separated by ';'. */
        static Map<String, KindLedger> parse(String log) {
            Kinds read = new Kinds();
            if (log == null || log.isBlank()) return read;
            String[] lines = log.split(";");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.isBlank()) continue;
                String[] f = line.split("\\|", -1);
                // A blank key is kept under an invented one; an unreadable line is carried as it is.
                String key = f[0].isBlank() ? "\u0000" + i : f[0];
                try {
                    if (f.length < 6 || f[0].isBlank()) throw new IllegalArgumentException("not this build's shape");
                    KindLedger kind = new KindLedger(key);
                    kind.observed = Double.parseDouble(f[1]);
                    kind.expected = Double.parseDouble(f[2]);
                    kind.days = Integer.parseInt(f[3]);
                    kind.signs = f[4];
                    kind.lastDay = f[5].isBlank() ? null : LocalDate.parse(f[5]);
                    if (f.length > 6 && !f[6].isBlank()) for (String d : f[6].split("/")) if (!d.isBlank()) kind.recent.add(LocalDate.parse(d));
                    if (f.length > 7 && !f[7].isBlank()) kind.saidOn = LocalDate.parse(f[7]);
                    if (f.length > 8) kind.rest = String.join("|", Arrays.copyOfRange(f, 8, f.length));
                    kind.recentRead = kind.recent.size();
                    kind.signsRead = kind.signs.length();
                    read.put(kind.key, kind);
                    read.readable++;
                } catch (RuntimeException e) {
                    KindLedger kept = new KindLedger(key);
                    kept.unread = line;
                    read.put(kept.key, kept);
                }
            }
            return read;
        }

        static String format(Map<String, KindLedger> kinds) {
            if (kinds == null || kinds.isEmpty()) return null;
            List<KindLedger> kept = new ArrayList<>();
            List<KindLedger> carried = new ArrayList<>();
            for (KindLedger k : kinds.values()) (k.unread() ? carried : kept).add(k);
            // Most recently active first; the cap keeps at least as many as were read.
            kept.sort((a, b) -> {
                LocalDate la = a.lastDay == null ? LocalDate.MIN : a.lastDay;
                LocalDate lb = b.lastDay == null ? LocalDate.MIN : b.lastDay;
                return lb.compareTo(la);
            });
            int floor = Math.max(KIND_MIN_KEPT, kinds instanceof Kinds r ? r.readable : 0);
            if (kept.size() > floor) kept = kept.subList(0, floor);
            List<String> lines = new ArrayList<>();
            for (KindLedger k : kept) {
                List<String> dates = new ArrayList<>();
                for (LocalDate d : k.recent) dates.add(d.toString());
                lines.add(keyOf(k.key) + '|' + round4(k.observed) + '|' + round4(k.expected)
                        + '|' + k.days + '|' + k.signs + '|' + (k.lastDay == null ? "" : k.lastDay)
                        + '|' + String.join("/", dates) + '|' + (k.saidOn == null ? "" : k.saidOn)
                        + (k.rest == null ? "" : '|' + k.rest));   // carried verbatim, tail keeps its own pipes
            }
            for (KindLedger k : carried) lines.add(k.unread);
            return String.join(";", lines);
        }

        private static String round4(double v) { return BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }

        /** Replaces the separators of the format in a key. */
        static String keyOf(String key) {
            return key == null ? "" : key.replace("|", "/").replace(";", ",").replace("\n", " ");
        }
    }

    /** What the evening's learning has to say: a weekday note, a crossed threshold and an exception. */
    public record Lesson(String addition, String crossed, String exception) { }

    /** The learned corrections of one article and their bookkeeping. */
    public static final class Ledger {
        public double biasObserved;
        public double biasExpected;
        public final double[] wdObserved = new double[7];
        public final double[] wdExpected = new double[7];
        /** Recent signs per weekday. */
        public final String[] wdSigns = {"", "", "", "", "", "", ""};
        public int days;
        public int misses;
        /** ON or PAUSED. */
        public String state = "ON";
        public LocalDate pausedUntil;
        public Map<String, KindLedger> kinds = new LinkedHashMap<>();
        public LocalDate lastDay;
        public double lastExpected;
        public double lastActual;
        public String lastCause;
        public String lastText;
        public double helpedWith, helpedWithout, helpedActual, helpedDays;
        public int runSign;
        public int runCount;
        public LocalDate runFrom;
        public LocalDate runLast;
        public LocalDate reviewUntil;
        public String reviewCause;
        public LocalDate lastExceptionOn;
        /** The correction last announced, until it fades back within the band. */
        public String learnedSaid;
        public LocalDate learnedSaidOn;
        public LocalDate updatedOn;

        /** Overall bias, shrunk toward 1 with a prior of 30 units. */
        double bias() {
            return (Math.max(0, biasObserved) + 30) / (Math.max(0, biasExpected) + 30);
        }

        /** Weekday factor, shrunk toward the bias with a prior of 20 units and kept within 0.5..1.5. */
        double weekday(int day) {
            double factor = (Math.max(0, wdObserved[day]) + 20 * bias())
                    / (Math.max(0, wdExpected[day]) + 20);
            return Math.max(0.5, Math.min(1.5, factor));
        }

        public boolean pausedOn(LocalDate day) {
            return "PAUSED".equals(state) && pausedUntil != null && pausedUntil.isAfter(day);
        }

        /** Decays the sums by 5% per day since the last update. */
        void decayTo(LocalDate day) {
            if (updatedOn == null || !day.isAfter(updatedOn)) return;
            double f = Math.pow(0.95, ChronoUnit.DAYS.between(updatedOn, day));
            biasObserved *= f;
            biasExpected *= f;
            for (int d = 0; d < 7; d++) { wdObserved[d] *= f; wdExpected[d] *= f; }
            helpedWith *= f;
            helpedWithout *= f;
            helpedActual *= f;
            helpedDays *= f;
        }

        /** Takes in the evening's diagnosis. */
        public Lesson learn(LocalDate day, Closed closed, Issued issued) {
            int dow = day.getDayOfWeek().getValue() - 1;
            double actual = Math.max(0, closed.actual());
            double weekdayBefore = weekday(dow);

            String addition = null;
            String crossed = null;
            if (closed.learnBias()) {
                decayTo(day);
                double w = closed.information();
                biasObserved += w * actual;
                biasExpected += w * closed.uncorrected();
                String signsBefore = wdSigns[dow];
                if (closed.learnWeekday()) {
                    wdObserved[dow] += w * actual;
                    wdExpected[dow] += w * closed.uncorrected();
                    wdSigns[dow] = pushSign(wdSigns[dow], sign(actual, closed.uncorrected()));
                }
                // Error with and without the learned correction, to judge whether it helps.
                helpedWith += Math.abs(actual - closed.hindsight());
                helpedWithout += Math.abs(actual - closed.uncorrected());
                helpedActual += actual;
                helpedDays += 1;
                days++;
                if (closed.miss()) misses++;
                updatedOn = day;

                double pull = weekday(dow);
                if (closed.learnWeekday() && Math.abs(pull - 1) >= NOTE_SAID && Math.abs(pull - weekdayBefore) >= LEARN_FLOOR)
                    addition = weekdayAddition(dow, pull, signsBefore);
                // A correction is announced once, and again only after it has faded and some time has passed.
                String whole = off();
                if (whole == null) {
                    if (learnedSaid != null && within(NOTE_SAID)) learnedSaid = null;
                } else if (learnedSaid == null
                        && (learnedSaidOn == null || ChronoUnit.DAYS.between(learnedSaidOn, day) >= PAUSE_DAYS)) {
                    crossed = whole;
                    learnedSaid = whole;
                    learnedSaidOn = day;
                }
            }

            kinds(day, closed, issued, actual);

            if (closed.miss() || closed.exception()) {
                lastDay = day;
                lastExpected = closed.expected();
                lastActual = actual;
                lastCause = closed.cause();
                lastText = closed.text();
            }
            String exception = exception(day, closed, dow);
            return new Lesson(addition, crossed, exception);
        }

        /** The correction furthest from 1, in words; null when none is far enough. */
        String off() {
            double bias = bias();
            int bad = -1;
            double size = LEARNED_SAID;
            for (int d = 0; d < 7; d++) {
                if (wdExpected[d] < SAID_UNITS) continue;
                double shift = Math.abs(weekday(d) - 1);
                if (shift >= size && shift > Math.abs(bias - 1) + 1e-9) { size = shift; bad = d; }
            }
            if (bad >= 0) return Weekdays.longName(DayOfWeek.of(bad + 1)) + " ×" + OrderPlanner.num2(weekday(bad));
            return biasExpected >= BIAS_SAID_UNITS && Math.abs(bias - 1) >= LEARNED_SAID
                    ? "×" + OrderPlanner.num2(bias) + " за всичк\u0438 дни" : null;
        }

        /** True when every factor is within {@code band} of 1. */
        boolean within(double band) {
            for (int d = 0; d < 7; d++) if (Math.abs(weekday(d) - 1) >= band) return false;
            return Math.abs(bias() - 1) < band;
        }

        /** True when some factor is at least {@code band} from 1; {@code audible} requires enough units behind it. */
        boolean moved(double band, boolean audible) {
            for (int d = 0; d < 7; d++)
                if ((!audible || wdExpected[d] >= SAID_UNITS) && Math.abs(weekday(d) - 1) >= band) return true;
            return (!audible || biasExpected >= BIAS_SAID_UNITS) && Math.abs(bias() - 1) >= band;
        }

        public boolean inForce(LocalDate day) {
            return "ON".equals(state) && !pausedOn(day) && moved(NOTE_SAID, true);
        }

        private String weekdayAddition(int dow, double pull, String signsBefore) {
            int run = PostMortem.run(wdSigns[dow]);
            char sign = wdSigns[dow].isEmpty() ? '0' : wdSigns[dow].charAt(wdSigns[dow].length() - 1);
            String word = Weekdays.longName(DayOfWeek.of(dow + 1));
            String subject;
            if (sign != '0' && run != 0) {
                boolean again = run >= EXCEPTION_RUN && signsBefore != null && signsBefore.length() >= EXCEPTION_RUN
                        && PostMortem.run(signsBefore) >= EXCEPTION_RUN && signsBefore.charAt(signsBefore.length() - 1) == sign;
                String ordinal = again ? "Отново "
                        : run >= EXCEPTION_RUN ? "Трети " : run == 2 ? "Втори " : "";
                String capital = ordinal.isEmpty() ? Character.toUpperCase(word.charAt(0)) + word.substring(1)
                        : ordinal + word;
                subject = capital + (sign == '-' ? " под" : " над") + " очакваното";
            } else {
                subject = Character.toUpperCase(word.charAt(0)) + word.substring(1) + " в обичайното";
            }
            return subject + " → поправка за " + word + " ×"
                    + OrderPlanner.num2(pull) + " от следващата заявка; отслабва, ако грешките спрат.";
        }

        /** Adds the day to the ledger of each kind it belongs to, once per day. */
        private void kinds(LocalDate day, Closed closed, Issued issued, double actual) {
            if (issued == null) return;
            List<String> keys = new ArrayList<>();
            for (String k : issued.keys()) keys.add(KindLedger.keyOf(k));
            if (issued.dayKind() != null && !BulgarianCalendar.Kind.NORMAL.name().equals(issued.dayKind()))
                keys.add(KindLedger.keyOf("HOLIDAY/" + issued.dayKind()));
            if (keys.isEmpty() || closed.saysNothingOfDemand()) return;
            double w = closed.information();
            for (String k : keys) {
                KindLedger kind = kinds.computeIfAbsent(k, KindLedger::new);
                if (kind.unread()) continue;
                if (kind.lastDay == null || !kind.lastDay.equals(day)) {
                    kind.observed = KIND_DECAY * kind.observed + w * actual;
                    kind.expected = KIND_DECAY * kind.expected + w * closed.uncorrected();
                    kind.days++;
                    // Keep at least as many signs and dates as the stored line carried.
                    String signs = (kind.signs == null ? "" : kind.signs) + sign(actual, closed.uncorrected());
                    int floor = Math.max(EXCEPTION_RUN, kind.signsRead);
                    kind.signs = signs.length() <= floor ? signs : signs.substring(signs.length() - floor);
                    kind.lastDay = day;
                    kind.recent.add(0, day);
                    while (kind.recent.size() > Math.max(EXCEPTION_RUN, kind.recentRead)) kind.recent.remove(kind.recent.size() - 1);
                }
            }
        }

        /**
         * The exception of the day: an extreme tail, three unexplained misses on the same side within
         * a week, or a weekday correction at its limit. An exception puts the ledger under review.
         */
        private String exception(LocalDate day, Closed closed, int dow) {
            String text = closed.exception() ? closed.exceptionText() : null;
            if (closed.miss() && UNKNOWN.equals(closed.cause())) {
                int sign = closed.z() < 0 ? -1 : 1;
                LocalDate from = runLast;
                boolean on = from != null && !day.isBefore(from)
                        && ChronoUnit.DAYS.between(from, day) <= EXCEPTION_RUN_DAYS;
                if (sign == runSign && on && runCount > 0) {
                    runCount++;
                    if (runFrom == null) runFrom = from;
                } else {
                    runCount = 1;
                    runFrom = day;
                }
                runSign = sign;
                runLast = day;
                if (runCount >= EXCEPTION_RUN) {
                    if (ChronoUnit.DAYS.between(runFrom, day) <= EXCEPTION_RUN_DAYS) {
                        text = "три дни подред " + (sign < 0 ? "под" : "над") + " очакваното без ясна причина";
                        runCount = 0;
                        runFrom = null;
                        runLast = null;
                    } else {
                        runCount = 2;
                        runFrom = from;
                    }
                }
            }
            if (text == null && closed.learnWeekday() && closed.learnBias()) {
                double w = weekday(dow);
                if (w <= 0.5 + 1e-9 || w >= 1.5 - 1e-9)
                    text = "поправката е на границата (×" + OrderPlanner.num2(w) + ")";
            }
            if (text != null) {
                reviewUntil = day.plusDays(REVIEW_DAYS);
                reviewCause = text;
            }
            return text;
        }

        /** Ends an expired pause, or pauses the learning when the corrections made the error larger. */
        public String selfCheck(LocalDate day) {
            if ("PAUSED".equals(state)) {
                if (pausedUntil != null && pausedUntil.isAfter(day)) return null;
                state = "ON";
                pausedUntil = null;
                return "учи отново - спирането изтече.";
            }
            if (helpedDays >= HELPED_MIN_DAYS && helpedWith > 0 && helpedWith > HELPED_HARM * helpedWithout) {
                state = "PAUSED";
                pausedUntil = day.plusDays(PAUSE_DAYS);
                String with = helpedActual > 0 ? Math.round(helpedWith / helpedActual * 100) + "%" : OrderPlanner.num(helpedWith);
                String without = helpedActual > 0 ? Math.round(helpedWithout / helpedActual * 100) + "%" : OrderPlanner.num(helpedWithout);
                return "е спряна за " + PAUSE_DAYS + " дни - през последните 4 седмици тя увеличи грешката ("
                        + with + " срещу " + without + " без нея).";
            }
            return null;
        }

        /** True when the ledger has something to say on {@code day}. */
        public boolean says(LocalDate day) {
            if (!"ON".equals(state)) return true;
            if (reviewUntil != null && day != null && !reviewUntil.isBefore(day)) return true;
            if (lastDay != null && day != null
                    && ChronoUnit.DAYS.between(lastDay, day) <= EXCEPTION_RUN_DAYS) return true;
            return moved(NOTE_SAID, false);
        }

        /** True when this ledger differs from {@code before} in state, texts or factors. */
        public boolean changedFor(Ledger before) {
            if (before == null) return true;
            if (!Objects.equals(state, before.state)
                    || !Objects.equals(pausedUntil, before.pausedUntil)
                    || !Objects.equals(KindLedger.format(kinds), KindLedger.format(before.kinds))
                    || !Objects.equals(lastDay, before.lastDay)
                    || !Objects.equals(lastText, before.lastText)
                    || !Objects.equals(reviewUntil, before.reviewUntil)
                    || !Objects.equals(reviewCause, before.reviewCause)
                    || !Objects.equals(learnedSaid, before.learnedSaid)) return true;
            if (Math.abs(bias() - before.bias()) >= REPLICATE_MOVE) return true;
            for (int w = 0; w < 7; w++) {
                if (Math.abs(weekday(w) - before.weekday(w)) >= REPLICATE_MOVE) return true;
            }
            return false;
        }

        /** The corrections in force on {@code day}, in words. */
        public String correctionWords(LocalDate day) {
            Ledger snapshot = asOf(day);
            double[] dayFactor = new double[7];
            for (int d = 0; d < 7; d++) dayFactor[d] = snapshot.weekday(d);
            return PostMortem.correctionWords(snapshot.bias(), snapshot.biasExpected, dayFactor, snapshot.wdExpected);
        }

        public String learningText(LocalDate day) {
            return PostMortem.learningText(correctionWords(day), pausedOn(day), pausedUntil);
        }

        /** Whether the corrections helped: the error with them against the error without them. */
        public String helpedText(LocalDate day) {
            if (pausedOn(day)) return pausedText();
            Ledger snapshot = asOf(day);
            if (snapshot.helpedDays >= HELPED_MIN_DAYS && snapshot.helpedActual > 0)
                return "Поправките от разборите за последните 28 дни: грешка "
                        + Math.round(snapshot.helpedWith / snapshot.helpedActual * 100) + "% с тях срещу "
                        + Math.round(snapshot.helpedWithout / snapshot.helpedActual * 100) + "% без тях.";
            return "Още няма 10 дни, за да се прецени дали поправките помагат.";
        }

        private String pausedText() { return PostMortem.learningText(null, true, pausedUntil); }

        /** A copy decayed to {@code day}. */
        Ledger asOf(LocalDate day) {
            Ledger read = read(write());
            if (day != null) read.decayTo(day);
            return read;
        }

        public String print() {
            StringBuilder s = new StringBuilder();
            s.append(round(biasObserved)).append('|').append(round(biasExpected));
            for (int d = 0; d < 7; d++) s.append('|').append(round(wdObserved[d]))
                    .append('|').append(round(wdExpected[d])).append('|').append(wdSigns[d]);
            s.append('|').append(days).append('|').append(misses)
                    .append('|').append(state).append('|').append(pausedUntil)
                    .append('|').append(KindLedger.format(kinds)).append('|').append(lastDay)
                    .append('|').append(round(lastExpected)).append('|').append(round(lastActual)).append('|').append(lastCause)
                    .append('|').append(lastText)
                    .append('|').append(round(helpedWith)).append('|').append(round(helpedWithout))
                    .append('|').append(round(helpedActual)).append('|').append(round(helpedDays))
                    .append('|').append(runSign).append('|').append(runCount).append('|').append(runFrom).append('|').append(runLast)
                    .append('|').append(reviewUntil).append('|').append(reviewCause)
                    .append('|').append(lastExceptionOn).append('|').append(learnedSaid).append('|')
                    .append(learnedSaidOn).append('|').append(updatedOn);
            return s.toString();
        }

        private static String round(double x) {
            return BigDecimal.valueOf(x).setScale(4, RoundingMode.HALF_UP).toPlainString();
        }

        /** The learned sums for the model fit. */
        public DemandModel.LearnedLedger forFit() {
            DemandModel.LearnedLedger.LastMiss last = lastDay == null && reviewUntil == null
                    ? null : new DemandModel.LearnedLedger.LastMiss(lastDay, lastExpected, lastActual, lastCause, lastText, reviewUntil, reviewCause);
            return new DemandModel.LearnedLedger(biasObserved, biasExpected, wdObserved.clone(), wdExpected.clone(),
                    days, updatedOn, state, pausedUntil, last);
        }

        /** All fields as {@code name=value} lines. */
        public String write() {
            StringBuilder s = new StringBuilder();
            line(s, "biasObserved", biasObserved);
            line(s, "biasExpected", biasExpected);
            line(s, "wdObserved", numbers(wdObserved));
            line(s, "wdExpected", numbers(wdExpected));
            line(s, "wdSigns", String.join(",", wdSigns));
            line(s, "days", days);
            line(s, "misses", misses);
            line(s, "state", state);
            line(s, "pausedUntil", pausedUntil);
            line(s, "kinds", KindLedger.format(kinds));
            line(s, "lastDay", lastDay);
            line(s, "lastExpected", lastExpected);
            line(s, "lastActual", lastActual);
            line(s, "lastCause", lastCause);
            line(s, "lastText", lastText);
            line(s, "helpedWith", helpedWith);
            line(s, "helpedWithout", helpedWithout);
            line(s, "helpedActual", helpedActual);
            line(s, "helpedDays", helpedDays);
            line(s, "runSign", runSign);
            line(s, "runCount", runCount);
            line(s, "runFrom", runFrom);
            line(s, "runLast", runLast);
            line(s, "reviewUntil", reviewUntil);
            line(s, "reviewCause", reviewCause);
            line(s, "lastExceptionOn", lastExceptionOn);
            line(s, "learnedSaid", learnedSaid);
            line(s, "learnedSaidOn", learnedSaidOn);
            line(s, "updatedOn", updatedOn);
            return s.toString();
        }

        /** Reads what {@link #write} wrote; unknown names and unreadable values are skipped. */
        public static Ledger read(String text) {
            Ledger k = new Ledger();
            if (text == null || text.isBlank()) return k;
            for (String line : text.split("\n")) {
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String name = line.substring(0, eq);
                String value = line.substring(eq + 1);
                try {
                    switch (name) {
                        case "biasObserved" -> k.biasObserved = Double.parseDouble(value);
                        case "biasExpected" -> k.biasExpected = Double.parseDouble(value);
                        case "wdObserved" -> numbers(value, k.wdObserved);
                        case "wdExpected" -> numbers(value, k.wdExpected);
                        case "wdSigns" -> {
                            String[] s = value.split(",", -1);
                            for (int d = 0; d < 7 && d < s.length; d++) k.wdSigns[d] = s[d];
                        }
                        case "days" -> k.days = Integer.parseInt(value);
                        case "misses" -> k.misses = Integer.parseInt(value);
                        case "state" -> k.state = value.isEmpty() ? "ON" : value;
                        case "pausedUntil" -> k.pausedUntil = date(value);
                        case "kinds" -> k.kinds = KindLedger.parse(value);
                        case "lastDay" -> k.lastDay = date(value);
                        case "lastExpected" -> k.lastExpected = Double.parseDouble(value);
                        case "lastActual" -> k.lastActual = Double.parseDouble(value);
                        case "lastCause" -> k.lastCause = value.isEmpty() ? null : value;
                        case "lastText" -> k.lastText = value.isEmpty() ? null : value;
                        case "helpedWith" -> k.helpedWith = Double.parseDouble(value);
                        case "helpedWithout" -> k.helpedWithout = Double.parseDouble(value);
                        case "helpedActual" -> k.helpedActual = Double.parseDouble(value);
                        case "helpedDays" -> k.helpedDays = Double.parseDouble(value);
                        case "runSign" -> k.runSign = Integer.parseInt(value);
                        case "runCount" -> k.runCount = Integer.parseInt(value);
                        case "runFrom" -> k.runFrom = date(value);
                        case "runLast" -> k.runLast = date(value);
                        case "reviewUntil" -> k.reviewUntil = date(value);
                        case "reviewCause" -> k.reviewCause = value.isEmpty() ? null : value;
                        case "lastExceptionOn" -> k.lastExceptionOn = date(value);
                        case "learnedSaid" -> k.learnedSaid = value.isEmpty() ? null : value;
                        case "learnedSaidOn" -> k.learnedSaidOn = date(value);
                        case "updatedOn" -> k.updatedOn = date(value);
                        default -> {}
                    }
                } catch (RuntimeException ignored) {
                    // an unreadable value keeps the default
                }
            }
            return k;
        }

        private static void line(StringBuilder s, String name, Object value) {
            // A line break in a value would break the line format.
            String v = value == null ? "" : value.toString().replace('\n', ' ').replace('\r', ' ');
            s.append(name).append('=').append(v).append('\n');
        }

        private static String numbers(double[] v) {
            List<String> out = new ArrayList<>();
            for (double x : v) out.add(Double.toString(x));
            return String.join(",", out);
        }

        private static void numbers(String value, double[] into) {
            String[] s = value.split(",", -1);
            for (int d = 0; d < into.length && d < s.length; d++)
                into[d] = s[d].isBlank() ? 0 : Double.parseDouble(s[d]);
        }

        private static LocalDate date(String value) {
            return value == null || value.isBlank() ? null : LocalDate.parse(value);
        }
    }
}
