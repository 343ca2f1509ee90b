/*
 * Runs the forecasting code without Spring on seeded histories that cover every day of 2024 and
 * 2025 as open days. Each series draws Poisson sales around a known daily mean: a base level times
 * a weekday shape, sometimes with a holiday or day-of-month lift. The tests check that fitting
 * recovers those numbers. The fitted forecasts then feed the order planner, the backtest, the
 * post-mortem of one day and the rule miner, and each is checked against what the generated
 * history makes true.
 */
package bg.market.purchase.ordering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The forecasting engine on made-up histories: {@link DemandModel#fit} and what its callers
 * ({@link OrderPlanner}, {@link Backtest}, {@link PostMortem}, {@link RuleMiner}) make of the forecast.
 */
class DemandEngineTest {

    private static final LocalDate FROM = LocalDate.of(2024, 1, 1);
    private static final LocalDate TO = LocalDate.of(2025, 12, 31);
    /**
     * 366 days of leap year 2024 plus 365 of 2025 give 731.
     */
    private static final int DAYS = (int) ChronoUnit.DAYS.between(FROM, TO) + 1;
    private static final BulgarianCalendar CALENDAR = BulgarianCalendar.LAW_ONLY;
    /** Monday first, mean 1. */
    private static final double[] SHAPE = {0.8, 0.9, 0.9, 1.0, 1.2, 1.4, 0.8};

    /**
     * Fixed ids, so each result can be picked out of the fitted map.
     */
    private static final UUID STEADY = new UUID(0, 1);
    private static final UUID SECOND = new UUID(0, 2);

    @Test
    void steadySellersLevelAndWeekdayShapeAreRecovered() {
        // The level is 10 times the weekday shape, so the Saturday tested should forecast 10 × 1.4
        // = 14.
        ArticleForecast f = fit(List.of(series(STEADY, day -> 10 * shape(day), 1))).get(STEADY);

        // The shape sums to 7.0 over seven days, a mean of 1, so the fitted level should come out
        // at the base of 10.
        assertEquals(10, f.level(), 0.6);
        for (DayOfWeek day : DayOfWeek.values()) {
            assertEquals(SHAPE[day.getValue() - 1], f.multiplier(day), 0.12, day.toString());
        }
        LocalDate saturday = LocalDate.of(2026, 1, 17);
        assertEquals(14, f.classic().meanOn(saturday), 1.2);
    }

    @Test
    void holidayWithAKnownLiftShowsInItsHolidayFactor() {
        // Holidays in the law calendar sell 2.5 times the level.
        ArticleForecast f = fit(List.of(series(STEADY, day -> 10 * (CALENDAR.isHoliday(day) ? 2.5 : 1), 2)))
                .get(STEADY);

        // A public holiday in the law calendar, while the same weekday a week later is an ordinary
        // day whose holiday factor is exactly 1.
        LocalDate liberationDay = LocalDate.of(2026, 3, 3);
        assertEquals(BulgarianCalendar.Kind.HOLIDAY, f.calendar().kind(liberationDay));
        assertEquals(2.5, f.calendar().holidayFactor(liberationDay), 0.4);
        assertEquals(1.0, f.calendar().holidayFactor(LocalDate.of(2026, 3, 10)));
        assertEquals(2.5, f.calendar().holiday(), 0.3);
    }

    @Test
    void outOfStockDaysDoNotDragTheLevelDown() {
        Random random = new Random(3);
        double[] sold = new double[DAYS];
        double[] open = new double[DAYS];
        double[] close = new double[DAYS];
        int empty = 0;
        for (int i = 0; i < DAYS; i++) {
            // The first three days of every block of ten have no stock and no sales.
            boolean out = i % 10 < 3;
            sold[i] = out ? 0 : poisson(random, 8);
            open[i] = out ? 0 : 50;
            // Stock opens at 50 and closes at 50 minus the sold amount, so a stocked day never
            // runs out; empty days open and close at 0.
            close[i] = out ? 0 : 50 - sold[i];
            // 731 days make 73 full blocks with 219 empty days, plus the one at index 730, so
            // empty ends at 220.
            empty += out ? 1 : 0;
        }
        DemandDays.Result days = DemandDays.of(new DemandDays.Input(sold, open, close, null, null, null, null));
        DemandModel.Series series = new DemandModel.Series(STEADY, "Мляко", false, FROM, sold, false, days);

        ArticleForecast f = fit(List.of(series)).get(STEADY);

        // The level is fitted on the stocked days' mean of 8, not pulled toward 8 × 0.7. The empty
        // days are counted as censored, and their lost demand is reported as missed, above 0.9 × 8
        // × 220 = 1584.
        assertEquals(8, f.level(), 0.5);
        assertEquals(empty, f.details().censoredDays());
        assertEquals(Arrays.stream(sold).sum(), f.sold(), 1e-9);
        assertTrue(f.details().missed() > 0.9 * 8 * empty, "the empty days' demand is named as missed");
    }

    @Test
    void horizonQuantilesGrowWithTheHorizon() {
        ArticleForecast f = fit(List.of(series(STEADY, day -> 10 * shape(day), 4))).get(STEADY);

        double previous = 0;
        // Windows of 1, 7, 14 and 28 days right after the history, each day with share 1. The 95 %
        // quantile must exceed the mean, the 99 % quantile must exceed the 95 % one, and the 95 %
        // quantile must grow with the window.
        for (int days : new int[] {1, 7, 14, 28}) {
            HorizonDemand demand = f.horizon(shares(TO.plusDays(1), days));
            double q95 = demand.quantile(0.95);
            assertTrue(q95 > demand.mean(), days + " days: " + q95 + " over " + demand.mean());
            assertTrue(demand.quantile(0.99) > q95);
            assertTrue(q95 > previous, days + " days: " + q95 + " after " + previous);
            previous = q95;
        }
        // the order planner's maximum follows: a later next delivery needs more on the shelf
        OrderPlanner.Input in = new OrderPlanner.Input(STEADY, "бр.", f, BigDecimal.ZERO, BigDecimal.ZERO,
                null, null, null, null);
        LocalDate delivery = TO.plusDays(2);
        // The order is placed at 07:00 on the day after the history and delivered the day after
        // that. Moving the next delivery from 7 to 14 days later must raise both max and quantity.
        OrderPlanner.Plan week = OrderPlanner.plan(in,
                new OrderPlanner.Window(TO.plusDays(1).atTime(7, 0), delivery, delivery.plusDays(7), 0.95));
        OrderPlanner.Plan fortnight = OrderPlanner.plan(in,
                new OrderPlanner.Window(TO.plusDays(1).atTime(7, 0), delivery, delivery.plusDays(14), 0.95));
        assertTrue(fortnight.max().compareTo(week.max()) > 0, week.max() + " then " + fortnight.max());
        assertTrue(fortnight.quantity().compareTo(week.quantity()) > 0);
    }

    @Test
    void orthodoxEasterFallsOnItsKnownDates() {
        // Known Orthodox Easter Sundays across six years.
        assertEquals(LocalDate.of(2021, 5, 2), OrthodoxEaster.of(2021));
        assertEquals(LocalDate.of(2022, 4, 24), OrthodoxEaster.of(2022));
        assertEquals(LocalDate.of(2023, 4, 16), OrthodoxEaster.of(2023));
        assertEquals(LocalDate.of(2024, 5, 5), OrthodoxEaster.of(2024));
        assertEquals(LocalDate.of(2025, 4, 20), OrthodoxEaster.of(2025));
        assertEquals(LocalDate.of(2026, 4, 12), OrthodoxEaster.of(2026));
        assertTrue(CALENDAR.isHoliday(LocalDate.of(2026, 4, 13)), "Easter Monday is a holiday");
    }

    @Test
    void easterRuleHoldsOnlyWithinItsValidity() {
        // The rule is valid only within one calendar year.
        DayRule thisYearOnly = new DayRule(UUID.randomUUID(), DayRule.OWN, "Великден 2026", DayRule.EASTER, 0, 0, 0, 0,
                LocalDate.of(2026, 1, 1), LocalDate.of(2026, 12, 31), 0, -2, 1, "NONE", 0, 0, DayRule.ALL, null,
                false, 1.5, null);
        // The Easter Monday of that year matches, while the next year's Easter Sunday lies outside
        // the validity and must not match.
        assertTrue(thisYearOnly.matches(LocalDate.of(2026, 4, 13), CALENDAR));
        assertFalse(thisYearOnly.matches(LocalDate.of(2027, 5, 2), CALENDAR), "Easter of 2027");
    }

    @Test
    void backtestOfASteadySellerIsUnbiasedAndCoversItsWeeks() {
        DemandModel.History history = history(List.of(series(STEADY, day -> 10 * shape(day), 5)));

        // The backtest must use all Backtest.WEEKS origins and be reliable, with bias under 8 %,
        // wape under 12 % and coverage95 of at least 0.75.
        Backtest.Result result = Backtest.run(history, Backtest.WEEKS).get(STEADY);

        assertEquals(Backtest.WEEKS, result.origins());
        assertTrue(result.reliable());
        assertTrue(Math.abs(result.bias()) < 0.08, "bias " + result.bias());
        assertTrue(result.wape() < 0.12, "wape " + result.wape());
        assertTrue(result.coverage95() >= 0.75, "coverage " + result.coverage95());
    }

    @Test
    void dayFarAboveItsForecastIsAMissWithNoKnownCause() {
        ArticleForecast f = fit(List.of(series(STEADY, day -> 10 * shape(day), 6))).get(STEADY);
        LocalDate day = TO.plusDays(1);
        // The forecast for the first day after the history is issued first, and its expected value
        // is the yardstick for what was sold.
        PostMortem.Issued issued = PostMortem.issue(f, day);
        double expected = issued.expected();

        // Selling the rounded expected amount is not a miss. Selling three times it is a miss with
        // z above 3, and its cause is UNKNOWN because Names.NONE supplies no known causes.
        PostMortem.Closed usual = PostMortem.decompose(day, issued,
                new PostMortem.Observed(Math.round(expected), Math.round(expected), DemandDays.Flag.NONE, false,
                        60.0, null, null), PostMortem.Names.NONE);
        PostMortem.Closed spike = PostMortem.decompose(day, issued,
                new PostMortem.Observed(3 * expected, 3 * expected, DemandDays.Flag.NONE, false, 60.0, null, null),
                PostMortem.Names.NONE);

        assertFalse(usual.miss());
        assertTrue(spike.miss());
        assertEquals("UNKNOWN", spike.cause());
        assertTrue(spike.z() > 3, "z " + spike.z());
    }

    @Test
    void liftOnTheSameMonthDayIsMinedAsANewRuleForAllArticles() {
        // Sales double on the tenth of each month unless that day is a holiday, which keeps the
        // lift apart from the holiday effect.
        Function<LocalDate, Double> tenth = day -> day.getDayOfMonth() == 10 && !CALENDAR.isHoliday(day) ? 2.0 : 1.0;
        // Both articles carry the lift, and the miner must report it as one new MONTH_DAY rule on
        // the 10th for all articles, with a factor near 2.
        DemandModel.History history = history(List.of(
                series(STEADY, day -> 10 * shape(day) * tenth.apply(day), 7),
                series(SECOND, day -> 6 * shape(day) * tenth.apply(day), 8)))
                .withLearning(new DemandModel.Learning(Map.of(), true));

        RuleMiner.Result mined = RuleMiner.mine(minerInput(history));

        RuleMiner.Finding finding = mined.found().get(0);
        assertEquals(RuleProposals.NEW, finding.kind());
        assertEquals("MONTH_DAY", finding.rule().whenType());
        assertEquals(10, finding.rule().dayOfMonth());
        assertEquals(DayRule.ALL, finding.scope());
        assertEquals(2.0, finding.evidence().factor(), 0.3);
    }

    @Test
    void plainNoiseIsNotMinedAsARule() {
        // The same two articles without the lift and with other seeds; the miner must find
        // nothing.
        DemandModel.History history = history(List.of(
                series(STEADY, day -> 10 * shape(day), 9),
                series(SECOND, day -> 6 * shape(day), 10)))
                .withLearning(new DemandModel.Learning(Map.of(), true));

        assertTrue(RuleMiner.mine(minerInput(history)).found().isEmpty());
    }

    // ------------------------------------------------------------------ made-up histories

    private static RuleMiner.Input minerInput(DemandModel.History history) {
        // Fits the history and hands each forecast's residuals to the miner, over all DAYS from
        // FROM.
        List<RuleMiner.Article> articles = new ArrayList<>();
        for (ArticleForecast f : DemandModel.fit(history).values()) {
            articles.add(new RuleMiner.Article(f.articleId(), f.group(), f.weighted(), f.details().residuals(),
                    Map.of()));
        }
        return new RuleMiner.Input(FROM, DAYS, CALENDAR, articles, List.of(), List.of(), DAYS, TO.minusDays(6),
                Map.of());
    }

    private static Map<UUID, ArticleForecast> fit(List<DemandModel.Series> series) {
        return DemandModel.fit(history(series));
    }

    private static DemandModel.History history(List<DemandModel.Series> series) {
        // Every day from FROM to TO inclusive counts as open.
        Set<LocalDate> open = new HashSet<>();
        for (LocalDate d = FROM; !d.isAfter(TO); d = d.plusDays(1)) {
            open.add(d);
        }
        return new DemandModel.History(FROM, TO, open, series, FROM, CALENDAR, List.of(), Map.of(), null,
                SharedPriors.NONE, null);
    }

    /** Poisson sales around {@code mean} of each day. */
    private static DemandModel.Series series(UUID id, Function<LocalDate, Double> mean, long seed) {
        // A fixed seed gives a fixed series, so every run sees the same history.
        Random random = new Random(seed);
        double[] sold = new double[DAYS];
        for (int i = 0; i < DAYS; i++) {
            sold[i] = poisson(random, mean.apply(FROM.plusDays(i)));
        }
        // Every series has the same name and flag; only the id and the sales differ.
        return new DemandModel.Series(id, "Хляб", false, FROM, sold);
    }

    private static double shape(LocalDate day) {
        return SHAPE[day.getDayOfWeek().getValue() - 1];
    }

    private static List<ArticleForecast.DayShare> shares(LocalDate from, int days) {
        // One share of 1 for each day from the start date on.
        List<ArticleForecast.DayShare> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            list.add(new ArticleForecast.DayShare(from.plusDays(i), 1));
        }
        return list;
    }

    private static double poisson(Random random, double mean) {
        // Multiplies uniform draws until the product falls to e^(-mean); the number of draws minus
        // one is Poisson-distributed with that mean. The largest mean used here is 10 × 1.4 × 2 =
        // 28, so e^(-mean) stays well above zero.
        double limit = Math.exp(-mean);
        double p = 1;
        int k = 0;
        do {
            k++;
            p *= random.nextDouble();
        } while (p > limit);
        return k - 1;
    }
}
