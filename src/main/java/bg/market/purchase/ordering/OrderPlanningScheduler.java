package bg.market.purchase.ordering;

import bg.market.purchase.config.ServiceCallToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Prepares due orders on a schedule, never while the till is making a backup, and then runs
 * the background jobs (weather, automatic minimums, day review, accuracy, shared statistics).
 * The backup check waits {@link #SETTLE_MILLIS} and looks again before letting work start.
 */
@Component
public class OrderPlanningScheduler {

    private static final Logger log = LoggerFactory.getLogger(OrderPlanningScheduler.class);

    static final long SETTLE_MILLIS = 5_000L;

    private final OrderPlanningService service;
    private final BackupWatch backup;
    private final AutoMinService autoMin;
    private final AccuracyService accuracy;
    private final DemandShareService sharing;
    private final WeatherService weather;
    private final PostMortemService postMortems;
    private final boolean enabled;
    /**
     * Zero or less skips the pause in backupRunning(), leaving a single check.
     */
    private long settleMillis = SETTLE_MILLIS;
    /**
     * Set on the first round that finds a backup and cleared on the first round that finds none,
     * so each backup stretch is logged once.
     */
    private boolean waitingSaid; // one sentence, not one a quarter-hour

    /** {@code (service, backup, enabled)} - the scheduler without automatic minimums. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup, boolean enabled) {
        // The cast picks between the two six-argument constructors that differ only in
        // DemandShareService versus PostMortemService; a bare null would not compile.
        this(service, backup, null, null, (DemandShareService) null, enabled);
    }

    /** {@code (service, backup, min, enabled)} - with automatic minimums, without accuracy. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, boolean enabled) {
        this(service, backup, autoMin, null, (DemandShareService) null, enabled);
    }

    /** {@code (service, backup, min, accuracy, enabled)} - with accuracy, without shared statistics. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, AccuracyService accuracy, boolean enabled) {
        this(service, backup, autoMin, accuracy, (DemandShareService) null, enabled);
    }

    /** {@code (service, backup, min, sharing, enabled)} - with shared statistics, without accuracy. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, DemandShareService sharing, boolean enabled) {
        this(service, backup, autoMin, null, sharing, enabled);
    }

    /** {@code (service, backup, min, accuracy, sharing, enabled)} - without weather. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, AccuracyService accuracy, DemandShareService sharing, boolean enabled) {
        this(service, backup, autoMin, accuracy, sharing, null, enabled);
    }

    /** {@code (..., sharing, weather, enabled)} - with weather, without the day review. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, AccuracyService accuracy, DemandShareService sharing,
            WeatherService weather, boolean enabled) {
        this(service, backup, autoMin, accuracy, sharing, weather, (PostMortemService) null, enabled);
    }

    /** {@code (service, backup, min, accuracy, postMortem, enabled)} - without shared statistics and weather. */
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, AccuracyService accuracy, PostMortemService postMortems, boolean enabled) {
        this(service, backup, autoMin, accuracy, null, null, postMortems, enabled);
    }

    /**
     * The constructor Spring uses among the many; enabled defaults to true when the property is
     * absent.
     */
    @Autowired
    public OrderPlanningScheduler(OrderPlanningService service, BackupWatch backup,
            AutoMinService autoMin, AccuracyService accuracy, DemandShareService sharing,
            WeatherService weather, PostMortemService postMortems,
            @Value("${purchase.order-planning.enabled:true}") boolean enabled) {
        this.service = service;
        this.backup = backup;
        this.autoMin = autoMin;
        this.accuracy = accuracy;
        this.sharing = sharing;
        this.weather = weather;
        this.postMortems = postMortems;
        this.enabled = enabled;
    }

    void setSettleMillis(long settleMillis) {
        this.settleMillis = settleMillis;
    }

    /**
     * The first round comes 10 minutes (600000 ms) after start, and each next one 15 minutes
     * (900000 ms) after the previous ends, so rounds never overlap. Up to six backup checks of 5 s
     * each can add 30 s of pauses to a round.
     */
    @Scheduled(initialDelayString = "${purchase.order-planning.initial-delay-ms:600000}",
            fixedDelayString = "${purchase.order-planning.interval-ms:900000}")
    public void round() {
        if (!enabled) {
            return;
        }
        try {
            // Both early returns also skip the background jobs, but a failure inside the plan is
            // caught below and the background jobs still run.
            if (!service.mayPlanHere()) {
                return;
            }
            if (backupRunning()) {
                if (!waitingSaid) {
                    log.info("Заявки: касата прави архив - заявките се подготвят, щом свърши.");
                    waitingSaid = true;
                }
                return;
            }
            waitingSaid = false;
            // Runs in the same round before runDue.
            calendarFromElsewhere();
            int done = ServiceCallToken.asService(service::runDue);
            if (done > 0) {
                log.info("Заявки: подготвени {} заявки за доставките, чийто ден за заявка е дошъл.", done);
            }
        } catch (RuntimeException e) {
            log.warn("Заявки: подготовката на заявките не мина ({}); опитва се пак след 15 минути.", e.getMessage());
        }
        // Background jobs after the plan, each at low thread priority.
        weather();
        automaticMinimums();
        sharedProfiles();
    }

    /** Weather fetch - only behind the plan and only outside the backup window. */
    void weather() {
        // Each job checks for a backup again, because the jobs before it may have taken a while.
        if (weather == null || !service.thisTillPlans() || backupRunning()) {
            return;
        }
        Thread current = Thread.currentThread();
        int priority = current.getPriority();
        try {
            // The scheduler's thread serves later rounds too, so its priority is put back in
            // finally.
            current.setPriority(Thread.MIN_PRIORITY);
            ServiceCallToken.asService(() -> weather.runDue(WeatherService.ROUND_BUDGET));
        } catch (RuntimeException e) {
            log.warn("Заявки: времето не се взе ({}); опитва се пак по-късно.", e.getMessage());
        } finally {
            current.setPriority(priority);
        }
    }

    /**
     * Checks whether the calendar was changed at another till; if so, the year is
     * recomputed.
     */
    void calendarFromElsewhere() {
        if (autoMin == null) {
            return;
        }
        try {
            if (autoMin.checkCalendar()) {
                log.info("Заявки: календарът е променен на друга каса - годината се изчислява наново.");
            }
        } catch (RuntimeException e) {
            log.warn("Заявки: промяната на календара от друга каса не се провери ({}).", e.getMessage());
        }
    }

    /** The common statistics sync - only behind the plan, only outside the backup window. */
    void sharedProfiles() {
        if (sharing == null || !service.thisTillPlans()) {
            return;
        }
        Thread current = Thread.currentThread();
        int priority = current.getPriority();
        try {
            // owed() comes first so that nothing owed costs no settle pause.
            if (!sharing.owed() || backupRunning()) {
                return; // nothing owed, or a backup is running
            }
            current.setPriority(Thread.MIN_PRIORITY);
            ServiceCallToken.asService(() -> sharing.runDue(DemandShareService.ROUND_BUDGET));
        } catch (RuntimeException e) {
            log.warn("Заявки: общата статистика не мина ({}); опитва се пак по-късно.", e.getMessage());
        } finally {
            current.setPriority(priority);
        }
    }

    /** Automatic minimums, followed by the day review and the accuracy check. */
    void automaticMinimums() {
        if (autoMin == null || !service.thisTillPlans() || backupRunning()) {
            return;
        }
        Thread current = Thread.currentThread();
        int priority = current.getPriority();
        try {
            current.setPriority(Thread.MIN_PRIORITY);
            ServiceCallToken.asService(() -> autoMin.runDue(AutoMinService.ROUND_BUDGET));
        } catch (RuntimeException e) {
            log.warn("Заявки: автоматичните минимуми не се изчислиха ({}); опитва се пак след 15 минути.", e.getMessage());
        } finally {
            current.setPriority(priority);
        }
        // Outside the try, so these also run when the minimums fail, but not when autoMin is null
        // or the check above found a backup.
        postMortem(); // the day review first, then the accuracy check
        weeklyAccuracy();
    }

    /** Review of the day's plan. */
    void postMortem() {
        if (postMortems == null || !service.thisTillPlans() || backupRunning()) {
            return;
        }
        Thread current = Thread.currentThread();
        int priority = current.getPriority();
        try {
            current.setPriority(Thread.MIN_PRIORITY);
            ServiceCallToken.asService(() -> postMortems.runDue(PostMortemService.ROUND_BUDGET));
        } catch (RuntimeException e) {
            log.warn("Заявки: разборът на деня не мина ({}); опитва се пак след 15 минути.", e.getMessage());
        } finally {
            current.setPriority(priority);
        }
    }

    /** Check of the forecasts' accuracy. */
    void weeklyAccuracy() {
        if (accuracy == null || !service.thisTillPlans() || backupRunning()) {
            return;
        }
        Thread current = Thread.currentThread();
        int priority = current.getPriority();
        try {
            current.setPriority(Thread.MIN_PRIORITY);
            ServiceCallToken.asService(() -> accuracy.runDue(AccuracyService.ROUND_BUDGET));
        } catch (RuntimeException e) {
            log.warn("Заявки: точността на прогнозите не се провери ({}); опитва се пак след 15 минути.", e.getMessage());
        } finally {
            current.setPriority(priority);
        }
    }

    /**
     * Running, or started during the settle pause, both count as "too close".
     * An interrupted pause also counts as running.
     */
    boolean backupRunning() {
        // A quick look first, then a pause and a second look, so a backup that starts during the
        // pause still blocks work.
        if (backup.running()) {
            return true;
        }
        if (settleMillis > 0) {
            try {
                Thread.sleep(settleMillis);
            } catch (InterruptedException e) {
                // With the interrupt flag kept, every later sleep on this thread fails at once
                // while the flag stays set, so the remaining jobs of the round are skipped.
                Thread.currentThread().interrupt();
                return true;
            }
        }
        return backup.running();
    }
}
