package bg.market.purchase.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Wire shapes for the forecast pages: calendar, rules, model switches,
 * auto-min monitor, article profiles, accuracy, weather and post-mortems.
 */
public final class ForecastDtos {

    /**
     * ForecastDtos only groups the nested records and is never instantiated.
     */
    private ForecastDtos() {}

    /** One day of a year: what kind of day it is and how the model treats it. */
    public record CalendarDay(LocalDate day, String kind, String holiday, boolean easter,
                              LocalDate transferFrom, String moved,
                              boolean nonWorking, boolean preHoliday, String label, String source) {}

    /** A manually entered override of a day's kind. */
    public record MovedDay(UUID id, LocalDate day, String kind, String note,
                           String source, String updatedBy, Instant updatedAt) {}

    /**
     * This carries no id, updatedBy or updatedAt. Those appear only on MovedDay, the shape sent
     * back.
     */
    public record MovedDayUpdate(LocalDate day, String kind, String note, String source) {}

    /**
     * A dated event rule. {@code whenType}/{@code effect} carry the machine facts
     * of the condition kind and the action; the remaining fields are the condition
     * windows. {@code whenText}/{@code effectText} are the human labels the UI renders.
     */
    public record Rule(UUID id, String kind, String name,
                       String whenType, int dayOfMonth, int month, int endDay,
                       int bankDays, LocalDate fromDay, LocalDate toDay,
                       int weekdays,
                       int easterFrom, int easterTo,
                       String shift, int beforeDays, int afterDays,
                       String scope, String scopeKey, String scopeLabel,
                       String effect, BigDecimal factor, String learnKey,
                       boolean active, String source, boolean seeded,
                       String whenText, String effectText,
                       String updatedBy, Instant updatedAt,
                       Integer recentDays, String learnNote,
                       Boolean proposed, String proposalText) {
        /** Builds a rule that is not a proposal: {@code proposed} and {@code proposalText} stay null. */
        public Rule(UUID id, String kind, String name,
                    String whenType, int dayOfMonth, int month, int endDay, int bankDays,
                    LocalDate fromDay, LocalDate toDay, int weekdays,
                    int easterFrom, int easterTo, String shift, int beforeDays, int afterDays,
                    String scope, String scopeKey, String scopeLabel,
                    String effect, BigDecimal factor, String learnKey,
                    boolean active, String source, boolean seeded,
                    String whenText, String effectText,
                    String updatedBy, Instant updatedAt,
                    Integer recentDays, String learnNote) {
            // The trailing null, null set proposed and proposalText. Because proposed is a
            // Boolean, a plain rule carries null rather than false. Readers must treat null as
            // "not a proposal" and must not unbox it. The arguments are positional, and many
            // neighbours share a type (int, LocalDate, String). A swap such as fromDay/toDay or
            // scopeKey/scopeLabel compiles and silently mislabels the rule. Keep this call in the
            // exact component order.
            this(id, kind, name, whenType, dayOfMonth, month, endDay, bankDays, fromDay, toDay,
                    weekdays, easterFrom, easterTo, shift, beforeDays, afterDays, scope, scopeKey,
                    scopeLabel, effect, factor, learnKey, active, source, seeded, whenText,
                    effectText, updatedBy, updatedAt, recentDays, learnNote, null, null);
        }
    }

    /** A rule proposed by the learner, with its evidence and who decided on it. */
    public record RuleProposal(UUID id, UUID ruleId, String kind, String status,
                               UUID articleId, String kindKey,
                               String name, String whenText, String effect,
                               BigDecimal factor, String scope, String scopeKey, String scopeLabel,
                               String evidenceText,
                               LocalDate firstSeenOn, LocalDate lastSeenOn, int timesSeen,
                               String decidedBy, Instant decidedAt) {}

    /** An event rule as edited. */
    public record RuleUpdate(UUID id, String kind, String name,
                             String whenType, Integer dayOfMonth, Integer month, Integer endDay,
                             Integer bankDays, LocalDate fromDay, LocalDate toDay, Integer weekdays,
                             Integer easterFrom, Integer easterTo,
                             String shift, Integer beforeDays, Integer afterDays,
                             String scope, String scopeKey,
                             String effect, BigDecimal factor, String learnKey, Boolean active,
                             String source) {}

    /** One day and the names of the rules that cover it. */
    public record RuleDay(LocalDate day, List<String> names) {}

    /** A whole calendar year: one entry per day, moved days on top. */
    public record CalendarYear(int year, LocalDate easter,
                               List<CalendarDay> days, List<MovedDay> moved,
                               List<Rule> rules, List<RuleDay> ruleDays) {
        /** Builds a year without rules; both rule lists are empty. */
        public CalendarYear(int year, LocalDate easter,
                            List<CalendarDay> days, List<MovedDay> moved) {
            // The empty lists come from List.of(), so they are immutable. A caller that tries to
            // add rules or rule days to a year built this way gets UnsupportedOperationException.
            // Consumers can iterate them without a null check.
            this(year, easter, days, moved, List.of(), List.of());
        }
    }

    /** A forecast model switch. */
    public record Switch(String scope, String key, boolean enabled, String label,
                         String updatedBy, Instant updatedAt) {}

    /**
     * enabled is a Boolean, not a boolean, so a request that leaves it out arrives as null rather
     * than false. Code applying the update must decide what null means before unboxing it, or it
     * will throw NullPointerException.
     */
    public record SwitchUpdate(String scope, String key, Boolean enabled) {}

    /** Manual min/max next to the effective values and what the model proposes. */
    public record AutoMinRow(UUID articleId, String name, String group, String unit,
                             BigDecimal manualMin, BigDecimal manualMax,
                             BigDecimal effectiveMin, BigDecimal effectiveMax,
                             String mode, BigDecimal shadowMin, BigDecimal shadowMax,
                             int weeksOfData, boolean eligible, boolean active,
                             String state, String stateText,
                             String switchScope, boolean switchOn,
                             String model, String reason, LocalDate computedOn) {}

    /** The auto-min monitor with its switches and rollout counts. */
    public record AutoMinOverview(List<AutoMinRow> rows, List<Switch> switches,
                                  boolean allOn, int minWeeks, LocalDate lastComputed,
                                  boolean thisTillPlans,
                                  int inForce, int shadow, Integer takenOutOfForce) {}

    public record AutoMinRun(int articles, int written, int unchanged, boolean finished, LocalDate day) {}

    /** Everything the forecast model knows and uses about one article in one location. */
    public record Profile(UUID articleId, String name, String group, String unit,
                          java.util.UUID locationId, int tier, String tierText,
                          Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                          Holidays holidays,
                          List<Ahead> ahead, AutoMinRow autoMin, List<Change> changes,
                          List<RuleEffect> rules, Accuracy accuracy, Season season,
                          List<HolidayEffect> perHoliday, Imported imported,
                          WeatherProfile weather, SameDayProfile sameDay, EventProfile event,
                          LearningProfile learning) {
        /** Builds a profile without {@code learning}. */
        public Profile(UUID articleId, String name, String group, String unit,
                       java.util.UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays,
                       List<Ahead> ahead, AutoMinRow autoMin, List<Change> changes,
                       List<RuleEffect> rules, Accuracy accuracy, Season season,
                       List<HolidayEffect> perHoliday, Imported imported,
                       WeatherProfile weather, SameDayProfile sameDay, EventProfile event) {
            // The single trailing null is learning. Every shorter Profile constructor ends here,
            // so learning is null for all of them.
            this(articleId, name, group, unit, locationId, tier, tierText, basic, weekdays,
                    closedWeekdays, holidays, ahead, autoMin, changes, rules, accuracy, season,
                    perHoliday, imported, weather, sameDay, event, null);
        }

        /** Builds a profile without {@code sameDay} and {@code event}. */
        public Profile(UUID articleId, String name, String group, String unit,
                       java.util.UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays,
                       List<Ahead> ahead, AutoMinRow autoMin, List<Change> changes,
                       List<RuleEffect> rules, Accuracy accuracy, Season season,
                       List<HolidayEffect> perHoliday, Imported imported, WeatherProfile weather) {
            // This passes null for sameDay and event, and reaches the canonical form through the
            // constructor that also nulls learning. All three are therefore null here.
            this(articleId, name, group, unit, locationId, tier, tierText, basic, weekdays,
                    closedWeekdays, holidays, ahead, autoMin, changes, rules, accuracy, season,
                    perHoliday, imported, weather, null, null);
        }

        /** Builds a profile without {@code weather}. */
        public Profile(UUID articleId, String name, String group, String unit,
                       java.util.UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays,
                       List<Ahead> ahead, AutoMinRow autoMin, List<Change> changes,
                       List<RuleEffect> rules, Accuracy accuracy, Season season,
                       List<HolidayEffect> perHoliday, Imported imported) {
            // This sets only weather to null. sameDay, event and learning become null further
            // along the chain.
            this(articleId, name, group, unit, locationId, tier, tierText, basic, weekdays,
                    closedWeekdays, holidays, ahead, autoMin, changes, rules, accuracy, season,
                    perHoliday, imported, null);
        }

        /** Builds a profile without season, per-holiday effects or imported history. */
        public Profile(UUID articleId, String name, String group, String unit,
                       java.util.UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays,
                       List<Ahead> ahead, AutoMinRow autoMin, List<Change> changes,
                       List<RuleEffect> rules, Accuracy accuracy) {
            // This is one step in a chain. Each shorter Profile constructor adds defaults and
            // hands off to the next longer one, ending at the canonical constructor. Here season
            // is null, perHoliday is an empty List.of() and imported is null. The call then passes
            // through the 19-argument form, so weather, sameDay, event and learning also end up
            // null. The pattern is that list components default to an empty immutable list and
            // other objects to null.
            this(articleId, name, group, unit, locationId, tier, tierText, basic, weekdays,
                    closedWeekdays, holidays, ahead, autoMin, changes, rules, accuracy, null,
                    List.of(), null);
        }

        /** Builds a profile without rule effects or accuracy. */
        public Profile(UUID articleId, String name, String group, String unit,
                       java.util.UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays,
                       List<Ahead> ahead, AutoMinRow autoMin, List<Change> changes) {
            // The defaults are rules as List.of() and accuracy null. The call then runs the rest
            // of the chain, so a profile built here has every later component at its default:
            // season, imported, weather, sameDay, event and learning null, and perHoliday empty.
            // The overloads differ only in arity. A new overload with the same parameter count and
            // types as an existing one would not compile.
            this(articleId, name, group, unit, locationId, tier, tierText, basic, weekdays,
                    closedWeekdays, holidays, ahead, autoMin, changes, List.of(), null);
        }
    }

    /** Monthly season factors, where they come from and how many months were seen. */
    public record Season(List<Double> months, String source, int monthsSeen, String text) {}

    /** One holiday's effect on the article, for the holiday and the day before, with the years seen. */
    public record HolidayEffect(String key, String name,
                                double holiday, double preHoliday,
                                int holidayYears, int preHolidayYears,
                                String holidaySource, String preHolidaySource,
                                String text) {}

    /** Imported sales history over a date range. */
    public record Imported(String source, LocalDate from, LocalDate to,
                           int days, double sold, double perDay,
                           double weightDays, String text) {}

    /** A rule that affects this article, and how strongly, with the group's factor beside it. */
    public record RuleEffect(String key, String name, boolean fixed,
                             double factor, int days, double groupFactor, String text) {}

    /**
     * One article's forecast accuracy for the week ending {@code weekEnding},
     * with the orders block, the alternative model and the chosen winner.
     */
    public record Accuracy(UUID articleId, String name, String group, java.util.UUID locationId,
                           LocalDate weekEnding, int origins,
                           Double wape, Double mape, Double bias,
                           Double coverage90, Double coverage95,
                           double actualSum, double forecastSum,
                           boolean reliable, String model, String grade, String text,
                           int ordersOrigins,
                           Double ordersHorizonDays, Double ordersWape, Double ordersBias,
                           Double ordersCoverage90, Double ordersCoverage95,
                           boolean ordersReliable,
                           String altModel, Double altWape, Double altBias, Double altCoverage95,
                           int altOrdersOrigins,
                           Double altOrdersWape, Double altOrdersCoverage95,
                           String winner, Double winnerMargin, LocalDate chosenOn,
                           List<PostMortemLine> postMortems,
                           String learningText, String helpsText) {
        /** Builds an accuracy row without post-mortems and learning texts. */
        public Accuracy(UUID articleId, String name, String group, java.util.UUID locationId,
                        LocalDate weekEnding, int origins,
                        Double wape, Double mape, Double bias,
                        Double coverage90, Double coverage95,
                        double actualSum, double forecastSum,
                        boolean reliable, String model, String grade, String text,
                        int ordersOrigins,
                        Double ordersHorizonDays, Double ordersWape, Double ordersBias,
                        Double ordersCoverage90, Double ordersCoverage95,
                        boolean ordersReliable,
                        String altModel, Double altWape, Double altBias, Double altCoverage95,
                        int altOrdersOrigins,
                        Double altOrdersWape, Double altOrdersCoverage95,
                        String winner, Double winnerMargin, LocalDate chosenOn) {
            // The three nulls are postMortems, learningText and helpsText. postMortems becomes
            // null, not an empty list, unlike the list defaults in Profile. Code that walks it
            // must check for null first.
            this(articleId, name, group, locationId, weekEnding, origins, wape, mape, bias,
                    coverage90, coverage95, actualSum, forecastSum, reliable, model, grade, text,
                    ordersOrigins, ordersHorizonDays, ordersWape, ordersBias, ordersCoverage90,
                    ordersCoverage95, ordersReliable, altModel, altWape, altBias, altCoverage95,
                    altOrdersOrigins, altOrdersWape, altOrdersCoverage95, winner, winnerMargin,
                    chosenOn, null, null, null);
        }

        /** Builds an accuracy row without the alternative model; its counts are 0 and its values null. */
        public Accuracy(UUID articleId, String name, String group, java.util.UUID locationId,
                        LocalDate weekEnding, int origins,
                        Double wape, Double mape, Double bias,
                        Double coverage90, Double coverage95,
                        double actualSum, double forecastSum,
                        boolean reliable, String model, String grade, String text,
                        int ordersOrigins,
                        Double ordersHorizonDays, Double ordersWape, Double ordersBias,
                        Double ordersCoverage90, Double ordersCoverage95,
                        boolean ordersReliable) {
            // The ten added values fill the alternative block. altModel through altCoverage95 are
            // null, altOrdersOrigins is 0 because the component is a primitive int, and the rest
            // are null. winner, winnerMargin and chosenOn are null as well, not just the
            // alternative fields. The call goes through the shorter canonical-minus-three
            // constructor, so postMortems, learningText and helpsText end up null too. Example: a
            // row built here has altOrdersOrigins 0 and winner null, whatever the primary model
            // scored.
            this(articleId, name, group, locationId, weekEnding, origins, wape, mape, bias,
                    coverage90, coverage95, actualSum, forecastSum, reliable, model, grade, text,
                    ordersOrigins, ordersHorizonDays, ordersWape, ordersBias, ordersCoverage90,
                    ordersCoverage95, ordersReliable, null, null, null, null, 0, null, null,
                    null, null, null);
        }
    }

    /** Accuracy over all articles: the rows, the totals, and the weather and last-night read-outs. */
    public record AccuracySummary(List<Accuracy> rows,
                                  LocalDate lastComputed, boolean thisTillPlans,
                                  int articles, int reliable, Double wape, Double bias,
                                  Double coverage90, Double coverage95, String text,
                                  Double ordersWape, Double ordersCoverage95,
                                  WeatherAccuracy weather, PostMortemNight lastNight) {
        /** Builds a summary without {@code lastNight}. */
        public AccuracySummary(List<Accuracy> rows, LocalDate lastComputed,
                               boolean thisTillPlans, int articles, int reliable,
                               Double wape, Double bias, Double coverage90, Double coverage95,
                               String text, Double ordersWape, Double ordersCoverage95,
                               WeatherAccuracy weather) {
            // This passes null for lastNight. weather is kept as given.
            this(rows, lastComputed, thisTillPlans, articles, reliable, wape, bias, coverage90,
                    coverage95, text, ordersWape, ordersCoverage95, weather, null);
        }

        /** Builds a summary without {@code weather} and {@code lastNight}. */
        public AccuracySummary(List<Accuracy> rows, LocalDate lastComputed,
                               boolean thisTillPlans, int articles, int reliable,
                               Double wape, Double bias, Double coverage90, Double coverage95,
                               String text, Double ordersWape, Double ordersCoverage95) {
            // This goes through the constructor above, so both weather and lastNight come out
            // null. Pages rendering the summary must handle either read-out being absent.
            this(rows, lastComputed, thisTillPlans, articles, reliable, wape, bias, coverage90,
                    coverage95, text, ordersWape, ordersCoverage95, null);
        }
    }

    /**
     * The weather settings: whether the weather is used, the town asked for, the
     * place it resolved to, and the depth of the observed archive.
     */
    public record WeatherSettings(boolean enabled, String town, String defaultTown,
                                  String place, Double latitude, Double longitude,
                                  int observedDays, LocalDate firstDay, LocalDate lastDay,
                                  LocalDate lastIssued, String text,
                                  String changedBy, Instant changedAt) {}

    /**
     * Both fields are boxed or reference types and may arrive null independently. An update that
     * sends only a town leaves enabled null, and one that sends only enabled leaves town null.
     */
    public record WeatherSettingsUpdate(Boolean enabled, String town) {}

    /** Weather forecast accuracy for one place, per lead. */
    public record WeatherAccuracy(String place, List<WeatherLead> leads, String text) {}

    /**
     * meanAbsError and skill are boxed and may be null when they are not computed. reliability is
     * a primitive double, so it always holds a number, and an unset value reads as 0.0. pairs is
     * the count behind the figures, and 0 pairs gives no basis for them. Record equality compares
     * primitive doubles the way Double.compare does, so NaN equals NaN and 0.0 differs from -0.0.
     */
    public record WeatherLead(int lead, int pairs,
                              Double meanAbsError, Double skill, double reliability) {}

    /** How the weather affects this article, and the weather days ahead. */
    public record WeatherProfile(String place, double colder, double sharp,
                                 double rain, String source, int measuredDays,
                                 boolean sensitive, String text,
                                 List<WeatherDay> ahead, Double rebound) {}

    /** One forecast weather day: the temperature against normal, how sure, the factor, and a label. */
    public record WeatherDay(LocalDate day, double temperature, double normal,
                             int lead, double reliability, double factor,
                             boolean rain, String label) {}

    public record AccuracyRun(int locations, int articles, LocalDate day) {}

    /** Same-day analog reads per weekday, with a note. */
    public record SameDayProfile(List<SameDayWeekday> weekdays, String note) {}

    /**
     * One weekday's analog read: the measured {@code number} beside the model's
     * {@code modelNumber}, the allowed range, and whether it is in force.
     */
    public record SameDayWeekday(int weekday, boolean inForce,
                                 List<SameDayAnalog> analogs,
                                 double number, double modelNumber,
                                 double low, double high, double groupLift, String weather) {}

    /** One analog day: what it sold and took, its weather, and its weight. */
    public record SameDayAnalog(LocalDate day, double sold, Double taken,
                                Double temperature, Boolean rain, double weight) {}

    /** An event: its period, sold against expected, and the resulting factor. */
    public record EventProfile(String text, LocalDate from, LocalDate to,
                               double sold, double expected, double factor, int censoredSkipped) {}

    /** One line of an article's change history, with who changed it. */
    public record ChangeLine(Instant at, String kind, UUID articleId,
                             String article, String text, String changedBy) {}

    /**
     * A post-mortem line compares expected with actual. expected is a primitive, so it is always
     * present. actual and z are boxed and may be null, for example when no outcome is recorded for
     * the day. Code computing a miss from these must check both before unboxing.
     */
    public record PostMortemLine(LocalDate day, double expected, Double actual,
                                 String dayFlag, Double z, String cause, String text,
                                 boolean exception, String aiCause, String aiConfidence,
                                 String dayNote) {
        /** Builds a line without the AI cause, its confidence and the day note. */
        public PostMortemLine(LocalDate day, double expected, Double actual,
                              String dayFlag, Double z, String cause, String text,
                              boolean exception) {
            // aiCause, aiConfidence and dayNote are set to null. Lines built here cannot be told
            // apart, by those fields alone, from lines whose AI fields were left empty on purpose.
            this(day, expected, actual, dayFlag, z, cause, text, exception, null, null, null);
        }
    }

    /** A note written on one day, with who wrote it and when. */
    public record DayNote(LocalDate day, String text,
                          String writtenBy, Instant writtenAt) {}

    public record DayNoteRequest(String text) {}

    /**
     * One observed day of the audit feed: the forecast issued for it, the factors
     * it was built from, the actual outcome and the cause of a miss.
     */
    public record ObservedDay(UUID articleId, UUID locationId,
                              LocalDate day, LocalDate issuedOn,
                              java.math.BigDecimal expected, java.math.BigDecimal actual,
                              java.math.BigDecimal soldRaw, String dayFlag,
                              java.math.BigDecimal stockOpen,
                              String model, String choice, String dayKind, String ruleKeys,
                              int observedDays, java.math.BigDecimal level,
                              java.math.BigDecimal weekdayFactor, java.math.BigDecimal sameDayRatio,
                              java.math.BigDecimal holidayFactor, java.math.BigDecimal ruleFactor,
                              java.math.BigDecimal seasonFactor, java.math.BigDecimal weatherFactor,
                              java.math.BigDecimal eventFactor, java.math.BigDecimal learnedFactor,
                              java.math.BigDecimal reboundFactor,
                              java.math.BigDecimal forecastTemp, Boolean forecastRain,
                              java.math.BigDecimal actualTemp, Boolean actualRain,
                              java.math.BigDecimal expectedHindsight,
                              java.math.BigDecimal z, boolean miss,
                              String cause, String causeDetail,
                              boolean learned, boolean exception) {}

    public record PostMortemRun(int locations, int closed, int issued, boolean finished, LocalDate day) {}

    /** Counts from the last post-mortem night. */
    public record PostMortemNight(LocalDate day, int articles, int misses,
                                  int chance, int corrections, int proposals) {}

    /**
     * What the learning keeps about one article: the standing bias and its
     * weekday shape, the recent post-mortem lines, and the proposals for it.
     */
    public record LearningProfile(double bias, List<Double> weekday, String state,
                                  String text, String helpedText,
                                  List<PostMortemLine> recent, List<RuleProposal> proposals) {}

    /**
     * One article in one location: its history, how much it sells, its demand
     * class and model, and how far to trust both.
     */
    public record Basic(int historyDays, int seenDays, int observedDays, double sold, double perDay,
                        double perWeek, double adi, double cv2, double meanSize,
                        String demandClass, String model, int censoredDays, double missed,
                        int partialDays, int negativeDays, String confidence,
                        boolean dormant, boolean sleepingEmpty, String text) {}

    /** How the article reacts to holidays and pre-holidays, with the group factors beside. */
    public record Holidays(double holiday, double preHoliday,
                           int holidayDays, int preHolidayDays,
                           double groupHoliday, double groupPreHoliday,
                           boolean closedOnHolidays, String text) {}

    /** One coming day with its kind, label, factor and expected mean. */
    public record Ahead(LocalDate day, String kind, String label, double factor, double mean) {}

    /**
     * Old and new bounds are BigDecimal. Record equality uses BigDecimal.equals, which compares
     * scale as well as value. Two changes that differ only as 5.0 against 5.00 are therefore not
     * equal. The same holds for every BigDecimal component in this file.
     */
    public record Change(Instant changedAt, String kind,
                         BigDecimal oldMin, BigDecimal oldMax,
                         BigDecimal newMin, BigDecimal newMax,
                         String changedBy, String note) {}
}
