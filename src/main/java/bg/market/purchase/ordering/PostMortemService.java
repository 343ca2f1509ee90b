/*
 * Closes out the forecasts issued for past days of each store. It compares them with the sales in
 * the store's fitted snapshot, updates the stored learning per article and writes one analysis row
 * per reported day. It then issues forecast rows for the next day. runDue drives this in
 * time-limited rounds over a queue of stores. Fields of the service carry the queue, the per-store
 * close marker and the issue cursor from one round to the next on the same day. close must run for
 * a store before issue, because close hands the freshly learned corrections to the Night that
 * issue then uses. Writes of one close go through a single transaction when a transaction manager
 * is present.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.ForecastDayNote;
import bg.market.purchase.domain.ForecastIssued;
import bg.market.purchase.domain.ForecastLearning;
import bg.market.purchase.domain.ForecastLearningState;
import bg.market.purchase.domain.ForecastPostMortem;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.ForecastDayNoteRepository;
import bg.market.purchase.repository.ForecastIssuedRepository;
import bg.market.purchase.repository.ForecastLearningRepository;
import bg.market.purchase.repository.ForecastLearningStateRepository;
import bg.market.purchase.repository.ForecastPostMortemRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Нощният разбор: затваря издадените очаквания за изминалите дни, като ги
 * сверява с действителните продажби, и издава очакванията за следващия ден.
 * Работи на кръгове с ограничено време и продължава оттам, където е спрял.
 */
@Service
public class PostMortemService {

    private static final Logger log = LoggerFactory.getLogger(PostMortemService.class);

    /**
     * Shares the round time limit with AutoMinService, so both services measure their rounds
     * against the same duration.
     */
    public static final Duration ROUND_BUDGET = AutoMinService.ROUND_BUDGET;

    /** Колко издадени реда се записват наведнъж. */
    static final int CHUNK = 200;

    /**
     * With today as day D, retention deletes issued rows dated before D minus 400 days.
     */
    static final int ISSUED_RETENTION_DAYS = 400;

    /**
     * With today as day D, retention deletes analysis rows dated before D minus 120 days, a much
     * shorter window than for issued rows.
     */
    static final int POSTMORTEM_RETENTION_DAYS = 120;

    private final AutoMinService autoMin;
    private final OrderPlanningService planning;
    private final ForecastIssuedRepository issued;
    private final ForecastPostMortemRepository postMortems;
    private final ForecastLearningRepository ledgers;
    private final ForecastLearningStateRepository states;
    private final ForecastChangeLog changeLog;
    private final TransactionTemplate transaction;
    /**
     * Optional collaborator. When it is absent, proposalsOf returns null and learningProfile
     * reports an empty proposal list.
     */
    private RuleProposalService proposals;
    @Autowired(required = false) public void setProposals(RuleProposalService proposals) { this.proposals = proposals; }
    /**
     * Replaceable through setClock. It sets "today" in runDue and the creation instant of the rows
     * written in close.
     */
    private Clock clock = Clock.systemDefaultZone();

    /**
     * The day on which the whole queue was finished. runDue returns null for the rest of that day,
     * and it is volatile so the value is visible across threads.
     */
    private volatile LocalDate doneOn;
    /**
     * Day the current queue belongs to. When the clock moves to another day, runDue clears the
     * queue, the close markers and the issue cursors.
     */
    private LocalDate runDay;
    /**
     * True once the queue has been filled for runDay, so later rounds on that day continue the
     * queue instead of refilling it.
     */
    private boolean begun;
    /**
     * Stores still to handle today, in order. The head is the store being worked on; a store whose
     * snapshot is not fresh is moved to the tail.
     */
    private final Deque<UUID> pending = new ArrayDeque<>();
    /**
     * Records that a store was already closed today, so a store whose issuing spans several rounds
     * is not closed a second time.
     */
    private final Map<UUID, LocalDate> closedFor = new HashMap<>();
    /**
     * Index into a store's issue row list where the next round must continue writing. If a store
     * has an entry here, its issuing was cut off by the time limit.
     */
    private final Map<UUID, Integer> issueCursor = new HashMap<>();
    /**
     * Set after the first "nothing to close" log message and never cleared, so that message is
     * logged at most once per service instance.
     */
    private boolean noRowsSaid;

    /**
     * Passes null for the learning state repository and the transaction manager. close then skips
     * per-article state rows, and its writes run without a shared transaction.
     */
    public PostMortemService(AutoMinService autoMin,
                             OrderPlanningService planning,
                             ForecastIssuedRepository issued,
                             ForecastPostMortemRepository postMortems,
                             ForecastLearningRepository ledgers,
                             ForecastChangeLog changeLog) {
        this(autoMin, planning, issued, postMortems, ledgers, changeLog, null, null);
    }

    /**
     * Constructor used by Spring. states and transactionManager may still be null; every use of
     * them is guarded.
     */
    @Autowired
    public PostMortemService(AutoMinService autoMin,
                             OrderPlanningService planning,
                             ForecastIssuedRepository issued,
                             ForecastPostMortemRepository postMortems,
                             ForecastLearningRepository ledgers,
                             ForecastChangeLog changeLog,
                             ForecastLearningStateRepository states,
                             PlatformTransactionManager transactionManager) {
        this.autoMin = autoMin;
        this.planning = planning;
        this.issued = issued;
        this.postMortems = postMortems;
        this.ledgers = ledgers;
        this.changeLog = changeLog;
        this.states = states;
        // Без менеджер на транзакции записите минават без обща транзакция.
        this.transaction = transactionManager == null ? null
                : new TransactionTemplate(transactionManager);
    }

    /**
     * Lets callers with package access pin the date and instant, for example so one run works on a
     * fixed day.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Един кръг от нощния разбор в рамките на дадения срок.
     *
     * @return свършеното в този кръг, или {@code null}, ако днес няма какво
     *         да се прави или нищо не е свършено.
     */
    public synchronized ForecastDtos.PostMortemRun runDue(Duration budget) {
        // Does nothing while planning.thisTillPlans() is false, or once today's run has finished.
        if (!planning.thisTillPlans()) return null;
        LocalDate today = LocalDate.now(clock);
        if (today.equals(doneOn)) return null;

        // Нов ден - започваме отначало.
        if (runDay == null || !runDay.equals(today)) {
            // A new day: the queue, close markers and issue cursors from the earlier day are
            // cleared here so no cursor points into another day's rows.
            runDay = today;
            begun = false;
            pending.clear();
            closedFor.clear();
            issueCursor.clear();
        }

        // The queue is filled once per day. If no store has a fresh snapshot, the round returns
        // null and leaves begun false, so the next round tries to fill the queue again.
        if (!begun) {
            // Само магазини със свеж разчет до вчера.
            for (UUID location : autoMin.fittedLocations()) {
                if (fresh(autoMin.yearFit(location), today)) pending.add(location);
            }
            if (pending.isEmpty()) return null;
            begun = true;
        }

        // Start time and counters for this round only. The PostMortemRun returned at the end
        // reports these counts, not totals for the day.
        long started = System.nanoTime();
        int locations = 0;
        int closed = 0;
        int issuedRows = 0;
        int stale = 0;
        boolean first = true;

        // The loop stops when the queue is empty, or when every store left has been found stale in
        // a row: stale counts consecutive stale stores and drops to 0 on a fresh one. Example:
        // with 3 stores all stale, stale reaches 3 and the loop ends. first only turns false after
        // a fresh store, so at least one fresh store is handled even when the time limit is
        // already used up.
        while (!pending.isEmpty() && stale < pending.size()
                && (first || System.nanoTime() - started < budget.toNanos())) {
            UUID location = pending.peek();
            AutoMinService.CachedFit fit = autoMin.yearFit(location);
            if (!fresh(fit, today)) {
                // Разчетът вече не е свеж - магазинът отива в края на опашката.
                pending.addLast(pending.poll());
                // A stale store is rotated to the tail without using up the "handle at least one
                // store" guarantee.
                stale++;
                continue;
            }
            stale = 0;
            first = false;

            // A new Night per round, so the catalog, snapshot and forecasts are read again on each
            // resume.
            Night night = new Night(location, fit, today);
            // If the store was already closed today (an earlier round ran out of time while
            // issuing), only issuing continues.
            if (!today.equals(closedFor.get(location))) {
                closed += close(night);
                closedFor.put(location, today);
            }
            issuedRows += issue(night, started, budget);
            // The store stays at the head of the queue, so the next round resumes its issuing from
            // the saved cursor. The store is not counted as done.
            if (issueCursor.containsKey(location)) break;  // часовникът изтече посред заявяването
            pending.poll();
            locations++;
        }

        // The day is done only when the queue is empty. Stores that stay stale keep the queue
        // non-empty, so the day is not marked done while they wait.
        boolean finished = pending.isEmpty();
        if (finished) {
            doneOn = today;
            retention(today);
            log.info("Заявки: разборът на деня е готов - {} дни затворени, {} очаквания издадени.",
                    closed, issuedRows);
        } else if (locations == 0 && closed == 0 && issuedRows == 0) {
            return null;
        } else {
            log.info("Заявки: разборът на деня продължава в следващия кръг - {} дни затворени, " +
                    "{} очаквания издадени в този.", closed, issuedRows);
        }
        return new ForecastDtos.PostMortemRun(locations, closed, issuedRows, finished, today);
    }

    /** Разчетът е годен за нощта само ако данните му стигат точно до вчера. */
    static boolean fresh(AutoMinService.CachedFit fit, LocalDate today) {
        // Example: with today as D, the snapshot must end exactly on D minus 1. A snapshot ending
        // on D minus 2 is rejected, and so is one ending on D. A null fit or a null snapshot is
        // also rejected.
        return fit != null && fit.snapshot() != null
                && today.minusDays(1).equals(fit.snapshot().to);
    }

    /** Всичко за един магазин, сметнато веднъж на един кръг. */
    final class Night {
        /**
         * Holds one store's data for one round. The cache of order forecasts is filled lazily by
         * orders(). close replaces the learning through learned(), which clears that cache, so
         * issue always works from the learning close just wrote.
         */
        final UUID location;
        final ProposalCalculator.Snapshot snapshot;
        final Map<UUID, ArticleForecast> year;
        final Map<UUID, ProductServiceClient.CatalogView> catalog;
        final LocalDate today;

        /**
         * Stays null when no learning exists. learnedKnown tells a deliberate null apart from "not
         * yet read".
         */
        private DemandModel.Learning learned;
        private boolean learnedKnown;
        private Map<UUID, ArticleForecast> orders;

        Night(UUID location, AutoMinService.CachedFit fit, LocalDate today) {
            this.location = location;
            this.snapshot = fit.snapshot();
            this.year = snapshot.forecasts();
            this.today = today;
            Map<UUID, ProductServiceClient.CatalogView> known;
            // A failure while reading the catalog does not stop the night. With a null catalog,
            // name falls back to the article id and active treats every article as active.
            try {
                known = fit.round().catalog();
            } catch (RuntimeException ignored) {
                known = null;
            }
            catalog = known;  // null = каталогът не се прочете
        }

        /** Задава наученото и изчиства сметнатите очаквания. */
        void learned(DemandModel.Learning learning) {
            this.learned = learning;
            this.learnedKnown = true;
            this.orders = null;
        }

        /** Очакванията за заявката, сметнати върху историята с наученото и годишните ефекти. */
        Map<UUID, ArticleForecast> orders() {
            if (orders == null) {
                // Used when close did not run this round (the store was closed in an earlier
                // round). The learning is then read back from the stored learning rows.
                if (!learnedKnown) learned(readLearning(location));
                // At least 7 days of history. Example: a setting of 28 with a 90-day snapshot
                // slices indices 62 to 90. If the snapshot is shorter than the setting, the slice
                // starts at 0.
                int historyDays = Math.max(7, planning.currentSettings().getHistoryDays());
                int n = snapshot.length();
                Map<UUID, ArticleForecast.CalendarEffects> yearly = new HashMap<>();
                // Only articles whose yearly forecast has calendar effects with a non-null
                // calendar take part in the yearly adjustment.
                year.forEach((article, forecast) -> {
                    if (forecast.details() != null
                            && forecast.details().calendar() != null
                            && forecast.details().calendar().calendar() != null) {
                        yearly.put(article, forecast.details().calendar());
                    }
                });
                // The history carries both the yearly effects and the learning, and after the fit
                // the same yearly effects are applied to the result by
                // YearlyCalendarEffects.apply.
                DemandModel.History history = snapshot.history(snapshot.series)
                        .slice(Math.max(0, n - historyDays), n)
                        .withYearly(yearly)
                        .withLearning(learned);
                orders = YearlyCalendarEffects.apply(DemandModel.fit(history), yearly);
            }
            return orders;
        }

        String name(UUID articleId) {
            // Uses the catalog's full name when it is present and not blank, otherwise the article
            // id as text.
            ProductServiceClient.CatalogView article = catalog == null ? null : catalog.get(articleId);
            return article != null && article.fullName() != null && !article.fullName().isBlank()
                    ? article.fullName() : articleId.toString();
        }

        boolean active(UUID articleId) {
            // Без каталог всеки артикул се смята за активен.
            if (catalog == null) return true;
            // With a catalog present, articles missing from it count as inactive, and so do
            // composite articles. issue skips all of them.
            ProductServiceClient.CatalogView article = catalog.get(articleId);
            return article != null && !article.composite();
        }
    }

    /** Наученото за магазина, прочетено от записаните редове. */
    private DemandModel.Learning readLearning(UUID location) {
        // Rows without an article id are skipped. The map keeps repository order, and an empty
        // result gives null, meaning "no learning".
        Map<UUID, DemandModel.LearnedLedger> map = new LinkedHashMap<>();
        for (ForecastLearning row : ledgers.findByLocationId(location)) {
            if (row.getArticleId() == null) continue;
            map.put(row.getArticleId(), ledgerOf(row).forFit());
        }
        return map.isEmpty() ? null : new DemandModel.Learning(Map.copyOf(map));
    }

    /** Бележка, която чака да бъде записана след транзакцията. */
    private record Note(String kind, String subject, UUID articleId, String text) {}

    /**
     * Затваря отворените издадени очаквания до последния ден на разчета.
     *
     * @return броя затворени редове.
     */
    int close(Night night) {
        // Forecasts are closed up to snapshot.to, the last day with sales data. Days after that
        // stay open for a later night.
        ProposalCalculator.Snapshot snapshot = night.snapshot;
        LocalDate to = snapshot.to;
        // Rows come oldest first. This order matters: each article's ledger learns day by day in
        // this sequence, and lastDay ends up as the newest closed day.
        List<ForecastIssued> open =
                issued.findByLocationIdAndClosedOnIsNullAndDayLessThanEqualOrderByDayAsc(night.location, to);
        // Computed before the empty check, so missing nights are still reported when there is
        // nothing to close.
        List<LocalDate> missing = missingNights(night, to);
        // No open rows: no learning is changed and nothing is written. The night text is noted
        // only when nights are missing.
        if (open.isEmpty()) {
            if (!noRowsSaid) {
                noRowsSaid = true;
                log.info("Заявки: няма издадени очаквания за затваряне в {} - разборът започва от тази нощ.",
                        night.location);
            }
            if (!missing.isEmpty()) {
                note("POSTMORTEM", to.toString(), null,
                        PostMortem.nightText(to, 0, 0, Map.of(), 0, 0, missing));
            }
            return 0;
        }

        // Series by article, so each open row can find its article's daily values.
        Map<UUID, DemandModel.Series> series = new HashMap<>();
        for (DemandModel.Series s : snapshot.series) series.put(s.articleId(), s);

        Map<UUID, ForecastLearning> rows = new LinkedHashMap<>();
        // Stored learning rows by article. They are the fallback source for a ledger, and also the
        // rows to update or delete.
        for (ForecastLearning row : ledgers.findByLocationId(night.location)) rows.put(row.getArticleId(), row);
        Map<UUID, ForecastLearningState> stateRows = new HashMap<>();
        // The state table is used only when its repository was provided.
        if (states != null) {
            for (ForecastLearningState row : states.findByLocationId(night.location)) {
                stateRows.put(row.getArticleId(), row);
            }
        }
        Map<UUID, PostMortem.Ledger> ledgerByArticle = new LinkedHashMap<>();
        // The printed form of each ledger as it was first loaded tonight. Comparing it after
        // learning shows which ledgers changed.
        Map<UUID, String> before = new HashMap<>();                // отпечатъкът, с който е роден всеки

        int n = snapshot.length();
        List<ForecastIssued> closedRows = new ArrayList<>();
        List<ForecastPostMortem> said = new ArrayList<>();
        Map<String, Integer> causes = new LinkedHashMap<>();
        List<UUID> exceptionArticles = new ArrayList<>();
        List<String> exceptionTexts = new ArrayList<>();
        List<UUID> crossedArticles = new ArrayList<>();
        List<String> crossedTexts = new ArrayList<>();
        // Кои ключове на правила са засегнати тази нощ - само за тях се търсят предложения.
        Map<UUID, Set<String>> touched = new LinkedHashMap<>();
        int misses = 0;
        LocalDate lastDay = null;
        Instant now = Instant.now(clock);

        // Goes through each open row, works out its index in the snapshot, analyses the day
        // against the observed sales and feeds the result to the article's ledger.
        for (ForecastIssued row : open) {
            // Offset of the row's day from the snapshot start. Example: a 90-day snapshot from F
            // gives n = 90. A row on F+89 has i = 89 and is analysed. A row on F-1 has i = -1 and
            // is closed without analysis.
            int i = (int) java.time.temporal.ChronoUnit.DAYS.between(snapshot.from, row.getDay());
            DemandModel.Series s = series.get(row.getArticleId());
            // Such rows still receive closedOn = to in the transaction, but fill is not called for
            // them, so their actual and analysis fields are left as they are.
            if (s == null || i < 0 || i >= n) {
                // Без данни за деня редът се затваря без разбор.
                closedRows.add(row);
                continue;
            }

            PostMortem.Issued pure = issuedOf(row);
            double actual = s.value(i);
            // Raw sold quantity is the daily value for the day, clamped at 0, when the daily array
            // reaches index i. Otherwise it is the series value.
            double soldRaw = i < s.daily().length ? Math.max(0, s.daily()[i]) : actual;
            Double stockOpen = s.days() == null ? null : s.days().openOn(i);
            Double stockClose = s.days() == null ? null : s.days().closeOn(i);
            DemandDays.Flag flag = s.flag(i);
            if (snapshot.openDays != null && !snapshot.openDays.contains(row.getDay())) {
                // Магазинът не е работил този ден.
                flag = DemandDays.Flag.CLOSED;
            }
            // Observed weather for the day, if the snapshot has weather. fill later stores it next
            // to the forecast weather.
            Weather.Point measured = snapshot.weather == null ? null : snapshot.weather.observed(row.getDay());
            PostMortem.Observed observed = new PostMortem.Observed(actual, soldRaw, flag, s.censored(i), stockOpen,
                    measured, null, stockClose);

            ArticleForecast forecast = night.year.get(row.getArticleId());
            // Without a yearly forecast for the article, the day carries no names. The store's
            // rest days are attached in both cases.
            PostMortem.Names names = (forecast == null ? PostMortem.Names.NONE
                    : PostMortem.namesOf(forecast, row.getDay()))
                    .withRestDays(snapshot.week == null ? null : snapshot.week.restDays());
            PostMortem.Closed closed = PostMortem.decompose(row.getDay(), pure, observed, names);

            // One ledger per article for the whole night, built on first use. Later days of the
            // same article reuse it, so learning builds up across the open days.
            PostMortem.Ledger ledger = ledgerByArticle.computeIfAbsent(row.getArticleId(), id -> {
                ForecastLearningState state = stateRows.get(id);
                ForecastLearning stored = rows.get(id);
                PostMortem.Ledger own = state == null ? null : PostMortem.Ledger.read(state.getLedger());
                // Собственото състояние е остаряло, ако записаният ред е по-нов от него.
                boolean stale = own != null && stored != null
                        && ((stored.getComputedAt() != null
                        && state.getComputedAt() != null
                        && stored.getComputedAt().isAfter(state.getComputedAt()))
                        || (stored.getUpdatedOn() != null
                        && (own.updatedOn == null
                        || stored.getUpdatedOn().isAfter(own.updatedOn))));
                // The article's own state wins unless it is missing or stale. Example: a state
                // computed at T1 and a learning row computed at T2 after T1 means stale, so the
                // ledger is rebuilt from the row. With neither, a fresh ledger is used.
                PostMortem.Ledger made = own == null || stale
                        ? (stored == null ? new PostMortem.Ledger() : ledgerOf(stored)) : own;
                before.put(id, made.print());
                return made;
            });
            // The lesson may add a correction to the closed result. That addition is folded in
            // before fill, so the stored row reflects it.
            PostMortem.Lesson lesson = ledger.learn(row.getDay(), closed, pure);
            closed = closed.withAddition(lesson.addition());
            fill(row, observed, closed, measured);
            closedRows.add(row);

            // Rule keys are collected only for days that say something about demand. proposalsOf
            // looks only at these keys.
            if (!closed.saysNothingOfDemand()) {
                for (String key : pure.keys()) {
                    touched.computeIfAbsent(row.getArticleId(), id -> new LinkedHashSet<>())
                            .add(PostMortem.KindLedger.keyOf(key));
                }
            }

            // Misses are counted per cause group for the night text.
            if (closed.miss()) {
                misses++;
                causes.merge(PostMortem.causeGroup(closed.cause()), 1, Integer::sum);
            }
            // Only days the analysis reports on get a row. For a censored day, z is omitted, and
            // actual is omitted too when the day also says nothing about demand.
            if (closed.said()) {
                said.add(ForecastPostMortem.builder()
                        .id(ForecastPostMortem.idFor(row.getArticleId(), night.location, row.getDay()))
                        .articleId(row.getArticleId())
                        .locationId(night.location)
                        .day(row.getDay())
                        .expected(scaled(closed.expected(), 3))
                        .actual(closed.saysNothingOfDemand() && observed.censored() ? null
                                : scaled(closed.actual(), 3))
                        .dayFlag(observed.flag() == null ? DemandDays.Flag.NONE.name() : observed.flag().name())
                        .z(observed.censored() ? null : scaled(closed.z(), 3))
                        .cause(closed.cause())
                        .text(ForecastPostMortem.clip(closed.text()))
                        .exception(closed.exception() || lesson.exception() != null)
                        .createdAt(now)
                        .build());
            }
            // Exceptions and crossings are gathered in parallel lists, index k pairing article and
            // text, and become notes after the loop.
            if (lesson.exception() != null) {
                exceptionArticles.add(row.getArticleId());
                exceptionTexts.add(lesson.exception());
            }
            if (lesson.crossed() != null) {
                crossedArticles.add(row.getArticleId());
                crossedTexts.add(lesson.crossed());
            }
            lastDay = row.getDay();
        }

        // Денят на разбора: последният затворен ден, иначе краят на разчета.
        LocalDate day = lastDay == null ? to : lastDay;

        // Notes are buffered and written only after the transaction at the end returns. If the
        // writes throw, no notes are recorded for the night.
        List<Note> notes = new ArrayList<>();

        // Each ledger may report on itself for the day. Every report becomes its own note, with no
        // cap.
        List<String> paused = new ArrayList<>();
        for (Map.Entry<UUID, PostMortem.Ledger> entry : ledgerByArticle.entrySet()) {
            String check = entry.getValue().selfCheck(day);
            if (check != null) {
                paused.add("Поправката от разборите за „" + night.name(entry.getKey()) + "“ " + check);
            }
        }

        // Built before the notes and writes. Its rule rows are written inside the same
        // transaction, and its lines are noted afterwards.
        RuleProposalService.Night proposalNight = proposalsOf(night, day, ledgerByArticle, touched);

        // До 20 бележки за преглед, най-много по една на седмица за артикул.
        int lines = 0;
        // Exception notes beyond the daily cap are only counted, and then reported together as one
        // extra note.
        int more = 0;
        // An article that got an exception note fewer than 7 days before day is skipped silently,
        // without counting toward more. Example: last note on day minus 3 gives 3 < 7, so it is
        // skipped. Setting lastExceptionOn here changes the ledger before the write loop below, so
        // the new date is saved.
        for (int k = 0; k < exceptionArticles.size(); k++) {
            UUID article = exceptionArticles.get(k);
            PostMortem.Ledger ledger = ledgerByArticle.get(article);
            if (ledger.lastExceptionOn != null
                    && java.time.temporal.ChronoUnit.DAYS.between(ledger.lastExceptionOn, day) < 7) {
                continue;
            }
            if (lines >= PostMortem.EXCEPTIONS_PER_DAY) {
                more++;
                continue;
            }
            lines++;
            ledger.lastExceptionOn = day;
            notes.add(new Note("LESSON", article.toString(), article,
                    "„" + night.name(article) + "“ - за преглед: " + exceptionTexts.get(k) + "."));
        }
        if (more > 0) {
            notes.add(new Note("LESSON", day.toString(), null,
                    "И още " + more + " артикула за преглед - виж Точност."));
        }

        // At most 20 crossing notes. Example: 25 crossings give 20 notes plus one note saying 5
        // more.
        int announced = 0;
        for (int k = 0; k < crossedArticles.size(); k++) {
            if (announced < 20) {
                announced++;
                notes.add(new Note("LEARNED", day.toString(), null,
                        "Поправка от разборите за „" + night.name(crossedArticles.get(k)) + "“: "
                                + crossedTexts.get(k) + " - в сила от следващата заявка."));
            }
        }
        if (crossedArticles.size() > announced) {
            notes.add(new Note("LEARNED", day.toString(), null,
                    "И още " + (crossedArticles.size() - announced)
                            + " артикула с поправка от разборите над една десета - в сила от следващата заявка."));
        }
        for (String line : paused) notes.add(new Note("LEARNED", day.toString(), null, line));

        // stateWrite gets every changed ledger. write and drop hold the learning rows to save and
        // to delete.
        List<ForecastLearningState> stateWrite = new ArrayList<>();
        List<ForecastLearning> write = new ArrayList<>();
        List<ForecastLearning> drop = new ArrayList<>();
        // Какво ще лежи в таблицата след тази нощ.
        Map<UUID, PostMortem.Ledger> after = new LinkedHashMap<>();
        // after holds the ledgers as stored, replaced by tonight's writes; it feeds the learning
        // handed to issue. tonight holds the same ledgers decayed to day, and is used both to
        // decide whether a change is worth a rewrite and to count the corrections in force.
        Map<UUID, PostMortem.Ledger> tonight = new LinkedHashMap<>();
        for (Map.Entry<UUID, ForecastLearning> entry : rows.entrySet()) {
            after.put(entry.getKey(), ledgerOf(entry.getValue()));
            // A separate copy, because decayTo changes the ledger it is called on, and after must
            // keep the undecayed values.
            PostMortem.Ledger decayed = ledgerOf(entry.getValue());
            decayed.decayTo(day);
            tonight.put(entry.getKey(), decayed);
        }
        // Ledgers whose printed form did not change tonight are left alone. A changed one always
        // gets its state row. Its learning row is deleted when it no longer says anything, kept
        // when the change against its decayed stored form is not significant, and written
        // otherwise. A new ledger that says something is always written.
        for (Map.Entry<UUID, PostMortem.Ledger> entry : ledgerByArticle.entrySet()) {
            PostMortem.Ledger ledger = entry.getValue();
            if (ledger.print().equals(before.get(entry.getKey()))) continue;
            if (states != null) {
                stateWrite.add(stateOf(ledger, stateRows.get(entry.getKey()),
                        entry.getKey(), night.location, now));
            }
            // Редът остава само докато има какво да каже.
            ForecastLearning existing = rows.get(entry.getKey());
            if (!ledger.says(day)) {
                if (existing != null) {
                    drop.add(existing);
                    after.remove(entry.getKey());
                    tonight.remove(entry.getKey());
                }
                continue;
            }
            // Без съществена промяна съществуващият ред не се презаписва.
            if (existing != null && !ledger.changedFor(tonight.get(entry.getKey()))) {
                continue;
            }
            write.add(entityOf(ledger, existing, entry.getKey(), night.location, now));
            after.put(entry.getKey(), ledger);
            tonight.put(entry.getKey(), ledger);
        }
        // Number of articles with a correction in force on day, after tonight's writes and
        // deletions; it appears in the night text.
        int corrections = 0;
        for (PostMortem.Ledger ledger : tonight.values()) {
            if (ledger.inForce(day)) corrections++;
        }
        // Built from after, not tonight, so the order forecasts use the ledgers as written rather
        // than decayed ones.
        Map<UUID, DemandModel.LearnedLedger> learned = new LinkedHashMap<>();
        for (Map.Entry<UUID, PostMortem.Ledger> entry : after.entrySet()) {
            learned.put(entry.getKey(), entry.getValue().forFit());
        }

        // Всичко се записва в една транзакция.
        inTransaction(() -> {
            // Writes proposals, states, deleted rows, new rows, analyses and closed forecasts
            // together. All closed rows get closedOn = to (the snapshot end), whatever their own
            // day. Without a transaction manager, each save stands on its own.
            if (proposalNight != null && !proposalNight.empty()) proposalNight.write();
            if (!stateWrite.isEmpty()) states.saveAll(stateWrite);
            if (!drop.isEmpty()) ledgers.deleteAll(drop);
            if (!write.isEmpty()) ledgers.saveAll(write);
            if (!said.isEmpty()) postMortems.saveAll(said);
            for (ForecastIssued closedRow : closedRows) closedRow.setClosedOn(to);
            issued.saveAll(closedRows);
        });

        // Заявката за следващия ден ползва току-що записаното научено.
        night.learned(learned.isEmpty() ? null : new DemandModel.Learning(Map.copyOf(learned)));
        // Notes are written only after the transaction, and only when a change log is present.
        for (Note note : notes) note(note.kind(), note.subject(), note.articleId(), note.text());

        int proposed = 0;
        if (proposalNight != null) {
            proposed = proposalNight.proposed();
            for (String line : proposalNight.lines()) note("PROPOSAL", day.toString(), null, line);
        }

        // Денят е затворен, макар че по седмичния график е работен.
        boolean repair = snapshot.week != null && snapshot.openDays != null
                && !snapshot.openDays.contains(day) && !snapshot.week.restOn(day.getDayOfWeek());

        // The night text counts every open row, including the rows closed without analysis. repair
        // marks a day that the schedule treats as a working day although the store was closed.
        note("POSTMORTEM", day.toString(), null,
                PostMortem.nightText(day, open.size(), misses, causes, corrections, proposed, missing, repair));
        // Includes the rows closed without analysis.
        return closedRows.size();
    }

    /**
     * Събира кандидатите за предложени правила от засегнатите тази нощ ключове.
     *
     * @return нощта с предложения, или {@code null}, ако няма такива или не се прочетоха.
     */
    private RuleProposalService.Night proposalsOf(Night night, LocalDate day,
                                                   Map<UUID, PostMortem.Ledger> ledgerByArticle,
                                                   Map<UUID, Set<String>> touched) {
        // Nothing to do when there is no proposal service or no rule key was touched tonight.
        if (proposals == null || touched.isEmpty()) return null;
        try {
            RuleProposalService.Night proposalNight = proposals.night(night.location, day);
            for (var entry : touched.entrySet()) {
                UUID article = entry.getKey();
                PostMortem.Ledger ledger = ledgerByArticle.get(article);
                ArticleForecast forecast = night.year.get(article);
                // Skips articles without a ledger or a yearly forecast, and keys with no kind
                // entry, unread kinds or no matching rule effect.
                if (ledger == null || forecast == null) continue;
                for (String key : entry.getValue()) {
                    PostMortem.KindLedger kind = ledger.kinds.get(key);
                    ArticleForecast.RuleEffect effect = effectOf(forecast, key);
                    if (kind == null || kind.unread() || effect == null) continue;
                    // The proposed rule is built from the effect's rules and the kind's most
                    // recent entry (its first element), with the snapshot calendar.
                    DayRule template = RuleProposals.template(effect.rules(),
                            kind.recent.isEmpty() ? null : kind.recent.get(0),
                            night.snapshot.calendar);
                    proposalNight.consider(new RuleProposalService.Candidate(article,
                            night.name(article), key, effect.name(), template, effect.factor(), kind));
                }
            }
            return proposalNight;
        } catch (RuntimeException e) {
            log.warn("Заявки: предложените правила не се прочетоха ({}) - тази нощ разборът минава без предложения.",
                    e.getMessage());
            return null;
        }
    }

    /** Ефектът на правилото с дадения ключ, или {@code null}. */
    static ArticleForecast.RuleEffect effectOf(ArticleForecast forecast, String key) {
        // Keys are compared after KindLedger.keyOf, the same normalisation used when close
        // collected the touched keys. The first matching effect wins.
        for (ArticleForecast.RuleEffect effect : forecast.calendar().ruleEffects()) {
            if (PostMortem.KindLedger.keyOf(effect.key()).equals(key)) return effect;
        }
        return null;
    }

    /**
     * Runs the work directly when no transaction manager was given, otherwise inside one
     * transaction.
     */
    private void inTransaction(Runnable work) {
        if (transaction == null) work.run();
        else transaction.executeWithoutResult(status -> work.run());
    }

    /** Работните дни след последното издадено очакване, за които няма издадено нищо. */
    private List<LocalDate> missingNights(Night night, LocalDate to) {
        // Example: latest issued day D-4 and to = D-1 give D-3, D-2 and D-1, keeping only the
        // store's open days when they are known. No issued row at all gives an empty list. A read
        // failure is logged and the list found so far is returned.
        List<LocalDate> missing = new ArrayList<>();
        try {
            LocalDate latest = issued.latestIssuedDay(night.location);
            if (latest == null) return missing;
            for (LocalDate d = latest.plusDays(1); !d.isAfter(to); d = d.plusDays(1)) {
                if (night.snapshot.openDays == null || night.snapshot.openDays.contains(d)) {
                    missing.add(d);
                }
            }
        } catch (RuntimeException e) {
            log.warn("Заявки: нощите без разбор не се прочетоха ({}).", e.getMessage());
        }
        return missing;
    }

    /** Попълва затворения ред с действителното и разбора му. */
    private static void fill(ForecastIssued row, PostMortem.Observed observed, PostMortem.Closed closed,
                             Weather.Point measured) {
        // Decimal scales follow the columns: 4 places for quantities and factors, 3 for z, 2 for
        // temperature.
        row.setActual(scaled(closed.actual(), 4));
        row.setSoldRaw(scaled(observed.soldRaw(), 4));
        row.setDayFlag(observed.flag() == null ? DemandDays.Flag.NONE.name() : observed.flag().name());
        row.setStockOpen(observed.stockOpen() == null ? null : scaled(observed.stockOpen(), 4));
        row.setActualTemp(measured == null ? null : scaled(measured.temperature(), 2));
        row.setActualRain(measured == null ? null : measured.rain());
        // Weather effect as it turned out: the analysed weather gain times the issued weather
        // factor, with 1 when that factor is absent. Example: gain 1.1 and factor 0.95 give 1.045.
        row.setWeatherActual(measured == null ? null
                : scaled(closed.weatherGain()
                * (row.getWeatherFactor() == null ? 1 : row.getWeatherFactor().doubleValue()), 4));
        row.setExpectedHindsight(scaled(closed.hindsight(), 4));
        // z is clamped to the range -999 to 999 and gain to -9 to 9, and the cause detail is cut
        // to 255 characters, presumably to fit the columns.
        row.setZ(scaled(Math.max(-999.0, Math.min(999.0, closed.z())), 3));
        row.setMiss(closed.miss());
        row.setCause(closed.cause());
        row.setGain(scaled(Math.max(-9.0, Math.min(9.0, closed.gain())), 4));
        row.setCauseDetail(closed.detail() == null ? null
                : closed.detail().length() > 255 ? closed.detail().substring(0, 255) : closed.detail());
        row.setLearned(closed.learnBias());
        row.setException(closed.exception());
    }

    /**
     * Издава очакванията за деня след разчета, на парчета в рамките на срока.
     *
     * @return броя записани редове в този кръг.
     */
    int issue(Night night, long started, Duration budget) {
        // With a fresh snapshot this is today.
        LocalDate day = night.snapshot.to.plusDays(1);
        // Calls orders() here so the learning close just passed in is used. If close was skipped
        // this round, the stored learning is read.
        Map<UUID, ArticleForecast> orders = night.orders();

        List<ForecastIssued> rows = new ArrayList<>();
        for (DemandModel.Series s : night.snapshot.series) {
            ArticleForecast forecast = orders.get(s.articleId());
            // Articles are skipped when they have no forecast, a level of 0 or less, are dormant
            // or sleeping empty, are inactive in the catalog, or are closed on that weekday.
            // Forecasts of 0 or less after PostMortem.issue are skipped as well.
            if (forecast == null || forecast.level() <= 0|| forecast.dormant()
                    || forecast.sleepingEmpty() || !night.active(s.articleId())
                    || forecast.closedOn(day.getDayOfWeek())) {
                continue;
            }
            PostMortem.Issued pure = PostMortem.issue(forecast, day);
            if (pure.expected() <= 0) continue;
            ArticleForecast yearly = night.year.get(s.articleId());
            // The plain yearly mean for the day is stored beside the adjusted forecast, or null
            // without a yearly forecast.
            rows.add(entityOf(pure, s.articleId(), night.location, day,
                    yearly == null ? null : yearly.meanOn(day)));
        }

        // The row list is rebuilt on every round, so the saved cursor is only correct if the
        // rebuild gives the same rows in the same order.
        int from = issueCursor.getOrDefault(night.location, 0);
        int written = 0;
        boolean firstChunk = true;
        // At least one chunk is written per call, even after the time limit. Example: 450 rows
        // with the limit gone after one chunk write rows 0 to 200 and save cursor 200; the next
        // round writes 200 to 400, and so on.
        while (from < rows.size()
                && (firstChunk || System.nanoTime() - started < budget.toNanos())) {
            firstChunk = false;
            int end = Math.min(rows.size(), from + CHUNK);
            issued.saveAll(rows.subList(from, end));
            written += end - from;
            from = end;
        }
        // A remaining cursor makes runDue stop and keep this store at the head of the queue.
        if (from < rows.size()) {
            issueCursor.put(night.location, from);
        } else {
            issueCursor.remove(night.location);
        }
        return written;
    }

    /** Изтрива старите издадени очаквания и разбори. */
    private void retention(LocalDate today) {
        // Runs once, when the day finishes. A failure is only logged, and the day still counts as
        // done.
        try {
            long gone = issued.deleteByDayBefore(today.minusDays(ISSUED_RETENTION_DAYS));
            List<ForecastPostMortem> old =
                    postMortems.findByDayBefore(today.minusDays(POSTMORTEM_RETENTION_DAYS));
            if (!old.isEmpty()) postMortems.deleteAll(old);
            if (gone > 0 || !old.isEmpty()) {
                log.info("Заявки: {} стари очаквания и {} стари разбора са изтрити.", gone, old.size());
            }
        } catch (RuntimeException e) {
            log.warn("Заявки: старите разбори не се изтриха ({}).", e.getMessage());
        }
    }

    /**
     * Notes are dropped when no change log is configured. Every note carries the same automatic
     * author label.
     */
    private void note(String kind, String subject, UUID articleId, String text) {
        if (changeLog != null) {
            changeLog.note(kind, subject, articleId, text, "Заявки (автоматично)");
        }
    }

    /** Последните редове от разбора за артикула, с бележките за деня. */
    public List<ForecastDtos.PostMortemLine> linesFor(UUID articleId, UUID locationId, int days) {
        // A missing location means the default location. The number of days is clamped to 1 to
        // 200, so 0 gives 1 and 500 gives 200.
        UUID where = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        int limit = Math.max(1, Math.min(200, days));
        List<ForecastPostMortem> rows =
                postMortems.findByArticleIdAndLocationIdOrderByDayDesc(articleId, where, PageRequest.of(0, limit));
        Map<LocalDate, String> notes = new HashMap<>();
        // Rows come newest first, so the last row gives the start of the note range and the first
        // row gives its end.
        if (dayNotes != null && !rows.isEmpty()) {
            for (ForecastDayNote note :
                    dayNotes.findByLocationIdAndDayBetweenOrderByDayDesc(
                            where, rows.get(rows.size() - 1).getDay(), rows.get(0).getDay())) {
                notes.put(note.getDay(), note.getText());
            }
        }
        List<ForecastDtos.PostMortemLine> lines = new ArrayList<>();
        for (ForecastPostMortem row : rows) {
            lines.add(new ForecastDtos.PostMortemLine(row.getDay(), number(row.getExpected()),
                    row.getActual() == null ? null : row.getActual().doubleValue(),
                    row.getDayFlag(),
                    row.getZ() == null ? null : row.getZ().doubleValue(),
                    row.getCause(), row.getText(), row.isException(),
                    row.getAiCause(), row.getAiConfidence(),
                    notes.get(row.getDay())));
        }
        return lines;
    }

    /**
     * Optional. Without it, the analysis lines carry no day notes.
     */
    private ForecastDayNoteRepository dayNotes;

    @Autowired(required = false)
    public void setDayNotes(ForecastDayNoteRepository dayNotes) {
        this.dayNotes = dayNotes;
    }

    /** Какво е научил разборът за артикула и как го прилага. */
    public ForecastDtos.LearningProfile learningProfile(
            ArticleForecast forecast, UUID articleId, UUID locationId, LocalDate today) {
        // The text is chosen in this order: the forecast's own learned correction, then the stored
        // ledger, then a fixed "nothing learned yet" message.
        UUID where = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
        ArticleForecast.LearnedCorrection learned = forecast == null ? null : forecast.learned();

        PostMortem.Ledger ledger = null;
        try {
            // A failure while reading the learning row is logged, and the profile is built without
            // it.
            ForecastLearning row = ledgers.findById(ForecastLearning.idFor(articleId, where)).orElse(null);
            ledger = row == null ? null : ledgerOf(row);
        } catch (RuntimeException e) {
            log.warn("Заявки: разборът на артикула не се прочете ({}).", e.getMessage());
        }

        List<Double> weekday = new ArrayList<>();
        // Seven weekday factors. All are 1 when the forecast has no learned correction.
        for (int w = 0; w < 7; w++) weekday.add(round3(learned == null ? 1 : learned.of(w)));

        String state = learned == null ? "NONE"
                : learned.paused() ? "PAUSED" : "ON";
        String text = learned != null
                ? PostMortem.learningText(PostMortem.correctionWords(
                learned.bias(), learned.biasUnits(), learned.weekday(), learned.expected()),
                learned.paused(), learned.pausedUntil())
                : ledger != null ? ledger.learningText(today)
                : "Още няма разбор с поука за артикула - идва с нощите, в които денят му се разминава с очакваното.";
        String helped = ledger == null ? null : ledger.helpedText(today);

        List<ForecastDtos.PostMortemLine> recent;
        try {
            // Recent lines are optional too; on failure the profile shows none.
            recent = linesFor(articleId, where, 7);
        } catch (RuntimeException e) {
            log.warn("Заявки: редовете на разбора за артикула не се прочетоха ({}).", e.getMessage());
            recent = List.of();
        }

        List<ForecastDtos.RuleProposal> proposed = proposals == null ? List.of()
                : proposals.forArticle(articleId, where);
        return new ForecastDtos.LearningProfile(round3(learned == null ? 1 : learned.bias()),
                weekday, state, text, helped, recent, proposed);
    }

    /**
     * Rounds half up to 3 decimals. Non-finite values give 1, the neutral factor, so the profile
     * never carries NaN or infinity.
     */
    private static double round3(double value) {
        return Double.isFinite(value) ? BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).doubleValue() : 1;
    }

    /**
     * Rebuilds the issued forecast from a stored row. Missing factors default to 1, missing
     * expected, level and dispersion to 0, and the optional weather fields stay null.
     */
    static PostMortem.Issued issuedOf(ForecastIssued row) {
        return new PostMortem.Issued(number(row.getExpected()), number(row.getLevel()),
                number(row.getWeekdayFactor(), 1), optional(row.getSameDayRatio()),
                number(row.getHolidayFactor(), 1),
                number(row.getRuleFactor(), 1), number(row.getSeasonFactor(), 1),
                number(row.getWeatherFactor(), 1), optional(row.getWeatherFull()),
                number(row.getEventFactor(), 1), number(row.getLearnedFactor(), 1),
                number(row.getDispersion()), row.isWeighted(), optional(row.getWeatherA()),
                optional(row.getWeatherD()), optional(row.getWeatherR()),
                optional(row.getForecastTemp()), row.getForecastRain(), row.getDayKind(),
                row.getRuleKeys(), row.getObservedDays(), row.getModel(),
                optional(row.getForecastReliability()), row.getForecastLead(), row.getChoice(),
                optional(row.getWeatherB()), row.getReboundDays(), optional(row.getReboundFactor()),
                optional(row.getWeatherS()), optional(row.getForecastSun()));
    }

    /**
     * The issue date is the day before the forecast day. Weather coefficients keep 6 decimals and
     * most other figures 4. A missing day kind is stored as NORMAL, and rule keys are cut to 255
     * characters.
     */
    static ForecastIssued entityOf(PostMortem.Issued pure, UUID articleId, UUID locationId, LocalDate day,
                                   Double expectedYear) {
        return ForecastIssued.builder()
                .id(ForecastIssued.idFor(articleId, locationId, day))
                .articleId(articleId)
                .locationId(locationId)
                .day(day)
                .issuedOn(day.minusDays(1))
                .expected(scaled(pure.expected(), 4))
                .expectedYear(expectedYear == null ? null : scaled(expectedYear, 4))
                .level(scaled(pure.level(), 4))
                .weekdayFactor(scaled(pure.weekdayFactor(), 4))
                .sameDayRatio(pure.sameDayRatio() == null ? null : scaled(pure.sameDayRatio(), 4))
                .holidayFactor(scaled(pure.holidayFactor(), 4))
                .ruleFactor(scaled(pure.ruleFactor(), 4))
                .seasonFactor(scaled(pure.seasonFactor(), 4))
                .weatherFactor(scaled(pure.weatherFactor(), 4))
                .weatherFull(pure.weatherFull() == null ? null : scaled(pure.weatherFull(), 4))
                .eventFactor(scaled(pure.eventFactor(), 4))
                .learnedFactor(scaled(pure.learnedFactor(), 4))
                .dispersion(scaled(pure.dispersion(), 4))
                .weighted(pure.weighted())
                .weatherA(pure.weatherA() == null ? null : scaled(pure.weatherA(), 6))
                .weatherD(pure.weatherD() == null ? null : scaled(pure.weatherD(), 6))
                .weatherR(pure.weatherR() == null ? null : scaled(pure.weatherR(), 6))
                .weatherB(pure.weatherB() == null ? null : scaled(pure.weatherB(), 6))
                .reboundDays(pure.reboundDays())
                .reboundFactor(pure.reboundFactor() == null ? null : scaled(pure.reboundFactor(), 4))
                .weatherS(pure.weatherS() == null ? null : scaled(pure.weatherS(), 6))
                .forecastSun(pure.forecastSun() == null ? null : scaled(pure.forecastSun(), 4))
                .forecastTemp(pure.forecastTemp() == null ? null : scaled(pure.forecastTemp(), 2))
                .forecastRain(pure.forecastRain())
                .forecastReliability(pure.forecastReliability() == null ? null : scaled(pure.forecastReliability(), 3))
                .forecastLead(pure.forecastLead())
                .dayKind(pure.dayKind() == null ? BulgarianCalendar.Kind.NORMAL.name() : pure.dayKind())
                .ruleKeys(pure.ruleKeys() == null ? null
                        : pure.ruleKeys().length() > 255 ? pure.ruleKeys().substring(0, 255) : pure.ruleKeys())
                .observedDays(pure.observedDays())
                .model(pure.model())
                .choice(pure.choice())
                .build();
    }

    /**
     * Missing decimals load as 0 and a missing state as ON. Weekday signs are split keeping empty
     * fields. Weekdays without a stored sign get an empty string, so the ledger always has 7
     * entries.
     */
    static PostMortem.Ledger ledgerOf(ForecastLearning row) {
        PostMortem.Ledger ledger = new PostMortem.Ledger();
        ledger.biasObserved = number(row.getBiasObserved());
        ledger.biasExpected = number(row.getBiasExpected());
        BigDecimal[] observed = {row.getWd1Observed(), row.getWd2Observed(), row.getWd3Observed(),
                row.getWd4Observed(), row.getWd5Observed(), row.getWd6Observed(), row.getWd7Observed()};
        BigDecimal[] expected = {row.getWd1Expected(), row.getWd2Expected(), row.getWd3Expected(),
                row.getWd4Expected(), row.getWd5Expected(), row.getWd6Expected(), row.getWd7Expected()};
        String[] signs = row.getWdSigns() == null ? new String[0] : row.getWdSigns().split(",", -1);
        for (int w = 0; w < 7; w++) {
            ledger.wdObserved[w] = number(observed[w]);
            ledger.wdExpected[w] = number(expected[w]);
            ledger.wdSigns[w] = w < signs.length ? signs[w] : "";
        }
        ledger.days = row.getDays();
        ledger.misses = row.getMisses();
        ledger.state = row.getState() == null ? "ON" : row.getState();
        ledger.pausedUntil = row.getPausedUntil();
        ledger.kinds = PostMortem.KindLedger.parse(row.getKinds());
        ledger.lastDay = row.getLastDay();
        ledger.lastExpected = number(row.getLastExpected());
        ledger.lastActual = number(row.getLastActual());
        ledger.lastCause = row.getLastCause();
        ledger.lastText = row.getLastText();
        ledger.helpedWith = number(row.getHelpedWith());
        ledger.helpedWithout = number(row.getHelpedWithout());
        ledger.helpedActual = number(row.getHelpedActual());
        ledger.helpedDays = number(row.getHelpedDays());
        ledger.runSign = row.getRunSign();
        ledger.runCount = row.getRunCount();
        ledger.runFrom = row.getRunFrom();
        ledger.runLast = row.getRunLast();
        ledger.reviewUntil = row.getReviewUntil();
        ledger.reviewCause = row.getReviewCause();
        ledger.lastExceptionOn = row.getLastExceptionOn();
        ledger.learnedSaid = row.getLearnedSaid();
        ledger.learnedSaidOn = row.getLearnedSaidOn();
        ledger.updatedOn = row.getUpdatedOn();
        return ledger;
    }

    /** Прехвърля наученото в реда за запис - нов или съществуващ. */
    static ForecastLearning entityOf(PostMortem.Ledger ledger, ForecastLearning existing,
                                      UUID articleId, UUID locationId, Instant now) {
        // Updates the existing row in place, or creates one with its id from
        // ForecastLearning.idFor for the article and location.
        ForecastLearning row = existing == null ? ForecastLearning.builder()
                .id(ForecastLearning.idFor(articleId, locationId))
                .articleId(articleId).locationId(locationId).build() : existing;
        // A ledger without an update date is stamped with the date of now in the system zone.
        row.setUpdatedOn(ledger.updatedOn == null ? LocalDate.ofInstant(now, ZoneId.systemDefault()) : ledger.updatedOn);
        row.setBiasObserved(scaled(ledger.biasObserved, 4));
        row.setBiasExpected(scaled(ledger.biasExpected, 4));
        row.setWd1Observed(scaled(ledger.wdObserved[0], 4));
        row.setWd2Observed(scaled(ledger.wdObserved[1], 4));
        row.setWd3Observed(scaled(ledger.wdObserved[2], 4));
        row.setWd4Observed(scaled(ledger.wdObserved[3], 4));
        row.setWd5Observed(scaled(ledger.wdObserved[4], 4));
        row.setWd6Observed(scaled(ledger.wdObserved[5], 4));
        row.setWd7Observed(scaled(ledger.wdObserved[6], 4));
        row.setWd1Expected(scaled(ledger.wdExpected[0], 4));
        row.setWd2Expected(scaled(ledger.wdExpected[1], 4));
        row.setWd3Expected(scaled(ledger.wdExpected[2], 4));
        row.setWd4Expected(scaled(ledger.wdExpected[3], 4));
        row.setWd5Expected(scaled(ledger.wdExpected[4], 4));
        row.setWd6Expected(scaled(ledger.wdExpected[5], 4));
        row.setWd7Expected(scaled(ledger.wdExpected[6], 4));
        row.setWdSigns(String.join(",", ledger.wdSigns));
        row.setDays(ledger.days);
        row.setMisses(ledger.misses);
        row.setState(ledger.state);
        row.setPausedUntil(ledger.pausedUntil);
        row.setKinds(PostMortem.KindLedger.format(ledger.kinds));
        row.setLastDay(ledger.lastDay);
        // The last expected and last actual values are only stored together with a last day.
        row.setLastExpected(ledger.lastDay == null ? null : scaled(ledger.lastExpected, 3));
        row.setLastActual(ledger.lastDay == null ? null : scaled(ledger.lastActual, 3));
        row.setLastCause(ledger.lastCause);
        row.setLastText(ledger.lastText == null ? null : ForecastPostMortem.clip(ledger.lastText));
        row.setHelpedWith(scaled(ledger.helpedWith, 3));
        row.setHelpedWithout(scaled(ledger.helpedWithout, 3));
        row.setHelpedActual(scaled(ledger.helpedActual, 3));
        row.setHelpedDays(scaled(ledger.helpedDays, 3));
        row.setRunSign(ledger.runSign);
        row.setRunCount(ledger.runCount);
        row.setRunFrom(ledger.runFrom);
        row.setRunLast(ledger.runLast);
        row.setReviewUntil(ledger.reviewUntil);
        // The review cause is cut to 200 characters and learnedSaid to 100.
        row.setReviewCause(ledger.reviewCause == null ? null
                : ledger.reviewCause.length() > 200 ? ledger.reviewCause.substring(0, 200) : ledger.reviewCause);
        row.setLastExceptionOn(ledger.lastExceptionOn);
        row.setLearnedSaid(ledger.learnedSaid == null ? null
                : ledger.learnedSaid.length() > 100 ? ledger.learnedSaid.substring(0, 100) : ledger.learnedSaid);
        row.setLearnedSaidOn(ledger.learnedSaidOn);
        // The state row of the same night gets the same instant. Since the stale check in close
        // needs a strictly later time, rows from one night never mark their state as stale.
        row.setComputedAt(now);
        return row;
    }

    /**
     * Stores the whole ledger as written by ledger.write(), with the same update date fallback as
     * the learning row.
     */
    static ForecastLearningState stateOf(PostMortem.Ledger ledger, ForecastLearningState existing,
                                         UUID articleId, UUID locationId, Instant now) {
        ForecastLearningState row = existing == null ? ForecastLearningState.builder()
                .id(ForecastLearningState.idFor(articleId, locationId))
                .articleId(articleId).locationId(locationId).build() : existing;
        row.setUpdatedOn(ledger.updatedOn == null
                ? LocalDate.ofInstant(now, ZoneId.systemDefault()) : ledger.updatedOn);
        row.setLedger(ledger.write());
        row.setComputedAt(now);
        return row;
    }

    /**
     * Non-finite values become zero at the given scale. Rounding is half up. Example: 1.23455 at
     * scale 4 gives 1.2346.
     */
    static BigDecimal scaled(double value, int scale) {
        if (!Double.isFinite(value)) return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * A null column reads as 0.
     */
    private static double number(BigDecimal value) {
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * A null column reads as the given fallback, for example 1 for a factor.
     */
    private static double number(BigDecimal value, double fallback) {
        return value == null ? fallback : value.doubleValue();
    }

    /**
     * Keeps null as null, for fields where "absent" differs from 0.
     */
    private static Double optional(BigDecimal value) {
        return value == null ? null : value.doubleValue();
    }
}
