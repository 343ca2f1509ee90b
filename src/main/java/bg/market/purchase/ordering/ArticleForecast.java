package bg.market.purchase.ordering;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The forecast of one article at one location, as {@link DemandModel#fit} leaves it. Immutable:
 * the {@code with...} methods return copies.
 *
 * <p>The expected demand of a day is the product
 * {@code level × weekday × same-day ratio × holiday × rule × season × weather × event × learned},
 * where the same-day ratio and the event count only under the {@code OWN_DAYS} choice. The spread
 * follows the variance law of {@link PostMortem#spread}: {@code mu + dispersion·mu²} for pieces and
 * {@code dispersion·mu} for weighted articles, plus the uncertainty of the level itself.
 *
 * @param level          units a day on an ordinary day (weekday factor 1)
 * @param sold           units sold on the observed days
 * @param observedDays   own days the article could sell (open, in stock)
 * @param seenDays       own days since the article was first seen
 * @param dormant        no sale on any observed day, although it was in stock
 * @param sleepingEmpty  no sale and (almost) no stock since it was first seen
 * @param priorLevel     the level a new article starts from (other shops, its group or the shop)
 * @param priorDays      how many own days that start weighs
 * @param sharedPrior    the start comes from other shops
 * @param model          {@code MEAN}, or the sparse method ({@link Intermittent#SBA}/{@link Intermittent#TSB})
 * @param dispersion     over-dispersion of the daily demand, see {@link PostMortem#spread}
 * @param levelVariance  relative variance of the level estimate, shared by all days of a horizon
 * @param weekday        the weekday factors, Monday first, 0 on closed weekdays
 * @param closed         the weekdays the shop is closed, Monday first
 * @param ownDays        the {@code OWN_DAYS} choice (same-day level and events) rather than {@code CLASSIC}
 * @param calendar       the calendar effects in force (after a yearly take-over)
 * @param details        how the forecast was reached
 * @param sameDay        the level by the latest same weekdays
 */
public record ArticleForecast(
        UUID articleId,
        String group,
        boolean weighted,
        double level,
        double sold,
        int observedDays,
        int seenDays,
        boolean dormant,
        boolean sleepingEmpty,
        double priorLevel,
        double priorDays,
        boolean sharedPrior,
        String model,
        double dispersion,
        double levelVariance,
        double[] weekday,
        boolean[] closed,
        boolean ownDays,
        CalendarEffects calendar,
        Details details,
        SameDayLevel sameDay) {

    /** The model choices. */
    static final String OWN_DAYS = "OWN_DAYS";
    static final String CLASSIC = "CLASSIC";

    public ArticleForecast {
        // The calendar applies its factors under the same choice as the forecast.
        if (calendar != null && calendar.ownDays() != ownDays) {
            calendar = calendar.withOwnDays(ownDays);
        }
    }

    /** One day of a horizon and the share of it still to come. */
    public record DayShare(LocalDate day, double share) {}

    /** What-if variants of the horizon. */
    public enum Scenario {
        /** The running event stops at once. */
        WITHOUT_EVENT,
        /** Rain and five degrees colder than forecast. */
        BAD_WEATHER
    }

    public boolean closedOn(DayOfWeek day) {
        return closed[day.getValue() - 1];
    }

    public double multiplier(DayOfWeek day) {
        return weekday[day.getValue() - 1];
    }

    public WeatherEffect weather() {
        return calendar.weather();
    }

    public EventEffect event() {
        return calendar.event();
    }

    public LearnedCorrection learned() {
        return calendar.learned();
    }

    /** Expected demand on the day. */
    public double meanOn(LocalDate day) {
        return mean(day, null);
    }

    private double mean(LocalDate day, Scenario scenario) {
        int w = day.getDayOfWeek().getValue() - 1;
        if (closed[w] || level <= 0) {
            return 0;
        }
        CalendarEffects c = calendar;
        double weather = c.weather() == null ? 1
                : scenario == Scenario.BAD_WEATHER ? c.weather().badFactor(day) : c.weather().factor(day);
        double event = ownDays && scenario != Scenario.WITHOUT_EVENT ? c.eventFactor(day) : 1;
        double mean = level * weekday[w] * (ownDays ? sameDayRatio(day) : 1)
                * c.holidayFactor(day, ownDays) * c.ruleFactor(day) * c.seasonFactor(day)
                * weather * event * c.learnedFactor(day);
        return Double.isFinite(mean) ? Math.max(0, mean) : 0;
    }

    /** The same-day ratio in force on the day; 1 when there is none. */
    private double sameDayRatio(LocalDate day) {
        if (sameDay == null || !sameDay.inForceAnywhere() || sameDay.fittedTo() == null
                || !day.isAfter(sameDay.fittedTo())) {
            return 1;
        }
        SameDayLevel.Estimate estimate = sameDay.on(day, this);
        return estimate.enough() ? estimate.ratio() : 1;
    }

    /** The demand over the days, each counted with its share. */
    public HorizonDemand horizon(List<DayShare> days) {
        return horizon(days, null);
    }

    /** The demand over the days under a scenario; {@code null} is the forecast as it is. */
    public HorizonDemand horizon(List<DayShare> days, Scenario scenario) {
        double mean = 0;
        double variance = 0;
        for (DayShare day : days) {
            if (day.share() <= 0) {
                continue;
            }
            double mu = mean(day.day(), scenario) * Math.min(1, day.share());
            mean += mu;
            variance += weighted ? dispersion * mu : mu + dispersion * mu * mu;
        }
        if (mean <= 0) {
            return HorizonDemand.ZERO;
        }
        variance += levelVariance * mean * mean;
        return new HorizonDemand(mean, variance, weighted);
    }

    /** The same forecast under the {@code CLASSIC} choice. */
    public ArticleForecast classic() {
        return withChoice(CLASSIC);
    }

    /** The same forecast under the given choice, {@code OWN_DAYS} or {@code CLASSIC}. */
    public ArticleForecast withChoice(String choice) {
        Details d = details == null ? null
                : new Details(details.classification(), details.croston(), details.censoredDays(),
                        details.missed(), details.partialDays(), details.negativeDays(), details.priorFrom(),
                        details.priorSource(), details.shapeFrom(), choice, details.calendar(),
                        details.residuals());
        return new ArticleForecast(articleId, group, weighted, level, sold, observedDays, seenDays, dormant,
                sleepingEmpty, priorLevel, priorDays, sharedPrior, model, dispersion, levelVariance, weekday,
                closed, OWN_DAYS.equals(choice), calendar, d, sameDay);
    }

    /** The same forecast with other calendar effects. */
    public ArticleForecast withCalendar(CalendarEffects effects) {
        return new ArticleForecast(articleId, group, weighted, level, sold, observedDays, seenDays, dormant,
                sleepingEmpty, priorLevel, priorDays, sharedPrior, model, dispersion, levelVariance, weekday,
                closed, ownDays, effects, details, sameDay);
    }

    /**
     * How the forecast was reached.
     *
     * @param classification the demand class of the observed days
     * @param croston        the sparse fit, when the level comes from it; otherwise {@code null}
     * @param censoredDays   days without stock, left out
     * @param missed         what the model expected on those days
     * @param partialDays    days that ran out during trading and were scaled up
     * @param negativeDays   days that sold below zero stock
     * @param priorFrom      installations behind a shared start; 0 otherwise
     * @param priorSource    {@code SHARED_ARTICLE}, {@code SHARED_GROUP}, {@code GROUP}, {@code SHOP} or {@code null}
     * @param shapeFrom      installations behind a shared weekday and holiday shape; 0 otherwise
     * @param choice         {@code OWN_DAYS} or {@code CLASSIC}
     * @param calendar       the article's own calendar effects, before a yearly take-over
     * @param residuals      only while mining: two rows of the history's length, what each day sold
     *                       minus what the fit expected, then what it expected (without the rule factors); NaN
     *                       on days that say nothing about demand; {@code null} otherwise
     */
    public record Details(Intermittent.Classification classification, Intermittent.Fit croston,
                          int censoredDays, double missed, int partialDays, int negativeDays,
                          int priorFrom, String priorSource, int shapeFrom, String choice,
                          CalendarEffects calendar, double[] residuals) {}

    /**
     * Holidays, day rules, season, weather, event and learned corrections of one article.
     *
     * @param calendar         the holiday calendar; {@code null} without one
     * @param closedWeekdays   the shop's closed weekdays, which steer the pre-holiday search
     * @param closedOnHolidays the shop usually does not trade on holidays
     * @param holiday          the factor of a holiday in general
     * @param preHoliday       the factor of a pre-holiday day in general
     * @param groupHoliday     the same for the group (or the shared prior)
     * @param groupPreHoliday  the same for the group (or the shared prior)
     * @param holidayDays      own holiday days behind {@code holiday}
     * @param preHolidayDays   own pre-holiday days behind {@code preHoliday}
     * @param holidayEffects   per official holiday
     * @param ruleEffects      per day rule key
     * @param season           the yearly curve; {@code null} without one
     * @param imported         the history imported from an older program; {@code null} without one
     * @param weather          the weather response; {@code null} without weather
     * @param event            a running event; {@code null} without one
     * @param learned          the corrections learned from the post-mortems; {@code null} without
     * @param ownDays          the factors are applied under the {@code OWN_DAYS} choice
     */
    public record CalendarEffects(BulgarianCalendar calendar, boolean[] closedWeekdays, boolean closedOnHolidays,
                                  double holiday, double preHoliday, double groupHoliday, double groupPreHoliday,
                                  int holidayDays, int preHolidayDays, List<HolidayEffect> holidayEffects,
                                  List<RuleEffect> ruleEffects, YearlySeason.Curve season, Imported imported,
                                  WeatherEffect weather, EventEffect event, LearnedCorrection learned,
                                  boolean ownDays) {

        public CalendarEffects {
            holidayEffects = holidayEffects == null ? List.of() : List.copyOf(holidayEffects);
            ruleEffects = ruleEffects == null ? List.of() : List.copyOf(ruleEffects);
        }

        private boolean open(LocalDate day) {
            return closedWeekdays == null || !closedWeekdays[day.getDayOfWeek().getValue() - 1];
        }

        /** The kind of the day for this shop: a pre-holiday day is its last open day before a holiday. */
        public BulgarianCalendar.Kind kind(LocalDate day) {
            return calendar == null ? BulgarianCalendar.Kind.NORMAL : calendar.kind(day, this::open);
        }

        /** The holiday a pre-holiday day comes before; {@code null} otherwise. */
        public LocalDate holidayAfter(LocalDate day) {
            return calendar == null ? null : calendar.holidayAfter(day, this::open);
        }

        /** The holiday of a holiday, or the one a pre-holiday day comes before; {@code null} otherwise. */
        public BulgarianCalendar.HolidayKey holidayKey(LocalDate day) {
            return switch (kind(day)) {
                case HOLIDAY -> calendar.holidayKey(day);
                case PRE_HOLIDAY -> calendar.holidayKey(holidayAfter(day));
                default -> null;
            };
        }

        public HolidayEffect holidayEffect(BulgarianCalendar.HolidayKey key) {
            if (key == null) {
                return null;
            }
            for (HolidayEffect effect : holidayEffects) {
                if (effect.key().equals(key.key())) {
                    return effect;
                }
            }
            return null;
        }

        /** The holiday factor under the choice these effects are applied with. */
        public double holidayFactor(LocalDate day) {
            return holidayFactor(day, ownDays);
        }

        /**
         * The holiday factor of the day: 1 on an ordinary day, 0 on a holiday when the shop does not
         * trade on holidays, else the factor of that holiday, or of holidays in general when the
         * holiday has no own estimate. Last year's reading of a holiday counts only under
         * {@code OWN_DAYS}; the classic model takes the general factor instead.
         */
        public double holidayFactor(LocalDate day, boolean ownDays) {
            BulgarianCalendar.Kind kind = kind(day);
            if (kind == BulgarianCalendar.Kind.NORMAL) {
                return 1;
            }
            boolean isHoliday = kind == BulgarianCalendar.Kind.HOLIDAY;
            if (isHoliday && closedOnHolidays) {
                return 0;
            }
            HolidayEffect effect = holidayEffect(holidayKey(day));
            if (effect != null) {
                String source = isHoliday ? effect.holidaySource() : effect.preHolidaySource();
                if (source != null && (ownDays || !DemandModel.LAST_YEAR.equals(source))) {
                    return isHoliday ? effect.holiday() : effect.preHoliday();
                }
            }
            return isHoliday ? holiday : preHoliday;
        }

        /** The rule effects whose rules cover the day. */
        public List<RuleEffect> rulesOn(LocalDate day) {
            List<RuleEffect> on = new ArrayList<>();
            for (RuleEffect effect : ruleEffects) {
                for (DayRule rule : effect.rules()) {
                    if (rule.matches(day, calendar)) {
                        on.add(effect);
                        break;
                    }
                }
            }
            return on;
        }

        public double ruleFactor(LocalDate day) {
            double factor = 1;
            for (RuleEffect effect : rulesOn(day)) {
                factor *= effect.factor();
            }
            return factor;
        }

        public double seasonFactor(LocalDate day) {
            return season == null ? 1 : season.factor(day);
        }

        public double eventFactor(LocalDate day) {
            return event == null ? 1 : event.factor(day);
        }

        /** The learned correction of the day's weekday, for days after the fit; 1 while paused. */
        public double learnedFactor(LocalDate day) {
            if (learned == null || learned.paused() || learned.fittedTo() == null
                    || !day.isAfter(learned.fittedTo())) {
                return 1;
            }
            return learned.of(day.getDayOfWeek().getValue() - 1);
        }

        /** Everything the calendar multiplies the day by: holiday, rules, season, weather, event, learned. */
        public double factor(LocalDate day) {
            return holidayFactor(day) * ruleFactor(day) * seasonFactor(day)
                    * (weather == null ? 1 : weather.factor(day))
                    * (ownDays ? eventFactor(day) : 1) * learnedFactor(day);
        }

        public CalendarEffects withWeather(WeatherEffect effect) {
            return new CalendarEffects(calendar, closedWeekdays, closedOnHolidays, holiday, preHoliday,
                    groupHoliday, groupPreHoliday, holidayDays, preHolidayDays, holidayEffects, ruleEffects,
                    season, imported, effect, event, learned, ownDays);
        }

        /** The same effects with other rule effects; {@code null} drops them. */
        public CalendarEffects withRules(List<RuleEffect> rules) {
            return new CalendarEffects(calendar, closedWeekdays, closedOnHolidays, holiday, preHoliday,
                    groupHoliday, groupPreHoliday, holidayDays, preHolidayDays, holidayEffects, rules,
                    season, imported, weather, event, learned, ownDays);
        }

        /** The same effects with the holidays of {@code other}. */
        public CalendarEffects withHolidaysOf(CalendarEffects other) {
            return new CalendarEffects(calendar, closedWeekdays, other.closedOnHolidays(), other.holiday(),
                    other.preHoliday(), other.groupHoliday(), other.groupPreHoliday(), other.holidayDays(),
                    other.preHolidayDays(), other.holidayEffects(), ruleEffects, season, imported, weather,
                    event, learned, ownDays);
        }

        private CalendarEffects withOwnDays(boolean choice) {
            return new CalendarEffects(calendar, closedWeekdays, closedOnHolidays, holiday, preHoliday,
                    groupHoliday, groupPreHoliday, holidayDays, preHolidayDays, holidayEffects, ruleEffects,
                    season, imported, weather, event, learned, choice);
        }
    }

    /**
     * The effect of the rules sharing one key on the article.
     *
     * @param fixed       the factor is set by the owner
     * @param factor      the factor applied
     * @param days        own days the rule covered
     * @param groupFactor the factor of the group (shrunk to the shop's)
     */
    public record RuleEffect(String key, String name, boolean fixed, double factor, int days,
                             double groupFactor, List<DayRule> rules) {}

    /**
     * The effect of one official holiday and the day before it.
     *
     * @param holidaySource    {@code OWN}, {@code LAST_YEAR}, {@code GROUP}, {@code SHOP}, or {@code null}
     *                         when the general holiday factor is used
     * @param lastYearRatio    sold over expected on the latest occurrence, before shrinking
     */
    public record HolidayEffect(String key, String name, double holiday, double preHoliday, int holidayYears,
                                int preHolidayYears, String holidaySource, String preHolidaySource,
                                Double lastYearRatio, Double lastYearPreRatio, int lastYearDays,
                                int lastYearPreDays, int holidayDays, int preHolidayDays) {}

    /**
     * History imported from an older program.
     *
     * @param level  units a day on an ordinary day in the imported days
     * @param weight how many of the latest own days those days weigh in the level now
     */
    public record Imported(String source, LocalDate from, LocalDate to, int days, double sold, double level,
                           double weight) {}

    /**
     * The response of demand to the weather: {@code exp(anomaly·x0 + change·x1 + rain·x2 + rebound·x3
     * + sun·x4)} over the state vector {@link Weather.Point#x()}, capped by {@link #cap}. A forecast day
     * counts with the reliability of its lead.
     *
     * @param source     {@code OWN}, {@code GROUP} or {@code SHOP}: whose sales the coefficients come from
     * @param days       own days with measured weather
     * @param today      the day the forecasts are read on
     * @param reboundOwn the rebound coefficient rests on the article's own bad-weather runs
     */
    public record WeatherEffect(Weather weather, String source, int days, double anomaly, double change,
                                double rain, double rebound, double sun, LocalDate today, boolean reboundOwn) {

        /** The weather moves demand by at most this factor either way. */
        static final double CAP = 2.0;
        /** A change of at least this share is worth saying. */
        static final double SAID = 0.05;

        public static double cap(double factor) {
            if (Double.isNaN(factor)) {
                return 1;
            }
            return Math.max(1 / CAP, Math.min(CAP, factor));
        }

        private double coefficient(int feature) {
            return switch (feature) {
                case 0 -> anomaly;
                case 1 -> change;
                case 2 -> rain;
                case 3 -> rebound;
                default -> sun;
            };
        }

        /** The relative change of demand when the feature moves by {@code x}, e.g. -0.12. */
        public double effect(int feature, double x) {
            return cap(Math.exp(coefficient(feature) * x)) - 1;
        }

        public boolean says(int feature, double x) {
            return Math.abs(effect(feature, x)) >= SAID;
        }

        /** Any feature moves demand noticeably at its reference. */
        public boolean sensitive() {
            for (int f = 0; f < Weather.FEATURES; f++) {
                if (says(f, DemandModel.WEATHER_REFERENCE[f])) {
                    return true;
                }
            }
            return false;
        }

        /** The weather of the day itself (temperature, change, rain, sun) moves demand. */
        public boolean sensitiveToTheDay() {
            for (int f = 0; f < Weather.FEATURES; f++) {
                if (f != 3 && says(f, DemandModel.WEATHER_REFERENCE[f])) {
                    return true;
                }
            }
            return false;
        }

        /** The first fine day after a bad run moves demand. */
        public boolean saysRebound() {
            return says(3, DemandModel.WEATHER_REFERENCE[3]);
        }

        /** The forecast of the day as read today; {@code null} without one. */
        public Weather.Ahead ahead(LocalDate day) {
            return weather == null ? null : weather.ahead(today, day);
        }

        public double fullFactor(Weather.Point point) {
            double[] x = point.x();
            return cap(Math.exp(anomaly * x[0] + change * x[1] + rain * x[2] + rebound * x[3] + sun * x[4]));
        }

        public double fullFactorWithoutRebound(Weather.Point point) {
            double[] x = point.x();
            return cap(Math.exp(anomaly * x[0] + change * x[1] + rain * x[2] + sun * x[4]));
        }

        /** The forecast factor of the day: the full one shrunk by the reliability of the forecast. */
        public double factor(LocalDate day) {
            return cap(factorWithoutRebound(day) * reboundFactor(day));
        }

        public double factorWithoutRebound(LocalDate day) {
            Weather.Ahead ahead = ahead(day);
            if (ahead == null) {
                return 1;
            }
            return cap(Math.exp(ahead.reliability() * Math.log(fullFactorWithoutRebound(ahead.point()))));
        }

        /** The rebound part: the run feature times the reliability of the day and of the run before it. */
        public double reboundFactor(LocalDate day) {
            Weather.Ahead ahead = ahead(day);
            if (ahead == null || ahead.run() == null) {
                return 1;
            }
            return cap(Math.exp(rebound * ahead.point().rebound() * ahead.reliability() * ahead.runReliability()));
        }

        /** The factor of a rainy day five degrees colder than forecast (or than normal without a forecast). */
        private double badFactor(LocalDate day) {
            Weather.Ahead ahead = ahead(day);
            Weather.Point point = ahead == null ? null : ahead.point();
            double anomalyX = (point == null ? 0 : point.anomaly()) - OrderPlanner.SHARP_CHANGE;
            double changeX = (point == null ? 0 : point.change()) - OrderPlanner.SHARP_CHANGE;
            double rainX = 1 - (weather == null ? 0 : weather.rainShare(day));
            double sunX = Math.min(0, point == null ? 0 : point.sun());
            return cap(Math.exp(anomaly * anomalyX + change * changeX + rain * rainX + sun * sunX));
        }
    }

    /**
     * A run of days that sold far from the model just before the fit.
     *
     * @param last            the latest day of the run
     * @param fittedTo        the last day of the history
     * @param factor          sold over expected, shrunk; in force in full on the day after the fit
     * @param rising          the run sold more than expected
     * @param censoredDays    days without stock inside the run, named one by one when few
     * @param censoredSkipped days without stock inside the run
     */
    public record EventEffect(LocalDate from, LocalDate last, LocalDate fittedTo, double sold, double expected,
                              double factor, boolean rising, List<LocalDate> censoredDays, int censoredSkipped) {

        /** Each further day keeps this share of the event's effect (on the log scale). */
        static final double DECAY = 0.7;

        /** The event factor of the day: full on the day after the fit, fading day by day. */
        public double factor(LocalDate day) {
            if (fittedTo == null || !day.isAfter(fittedTo) || factor <= 0) {
                return 1;
            }
            long later = ChronoUnit.DAYS.between(fittedTo.plusDays(1), day);
            return Math.exp(Math.log(factor) * Math.pow(DECAY, later));
        }
    }

    /**
     * The level of each weekday by its latest same weekdays, against what the model expected on them.
     *
     * @param fittedTo        the last day of the history
     * @param inForceAnywhere some weekday has enough such days
     * @param weekdays        per weekday, Monday first
     * @param expected        per weekday, what the model expected on each analog day
     * @param dispersion      the article's dispersion, for the spread of the ratio
     * @param weighted        a weighted article
     */
    public record SameDayLevel(LocalDate fittedTo, boolean inForceAnywhere, List<Weekday> weekdays,
                               List<double[]> expected, double dispersion, boolean weighted) {

        /** Analog days the ratio is shrunk with toward the group's lift. */
        static final double PRIOR_DAYS = 2;
        /** The ratio stays within these bounds. */
        static final double MIN_RATIO = 1.0 / 3;
        static final double MAX_RATIO = 3;
        /** Weather similarity counts only from this forecast reliability on. */
        static final double SIMILAR_RELIABILITY = 0.5;
        /** Degrees of difference in the anomaly at which an analog weighs about 60%. */
        static final double SIMILAR_DEGREES = 4;
        /** The weight of an analog with the other kind of day (rain or dry). */
        static final double OTHER_RAIN = 0.5;

        /** One weekday: whether it has enough analogs, the group's lift on them, the analogs newest first. */
        public record Weekday(boolean enough, double groupLift, List<Analog> analogs) {}

        /**
         * The estimate for a day.
         *
         * @param weights recency times weather similarity, per analog
         * @param base    units expected by the same days ({@code ratio ×} the model's weekday level)
         * @param ratio   sold over expected on the same days, shrunk
         * @param relVar  relative variance of the ratio
         * @param similar the analogs were weighted by their likeness to the forecast weather
         */
        public record Estimate(List<Analog> analogs, double[] weights, double base, double ratio, double relVar,
                               boolean enough, boolean similar) {}

        /**
         * One analog day.
         *
         * @param taken   what was counted of it (an outlier is capped)
         * @param recency its weight by age
         */
        public record Analog(LocalDate day, double sold, double taken, double recency, Double temperature,
                             Double anomaly, Boolean rain, String sky) {}

        /** The estimate for the day, its weekday's analogs weighted for the forecast weather of the day. */
        public Estimate on(LocalDate day, ArticleForecast forecast) {
            int w = day.getDayOfWeek().getValue() - 1;
            Weekday weekday = weekdays.get(w);
            List<Analog> analogs = weekday.analogs();
            double[] expectedOn = expected.get(w);
            double model = forecast.level() * forecast.weekday()[w];
            WeatherEffect effect = forecast.weather();
            Weather.Ahead ahead = effect == null ? null : effect.ahead(day);
            boolean similar = ahead != null && effect.sensitiveToTheDay()
                    && ahead.reliability() >= SIMILAR_RELIABILITY;
            double[] weights = new double[analogs.size()];
            double taken = 0;
            double expectedSum = 0;
            double weightSum = 0;
            for (int k = 0; k < analogs.size(); k++) {
                Analog analog = analogs.get(k);
                double likeness = similar ? likeness(analog, ahead) : 1;
                weights[k] = analog.recency() * likeness;
                taken += weights[k] * analog.taken();
                expectedSum += weights[k] * expectedOn[k];
                weightSum += weights[k];
            }
            double prior = PRIOR_DAYS * model;
            double ratio = prior + expectedSum > 0
                    ? (taken + prior * weekday.groupLift()) / (expectedSum + prior) : 1;
            ratio = Math.max(MIN_RATIO, Math.min(MAX_RATIO, ratio));
            double days = weightSum + PRIOR_DAYS;
            double relVar = model <= 0 ? 0
                    : weighted ? dispersion / (model * days) : (1 + dispersion * model) / (model * days);
            return new Estimate(analogs, weights, ratio * model, ratio, relVar,
                    weekday.enough() && model > 0, similar);
        }

        /** How alike the analog's weather is to the forecast, trusted as far as the forecast is. */
        private static double likeness(Analog analog, Weather.Ahead ahead) {
            if (analog.anomaly() == null) {
                return 1;
            }
            Weather.Point point = ahead.point();
            double gap = (analog.anomaly() - point.anomaly()) / SIMILAR_DEGREES;
            double alike = Math.exp(-0.5 * gap * gap);
            if (analog.rain() != null && analog.rain() != point.rain()) {
                alike *= OTHER_RAIN;
            }
            return 1 - ahead.reliability() * (1 - alike);
        }
    }

    /**
     * The corrections learned from the post-mortems ({@link PostMortem.Ledger}), decayed to the fit.
     *
     * @param bias      the overall correction
     * @param biasUnits the expected units behind it
     * @param weekday   the correction of each weekday, Monday first
     * @param expected  the expected units behind each weekday
     * @param paused    the learning is paused
     * @param fittedTo  the last day of the history; the corrections apply after it
     * @param last      the latest miss or review, if any
     */
    public record LearnedCorrection(double bias, double biasUnits, double[] weekday, double[] expected,
                                    boolean paused, LocalDate pausedUntil, LocalDate fittedTo,
                                    DemandModel.LearnedLedger.LastMiss last) {

        public double of(int weekday) {
            return this.weekday[weekday];
        }
    }
}
