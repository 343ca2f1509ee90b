/*
 * Computes per-article automatic stock minimums once a day from a year of sales, writes them to
 * the inventory service in batches, and builds the explanatory profile of one article for the
 * screen. runDue drives the daily work: prepare turns each location's year snapshot into targets,
 * update sums them per article and applies the owner's switches, and the list is written CHUNK
 * items at a time across calls, with progress held in the Run field under the object's monitor.
 * Year snapshots are cached per location in fits and stamped with calendarVersion; calendarChanged
 * bumps the version and queues a background refit on a single low-priority thread, and profile
 * waits briefly for it. setSwitch saves a switch and, when it turns something off, takes automatic
 * minimums out of force at once. The static methods turn an ArticleForecast into the numbers and
 * texts of the profile.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.config.ServiceCallToken;
import bg.market.purchase.domain.AutoMinSwitch;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.AutoMinSwitchRepository;

import jakarta.annotation.PreDestroy;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One Spring service instance holds the daily run, the snapshot cache and the refit thread, so
 * every caller shares them.
 */
@Slf4j
@Service
public class AutoMinService {

  /**
   * Days of history passed to calculator.round for the daily run and for every year snapshot;
   * calls that need only the catalog pass 0 instead.
   */
  static final int HISTORY_DAYS = 365;
  // Колко артикула се пишат в склада наведнъж.
  static final int CHUNK = 200;
  public static final Duration ROUND_BUDGET = Duration.ofSeconds(45);
  // Колко време снимката на годината за един обект остава годна за профила.
  static final Duration FIT_TTL = Duration.ofMinutes(30);
  // Бюджетът на ръчното пускане.
  static final Duration NOW_BUDGET = Duration.ofMinutes(5);
  // Колко дни напред профилът показва празници и правила.
  static final int AHEAD_DAYS = 45;

  public static final String AUTOMATIC = "Заявки (автоматично)";

  // Състоянието на нощното изчисляване между отделните кръгове.
  static final class Run {
    /**
     * The date the list was built for; runDue discards the run when today differs, so a run left
     * unfinished at midnight starts over instead of carrying on with yesterday's numbers.
     */
    final LocalDate day;
    /**
     * Must stay mutable: dropSwitchedOff removes entries past the cursor through a subList view,
     * which is why runDue copies prepare's result into an ArrayList.
     */
    final List<InventoryServiceClient.AutoMinimumUpdate> items;
    // Отпечатъкът на превключвателите, с които е изчислен списъкът.
    String switches;
    /**
     * Index of the first item not yet written; every item before it has already been sent to the
     * inventory service.
     */
    int cursor;
    /**
     * Running totals of the changed and unchanged counts the inventory reports for each batch.
     */
    int written;
    int unchanged;

    Run(LocalDate day, List<InventoryServiceClient.AutoMinimumUpdate> items) {
      this.day = day;
      this.items = items;
    }
  }

  // Снимка на годината за един обект, с версията на календара, по която е изчислена.
  record CachedFit(Instant at, ProposalCalculator.Round round, ProposalCalculator.Snapshot snapshot, long calendar) {}

  // Колко профилът чака фоновото преизчисляване след промяна на календара.
  static final Duration PROFILE_WAIT = Duration.ofSeconds(8);
  // Колко awaitRefit() чака фоновото преизчисляване.
  static final Duration REFIT_WAIT = Duration.ofMinutes(2);

  private final ProposalCalculator calculator;
  private final SupplierScheduleService schedules;
  private final InventoryServiceClient inventory;
  private final AutoMinSwitchRepository switches;
  private final OrderPlanningService planning;
  /**
   * Built once from the injected transaction manager; setSwitch uses it so a switch row is read
   * and then saved or deleted in one transaction.
   */
  private final TransactionTemplate transaction;
  private final YearlyCalendarEffects yearlyEffects;
  /**
   * Null when the shorter constructor is used; setSwitch checks it before noting a change.
   */
  private final ForecastChangeLog changeLog;
  /**
   * Null when the shorter constructor is used; profile then passes no accuracy to the result.
   */
  private final AccuracyService accuracy;

  // Изчисленото за един артикул в един обект.
  record Worked(ArticleForecast forecast, AutoMinimum.Target target, int weeks, String supplierName) {}

  /**
   * Year snapshots per location id; written only through keep, which refuses a snapshot computed
   * under an older calendar version, and read without a lock by profile, yearOfDays and the refit
   * thread.
   */
  private final Map<UUID, CachedFit> fits = new ConcurrentHashMap<>();
  /**
   * Bumped on every calendar change; any CachedFit whose calendar field differs from it is treated
   * as stale.
   */
  private final AtomicLong calendarVersion = new AtomicLong();
  // Една фонова нишка с нисък приоритет преизчислява годината след промяна на календара.
  private final ExecutorService refitter = Executors.newSingleThreadExecutor(work -> {
    Thread thread = new Thread(work, "orders-calendar-refit");
    // Daemon and lowest priority so a pending refit neither keeps the JVM alive nor competes with
    // request threads; stopRefits also shuts the executor down when the bean is destroyed.
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  });
  /**
   * True from submit until the queued task starts; while it is true, further calendar changes
   * queue nothing, since the queued task reads the newest version when it runs.
   */
  private final AtomicBoolean refitQueued = new AtomicBoolean();
  /**
   * The most recently submitted refit; both awaitRefit methods check it to know whether waiting
   * can still help.
   */
  private volatile Future<?> refitting;
  /**
   * Makes the version bump together with yearlyEffects.forgetRules atomic against keep's
   * check-then-put, so a snapshot of an old version cannot be stored after the bump.
   */
  private final Object calendarLock = new Object();
  // Будят се чакащите профили всеки път, когато се запази нова снимка.
  private final Object refitProgress = new Object();
  // Последният питан обект - преизчислява се пръв.
  private volatile UUID lastAsked;
  // Последният видян отпечатък на календара и времето.
  private volatile String calendarSeen;
  /**
   * Optional bean; without it calendarNow returns null and checkCalendar never reports a change.
   */
  private CalendarService calendarSource;
  /**
   * Replaceable through setProfileWait; bounds how long profile blocks in awaitRefit.
   */
  private Duration profileWait = AutoMinService.PROFILE_WAIT;
  /**
   * Replaceable through setClock; every date and instant in this class comes from it, while
   * elapsed times use System.nanoTime.
   */
  private Clock clock = Clock.systemDefaultZone();

  /**
   * Day of the last finished run; volatile, whereas settingsAsked and run are only touched under
   * the object's monitor.
   */
  private volatile LocalDate doneOn;
  /**
   * False until the first runDue has loaded the stored computed-on day from the settings, so a
   * restart does not redo a run already finished today.
   */
  private boolean settingsAsked;
  private Run run;
  /**
   * Set by calendarChanged for a HISTORY event and consumed by the next runDue, which then drops
   * today's progress and recomputes.
   */
  private volatile boolean historyChanged;
  private volatile WeatherService weatherSource;

  public static final String RULE = "RULE";
  /**
   * aheadText names the season only when its factor differs from 1 by at least this; a factor of
   * 1.04 is left out, one of 1.06 is named.
   */
  static final double SEASON_SAID = 0.05;
  /**
   * Observed days an article needs, together with an own season or own holiday effect, to reach
   * tier 4 in tier().
   */
  static final int YEAR_TIER_DAYS = 626;

  /**
   * Leaves the change log and the accuracy service null; the code that uses them checks for null
   * and skips them.
   */
  public AutoMinService(ProposalCalculator calculator, SupplierScheduleService schedules,
      InventoryServiceClient inventory, AutoMinSwitchRepository switches,
      OrderPlanningService planning, PlatformTransactionManager transactionManager,
      YearlyCalendarEffects yearlyEffects) {
    this(calculator, schedules, inventory, switches, planning, transactionManager, yearlyEffects,
        null, null);
  }

  /**
   * The constructor Spring uses; the transaction manager is wrapped in a TransactionTemplate here
   * once.
   */
  @Autowired
  public AutoMinService(ProposalCalculator calculator, SupplierScheduleService schedules,
      InventoryServiceClient inventory, AutoMinSwitchRepository switches,
      OrderPlanningService planning, PlatformTransactionManager transactionManager,
      YearlyCalendarEffects yearlyEffects, ForecastChangeLog changeLog, AccuracyService accuracy) {
    this.calculator = calculator;
    this.schedules = schedules;
    this.inventory = inventory;
    this.switches = switches;
    this.planning = planning;
    this.transaction = new TransactionTemplate(transactionManager);
    this.yearlyEffects = yearlyEffects;
    this.changeLog = changeLog;
    this.accuracy = accuracy;
  }

  /**
   * Package-private hook for replacing the clock.
   */
  void setClock(Clock clock) {
    this.clock = clock;
  }

  void setProfileWait(Duration profileWait) {
    this.profileWait = profileWait;
  }

  /**
   * Optional beans: when absent the fields stay null and the calendar fingerprint is unavailable
   * or carries no weather part.
   */
  @Autowired(required = false)
  public void setCalendarSource(CalendarService calendarSource) {
    this.calendarSource = calendarSource;
  }

  @Autowired(required = false)
  public void setWeatherSource(WeatherService weatherSource) {
    this.weatherSource = weatherSource;
  }

  /**
   * Изчислява и записва автоматичните минимуми веднъж на ден, на части, докато не изтече бюджетът.
   * Връща null, ако тази каса не подготвя заявки или днешното изчисляване вече е готово.
   */
  public synchronized ForecastDtos.AutoMinRun runDue(Duration budget) {
    // Only the till that plans orders computes minimums; any other till gets null, the same answer
    // as a finished day.
    if (!planning.thisTillPlans()) {
      return null;
    }
    LocalDate today = LocalDate.now(clock);

    // An imported history restarts today's work: settingsAsked is set so the stored computed-on
    // day is not reloaded, and clearing doneOn and run makes the day count as not done.
    if (historyChanged) {
      // Внесена история - днешното изчисляване започва отначало.
      historyChanged = false;
      settingsAsked = true;
      doneOn = null;
      run = null;
    }
    // Loads the stored day once after start, and only if nothing has set doneOn yet.
    if (!settingsAsked) {
      settingsAsked = true;
      if (doneOn == null)
        doneOn = planning.currentSettings().getAutoMinComputedOn();
    }
    // Already finished today: every later call returns null until the date changes.
    if (today.equals(doneOn)) {
      return null;
    }

    // The clock starts before prepare, so on a call that builds the run the budget also covers the
    // preparing time.
    long started = System.nanoTime();
    // The switches print is taken before prepare reads the switches itself, so a switch changed
    // while prepare runs still shows up as a difference in dropSwitchedOff.
    if (run == null || !run.day.equals(today)) {
      String switchesBefore = switchesPrint(switches.findAll());
      run = new Run(today, new ArrayList<>(prepare(today)));
      run.switches = switchesBefore;
      log.info("Заявки: годината на {} артикула е обработена за {} s.", run.items.size(),
          (System.nanoTime() - started) / 1_000_000_000L);
    }

    // At least one batch is written per call even when prepare used up the budget, so each call
    // makes progress; after that a new batch starts only while elapsed time is under the budget.
    // With 450 items and a CHUNK of 200, a call with time to spare writes 0-200, 200-400 and
    // 400-450.
    boolean first = true;
    while (run.cursor < run.items.size() && (first || System.nanoTime() - started < budget.toNanos())) {
      first = false;
      // Checked before every batch, so a switch changed during a long run affects the items not
      // yet written.
      dropSwitchedOff(run);
      if (run.cursor >= run.items.size()) {
        break;
      }
      int end = Math.min(run.items.size(), run.cursor + CHUNK);
      // The batch is copied out of the subList view, so later removals from run.items cannot
      // change what was handed to the client.
      InventoryServiceClient.AutoMinimumWritten written = inventory.writeAutoMinimums(
          new InventoryServiceClient.AutoMinimumBatch(new ArrayList<>(run.items.subList(run.cursor, end))));
      // A null answer adds nothing to the counts, but the cursor still moves past the batch.
      if (written != null) {
        run.written += written.changed();
        run.unchanged += written.unchanged();
      }
      run.cursor = end;
    }

    boolean finished = run.cursor >= run.items.size();
    ForecastDtos.AutoMinRun result =
        new ForecastDtos.AutoMinRun(run.items.size(), run.written, run.unchanged, finished, today);
    // Only a finished run records the day, both in doneOn and in the settings through
    // markAutoMinComputed, which later calls and a restart check.
    if (finished) {
      log.info("Заявки: автоматичните минимуми са изчислени за {} артикула ({} променени).",
          run.items.size(), run.written);
      doneOn = today;
      run = null;
      planning.markAutoMinComputed(today);
    }
    return result;
  }

  /**
   * Ако превключвателите са се променили, докато изчисляването тече, маха от незаписаните
   * артикулите, чийто автоматичен минимум вече не е в сила.
   */
  void dropSwitchedOff(Run run) {
    // The switches are read once per batch; when their print matches the one the run was built or
    // last checked with, nothing else is done.
    List<AutoMinSwitch> now = switches.findAll();
    String print = switchesPrint(now);
    if (print.equals(run.switches)) {
      return;
    }
    // The new print is stored first, so the same change is not rechecked on the next batch.
    run.switches = print;
    Map<UUID, ProductServiceClient.CatalogView> catalog;
    // Only the catalog is needed, for the article groups; if it cannot be read, catalog stays null
    // and stillInForce then treats every active item as no longer in force, so those items are
    // dropped rather than written.
    try {
      catalog = calculator.round(0).catalog();
    } catch (RuntimeException e) {
      catalog = null;
    }
    Map<UUID, ProductServiceClient.CatalogView> articles = catalog;

    // removeIf through this subList view removes from run.items itself and only past the cursor,
    // so written items and the cursor stay valid; only active items are tested.
    List<InventoryServiceClient.AutoMinimumUpdate> left = run.items.subList(run.cursor, run.items.size());
    int before = left.size();
    left.removeIf(item -> item.active() && !stillInForce(item, articles, now));

    if (left.size() < before) {
      log.info("Заявки: превключвателите се промениха по време на нощта - {} артикула не се записват в сила до следващата нощ.", before - left.size());
    }
  }

  /**
   * An active item stays only when its resolved switch is on and carries the same moment the item
   * was computed with, so switching off and on again during the run also drops the item.
   */
  private static boolean stillInForce(InventoryServiceClient.AutoMinimumUpdate item,
      Map<UUID, ProductServiceClient.CatalogView> catalog, List<AutoMinSwitch> switchRows) {
    if (catalog == null) {
      return false;
    }
    ProductServiceClient.CatalogView article = catalog.get(item.articleId());
    AutoMinimum.Resolved switchState =
        AutoMinimum.resolve(item.articleId(), article == null ? null : article.firstGroup(), switchRows);
    return switchState.enabled() && sameMoment(switchState.since(), item.switchedAt());
  }

  /** Отпечатък на превключвателите: сменя се при всяко включване, изключване или ново записване. */
  static String switchesPrint(List<AutoMinSwitch> switchRows) {
    // Each row contributes id, enabled flag and update time truncated to microseconds, as
    // sameMoment does; sorting makes the print independent of the order findAll returns rows in.
    List<String> parts = new ArrayList<>();
    for (AutoMinSwitch row : switchRows) {
      parts.add(row.getId() + "|" + row.isEnabled() + "|" + (row.getUpdatedAt() == null ? "" : row.getUpdatedAt().truncatedTo(ChronoUnit.MICROS)));
    }
    Collections.sort(parts);
    return String.join(";", parts);
  }

  /** Ръчното пускане: изчислява минимумите наново, дори днес вече да са изчислени. */
  public ForecastDtos.AutoMinRun runNow() {
    // Checked before any state is cleared, so a call on a non-planning till leaves the day's
    // progress untouched.
    if (!planning.thisTillPlans()) {
      throw new IllegalStateException("Минимумите се изчисляват на касата, която подготвя заявките (Настройки).");
    }
    // Cleared under the same monitor runDue holds; with settingsAsked true, runDue will not reload
    // the stored day and starts a fresh run.
    synchronized (this) {
      doneOn = null;
      settingsAsked = true;
      run = null;
    }
    // With the NOW_BUDGET budget most or all batches are written in this one call; the result's
    // finished flag tells whether they all were.
    return runDue(NOW_BUDGET);
  }

  /** Изчисленията за всички артикули във всички обекти, готови за писане. */
  List<InventoryServiceClient.AutoMinimumUpdate> prepare(LocalDate today) {
    // The version is read before any data, so snapshots kept below carry the version the data was
    // read under; if the calendar changes meanwhile, keep refuses them.
    long calendar = calendarVersion.get();
    // Records the current fingerprint as seen, so checkCalendar does not report a change this
    // computation already includes.
    rememberCalendar();
    ProposalCalculator.Round round = calculator.round(HISTORY_DAYS);
    Map<UUID, ProductServiceClient.CatalogView> catalog = round.catalog();
    Map<UUID, UUID> mainSuppliers = round.mainSuppliers();

    // Stored records keyed by article id; update uses them to step from the effective values and
    // to detect a rerun of today.
    Map<UUID, InventoryServiceClient.AutoMinimumView> current = new HashMap<>();
    for (InventoryServiceClient.AutoMinimumView view : inventory.autoMinimums()) {
      current.put(view.articleId(), view);
    }
    List<AutoMinSwitch> switchRows = switches.findAll();

    // rows may be null, in which case no timetable is built and every article falls back to the
    // no-schedule deliveries.
    SupplierScheduleService.Rows rows = schedules.rows();
    Map<UUID, SupplierScheduleService.Supplier> suppliers = new HashMap<>();
    for (SupplierScheduleService.Supplier supplier : schedules.suppliers()) {
      suppliers.put(supplier.id(), supplier);
    }
    double csl = planning.currentSettings().getServiceLevel().doubleValue();

    // One timetable per supplier for the whole run, built on first use.
    Map<UUID, SupplierScheduleService.Timetable> timetables = new HashMap<>();
    // Insertion order keeps articles in the order they were first met; each list holds one Worked
    // per location that has a forecast for the article.
    Map<UUID, List<Worked>> perArticle = new LinkedHashMap<>();
    Instant now = Instant.now(clock);
    for (UUID location : locations()) {
      ProposalCalculator.Snapshot snapshot = round.snapshot(location);
      // Each location's snapshot is also cached for profiles, so the daily run refreshes fits as a
      // side effect.
      keep(location, new CachedFit(now, round, snapshot, calendar));
      for (Map.Entry<UUID, ArticleForecast> entry : snapshot.forecasts().entrySet()) {
        ProductServiceClient.CatalogView article = catalog.get(entry.getKey());
        // Articles missing from the catalog and composite articles get no minimum at all.
        if (article == null || article.composite()) {
          continue;
        }
        // An article with no main supplier, or one not among the known suppliers, gets a null
        // supplier and so no timetable.
        SupplierScheduleService.Supplier supplier = suppliers.get(mainSuppliers.get(entry.getKey()));
        SupplierScheduleService.Timetable timetable = supplier == null || rows == null ? null
            : timetables.computeIfAbsent(supplier.id(), id -> rows.timetable(supplier));
        AutoMinimum.Deliveries deliveries = timetable == null
            ? AutoMinimum.deliveries(today, null, 1, 0)   // без график на доставчика
            : timetable.deliveries(today);
        AutoMinimum.Target target = AutoMinimum.target(entry.getValue(), today, deliveries, csl);
        InventoryServiceClient.ArticleDemandView days = snapshot.byArticle.get(entry.getKey());
        // Weeks of data are 0 when the snapshot has no demand view for the article.
        int weeks = days == null ? 0 : AutoMinimum.weeksOfData(days.firstSeen(), snapshot.ownFrom, today);
        perArticle.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
            .add(new Worked(entry.getValue(), target, weeks, supplier == null ? null : supplier.name()));
      }
    }

    List<InventoryServiceClient.AutoMinimumUpdate> items = new ArrayList<>();
    int left = 0;
    // One update per article; a null from update means the owner switched it off these days and
    // the stored record is left alone.
    for (Map.Entry<UUID, List<Worked>> entry : perArticle.entrySet()) {
      InventoryServiceClient.AutoMinimumUpdate item = update(entry.getKey(), entry.getValue(), catalog.get(entry.getKey()),
          current.get(entry.getKey()), switchRows, csl, today, round);
      if (item == null) {
        left++;
      } else {
        items.add(item);
      }
    }
    if (left > 0) {
      log.info("Заявки: {} артикула, изключени от собственика тези дни, са оставени както са до следващата нощ.", left);
    }
    return items;
  }

  /**
   * Записът за един артикул: сбор от целите във всички обекти. Връща null, ако собственикът
   * го е изключил тези дни и записът трябва да остане както е.
   */
  InventoryServiceClient.AutoMinimumUpdate update(UUID articleId, List<Worked> worked,
      ProductServiceClient.CatalogView article, InventoryServiceClient.AutoMinimumView current,
      List<AutoMinSwitch> switchRows, double csl, LocalDate today,
      ProposalCalculator.Round round) {
    // Обяснението се прави по обекта с най-големи продажби.
    Worked primary = worked.get(0);
    // Minimums, maximums and the lead and total means are summed over locations, while weeks and
    // observed days take the largest location. Example: a min of 3 in one location and 5 in
    // another give 8.
    BigDecimal min = BigDecimal.ZERO;
    BigDecimal max = BigDecimal.ZERO;
    double lead = 0;
    double total = 0;
    int weeks = 0;
    int observed = 0;
    for (Worked w : worked) {
      min = min.add(w.target().min());
      max = max.add(w.target().max());
      lead += w.target().leadMean();
      total += w.target().totalMean();
      weeks = Math.max(weeks, w.weeks());
      observed = Math.max(observed, w.forecast().observedDays());
      // The primary is the location with the highest level; on a tie the earlier one is kept. The
      // list must not be empty, since get(0) is taken first.
      if (w.forecast().level() > primary.forecast().level()) {
        primary = w;
      }
    }
    // Quantities are the sums; the dates and delivery fields are those of the primary location.
    AutoMinimum.Target target = new AutoMinimum.Target(min, max, lead, total,
        primary.target().today(), primary.target().delivery(), primary.target().next(),
        primary.target().scheduled());
    boolean eligible = AutoMinimum.eligible(weeks, observed);

    // article must not be null; prepare only calls update for articles found in the catalog.
    AutoMinimum.Resolved switchState = AutoMinimum.resolve(articleId, article.firstGroup(), switchRows);
    AutoMinimum.Decision decision = AutoMinimum.decide(switchState, eligible,
        current == null ? null : current.manualOverAutoAt());
    // Returning null makes prepare skip the write, so the owner's recent manual switch-off
    // survives this run.
    if (decision.active() && switchedOffTheseDays(current, decision, today)) {
      return null;
    }

    // Днес вече стъпилият минимум не се стъпва втори път.
    BigDecimal appliedMin = null;
    BigDecimal appliedMax = null;
    if (decision.active()) {
      // A stored record that is active, computed today, has an applied min and carries the same
      // switch moment means today was already run (runNow or a history import); its applied values
      // are kept, so a rerun cannot move them a second step.
      boolean steppedToday = current != null && current.active()
          && today.equals(current.computedOn()) && current.appliedMin() != null
          && sameMoment(current.switchedAt(), decision.switchedAt());
      if (steppedToday) {
        appliedMin = current.appliedMin();
        appliedMax = current.appliedMax();
      } else {
        BigDecimal pack = null;
        // Weighted articles get no pack size.
        var foundPack = article.weighted() ? null : round.pack(articleId);
        if (foundPack != null) {
          pack = foundPack.size();
        }
        // Applied values are stepped from the current effective values toward the new targets by
        // AutoMinimum.step.
        appliedMin = AutoMinimum.step(current == null ? null : current.effectiveMin(), target.min(), pack, article.weighted());
        appliedMax = AutoMinimum.step(current == null ? null : current.effectiveMax(), target.max(), pack, article.weighted());
        // If stepping left the max below the min, the max is raised to the min: a min of 12 and
        // max of 10 become 12 and 12.
        if (appliedMax != null && appliedMin != null && appliedMax.compareTo(appliedMin) < 0) {
          appliedMax = appliedMin;
        }
      }
    }

    String reason = AutoMinimum.reason(primary.forecast(), target, article.unitText(), csl,
        primary.supplierName(), decision, weeks, observed, appliedMin);
    // The explanation is written for the primary location; this note says the numbers are sums.
    if (worked.size() > 1) {
      reason = reason + " (Сбор от " + worked.size() + " обекта.)";
    }

    // Targets are written even when the decision is inactive; the applied values are then null.
    return new InventoryServiceClient.AutoMinimumUpdate(articleId, target.min(), target.max(),
        weeks, eligible, decision.active(), decision.switchedAt(), appliedMin, appliedMax,
        primary.forecast().model(), reason, today, null);
  }

  /**
   * Дали собственикът е изключил автоматичния минимум ръчно вчера или днес, без превключвателят
   * да е включван наново след това.
   */
  boolean switchedOffTheseDays(InventoryServiceClient.AutoMinimumView current,
      AutoMinimum.Decision decision, LocalDate today) {
    // All must hold: the stored record is inactive, has a computed day no earlier than yesterday
    // and a reason the hand switch-off check recognises, and the switch moment is absent or no
    // later than the start of that day in the clock's zone. Example: computed on the 10th, today
    // the 11th, switch turned on at 09:00 on the 10th; that is after midnight of the 10th, so the
    // article is not held back.
    return current != null && !current.active() && current.computedOn() != null
        && AutoMinimum.switchedOffByHand(current.reason())
        && !current.computedOn().isBefore(today.minusDays(1))
        && (decision.switchedAt() == null
            || !decision.switchedAt().isAfter(current.computedOn().atStartOfDay(clock.getZone()).toInstant()));
  }

  // Сравнява до микросекунда, колкото пази базата.
  private static boolean sameMoment(Instant a, Instant b) {
    // Two nulls are equal; a null and a value are not.
    return Objects.equals(a == null ? null : a.truncatedTo(ChronoUnit.MICROS),
        b == null ? null : b.truncatedTo(ChronoUnit.MICROS));
  }

  private Set<UUID> locations() {
    // Insertion order puts the default location first; a location served by several suppliers
    // appears once.
    Set<UUID> locations = new LinkedHashSet<>();
    locations.add(OrderPlanningService.DEFAULT_LOCATION);
    for (Set<UUID> set : schedules.supplierLocations(OrderPlanningService.LOCATION_DAYS, OrderPlanningService.DEFAULT_LOCATION).values()) {
      locations.addAll(set);
    }
    return locations;
  }

  public ForecastDtos.AutoMinOverview overview() {
    // Called outside a save, so read failures are rethrown.
    return overview(null, false);
  }

  private ForecastDtos.AutoMinOverview overview(Integer takenOutOfForce, boolean saved) {
    Map<UUID, ProductServiceClient.CatalogView> catalog;
    List<InventoryServiceClient.AutoMinimumView> views;
    try {
      catalog = calculator.round(0).catalog();
      views = inventory.autoMinimums();
    } catch (RuntimeException e) {
      // After a saved switch, a failed read is logged and an empty list is shown, so the save
      // itself is not reported as failed.
      if (!saved) {
        throw e;
      }
      log.warn("Заявки: превключвателят е записан, но минимумите не се прочетоха ({}).", e.getMessage());
      catalog = Map.of();
      views = List.of();
    }
    List<AutoMinSwitch> switchRows = switches.findAll();

    List<ForecastDtos.AutoMinRow> rows = new ArrayList<>();
    LocalDate last = planning.currentSettings().getAutoMinComputedOn();
    int inForce = 0;
    int shadow = 0;
    for (InventoryServiceClient.AutoMinimumView view : views) {
      ProductServiceClient.CatalogView article = catalog.get(view.articleId());
      // Records whose article is not in the catalog are left off the screen.
      if (article == null) {
        continue;
      }
      ForecastDtos.AutoMinRow row = row(view, article, switchRows);
      rows.add(row);
      // The last computed day is the latest of the stored setting and every record's computedOn.
      if (view.computedOn() != null && (last == null || view.computedOn().isAfter(last))) {
        last = view.computedOn();
      }
      // Rows shown as AUTO are counted as in force; other rows with a shadow min count as shadow.
      if ("AUTO".equals(row.state())) {
        inForce++;
      } else if (row.shadowMin() != null) {
        shadow++;
      }
    }
    // Sorted by name ignoring case, with a null name sorting as empty.
    rows.sort(Comparator.comparing(r -> r.name() == null ? "" : r.name(), String.CASE_INSENSITIVE_ORDER));

    List<ForecastDtos.Switch> switchViews = new ArrayList<>();
    // Stays false when there is no ALL switch row; with several ALL rows the last one read wins.
    boolean allOn = false;
    for (AutoMinSwitch sw : switchRows) {
      if ("ALL".equals(sw.getScope())) {
        allOn = sw.isEnabled();
      }
      switchViews.add(switchView(sw, catalog));
    }
    // Switches are ordered by scope, then by label ignoring case.
    switchViews.sort(Comparator.comparing(ForecastDtos.Switch::scope)
        .thenComparing(ForecastDtos.Switch::label, String.CASE_INSENSITIVE_ORDER));

    return new ForecastDtos.AutoMinOverview(rows, switchViews, allOn, AutoMinimum.MIN_WEEKS,
        last, planning.thisTillPlans(), inForce, shadow, takenOutOfForce);
  }

  /** Състоянието на един артикул за екрана. */
  static ForecastDtos.AutoMinRow row(InventoryServiceClient.AutoMinimumView view,
      ProductServiceClient.CatalogView article, List<AutoMinSwitch> switchRows) {
    // The row's state comes from what the stored record says first and from the switches only
    // after that.
    AutoMinimum.Resolved sw = AutoMinimum.resolve(view.articleId(), article.firstGroup(), switchRows);
    AutoMinimum.Decision decision = AutoMinimum.decide(sw, view.eligible(), view.manualOverAutoAt());
    String state;
    String text;
    // A record in AUTO mode is shown as AUTO even when the switches now say otherwise; the text
    // then says it waits for the write.
    if ("AUTO".equals(view.mode())) {
      state = "AUTO";
      text = decision.active() ? AutoMinimum.stateText(state)
          : "Авто (изключен - изчаква записа)";
    } else if (view.shadowMin() == null) {
      state = "NONE";
      text = AutoMinimum.stateText(state);
    } else if ("AUTO".equals(decision.state())) {
      state = "SHADOW_OFF";
      text = "Авто от следващото изчисляване";
    } else {
      state = decision.state();
      text = AutoMinimum.stateText(state);
    }
    return new ForecastDtos.AutoMinRow(view.articleId(), article.fullName(), article.firstGroup(),
        article.unitText(), view.manualMin(), view.manualMax(), view.effectiveMin(),
        view.effectiveMax(), view.mode(), view.shadowMin(), view.shadowMax(),
        view.weeksOfData(), view.eligible(), view.active(), state, text,
        sw.scope(), sw.enabled(), view.model(), view.reason(), view.computedOn());
  }

  private static ForecastDtos.Switch switchView(AutoMinSwitch sw,
      Map<UUID, ProductServiceClient.CatalogView> catalog) {
    String label;
    // ALL and GROUP are labelled from the scope; any other scope is treated as an article key.
    if ("ALL".equals(sw.getScope())) {
      label = "всички артикули";
    } else if ("GROUP".equals(sw.getScope())) {
      label = "група „" + sw.getScopeKey() + "“";
    } else {
      ProductServiceClient.CatalogView article = null;
      // A key that is not a UUID, or an article missing from the catalog, is shown as the raw key.
      try {
        article = catalog.get(UUID.fromString(sw.getScopeKey()));
      } catch (IllegalArgumentException ignored) {
      }
      label = article == null ? sw.getScopeKey() : article.fullName();
    }
    return new ForecastDtos.Switch(sw.getScope(), sw.getScopeKey(), sw.isEnabled(), label,
        sw.getUpdatedBy(), sw.getUpdatedAt());
  }

  /**
   * Записва превключвател за всички артикули, група или артикул; enabled == null го маха.
   * При изключване изважда от сила автоматичните минимуми веднага.
   */
  public ForecastDtos.AutoMinOverview setSwitch(ForecastDtos.SwitchUpdate update, String by) {
    if (update == null || update.scope() == null) {
      throw new IllegalArgumentException("Посочи за какво е: всички, група или артикул.");
    }
    // Scope is matched after trimming and upper-casing, so "group" and " Group " both work.
    String scope = update.scope().trim().toUpperCase();
    String key = switch (scope) {
      case "ALL" -> "*";
      case "GROUP" -> {
        if (update.key() == null || update.key().isBlank()) {
          throw new IllegalArgumentException("Посочи групата.");
        }
        // The typed group is matched to the catalog's spelling; a failing catalog read propagates
        // here, before anything is saved.
        yield groupKey(update.key(), calculator.round(0).catalog().values());
      }
      case "ARTICLE" -> {
        try {
          // Parsing and printing back normalises the article key, so the same article always
          // yields the same switch id.
          yield UUID.fromString(update.key() == null ? "" : update.key().trim()).toString();
        } catch (IllegalArgumentException e) {
          throw new IllegalArgumentException("Посочи артикула.");
        }
      }
      default -> throw new IllegalArgumentException("За какво: ALL, GROUP или ARTICLE.");
    };
    // One switch row per scope and key; saving the same scope again updates that row.
    UUID id = AutoMinSwitch.idFor(scope, key);
    // A null enabled deletes the row so the wider switch decides; otherwise the row is created or
    // updated with who and when, and the new update time changes the print that dropSwitchedOff
    // compares.
    transaction.executeWithoutResult(status -> {
      if (update.enabled() == null) {
        switches.findById(id).ifPresent(switches::delete);
        return;
      }
      AutoMinSwitch row = switches.findById(id).orElseGet(() ->
          AutoMinSwitch.builder().id(id).scope(scope).scopeKey(key).build());
      row.setEnabled(update.enabled());
      row.setUpdatedBy(by);
      row.setUpdatedAt(Instant.now(clock));
      switches.save(row);
    });
    Integer takenOutOfForce = null;
    // Turning off or removing a switch can turn articles off, so their automatic minimums are
    // taken out of force now; turning on waits for the next computation.
    if (update.enabled() == null || !update.enabled()) {
      takenOutOfForce = takeOutOfForce(by);
    }
    if (changeLog != null) {
      String what = "ALL".equals(scope) ? "всички артикули"
          : "GROUP".equals(scope) ? "група „" + key + "“"
          : "артикул " + switchView(AutoMinSwitch.builder().scope(scope).scopeKey(key).build(),
              catalogOrNone()).label();
      String how = update.enabled() == null ? "махнат - решава по-широкият"
          : update.enabled() ? "включен" : "изключен";
      // Safe to parse again, since an ARTICLE key was produced from a UUID above.
      UUID articleId = "ARTICLE".equals(scope) ? UUID.fromString(key) : null;
      changeLog.note("SWITCH", scope + "|" + key, articleId,
          "Авто минимум за " + what + ": " + how + '.', by);
    }
    // saved is true so a failed read after the save still returns an overview.
    return overview(takenOutOfForce, true);
  }

  private Map<UUID, ProductServiceClient.CatalogView> catalogOrNone() {
    // Used only for labels, so any read failure becomes an empty map.
    try {
      return calculator.round(0).catalog();
    } catch (RuntimeException e) {
      return Map.of();
    }
  }

  /**
   * Изважда от сила автоматичните минимуми, които превключвателите вече изключват. Връща броя
   * им или -1, ако складът не отговори - тогава изключването влиза в сила при следващото изчисляване.
   */
  int takeOutOfForce(String by) {
    List<AutoMinSwitch> switchRows = switches.findAll();
    LocalDate today = LocalDate.now(clock);
    List<InventoryServiceClient.AutoMinimumUpdate> items = new ArrayList<>();
    List<InventoryServiceClient.AutoMinimumView> views;
    Map<UUID, ProductServiceClient.CatalogView> catalog;
    // Both reads happen before any write; if either fails, -1 is returned and the switch-off takes
    // effect at the next computation.
    try {
      views = inventory.autoMinimums();
      catalog = calculator.round(0).catalog();
    } catch (RuntimeException e) {
      log.warn("Заявки: минимумите не се прочетоха ({}) - изключването влиза в сила при следващото изчисляване.", e.getMessage());
      return -1;
    }
    for (InventoryServiceClient.AutoMinimumView view : views) {
      // Only records currently in force can be taken out of force.
      if (!view.active()) {
        continue;
      }
      ProductServiceClient.CatalogView article = catalog.get(view.articleId());
      AutoMinimum.Resolved sw = AutoMinimum.resolve(view.articleId(),
          article == null ? null : article.firstGroup(), switchRows);
      AutoMinimum.Decision decision = AutoMinimum.decide(sw, view.eligible(), view.manualOverAutoAt());
      // Only records whose decision is inactive with state SHADOW_OFF are written; every other
      // state is left for the next computation.
      if (decision.active() || !"SHADOW_OFF".equals(decision.state())) {
        continue;
      }
      // The shadow values stay as targets while the record becomes inactive, with no switch moment
      // or applied values and a switched-off reason naming who did it and today's date.
      items.add(new InventoryServiceClient.AutoMinimumUpdate(view.articleId(), view.shadowMin(), view.shadowMax(),
          view.weeksOfData(), view.eligible(), false, null, null, null, view.model(),
          AutoMinimum.switchedOffReason(view.reason(), by, today), today, by));
    }
    // Nothing to take out of force gives 0, distinct from -1 for a failure.
    if (items.isEmpty()) {
      return 0;
    }
    try {
      // Written in CHUNK-sized batches, as runDue does; if a later batch fails, -1 is returned
      // while batches already sent stay written.
      for (int from = 0; from < items.size(); from += CHUNK) {
        inventory.writeAutoMinimums(new InventoryServiceClient.AutoMinimumBatch(
            new ArrayList<>(items.subList(from, Math.min(items.size(), from + CHUNK)))));
      }
    } catch (RuntimeException e) {
      log.warn("Заявки: изключването на автоматичния минимум за {} артикула не се записа в склада ({}) - влиза в сила при следващото изчисляване.", items.size(), e.getMessage());
      return -1;
    }
    log.info("Заявки: автоматичният минимум е изключен от {} за {} артикула - в сила е ръчният.", by, items.size());
    return items.size();
  }

  /** Името на групата, както е в каталога, без значение от малки и големи букви. */
  static String groupKey(String typed, Collection<ProductServiceClient.CatalogView> catalog) {
    // Returns the first catalog spelling that matches ignoring case, else the trimmed text; "
    // drinks " against a catalog group "Drinks" yields "Drinks".
    String key = typed.trim();
    for (ProductServiceClient.CatalogView article : catalog) {
      if (article.groupNames() == null) {
        continue;
      }
      for (String group : article.groupNames()) {
        if (group != null && group.equalsIgnoreCase(key)) {
          return group;
        }
      }
    }
    return key;
  }

  /**
   * Профилът на един артикул в един обект. Снимката на годината се пази за обекта и се
   * изчислява наново, когато остарее или календарът се промени.
   */
  public ForecastDtos.Profile profile(UUID articleId, UUID locationId) {
    // A null location means the default location.
    UUID where = locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
    // Recorded so a background refit starts with the location last opened.
    lastAsked = where;
    CachedFit fit = fits.get(where);
    // A snapshot of an older calendar: wait up to profileWait for the background refit to store
    // one for this location.
    if (fit != null && fit.calendar() != calendarVersion.get()) {
      // Календарът е променен - изчаква се фоновото преизчисляване.
      fit = awaitRefit(where);
    }
    Instant now = Instant.now(clock);
    boolean fresh = false;
    // Still missing, older than FIT_TTL, or of an old calendar because the wait ran out: computed
    // and kept here. A snapshot taken at 10:00 is reused until 10:30.
    if (fit == null
        || fit.at().plus(FIT_TTL).isBefore(now)
        || fit.calendar() != calendarVersion.get()) {
      fit = refit(where, now);
      fresh = true;
    }
    // A cached snapshot lacking the article or its catalog entry is recomputed once; a snapshot
    // just computed is not recomputed again.
    if (!fresh && (fit.snapshot().forecasts().get(articleId) == null
        || fit.round().catalog().get(articleId) == null)) {
      // Артикулът може да е нов след последната снимка.
      fit = refit(where, now);
    }
    ArticleForecast forecast = fit.snapshot().forecasts().get(articleId);
    ProductServiceClient.CatalogView article = fit.round().catalog().get(articleId);
    // No forecast or catalog entry even after recomputing means the article has nothing to show at
    // this location.
    if (forecast == null || article == null) {
      throw new NoSuchElementException(
          "Артикулът няма продажби или наличност в този обект за последната година.");
    }
    List<AutoMinSwitch> switchRows = switches.findAll();
    ForecastDtos.AutoMinRow autoMin = null;
    // The first stored record for the article gives the automatic-minimum row; autoMin stays null
    // when there is none.
    for (InventoryServiceClient.AutoMinimumView view : inventory.autoMinimums()) {
      if (view.articleId().equals(articleId)) {
        autoMin = row(view, article, switchRows);
        break;
      }
    }
    List<ForecastDtos.Change> changes = new ArrayList<>();
    for (InventoryServiceClient.MinChangeView change : inventory.minChanges(articleId)) {
      changes.add(new ForecastDtos.Change(change.changedAt(), change.kind(),
          change.oldMin(), change.oldMax(), change.newMin(), change.newMax(),
          change.changedBy(), change.note()));
    }
    ForecastDtos.Accuracy accuracyOf = accuracy == null ? null
        : accuracy.of(articleId, where, article);
    ProposalCalculator.Snapshot snapshot = fit.snapshot();
    // Without imported history the snapshot's length is shown; with it, only the own days from
    // ownFrom through to, inclusive and never below 0. ownFrom 1 March and to 30 March give 30.
    int historyDays = snapshot.imports == null
        ? snapshot.length()
        : (int) Math.max(0, ChronoUnit.DAYS.between(snapshot.ownFrom, snapshot.to) + 1);
    LocalDate today = LocalDate.now(clock);
    return profile(forecast, article, where, historyDays, today, autoMin, changes, accuracyOf,
        learningProfile(forecast, articleId, where, today));
  }

  /**
   * Looked up on each call through the provider, so a missing service just leaves the learning
   * card out.
   */
  private ObjectProvider<PostMortemService> postMortems;

  @Autowired(required = false)
  public void setPostMortems(ObjectProvider<PostMortemService> postMortems) {
    this.postMortems = postMortems;
  }

  /** Картата „Учене от грешките“; null, ако я няма или не се направи. */
  ForecastDtos.LearningProfile learningProfile(ArticleForecast forecast, UUID articleId, UUID where,
      LocalDate today) {
    // Any failure building the card is logged and gives null, so the rest of the profile is still
    // returned.
    PostMortemService service = postMortems == null ? null : postMortems.getIfAvailable();
    if (service == null) {
      return null;
    }
    try {
      return service.learningProfile(forecast, articleId, where, today);
    } catch (RuntimeException e) {
      log.warn("Заявки: картата „Учене от грешките“ не се направи за {} ({}).",
          articleId, e.getMessage());
      return null;
    }
  }

  /**
   * With fallbackExecution, runs after the publishing transaction commits, or at once when no
   * transaction is active.
   */
  @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
  public void calendarChanged(CalendarChangedEvent event) {
    // Bumped under the same lock keep uses, so no snapshot of the old version can be stored after
    // this point.
    synchronized (calendarLock) {
      calendarVersion.incrementAndGet();
      yearlyEffects.forgetRules();
    }
    if ("HISTORY".equals(event.what())) {
      historyChanged = true;
    }
    // Records the new fingerprint so checkCalendar does not report this change a second time.
    rememberCalendar();
    // Най-много едно чакащо преизчисляване на опашката.
    if (refitQueued.compareAndSet(false, true)) {
      refitting = refitter.submit(() -> {
        // Cleared as the task starts, so a change arriving while it runs queues one more task. A
        // successful recompute after history rebuilds snapshots through prepare and keep, so the
        // separate refit is skipped.
        refitQueued.set(false);
        if (!remakeAfterHistory()) {
          refitAfterChange();
        }
      });
    }
    log.info("Заявки: календарът е променен ({}) - годината се изчислява наново във фонов режим.",
        event.what());
  }

  /** След внесена история изчислява минимумите наново; true, ако са изчислени. */
  boolean remakeAfterHistory() {
    // Only HISTORY changes on the planning till qualify; historyChanged is left set here and is
    // cleared inside runDue.
    if (!historyChanged || !planning.thisTillPlans()) {
      return false;
    }
    try {
      // A null result, such as a day already finished, makes the caller fall back to the plain
      // refit.
      ForecastDtos.AutoMinRun done = ServiceCallToken.asService(() -> runDue(NOW_BUDGET));
      if (done != null) {
        log.info("Заявки: минимумите са изчислени наново с внесената история - {} артикула.",
            done.articles());
      }
      return done != null;
    } catch (RuntimeException e) {
      log.warn("Заявки: минимумите не се изчислиха наново с внесената история ({}) - изчисляват се на следващия кръг.",
          e.getMessage());
      return false;
    }
  }

  /**
   * Преизчислява годината за вече изчислените обекти след промяна на календара, като започва
   * от последно питания. Спира, ако календарът се смени отново.
   */
  void refitAfterChange() {
    // The version is captured once; the loop below stops as soon as it changes, leaving the rest
    // to the task that change queued.
    long calendar = calendarVersion.get();
    // Locations with a cached snapshot plus those yearlyEffects holds; with none, there is nothing
    // to refresh.
    Set<UUID> kept = new LinkedHashSet<>(fits.keySet());
    kept.addAll(yearlyEffects.locations());
    if (kept.isEmpty()) {
      return;
    }
    Set<UUID> where = new LinkedHashSet<>();
    // The last asked location goes first, then the default, then the rest, each only if it is
    // among the kept ones.
    for (UUID first : new UUID[]{lastAsked, OrderPlanningService.DEFAULT_LOCATION}) {
      if (first != null && kept.contains(first)) {
        where.add(first);
      }
    }
    where.addAll(kept);
    rememberCalendar();
    long started = System.nanoTime();
    try {
      // One round serves all locations; keep refusing a snapshot also stops the loop.
      ServiceCallToken.asService(() -> {
        ProposalCalculator.Round round = calculator.round(HISTORY_DAYS);
        Instant now = Instant.now(clock);
        for (UUID location : where) {
          if (calendarVersion.get() != calendar) {
            return null;
          }
          if (!keep(location, new CachedFit(now, round, round.snapshot(location), calendar))) {
            return null;
          }
        }
        return null;
      });
      log.info("Заявки: годината е изчислена наново след промяната на календаря за {} ms.",
          (System.nanoTime() - started) / 1_000_000);
    } catch (RuntimeException e) {
      log.warn("Заявки: годината не се изчисли наново след промяната на календаря ({}) - профилите я изчисляват при отваряне, заявките - през нощта.",
          e.getMessage());
    } finally {
      // Waiting profiles are woken even when the refit failed or stopped early, so they stop
      // waiting at once.
      synchronized (refitProgress) {
        refitProgress.notifyAll();
      }
    }
  }

  /** Пази снимката, освен ако календарът междувременно се е сменил. */
  boolean keep(UUID location, CachedFit fit) {
    // Check and store happen under the lock calendarChanged uses, and yearlyEffects gets the same
    // forecasts, so both always reflect one version.
    synchronized (calendarLock) {
      if (fit.calendar() != calendarVersion.get()) {
        return false;
      }
      fits.put(location, fit);
      yearlyEffects.put(location, fit.snapshot().forecasts());
    }
    // Wakes every awaitRefit loop to recheck the cache.
    synchronized (refitProgress) {
      refitProgress.notifyAll();
    }
    return true;
  }

  /**
   * Чака до profileWait снимка по текущия календар, докато фоновото преизчисляване тече.
   * Връща каквото има към края на чакането.
   */
  private CachedFit awaitRefit(UUID where) {
    // The deadline is absolute, so repeated wakeups do not extend the total wait beyond
    // profileWait.
    long deadline = System.nanoTime() + profileWait.toNanos();
    synchronized (refitProgress) {
      while (true) {
        // Returns as soon as this location has a snapshot of the current version.
        CachedFit fit = fits.get(where);
        if (fit != null && fit.calendar() == calendarVersion.get()) {
          return fit;
        }
        Future<?> pending = refitting;
        long left = deadline - System.nanoTime();
        // Gives up when no refit exists, it has finished, or time is up, returning whatever is
        // cached, possibly stale or null; profile then computes one itself.
        if (pending == null || pending.isDone() || left <= 0) {
          return fit;
        }
        try {
          // Waits at most 200 ms and at least 1 ms per step, so the version is rechecked regularly
          // even without a notify; with 350 ms left it waits 200, then 150.
          refitProgress.wait(Math.max(1, Math.min(TimeUnit.NANOSECONDS.toMillis(left), 200)));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return fit;
        }
      }
    }
  }

  /**
   * Проверява дали календарът или времето са променени отвън.
   *
   * @return {@code true}, ако отпечатъкът е различен от последно видения
   */
  public boolean checkCalendar() {
    // An unreadable fingerprint counts as no change.
    String now = calendarNow();
    if (now == null) {
      return false;
    }
    String seen = calendarSeen;
    // The first fingerprint read is only recorded; there is nothing to compare it with.
    if (seen == null) {
      calendarSeen = now;
      return false;
    }
    if (seen.equals(now)) {
      return false;
    }
    // calendarChanged also records the new fingerprint, so the same difference is not reported
    // again.
    calendarChanged(new CalendarChangedEvent("правило или решение от друга каса"));
    return true;
  }

  private void rememberCalendar() {
    String now = calendarNow();
    if (now != null) {
      calendarSeen = now;
    }
  }

  /** Отпечатъкът на календара и времето; null, ако няма източник или не се прочете. */
  private String calendarNow() {
    // Copied to a local so a concurrent setter cannot change the source between the null check and
    // the call.
    CalendarService source = calendarSource;
    if (source == null) {
      return null;
    }
    try {
      WeatherService weather = weatherSource;
      // The weather fingerprint is appended only when a weather source exists; a failure in either
      // read gives null.
      return weather == null ? source.fingerprint()
          : source.fingerprint() + "--\n" + weather.fingerprint();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Чака до REFIT_WAIT фоновото преизчисляване да свърши. */
  void awaitRefit() {
    // Waits for the latest submitted refit up to REFIT_WAIT; timeouts and task failures are
    // ignored and an interrupt is passed on by restoring the flag.
    Future<?> pending = refitting;
    if (pending != null && !pending.isDone()) {
      try {
        pending.get(REFIT_WAIT.toMillis(), TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (ExecutionException | TimeoutException | CancellationException ignored) {
      }
    }
  }

  @PreDestroy
  void stopRefits() {
    // Interrupts a running refit and drops any queued one.
    refitter.shutdownNow();
  }

  CachedFit yearFit(UUID location) { return fits.get(location); }

  /**
   * Returns a copy, so callers cannot change the cache's key set.
   */
  Set<UUID> fittedLocations() { return new LinkedHashSet<>(fits.keySet()); }

  /** Годната снимка за обекта или нова, без да се пази. */
  CachedFit yearOfDays(UUID location) {
    // Reuses the cached snapshot only when it is within FIT_TTL and of the current calendar;
    // otherwise a new one is computed and returned without being stored.
    Instant now = Instant.now(clock);
    long calendar = calendarVersion.get();
    CachedFit fit = fits.get(location);
    if (fit != null && !fit.at().plus(FIT_TTL).isBefore(now)
        && fit.calendar() == calendar) {
      return fit;
    }
    ProposalCalculator.Round round = calculator.round(HISTORY_DAYS);
    return new CachedFit(now, round, round.snapshot(location), calendar);
  }

  /**
   * Computes and stores; if the calendar changed meanwhile, keep refuses to store it but the
   * caller still gets the snapshot.
   */
  private CachedFit refit(UUID where, Instant now) {
    long calendar = calendarVersion.get();
    ProposalCalculator.Round round = calculator.round(HISTORY_DAYS);
    CachedFit fit = new CachedFit(now, round, round.snapshot(where), calendar);
    keep(where, fit);
    return fit;
  }

  /** Степента на профила според това колко данни има артикулът. */
  static int tier(ArticleForecast forecast) {
    // Tier 3 needs 56 observed days and at least one holiday or pre-holiday day; tier 4 also needs
    // YEAR_TIER_DAYS observed days and an own season or own holiday effect. Otherwise 28 days give
    // tier 2 and fewer give 1. Example: 60 days with two holiday days give 3; 40 days give 2.
    if (forecast.observedDays() >= 56
        && forecast.calendar().holidayDays() + forecast.calendar().preHolidayDays() >= 1) {
      ArticleForecast.CalendarEffects calendar = forecast.calendar();
      boolean ownSeason = calendar.season() != null && "OWN".equals(calendar.season().source());
      boolean ownHoliday = calendar.holidayEffects().stream()
          .anyMatch(e -> "OWN".equals(e.holidaySource()) || "OWN".equals(e.preHolidaySource()));
      return forecast.observedDays() >= YEAR_TIER_DAYS && (ownSeason || ownHoliday) ? 4 : 3;
    }
    return forecast.observedDays() >= 28 ? 2 : 1;
  }

  /**
   * Tier 1 and any unknown tier share the default text.
   */
  static String tierText(int tier) {
    return switch (tier) {
      case 2 -> "Седмичен профил - празниците идват с 8 седмици данни и празник в тях";
      case 3 -> "Подробен профил: дни от седмицата и празници";
      case 4 -> "Годишен профил: дни от седмицата, сезон по месеци и отделни празници";
      default -> "Основни числа - дните от седмицата идват с 4 седмици данни";
    };
  }

  static String basicText(ArticleForecast forecast, String unit) {
    // Checked in order: no sales and no stock first, then no sales despite stock, then no level,
    // before the normal description.
    if (forecast.sleepingEmpty()) {
      return "Без продажби и без наличност " + forecast.seenDays()
          + " дни - не е ясно дали се търси.";
    }
    if (forecast.dormant()) {
      return "Не се е продавал " + forecast.observedDays()
          + " дни, въпреки че е имало наличност.";
    }
    if (forecast.level() <= 0) {
      return "Няма продажби, от които да се съди.";
    }
    String text = "Средно " + OrderPlanner.num(forecast.level()) + ' ' + unit
        + " на обикновен ден, около " + OrderPlanner.num(weekly(forecast)) + " на седмица ("
        + forecast.observedDays() + " дни с наличност).";
    List<String> notes = OrderPlanner.dataNotes(forecast, unit);
    return notes.isEmpty() ? text : text + " " + String.join(" ", notes);
  }

  static String holidayText(ArticleForecast.CalendarEffects calendar, String group) {
    // Without a group name the shop-wide factors are described.
    String where = group == null || group.isBlank() ? "магазина" : "групата „" + group + "“";
    String text = "Предпразничен ден ×" + OrderPlanner.num(calendar.preHoliday())
        + " (" + calendar.preHolidayDays() + " такива дни; по " + where
        + " ×" + OrderPlanner.num(calendar.groupPreHoliday()) + "). ";
    return text + (calendar.closedOnHolidays()
        ? "По празниците магазинът обикновено е затворен."
        : "Празник ×" + OrderPlanner.num(calendar.holiday()) + " (" + calendar.holidayDays()
        + " дни; по " + where + " ×" + OrderPlanner.num(calendar.groupHoliday()) + ").");
  }

  // Продажбите за обикновена седмица, без затворените дни.
  private static double weekly(ArticleForecast forecast) {
    // Sum of level times the weekday factor over open days; a level of 2 with factor 1 on six open
    // days and one closed day gives 12.
    double sum = 0;
    for (int weekday = 0; weekday < 7; weekday++) {
      if (!forecast.closed()[weekday]) {
        sum += forecast.level() * forecast.weekday()[weekday];
      }
    }
    return sum;
  }

  /**
   * Turns NaN or infinite values into 0 before they reach the profile.
   */
  private static double finite(double value) {
    return Double.isFinite(value) ? value : 0;
  }

  /**
   * Rounds to three decimals: 1.23456 becomes 1.235.
   */
  private static double round(double value) {
    return Math.round(value * 1_000) / 1_000.0;
  }

  static ForecastDtos.Profile profile(ArticleForecast forecast, ProductServiceClient.CatalogView article,
      UUID location, int historyDays, LocalDate today, ForecastDtos.AutoMinRow autoMin,
      List<ForecastDtos.Change> changes) {
    // Overloads without accuracy or learning card pass null for them.
    return profile(forecast, article, location, historyDays, today, autoMin, changes, null);
  }

  static ForecastDtos.Profile profile(ArticleForecast forecast, ProductServiceClient.CatalogView article,
      UUID location, int historyDays, LocalDate today, ForecastDtos.AutoMinRow autoMin,
      List<ForecastDtos.Change> changes, ForecastDtos.Accuracy accuracy) {
    return profile(forecast, article, location, historyDays, today, autoMin, changes, accuracy, null);
  }

  static ForecastDtos.Profile profile(ArticleForecast forecast, ProductServiceClient.CatalogView article,
      UUID location, int historyDays, LocalDate today, ForecastDtos.AutoMinRow autoMin,
      List<ForecastDtos.Change> changes, ForecastDtos.Accuracy accuracy,
      ForecastDtos.LearningProfile learning) {
    String unit = article.unitText();
    ArticleForecast.Details details = forecast.details();
    Intermittent.Classification c = details == null ? null : details.classification();
    ArticleForecast.CalendarEffects calendar = forecast.calendar();
    // The tier decides below which sections are filled: weekdays from tier 2, holidays from tier
    // 3.
    int tier = tier(forecast);

    // Without details or a classification, the intermittency numbers are 0 and the class is NONE.
    ForecastDtos.Basic basic = new ForecastDtos.Basic(
        historyDays, forecast.seenDays(), forecast.observedDays(),
        round(forecast.sold()), round(forecast.level()), round(weekly(forecast)),
        c == null ? 0 : round(finite(c.adi())), c == null ? 0 : round(c.cv2()),
        c == null ? 0 : round(c.meanSize()),
        c == null ? Intermittent.DemandClass.NONE.name() : c.demandClass().name(),
        forecast.model(), details == null ? 0 : details.censoredDays(),
        details == null ? 0 : round(details.missed()), details == null ? 0 : details.partialDays(),
        details == null ? 0 : details.negativeDays(),
        OrderPlanner.confidence(forecast), forecast.dormant(), forecast.sleepingEmpty(),
        basicText(forecast, unit));

    List<Double> weekdays = null;
    List<Boolean> closed = null;
    // Lists stay null below tier 2, so the screen shows no weekday section.
    if (tier >= 2) {
      weekdays = new ArrayList<>();
      closed = new ArrayList<>();
      for (int w = 0; w < 7; w++) {
        weekdays.add(round(forecast.weekday()[w]));
        closed.add(forecast.closed()[w]);
      }
    }

    ForecastDtos.Holidays holidays = null;
    if (tier >= 3) {
      holidays = new ForecastDtos.Holidays(
          round(calendar.holiday()), round(calendar.preHoliday()),
          calendar.holidayDays(), calendar.preHolidayDays(),
          round(calendar.groupHoliday()), round(calendar.groupPreHoliday()),
          calendar.closedOnHolidays(), holidayText(calendar, article.firstGroup()));
    }

    // Празниците и правилата в следващите дни, без влиянието на времето.
    List<ForecastDtos.Ahead> ahead = new ArrayList<>();
    // Only when a calendar or rules exist; each day from today through today plus AHEAD_DAYS minus
    // one is listed if it is a holiday kind or has rules, with factor and mean computed without
    // weather.
    if (calendar.calendar() != null || !calendar.ruleEffects().isEmpty()) {
      ArticleForecast.CalendarEffects plain = calendar.withWeather(null);
      ArticleForecast plainForecast = forecast.withCalendar(plain);
      for (LocalDate day = today; day.isBefore(today.plusDays(AHEAD_DAYS)); day = day.plusDays(1)) {
        BulgarianCalendar.Kind kind = calendar.kind(day);
        List<ArticleForecast.RuleEffect> rulesOn = calendar.rulesOn(day);
        if (kind == BulgarianCalendar.Kind.NORMAL && rulesOn.isEmpty()) {
          continue;
        }
        ahead.add(new ForecastDtos.Ahead(day,
            kind == BulgarianCalendar.Kind.NORMAL ? "RULE" : kind.name(),
            aheadText(calendar, day, kind, rulesOn), round(plain.factor(day)),
            round(plainForecast.meanOn(day))));
      }
    }

    List<ForecastDtos.RuleEffect> rules = new ArrayList<>();
    for (ArticleForecast.RuleEffect effect : calendar.ruleEffects()) {
      rules.add(new ForecastDtos.RuleEffect(effect.key(), effect.name(), effect.fixed(),
          round(effect.factor()), effect.days(), round(effect.groupFactor()),
          ruleText(effect, article.firstGroup())));
    }

    // Twelve monthly averages, January first, only when the forecast has a season curve.
    ForecastDtos.Season season = null;
    if (calendar.season() != null) {
      List<Double> months = new ArrayList<>();
      for (int m = 1; m <= 12; m++) {
        months.add(round(calendar.season().average(m)));
      }
      season = new ForecastDtos.Season(months, calendar.season().source(),
          calendar.season().monthsSeen(),
          seasonText(calendar.season(), article.firstGroup()));
    }

    List<ForecastDtos.HolidayEffect> perHoliday = new ArrayList<>();
    for (ArticleForecast.HolidayEffect effect : calendar.holidayEffects()) {
      perHoliday.add(new ForecastDtos.HolidayEffect(effect.key(), effect.name(),
          round(effect.holiday()), round(effect.preHoliday()), effect.holidayYears(),
          effect.preHolidayYears(), effect.holidaySource(), effect.preHolidaySource(),
          holidayEffectText(effect, calendar, article.firstGroup())));
    }

    // Only when imported history went into the forecast.
    ForecastDtos.Imported imported = null;
    if (calendar.imported() != null) {
      ArticleForecast.Imported old = calendar.imported();
      imported = new ForecastDtos.Imported(old.source(), old.from(), old.to(), old.days(),
          round(old.sold()), round(old.level()), round(old.weight()),
          importedText(old, unit));
    }

    return new ForecastDtos.Profile(
        forecast.articleId(), article.fullName(), article.firstGroup(), unit, location,
        tier, tierText(tier), basic, weekdays, closed, holidays, ahead,
        autoMin, changes, rules, accuracy, season, perHoliday, imported,
        weatherProfile(forecast, article.firstGroup(), today),
        sameDayProfile(forecast, article.firstGroup(), today),
        eventProfile(forecast, unit),
        learning);
  }

  /** Всеки ден от седмицата по последните еднакви дни, спрямо модела. */
  static ForecastDtos.SameDayProfile sameDayProfile(ArticleForecast forecast, String group, LocalDate today) {
    ArticleForecast.SameDayLevel sameDay = forecast.sameDay();
    if (sameDay == null) {
      return null;
    }
    List<ForecastDtos.SameDayWeekday> weekdays = new ArrayList<>();
    List<String> lifts = new ArrayList<>();
    for (int w = 0; w < 7; w++) {
      // Най-близкият ден от седмицата w от днес нататък.
      LocalDate target = today.plusDays(Math.floorMod(w + 1 - today.getDayOfWeek().getValue(), 7));
      // w counts from Monday as 0, matching getDayOfWeek minus one; on a Wednesday, w 0 gives the
      // Monday five days on and w 2 gives today.
      ArticleForecast.SameDayLevel.Weekday weekday = sameDay.weekdays().get(w);
      ArticleForecast.SameDayLevel.Estimate estimate = sameDay.on(target, forecast);
      boolean closed = forecast.closed()[w];
      double model = closed ? 0 : forecast.level() * forecast.weekday()[w];
      // The same-day estimate is used only when the article runs on its own days, the estimate has
      // enough data and the weekday is open; otherwise the band collapses to the model value.
      boolean inForce = forecast.ownDays() && estimate.enough() && !closed;
      // Band around the estimate: ratio 1.2 and relVar 0.04 give a spread of 0.24, so low is 0.96
      // and high 1.44 times the model; a negative relVar counts as 0 and low never goes below 0.
      double spread = estimate.ratio() * Math.sqrt(Math.max(0, estimate.relVar()));
      double low = inForce ? Math.max(0, estimate.ratio() - spread) * model : model;
      double high = inForce ? (estimate.ratio() + spread) * model : model;
      List<ForecastDtos.SameDayAnalog> analogs = new ArrayList<>();
      for (int k = 0; k < estimate.analogs().size(); k++) {
        ArticleForecast.SameDayLevel.Analog analog = estimate.analogs().get(k);
        // The taken amount is shown only when it is below sold by more than a rounding margin.
        Double taken = analog.taken() < analog.sold() - 1e-9 ? round(analog.taken()) : null;
        // When the estimate has fewer weights than analogs, the analog's recency stands in.
        double weight = k < estimate.weights().length ? estimate.weights()[k] : analog.recency();
        analogs.add(new ForecastDtos.SameDayAnalog(analog.day(), round(analog.sold()), taken,
            analog.temperature() == null ? null : round(analog.temperature()),
            analog.rain(), round(weight)));
      }
      String weather = null;
      ArticleForecast.WeatherEffect effect = forecast.weather();
      Weather.Ahead ahead = effect == null ? null : effect.ahead(target);
      // Weather words are added only for a similar estimate with a forecast for that day.
      if (estimate.similar() && ahead != null) {
        weather = OrderPlanner.weatherWords(ahead.point()) + ' '
            + OrderPlanner.in(OrderPlanner.dayText(target));
      }
      weekdays.add(new ForecastDtos.SameDayWeekday(w, inForce, analogs,
          round(inForce ? estimate.base() : model), round(model), round(low), round(high),
          round(weekday.groupLift()), weather));
      // At most two lifts are named, each differing from 1 by at least 0.10.
      if (inForce && lifts.size() < 2 && Math.abs(weekday.groupLift() - 1) >= 0.10) {
        lifts.add("последните " + OrderPlanner.WEEKDAY_BARE[w] + " ×"
            + OrderPlanner.num2(weekday.groupLift()));
      }
    }
    return new ForecastDtos.SameDayProfile(weekdays, sameDayText(forecast, group, lifts));
  }

  static String sameDayText(ArticleForecast forecast, String group, List<String> lifts) {
    // Checked in order: no sales, rarely sold, model chosen over same days, too few own days, then
    // the same-day description.
    if (forecast.sleepingEmpty() || forecast.dormant() || forecast.level() <= 0) {
      return "Без продажби в последните седмици - няма еднакви дни, по които да се смята.";
    }
    if (forecast.details() != null && forecast.details().croston() != null) {
      return "Продава се рядко - смята се по собствения си модел, не по еднаквите дни.";
    }
    if (!forecast.ownDays()) {
      return "Смята се по модела от всички дни - при проверката на точността той греши по-малко от еднаквите дни.";
    }
    if (forecast.observedDays() < DemandModel.SAME_DAY_OWN_DAYS) {
      return "Малко собствени дни (" + forecast.observedDays() + ") - смята се по модела от всички дни; еднаквите дни идват с 21 дни с наличност.";
    }
    String text = "Всеки ден от седмицата се смята по последните си еднакви дни (до 12 седмици назад, по-новите тежат повече; празници, дни без наличност и дните на събитие не се броят), спрямо това, което моделът е очаквал за тях.";
    if (!lifts.isEmpty()) {
      String where = group == null || group.isBlank() ? "По магазина" : "По групата „" + group + "“";
      text += ' ' + where + ' ' + String.join(", ", lifts) + '.';
    }
    return text;
  }

  static ForecastDtos.EventProfile eventProfile(ArticleForecast forecast, String unit) {
    ArticleForecast.EventEffect event = forecast.event();
    if (event == null) {
      return null;
    }
    // Бележката се прави по еднаквите дни, дори артикулът да се смята по модела от всички дни.
    ArticleForecast spoken = forecast.ownDays() ? forecast : forecast.withChoice("OWN_DAYS");
    String text = OrderPlanner.eventNote(spoken, List.of(), unit);
    // The note is still built but marked as not applied when the article uses the all-days model.
    if (!forecast.ownDays() && !text.isEmpty()) {
      text += " Не се прилага - артикулът се смята по модела от всички дни.";
    }
    return new ForecastDtos.EventProfile(text, event.from(), event.last(),
        round(event.sold()), round(event.expected()),
        round(event.factor()), event.censoredSkipped());
  }

  static ForecastDtos.WeatherProfile weatherProfile(ArticleForecast forecast, String group, LocalDate today) {
    ArticleForecast.WeatherEffect effect = forecast.weather();
    if (effect == null) {
      return null;
    }
    List<ForecastDtos.WeatherDay> ahead = new ArrayList<>();
    // Today through today plus 15, so up to 16 days; days without a weather forecast are skipped.
    for (LocalDate day = today; !day.isAfter(today.plusDays(15)); day = day.plusDays(1)) {
      Weather.Ahead forecastOf = effect.ahead(day);
      if (forecastOf != null) {
        Weather.Point point = forecastOf.point();
        ahead.add(new ForecastDtos.WeatherDay(day, round(point.temperature()),
            round(point.normal()), forecastOf.lead(), round(forecastOf.reliability()),
            round(effect.factor(day)), point.rain(), weatherDayLabel(point)));
      }
    }
    double degrees = 10;
    // Effects are read at 10 degrees colder than normal, at a sharp 10-degree drop and at rain,
    // matching the labels in weatherText.
    return new ForecastDtos.WeatherProfile(
        effect.weather() == null ? null : effect.weather().place(),
        round(effect.effect(0, -degrees)), round(effect.effect(1, -degrees)),
        round(effect.effect(2, 1)), effect.source(),
        effect.days(), effect.sensitive(), weatherText(effect, group), ahead,
        round(reboundEffect(effect)));
  }

  static double reboundEffect(ArticleForecast.WeatherEffect effect) {
    return effect.effect(3, Weather.Run.feature(3));
  }

  static String weatherText(ArticleForecast.WeatherEffect effect, String group) {
    double degrees = 10;
    List<String> parts = new ArrayList<>();
    // Each case is named only when the effect says it matters.
    if (effect.says(0, -degrees)) {
      parts.add("при " + Math.round(degrees) + "° по-студено от нормалното: "
          + signedPercent(effect.effect(0, -degrees)));
    }
    if (effect.says(1, -degrees)) {
      parts.add("при рязко застудяване с " + Math.round(degrees) + "°: "
          + signedPercent(effect.effect(1, -degrees)));
    }
    if (effect.says(2, 1)) {
      parts.add("при дъжд: " + signedPercent(effect.effect(2, 1)));
    }
    double sunnier = DemandModel.WEATHER_REFERENCE[4];
    if (effect.says(4, sunnier)) {
      parts.add("в слънчев ден (с половин ден повече слънце от обичайното): "
          + signedPercent(effect.effect(4, sunnier)));
    }
    if (effect.saysRebound()) {
      parts.add("след няколко дни лошо време първият хубав ден: "
          + signedPercent(reboundEffect(effect)));
    }
    // A null source is described as shop-wide, like an unknown one.
    String where = switch (effect.source() == null ? "SHOP" : effect.source()) {
      case "OWN" -> "по собствените продажби, " + effect.days() + " дни";
      case "GROUP" -> group == null || group.isBlank() ? "по магазина" : "по групата „" + group + "“";
      default -> "по магазина";
    };
    if (parts.isEmpty()) {
      return "Продажбите му не зависят от времето (" + where + ").";
    }
    return "Времето: " + String.join("; ", parts) + " (" + where + ").";
  }

  static String weatherDayLabel(Weather.Point point) {
    // The anomaly is named from 2 degrees after rounding: -2.6 gives "с 3° под нормалното", -1.4
    // gives nothing.
    long off = Math.round(Math.abs(point.anomaly()));
    String text = "~" + Math.round(point.temperature()) + "°"
        + (off >= 2 ? " (с " + off + "° " + (point.anomaly() < 0 ? "под" : "над") + " нормалното)" : "");
    if (point.change() <= -OrderPlanner.SHARP_CHANGE) {
      text += ", рязко застудяване";
    } else if (point.change() >= OrderPlanner.SHARP_CHANGE) {
      text += ", рязко затопляне";
    }
    if (point.badDays() > 0) {
      text += ", първи хубав ден след " + Weather.Run.daysWords(point.badDays()) + " лошо време";
    }
    // Rain wins over the sky description; with no rain and no sky nothing is added.
    return point.rain() ? text + ", дъжд" : point.sky() == null ? text : text + ", " + point.sky();
  }

  static String signedPercent(double share) {
    // Rounded to whole percent: 0.125 gives "+13%", -0.004 rounds to 0 and gives "0%".
    long percent = Math.round(share * 100);
    return (percent > 0 ? "+" : percent < 0 ? "-" : "") + Math.abs(percent) + "%";
  }

  static String seasonText(YearlySeason.Curve curve, String group) {
    // Starts from January, and a later month replaces it only when strictly higher or lower, so
    // ties keep the earlier month.
    int best = 1;
    int worst = 1;
    for (int m = 2; m <= 12; m++) {
      if (curve.average(m) > curve.average(best)) {
        best = m;
      }
      if (curve.average(m) < curve.average(worst)) {
        worst = m;
      }
    }
    String extremes = "най-силен " + YearlySeason.MONTHS.get(best - 1)
        + " ×" + OrderPlanner.num2(curve.average(best))
        + ", най-слаб " + YearlySeason.MONTHS.get(worst - 1)
        + " ×" + OrderPlanner.num2(curve.average(worst)) + '.';
    String where = group == null || group.isBlank() ? "магазина" : "групата „" + group + "“";
    return switch (curve.source()) {
      case "OWN" -> "Годишна крива от собствените продажби (" + curve.monthsSeen()
          + " месеца): " + extremes;
      case "GROUP" -> "По кривата на " + where + " (артикулът има "
          + curve.monthsSeen() + " месеца данни, за собствена са нужни 24): " + extremes;
      default -> "По кривата на магазина (артикулът има " + curve.monthsSeen()
          + " месеца данни, за собствена са нужни 24): " + extremes;
    };
  }

  static String holidayEffectText(ArticleForecast.HolidayEffect effect,
      ArticleForecast.CalendarEffects calendar, String group) {
    // When the shop closes on holidays, the holiday factor is not shown.
    String holiday = calendar.closedOnHolidays()
        ? "празник: затворено"
        : "празник ×" + OrderPlanner.num2(effect.holiday())
        + " (" + sourceWords(effect.holidaySource(), effect.holidayYears(),
        effect.lastYearDays(), group) + ')';
    return effect.name() + ": " + holiday
        + ", предпразничен ден ×" + OrderPlanner.num2(effect.preHoliday())
        + " (" + sourceWords(effect.preHolidaySource(), effect.preHolidayYears(),
        effect.lastYearPreDays(), group) + ").";
  }

  private static String sourceWords(String source, int years, int lastYearDays, String group) {
    // A null source means the general holiday factor was used.
    if (source == null) {
      return "общият за празниците";
    }
    return switch (source) {
      case "OWN" -> years + (years == 1 ? " година" : " години");
      case "LAST_YEAR" -> "миналата година"
          + (lastYearDays <= 0 ? "" : ", " + lastYearDays + (lastYearDays == 1 ? " ден" : " дни"));
      case "GROUP" -> group == null || group.isBlank() ? "по магазина" : "по групата „" + group + "“";
      default -> "по магазина";
    };
  }

  static String importedText(ArticleForecast.Imported old, String unit) {
    // Dates are shown day first, as 05.03.2024 style with dots.
    DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    return "История от " + old.source() + ": " + day.format(old.from()) + " - "
        + day.format(old.to()) + ", " + old.days() + (old.days() == 1 ? " ден" : " дни")
        + ", " + OrderPlanner.num(old.level()) + ' ' + unit + " на обикновен ден. Начална оценка - тежи колкото ~"
        + OrderPlanner.num(old.weight()) + " дни продажби тук и се забравя с всеки нов ден.";
  }

  static String ruleText(ArticleForecast.RuleEffect effect, String group) {
    // An owner-set factor is shown without day counts or group comparison.
    if (effect.fixed()) {
      return effect.name() + ": ×" + OrderPlanner.num(effect.factor()) + " (зададено от собственика).";
    }
    String where = group == null || group.isBlank() ? "магазина" : "групата „" + group + "“";
    if (effect.days() < DemandModel.RULE_OWN_DAYS) {
      // Под 8 дни множителят е взет по групата или магазина.
      return effect.name() + ": ×" + OrderPlanner.num(effect.factor()) + " ("
          + effect.days() + (effect.days() == 1 ? " такъв ден" : " такива дни")
          + " - малко за собствен множител; взет по " + where + ").";
    }
    // With enough own days, the rule's own factor is shown next to the group or shop factor.
    return effect.name() + ": ×" + OrderPlanner.num(effect.factor()) + " (" + effect.days()
        + (effect.days() == 1 ? " такъв ден" : " такива дни") + "; по "
        + where + " ×" + OrderPlanner.num(effect.groupFactor()) + ").";
  }

  static String aheadText(ArticleForecast.CalendarEffects calendar, LocalDate day,
      BulgarianCalendar.Kind kind, List<ArticleForecast.RuleEffect> rulesOn) {
    List<String> names = new ArrayList<>();
    List<Double> factors = new ArrayList<>();
    // The holiday or pre-holiday comes first, then each rule active that day.
    if (kind != BulgarianCalendar.Kind.NORMAL) {
      names.add(aheadLabel(calendar, day, kind));
      factors.add(calendar.holidayFactor(day));
    }
    for (ArticleForecast.RuleEffect effect : rulesOn) {
      names.add(effect.name());
      factors.add(effect.factor());
    }
    // The season is appended only when something else is already named and it differs from 1 by at
    // least SEASON_SAID.
    double season = calendar.seasonFactor(day);
    if (!names.isEmpty() && Math.abs(season - 1) >= SEASON_SAID) {
      names.add("сезон (" + YearlySeason.MONTHS.get(day.getMonthValue() - 1) + ')');
      factors.add(season);
    }
    // A single entry is shown by name alone, without its factor.
    if (names.size() == 1) {
      return names.get(0);
    }
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      parts.add(names.get(i) + " ×" + OrderPlanner.num2(factors.get(i)));
    }
    return String.join("; ", parts);
  }

  static String aheadLabel(ArticleForecast.CalendarEffects calendar, LocalDate day, BulgarianCalendar.Kind kind) {
    // Without a calendar the holiday label is empty.
    if (calendar.calendar() == null) {
      return "";
    }
    String label = calendar.calendar().info(day).label();
    // A pre-holiday day whose label does not already say so gets the pre-holiday label of the next
    // holiday, alone when the day's own label is blank.
    if (kind == BulgarianCalendar.Kind.PRE_HOLIDAY && !label.contains("Предпразничен")) {
      String before = calendar.calendar().preHolidayLabel(calendar.holidayAfter(day));
      return label.isBlank() ? before : label + ("; " + before);
    }
    return label;
  }
}
