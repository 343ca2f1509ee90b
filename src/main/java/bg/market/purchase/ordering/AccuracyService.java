/*
 * Runs a walk-forward accuracy check over every planning location in time-boxed slices, stores one
 * accuracy row per article and location, and turns the stored rows into the accuracy table and its
 * texts. runDue and runNow both go through step under the instance lock. step keeps the run state
 * in fields (pending locations, the location in progress, the run day and the article tally), so
 * one check can span many polls. Each location goes from start, through the stepping backtest, to
 * write. write saves the rows, races the incumbent model against the other candidate, then mines
 * rule proposals. summary, of and view read the repository back and derive grades, totals and the
 * plain-language lines.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.ForecastAccuracy;
import bg.market.purchase.domain.ForecastChange;
import bg.market.purchase.domain.ForecastLearning;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.ForecastAccuracyRepository;
import bg.market.purchase.repository.ForecastIssuedRepository;
import bg.market.purchase.repository.ForecastLearningRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Measures forecast accuracy per (article, location) with the walk-forward {@link Backtest},
 * stores the results in the accuracy repository and builds the accuracy table for the page.
 *
 * <p>A check runs in time-bounded slices ({@link #runDue()}) at most every {@link #EVERY_DAYS}
 * days, only on the till that plans the orders ({@link OrderPlanningService#thisTillPlans}).
 * {@link #runNow()} starts a check at once.
 */
@Service
public class AccuracyService {

    private static final Logger log = LoggerFactory.getLogger(AccuracyService.class);

    /** Days between two accuracy checks. */
    static final int EVERY_DAYS = 7;

    /** How many days of history each check reads. */
    static final int HISTORY_DAYS = 365;

    /** Time budget of one polled slice. */
    public static final Duration ROUND_BUDGET = AutoMinService.ROUND_BUDGET;

    /** Up to this WAPE a reliable forecast grades GOOD. */
    static final double GOOD_WAPE = 0.25;

    /** Up to this WAPE a reliable forecast grades FAIR; above it POOR. */
    static final double FAIR_WAPE = 0.5;

    /** The grades shown in the table. */
    public static final String GOOD = "GOOD";
    public static final String FAIR = "FAIR";
    public static final String POOR = "POOR";
    /**
     * NONE is the grade of every row that is unreliable or has no WAPE; see grade.
     */
    public static final String NONE = "NONE";

    /** Relative WAPE improvement a challenger model needs to replace the incumbent. */
    static final double SWITCH_MARGIN = 0.10;

    /** How much lower 95 % coverage a challenger may have and still win. */
    static final double COVERAGE_TOLERANCE = 0.125;

    /**
     * Source of rounds: round(HISTORY_DAYS) for each location's backtest, and round(0) only for
     * its catalog in summary.
     */
    private final ProposalCalculator calculator;
    /**
     * Supplier timetables and supplier locations; they feed both the orders track and the list of
     * locations to check.
     */
    private final SupplierScheduleService schedules;
    /**
     * Decides whether this till plans, supplies the settings (last check day, history days) and
     * records a finished check.
     */
    private final OrderPlanningService planning;
    private final ForecastAccuracyRepository repository;
    /**
     * Receives the ACCURACY and MODEL notes, and is read back for the newest POSTMORTEM line.
     */
    private final ForecastChangeLog changes;
    /**
     * Optional, set only through its setter; while null, valueAdded returns an empty map, so every
     * row's value-added columns come from ForecastValueAdded.Result.NONE.
     */
    private ForecastIssuedRepository issued;
    /**
     * Optional ledger repository; while null, the table and single rows carry the empty-ledger
     * learning text.
     */
    private ForecastLearningRepository ledgers;
    /**
     * Defaults to the system clock; every "today" and "now" in this class goes through it, so
     * setClock moves them all.
     */
    private Clock clock = Clock.systemDefaultZone();

    /** Locations still to check in the current run, and the one in progress. */
    private final List<UUID> pending = new ArrayList<>();
    /**
     * The location being backtested, or null between locations; kept across slices so a backtest
     * resumes where the budget stopped it.
     */
    private Progress current;
    /**
     * Day the current run began. A different today in step drops the partial run and starts over
     * from the full location list; finish and runNow reset it to null.
     */
    private LocalDate runDay;
    /**
     * Rows written across all slices of the current run; reported in the finish note and cleared
     * there.
     */
    private int runArticles;
    /** Whether the last check day has already been read from the settings. */
    private boolean settingsAsked;
    /**
     * Day of the last finished check; null makes the next runDue do a slice.
     */
    private volatile LocalDate doneOn;
    /**
     * Both the provider and what it yields may be absent, and mine checks both before using the
     * service.
     */
    private ObjectProvider<RuleProposalService> ruleProposals;

    /**
     * One location's backtest in flight. The round and snapshot it was built from are kept because
     * write and mine read them again after the Run finishes stepping.
     */
    private record Progress(UUID location, ProposalCalculator.Round round,
                            ProposalCalculator.Snapshot snapshot, Backtest.Run run) {}

    /**
     * Required collaborators come through the constructor; the two repositories, rule proposals
     * and weather arrive later through optional setters, so any of them may stay null.
     */
    public AccuracyService(ProposalCalculator calculator, SupplierScheduleService schedules,
                           OrderPlanningService planning, ForecastAccuracyRepository repository,
                           ForecastChangeLog changes) {
        this.calculator = calculator;
        this.schedules = schedules;
        this.planning = planning;
        this.repository = repository;
        this.changes = changes;
    }

    /** Replaces the system clock. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * required = false leaves the field null when no such bean exists; the readers of issued check
     * for that.
     */
    @Autowired(required = false)
    public void setIssued(ForecastIssuedRepository issued) {
        this.issued = issued;
    }

    @Autowired(required = false)
    public void setLedgers(ForecastLearningRepository ledgers) {
        this.ledgers = ledgers;
    }

    /**
     * Optional: when present, a finished check mines its snapshot for rule proposals
     * (see {@link #mine}).
     */
    @Autowired(required = false)
    public void setRuleProposals(ObjectProvider<RuleProposalService> ruleProposals) {
        this.ruleProposals = ruleProposals;
    }

    /** Forgets the last check day so the next {@link #runDue()} checks again. */
    public synchronized void recheck() {
        // Setting settingsAsked as well stops runDue from reloading the old day from the settings,
        // which would undo the recheck.
        doneOn = null;
        settingsAsked = true;
    }

    /**
     * One bounded slice of the check, polled by the monitor. Returns null when this till does
     * not plan the orders or the last check is less than {@link #EVERY_DAYS} days old. The last
     * check day is read from the settings only once.
     */
    public synchronized ForecastDtos.AccuracyRun runDue(Duration budget) {
        // A till that does not plan never starts or advances a check; any run state it holds stays
        // untouched.
        if (!planning.thisTillPlans()) {
            return null;
        }
        LocalDate today = LocalDate.now(clock);
        // The settings are consulted only on the first call, and only when nothing set doneOn
        // earlier; after that the field is trusted, and finish keeps it current.
        if (!settingsAsked) {
            settingsAsked = true;
            if (doneOn == null) {
                doneOn = planning.currentSettings().getAccuracyComputedOn();
            }
        }
        // Example: last check on the 1st and today the 7th gives 6 days, under 7, so no slice; on
        // the 8th it gives 7 and a slice runs. A doneOn after today gives a negative count and
        // also skips.
        if (doneOn != null && ChronoUnit.DAYS.between(doneOn, today) < EVERY_DAYS) {
            return null;
        }
        return step(today, budget);
    }

    /**
     * Polled form with the standard slice budget.
     */
    public ForecastDtos.AccuracyRun runDue() {
        return runDue(ROUND_BUDGET);
    }

    /** Time budget of an on-demand check. */
    static final Duration NOW_BUDGET = AutoMinService.NOW_BUDGET;

    /** Button: restarts the check and runs its first slice now. */
    public ForecastDtos.AccuracyRun runNow() {
        // Unlike runDue, a till that does not plan gets an exception rather than null, so the
        // caller has a message to show.
        if (!planning.thisTillPlans()) {
            throw new IllegalStateException("Точността се проверява на касата, която подготвя заявките "
                    + "(Настройки).");
        }
        ForecastDtos.AccuracyRun run;
        // Clears the whole run state under the lock, so a half-done polled run is dropped. runDay
        // null makes step rebuild the location list from scratch.
        synchronized (this) {
            doneOn = null;
            settingsAsked = true;
            pending.clear();
            current = null;
            runDay = null;
            run = step(LocalDate.now(clock), NOW_BUDGET);
        }
        return run;
    }

    /**
     * Advances the shared run by as many backtest steps as fit in the budget; the returned counts
     * cover this slice only, not the whole run.
     */
    private ForecastDtos.AccuracyRun step(LocalDate today, Duration budget) {
        // A new day, or a reset runDay, restarts the run: a run still unfinished at midnight
        // begins again from all locations, and its earlier tally is lost.
        if (runDay == null || !runDay.equals(today)) {
            runDay = today;
            runArticles = 0;
            current = null;
            pending.clear();
            pending.addAll(locations());
        }
        long started = System.nanoTime();
        int locations = 0;
        int articles = 0;
        int weeks = 0;
        // first lets at least one iteration run even with a zero or used-up budget, so every slice
        // makes progress.
        boolean first = true;
        // The budget is checked only between steps, so a single long step can overrun it; the loop
        // also ends once no location is pending or in progress.
        while ((current != null || !pending.isEmpty())
                && (first || System.nanoTime() - started < budget.toNanos())) {
            first = false;
            if (current == null) {
                // Taking from the head checks locations in the order locations() returned them,
                // the default location first.
                current = start(pending.remove(0));
            }
            // A true return from step() is counted as one week; check() loops on the same call
            // until it returns false.
            if (current.run().step()) {
                weeks++;
            }
            // A finished backtest is written at once and the location released; the next iteration
            // starts the following one.
            if (current.run().done()) {
                int written = write(current, today);
                articles += written;
                runArticles += written;
                locations++;
                current = null;
            }
        }
        // Whole seconds, truncated.
        long seconds = (System.nanoTime() - started) / 1_000_000_000L;
        // finish runs only when nothing is pending and no location is half done. Otherwise the
        // remaining count includes the one in progress.
        if (current == null && pending.isEmpty()) {
            log.info("Заявки: точността на прогнозите е проверена ({} седмици, {} обекта, {} артикула в този кръг, {} s).",
                    weeks, locations, articles, seconds);
            finish(today);
        } else {
            log.info("Заявки: проверката на точността продължава в следващия кръг - {} седмици за {} s в този, "
                    + "остават {} обекта.", weeks, seconds, pending.size() + (current == null ? 0 : 1));
        }
        // Counts are this slice's; a slice that finishes nothing reports zero locations and zero
        // articles.
        return new ForecastDtos.AccuracyRun(locations, articles, today);
    }

    /** A check finished for all locations: records the day and notes it in the change log. */
    private void finish(LocalDate today) {
        // doneOn makes runDue skip for the next EVERY_DAYS days. markAccuracyComputed stores the
        // day in the settings, and a fresh instance reads it from there once.
        doneOn = today;
        planning.markAccuracyComputed(today);
        changes.note("ACCURACY", today.toString(), null,
                "Точността на прогнозите е проверена за последните 8 седмици (" + runArticles + " артикула).",
                "Заявки (автоматично)");
        // With runDay null, a later step on the same day would start a fresh run; for polled
        // calls, runDue's doneOn guard prevents that.
        runArticles = 0;
        runDay = null;
    }

    /** Prepares one location's backtest over the last {@link #HISTORY_DAYS} days. */
    private Progress start(UUID location) {
        // A fresh round per location with HISTORY_DAYS of history; it is kept in Progress because
        // write and mine need its catalog.
        ProposalCalculator.Round round = calculator.round(HISTORY_DAYS).withMining();
        ProposalCalculator.Snapshot snapshot = round.snapshot(location);
        // The Run backtests the snapshot's history of its series over Backtest.WEEKS, with an
        // orders track built from the same round.
        return new Progress(location, round, snapshot,
                new Backtest.Run(snapshot.history(snapshot.series), Backtest.WEEKS, ordersTrack(round)));
    }

    /**
     * The orders track: for each article the next delivery of its main supplier after a day, or
     * a default delivery when the supplier has no timetable. When the suppliers cannot be read,
     * the track runs without deliveries.
     */
    Backtest.OrdersTrack ordersTrack(ProposalCalculator.Round round) {
        // Horizon is the settings' history days, but never under 7.
        int horizon = Math.max(7, planning.currentSettings().getHistoryDays());
        // Every supplier read sits inside the try, so any runtime failure falls back to a track
        // built without a delivery function.
        try {
            Map<UUID, UUID> mainSuppliers = round.mainSuppliers();
            SupplierScheduleService.Rows rows = schedules.rows();
            // Suppliers are indexed by id once, so the per-article lookup in the lambda is a map
            // get.
            Map<UUID, SupplierScheduleService.Supplier> suppliers = new HashMap<>();
            for (SupplierScheduleService.Supplier supplier : schedules.suppliers()) {
                suppliers.put(supplier.id(), supplier);
            }
            // Timetables are cached lazily per supplier id. The Optional lets a supplier without a
            // timetable be cached too, since computeIfAbsent stores nothing for a null result and
            // would ask again.
            Map<UUID, Optional<SupplierScheduleService.Timetable>> timetables = new HashMap<>();
            // Called as (article, day): article to main supplier id, then to supplier, then to
            // timetable. Any missing link gives the default deliveries built with (day, null, 1,
            // 0).
            return new Backtest.OrdersTrack(horizon, (article, day) -> {
                UUID supplierId = mainSuppliers == null ? null : mainSuppliers.get(article);
                SupplierScheduleService.Supplier supplier = supplierId == null ? null : suppliers.get(supplierId);
                SupplierScheduleService.Timetable timetable = supplier == null || rows == null
                        ? null
                        : timetables.computeIfAbsent(supplier.id(),
                        id -> Optional.ofNullable(rows.timetable(supplier))).orElse(null);
                return timetable == null
                        ? AutoMinimum.deliveries(day, null, 1, 0).next()
                        : timetable.deliveries(day).next();
            });
        } catch (RuntimeException e) {
            log.warn("Заявки: доставчиците не се прочетоха за проверката на точността ({}) - "
                    + "заявките се проверяват за седмица.", e.getMessage());
            return new Backtest.OrdersTrack(horizon, null);
        }
    }

    /** Checks one location in full, synchronously; returns the number of rows written. */
    int check(UUID location, LocalDate today) {
        // Runs one location to completion with no budget; it goes through the same start and write
        // path as step.
        Progress progress = start(location);
        while (progress.run().step()) {
            // full backtest, synchronously
        }
        return write(progress, today);
    }

    /** Persists one finished backtest, then mines it for rule proposals; returns the rows written. */
    private int write(Progress progress, LocalDate today) {
        UUID location = progress.location();
        ProposalCalculator.Snapshot snapshot = progress.snapshot();
        Map<UUID, ProductServiceClient.CatalogView> catalog = progress.round().catalog();
        Map<UUID, ArticleForecast> forecasts = snapshot.forecasts();
        Map<UUID, Backtest.Result> results = progress.run().results();
        Map<UUID, Backtest.Result> ordersResults = progress.run().ordersResults();

        // Per-candidate results for both tracks, keyed by model name; only OWN_DAYS and CLASSIC
        // are raced.
        Map<String, Map<UUID, Backtest.Result>> candidates = new HashMap<>();
        Map<String, Map<UUID, Backtest.Result>> ordersCandidates = new HashMap<>();
        for (String candidate : List.of("OWN_DAYS", "CLASSIC")) {
            candidates.put(candidate, progress.run().candidateResults(candidate));
            ordersCandidates.put(candidate, progress.run().ordersCandidateResults(candidate));
        }
        // One timestamp for every row of this location.
        Instant now = Instant.now(clock);
        // value added per article, from the closed days up to the snapshot's end
        Map<UUID, ForecastValueAdded.Result> valueAdded = valueAdded(location, snapshot.to);
        java.util.List<ForecastAccuracy> rows = new java.util.ArrayList<>();
        // Rows come from the weekly-track results, so an article with orders results but no weekly
        // result gets no row.
        for (Map.Entry<UUID, Backtest.Result> entry : results.entrySet()) {
            ProductServiceClient.CatalogView article = catalog.get(entry.getKey());
            // Articles missing from the catalog, or composite ones, are skipped: neither stored
            // nor raced.
            if (article == null || article.composite()) {
                continue;
            }
            Backtest.Result r = entry.getValue();
            // Missing orders or value-added results fall back to NONE, so the builder still gets a
            // value for every column.
            Backtest.Result o = ordersResults.getOrDefault(entry.getKey(), Backtest.Result.NONE);
            ArticleForecast forecast = forecasts.get(entry.getKey());
            ForecastValueAdded.Result fva = valueAdded.getOrDefault(entry.getKey(), ForecastValueAdded.Result.NONE);
            // The id comes from idFor(article, location), so rechecking the same pair yields the
            // same id. WAPE, MAPE, bias, value added and margin keep 4 decimals; coverages and
            // sums keep 3; the mean orders horizon keeps 2 and is null when there were no orders
            // origins.
            ForecastAccuracy.ForecastAccuracyBuilder row = ForecastAccuracy.builder()
                    .id(ForecastAccuracy.idFor(entry.getKey(), location))
                    .articleId(entry.getKey())
                    .fvaDays(fva.days())
                    .fvaWeekday(scaled(fva.weekday(), 4)).fvaSameDay(scaled(fva.sameDay(), 4))
                    .fvaHoliday(scaled(fva.holiday(), 4)).fvaRules(scaled(fva.rule(), 4))
                    .fvaSeason(scaled(fva.season(), 4)).fvaWeather(scaled(fva.weather(), 4))
                    .fvaEvent(scaled(fva.event(), 4)).fvaLearned(scaled(fva.learned(), 4))
                    .locationId(location)
                    .weekEnding(snapshot.to)
                    .origins(r.origins())
                    .wape(scaled(r.wape(), 4))
                    .mape(scaled(r.mape(), 4))
                    .bias(scaled(r.bias(), 4))
                    .coverage90(scaled(r.coverage90(), 3))
                    .coverage95(scaled(r.coverage95(), 3))
                    .actualSum(scaled(r.actualSum(), 3))
                    .forecastSum(scaled(r.forecastSum(), 3))
                    .absErrorSum(scaled(r.absErrorSum(), 3))
                    .reliable(r.reliable())
                    .model(forecast == null ? null : forecast.model())
                    .computedAt(now)
                    .ordersOrigins(o.origins())
                    .ordersHorizonDays(o.origins() == 0 ? null : scaled(Backtest.meanDays(o), 2))
                    .ordersWape(scaled(o.wape(), 4))
                    .ordersBias(scaled(o.bias(), 4))
                    .ordersCoverage90(scaled(o.coverage90(), 3))
                    .ordersCoverage95(scaled(o.coverage95(), 3))
                    .ordersActualSum(scaled(o.actualSum(), 3))
                    .ordersForecastSum(scaled(o.forecastSum(), 3))
                    .ordersAbsErrorSum(scaled(o.absErrorSum(), 3))
                    .ordersReliable(o.reliable());
            // The incumbent is the model the forecast's details chose; without details no race
            // runs and the alt and winner columns stay unset.
            String incumbent = forecast == null || forecast.details() == null
                    ? null : forecast.details().choice();
            if (incumbent != null) {
                // Any incumbent other than OWN_DAYS is raced against OWN_DAYS; OWN_DAYS is raced
                // against CLASSIC.
                String challenger = "OWN_DAYS".equals(incumbent) ? "CLASSIC" : "OWN_DAYS";
                // The incumbent's own candidate results are used on each track; when it has none
                // there, the article's overall result on that track stands in.
                Backtest.Result mine = candidates.getOrDefault(incumbent, java.util.Map.<UUID, Backtest.Result>of())
                        .getOrDefault(entry.getKey(), r);
                Backtest.Result mineOrders = ordersCandidates.getOrDefault(incumbent, java.util.Map.<UUID, Backtest.Result>of())
                        .getOrDefault(entry.getKey(), o);
                // A challenger with no result for the article counts as NONE on that track.
                Backtest.Result alt = candidates.get(challenger).getOrDefault(entry.getKey(), Backtest.Result.NONE);
                Backtest.Result altOrders = ordersCandidates.get(challenger)
                        .getOrDefault(entry.getKey(), Backtest.Result.NONE);
                Verdict verdict = verdict(incumbent, challenger, mine, mineOrders, alt, altOrders);
                // chosenOn is set to today even when the incumbent stays.
                row.altModel(challenger)
                        .altWape(scaled(alt.wape(), 4))
                        .altBias(scaled(alt.bias(), 4))
                        .altCoverage95(scaled(alt.coverage95(), 3))
                        .altOrdersOrigins(altOrders.origins())
                        .altOrdersWape(scaled(altOrders.wape(), 4))
                        .altOrdersCoverage95(scaled(altOrders.coverage95(), 3))
                        .winner(verdict.winner())
                        .winnerMargin(scaled(verdict.margin(), 4))
                        .chosenOn(today);
                // the model changed: note which one the article follows now and why
                if (!verdict.winner().equals(incumbent)) {
                    // A MODEL note is written only when the winner differs from the incumbent.
                    changes.note("MODEL", entry.getKey().toString(), entry.getKey(),
                            modelChangeText(article, verdict), "Заявки (автоматично)");
                }
            }
            rows.add(row.build());
        }
        // The location's rows are saved in one call before mining, so a mining failure cannot lose
        // them.
        repository.saveAll(rows);
        mine(progress, today);
        return rows.size();
    }

    /**
     * Mines the finished snapshot for rule proposals and writes them. A failure is only logged;
     * the accuracy rows already written stand.
     */
    private void mine(Progress progress, LocalDate today) {
        // No provider, or no service behind it, skips mining silently.
        RuleProposalService service = ruleProposals == null ? null : ruleProposals.getIfAvailable();
        if (service == null) {
            return;
        }
        UUID location = progress.location();
        try {
            ProposalCalculator.Snapshot snapshot = progress.snapshot();
            Map<UUID, ProductServiceClient.CatalogView> catalog = progress.round().catalog();
            List<RuleMiner.Article> articles = new ArrayList<>();
            // Only catalog, non-composite articles with residuals take part. Each carries its
            // calendar rule factors by key, and a repeated key overwrites the earlier one.
            for (ArticleForecast forecast : snapshot.forecasts().values()) {
                ProductServiceClient.CatalogView article = catalog.get(forecast.articleId());
                if (article == null || article.composite() || forecast.details() == null
                        || forecast.details().residuals() == null) {
                    continue;
                }
                Map<String, Double> factors = new HashMap<>();
                for (ArticleForecast.RuleEffect effect : forecast.calendar().ruleEffects()) {
                    factors.put(effect.key(), effect.factor());
                }
                articles.add(new RuleMiner.Article(forecast.articleId(), forecast.group(),
                        forecast.weighted(), forecast.details().residuals(), factors));
            }
            RuleProposalService.Check check = service.check(location, today);
            // Days of own history inside the snapshot, clamped to 0..length. Example: ownFrom ten
            // days before to gives 11; ownFrom after to gives 0; an ownFrom before from is capped
            // at length.
            int ownDays = (int) Math.max(0, Math.min(snapshot.length(),
                    ChronoUnit.DAYS.between(snapshot.ownFrom, snapshot.to) + 1));
            RuleMiner.Input input = new RuleMiner.Input(snapshot.from, snapshot.length(),
                    snapshot.calendar, articles, snapshot.rules, check.inactiveRules(), ownDays,
                    noticeFrom(), check.minedStatuses());
            // The same input object is reused below to evaluate each proposal, so the evaluation
            // sees exactly what was mined.
            RuleMiner.Result result = RuleMiner.mine(input);
            // each proposal is evaluated against the same input; names come from the catalog
            check.apply(result, key -> RuleMiner.evaluate(input, key),
                    id -> { ProductServiceClient.CatalogView named = catalog.get(id);
                            return named == null ? null : named.fullName(); });
            // Written after apply has filled in the evaluations and article names.
            service.write(check);
            // Logged only when something was proposed or noticed.
            if (check.proposed() > 0 || !result.noticed().isEmpty()) {
                log.info("Заявки: правилата от разборите за обект {} - {} предложени, {} забелязани дати.",
                        location, check.proposed(), result.noticed().size());
            }
        } catch (RuntimeException e) {
            // Any runtime failure here is logged and swallowed; the rows stay, and the next check
            // tries again.
            log.warn("Заявки: търсенето на правила в разборите за обект {} не мина ({}) - точността е записана, "
                    + "предложенията ще се опитат следващата седмица.", location, e.getMessage());
        }
    }

    /** The last check day from the settings, or null when they cannot be read. */
    private LocalDate noticeFrom() {
        // Read during write, before finish stores today, so this yields the previous finished
        // check's day, or null before any check.
        try {
            return planning.currentSettings().getAccuracyComputedOn();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Days whose sales say nothing about demand: stockouts, negative stock and closed days. */
    private static boolean saysNothing(String dayFlag, String rowCause) {
        // Nulls become empty strings so the comparisons simply fail. A day says nothing when
        // either the day flag or the row cause is STOCKOUT, NEGATIVE or CLOSED.
        String flag = dayFlag == null ? "" : dayFlag;
        String cause = rowCause == null ? "" : rowCause;
        return DemandDays.Flag.STOCKOUT.name().equals(flag)
                || DemandDays.Flag.NEGATIVE.name().equals(flag)
                || DemandDays.Flag.CLOSED.name().equals(flag)
                || "STOCKOUT".equals(cause) || "NEGATIVE".equals(cause) || "CLOSED".equals(cause);
    }

    private static double one(java.math.BigDecimal factor) {
        // A missing factor counts as neutral: 1.
        return factor == null ? 1 : factor.doubleValue();
    }

    /**
     * Per-article forecast value added, from the closed days of the 56 days up to {@code to};
     * a missing factor counts as 1. A read failure is logged and leaves the map empty.
     */
    Map<UUID, ForecastValueAdded.Result> valueAdded(UUID location, LocalDate to) {
        Map<UUID, ForecastValueAdded.Result> results = new HashMap<>();
        // No repository, or no end day, gives an empty map, and write then uses NONE for every
        // article.
        if (issued == null || to == null) {
            return results;
        }
        try {
            Map<UUID, List<ForecastValueAdded.Day>> days = new HashMap<>();
            // The window is WINDOW_DAYS days ending at to, inclusive; the minus one keeps both
            // ends in. With WINDOW_DAYS 56 and to on a Sunday, the first day read is the Monday
            // eight weeks earlier.
            for (ForecastIssuedRepository.ClosedDay closed
                    : issued.closedDays(location, to.minusDays(ForecastValueAdded.WINDOW_DAYS - 1), to)) {
                // Days lacking an actual or an expected value, or saying nothing about demand, are
                // dropped before grouping.
                if (closed.getActual() == null || closed.getExpected() == null
                        || saysNothing(closed.getDayFlag(), closed.getCause())) {
                    continue;
                }
                // Closed days are grouped per article; the same-day ratio alone stays null when
                // missing instead of becoming 1.
                days.computeIfAbsent(closed.getArticleId(), id -> new ArrayList<>())
                        .add(new ForecastValueAdded.Day(
                                closed.getActual().doubleValue(), closed.getExpected().doubleValue(),
                                one(closed.getWeekdayFactor()),
                                closed.getSameDayRatio() == null ? null : closed.getSameDayRatio().doubleValue(),
                                one(closed.getHolidayFactor()),
                                one(closed.getRuleFactor()), one(closed.getSeasonFactor()),
                                one(closed.getWeatherFactor()), one(closed.getEventFactor()),
                                one(closed.getLearnedFactor())));
            }
            // Articles with no usable day get no entry, so write falls back to Result.NONE for
            // them.
            days.forEach((id, list) -> results.put(id, ForecastValueAdded.of(list)));
        } catch (RuntimeException e) {
            // A failure while reading leaves the map empty, and the check carries on without value
            // added.
            log.warn("Заявки: затворените разбори не се прочетоха за оценката на съставките ({}).", e.getMessage());
        }
        return results;
    }

    /** A race verdict: the winner, the challenger's relative WAPE improvement, whether orders decided. */
    record Verdict(String winner, Double margin, boolean orders) {}

    /**
     * The switch rule: judge on the orders track when both models are reliable there, else on
     * the weekly track, and keep the incumbent when neither is reliable. The challenger wins with
     * at least {@link #SWITCH_MARGIN} lower WAPE and a 95 % coverage no more than
     * {@link #COVERAGE_TOLERANCE} lower.
     */
    static Verdict verdict(String incumbent, String challenger,
                           Backtest.Result mine, Backtest.Result mineOrders,
                           Backtest.Result theirs, Backtest.Result theirsOrders) {
        Backtest.Result ours;
        Backtest.Result rival;
        boolean orders;
        // The orders track has priority but needs both sides reliable there; otherwise the weekly
        // track is used under the same rule.
        if (mineOrders.reliable() && theirsOrders.reliable()) {
            ours = mineOrders;
            rival = theirsOrders;
            orders = true;
        } else if (mine.reliable() && theirs.reliable()) {
            ours = mine;
            rival = theirs;
            orders = false;
        } else {
            // With neither track reliable on both sides, the incumbent stays with no margin, so
            // choiceText later shows the too-little-data line.
            return new Verdict(incumbent, null, false);
        }
        // A reliable result with no WAPE still leaves the incumbent in place, but the chosen track
        // is kept.
        if (ours.wape() == null || rival.wape() == null) {
            return new Verdict(incumbent, null, orders);
        }
        // Guards the division below; a near-zero incumbent WAPE yields margin 0 and no switch.
        if (ours.wape() <= 1e-9) {
            // the incumbent has no error left to beat
            return new Verdict(incumbent, 0.0, orders);
        }
        // Example: incumbent WAPE 0.40 and challenger 0.34 give margin 0.15, past SWITCH_MARGIN
        // 0.10; a challenger at 0.38 gives 0.05 and the incumbent stays. A worse challenger gives
        // a negative margin.
        double margin = (ours.wape() - rival.wape()) / ours.wape();
        // Passes when either side lacks coverage. Example: an incumbent at 0.90 lets a challenger
        // down to 0.775 through, while 0.77 fails.
        boolean coverageOk = ours.coverage95() == null || rival.coverage95() == null
                || rival.coverage95() >= ours.coverage95() - COVERAGE_TOLERANCE - 1e-9;
        // The 1e-9 slack lets a margin of exactly 0.10, computed with floating-point error, still
        // count.
        boolean wins = margin >= SWITCH_MARGIN - 1e-9 && coverageOk;
        return new Verdict(wins ? challenger : incumbent, margin, orders);
    }

    /**
     * The change-log line for a model switch: which model the article follows now, by how much
     * less error than the other one, and on which track.
     */
    static String modelChangeText(ProductServiceClient.CatalogView article, Verdict verdict) {
        // The other model is inferred from the winner: any winner other than OWN_DAYS is paired
        // with OWN_DAYS.
        String them = "OWN_DAYS".equals(verdict.winner()) ? "CLASSIC" : "OWN_DAYS";
        // A null margin is shown as 0; an article missing from the catalog gets a generic subject.
        return (article == null ? "Артикулът" : article.fullName()) + ": от тук нататък "
                + modelWords(verdict.winner()) + " (грешката с "
                + OrderPlanner.percent(verdict.margin() == null ? 0 : verdict.margin())
                + " % по-малка от тази "
                + modelWords(them) + (verdict.orders() ? ", по заявките" : ", по седмиците") + ").";
    }

    static String modelWords(String candidate) {
        // Every candidate other than OWN_DAYS gets the model wording.
        return "OWN_DAYS".equals(candidate) ? "по еднаквите дни" : "по модела";
    }

    /** The default location plus every supplier location. */
    private Set<UUID> locations() {
        // The LinkedHashSet keeps the default location first and drops duplicates, so a location
        // served by several suppliers is checked once.
        Set<UUID> locations = new LinkedHashSet<>();
        locations.add(OrderPlanningService.DEFAULT_LOCATION);
        for (Set<UUID> set : schedules.supplierLocations(OrderPlanningService.LOCATION_DAYS, OrderPlanningService.DEFAULT_LOCATION).values()) {
            locations.addAll(set);
        }
        return locations;
    }

    /**
     * The accuracy table: every stored row whose article is still in the catalog, worst first,
     * plus the totals and the summary line.
     */
    public ForecastDtos.AccuracySummary summary() {
        // round(0) is used here only for its catalog.
        Map<UUID, ProductServiceClient.CatalogView> catalog = calculator.round(0).catalog();
        List<ForecastDtos.Accuracy> rows = new ArrayList<>();
        double absError = 0;
        double actual = 0;
        double forecast = 0;
        int enough90 = 0;
        int enough95 = 0;
        int reliableWeeks = 0;
        int reliable = 0;
        double ordersAbsError = 0;
        double ordersActual = 0;
        int ordersEnough95 = 0;
        int ordersStretches = 0;
        int ownDays = 0;
        int classic = 0;
        Map<UUID, ForecastLearning> learning = learningRows();
        LocalDate today = LocalDate.now(clock);
        // Rows whose article is no longer in the catalog are left out of both the table and the
        // totals.
        for (ForecastAccuracy row : repository.findAll()) {
            ProductServiceClient.CatalogView article = catalog.get(row.getArticleId());
            if (article == null) {
                continue;
            }
            rows.add(view(row, article,
                    learning.get(ForecastLearning.idFor(row.getArticleId(), row.getLocationId())), today));
            // Tally for the summary's model line; rows that were never raced have no winner and
            // count for neither.
            if ("OWN_DAYS".equals(row.getWinner())) {
                ownDays++;
            } else if ("CLASSIC".equals(row.getWinner())) {
                classic++;
            }
            // Totals pool the sums of reliable rows, so the overall WAPE is weighted by sales.
            // Example: abs error 10 on 100 sold plus 30 on 50 sold gives 40/150 ≈ 0.267, not the
            // mean of 0.10 and 0.60.
            if (row.isReliable()) {
                reliable++;
                absError += row.getAbsErrorSum().doubleValue();
                actual += row.getActualSum().doubleValue();
                forecast += row.getForecastSum().doubleValue();
                if (row.getCoverage90() != null) {
                    // Stored fractions are turned back into week counts: coverage times origins,
                    // rounded. Example: 0.875 over 8 origins gives 7 weeks.
                    enough90 += (int) Math.round(row.getCoverage90().doubleValue() * row.getOrigins());
                }
                if (row.getCoverage95() != null) {
                    enough95 += (int) Math.round(row.getCoverage95().doubleValue() * row.getOrigins());
                }
                reliableWeeks += row.getOrigins();
            }
            // orders-track totals, from the rows reliable on that track
            if (row.isOrdersReliable() && row.getOrdersActualSum() != null
                    && row.getOrdersAbsErrorSum() != null) {
                // The orders totals use their own reliability flag, so a row can count on one
                // track and not the other.
                ordersAbsError += row.getOrdersAbsErrorSum().doubleValue();
                ordersActual += row.getOrdersActualSum().doubleValue();
                if (row.getOrdersCoverage95() != null) {
                    ordersEnough95 += (int) Math.round(row.getOrdersCoverage95().doubleValue() * row.getOrdersOrigins());
                }
                ordersStretches += row.getOrdersOrigins();
            }
        }
        // Sorted after the totals, so the order of the table never affects them.
        rows.sort(worstFirst());
        LocalDate last = planning.currentSettings().getAccuracyComputedOn();
        // Each ratio is null when its denominator is zero, which the summary text then omits.
        Double wape = actual > 0 ? absError / actual : null;
        Double bias = actual > 0 ? (forecast - actual) / actual : null;
        Double coverage90 = reliableWeeks > 0 ? (double) enough90 / reliableWeeks : null;
        Double coverage95 = reliableWeeks > 0 ? (double) enough95 / reliableWeeks : null;
        Double ordersWape = ordersActual > 0 ? ordersAbsError / ordersActual : null;
        Double ordersCoverage95 = ordersStretches > 0 ? (double) ordersEnough95 / ordersStretches : null;
        return new ForecastDtos.AccuracySummary(rows, last, planning.thisTillPlans(),
                rows.size(), reliable, wape, bias, coverage90, coverage95,
                summaryText(rows.size(), reliable, wape, bias, coverage95, last,
                        ordersCoverage95, ownDays, classic), ordersWape, ordersCoverage95,
                weatherAccuracy(), lastNight());
    }

    /** The learning ledger rows by id; a failed read is logged and yields an empty map. */
    private Map<UUID, ForecastLearning> learningRows() {
        // No ledger repository gives an empty map, and every row shows the empty-ledger text.
        Map<UUID, ForecastLearning> byId = new HashMap<>();
        if (ledgers == null) {
            return byId;
        }
        try {
            for (ForecastLearning row : ledgers.findAll()) {
                byId.put(row.getId(), row);
            }
        } catch (RuntimeException e) {
            log.warn("Заявки: разборите не се прочетоха за Точност ({}).", e.getMessage());
        }
        return byId;
    }

    /** The newest POSTMORTEM change-log line parsed as the last night's summary, or null. */
    private ForecastDtos.PostMortemNight lastNight() {
        // Takes the newest POSTMORTEM note; its change time, read in the system zone, gives the
        // day passed to parseNight.
        ForecastChange line = changes == null ? null : changes.latest("POSTMORTEM");
        if (line == null || line.getChangedAt() == null) {
            return null;
        }
        PostMortem.Night night = PostMortem.parseNight(line.getText(),
                LocalDate.ofInstant(line.getChangedAt(), ZoneId.systemDefault()));
        // A line that parseNight cannot read yields null, and the page shows no last-night block.
        return night == null ? null : new ForecastDtos.PostMortemNight(night.day(), night.articles(),
                night.misses(), night.chance(), night.corrections(), night.proposals());
    }

    @Autowired(required = false)
    public void setWeather(WeatherService weather) {
        this.weather = weather;
    }

    private WeatherService weather;

    /** The weather forecast accuracy, or null without the weather service or when the read fails. */
    private ForecastDtos.WeatherAccuracy weatherAccuracy() {
        // Without the weather service, or when its read fails, the page gets null for weather
        // accuracy.
        if (weather == null) {
            return null;
        }
        try {
            return weather.accuracy();
        } catch (RuntimeException e) {
            log.warn("Заявки: точността на прогнозите за времето не се прочете ({}).", e.getMessage());
            return null;
        }
    }

    /** The table's worst-first order: reliable articles by descending WAPE, unreliable after them, then by name. */
    static Comparator<ForecastDtos.Accuracy> worstFirst() {
        // false sorts before true, so reliable rows come first. Negated WAPE puts the largest
        // first; a missing WAPE becomes -1.0 and so sorts as if it were 1.0, for example between
        // 2.0 and 0.5. Ties fall back to name, ignoring case, with a null name first.
        return Comparator
                .comparing((ForecastDtos.Accuracy a) -> !a.reliable())
                .thenComparing(a -> a.wape() == null ? -1.0 : -a.wape())
                .thenComparing(a -> a.name() == null ? "" : a.name(), String.CASE_INSENSITIVE_ORDER);
    }

    /** One article's row at a location, or null when it was never backtested there. */
    public ForecastDtos.Accuracy of(UUID articleId, UUID locationId, ProductServiceClient.CatalogView article) {
        // Returns the first stored row for the pair. A failed ledger read is logged, and the row
        // is shown without a ledger.
        for (ForecastAccuracy row : repository.findByArticleId(articleId)) {
            if (row.getLocationId().equals(locationId)) {
                ForecastLearning ledger = null;
                if (ledgers != null) {
                    try {
                        ledger = ledgers.findById(ForecastLearning.idFor(articleId, locationId)).orElse(null);
                    } catch (RuntimeException e) {
                        log.warn("Заявки: разборът на артикула не се прочете за Точност ({}).", e.getMessage());
                    }
                }
                return view(row, article, ledger, LocalDate.now(clock));
            }
        }
        return null;
    }

    /**
     * Short form without a ledger or day, so learningText gets null for both.
     */
    static ForecastDtos.Accuracy view(ForecastAccuracy row, ProductServiceClient.CatalogView article) {
        return view(row, article, null, null);
    }

    /** A stored row as a table row, with its grade and explanation texts. */
    static ForecastDtos.Accuracy view(ForecastAccuracy row, ProductServiceClient.CatalogView article,
                                      ForecastLearning ledger, LocalDate today) {
        Double wape = number(row.getWape());
        // The grade is computed once and passed into text, so the POOR advice and the shown grade
        // agree.
        String grade = grade(row.isReliable(), wape);
        return new ForecastDtos.Accuracy(row.getArticleId(), article == null ? null : article.fullName(),
                article == null ? null : article.firstGroup(), row.getLocationId(), row.getWeekEnding(),
                row.getOrigins(), wape, number(row.getMape()), number(row.getBias()), number(row.getCoverage90()),
                number(row.getCoverage95()), row.getActualSum().doubleValue(), row.getForecastSum().doubleValue(),
                row.isReliable(), row.getModel(), grade,
                text(row, article == null ? "бр." : article.unitText(), grade), row.getOrdersOrigins(),
                number(row.getOrdersHorizonDays()), number(row.getOrdersWape()), number(row.getOrdersBias()),
                number(row.getOrdersCoverage90()), number(row.getOrdersCoverage95()), row.isOrdersReliable(),
                row.getAltModel(), number(row.getAltWape()), number(row.getAltBias()), number(row.getAltCoverage95()),
                row.getAltOrdersOrigins(), number(row.getAltOrdersWape()), number(row.getAltOrdersCoverage95()),
                row.getWinner(), number(row.getWinnerMargin()), row.getChosenOn(), null, learningText(ledger, today),
                helpsText(row));
    }

    /**
     * The ledger's correction line, followed by its helped line when that differs; without a
     * ledger row, the empty-ledger text.
     */
    static String learningText(ForecastLearning row, LocalDate today) {
        if (row == null) {
            return PostMortem.learningText(null, false, null);
        }
        PostMortem.Ledger ledger = PostMortemService.ledgerOf(row);
        // Without a today, the ledger's own update day is used.
        LocalDate day = today == null ? ledger.updatedOn : today;
        String text = ledger.learningText(day);
        String helped = ledger.helpedText(day);
        // The helped line is appended only when it differs, so the same sentence never shows
        // twice.
        return text.equals(helped) ? text : text + " " + helped;
    }

    /**
     * "Какво помага": what helps this article's forecast, from the stored value-added columns,
     * or why nothing can be said yet. Null without any closed days.
     */
    static String helpsText(ForecastAccuracy row) {
        // No closed days at all: null, and the row has no helps line.
        if (row.getFvaDays() <= 0) {
            return null;
        }
        // any is true when at least one component has a stored value.
        boolean any = row.getFvaWeekday() != null || row.getFvaSameDay() != null
                || row.getFvaHoliday() != null || row.getFvaRules() != null
                || row.getFvaSeason() != null || row.getFvaWeather() != null
                || row.getFvaEvent() != null || row.getFvaLearned() != null;
        // Singular form only for exactly one day.
        String days = row.getFvaDays() + (row.getFvaDays() == 1 ? " ден" : " дни");
        // Too few days and no component value: the text says it is too early.
        if (!any && row.getFvaDays() < ForecastValueAdded.MIN_DAYS) {
            return "Какво помага: още няма 28 затворени дни с наличност (" + days + "), "
                    + "за да се каже.";
        }
        if (!any) {
            return "Какво помага: за последните 56 дни (" + days + " с наличност) не може да се "
                    + "каже - продадени са под " + OrderPlanner.num(ForecastValueAdded.MIN_ACTUAL)
                    + " или нито една съставка не е действала.";
        }
        // Rebuilds a Result from the stored columns, with days raised to at least MIN_DAYS and the
        // sales threshold set to MIN_ACTUAL, before handing it to helpsText.
        ForecastValueAdded.Result result = new ForecastValueAdded.Result(
                Math.max(row.getFvaDays(), ForecastValueAdded.MIN_DAYS), ForecastValueAdded.MIN_ACTUAL,
                number(row.getFvaWeekday()), number(row.getFvaSameDay()),
                number(row.getFvaHoliday()), number(row.getFvaRules()),
                number(row.getFvaSeason()), number(row.getFvaWeather()),
                number(row.getFvaEvent()), number(row.getFvaLearned()));
        return ForecastValueAdded.helpsText(result);
    }

    /** GOOD/FAIR/POOR by WAPE for a reliable row, NONE otherwise. */
    static String grade(boolean reliable, Double wape) {
        // Unreliable rows are NONE whatever their WAPE.
        if (!reliable || wape == null) {
            return NONE;
        }
        // Bounds are inclusive. Example: 0.25 is GOOD, 0.30 and 0.50 are FAIR, 0.51 is POOR.
        return wape <= GOOD_WAPE ? GOOD : wape <= FAIR_WAPE ? FAIR : POOR;
    }

    /**
     * The plain-language line under a row: how far off, in which direction, how much actually
     * sold, plus the orders and model-race lines.
     */
    static String text(ForecastAccuracy row, String unit, String grade) {
        // With no observed weeks, this single sentence replaces the whole text.
        if (row.getOrigins() == 0) {
            return "Няма седмици, в които артикулът да е бил наблюдаван с наличност.";
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        String weeks = row.getOrigins() + (row.getOrigins() == 1 ? " седмица" : " седмици");
        // A null WAPE is treated as no sales in the period, so no error is quoted.
        if (row.getWape() == null) {
            parts.add("За " + weeks + " не се е продавал - грешката не се мери.");
        } else {
            // the aggregate error, plus the average per-week error when there is one
            String perWeek = "";
            if (row.getMape() != null) {
                perWeek = " (средно по седмици " + OrderPlanner.percent(row.getMape().doubleValue()) + " %)";
            }
            parts.add("За " + weeks + ": грешка " + OrderPlanner.percent(row.getWape().doubleValue()) + " %" + perWeek
                    + ", " + biasText(row.getBias()) + ".");
        }
        if (row.getCoverage95() != null) {
            // Week counts are derived from the stored fractions, as in summary; a missing 90 %
            // coverage shows as a question mark.
            parts.add("95 % стигна в " + Math.round(row.getCoverage95().doubleValue() * row.getOrigins())
                    + " от " + row.getOrigins() + " седмици, 90 % в "
                    + (row.getCoverage90() == null ? "?"
                    : Math.round(row.getCoverage90().doubleValue() * row.getOrigins())) + ".");
        }
        parts.add("Продадени " + OrderPlanner.num(row.getActualSum().doubleValue()) + " " + unit
                + ", очаквани " + OrderPlanner.num(row.getForecastSum().doubleValue()) + ".");
        // Unreliable rows get the too-little-data note; POOR advice appears only for reliable
        // rows, matching grade.
        if (!row.isReliable()) {
            parts.add("Малко данни за сигурна оценка (нужни са поне 4 седмици и "
                    + OrderPlanner.num(Backtest.MIN_ACTUAL) + " продадени).");
        } else if (POOR.equals(grade)) {
            parts.add("Прогнозата е слаба - провери наличностите и доставките на артикула.");
        }
        String orders = ordersText(row);
        if (!orders.isEmpty()) {
            parts.add(orders);
        }
        String choice = choiceText(row);
        if (!choice.isEmpty()) {
            parts.add(choice);
        }
        return String.join(" ", parts);
    }

    /**
     * The model-race verdict in words: who won with which error against which, on which track,
     * or why the incumbent stays. Empty when no race was run.
     */
    static String choiceText(ForecastAccuracy row) {
        // No challenger stored means no race was run, and nothing is added.
        if (row.getAltModel() == null) {
            return "";
        }
        // A race without a margin means neither side had reliable data, or the WAPEs were missing.
        if (row.getWinnerMargin() == null || row.getWinner() == null) {
            return "Малко данни, за да се сравнят моделите.";
        }
        // The track for the wording is derived again from stored columns: orders when the row is
        // reliable there and the challenger had at least MIN_ORIGINS orders origins with a WAPE;
        // otherwise weekly.
        boolean orders = row.isOrdersReliable() && row.getAltOrdersOrigins() >= Backtest.MIN_ORIGINS
                && row.getAltOrdersWape() != null;
        Double mine = number(orders ? row.getOrdersWape() : row.getWape());
        Double theirs = number(orders ? row.getAltOrdersWape() : row.getAltWape());
        String where = orders
                ? "заявките за " + row.getOrdersOrigins() + " седмици"
                : "по " + row.getOrigins() + " седмици";
        // The model opposite the challenger; only OWN_DAYS and CLASSIC are expected here.
        String them = row.getAltModel().equals("OWN_DAYS") ? "CLASSIC" : "OWN_DAYS";
        double margin = row.getWinnerMargin().doubleValue();
        // The challenger won, so its error is quoted first against the other model.
        if (row.getWinner().equals(row.getAltModel())) {
            return "Печели: " + modelWords(row.getWinner()) + " (грешка " + OrderPlanner.percent(theirs == null ? 0 : theirs)
                    + "% срещу " + OrderPlanner.percent(mine == null ? 0 : mine) + "% " + modelWords(them)
                    + ", " + where + ").";
        }
        // The incumbent stayed. If the margin reached SWITCH_MARGIN, the coverage rule must have
        // blocked the switch, so that is the reason given; otherwise the required margin is named.
        String why = margin >= SWITCH_MARGIN - 1e-9
                ? ", но 95 % стига по-рядко"
                : ", нужни " + OrderPlanner.percent(SWITCH_MARGIN) + "% по-малко";
        return "Остава " + modelWords(row.getWinner()) + " (" + modelWords(row.getAltModel())
                + ": " + OrderPlanner.percent(theirs == null ? 0 : theirs) + "%"
                + why + ").";
    }

    /** The orders-track part of a row's text; empty when the orders track has no origins. */
    static String ordersText(ForecastAccuracy row) {
        // No orders origins: nothing is said about the orders track.
        if (row.getOrdersOrigins() <= 0) {
            return "";
        }
        // The mean horizon is shown only when stored.
        String horizon = row.getOrdersHorizonDays() == null ? ""
                : ", средно " + OrderPlanner.num(row.getOrdersHorizonDays().doubleValue()) + " дни";
        String text = "Заявките (до по-следващата доставка" + horizon + "): ";
        if (row.getOrdersWape() == null) {
            text += "не се е продавал";
        } else {
            text += "грешка " + OrderPlanner.percent(row.getOrdersWape().doubleValue()) + " %, "
                    + biasText(row.getOrdersBias());
        }
        // Counts again come from fraction times origins; "път" for exactly one.
        if (row.getOrdersCoverage95() != null) {
            int times = row.getOrdersOrigins();
            text += "; 95 % стигна в "
                    + Math.round(row.getOrdersCoverage95().doubleValue() * times) + " от " + times
                    + (times == 1 ? " път" : " пъти")
                    + ", 90 % в " + (row.getOrdersCoverage90() == null ? "?"
                    : Math.round(row.getOrdersCoverage90().doubleValue() * times));
        }
        return text + ".";
    }

    static String biasText(java.math.BigDecimal bias) {
        if (bias == null) {
            return "без изместване";
        }
        double b = bias.doubleValue();
        // Under 2 % either way counts as no bias. Example: 0.15 reads as 15 % more, -0.05 as 5 %
        // less.
        if (Math.abs(b) < 0.02) {
            return "без изместване";
        }
        return "прогнозира с " + OrderPlanner.percent(Math.abs(b)) + " % " + (b > 0 ? "повече" : "по-малко");
    }

    /** The page summary line of the last check. */
    static String summaryText(int articles, int reliable, Double wape, Double bias, Double coverage95, LocalDate last) {
        // Overload without orders coverage or tallies.
        return summaryText(articles, reliable, wape, bias, coverage95, last, null);
    }

    /** The summary line, with the orders-track 95 % coverage when present. */
    static String summaryText(int articles, int reliable, Double wape, Double bias,
                              Double coverage95, LocalDate last, Double ordersCoverage95) {
        // Without tallies, the model line is left out.
        return summaryText(articles, reliable, wape, bias, coverage95, last, ordersCoverage95, 0, 0);
    }

    static String summaryText(int articles, int reliable, Double wape, Double bias,
                              Double coverage95, LocalDate last, Double ordersCoverage95,
                              int ownDays, int classic) {
        // With no rows, the text depends on whether any check has finished.
        if (articles == 0) {
            return last == null
                    ? "Точността още не е проверена - проверява се ведънъж седмично на касата, която "
                    + "подготвя заявките."
                    : "Няма артикули с проверена точност.";
        }
        String text = articles + " артикула проверени, " + reliable + " с достатъчно данни";
        if (wape != null) {
            text += " · обща грешка " + OrderPlanner.percent(wape) + " %";
        }
        // Bias is shown under the same 2 % threshold as biasText, so a small bias is omitted
        // rather than printed as none.
        if (bias != null && Math.abs(bias) >= 0.02) {
            text += " · " + biasText(java.math.BigDecimal.valueOf(bias));
        }
        if (coverage95 != null) {
            text += " · 95 % стига в " + OrderPlanner.percent(coverage95) + " % от седмиците";
        }
        if (ordersCoverage95 != null) {
            text += " · за заявките (до по-следващата доставка) 95 % стига в "
                    + OrderPlanner.percent(ordersCoverage95) + " % от случаите";
        }
        // the model race's tally, once any row has a winner
        if (ownDays + classic > 0) {
            // Counts only rows that have a winner, as tallied in summary.
            text += " · " + ownDays + " артикула по еднаквите дни, " + classic + " по модела";
        }
        // The check day comes last, only when one is known.
        return text + (last == null ? "" : " · проверено на " + OrderPlanner.dayText(last)) + ".";
    }

    private static Double number(java.math.BigDecimal value) {
        // Null in, null out; used for every optional stored column.
        return value == null ? null : value.doubleValue();
    }

    /** Rounds half-up to the given scale; null stays null. */
    private static BigDecimal scaled(Double value, int scale) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 is rounded
        // as 0.1 rather than its binary expansion.
        return value == null ? null
                : BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal scaled(double value, int scale) {
        // Same half-up rounding, for primitive values that cannot be null.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
    }
}
