package bg.market.purchase.ordering;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Backtest — measures the forecast on weeks already lived. For the last N complete weeks, the model is
 * refit on the history up to the start of each week (no leakage), must forecast that week, and is then
 * scored per article against the real, censoring-aware sales.
 *
 * Per article the result carries WAPE, MAPE over the weeks with sales, bias, and how often the actual
 * stayed within the 90%/95% quantiles; all ratios are clipped to {@link #MAX_RATIO}.
 *
 * {@link Run} builds the panel one origin at a time; {@link #run} and {@link #runOrders} are the
 * synchronous forms.
 */
public final class Backtest {

    public static final int WEEKS = 8;
    static final int HORIZON_DAYS = 7;
    static final int MIN_WATCHED_DAYS = 3;
    static final int MIN_HISTORY_DAYS = 28;
    static final int MIN_ORIGINS = 4;
    static final double MIN_ACTUAL = 8;
    static final double MAX_RATIO = 99.0;

    /** One graded week from the origin's point of view. */
    public record Origin(LocalDate from, LocalDate to, int days, double actual, double forecast,
                         double q90, double q95) {}

    /**
     * The article's backtest. {@code origins} are the graded weeks (open, not censored, enough
     * history behind them); {@code reliable} needs enough origins and enough sold volume.
     */
    public record Result(int origins, double actualSum, double forecastSum, double absErrorSum,
                         Double wape, Double mape, Double bias, Double coverage90, Double coverage95,
                         boolean reliable, List<Origin> weeks) {
        public static final Result NONE = new Result(0, 0, 0, 0, null, null, null, null, null, false,
                List.of());
    }

    /** Supplies the exclusive end of an article's ordering horizon starting at a given day. */
    @FunctionalInterface
    public interface Horizon {
        LocalDate end(UUID articleId, LocalDate day);
    }

    /**
     * Settings for the ordering track: how many days of history each fit sees, and the horizon
     * scored per article.
     */
    public record OrdersTrack(int historyDays, Horizon horizon) {
        LocalDate end(UUID articleId, LocalDate day) {
            // A null horizon, or one returning null, falls through to the one-week default.
            LocalDate end = horizon == null ? null : horizon.end(articleId, day);
            // Falls back to one week when no horizon is given or it does not lie after the day.
            return end != null && end.isAfter(day) ? end : day.plusDays(HORIZON_DAYS);
        }
    }

    private Backtest() {}

    /**
     * Runs up to {@code weeks} complete weeks of the panel at once — a {@link Run} driven to the end.
     */
    public static Map<UUID, Result> run(DemandModel.History full, int weeks) {
        Run run = new Run(full, weeks);
        // Empty body: step does all the work and returns false once the panel is complete.
        while (run.step()) {}
        return run.results();
    }

    /** Runs the panel to the end and returns the ordering-track results. */
    public static Map<UUID, Result> runOrders(DemandModel.History full, int weeks, OrdersTrack orders) {
        Run run = new Run(full, weeks, orders);
        while (run.step()) {}
        return run.ordersResults();
    }

    /** Mean length in days of the graded periods; 0 when there are none. */
    public static double meanDays(Result result) {
        if (result == null || result.weeks().isEmpty()) return 0;
        double days = 0;
        for (Origin origin : result.weeks()) {
            // Inclusive count, so a period with from equal to to counts as 1 day.
            days += ChronoUnit.DAYS.between(origin.from(), origin.to()) + 1;
        }
        return days / result.weeks().size();
    }

    /**
     * A backtest run in progress: {@link #step} measures one week per call; the synchronous
     * {@link #run} is the same state driven to the end.
     */
    public static final class Run {
        private final DemandModel.History full;
        private final int weeks;
        private final OrdersTrack orders;
        private final Map<UUID, List<Origin>> origins = new HashMap<>();
        private final Map<UUID, List<Origin>> ordersOrigins = new HashMap<>();
        /** Per candidate family, the graded origins for the whole panel. */
        private final Map<String, Map<UUID, List<Origin>>> candidates = new HashMap<>();
        private final Map<String, Map<UUID, List<Origin>>> ordersCandidates = new HashMap<>();
        private int next;
        private boolean exhausted;

        public Run(DemandModel.History full, int weeks) {
            this(full, weeks, null);
        }

        public Run(DemandModel.History full, int weeks, OrdersTrack orders) {
            // Learned state carried in is not replayed by the measured origins.
            this.full = full == null ? null : full.withLearning(null);
            this.weeks = weeks;
            this.orders = orders;
        }

        /**
         * Complete when the requested weeks are measured or history ran out first.
         */
        public boolean done() { return exhausted || next >= weeks; }

        /** Weeks measured so far. */
        public int weeksDone() { return next; }

        /** Measures the next week; false once the panel is complete. */
        public boolean step() {
            if (done()) return false;
            int n = full.length();
            int k = next++;
            // Origins count back from the last day, one week each: with n = 100, k = 0 grades days
            // 93..99 and k = 1 grades days 86..92.
            int end = n - 1 - k * HORIZON_DAYS;
            int start = end - HORIZON_DAYS + 1;
            // Stops once fewer than MIN_HISTORY_DAYS precede the week. Each later origin has even
            // less history, so the run is marked exhausted and later calls also return false.
            if (start < MIN_HISTORY_DAYS) { exhausted = true; return false; }
            Map<UUID, ArticleForecast> fitted =
                    DemandModel.fit(full.upTo(start));
            for (DemandModel.Series series : full.series()) {
                ArticleForecast forecast = fitted.get(series.articleId());
                if (forecast == null) continue;
                List<ArticleForecast.DayShare> watched = new ArrayList<>();
                double actual = 0;
                for (int i = start; i <= end; i++) {
                    LocalDate day = full.from().plusDays(i);
                    if (!full.openDays().contains(day)) continue;
                    // Days before the article first appeared are neither forecast nor counted.
                    if (series.firstSeen() != null && day.isBefore(series.firstSeen())) continue; // newly arrived
                    if (series.censored(i)) continue;                   // out-of-stock: no honest cell
                    watched.add(new ArticleForecast.DayShare(day, 1));
                    actual += series.value(i);
                }
                // Weeks with fewer than MIN_WATCHED_DAYS usable days are not graded for this
                // article.
                if (watched.size() < MIN_WATCHED_DAYS) continue;
                var demand = forecast.horizon(watched);
                Origin origin = new Origin(full.from().plusDays(start), full.from().plusDays(end),
                        watched.size(), actual, demand.mean(), demand.quantile(0.90),
                        demand.quantile(0.95));
                origins.computeIfAbsent(series.articleId(), k2 -> new ArrayList<>()).add(origin);
                scoreCandidate(candidates, forecast, watched, origin);
            }
            if (orders != null) {
                scoreOrders(start, fitted);
            }
            return true;
        }

        /**
         * Scores the ordering track for the origin at {@code start}: a fit on the configured history
         * window, with the yearly calendar effects of the panel fit, graded over each article's
         * ordering horizon.
         */
        private void scoreOrders(int start, Map<UUID, ArticleForecast> year) {
            int n = full.length();
            Map<UUID, ArticleForecast.CalendarEffects> yearly = new HashMap<>();
            year.forEach((article, forecast) -> {
                if (forecast.details() != null && forecast.details().calendar() != null
                        && forecast.details().calendar().calendar() != null) {
                    yearly.put(article, forecast.details().calendar());
                }
            });
            // The window is at least one day and is clipped at day 0. A historyDays of 0 still
            // fits on the single day before start.
            DemandModel.History history = full.slice(Math.max(0, start - Math.max(1, orders.historyDays())), start)
                    .withYearly(yearly);
            Map<UUID, ArticleForecast> fitted = YearlyCalendarEffects.apply(DemandModel.fit(history), yearly);
            LocalDate first = full.from().plusDays(start);
            for (DemandModel.Series series : full.series()) {
                ArticleForecast forecast = fitted.get(series.articleId());
                if (forecast == null) continue;
                LocalDate endExclusive = orders.end(series.articleId(), first);
                // The horizon's end is exclusive, so the last index is one short. A 10-day horizon
                // from start 50 gives last = 59.
                int last = start + (int) ChronoUnit.DAYS.between(first, endExclusive) - 1;
                // Origins whose horizon runs past the data are skipped, not truncated, so every
                // graded period covers its full horizon.
                if (last > n - 1) continue;                             // horizon not lived yet
                List<ArticleForecast.DayShare> watched = new ArrayList<>();
                double actual = 0;
                int openDays = 0;
                for (int i = start; i <= last; i++) {
                    LocalDate day = full.from().plusDays(i);
                    if (!full.openDays().contains(day)) continue;
                    if (series.firstSeen() != null && day.isBefore(series.firstSeen())) continue;
                    // Counted before the censoring check, so out-of-stock days still count toward
                    // the half-uncensored rule below.
                    openDays++;
                    if (series.censored(i)) continue;
                    watched.add(new ArticleForecast.DayShare(day, 1));
                    actual += series.value(i);
                }
                // At least half of the open days must be uncensored.
                if (watched.isEmpty() || watched.size() * 2 < openDays) continue;
                var demand = forecast.horizon(watched);
                Origin origin = new Origin(first, full.from().plusDays(last), watched.size(), actual,
                        demand.mean(), demand.quantile(0.90), demand.quantile(0.95));
                ordersOrigins.computeIfAbsent(series.articleId(), k -> new ArrayList<>()).add(origin);
                scoreCandidate(ordersCandidates, forecast, watched, origin);
            }
        }

        /** Scores both families on the same watched days — their side-by-side under this
         *  period's actuals. */
        private static void scoreCandidate(Map<String, Map<UUID, List<Origin>>> into,
                                           ArticleForecast forecast,
                                           List<ArticleForecast.DayShare> watched, Origin actual) {
            var details = forecast.details();
            if (details == null || details.choice() == null) return;
            // The family that was not chosen. Own-days switches to classic, and anything else is
            // re-run as OWN_DAYS.
            ArticleForecast other = forecast.ownDays()
                    ? forecast.classic() : forecast.withChoice("OWN_DAYS");
            // The chosen family reuses the main origin unchanged. The other family gets the same
            // days, period and actual with its own forecast, so the two compare like for like.
            into.computeIfAbsent(details.choice(), k -> new HashMap<>())
                    .computeIfAbsent(forecast.articleId(), k -> new ArrayList<>())
                    .add(actual);
            var demand = other.horizon(watched);
            Origin graded = new Origin(actual.from(), actual.to(), actual.days(), actual.actual(),
                    demand.mean(), demand.quantile(0.90), demand.quantile(0.95));
            into.computeIfAbsent(other.details().choice(), k -> new HashMap<>())
                    .computeIfAbsent(forecast.articleId(), k -> new ArrayList<>())
                    .add(graded);
        }

        public Map<UUID, Result> results() {
            return summarised(origins);
        }

        public Map<UUID, Result> ordersResults() {
            return summarised(ordersOrigins);
        }

        public Map<UUID, Result> candidateResults(String choice) {
            return summarised(candidates.getOrDefault(choice, Map.of()));
        }

        public Map<UUID, Result> ordersCandidateResults(String choice) {
            return summarised(ordersCandidates.getOrDefault(choice, Map.of()));
        }

        private Map<UUID, Result> summarised(Map<UUID, List<Origin>> scored) {
            Map<UUID, Result> result = new LinkedHashMap<>();
            for (DemandModel.Series series : full.series()) {
                List<Origin> graded = scored.get(series.articleId());
                // Every series gets an entry, with NONE when it was never graded. The
                // LinkedHashMap keeps the series order.
                result.put(series.articleId(), graded == null ? Result.NONE : summarise(graded));
            }
            return result;
        }
    }

    static Result summarise(List<Origin> weeks) {
        double actual = 0, forecast = 0, errors = 0, pct = 0;
        int salesWeeks = 0, covered90 = 0, covered95 = 0;
        for (Origin week : weeks) {
            actual += week.actual();
            forecast += week.forecast();
            errors += Math.abs(week.forecast() - week.actual());
            if (week.actual() > 0) {
                salesWeeks++;
                // Each week's ratio is capped before averaging, so one tiny actual cannot swamp
                // MAPE. Weeks with zero actual are left out of MAPE only.
                pct += capped(Math.abs(week.forecast() - week.actual()) / week.actual());
            }
            // The small tolerance lets an actual that equals the quantile up to rounding count as
            // covered.
            if (week.actual() <= week.q90() + 1e-9) covered90++;
            if (week.actual() <= week.q95() + 1e-9) covered95++;
        }
        int origins = weeks.size();
        // Null rather than a ratio when nothing was sold over all graded weeks.
        Double wape = actual > 0 ? capped(errors / actual) : null;
        Double mape = salesWeeks > 0 ? capped(pct / salesWeeks) : null;
        Double bias = actual > 0 ? capped((forecast - actual) / actual) : null;
        Double coverage90 = origins > 0 ? (double) covered90 / origins : null;
        Double coverage95 = origins > 0 ? (double) covered95 / origins : null;
        // Needs at least 4 graded origins and at least 8 units sold in total.
        boolean reliable = origins >= MIN_ORIGINS && actual >= MIN_ACTUAL;
        return new Result(origins, actual, forecast, errors, wape, mape, bias, coverage90, coverage95,
                reliable, List.copyOf(weeks));
    }

    static double capped(double ratio) {
        return Math.max(-MAX_RATIO, Math.min(MAX_RATIO, ratio));
    }
}
