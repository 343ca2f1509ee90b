package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.DemandPrior;
import bg.market.purchase.domain.DemandShareConsent;
import bg.market.purchase.domain.DemandShareState;
import bg.market.purchase.dto.DemandShareDtos;
import bg.market.purchase.repository.DemandPriorRepository;
import bg.market.purchase.repository.DemandShareConsentRepository;
import bg.market.purchase.repository.DemandShareStateRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Shares anonymized demand profiles with the server and pulls back shared
 * demand priors through {@link DemandPriorChannel}.
 * <p>
 * While sharing is on, every {@link #EVERY} the place uploads its profiles
 * ({@link #upload}, built by {@link DemandProfiles}) and downloads priors for
 * its own categories and barcodes ({@link #download}). The download walks the
 * categories in order with a saved cursor and a time budget, so one pass may
 * span several ticks. Failures are retried after {@link #RETRY}.
 * <p>
 * Turning sharing off ({@link #setConsent}) drops the local prior library and
 * withdraws the contribution from the server ({@link DemandPriorChannel#forget})
 * in the background; a failed withdrawal is retried by later ticks until it
 * succeeds. {@link #eraseContribution} asks for the same withdrawal while the
 * place keeps sharing.
 */
@Service
public class DemandShareService {

    private static final Logger log = LoggerFactory.getLogger(DemandShareService.class);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Period of a completed upload and download pass. */
    static final Duration EVERY = Duration.ofDays(7);

    /** Retry after a failed call. */
    static final Duration RETRY = Duration.ofHours(6);

    /** Retry after the server reports that it predates shared statistics. */
    static final Duration OUTDATED_RETRY = EVERY;

    /**
     * Time budget for one tick. Exceeding it does not fail anything: the
     * upload waits for a later tick and the download stores a category cursor
     * and continues on the next tick.
     */
    public static final Duration ROUND_BUDGET = Duration.ofSeconds(30);

    /** Upper bound and shortest sensible deadline for one server call. */
    static final Duration CALL_TIMEOUT = Duration.ofSeconds(10);
    static final Duration MIN_CALL = Duration.ofSeconds(2);

    /** Ceiling for sending prepared profiles or a withdrawal within a tick. */
    static final Duration SEND_TIMEOUT = Duration.ofSeconds(60);

    /** Below this remaining budget the upload waits for a later tick. */
    static final Duration MIN_UPLOAD = Duration.ofSeconds(15);

    /** How long prepared profiles stay reusable. */
    static final Duration PROFILES_KEPT = Duration.ofDays(1);

    /** Cap on the categories walked in a download pass. */
    static final int MAX_CATEGORIES = 200;

    private final DemandShareConsentRepository consents;
    private final DemandShareStateRepository states;
    private final DemandPriorRepository priors;
    private final DemandPriorChannel channel;
    private final AutoMinService autoMin;
    private final ProposalCalculator calculator;
    private final OrderPlanningService planning;
    private final TransactionTemplate transaction;
    private Clock clock = Clock.systemDefaultZone();
    /** Monotonic budget clock; tests replace it. */
    private LongSupplier ticker = System::nanoTime;
    /** Profiles computed but not yet sent, reused for {@link #PROFILES_KEPT}. */
    private Ready ready;

    /** Profiles awaiting upload and the time they were computed. */
    record Ready(Instant fittedAt,
                 List<DemandProfiles.Outgoing> profiles) {
    }

    /** Runs withdrawals after consent changes; production uses a daemon thread. */
    private Executor background = work -> {
        // A daemon thread does not keep the JVM alive at shutdown. Each withdrawal gets its own
        // thread.
        Thread thread = new Thread(work, "demand-share-withdraw");
        thread.setDaemon(true);
        thread.start();
    };

    public DemandShareService(DemandShareConsentRepository consents,
                              DemandShareStateRepository states,
                              DemandPriorRepository priors,
                              DemandPriorChannel channel,
                              AutoMinService autoMin,
                              ProposalCalculator calculator,
                              OrderPlanningService planning,
                              PlatformTransactionManager transactionManager) {
        this.consents = consents;
        this.states = states;
        this.priors = priors;
        this.channel = channel;
        this.autoMin = autoMin;
        this.calculator = calculator;
        this.planning = planning;
        this.transaction = new TransactionTemplate(transactionManager);
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    void setBackground(Executor background) {
        this.background = background;
    }

    void setTicker(LongSupplier ticker) {
        this.ticker = ticker;
    }

    /** Status DTO for the sharing screen. */
    public DemandShareDtos.Status status() {
        DemandShareConsent consent = consent();
        DemandShareState state = state();
        return new DemandShareDtos.Status(consent != null && consent.isEnabled(),
                consent == null ? null : consent.getChangedBy(),
                consent == null ? null : consent.getChangedAt(),
                channel.configured(),
                planning.thisTillPlans(),
                state.getUploadedAt(),
                state.getUploadedProfiles(),
                state.getDownloadedAt(),
                priors.countByKind("BARCODE"),
                priors.countByKind("CATEGORY"),
                DemandShare.MIN_INSTALLATIONS,
                state.getLastError(),
                state.getLastErrorAt(),
                // Whether the place has ever enabled sharing, i.e. may have
                // data on the server at all.
                tookPart(consent),
                consent == null ? null : consent.getEraseRequestedAt(),
                consent == null ? null : consent.getEraseRequestedBy(),
                state.getWithdrawnAt());
    }

    /**
     * Turns sharing on or off. Enabling records the enable time. Switching
     * from on to off drops the local library and withdraws the contribution
     * on the background executor.
     */
    public DemandShareDtos.Status setConsent(boolean enabled, String by) {
        Instant now = Instant.now(clock);
        // The transaction reports true only for an on-to-off switch. Dropping the priors and
        // starting the withdrawal happen after it commits, so the background thread reads the
        // saved consent.
        boolean stopped = Boolean.TRUE.equals(transaction.execute(status -> {
            DemandShareConsent consent = consent();
            // With no consent row, switching off records nothing, since there was never any
            // sharing.
            if (consent == null && !enabled) {
                return false;
            }
            boolean was = consent != null && consent.isEnabled();
            // Repeating the current setting saves nothing and starts no new withdrawal.
            if (consent != null && was == enabled) {
                return false;
            }
            if (consent == null) {
                consent = DemandShareConsent.builder().id(DemandShareConsent.ID).build();
            }
            consent.setEnabled(enabled);
            consent.setChangedBy(by);
            consent.setChangedAt(now);
            if (enabled) {
                // The enable time is set here and never cleared, so tookPart stays true after
                // sharing is turned off.
                consent.setEnabledAt(now);
            }
            consents.save(consent);
            return was && !enabled;
        }));
        if (stopped) {
            dropPriors();
            // The switch-off instant becomes the request time. withdrawAsked skips the call if a
            // withdrawal at or after that instant is already recorded.
            background.execute(() -> withdrawAsked(now, true));
        }
        return status();
    }

    /**
     * Asks for the place's contribution to be removed from the server without
     * switching sharing off. The withdrawal runs on the background executor
     * and is retried by later ticks; uploads pause while the request holds.
     *
     * @throws IllegalStateException when the place is not sharing
     */
    public DemandShareDtos.Status eraseContribution(String by) {
        Instant now = Instant.now(clock);
        boolean asked = Boolean.TRUE.equals(transaction.execute(status -> {
            DemandShareConsent consent = consent();
            // Erasure is accepted only while sharing is on. Withdrawal after switching off goes
            // through setConsent instead.
            if (consent == null || !consent.isEnabled()) {
                return false;
            }
            consent.setEraseRequestedAt(now);
            consent.setEraseRequestedBy(by);
            consents.save(consent);
            return true;
        }));
        if (!asked) {
            throw new IllegalStateException(
                    "Магазинът не участва в общата статистика - на сървъра няма негови данни.");
        }
        background.execute(() -> withdrawAsked(now, false));
        return status();
    }

    /**
     * Whether {@link #runDue} has work to do, judged from local state only.
     * Local priors left after sharing was turned off also count.
     */
    public boolean owed() {
        if (!planning.thisTillPlans()) {
            return false;
        }
        DemandShareConsent consent = consent();
        DemandShareState state = state();
        Instant now = Instant.now(clock);
        if (consent != null && consent.isEnabled()) {
            return !waiting(state, now)
                    && (withdrawalOwed(consent, state)
                    || uploadDue(consent, state, now)
                    || due(state.getDownloadedAt(), consent.getChangedAt(), now));
        }
        // When sharing is off, local priors count even while a retry wait holds, because runDue
        // drops them before it checks the wait.
        return withdrawalOwed(consent, state) && !waiting(state, now)
                || priors.count() > 0;
    }

    /**
     * Runs the withdrawal, upload and download that are due, within
     * {@code budget}. Returns {@code null} when nothing was done.
     */
    public synchronized DemandShareDtos.Run runDue(Duration budget) {
        if (!planning.thisTillPlans()) {
            return null;
        }
        long started = ticker.getAsLong();
        Instant now = Instant.now(clock);
        DemandShareConsent consent = consent();
        DemandShareState state = state();
        if (consent == null || !consent.isEnabled()) {
            // Discards prepared profiles so they are never sent after sharing is turned back on.
            ready = null;
            boolean dropped = dropPriors() > 0;
            // Clears any half-finished download pass. It is saved only if something was actually
            // set.
            if (resetPass(state)) {
                saveState(state);
            }
            if (withdrawalOwed(consent, state) && !waiting(state, now)) {
                boolean withdrawn = withdraw(state, now, true,
                        callTimeout(started, budget, SEND_TIMEOUT));
                // Here -1 for both counts means the upload and download were not attempted.
                return new DemandShareDtos.Run(-1, -1, withdrawn,
                        withdrawn ? null : state().getLastError());
            }
            return dropped ? new DemandShareDtos.Run(-1, -1, false, null) : null;
        }
        boolean withdrawalDue = withdrawalOwed(consent, state);
        boolean uploadDue = uploadDue(consent, state, now);
        boolean downloadDue = due(state.getDownloadedAt(), consent.getChangedAt(), now);
        // A pending retry wait blocks everything, including an owed withdrawal.
        if (waiting(state, now) || (!withdrawalDue && !uploadDue && !downloadDue)) {
            return null;
        }
        if (!channel.configured()) {
            fail(state, now,
                    "Няма въведен лиценз - общата статистика чака лиценза "
                            + "(Настройки → Лиценз и сървър).");
            return new DemandShareDtos.Run(-1, -1, false, state.getLastError());
        }
        boolean withdrawn = false;
        if (withdrawalDue) {
            withdrawn = withdraw(state, now, false, callTimeout(started, budget, SEND_TIMEOUT));
            if (!withdrawn) {
                // A failed withdrawal ends the tick before the upload, so no new profiles reach
                // the server while the withdrawal is still owed.
                return new DemandShareDtos.Run(-1, -1, false, state.getLastError());
            }
            // A withdrawal replaces this tick's upload.
            uploadDue = false;
        }
        int uploaded = -1;
        int downloaded = -1;
        try {
            if (uploadDue) {
                uploaded = upload(state, now, started, budget);
            }
            // Download only while budget remains.
            if (downloadDue && ticker.getAsLong() - started < budget.toNanos()) {
                downloaded = download(state, consent, now, started, budget);
            }
        } catch (DemandPriorChannel.Unavailable e) {
            fail(state, now, e);
            log.warn("Заявки: общата статистика - {}",
                    state.getLastError());
            return new DemandShareDtos.Run(uploaded, downloaded, withdrawn, state.getLastError());
        }
        return new DemandShareDtos.Run(uploaded, downloaded, withdrawn, null);
    }

    /**
     * Builds the place's profiles from its own year fit and sends them.
     * Returns the number of profiles the server kept, or -1 when the budget
     * ran out.
     */
    int upload(DemandShareState state, Instant now, long started, Duration budget) {
        // Reuses profiles younger than PROFILES_KEPT. For example, profiles fitted Monday at 10:00
        // are reused until just before Tuesday at 10:00.
        Ready profiles = ready != null && ready.fittedAt().plus(PROFILES_KEPT).isAfter(now)
                ? ready : null;
        if (profiles == null) {
            ready = null;
            // Fitting costs time, so it starts only with at least MIN_UPLOAD of budget left.
            if (left(started, budget) < MIN_UPLOAD.toNanos()) {
                return -1;
            }
            long fitting = ticker.getAsLong();
            AutoMinService.CachedFit year = autoMin.yearOfDays(OrderPlanningService.DEFAULT_LOCATION);
            Map<UUID, ArticleForecast> own = year.snapshot().fitOwn();
            profiles = new Ready(now, DemandProfiles.build(own, year.round().catalog(),
                    year.snapshot().billsPerDay, year.snapshot().to));
            ready = profiles;
            log.info("Заявки: общата статистика - {} профила на седмицата, изчислени за {} s.",
                    profiles.profiles().size(), (ticker.getAsLong() - fitting) / 1_000_000_000L);
        }
        long left = left(started, budget);
        // The fit may have used up the budget. The profiles stay in ready, and a later tick sends
        // them without fitting again.
        if (left < MIN_UPLOAD.toNanos()) {
            log.info("Заявки: общата статистика - профилите се изпращат при следващата проверка "
                    + "(времето на тази свърши).");
            return -1;
        }
        // Send only when there is something to send or an earlier upload to
        // replace; the call may use the remaining budget, capped at SEND_TIMEOUT.
        int kept = 0;
        // With nothing to send and nothing uploaded before, no call is made. The upload is still
        // recorded with 0 kept, so it is not due again for EVERY.
        if (!profiles.profiles().isEmpty() || state.getUploadedProfiles() > 0) {
            kept = channel.contribute(profiles.profiles(),
                    Duration.ofNanos(Math.min(left, SEND_TIMEOUT.toNanos())));
        }
        // Reached only when contribute returned. If the call throws, ready is kept and the retry
        // sends the same profiles.
        ready = null;
        state.setUploadedAt(now);
        state.setUploadedProfiles(kept);
        clearError(state);
        saveState(state);
        log.info("Заявки: общата статистика - изпратени {} профила "
                        + "({} приети).",
                profiles.profiles().size(), kept);
        return kept;
    }

    private long left(long started, Duration budget) {
        return budget.toNanos() - (ticker.getAsLong() - started);
    }

    /**
     * Never below MIN_CALL, even when the budget is already spent. Example with a 30 s budget and
     * a 60 s cap: after 29 s, left is 1 s and the timeout is 2 s. After 5 s, the timeout is 25 s.
     */
    private Duration callTimeout(long started, Duration budget, Duration cap) {
        return Duration.ofNanos(Math.max(
                MIN_CALL.toNanos(),
                Math.min(left(started, budget), cap.toNanos())));
    }

    /**
     * Downloads shared priors for the own catalog's categories in sorted
     * order, keeping only barcode priors for own barcodes. When the budget
     * runs out the cursor and the ids seen so far are stored, so the next run
     * continues after the last processed category. A completed pass also
     * prunes stored priors that were not seen.
     */
    int download(DemandShareState state, DemandShareConsent consent, Instant now,
                 long started, Duration budget) {
        Map<UUID, ProductServiceClient.CatalogView> catalog =
                calculator.round(0).catalog();
        // Sorted, because the cursor check below depends on natural String order being stable from
        // tick to tick.
        Set<String> categories = new TreeSet<>();
        Set<String> barcodes = new HashSet<>();
        for (ProductServiceClient.CatalogView article : catalog.values()) {
            // Composite articles contribute neither categories nor barcodes.
            if (article == null || article.composite()) {
                continue;
            }
            String category = DemandShare.categoryKey(article.firstGroup());
            if (category != null) {
                categories.add(category);
            }
            if (article.barcodes() != null) {
                for (String code : article.barcodes()) {
                    String gtin = DemandShare.gtin(code);
                    if (gtin != null) {
                        // The unit prefix keeps weighted and piece priors for the same GTIN apart.
                        // The filter on incoming barcode rows builds its key the same way.
                        barcodes.add((article.weighted() ? "kg|" : "pcs|") + gtin);
                    }
                }
            }
        }
        // A pass that began before the latest consent change is started over.
        if (state.getDownloadStartedAt() != null && consent.getChangedAt() != null
                && state.getDownloadStartedAt().isBefore(consent.getChangedAt())) {
            // A consent change since the pass began starts it over.
            resetPass(state);
        }
        if (state.getDownloadStartedAt() == null) {
            resetPass(state);
            state.setDownloadStartedAt(now);
        }
        String cursor = state.getDownloadCursor();
        Set<UUID> seen = ids(state.getDownloadSeen());
        Map<UUID, DemandPrior> fetched = new LinkedHashMap<>();
        String last = cursor;
        boolean cut = false;
        DemandPriorChannel.Unavailable failure = null;
        int asked = 0;
        for (String category : categories) {
            // Counted before the cursor skip. The cap therefore covers the first MAX_CATEGORIES
            // categories in sorted order across the whole pass, and reaching it ends the pass as
            // complete.
            if (asked++ >= MAX_CATEGORIES) {
                break;
            }
            // Categories up to and including the cursor were handled on an earlier tick.
            if (cursor != null && category.compareTo(cursor) <= 0) {
                continue;
            }
            // No call starts with less than MIN_CALL left, and no call waits
            // longer than CALL_TIMEOUT.
            long left = budget.toNanos() - (ticker.getAsLong() - started);
            if (left < MIN_CALL.toNanos()) {
                cut = true;
                break;
            }
            // The timeout is the smaller of the remaining budget and CALL_TIMEOUT.
            Duration timeout = left < CALL_TIMEOUT.toNanos()
                    ? Duration.ofNanos(left) : CALL_TIMEOUT;
            List<DemandPriorChannel.Incoming> answer;
            try {
                answer = channel.category(category, timeout);
            } catch (DemandPriorChannel.Unavailable e) {
                // Only a timeout on a shortened call counts as running out of budget. A timeout at
                // the full CALL_TIMEOUT is a failure.
                if (e.timedOut() && timeout.compareTo(CALL_TIMEOUT) < 0) {
                    // The remaining budget was too short for this call; this is
                    // not a server failure. Continue on the next tick.
                    cut = true;
                    break;
                }
                failure = e;
                break;
            }
            for (DemandPriorChannel.Incoming prior : answer) {
                DemandPrior row = row(prior, now);
                // Category rows are always kept. Barcode rows are kept only for the place's own
                // barcodes with the same unit.
                if (row != null && (!"BARCODE".equals(row.getKind())
                        || barcodes.contains((row.isWeighted() ? "kg|" : "pcs|")
                        + row.getPriorKey()))) {
                    // Keyed by id, so a prior returned under several categories is stored once,
                    // with the last copy winning.
                    fetched.put(row.getId(), row);
                }
            }
            last = category;
        }
        boolean done = !cut && failure == null;
        // The seen ids build up across ticks through the saved state. Pruning needs the whole
        // pass, not just this tick's rows.
        seen.addAll(fetched.keySet());
        // Rows fetched before a cut or failure are still stored. Pruning happens only when the
        // pass is done.
        int changed = Objects.requireNonNull(transaction.execute(status -> write(fetched, done ? seen : null)));
        if (done) {
            state.setDownloadedAt(now);
            state.setDownloadedPriors(seen.size());
            resetPass(state);
        } else {
            // If no category was processed this tick, last is still the previous cursor, so
            // nothing is skipped.
            state.setDownloadCursor(last);
            state.setDownloadSeen(text(seen));
        }
        // A budget cut is not an error, so it clears an earlier error just as a full pass does.
        if (failure == null) {
            clearError(state);
        }
        saveState(state);
        log.info("Заявки: общата статистика - ориентири за {} бар"
                        + "кода и групи ({} променени){}.",
                fetched.size(), changed, done ? ""
                : last == null
                ? ", групите - при следващата проверка"
                : ", групите след „" + last + "“ - при следващата проверка");
        if (failure != null) {
            throw failure;
        }
        return fetched.size();
    }

    /**
     * Stores the fetched rows. When {@code keep} is not {@code null} the pass
     * is complete, so every stored row outside that set is removed in the same
     * transaction.
     */
    int write(Map<UUID, DemandPrior> fetched, Set<UUID> keep) {
        Map<UUID, DemandPrior> existing = new HashMap<>();
        for (DemandPrior row : priors.findAll()) {
            existing.put(row.getId(), row);
        }
        int changed = 0;
        for (DemandPrior row : fetched.values()) {
            DemandPrior current = existing.get(row.getId());
            // Unchanged rows are skipped, so the count reflects only real updates and deletions.
            if (current != null && same(current, row)) {
                continue;
            }
            // Only the values are copied. The id comes from kind, unit and key in row(), so a
            // matching id already holds the same ones.
            if (current != null) {
                current.setRatePer1000(row.getRatePer1000());
                current.setWeekday(row.getWeekday());
                current.setHoliday(row.getHoliday());
                current.setPreHoliday(row.getPreHoliday());
                current.setInstallations(row.getInstallations());
                priors.save(current);
            } else {
                priors.save(row);
            }
            changed++;
        }
        // Pruned rows count as changed too.
        if (keep != null) {
            for (DemandPrior row : existing.values()) {
                if (!keep.contains(row.getId())) {
                    priors.delete(row);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Maps one incoming prior into a local row; {@code null} when it comes
     * from fewer than five installations or has an unknown kind or bad key.
     */
    static DemandPrior row(DemandPriorChannel.Incoming prior, Instant now) {
        if (prior == null || prior.kind() == null || prior.installations() < DemandShare.MIN_INSTALLATIONS) {
            return null;
        }
        String kind = prior.kind();
        // An unknown kind yields a null key, so the row is rejected just like a bad key.
        String key = "BARCODE".equals(kind)
                ? DemandShare.gtin(prior.key())
                : "CATEGORY".equals(kind)
                ? DemandShare.categoryKey(prior.key()) : null;
        if (key == null) {
            return null;
        }
        return DemandPrior.builder()
                .id(DemandPrior.idFor(kind, prior.weighted(), key))
                .kind(kind)
                .priorKey(key)
                .weighted(prior.weighted())
                .ratePer1000(decimal(prior.ratePer1000(), 4))
                .weekday(SharedPriorLibrary.weekdayText(prior.weekday()))
                .holiday(decimal(prior.holiday(), 3))
                .preHoliday(decimal(prior.preHoliday(), 3))
                .installations(prior.installations())
                .updatedAt(now)
                .build();
    }

    private static boolean same(DemandPrior a, DemandPrior b) {
        return a.getInstallations() == b.getInstallations()
                && Objects.equals(a.getWeekday(), b.getWeekday())
                && sameNumber(a.getRatePer1000(), b.getRatePer1000())
                && sameNumber(a.getHoliday(), b.getHoliday())
                && sameNumber(a.getPreHoliday(), b.getPreHoliday());
    }

    private static boolean sameNumber(BigDecimal a, BigDecimal b) {
        // Uses compareTo, so 1.50 and 1.5 count as the same and do not trigger a write.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    private static BigDecimal decimal(Double value, int scale) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 and not its binary
        // expansion.
        return value == null || !Double.isFinite(value)
                ? null : BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Reports whether anything was set, so callers can skip a save when nothing changed.
     */
    static boolean resetPass(DemandShareState state) {
        boolean was = state.getDownloadStartedAt() != null
                || state.getDownloadCursor() != null || state.getDownloadSeen() != null;
        state.setDownloadStartedAt(null);
        state.setDownloadCursor(null);
        state.setDownloadSeen(null);
        return was;
    }

    static Set<UUID> ids(String text) {
        Set<UUID> ids = new LinkedHashSet<>();
        if (text == null || text.isBlank()) {
            return ids;
        }
        for (String part : text.split(",")) {
            try {
                ids.add(UUID.fromString(part.trim()));
            } catch (IllegalArgumentException ignored) {
                // Skip a malformed token and keep the rest.
            }
        }
        return ids;
    }

    static String text(Set<UUID> ids) {
        // An empty set is stored as null, which clears the column. ids() reads null back as an
        // empty set.
        if (ids.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            parts.add(id.toString());
        }
        return String.join(",", parts);
    }

    static boolean tookPart(DemandShareConsent consent) {
        return consent != null && consent.getEnabledAt() != null;
    }

    static boolean withdrawalOwed(DemandShareConsent consent, DemandShareState state) {
        Instant asked = withdrawalAsked(consent);
        // The withdrawal stays owed until a withdrawal at or after the request instant is
        // recorded.
        return asked != null && (state.getWithdrawnAt() == null
                || state.getWithdrawnAt().isBefore(asked));
    }

    static Instant withdrawalAsked(DemandShareConsent consent) {
        // A place that never enabled sharing has nothing to withdraw.
        if (!tookPart(consent)) {
            return null;
        }
        // While sharing is off, the last change time is the moment it was turned off.
        Instant asked = !consent.isEnabled() ? consent.getChangedAt() : null;
        // An erasure request while sharing carries its own instant; the newer
        // of the two requests drives the withdrawal.
        Instant erase = consent.getEraseRequestedAt();
        if (erase != null && (asked == null || erase.isAfter(asked))) {
            asked = erase;
        }
        return asked;
    }

    static boolean uploadDue(DemandShareConsent consent, DemandShareState state, Instant now) {
        // Uploads pause while a recent erasure request holds.
        return !erasureHolds(consent, now)
                && due(state.getUploadedAt(), consent.getChangedAt(), now);
    }

    static boolean erasureHolds(DemandShareConsent consent, Instant now) {
        Instant erased = consent.getEraseRequestedAt();
        // The pause holds only if consent has not changed since the request, and only for EVERY.
        // An erasure on Monday at 10:00 pauses uploads until the next Monday at 10:00.
        return erased != null
                && (consent.getChangedAt() == null || !consent.getChangedAt().isAfter(erased))
                && erased.plus(EVERY).isAfter(now);
    }

    /**
     * Synchronized on the same lock as runDue, so a background withdrawal and a tick never work on
     * the state at the same time.
     */
    private synchronized void withdrawAsked(Instant asked, boolean stop) {
        DemandShareState state = state();
        if (state.getWithdrawnAt() != null && !state.getWithdrawnAt().isBefore(asked)) {
            return;
        }
        withdraw(state, Instant.now(clock), stop, null);
    }

    /**
     * @return {@code true} once the server dropped the contribution, or
     * reported that it predates shared statistics while nothing was uploaded
     */
    private boolean withdraw(DemandShareState state, Instant now, boolean stop,
                             Duration timeout) {
        if (!channel.configured()) {
            fail(state, now,
                    "Няма лиценз - данните на магазина ще се изтрият от сървъра, "
                            + "щом има.");
            return false;
        }
        boolean outdated = false;
        try {
            channel.forget(timeout);
        } catch (DemandPriorChannel.Unavailable e) {
            // An outdated server is treated as withdrawn only while nothing was uploaded to it.
            // Otherwise the error keeps its outdated flag and waits OUTDATED_RETRY.
            if (!e.outdated()) {
                fail(state, now,
                        "Данните не се изтриха от сървъра още: " + e.getMessage());
                return false;
            }
            if (!outdatedIsDone(state)) {
                fail(state, now,
                        new DemandPriorChannel.Unavailable(
                                "Данните не се изтриха от сървъра още: " + e.getMessage(),
                                true));
                return false;
            }
            outdated = true;
        }
        // Prepared profiles are discarded so they cannot re-send data that was just withdrawn.
        ready = null;
        state.setWithdrawnAt(now);
        // With zero uploaded, an empty profile set causes no call, and a later outdated reply
        // counts as done.
        state.setUploadedProfiles(0);
        // Switching off also clears the upload and download marks, so turning sharing back on
        // makes both due at once.
        if (stop) {
            state.setUploadedAt(null);
            state.setDownloadedAt(null);
            state.setDownloadedPriors(0);
            resetPass(state);
        }
        clearError(state);
        saveState(state);
        log.info((stop
                ? "Заявки: общата статистика е спряна - "
                : "Заявки: общата статистика - ")
                + (outdated
                ? "сървърът на доставчика е отпреди общата статистика, на него "
                + "няма данни на магазина"
                : "данните на магазина са изтрити от сървъра")
                + (stop ? "."
                : " (магазинът продължава да участва)."));
        return true;
    }

    /** An outdated server counts as withdrawn only if no profiles were uploaded. */
    static boolean outdatedIsDone(DemandShareState state) {
        return state.getUploadedProfiles() <= 0;
    }

    /**
     * The count check avoids opening a transaction when the library is already empty.
     */
    private int dropPriors() {
        if (priors.count() == 0) {
            return 0;
        }
        return Objects.requireNonNull(transaction.execute(status -> {
            List<DemandPrior> all = priors.findAll();
            priors.deleteAll(all);
            return all.size();
        }));
    }

    static boolean due(Instant last, Instant consentAt, Instant now) {
        // Due when never run, when exactly EVERY or more has passed, or when the last run predates
        // a consent change. A run on Monday at 10:00 is due again from the next Monday at 10:00.
        return last == null || !last.plus(EVERY).isAfter(now)
                || (consentAt != null && last.isBefore(consentAt));
    }

    static boolean waiting(DemandShareState state, Instant now) {
        // The stored retry time wins. State without one falls back to the last error time plus
        // RETRY.
        if (state.getRetryAt() != null) {
            return state.getRetryAt().isAfter(now);
        }
        return state.getLastErrorAt() != null
                && state.getLastErrorAt().plus(RETRY).isAfter(now);
    }

    private void fail(DemandShareState state, Instant now, DemandPriorChannel.Unavailable e) {
        if (e.outdated()) {
            // An outdated server waits OUTDATED_RETRY. The message names the next attempt's day in
            // the clock's zone.
            fail(state, now, e.getMessage() + " Следващ опит - на "
                            + DAY.format(now.plus(OUTDATED_RETRY).atZone(clock.getZone())) + '.',
                    OUTDATED_RETRY);
        } else {
            fail(state, now, e.getMessage(), RETRY);
        }
    }

    private void fail(DemandShareState state, Instant now, String message) {
        fail(state, now, message, RETRY);
    }

    private void fail(DemandShareState state, Instant now, String message, Duration wait) {
        // The message is cut to 500 characters before it is stored.
        state.setLastError(message == null ? null
                : message.length() > 500 ? message.substring(0, 500) : message);
        state.setLastErrorAt(now);
        state.setRetryAt(now.plus(wait));
        saveState(state);
    }

    private static void clearError(DemandShareState state) {
        state.setLastError(null);
        state.setLastErrorAt(null);
        state.setRetryAt(null);
    }

    private DemandShareConsent consent() {
        return consents.findById(DemandShareConsent.ID).orElse(null);
    }

    private DemandShareState state() {
        // A missing row yields a fresh, unsaved state. The first saveState stores it.
        return states.findById(DemandShareState.ID).orElseGet(DemandShareState::fresh);
    }

    private void saveState(DemandShareState state) {
        transaction.executeWithoutResult(status -> states.save(state));
    }
}
