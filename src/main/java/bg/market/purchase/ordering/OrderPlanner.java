/*
 * Turns one article's demand forecast, stock and delivery dates into an order suggestion, and
 * writes a Bulgarian explanation of how it was reached. A Window splits time into per-day shares:
 * the lead period runs from today to arrival, and the full period runs to the following delivery.
 * The forecast's demand over those periods gives the min and max as quantiles at the service
 * level. The max, less counted stock and stock on order, is raised to a manual floor where one
 * applies and then rounded to packs. A first Plan without text is built so that explain and
 * scenarioNote can quote its rounded figures; the final Plan then adds the explanation, the review
 * flag and its note.
 */
package bg.market.purchase.ordering;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class OrderPlanner {

    /**
     * In round, a leftover larger than this share of a pack always becomes a full extra pack.
     * Example: pack 12 gives a limit of 3.6, so a leftover of 4 rounds up.
     */
    public static final double ROUND_UP_SHARE = 0.30;

    /**
     * A small leftover is dropped only if the demand CDF at position plus the lower pack count
     * stays at or above csl minus this value. With csl 0.95 that means at least 0.90.
     */
    public static final double ROUND_DOWN_TOLERANCE = 0.05;

    /**
     * Opening hours used by todayShare to scale today's demand to the part of the day still ahead.
     */
    static final LocalTime OPENS = LocalTime.of(7, 0);
    static final LocalTime CLOSES = LocalTime.of(21, 0);
    /**
     * Day.month pattern used by dayText and by the dates listed in event and same-day notes.
     */
    static final java.time.format.DateTimeFormatter DAY =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM");

    /**
     * Labels returned by confidence and stored in Plan.confidence.
     */
    public static final String HIGH = "HIGH";
    public static final String MEDIUM = "MEDIUM";
    public static final String LOW = "LOW";

    /**
     * review flags an article when the blended forecast differs from the classic one by more than
     * 30% of the classic total.
     */
    static final double REVIEW_DISAGREEMENT = 0.3;
    /**
     * For weighted articles, differs shows a scenario only if it is at least 5% away from the
     * central max.
     */
    static final double SCENARIO_SAID_KG = 0.05;
    /**
     * dataNotes mentions shared priors and a borrowed weekly shape only while fewer than this many
     * own days are observed.
     */
    static final int SHARED_NOTE_DAYS = 28;

    /**
     * One article's planning inputs. onHand may be negative as recorded in the system. Negative
     * onOrder is clamped to zero in plan. A null pack, or a weighted article, means pack 1. The
     * manual bounds are optional. overdue only adds a line to the text and is never added to the
     * stock position.
     */
    public record Input(
            UUID articleId,
            String unit,
            ArticleForecast forecast,
            BigDecimal onHand,
            BigDecimal onOrder,
            BigDecimal pack,
            String packLabel,
            BigDecimal manualMin,
            BigDecimal manualMax,
            BigDecimal overdue,
            String overdueNote) {

        /**
         * Leaves overdue and overdueNote null, so explain writes no late-delivery line.
         */
        public Input(UUID articleId, String unit, ArticleForecast forecast,
                     BigDecimal onHand, BigDecimal onOrder, BigDecimal pack, String packLabel, BigDecimal manualMin, BigDecimal manualMax) {
            this(articleId, unit, forecast, onHand, onOrder, pack, packLabel, manualMin, manualMax, null, null);
        }
    }

    /**
     * now is the planning moment, delivery the next arrival, nextDelivery the one after it.
     * serviceLevel is the target probability, used directly as the quantile in plan.
     */
    public record Window(LocalDateTime now, LocalDate delivery, LocalDate nextDelivery, double serviceLevel) {

        public LocalDate today() {
            return now.toLocalDate();
        }

        public LocalDate arrival() {
            // A delivery date already in the past is treated as today, which makes the lead period
            // empty.
            return delivery.isBefore(today()) ? today() : delivery;
        }

        public LocalDate following() {
            // Falls back to a week after arrival when nextDelivery is missing or not later than
            // arrival, so the full period always runs past arrival.
            return nextDelivery != null && nextDelivery.isAfter(arrival())
                    ? nextDelivery : arrival().plusDays(7);
        }

        /**
         * Fraction of opening time still ahead. Example: at 14:00, 420 of 840 minutes remain,
         * giving 0.5. At or before 7:00 the result is 1, and at or after 21:00 it is 0.
         */
        public double todayShare() {
            LocalTime t = now.toLocalTime();
            if (!t.isAfter(OPENS)) return 1.0;
            if (!t.isBefore(CLOSES)) return 0.0;
            return (double) Duration.between(t, CLOSES).toMinutes()
                    / Duration.between(OPENS, CLOSES).toMinutes();
        }

        /**
         * From today inclusive to arrival exclusive; empty when arrival is today.
         */
        public List<ArticleForecast.DayShare> leadDays() {
            return days(today(), arrival());
        }

        /**
         * From today inclusive to the following delivery exclusive, so it always contains at least
         * the lead days.
         */
        public List<ArticleForecast.DayShare> allDays() {
            return days(today(), following());
        }

        /**
         * Each day gets share 1.0 except today, which gets todayShare. Example: Monday 14:00 with
         * arrival on Wednesday yields Mon 0.5 and Tue 1.0.
         */
        private List<ArticleForecast.DayShare> days(LocalDate from, LocalDate until) {
            List<ArticleForecast.DayShare> res = new java.util.ArrayList<>();
            for (LocalDate d = from; d.isBefore(until); d = d.plusDays(1)) {
                res.add(new ArticleForecast.DayShare(d, d.equals(today()) ? todayShare() : 1.0));
            }
            return res;
        }
    }

    /**
     * Result of plan. The amounts are rounded by amount or amount1 and kept at scale 3. certainty
     * is the probability that full-period demand stays within position plus quantity. flag is
     * null, "REVIEW" or "SLEEPING_EMPTY".
     */
    public record Plan(
            BigDecimal min,
            BigDecimal max,
            BigDecimal forecastLead,
            BigDecimal forecastTotal,
            BigDecimal onHandCounted,
            BigDecimal needed,
            BigDecimal quantity,
            boolean negativeStock,
            boolean manualFloor,
            String confidence,
            double certainty,
            String explanation,
            String flag,
            Scenarios scenarios,
            String flagNote
    ) {

        /**
         * Shorter constructors fill the trailing fields with null.
         */
        public Plan(BigDecimal min, BigDecimal max, BigDecimal forecastLead, BigDecimal forecastTotal,
                    BigDecimal onHandCounted, BigDecimal needed, BigDecimal quantity,
                    boolean negativeStock, boolean manualFloor, String confidence,
                    double certainty, String explanation, String flag, Scenarios scenarios) {
            this(min, max, forecastLead, forecastTotal, onHandCounted, needed, quantity,
                    negativeStock, manualFloor, confidence, certainty, explanation, flag, scenarios, null);
        }

        public Plan(BigDecimal min, BigDecimal max, BigDecimal forecastLead, BigDecimal forecastTotal,
                    BigDecimal onHandCounted, BigDecimal needed, BigDecimal quantity,
                    boolean negativeStock, boolean manualFloor, String confidence,
                    double certainty, String explanation, String flag) {
            this(min, max, forecastLead, forecastTotal, onHandCounted, needed, quantity,
                    negativeStock, manualFloor, confidence, certainty, explanation, flag, null, null);
        }

        public Plan(BigDecimal min, BigDecimal max, BigDecimal forecastLead, BigDecimal forecastTotal,
                    BigDecimal onHandCounted, BigDecimal needed, BigDecimal quantity,
                    boolean negativeStock, boolean manualFloor, String confidence,
                    double certainty, String explanation) {
            this(min, max, forecastLead, forecastTotal, onHandCounted, needed, quantity,
                    negativeStock, manualFloor, confidence, certainty, explanation, null, null, null);
        }
    }

    /**
     * Alternative full-period max values at the same service level. Each field is null when its
     * case does not apply.
     */
    public record Scenarios(
            BigDecimal withoutEventMax,
            BigDecimal badWeatherMax) {
    }

    private OrderPlanner() {
    }

    /**
     * Computes min and max from the horizon quantiles, subtracts the stock position, applies the
     * manual floor, rounds to packs, then computes certainty, confidence and the text. A null
     * onHand or onOrder counts as zero.
     */
    public static Plan plan(Input in, Window win) {
        ArticleForecast f = in.forecast();

        // Weighted articles are handled in tenths and never use packs.
        boolean w = f.weighted();
        HorizonDemand lead = f.horizon(win.leadDays());
        HorizonDemand full = f.horizon(win.allDays());
        double csl = win.serviceLevel();

        // min covers demand until the delivery arrives; max covers demand until the following
        // delivery. Both are taken at the same quantile.
        double min = lead.quantile(csl);
        double max = full.quantile(csl);

        double onHand = num(in.onHand());
        // Negative system stock is flagged and explained but counted as zero.
        boolean negative = onHand < 0;
        double counted = Math.max(0, onHand);
        double onOrder = Math.max(0, num(in.onOrder()));
        double position = counted + onOrder;

        // Example: max 20, counted 5 and on order 3 gives position 8 and need 12. A position above
        // max gives 0.
        double need = Math.max(0, max - position);
        boolean manualFloor = false;
        Double manualTarget = null;
        // The manual floor applies only when the position is at or below manualMin. It fills up to
        // manualMax, or to manualMin if no max is set. It replaces need only when that gap is
        // larger. Example: min 10, max 30, position 8 and need 12 give a gap of 22, so need
        // becomes 22 and manualFloor is set.
        if (in.manualMin() != null && position <= in.manualMin().doubleValue()) {
            manualTarget = (in.manualMax() != null ? in.manualMax() : in.manualMin()).doubleValue();
            double gap = manualTarget - position;
            if (gap > need + 1e-9) {
                need = gap;
                manualFloor = true;
            }
        }

        // A pack below 1 is raised to 1, which makes round return whole units.
        double pack = (w || in.pack() == null) ? 1.0 : Math.max(1, in.pack().doubleValue());
        double quantity = round(need, pack, w, position, full, csl);

        // Uses the rounded quantity, so rounding a pack down shows up as lower certainty.
        double certainty = full.cdf(position + quantity);
        String confidence = confidence(f);
        // Rounds the displayed need up to tenths or whole units. The 1e-9 keeps floating noise
        // from adding a step: 12.3 times 10 is slightly above 123, yet still gives 12.3.
        double shownNeed = w
                ? Math.ceil(need * 10 - 1e-9) / 10
                : Math.ceil(need - 1e-9);

        // Scenarios are computed before head because scenarioNote reads them from it.
        Scenarios scenarios = scenarios(f, win, csl);
        // Intermediate plan without explanation or flag, so explain can quote exactly the rounded
        // numbers the final plan returns.
        Plan head = new Plan(
                amount(min, w), amount(max, w),
                amount1(lead.mean()), amount1(full.mean()),
                amount(counted, w), amount(shownNeed, w), amount(quantity, w),
                negative, manualFloor, confidence, certainty, null, null, scenarios);
        String explanation = explain(in, win, f, head, onHand, onOrder, manualTarget, pack);
        String flagNote = reviewNote(f, win.today());
        // SLEEPING_EMPTY takes precedence. Otherwise REVIEW is set when an active review note
        // exists or the blended and classic forecasts disagree. The note is dropped for
        // sleeping-empty articles.
        String flag = f.sleepingEmpty() ? "SLEEPING_EMPTY"
                : (flagNote != null || review(f, win.allDays()))
                ? "REVIEW" : null;
        // Copies head's values and adds the explanation, the flag and the note.
        return new Plan(head.min(), head.max(), head.forecastLead(), head.forecastTotal(),
                head.onHandCounted(), head.needed(), head.quantity(),
                negative, manualFloor, confidence, certainty, explanation, flag, scenarios,
                f.sleepingEmpty() ? null : flagNote);
    }

    /**
     * Returns the last learned miss's cause only while its reviewUntil is today or later. It
     * returns null when any link is missing or the cause is blank.
     */
    static String reviewNote(ArticleForecast f, LocalDate today) {
        ArticleForecast.LearnedCorrection c = f.learned();
        if (c == null || c.last() == null || c.last().reviewUntil() == null
                || today == null || c.last().reviewUntil().isBefore(today)) return null;
        String cause = c.last().reviewCause();
        return cause == null || cause.isBlank() ? null : cause;
    }

    /**
     * Only articles with own days, positive level, and neither dormant nor sleeping-empty get
     * scenarios. The without-event case needs an active event; the bad-weather case needs weather
     * sensitivity. The result is null if neither applies.
     */
    static Scenarios scenarios(ArticleForecast f, Window win, double csl) {
        if (!f.ownDays() || f.level() <= 0 || f.dormant() || f.sleepingEmpty()) return null;
        boolean w = f.weighted();
        BigDecimal withoutEvent = null;
        if (f.event() != null) {
            withoutEvent = amount(f.horizon(win.allDays(),
                    ArticleForecast.Scenario.WITHOUT_EVENT).quantile(csl), w);
        }
        BigDecimal badWeather = null;
        if (f.weather() != null && f.weather().sensitive()) {
            badWeather = amount(f.horizon(win.allDays(),
                    ArticleForecast.Scenario.BAD_WEATHER).quantile(csl), w);
        }
        return (withoutEvent == null && badWeather == null) ? null
                : new Scenarios(withoutEvent, badWeather);
    }

    /**
     * An active event always triggers review. Otherwise the share-weighted means are compared:
     * classic 10 and blended 14 differ by 4, which exceeds 3, so the result is true. A zero
     * classic total never triggers.
     */
    static boolean review(ArticleForecast f, List<ArticleForecast.DayShare> days) {
        if (!f.ownDays() || f.level() <= 0 || f.dormant()) return false;
        if (f.event() != null) return true;
        ArticleForecast classic = f.classic();
        double blended = 0, plain = 0;
        for (ArticleForecast.DayShare day : days) {
            blended += f.meanOn(day.day()) * day.share();
            plain += classic.meanOn(day.day()) * day.share();
        }
        return plain > 0 && Math.abs(blended - plain) > REVIEW_DISAGREEMENT * plain;
    }

    // Rounds up to whole packs; a small remainder is dropped only if the service level barely suffers.
    static double round(double need, double pack, boolean weighted,
                        double position, HorizonDemand full, double csl) {
        // Any need at or below 1e-9 orders nothing.
        if (need <= 1e-9) return 0;
        // Weighted articles are rounded up to the next tenth and skip pack logic.
        if (weighted) return Math.ceil(need * 10 - 1e-9) / 10.0;

        double whole = Math.ceil(need - 1e-9);
        if (pack <= 1) return whole;

        // Example: need 26 with pack 12 gives base 2 and leftover 2, which is not above 3.6. So 24
        // is returned if the CDF at position + 24 still meets csl − 0.05, otherwise 36. A need of
        // 29 leaves 5 and goes straight to 36.
        double base = Math.floor(whole / pack);
        double remainder = whole - base * pack;
        // Whole multiples of the pack are returned unchanged.
        if (remainder <= 1e-9) return whole;

        double up = (base + 1) * pack;

        if (remainder > ROUND_UP_SHARE * pack) return up;

        double down = base * pack;
        boolean servedSafely = full.cdf(position + down) >= csl - ROUND_DOWN_TOLERANCE;
        return servedSafely ? down : up;
    }

    /**
     * HIGH needs at least 42 observed days and 30 units sold; MEDIUM needs 14 and 5. Dormant or
     * sleeping-empty articles are always LOW.
     */
    static String confidence(ArticleForecast f) {
        if (f.dormant() || f.sleepingEmpty()) return LOW;
        if (f.observedDays() >= 42 && f.sold() >= 30) return HIGH;
        if (f.observedDays() >= 14 && f.sold() >= 5) return MEDIUM;
        return LOW;
    }

    /**
     * Builds sentences in a fixed order: article situation, data notes, import note, forecast
     * details (only with positive level), stock lines, manual floor, then the order line. The
     * sentences are joined with single spaces.
     */
    static String explain(Input in, Window win, ArticleForecast f, Plan head,
                          double onHand, double onOrder, Double manualTarget, double pack) {
        // A blank or missing unit defaults to pieces.
        String unit = in.unit() == null || in.unit().isBlank() ? "бр." : in.unit();
        List<String> lines = new java.util.ArrayList<>();

        String group = f.group() == null || f.group().isBlank()
                ? "магазина" : "групата „" + f.group() + "“";

        // The branches are exclusive and the first match wins: sleeping-empty, dormant, no level,
        // new with imported history, new with a prior, then the usual case.
        if (f.sleepingEmpty()) {
            lines.add("Без продажби " + f.seenDays() + " дни, но и без наличност - не е ясно "
                    + "дали не се търси, или просто го е нямало.");
            lines.add(f.level() > 0
                    ? "Смята се " + (f.sharedPrior() ? sharedFrom(f) : "по " + group)
                    + " (" + num(f.level()) + " " + unit + "/ден) - реши дали да се поръча."
                    : "Няма по какво да се сметне - реши дали да се поръча.");
        } else if (f.dormant()) {
            lines.add("Не се е продавал " + f.observedDays() + " дни - не се поръчва по прогноза.");
        } else if (f.level() <= 0) {
            lines.add("Няма продажби, от които да се съди.");
        } else if (f.observedDays() < DemandModel.NEW_DAYS && f.calendar().imported() != null) {
            var imp = f.calendar().imported();
            lines.add("Нов тук (" + f.observedDays() + " дни): " + num(f.level()) + " " + unit
                    + "/ден, по историята от " + imp.source()
                    + " (" + num(imp.level()) + "/ден).");
        } else if (f.observedDays() < DemandModel.NEW_DAYS && f.priorLevel() > 0) {
            lines.add("Нов артикул (" + f.observedDays() + " дни): " + num(f.level()) + " " + unit + "/ден"
                    + (f.sharedPrior()
                    ? "."
                    : ", " + (f.group() == null || f.group().isBlank()
                    ? "по магазина" : "по групата „" + f.group() + "“")
                    + " (" + num(f.priorLevel()) + "/ден)."));
        } else {
            lines.add("Обикновено " + num(f.level()) + " " + unit + "/ден (" + f.observedDays() + " дни).");
        }

        lines.addAll(dataNotes(f, unit));

        String importNote = importNote(f, unit);
        if (!importNote.isEmpty()) lines.add(importNote);

        // Each helper returns an empty string when it has nothing to say, so only non-empty notes
        // are added.
        if (f.level() > 0) {
            String days = weekdayNotes(f, win);
            if (!days.isEmpty()) lines.add(days);
            String calendar = calendarNotes(f, win.allDays());
            if (!calendar.isEmpty()) lines.add(calendar);

            String season = seasonNote(f, win.allDays());
            if (!season.isEmpty()) lines.add(season);

            String weather = weatherNote(f, win.allDays());
            if (!weather.isEmpty()) lines.add(weather);

            String sameDay = sameDayNote(f, win.allDays(), unit);
            if (!sameDay.isEmpty()) lines.add(sameDay);

            String event = eventNote(f, win.allDays(), unit);
            if (!event.isEmpty()) lines.add(event);

            String scenarios = scenarioNote(head, win, f.weighted());
            if (!scenarios.isEmpty()) lines.add(scenarios);

            String learned = learnedNote(f, win.allDays(), unit);
            if (!learned.isEmpty()) lines.add(learned);

            // Uses the rounded lead and total means from head, not the quantiles.
            lines.add(sentence("До доставката в " + dayText(win.arrival())
                    + " се очакват " + num(head.forecastLead().doubleValue()) + " " + unit
                    + ", до следващата (" + dayText(win.following()) + ") - "
                    + num(head.forecastTotal().doubleValue()) + " " + unit));

            // Example: service level 0.95 prints as 95, followed by the head min and max.
            lines.add("За " + percent(win.serviceLevel()) + "% сигурност: мин. "
                    + num(head.min().doubleValue()) + ", макс. " + num(head.max().doubleValue()) + ".");
        }

        // Uses the raw onHand, so a negative system value is shown together with the note that it
        // counts as zero.
        if (onHand < 0) {
            lines.add("Наличност " + num(onHand) + " в системата - брои се 0.");
        } else {
            lines.add("Налични " + num(onHand) + ".");
        }

        if (onOrder > 0) {
            lines.add("На път " + num(onOrder) + ".");
        }
        // Overdue quantity is only reported; plan never adds it to the position.
        double overdue = num(in.overdue());
        if (overdue > 0) {
            lines.add("Закъсняла доставка: " + num(overdue)
                    + (in.overdueNote() == null || in.overdueNote().isBlank() ? "" : " " + in.overdueNote())
                    + " - не се брои като на път.");
        }

        // Written only when the floor actually raised the need, not merely when the position was
        // below the manual minimum.
        if (head.manualFloor() && manualTarget != null) {
            lines.add("Под ръчния минимум " + num(in.manualMin().doubleValue())
                    + " - допълва се до " + num(manualTarget.doubleValue()) + ".");
        }

        double quantity = head.quantity().doubleValue();
        if (quantity <= 0) {
            lines.add("Не трябва поръчка.");
        } else {
            String packPart = "";
            if (pack > 1) {
                // The quantity from round is a pack multiple, so 36 with pack 12 gives 3. A suffix
                // is appended to the label for counts other than one.
                long boxes = Math.round(quantity / pack);
                String label = (in.packLabel() == null || in.packLabel().isBlank()) ? "кашон" : in.packLabel();
                packPart = " (" + boxes + " " + (boxes == 1 ? label : label + "а") + " по " + num(pack) + ")";
            }
            lines.add("Нужни " + num(head.needed().doubleValue())
                    + " → поръчай " + num(quantity) + packPart + ".");
        }
        return String.join(" ", lines);
    }

    /**
     * Full date pattern, used for the imported history's range.
     */
    static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Threshold below which a factor's distance from 1 is not worth mentioning. seasonNote,
     * weatherNote and learnedNote all use it.
     */
    static final double WEATHER_SAID = 0.05;

    /**
     * Minimum distance from 1 for a rebound factor to be described.
     */
    static final double REBOUND_SAID = 0.03;

    /**
     * A forecast temperature change of at least this many degrees is called sharp; the same number
     * is quoted as the cooling in the bad-weather scenario text.
     */
    static final double SHARP_CHANGE = 5.0;


    /**
     * Averages the seasonal factor over days with a positive share, weighted by share. Example:
     * share 0.5 at 1.2 and share 1 at 1.1 give 1.7/1.5 ≈ 1.13. The result is empty within 5% of 1.
     */
    static String seasonNote(ArticleForecast f, List<ArticleForecast.DayShare> days) {
        YearlySeason.Curve season = f.calendar().season();
        if (season == null || days.isEmpty()) return "";
        double sum = 0, weight = 0;
        for (ArticleForecast.DayShare day : days) {
            if (day.share() <= 0) continue;
            sum += season.factor(day.day()) * day.share();
            weight += day.share();
        }
        if (weight <= 0) return "";
        double factor = sum / weight;
        if (Math.abs(factor - 1.0) < WEATHER_SAID) return "";

        // The month named is that of the middle day of the period.
        LocalDate mid = days.get(days.size() / 2).day();
        String group = f.group() == null || f.group().isBlank() ? null : f.group();
        // Describes where the curve came from; any source other than OWN or GROUP is described as
        // store-wide.
        String origin = switch (season.source()) {
            case "OWN" ->
                    "по собствените продажби (" + season.monthsSeen() + " месеца)";
            case "GROUP" ->
                    group == null ? "по магазина" : "по групата „" + group + "“";
            default -> "по магазина";
        };
        return "Сезон (" + YearlySeason.MONTHS.get(mid.getMonthValue() - 1) + ") ×"
                + num2(factor) + " - " + origin + ".";
    }



    /**
     * Scans open days with a positive share. It tracks the strongest rebound day, the day with the
     * strongest non-rebound weather effect among days with a forecast, and totals with and without
     * weather. The note names the strongest day first, then the rebound, then the whole-period
     * effect when more than one day moved.
     */
    static String weatherNote(ArticleForecast f, List<ArticleForecast.DayShare> days) {
        ArticleForecast.WeatherEffect weather = f.weather();
        if (weather == null || days.isEmpty()) return "";

        ArticleForecast.DayShare worst = null;
        Weather.Ahead worstFrom = null;
        double worstFactor = 1.0;
        int movedDays = 0;
        double seen = 0, without = 0;
        LocalDate rebound = null;
        Weather.Ahead reboundFrom = null;
        double reboundFactor = 1.0;
        for (ArticleForecast.DayShare day : days) {
            if (day.share() <= 0 || f.closedOn(day.day().getDayOfWeek())) continue;
            double raw = weather.factor(day.day());
            double base = f.meanOn(day.day()) * day.share();
            // Dividing out the raw factor estimates demand without weather. Example: a base of 12
            // at factor 1.2 adds 10 to without, so seen/without gives the period multiplier.
            seen += base;
            without += raw > 0 ? base / raw : base;

            Weather.Ahead ahead = weather.ahead(day.day());
            if (ahead != null && ahead.run() != null) {
                double factor = weather.reboundFactor(day.day());
                // Comparing |log| treats drops and rises alike: ×0.8 (0.223) outranks ×1.2
                // (0.182).
                if (Math.abs(factor - 1.0) >= REBOUND_SAID
                        && Math.abs(Math.log(factor)) > Math.abs(Math.log(reboundFactor))) {
                    rebound = day.day();
                    reboundFrom = ahead;
                    reboundFactor = factor;
                }
            }

            double factor = weather.factorWithoutRebound(day.day());
            // Days without a forecast, or with an effect under 5%, are not counted as moved.
            if (ahead == null || Math.abs(factor - 1.0) < WEATHER_SAID) continue;
            movedDays++;
            if (worst == null || Math.abs(Math.log(factor)) > Math.abs(Math.log(worstFactor))) {
                worst = day;
                worstFrom = ahead;
                worstFactor = factor;
            }
        }

        String after = rebound == null ? "" : reboundWords(weather, rebound, reboundFrom, reboundFactor);

        // With no moved day, only the rebound sentence is given, its first letter lowered to
        // follow the prefix.
        if (worst == null) {
            return after.isEmpty() ? "" : "Времето: " + Character.toLowerCase(after.charAt(0)) + after.substring(1);
        }

        Weather.Point point = worstFrom.point();
        List<String> facts = new ArrayList<>();
        // The temperature anomaly is mentioned only when it rounds to at least 2 degrees.
        long amp = Math.round(Math.abs(point.anomaly()));
        if (amp >= 2) facts.add("с " + amp + "° " + (point.anomaly() < 0 ? "под" : "над") + " нормалното");
        if (point.change() <= -SHARP_CHANGE) facts.add("рязко застудяване");
        else if (point.change() >= SHARP_CHANGE) facts.add("рязко затопляне");
        if (point.rain()) facts.add("дъжд");
        else if (point.sky() != null && !"променливо".equals(point.sky())) facts.add(point.sky());

        // Whole effect of the worst day's weather, shown as a percentage next to the forecast's
        // reliability and the applied worstFactor.
        double full = weather.fullFactorWithoutRebound(point) - 1.0;
        String forecastAhead = worstFrom.lead() == 0 ? "прогнозата за днес"
                : "прогнозата " + worstFrom.lead() + (worstFrom.lead() == 1 ? " ден" : " дни") + " напред";

        String note = "Времето: " + dayText(worst.day()) + " ~" + Math.round(point.temperature()) + "°"
                + (facts.isEmpty() ? "" : " (" + String.join(", ", facts) + ")")
                + " - при такова време се продава ~" + Math.round(Math.abs(full) * 100) + "% "
                + (full < 0 ? "по-малко" : "повече") + "; " + forecastAhead + " се сбъдва ~"
                + Math.round(worstFrom.reliability() * 100) + "% → ×" + num2(worstFactor) + ".";
        if (!after.isEmpty()) note += " " + after;
        // The period total is added only when several days moved and a weather-free total exists.
        if (movedDays > 1 && without > 0) {
            note += " За целия период времето прави ×" + num2(seen / without) + ".";
        }
        return note;
    }

    /**
     * full is exp(article rebound × point rebound) − 1. Example: a product of 0.2 gives about 22%
     * more. The reliability of the preceding bad run is added only below 0.995, since at or above
     * that it would round to 100%.
     */
    static String reboundWords(ArticleForecast.WeatherEffect weather, LocalDate day, Weather.Ahead first, double factor) {
        Weather.Run run = first.run();
        double full = Math.exp(weather.rebound() * first.point().rebound()) - 1.0;
        String forecastAhead = first.lead() == 0 ? "прогнозата за днес"
                : "прогнозата " + first.lead() + (first.lead() == 1 ? " ден" : " дни") + " напред";
        String note = "Първи хубав ден " + dayText(day) + " след " + Weather.Run.daysWords(run.days())
                + " " + run.words() + " - при такова време се продава ~"
                + Math.round(Math.abs(full) * 100) + "% " + (full < 0 ? "по-малко" : "повече")
                + " (по опита на " + (weather.reboundOwn() ? "артикула" : "подобните артикули")
                + "); " + forecastAhead + " се сбъдва ~" + Math.round(first.reliability() * 100) + "%";
        if (run.reliability() < 0.995) {
            note += ", а лошите дни преди него ~" + Math.round(run.reliability() * 100) + "%";
        }
        return note + " → ×" + num2(factor) + ".";
    }

    /**
     * For each open day with a positive share, holiday and pre-holiday notes come first, then
     * custom rules. Factor 0 means closed. Otherwise a note appears only with last-year wording or
     * a deviation of at least 0.1 from 1. Notes are joined with semicolons and capitalised.
     */
    static String calendarNotes(ArticleForecast f, List<ArticleForecast.DayShare> days) {
        ArticleForecast.CalendarEffects calendar = f.calendar();
        if (calendar.calendar() == null) return "";
        List<String> notes = new ArrayList<>();
        for (ArticleForecast.DayShare day : days) {
            if (day.share() <= 0 || f.closedOn(day.day().getDayOfWeek())) continue;
            BulgarianCalendar.Kind kind = calendar.kind(day.day());

            if (kind != BulgarianCalendar.Kind.NORMAL) {
                double factor = calendar.holidayFactor(day.day(), f.ownDays());
                String reason = kind == BulgarianCalendar.Kind.HOLIDAY
                        ? "празник" : "предпразничен ден";
                ArticleForecast.HolidayEffect own = calendar.holidayEffect(
                        calendar.holidayKey(day.day()));
                if (own != null) reason += " (" + own.name() + ")";

                // Last-year wording is attempted only for articles with own days and a known
                // effect for this holiday.
                String lastYear = own != null && f.ownDays()
                        ? lastYearWords(f, own, kind, factor) : null;
                if (factor == 0) {
                    notes.add(reason + " " + dayText(day.day()) + ": затворено");
                } else if (lastYear != null) {
                    notes.add(reason + " " + dayText(day.day()) + lastYear);
                } else if (Math.abs(factor - 1.0) >= 0.1) {
                    notes.add(reason + " " + dayText(day.day()) + " ×" + num(factor));
                }
            }

            // Rules are checked separately from the holiday kind, so one day can produce several
            // notes.
            for (ArticleForecast.RuleEffect rule : calendar.rulesOn(day.day())) {
                if (rule.factor() == 0) {
                    notes.add(rule.name() + " " + dayText(day.day()) + ": затворено");
                } else if (Math.abs(rule.factor() - 1.0) >= 0.1) {
                    notes.add(rule.name() + " " + dayText(day.day()) + " ×" + num(rule.factor()));
                }
            }
        }
        if (notes.isEmpty()) return "";
        String text = String.join("; ", notes);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1) + ".";
    }

    /**
     * Returns null for factors within 0.1 of 1. A LAST_YEAR basis with a ratio quotes last year's
     * change. GROUP and SHOP bases are quoted only when the article had no days of that kind.
     * Otherwise the result is null and the caller prints the plain factor.
     */
    static String lastYearWords(ArticleForecast f, ArticleForecast.HolidayEffect own,
                                BulgarianCalendar.Kind kind, double applied) {
        boolean holiday = kind == BulgarianCalendar.Kind.HOLIDAY;
        String basis = holiday ? own.holidaySource() : own.preHolidaySource();
        if (Math.abs(applied - 1.0) < 0.1) return null;

        if ("LAST_YEAR".equals(basis)) {
            Double ratio = holiday ? own.lastYearRatio() : own.lastYearPreRatio();
            int days = holiday ? own.lastYearDays() : own.lastYearPreDays();
            if (ratio != null) {
                return ": миналата година " + signedPercent(ratio)
                        + " спрямо обикновен ден (" + days
                        + (days == 1 ? " ден" : " дни") + ") → ×" + num2(applied);
            }
        }

        boolean lastYearMissing = (holiday ? own.holidayDays() : own.preHolidayDays()) == 0;
        if ("GROUP".equals(basis) && lastYearMissing) {
            String group = f.group() == null || f.group().isBlank()
                    ? "по магазина" : "по групата „" + f.group() + "“";
            return ": артикулът го нямаше миналата година - " + group + " "
                    + signedPercent(applied) + " → ×" + num2(applied);
        }
        if ("SHOP".equals(basis) && lastYearMissing) {
            return " ×" + num2(applied) + " - по магазина миналата година";
        }
        return null;
    }

    /**
     * Example: 1.25 gives "+25%", 0.8 gives "-20%", and 1.0 gives "0%".
     */
    static String signedPercent(double factor) {
        long change = Math.round((factor - 1.0) * 100);
        return (change > 0 ? "+" : "") + change + "%";
    }

    /**
     * Weekday name arrays are indexed Monday = 0 through getValue() − 1. The three arrays hold
     * grammatical forms for different sentence positions.
     */
    static final String[] WEEKDAY_PLURAL = {
            "понеделниците", "вторниците", "срядите", "четвъртъците",
            "петъците", "съботите", "неделите"};

    static final String[] WEEKDAY_BARE = {
            "понеделници", "вторници", "среди", "четвъртъци",
            "петъци", "съботи", "недели"};

    static final String[] WEEKDAY_COUNTED = {
            "понеделника", "вторника", "среди", "четвъртъка",
            "петъка", "съботи", "недели"};

    /**
     * At most four analog dates are listed per weekday.
     */
    static final int SAME_DAY_SAID_DATES = 4;

    /**
     * An analog whose weight is below 75% of its recency weight counts as held down by weather.
     */
    static final double SAME_DAY_SAID_WEIGHT = 0.75;

    /**
     * Collects distinct weekdays with a positive share, in first-seen order. Closed days and
     * multipliers at least 0.15 away from 1 are listed.
     */
    static String weekdayNotes(ArticleForecast f, Window win) {
        java.util.Set<java.time.DayOfWeek> seen = new java.util.LinkedHashSet<>();
        for (ArticleForecast.DayShare day : win.allDays()) {
            if (day.share() > 0) seen.add(day.day().getDayOfWeek());
        }

        List<String> notes = new ArrayList<>();
        for (java.time.DayOfWeek day : seen) {
            if (f.closedOn(day)) {
                notes.add(Weekdays.longName(day) + ": затворено");
            } else if (Math.abs(f.multiplier(day) - 1.0) >= 0.15) {
                notes.add(Weekdays.longName(day) + " ×" + num(f.multiplier(day)));
            }
        }
        if (notes.isEmpty()) return "";
        String text = String.join(", ", notes);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1) + ".";
    }

    /**
     * Each note appears only when its detail is present or positive. Null details give an empty
     * list.
     */
    static List<String> dataNotes(ArticleForecast f, String unit) {
        List<String> notes = new ArrayList<>();
        ArticleForecast.Details d = f.details();
        if (d == null) return notes;

        if (d.croston() != null && d.classification() != null) {
            notes.add("Продава се рядко: средно веднъж на "
                    + num(d.classification().adi()) + " дни по "
                    + num(d.classification().meanSize()) + " " + unit
                    + " - " + d.croston().method() + " (Кростън) дава "
                    + num(d.croston().rate()) + " " + unit + "/ден.");
        }
        if (d.censoredDays() > 0) {
            notes.add(d.censoredDays() + (d.censoredDays() == 1 ? " ден" : " дни")
                    + " без наличност не са броени като нулеви продажби"
                    + (d.missed() > 0.05
                    ? " (по модела щяха да се продадат ~" + num(d.missed()) + " " + unit + ")" : "")
                    + ".");
        }
        if (d.partialDays() > 0) {
            notes.add(d.partialDays() + (d.partialDays() == 1 ? " ден свършил" : " дни свършвал")
                    + " през деня - допълнен" + (d.partialDays() == 1 ? "" : "и") + " до цял ден.");
        }
        if (d.negativeDays() > 0) {
            notes.add(d.negativeDays() + (d.negativeDays() == 1 ? " ден" : " дни")
                    + " с продажби при нулева или отрицателна наличност в системата - броени са "
                    + "(провери наличността).");
        }

        // Prior notes stop once the article is dormant, sleeping-empty, or has at least
        // SHARED_NOTE_DAYS own days.
        if (!f.dormant() && !f.sleepingEmpty() && f.observedDays() < SHARED_NOTE_DAYS) {
            // A shared prior is mentioned only if it weighs at least half a day of own sales.
            if (f.sharedPrior() && f.priorDays() >= 0.5) {
                String group = f.group() != null && !f.group().isBlank()
                        ? " за групата „" + f.group() + "“" : "";
                notes.add("Ориентир от " + d.priorFrom() + " други обекта"
                        + ("SHARED_GROUP".equals(d.priorSource()) ? group
                        : " (същия баркод)") + ": " + num(f.priorLevel()) + " " + unit
                        + "/ден - тежи колкото " + num(f.priorDays()) + " дни собствени продажби.");
            }
            if (d.shapeFrom() > 0) {
                notes.add("Дните от седмицата и празниците - по ориентир от "
                        + d.shapeFrom() + " други обекта, докато собствените данни стигнат.");
            }
        }
        return notes;
    }

    /**
     * Shows 0 as the source count when details are missing.
     */
    static String sharedFrom(ArticleForecast f) {
        return "по ориентир от " + (f.details() == null ? 0 : f.details().priorFrom())
                + " други обекта";
    }

    /**
     * Empty when there is no imported history or it spans no days.
     */
    static String importNote(ArticleForecast f, String unit) {
        ArticleForecast.Imported imported = f.calendar().imported();
        if (imported == null || imported.days() <= 0) return "";
        return "Начална оценка от историята в " + imported.source() + " ("
                + imported.days() + " дни, " + DAY_YEAR.format(imported.from())
                + " - " + DAY_YEAR.format(imported.to()) + ", " + num(imported.level())
                + " " + unit + "/ден) - тежи ~" + num(imported.weight())
                + " дни продажби тук.";
    }

    /**
     * Describes the same-weekday level for at most two weekdays that have enough analogs. The
     * first weekday lacking analogs supplies a fallback, used only if no clause was written. A
     * group lift of at least 0.1 from 1 is appended for the first clause weekday that has one.
     */
    static String sameDayNote(ArticleForecast f, List<ArticleForecast.DayShare> days, String unit) {
        ArticleForecast.SameDayLevel sameDay = f.sameDay();
        if (!f.ownDays() || sameDay == null || f.level() <= 0 || f.dormant()
                || f.sleepingEmpty() || f.details().croston() != null) return "";

        // Too few own days: says the all-days model is used instead.
        if (f.observedDays() < DemandModel.SAME_DAY_OWN_DAYS) {
            return "Малко собствени дни (" + f.observedDays()
                    + ") - смята се по модела от всички дни.";
        }

        List<String> clauses = new ArrayList<>();
        String fallback = null;
        Set<DayOfWeek> seen = new LinkedHashSet<>();
        int liftWeekday = -1;
        for (ArticleForecast.DayShare share : days) {
            LocalDate day = share.day();
            DayOfWeek dow = day.getDayOfWeek();
            // Only days after the fit date count. seen.add rejects repeated weekdays, so each
            // weekday is considered once, at its first date. A null fittedTo skips every day.
            if (share.share() <= 0 || f.closedOn(dow) || sameDay.fittedTo() == null
                    || !day.isAfter(sameDay.fittedTo()) || !seen.add(dow)) continue;
            int w = dow.getValue() - 1;
            ArticleForecast.SameDayLevel.Weekday weekday = sameDay.weekdays().get(w);
            if (weekday.enough()) {
                if (clauses.size() < 2) {
                    clauses.add(sameDayClause(f, sameDay.on(day, f), day, unit));
                    if (liftWeekday < 0 && Math.abs(weekday.groupLift() - 1.0) >= 0.1) {
                        liftWeekday = w;
                    }
                }
            } else if (fallback == null) {
                fallback = fewAnalogs(f, weekday, day, unit);
            }
        }
        if (clauses.isEmpty()) return fallback == null ? "" : fallback;

        String text = String.join("; ", clauses);
        text = text.endsWith(".") ? text : text + ".";
        if (liftWeekday >= 0) {
            String group = f.group() == null || f.group().isBlank()
                    ? "По магазина" : "По групата „" + f.group() + "“";
            text += " " + group + " последните " + WEEKDAY_BARE[liftWeekday] + " ×"
                    + num2(sameDay.weekdays().get(liftWeekday).groupLift()) + ".";
        }
        return text;
    }

    /**
     * Lists up to four analog dates and their sales in reverse list order and states the estimate.
     * When weather-similarity weighting applies, it names the analog weighed down most, or else
     * the expected weather. Without that weighting, it says why all analogs count equally or gives
     * the model value.
     */
    private static String sameDayClause(ArticleForecast f, ArticleForecast.SameDayLevel.Estimate estimate,
                                        LocalDate target, String unit) {
        List<ArticleForecast.SameDayLevel.Analog> analogs = estimate.analogs();
        int w = target.getDayOfWeek().getValue() - 1;
        int said = Math.min(SAME_DAY_SAID_DATES, analogs.size());
        List<String> dates = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int k = said - 1; k >= 0; k--) {
            ArticleForecast.SameDayLevel.Analog analog = analogs.get(k);
            dates.add(DAY.format(analog.day()));
            // When the counted value is below actual sales, it is shown in parentheses.
            values.add(num(analog.sold()) + (analog.taken() < analog.sold() - 1e-9
                    ? " (взет като " + num(analog.taken()) + ")" : ""));
        }

        ArticleForecast.WeatherEffect weather = f.weather();
        Weather.Ahead ahead = weather == null ? null : weather.ahead(target);
        // Weather kernel wording applies only when the estimate used similarity weights and a
        // forecast exists for the target day.
        boolean kernel = estimate.similar() && ahead != null;
        // The least similar analog by weather, if any weighs noticeably less than its recency alone.
        int lightest = -1;
        if (kernel) {
            for (int k = 0; k < said && k < estimate.weights().length; k++) {
                // A zero recency is treated as full similarity, which avoids division by zero.
                double similarity = analogs.get(k).recency() > 0
                        ? estimate.weights()[k] / analogs.get(k).recency() : 1.0;
                if (similarity < SAME_DAY_SAID_WEIGHT
                        && (lightest < 0 || similarity < estimate.weights()[lightest] / analogs.get(lightest).recency())) {
                    lightest = k;
                }
            }
        }

        StringBuilder text = new StringBuilder("По " + WEEKDAY_PLURAL[w] + " " + joined(dates));
        // With no analog weighed down, the expected weather for the target day is shown instead.
        if (kernel && lightest < 0) {
            text.append(" (").append(weatherWords(ahead.point()))
                    .append(", както се очаква ").append(in(dayText(target))).append(")");
        }
        text.append(": ").append(String.join(", ", values)).append(" → ").append(num(estimate.base()))
                .append(" ").append(unit).append("/ден");

        // All-days model value (level × weekday multiplier), shown for comparison.
        double model = f.level() * f.weekday()[w];
        if (kernel) {
            if (lightest >= 0) {
                ArticleForecast.SameDayLevel.Analog analog = analogs.get(lightest);
                double similarity = estimate.weights()[lightest] / analog.recency();
                Weather.Point point = ahead.point();
                // Anomalies are compared only when the analog's temperature is within 3 degrees of
                // the forecast.
                boolean alike = analog.temperature() != null
                        && Math.abs(analog.temperature().doubleValue() - point.temperature()) <= 3.0;
                String analogAnomaly = alike ? anomalyWords(analog.anomaly()) : "";
                String forecastAnomaly = alike ? anomalyWords(point.anomaly()) : "";
                text.append("; ").append(DAY.format(analog.day())).append(" (")
                        .append(weatherWords(analog.rain(), analog.temperature(), analog.sky()))
                        .append(analogAnomaly.isEmpty() ? "" : " - " + analogAnomaly)
                        .append(") тежи ").append(similarity < 0.4 ? "малко" : "наполовина")
                        .append(" - ").append(in(dayText(target))).append(" се очаква ")
                        .append(weatherWords(point))
                        .append(forecastAnomaly.isEmpty() ? "" : " (" + forecastAnomaly + ")");
            } else {
                text.append(" (по модела от всички дни: ").append(num(model)).append(")");
            }
        } else if (weather != null && !weather.sensitiveToTheDay()) {
            text.append(weather.saysRebound()
                            ? "; температурата и дъждът на деня не го местят"
                            : "; времето не го мести")
                    .append(" - броят се всички ").append(WEEKDAY_BARE[w]).append(" еднакво");
        } else if (weather != null && ahead == null) {
            text.append("; няма прогноза за ").append(dayText(target))
                    .append(" - броят се всички ").append(WEEKDAY_BARE[w]).append(" еднакво");
        } else if (weather != null) {
            text.append("; прогнозата ").append(ahead.lead())
                    .append(ahead.lead() == 1 ? " ден" : " дни")
                    .append(" напред не е надеждна - броят се всички ")
                    .append(WEEKDAY_BARE[w]).append(" еднакво");
        } else {
            text.append(" (по модела от всички дни: ").append(num(model)).append(")");
        }
        return text.toString();
    }

    /**
     * Used when a weekday has too few analogs: lists up to four of them, or says there are none,
     * and gives the all-days model value for the target.
     */
    private static String fewAnalogs(ArticleForecast f, ArticleForecast.SameDayLevel.Weekday weekday,
                                     LocalDate target, String unit) {
        int w = target.getDayOfWeek().getValue() - 1;
        double model = f.level() * f.weekday()[w];
        List<ArticleForecast.SameDayLevel.Analog> analogs = weekday.analogs();
        String tail = " - за " + dayText(target) + " се смята по модела от всички дни: "
                + num(model) + " " + unit + "/ден.";
        if (analogs.isEmpty()) {
            return "Няма " + WEEKDAY_BARE[w] + " с продажби" + tail;
        }
        List<String> listed = new ArrayList<>();
        int said = Math.min(SAME_DAY_SAID_DATES, analogs.size());
        for (int k = said - 1; k >= 0; k--) {
            listed.add(DAY.format(analogs.get(k).day()) + ": " + num(analogs.get(k).sold()));
        }
        // A single analog uses the weekday's long name; larger counts use the counted plural.
        String count = analogs.size() == 1 ? "1 " + Weekdays.longName(target.getDayOfWeek())
                : analogs.size() + " " + WEEKDAY_COUNTED[w];
        return "Само " + count + " с продажби (" + String.join(", ", listed) + ")" + tail;
    }

    /**
     * Example: ["a","b","c"] becomes "a, b и c". One item is returned alone; none gives an empty
     * string.
     */
    private static String joined(List<String> items) {
        if (items.size() <= 1) return String.join("", items);
        return String.join(", ", items.subList(0, items.size() - 1)) + " и " + items.get(items.size() - 1);
    }

    static String weatherWords(Weather.Point point) {
        return Weather.wetOrSky(point.rain(), point.sunShare()) + ", ~" + Math.round(point.temperature()) + "°";
    }

    /**
     * Rain wins over the sky description, and a missing sky defaults to dry. The temperature is
     * appended only when known.
     */
    private static String weatherWords(Boolean rain, Double temperature, String sky) {
        String words = rain != null && rain ? "дъжд" : sky != null ? sky : "сухо";
        return words + (temperature == null ? "" : ", " + Math.round(temperature.doubleValue()) + "°");
    }

    /**
     * Returns empty for a missing anomaly or one that rounds to under 2 degrees.
     */
    private static String anomalyWords(Double anomaly) {
        if (anomaly == null) return "";
        long off = Math.round(Math.abs(anomaly.doubleValue()));
        return off < 2 ? "" : off + "° " + (anomaly.doubleValue() < 0 ? "под" : "над") + " нормалното";
    }

    /**
     * Chooses the longer Bulgarian preposition before words starting with в or ф, which would
     * otherwise clash in pronunciation.
     */
    static String in(String dayText) {
        char first = dayText.isEmpty() ? ' ' : dayText.charAt(0);
        return (first != 'в' && first != 'ф' ? "в " : "във ") + dayText;
    }

    /**
     * The event length counts both ends, so the 3rd to the 5th is 3 days. today is the day after
     * the fit. A rising event quotes its factor for the next day and three days later; otherwise
     * the text warns of a drop. Censored days are listed by date, with the fit date named as
     * yesterday; otherwise a skipped count is given.
     */
    static String eventNote(ArticleForecast f, List<ArticleForecast.DayShare> days, String unit) {
        ArticleForecast.EventEffect event = f.event();
        if (!f.ownDays() || event == null || f.level() <= 0) return "";

        LocalDate last = event.last();
        long length = java.time.temporal.ChronoUnit.DAYS.between(event.from(), last) + 1;
        LocalDate today = event.fittedTo().plusDays(1);
        String note = "Събитие: последните " + length + " дни ("
                + dayText(event.from()) + " - " + dayText(last) + ") продаде "
                + num(event.sold()) + " " + unit + " при очаквани " + num(event.expected())
                + " → ×" + num2(event.factor());
        if (event.rising()) {
            note += " днес, отслабва с всеки ден (×" + num2(event.factor(today.plusDays(1)))
                    + " утре, ×" + num2(event.factor(today.plusDays(3))) + " след 3 дни)";
        } else {
            note += " - пада, провери дали няма конкурент или проблем";
        }
        if (!event.censoredDays().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (LocalDate day : event.censoredDays()) {
                names.add(day.equals(event.fittedTo()) ? "вчера" : DAY.format(day));
            }
            note += "; " + joined(names)
                    + " без наличност " + (names.size() == 1 ? "не се брои" : "не се броят");
        } else if (event.censoredSkipped() == 1) {
            note += "; 1 ден без наличност не се брои";
        } else if (event.censoredSkipped() > 1) {
            note += "; " + event.censoredSkipped() + " дни без наличност не се броят";
        }
        return note + ".";
    }

    /**
     * A paused correction reports only the pause. Otherwise it looks at open weekdays after the
     * fit. Weekdays with enough evidence, at least 5% off 1 and clearly apart from the bias are
     * listed separately, the three largest first. The overall bias is mentioned for all days or
     * the remaining ones when it is shown and consistent. A miss from the last 7 days is appended.
     */
    static String learnedNote(ArticleForecast f, List<ArticleForecast.DayShare> days, String unit) {
        ArticleForecast.LearnedCorrection correction = f.learned();
        if (correction == null || f.level() <= 0 || f.dormant()
                || f.sleepingEmpty() || days.isEmpty()) return "";

        if (correction.paused()) {
            return "Поправката от разборите е спряна"
                    + (correction.pausedUntil() == null
                    ? "" : " до " + DAY.format(correction.pausedUntil()))
                    + " - увеличаваше грешката.";
        }

        java.util.Set<java.time.DayOfWeek> seen = new java.util.LinkedHashSet<>();
        for (ArticleForecast.DayShare day : days) {
            if (day.share() > 0 && correction.fittedTo() != null
                    && day.day().isAfter(correction.fittedTo())
                    && !f.closedOn(day.day().getDayOfWeek())) {
                seen.add(day.day().getDayOfWeek());
            }
        }

        double bias = correction.bias();
        // The overall bias is shown only with enough units behind it and a large enough deviation.
        boolean shown = correction.biasUnits() >= PostMortem.BIAS_SAID_UNITS
                && Math.abs(bias - 1.0) >= PostMortem.NOTE_SAID;

        List<java.time.DayOfWeek> own = new java.util.ArrayList<>();
        boolean any = false;
        boolean restSame = true;
        for (java.time.DayOfWeek day : seen) {
            int index = day.getValue() - 1;
            double value = correction.of(index);
            double evidence = correction.expected() != null && index < correction.expected().length
                    ? correction.expected()[index] : 0;
            // A weekday counts as different from the rest when it lies at least half of NOTE_SAID
            // away from the bias.
            boolean notRest = Math.abs(value - bias) >= PostMortem.NOTE_SAID / 2;
            if (evidence >= PostMortem.SAID_UNITS
                    && Math.abs(value - 1.0) >= WEATHER_SAID && notRest) {
                own.add(day);
                any = true;
            } else if (notRest) {
                restSame = false;
            } else if (shown) {
                any = true;
            }
        }
        if (!any) return "";

        // Sorts by distance from 1 in descending order, so the strongest corrections are the three
        // kept.
        own.sort((a, b) -> Double.compare(
                Math.abs(correction.of(b.getValue() - 1) - 1.0),
                Math.abs(correction.of(a.getValue() - 1) - 1.0)));
        List<String> ownDays = new ArrayList<>();
        for (java.time.DayOfWeek day : own) {
            if (ownDays.size() < 3) {
                ownDays.add(Weekdays.longName(day)
                        + " ×" + num2(correction.of(day.getValue() - 1)));
            }
        }

        String effective;
        if (ownDays.isEmpty()) {
            effective = "Поправка от разборите: ×" + num2(bias) + " за всички дни";
        } else {
            effective = "Поправка от разборите: " + String.join(", ", ownDays);
            if (restSame && shown) {
                effective += "; останалите дни ×" + num2(bias);
            }
        }
        effective += " - отслабва, ако грешките спрат.";

        DemandModel.LearnedLedger.LastMiss last = correction.last();
        // days is non-empty here because of the early return, so the first day stands in for
        // today.
        LocalDate today = days.get(0).day();
        if (last != null && last.day() != null
                && java.time.temporal.ChronoUnit.DAYS.between(last.day(), today) <= 7) {
            effective += " Последен разбор: " + dayText(last.day()) + " - очаквани "
                    + num(last.expected()) + ", продадени " + num(last.actual())
                    + " (" + PostMortem.causeShort(last.cause(), null) + ").";
        }
        return effective;
    }

    /**
     * Lists scenarios whose max differs noticeably from the central max the order is based on. The
     * result is empty when none differs or there are no scenarios.
     */
    static String scenarioNote(Plan head, Window win, boolean w) {
        Scenarios scenarios = head.scenarios();
        if (scenarios == null || head.max() == null) return "";
        double central = head.max().doubleValue();
        List<String> parts = new ArrayList<>();
        if (scenarios.withoutEventMax() != null
                && differs(scenarios.withoutEventMax().doubleValue(), central, w)) {
            parts.add("без събитието " + num(scenarios.withoutEventMax().doubleValue()));
        }
        if (scenarios.badWeatherMax() != null
                && differs(scenarios.badWeatherMax().doubleValue(), central, w)) {
            parts.add("при лошо време (дъжд, " + Math.round(SHARP_CHANGE) + "° по-студено) "
                    + num(scenarios.badWeatherMax().doubleValue()));
        }
        if (parts.isEmpty()) return "";
        return "Сценарии (макс. до " + dayText(win.following()) + "): "
                + String.join("; ", parts)
                + "; поръчва се по средния - " + num(central) + ".";
    }

    /**
     * Weighted articles need a 5% gap: with a central of 10 kg, 10.4 is hidden and 10.5 shown.
     * Unit articles need a gap of one whole unit.
     */
    private static boolean differs(double scenario, double central, boolean weighted) {
        double gap = Math.abs(scenario - central);
        return weighted ? gap >= SCENARIO_SAID_KG * Math.max(central, 1e-9) : gap >= 1 - 1e-9;
    }

    private static String sentence(String text) {
        return text.endsWith(".") ? text : text + ".";
    }

    /**
     * Short weekday name followed by the day.month date.
     */
    static String dayText(LocalDate day) {
        return Weekdays.shortName(day.getDayOfWeek()) + " " + DAY.format(day);
    }

    /**
     * One decimal, half-up, trailing zeros removed, comma as the separator. Examples: 2.35 becomes
     * "2,4"; 20.0 becomes "20", because stripTrailingZeros gives 2E+1, whose negative scale is
     * reset; -0.04 becomes "0".
     */
    static String num(double value) {
        BigDecimal scaled = BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros();
        if (scaled.scale() < 0) scaled = scaled.setScale(0);
        String text = scaled.toPlainString().replace('.', ',');
        return text.equals("-0") ? "0" : text;
    }

    /**
     * Same as num but with two decimals. Example: 1.125 becomes "1,13".
     */
    static String num2(double value) {
        BigDecimal scaled = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        if (scaled.scale() < 0) scaled = scaled.setScale(0);
        String text = scaled.toPlainString().replace('.', ',');
        return text.equals("-0") ? "0" : text;
    }

    /**
     * Example: 0.95 becomes "95".
     */
    static String percent(double share) {
        return num(share * 100.0);
    }

    /**
     * A null quantity counts as zero.
     */
    private static double num(BigDecimal value) {
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * Rounds to tenths for weighted articles and to whole units otherwise, then stores at scale 3.
     * Example: 12.46 gives 12.500 weighted and 12.000 by unit.
     */
    private static BigDecimal amount(double value, boolean weighted) {
        return BigDecimal.valueOf(value)
                .setScale(weighted ? 1 : 0, RoundingMode.HALF_UP)
                .setScale(3, RoundingMode.HALF_UP);
    }

    /**
     * Forecast totals are always rounded to tenths, whether or not the article is weighted.
     */
    private static BigDecimal amount1(double value) {
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
    }
}
