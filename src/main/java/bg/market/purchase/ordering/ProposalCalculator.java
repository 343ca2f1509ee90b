package bg.market.purchase.ordering;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.ForecastAccuracy;
import bg.market.purchase.domain.ForecastLearning;
import bg.market.purchase.domain.PurchaseOrderStatus;
import bg.market.purchase.repository.ForecastAccuracyRepository;
import bg.market.purchase.repository.ForecastLearningRepository;
import bg.market.purchase.repository.OrderProposalRepository;
import bg.market.purchase.repository.SupplierDeliveryScheduleRepository;

import feign.FeignException;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds order proposals: which articles a supplier's order should carry and
 * how much of each.
 */
@Component
public class ProposalCalculator {

    /** A supplier counts as an article's main one when it delivered it within this many days. */
    static final int RECENT_SUPPLIER_DAYS = 90;
    /** How far back an older supplier is still taken when nobody delivered recently. */
    static final int SUPPLIER_WINDOW_DAYS = 365;

    /**
     * How long past the expected date a placed order is still counted as
     * coming; after that it is late.
     */
    public static final int LATE_GRACE_DAYS = 2;

    /** After this many days past its expected date (or, undated, its sending day) an order is stale. */
    static final int STALE_DAYS = 14;

    /**
     * Statuses of orders that still count as open; their lines are read as outstanding.
     */
    static final List<PurchaseOrderStatus> OPEN = List.of(
            PurchaseOrderStatus.SENT, PurchaseOrderStatus.PARTIALLY_RECEIVED);

    /** Statuses of orders that are no longer open. */
    static final List<PurchaseOrderStatus> NOT_OPEN = List.of(
            PurchaseOrderStatus.RECEIVED, PurchaseOrderStatus.CLOSED, PurchaseOrderStatus.CANCELLED);

    /** How far around today slots and deliveries are read. */
    static final int SLOT_DAYS = 30;

    private final InventoryServiceClient inventory;
    private final ProductServiceClient products;
    private final SupplierDeliveryScheduleRepository schedules;
    private final OrderProposalRepository proposals;
    private final ShopCalendar calendar;
    /** May be null; then there is no holiday calendar and no day rules. */
    private final CalendarService holidays;
    /** Calendar effects learned over the year. May be null. */
    private final YearlyCalendarEffects yearlyEffects;
    /** History imported from an older program. May be null. */
    private DemandHistoryService demandHistory;
    /** The other shops' read of the same articles. May be null; then the
     *  forecast uses no shared priors. */
    private final SharedPriorLibrary sharedPriors;

    public ProposalCalculator(InventoryServiceClient inventory, ProductServiceClient products,
                              SupplierDeliveryScheduleRepository schedules,
                              OrderProposalRepository proposals, ShopCalendar calendar) {
        // The shorter constructors leave the optional collaborators null.
        this(inventory, products, schedules, proposals, calendar, null, null);
    }

    public ProposalCalculator(InventoryServiceClient inventory, ProductServiceClient products,
                              SupplierDeliveryScheduleRepository schedules,
                              OrderProposalRepository proposals, ShopCalendar calendar,
                              CalendarService holidays) {
        this(inventory, products, schedules, proposals, calendar, holidays, null);
    }

    public ProposalCalculator(InventoryServiceClient inventory, ProductServiceClient products,
                              SupplierDeliveryScheduleRepository schedules,
                              OrderProposalRepository proposals, ShopCalendar calendar,
                              CalendarService holidays, YearlyCalendarEffects yearlyEffects) {
        this(inventory, products, schedules, proposals, calendar, holidays, yearlyEffects, null);
    }

    @Autowired
    public ProposalCalculator(InventoryServiceClient inventory, ProductServiceClient products,
                              SupplierDeliveryScheduleRepository schedules,
                              OrderProposalRepository proposals, ShopCalendar calendar,
                              CalendarService holidays, YearlyCalendarEffects yearlyEffects,
                              SharedPriorLibrary sharedPriors) {
        this.inventory = inventory;
        this.products = products;
        this.schedules = schedules;
        this.proposals = proposals;
        this.calendar = calendar;
        this.holidays = holidays;
        this.yearlyEffects = yearlyEffects;
        this.sharedPriors = sharedPriors;
    }

    // Replaceable through setClock.
    private Clock clock = Clock.systemDefaultZone();

    /** Furthest back the history reaches. */
    public static final int LONG_HISTORY_DAYS = 1096; // about three years

    /**
     * Source of the weather forecast. Optional; a failure to read it never
     * stops an order from being planned.
     */
    private WeatherService weatherSource;

    @Autowired(required = false)
    public void setDemandHistory(DemandHistoryService demandHistory) {
        this.demandHistory = demandHistory;
    }

    @Autowired(required = false)
    public void setWeatherSource(WeatherService weatherSource) {
        this.weatherSource = weatherSource;
    }

    /** The recorded model choices. Optional: without it every article gets
     *  the defaults. */
    private ForecastAccuracyRepository accuracyRows;

    @Autowired(required = false)
    public void setAccuracyRows(ForecastAccuracyRepository accuracyRows) {
        this.accuracyRows = accuracyRows;
    }

    /** Which model to trust, per article; the defaults when none was recorded
     *  or the rows cannot be read. */
    DemandModel.Choices choices(UUID locationId) {
        if (accuracyRows == null) {
            return DemandModel.Choices.DEFAULT;
        }
        try {
            Map<UUID, String> model = new HashMap<>();
            for (ForecastAccuracy row : accuracyRows.findByLocationId(locationId)) {
                String winner = row.getWinner();
                // Only these two winners are kept; other values and rows without an article leave
                // the article on the defaults. A later row for the same article replaces an
                // earlier one.
                if (row.getArticleId() != null && ("OWN_DAYS".equals(winner) || "CLASSIC".equals(winner))) {
                    model.put(row.getArticleId(), winner);
                }
            }
            // An empty result falls back to DEFAULT rather than to an empty Choices.
            return model.isEmpty() ? DemandModel.Choices.DEFAULT : new DemandModel.Choices(Map.copyOf(model));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(ProposalCalculator.class).warn(
                    "Заявки: изборът на модел по артикули не се прочете ({}) - всички се смятат по еднаквите дни.",
                    e.getMessage());
            return DemandModel.Choices.DEFAULT;
        }
    }

    /** The learned corrections. Optional: without it the forecast has none. */
    private ForecastLearningRepository learningRows;

    @Autowired(required = false)
    public void setLearningRows(ForecastLearningRepository learningRows) {
        this.learningRows = learningRows;
    }

    /** The learned corrections of one location's articles, reshaped for the fit, or null when
     *  there are none or they cannot be read. */
    DemandModel.Learning learning(UUID locationId) {
        if (learningRows == null) {
            return null;
        }
        try {
            Map<UUID, DemandModel.LearnedLedger> ledgers = new LinkedHashMap<>();
            for (ForecastLearning row : learningRows.findByLocationId(locationId)) {
                if (row.getArticleId() != null) {
                    // A later row for the same article replaces an earlier one.
                    ledgers.put(row.getArticleId(), PostMortemService.ledgerOf(row).forFit());
                }
            }
            return ledgers.isEmpty() ? null : new DemandModel.Learning(Map.copyOf(ledgers));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(ProposalCalculator.class).warn(
                    "Заявки: разборите не се прочетоха ({}) - прогнозата е без поправките.", e.getMessage());
            return null;
        }
    }

    /**
     * Only a Round made after this call sees the new clock; existing rounds keep their day and
     * instant.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    public Round round(int historyDays) {
        return new Round(historyDays);
    }

    /** One planning round: caches what the computations in it share, so each
     *  piece is read at most once. */
    public final class Round {

        private final int historyDays;
        private final LocalDate today;
        private final Instant now;

        private Map<UUID, ProductServiceClient.CatalogView> catalog;
        private Map<UUID, UUID> mainSuppliers;
        private List<OpenOrder> openOrders;
        private Map<UUID, Standing> standings;
        private final Map<UUID, Snapshot> snapshots = new HashMap<>();
        private final Map<UUID, Optional<Pack>> packs = new HashMap<>();
        private final Map<UUID, DemandModel.Choices> choices = new HashMap<>();
        private final Map<UUID, Optional<DemandModel.Learning>> learning = new HashMap<>();
        private boolean mining;

        /** Each location's declared week, resolved once per location. */
        private final Map<UUID, Optional<DeclaredWeek>> weeks = new HashMap<>();

        private Round(int historyDays) {
            // The window is held between 14 and 365 days: 0 becomes 14 and 1000 becomes 365. The
            // year view and import widening are reached only at the upper end.
            this.historyDays = Math.max(14, Math.min(365, historyDays));
            this.today = LocalDate.now(clock);
            this.now = Instant.now(clock);
        }

        Map<UUID, ProductServiceClient.CatalogView> catalog() {
            if (catalog == null) {
                Map<UUID, ProductServiceClient.CatalogView> map = new HashMap<>();
                for (ProductServiceClient.CatalogView v : products.activeCatalog()) {
                    if (v != null && v.id() != null) map.put(v.id(), v);
                }
                catalog = map;
            }
            return catalog;
        }

        /** The shop's declared week, read once per location. */
        DeclaredWeek week(UUID location) {
            // computeIfAbsent stores no null, so the Optional keeps a missing week cached too.
            return weeks.computeIfAbsent(location, l -> Optional.ofNullable(calendar.declared(l))).orElse(null);
        }

        Map<UUID, UUID> mainSuppliers() {
            // Read relative to the round's instant, once per round.
            if (mainSuppliers == null) mainSuppliers = ProposalCalculator.this.mainSuppliers(now);
            return mainSuppliers;
        }

        List<OpenOrder> openOrders() {
            if (openOrders == null) openOrders = ProposalCalculator.this.openOrders();
            return openOrders;
        }

        Map<UUID, Standing> standings() {
            if (standings == null) {
                List<OpenOrder> orders = openOrders();
                // Without open orders, neither slots nor deliveries are read.
                standings = orders.isEmpty() ? Map.of() : ProposalCalculator.standings(
                        orders, ProposalCalculator.this.slots(today),
                        ProposalCalculator.this.deliveriesFor(orders, today), today, clock.getZone());
            }
            return standings;
        }

        /** Everything one location needs, fetched no more than once. */
        Snapshot snapshot(UUID locationId) {
            return snapshots.computeIfAbsent(locationId, l -> ProposalCalculator.this.snapshot(this, l));
        }

        /** The recorded model choice per article, read once per shop. */
        DemandModel.Choices choices(UUID locationId) {
            return choices.computeIfAbsent(locationId, ProposalCalculator.this::choices);
        }

        /** The learned corrections, read once per shop. While mining, a Learning
         *  flagged for mining is returned even when nothing was learned. */
        DemandModel.Learning learning(UUID locationId) {
            // The read is cached even when null, as an empty Optional, so a location without
            // corrections is not read again.
            DemandModel.Learning read = learning.computeIfAbsent(locationId,
                    l -> Optional.ofNullable(ProposalCalculator.this.learning(l))).orElse(null);
            if (!mining) {
                return read;
            }
            // While mining, a fresh Learning flagged for mining is built on every call, holding
            // the read ledgers or none.
            return new DemandModel.Learning(read == null ? Map.of() : read.ledgers(), true);
        }
        /**
         * Affects every later learning call of this round, including snapshots built after it.
         * Snapshots already built keep what they got.
         */
        public Round withMining() { this.mining = true; return this; }

        /** Once per article per round. */
        Pack pack(UUID articleId) {
            return packs.computeIfAbsent(articleId, id -> Optional.ofNullable(ProposalCalculator.this.packOf(id)))
                    .orElse(null);
        }

        public LocalDate today() {
            return today;
        }
    }

    /** One location's demand, fitted once. */
    static final class Snapshot {
        final UUID locationId;
        final LocalDate from;
        final LocalDate to;
        final Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle;
        final List<DemandModel.Series> series;
        final java.util.Set<LocalDate> openDays;
        final LocalDate firstSale;
        final BulgarianCalendar calendar;
        final Map<UUID, ArticleForecast.CalendarEffects> yearly;
        final List<DayRule> rules;
        final DemandModel.Imports imports;
        final LocalDate ownFrom;
        final SharedPriors shared;
        final double billsPerDay;
        final Weather weather;
        final DemandModel.Choices choices;
        final DemandModel.Learning learning;
        /** What this shop declared about its week; may be null. */
        DeclaredWeek week;
        Map<UUID, ArticleForecast> forecasts;

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar) {
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, java.util.Map.of(), null);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly) {
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly, null);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 List<DayRule> rules) {
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly, rules, null, from);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 List<DayRule> rules, DemandModel.Imports imports, LocalDate ownFrom) {
            // No shared priors, and billsPerDay is 0.
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly, rules, imports,
                    ownFrom, SharedPriors.NONE, 0);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 SharedPriors shared, double billsPerDay) {
            // This form passes no rules or imports and treats the whole window as the shop's own
            // records.
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly, null,
                    null, from, shared, billsPerDay);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 List<DayRule> rules, DemandModel.Imports imports, LocalDate ownFrom,
                 SharedPriors shared, double billsPerDay) {
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly,
                    rules, imports, ownFrom, shared, billsPerDay, null);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 List<DayRule> rules, DemandModel.Imports imports, LocalDate ownFrom,
                 SharedPriors shared, double billsPerDay, Weather weather) {
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly,
                    rules, imports, ownFrom, shared, billsPerDay, weather, null);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 List<DayRule> rules, DemandModel.Imports imports, LocalDate ownFrom,
                 SharedPriors shared, double billsPerDay, Weather weather, DemandModel.Choices choices) {
            this(locationId, from, to, byArticle, series, openDays, firstSale, calendar, yearly,
                    rules, imports, ownFrom, shared, billsPerDay, weather, choices, null);
        }

        Snapshot(UUID locationId, LocalDate from, LocalDate to,
                 Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle,
                 List<DemandModel.Series> series,
                 java.util.Set<LocalDate> openDays, LocalDate firstSale,
                 BulgarianCalendar calendar, Map<UUID, ArticleForecast.CalendarEffects> yearly,
                 List<DayRule> rules, DemandModel.Imports imports, LocalDate ownFrom,
                 SharedPriors shared, double billsPerDay, Weather weather, DemandModel.Choices choices,
                 DemandModel.Learning learning) {
            this.weather = weather;
            this.learning = learning;
            // Null choices, ownFrom and shared fall back to DEFAULT, from and NONE. Other nulls
            // are kept as given.
            this.choices = choices == null ? DemandModel.Choices.DEFAULT : choices;
            this.locationId = locationId;
            this.from = from;
            this.to = to;
            this.byArticle = byArticle;
            this.series = series;
            this.openDays = openDays;
            this.firstSale = firstSale;
            this.calendar = calendar;
            this.yearly = yearly;
            this.rules = rules;
            this.imports = imports;
            this.ownFrom = ownFrom == null ? from : ownFrom;
            this.shared = shared == null ? SharedPriors.NONE : shared;
            this.billsPerDay = billsPerDay;
        }

        /** Fit over a given set of series, with the yearly effects applied. */
        Map<UUID, ArticleForecast> fit(List<DemandModel.Series> all) {
            return YearlyCalendarEffects.apply(DemandModel.fit(history(all)), yearly);
        }

        /** A fit of this shop's series without the other shops' priors. */
        Map<UUID, ArticleForecast> fitOwn() {
            // Unlike history, this fit passes no model choices and no learned corrections besides
            // dropping the priors. It is not cached.
            return DemandModel.fit(new DemandModel.History(
                    from, to, openDays, series, firstSale, calendar, rules, yearly,
                    imports, SharedPriors.NONE, weather).withWeek(week));
        }

        int length() {
            // Both ends count, so from equal to to gives 1.
            return (int) ChronoUnit.DAYS.between(from, to) + 1;
        }

        DemandModel.History history(List<DemandModel.Series> all) {
            return new DemandModel.History(from, to, openDays, all, firstSale, calendar,
                    rules, yearly, imports, shared, weather, choices, learning, week);
        }

        Map<UUID, ArticleForecast> forecasts() {
            // Computed on the first call and returned unchanged afterwards.
            if (forecasts == null) forecasts = fit(series);
            return forecasts;
        }
    }

    /** Computes in a fresh round. */
    public List<Computed> compute(UUID supplierId, UUID locationId, LocalDate delivery,
                                  LocalDate nextDelivery, double serviceLevel, int historyDays,
                                  UUID excludedOrderId, java.util.Collection<UUID> also,
                                  boolean onlyAlso) {
        return compute(round(historyDays), supplierId, locationId, delivery, nextDelivery,
                serviceLevel, excludedOrderId, also, onlyAlso);
    }

    /** The proposal lines for one supplier and location. Callable several times
     *  in one round, with one demand fetch behind all of them. */
    public List<Computed> compute(Round round, UUID supplierId, UUID locationId, LocalDate delivery,
                                  LocalDate nextDelivery, double serviceLevel,
                                  UUID excludedOrderId, java.util.Collection<UUID> also,
                                  boolean onlyAlso) {
        // The planning window uses the clock at call time, not the round's day, so a round kept
        // past midnight mixes the two.
        LocalDateTime now = LocalDateTime.now(clock);
        Snapshot demand = round.snapshot(locationId);
        Map<UUID, ProductServiceClient.CatalogView> catalog = round.catalog();

        java.util.Set<UUID> ids = new java.util.LinkedHashSet<>();
        if (!onlyAlso) {
            for (Map.Entry<UUID, UUID> e : round.mainSuppliers().entrySet()) {
                if (e.getValue().equals(supplierId)) ids.add(e.getKey());
            }
        }
        // also is added even when onlyAlso is false; an article named by both sources is kept
        // once.
        if (also != null) ids.addAll(also);
        // Only catalog articles that are not composite are planned.
        ids.removeIf(id -> !catalog.containsKey(id) || catalog.get(id).composite());

        Map<UUID, ArticleForecast> forecasts = demand.forecasts();

        // Articles asked for but without any history get an empty series, so
        // they are still forecast.
        List<DemandModel.Series> extra = new ArrayList<>();
        for (UUID id : ids) {
            if (demand.byArticle.containsKey(id)) continue;
            // Only articles asked for in also get an empty series. Main-supplier articles without
            // history have no forecast and are skipped below.
            if (also == null || !also.contains(id)) continue;
            ProductServiceClient.CatalogView view = catalog.get(id);
            extra.add(new DemandModel.Series(id, view.firstGroup(), view.weighted(),
                    round.today(), new double[0]));
        }
        if (!extra.isEmpty()) {
            List<DemandModel.Series> all = new ArrayList<>(demand.series);
            all.addAll(extra);
            // The refit replaces every forecast for this call and is not cached, so the snapshot's
            // own forecasts stay as they were.
            forecasts = demand.fit(all);
        }

        // What is already ordered for this location.
        OnOrder onOrder = onOrder(round.openOrders(), round.standings(),
                locationId, nextDelivery, excludedOrderId);

        OrderPlanner.Window window = new OrderPlanner.Window(now, delivery, nextDelivery,
                serviceLevel);

        List<Computed> rows = new ArrayList<>();
        for (UUID articleId : ids) {
            ArticleForecast forecast = forecasts.get(articleId);
            if (forecast == null) continue;
            ProductServiceClient.CatalogView view = catalog.get(articleId);
            InventoryServiceClient.ArticleDemandView item = demand.byArticle.get(articleId);
            BigDecimal onHand = item != null && item.onHand() != null ? item.onHand() : BigDecimal.ZERO;
            BigDecimal min = item == null ? null : item.minQuantity();
            BigDecimal max = item == null ? null : item.maxQuantity();
            BigDecimal coming = onOrder.coming().getOrDefault(articleId, BigDecimal.ZERO);
            BigDecimal overdue = onOrder.overdue().get(articleId);
            String overdueNote = onOrder.overdueNotes().get(articleId);

            OrderPlanner.Input input = new OrderPlanner.Input(articleId, view.unitText(), forecast,
                    onHand, coming, null, null, min, max, overdue, overdueNote);
            OrderPlanner.Plan plan = OrderPlanner.plan(input, window);

            Pack pack = null;
            // The pack is read only for non-weighted articles that need ordering, and the plan is
            // then recomputed with it. Weighted articles and those needing nothing keep the plan
            // without a pack.
            if (plan.needed().signum() > 0 && !view.weighted()) {
                pack = round.pack(articleId);
                if (pack != null) {
                    plan = OrderPlanner.plan(new OrderPlanner.Input(articleId, view.unitText(),
                            forecast, onHand, coming, pack.size(), pack.label(), min, max,
                            overdue, overdueNote), window);
                }
            }
            rows.add(new Computed(articleId, view.fullName(), view.unitText(), view.firstGroup(),
                    plan, onHand, coming, overdue, min, max,
                    pack == null ? null : pack.size(), pack == null ? null : pack.label(),
                    view.purchasePrice()));
        }
        // The set's insertion order is dropped here. Rows end sorted by name ignoring case, with a
        // null name sorting as "".
        rows.sort(Comparator.comparing(c -> c.name() == null ? "" : c.name(), String.CASE_INSENSITIVE_ORDER));
        return rows;
    }

    /** Reads and prepares one location's history for the round. */
    private Snapshot snapshot(Round round, UUID locationId) {
        LocalDate from = round.today.minusDays(round.historyDays);
        LocalDate to = round.today.minusDays(1);
        // True only when the clamped history is exactly 365.
        boolean year = round.historyDays >= 365;
        ShopCalendar.ShopDays shop = calendar.days(locationId, from, to);
        // Measured over the asked window, before any widening.
        final double billsPerDay = shop.billsPerDay();
        // A year view reaches back to the first sale, but no further than LONG_HISTORY_DAYS.
        LocalDate fetchFrom = from;
        // Widening happens only for a year window with a first sale before it. A first sale 2000
        // days back is cut to 1096 days back; one 500 days back is taken as is. The shop days are
        // read again for the wider span, but billsPerDay keeps the value from the asked window.
        if (year && shop.firstSale() != null && shop.firstSale().isBefore(from)) {
            LocalDate longest = round.today.minusDays(LONG_HISTORY_DAYS);
            fetchFrom = shop.firstSale().isBefore(longest) ? longest : shop.firstSale();
            shop = calendar.days(locationId, fetchFrom, to);
        }
        InventoryServiceClient.DailyDemandView demand = inventory.dailyDemand(locationId, fetchFrom.toString(),
                to.toString());
        Map<UUID, ProductServiceClient.CatalogView> catalog = round.catalog();
        java.util.Set<LocalDate> ownOpen = shop.openWith(demand.openDays());
        DemandHistoryService.Stored imported = year && demandHistory != null
                ? storedHistory(locationId) : null;
        LocalDate ownFrom = ownStart(shop, ownOpen, to);
        // History imported from before the shop's own records widens the window
        // further back, again no further than LONG_HISTORY_DAYS.
        LocalDate windowFrom = fetchFrom;
        // Imported history is kept only when it starts before the shop's own records. Otherwise it
        // is dropped entirely, and no span, open day or quantity from it is used.
        if (imported != null && imported.firstDay().isBefore(ownFrom)) {
            LocalDate longest = round.today.minusDays(LONG_HISTORY_DAYS);
            LocalDate importFrom = imported.firstDay().isBefore(longest) ? longest
                    : imported.firstDay();
            if (importFrom.isBefore(windowFrom)) windowFrom = importFrom;
        } else {
            imported = null;
        }
        // Worked example for a year view with a first sale 500 days back and imported history from
        // 800 days back. fetchFrom is 500 days back and windowFrom 800 days back, both within
        // LONG_HISTORY_DAYS. That gives days 800, fetched 500 and an offset of 300, so the fetched
        // values fill indexes 300 to 799.
        final int days = (int) ChronoUnit.DAYS.between(windowFrom, to) + 1;
        int fetched = (int) ChronoUnit.DAYS.between(fetchFrom, to) + 1;
        // Days the window gained in front of the fetched span.
        int offset = days - fetched;
        // The imported open days count only before the shop's own records.
        java.util.Set<LocalDate> open = new java.util.HashSet<>(ownOpen);
        if (imported != null) {
            for (LocalDate d : imported.openDays()) {
                if (d.isBefore(ownFrom) && !d.isBefore(windowFrom)) open.add(d);
            }
        }
        // This array covers only the fetched span, indexed from fetchFrom. It reads the merged
        // set, so imported open days before ownFrom that fall inside the fetched span count as
        // open here too.
        boolean[] shopOpen = new boolean[fetched];
        for (int i = 0; i < fetched; i++) {
            shopOpen[i] = open.contains(fetchFrom.plusDays(i));
        }

        Map<UUID, InventoryServiceClient.ArticleDemandView> byArticle = new HashMap<>();
        List<DemandModel.Series> series = new ArrayList<>();
        Map<UUID, DemandModel.Imports.Span> spans = new HashMap<>();
        for (InventoryServiceClient.ArticleDemandView a : Optional.ofNullable(demand.articles())
                .orElse(List.<InventoryServiceClient.ArticleDemandView>of())) {
            ProductServiceClient.CatalogView view = catalog.get(a.articleId());
            // Articles missing from the active catalog, or composite ones, are left out of the
            // history altogether, so byArticle holds only plannable articles.
            if (view == null || view.composite()) continue;
            byArticle.put(a.articleId(), a);
            // A null or non-positive stock on hand counts as out of stock.
            boolean outOfStock = a.onHand() == null || a.onHand().signum() <= 0;
            // A null consumed array is taken as no days. The ledger check below gets the array cut
            // or zero-padded to exactly fetched days, while the unwidened series keeps the array
            // as delivered.
            double[] consumed = a.consumed() == null ? new double[0] : a.consumed();

            // Days on which the stock ledger shows the article could not sell.
            DemandDays.Result censored = a.openingStock() == null ? null
                    : DemandDays.of(DemandDays.fromLedger(Arrays.copyOf(consumed, fetched), a.openingStock(),
                    a.stockDays(), shopOpen));

            DemandHistoryService.Stored.Article old = imported == null
                    ? null : imported.articles().get(a.articleId());
            // With nothing to widen and no import for the article, the fetched arrays are used
            // unchanged and no import span is recorded.
            if (offset == 0 && old == null) {
                series.add(new DemandModel.Series(a.articleId(), view.firstGroup(), view.weighted(),
                        a.firstSeen(), consumed, outOfStock, censored));
                continue;
            }
            // The fetched days are placed at the end of the wider window; the
            // imported quantities fill the days before the shop's own records.
            double[] daily = new double[days];
            // Values past fetched are dropped. A shorter array leaves its remaining tail days at
            // zero.
            System.arraycopy(consumed, 0, daily, offset, Math.min(consumed.length, fetched));
            DemandDays.Result padded = censored == null ? null : pad(censored, offset, days);
            if (old != null) {
                spans.put(a.articleId(), importSpan(old, imported, windowFrom, ownFrom));
                // Runs on the padded result, so the imported days are written into the same arrays
                // the series keeps. Every day before ownFrom is overwritten, including any fetched
                // values there.
                placeImport(old, windowFrom, ownFrom, daily, padded);
            }
            series.add(new DemandModel.Series(a.articleId(), view.firstGroup(), view.weighted(),
                    a.firstSeen(), daily, outOfStock, padded));
        }
        if (imported != null) {
            // Articles known only from the imported history.
            for (DemandHistoryService.Stored.Article old : imported.articles().values()) {
                ProductServiceClient.CatalogView view = catalog.get(old.articleId());
                if (byArticle.containsKey(old.articleId()) || view == null || view.composite()) continue;
                double[] daily = new double[days];
                // The days from the shop's own records on have no data for it.
                boolean[] missing = new boolean[days];
                // own is the count of window days before the shop's own records, clamped to
                // 0..days. With windowFrom 800 days back and ownFrom 500 days back it is 300, so
                // the last 500 days are flagged missing rather than read as zero sales.
                int own = (int) Math.max(0L, Math.min(days, ChronoUnit.DAYS.between(windowFrom, ownFrom)));
                java.util.Arrays.fill(missing, own, days, true);
                var flags = new DemandDays.Flag[days];
                java.util.Arrays.fill(flags, DemandDays.Flag.NONE);
                DemandDays.Result result = new DemandDays.Result(new double[days], missing, flags);
                placeImport(old, windowFrom, ownFrom, daily, result);
                spans.put(old.articleId(), importSpan(old, imported, windowFrom, ownFrom));
                // Such an article is passed as out of stock and with no first-seen day.
                series.add(new DemandModel.Series(old.articleId(), view.firstGroup(), view.weighted(),
                        null, daily, true, result));
            }
        }
        // Yearly effects are applied only to windows shorter than a year.
        Map<UUID, ArticleForecast.CalendarEffects> yearly = yearlyEffects == null || round.historyDays >= 365
                ? Map.of() : yearlyEffects.of(locationId);
        DemandModel.Imports imports = imported == null || spans.isEmpty()
                ? null : new DemandModel.Imports(imported.sourceName(), ownFrom, spans);
        // Without imports, the window start is passed as ownFrom, so the whole window counts as
        // the shop's own records.
        Snapshot snapshot = new Snapshot(locationId, windowFrom, to, byArticle, series, open,
                shop.firstSale(), holidays == null ? null : holidays.calendar(),
                yearly, holidays == null ? null : holidays.rules(), imports,
                imports == null ? windowFrom : ownFrom,
                sharedPriors(catalog, billsPerDay), billsPerDay,
                weather(locationId, round.today), round.choices(locationId), round.learning(locationId));
        // No constructor takes the week, so it is set here. It must be in place before forecasts()
        // first runs, because history and fitOwn read it.
        snapshot.week = round.week(locationId);
        return snapshot;
    }

    /**
     * The weather for the location, or null when there is no source or it
     * cannot be read.
     */
    private Weather weather(UUID locationId, LocalDate today) {
        if (weatherSource == null) {
            return null;
        }
        try {
            return weatherSource.weatherFor(locationId, today);
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(ProposalCalculator.class).warn(
                    "Заявки: времето не се прочете ({}) - прогнозата е без него.", e.getMessage());
            return null;
        }
    }

    /** The other shops' priors, or none when unavailable. */
    private SharedPriors sharedPriors(Map<UUID, ProductServiceClient.CatalogView> catalog, double billsPerDay) {
        if (sharedPriors == null) {
            return SharedPriors.NONE;
        }
        try {
            return sharedPriors.priorsFor(catalog.values(), billsPerDay);
        } catch (RuntimeException e) {
            return SharedPriors.NONE;
        }
    }

    private DemandHistoryService.Stored storedHistory(UUID locationId) {
        try {
            return demandHistory.stored(locationId);
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(ProposalCalculator.class).warn(
                    "Заявки: историята от старата програма не се прочете ({}) - прогнозата е без нея.",
                    e.getMessage());
            return null;
        }
    }

    /** Where the shop's own records begin: the first sale, else the first open
     *  day, else the day after the window. */
    static LocalDate ownStart(ShopCalendar.ShopDays shop, java.util.Set<LocalDate> open, LocalDate to) {
        if (shop.firstSale() != null) {
            return shop.firstSale();
        }
        // When neither a sale nor an open day is known, the day after the window is returned.
        // Every window day then lies before the shop's own records, and an import may fill all of
        // them.
        return open.stream().min(java.util.Comparator.naturalOrder()).orElse(to.plusDays(1));
    }

    /**
     * Places a result fetched for the last days into arrays covering the whole
     * window; the leading days stay empty and uncensored.
     */
    static DemandDays.Result pad(DemandDays.Result fetched, int start, int days) {
        double[] value = new double[days];
        boolean[] censored = new boolean[days];
        var flags = new DemandDays.Flag[days];
        java.util.Arrays.fill(flags, DemandDays.Flag.NONE);
        // width keeps the copy inside the target. With days 800, start 300 and a 600-long result,
        // only 500 values are placed.
        int width = Math.min(fetched.value().length, days - start);
        System.arraycopy(fetched.value(), 0, value, start, width);
        System.arraycopy(fetched.censored(), 0, censored, start, Math.min(fetched.censored().length, width));
        System.arraycopy(fetched.flags(), 0, flags, start, Math.min(fetched.flags().length, width));
        return new DemandDays.Result(
                value, censored, flags,
                place(fetched.open(), start, width, days),
                place(fetched.close(), start, width, days));
    }

    /** Stock levels placed the same way; days without a value are NaN. */
    private static double[] place(double[] stock, int start, int width, int days) {
        if (stock == null) {
            return null;
        }
        double[] value = new double[days];
        // A day with no known stock holds NaN, so it stays apart from a real stock of zero.
        java.util.Arrays.fill(value, Double.NaN);
        System.arraycopy(stock, 0, value, start, Math.min(stock.length, width));
        return value;
    }

    /**
     * Writes the imported quantities for the days before the shop's own
     * records; those days are not censored.
     */
    static void placeImport(DemandHistoryService.Stored.Article old, LocalDate windowFrom, LocalDate ownFrom,
                            double[] daily, DemandDays.Result days) {
        // start is the number of days before ownFrom, clamped to the array length. It is 0 when
        // ownFrom is on or before windowFrom, and then nothing is written.
        int start = (int) Math.max(0, Math.min(daily.length,
                java.time.temporal.ChronoUnit.DAYS.between(windowFrom, ownFrom)));
        for (int i = 0; i < start; i++) {
            double value = old.on(windowFrom.plusDays(i));
            daily[i] = value;
            if (days != null) {
                days.value()[i] = value;
                days.censored()[i] = false;
            }
        }
    }

    /** The span the imported data covers for this article, clipped to the
     *  window and ending before the shop's own records. */
    static DemandModel.Imports.Span importSpan(
            DemandHistoryService.Stored.Article old, DemandHistoryService.Stored imported,
            LocalDate windowFrom, LocalDate ownFrom) {
        LocalDate start = old.firstDay().isBefore(windowFrom) ? windowFrom : old.firstDay();
        // The span ends at the import's last day or the day before ownFrom, whichever is earlier.
        // The start moves up to windowFrom when the import reaches further back.
        LocalDate end = imported.lastDay().isBefore(ownFrom)
                ? imported.lastDay() : ownFrom.minusDays(1);
        return new DemandModel.Imports.Span(start, end);
    }

    /**
     * Each article's main supplier: the best one within RECENT_SUPPLIER_DAYS,
     * else the best one within SUPPLIER_WINDOW_DAYS.
     */
    Map<UUID, UUID> mainSuppliers(Instant now) {
        Map<UUID, SupplierDeliveryScheduleRepository.SupplierArticleStat> recent = new HashMap<>();
        for (SupplierDeliveryScheduleRepository.SupplierArticleStat s :
                schedules.supplierArticleStats(now.minus(RECENT_SUPPLIER_DAYS, ChronoUnit.DAYS))) {
            // Recent stats prefer the supplier with more deliveries, yearly stats the one that
            // delivered last. Ties fall to the other measure, then to the larger supplier id.
            recent.merge(s.getArticleId(), s, (a, b) -> better(a, b, true));
        }
        Map<UUID, SupplierDeliveryScheduleRepository.SupplierArticleStat> old = new HashMap<>();
        for (SupplierDeliveryScheduleRepository.SupplierArticleStat s :
                schedules.supplierArticleStats(now.minus(SUPPLIER_WINDOW_DAYS, ChronoUnit.DAYS))) {
            old.merge(s.getArticleId(), s, (a, b) -> better(a, b, false));
        }
        // Recent deliveries override the yearly fallback.
        Map<UUID, UUID> suppliers = new HashMap<>();
        old.forEach((a, s) -> suppliers.put(a, s.getSupplierId()));
        // Written after the yearly map, so a recent supplier replaces the yearly one for the same
        // article.
        recent.forEach((a, s) -> suppliers.put(a, s.getSupplierId()));
        return suppliers;
    }

    /** The better of two stats: by delivery count or by last delivery, as asked,
     *  the other breaking ties; then the larger supplier id. */
    static SupplierDeliveryScheduleRepository.SupplierArticleStat better(
            SupplierDeliveryScheduleRepository.SupplierArticleStat a,
            SupplierDeliveryScheduleRepository.SupplierArticleStat b, boolean countFirst) {
        long countA = a.getDeliveries() == null ? 0 : a.getDeliveries().longValue();
        long countB = b.getDeliveries() == null ? 0 : b.getDeliveries().longValue();
        Instant lastA = a.getLastAt() == null ? Instant.EPOCH : a.getLastAt();
        Instant lastB = b.getLastAt() == null ? Instant.EPOCH : b.getLastAt();
        int byCount = Long.compare(countA, countB);
        int byLast = lastA.compareTo(lastB);
        int d = countFirst ? (byCount != 0 ? byCount : byLast) : (byLast != 0 ? byLast : byCount);
        // Only an exact tie on both measures reaches the id, and the ids must then be non-null.
        // With equal ids, a is kept.
        if (d == 0) d = a.getSupplierId().compareTo(b.getSupplierId());
        return d >= 0 ? a : b;
    }

    List<OpenOrder> openOrders() {
        Map<UUID, OpenOrder> orders = new LinkedHashMap<>();
        for (OrderProposalRepository.OpenOrderLine line : proposals.openOrderLines(OPEN)) {
            // The first line of an order sets its header fields; later lines only add quantities.
            // The sending time falls back to the creation time. A null planned flag reads as not
            // planned, unlike the record's short constructor, which defaults to planned.
            OpenOrder o = orders.computeIfAbsent(line.getOrderId(),
                    k -> new OpenOrder(k, line.getOrderNumber(), line.getSupplierId(), line.getLocationId(),
                            line.getExpectedDate(),
                            line.getSentAt() != null ? line.getSentAt() : line.getCreatedAt(),
                            new HashMap<>(),
                            Boolean.TRUE.equals(line.getPlanned())));
            // Lines with no article or nothing outstanding add nothing. The order is still listed,
            // possibly with an empty outstanding map, so it can be answered and gets a standing.
            if (line.getArticleId() != null && line.getOutstanding() != null
                    && line.getOutstanding().signum() > 0) {
                o.outstanding().merge(line.getArticleId(), line.getOutstanding(), BigDecimal::add);
            }
        }
        return new ArrayList<>(orders.values());
    }

    /**
     * The booked deliveries since a day before the oldest open order was sent,
     * but no further back than SLOT_DAYS.
     */
    List<Delivery> deliveriesFor(List<OpenOrder> orders, LocalDate today) {
        Instant oldest = null;
        for (OpenOrder o : orders) {
            if (o.sentAt() != null && (oldest == null || o.sentAt().isBefore(oldest))) oldest = o.sentAt();
        }
        // Orders with no sending time do not set the bound. If none has one, no deliveries are
        // read at all.
        if (oldest == null) return List.of();
        ZoneId zone = clock.getZone();
        Instant bound = today.minusDays(SLOT_DAYS).atStartOfDay(zone).toInstant();
        // One day of slack before the oldest sending. An order sent 10 days ago makes the read
        // start 11 days back; one sent 50 days ago is held to 30 days back.
        oldest = oldest.minus(1, ChronoUnit.DAYS);
        if (oldest.isBefore(bound)) oldest = bound;
        List<Delivery> deliveries = new ArrayList<>();
        for (SupplierDeliveryScheduleRepository.BookedDocument d : schedules.bookedDocumentsSince(oldest)) {
            LocalDate orderDay = d.getOrderExpectedDate() != null
                    ? d.getOrderExpectedDate()
                    : d.getOrderSentAt() == null ? null : d.getOrderSentAt().atZone(zone).toLocalDate();
            // The order's day and kind are kept only for bookings made under an order. They stand
            // in when that order is no longer open.
            deliveries.add(new Delivery(d.getSupplierId(), d.getLocationId(),
                    SupplierScheduleService.deliveryDay(d, zone), d.getBookedAt(),
                    d.getPurchaseOrderId(), d.getPurchaseOrderId() == null ? null : orderDay,
                    d.getPurchaseOrderId() == null ? null : d.getOrderPlanned()));
        }
        return deliveries;
    }

    /** Module deliveries and expected days of orders no longer open, within
     *  SLOT_DAYS of today. */
    List<Slot> slots(LocalDate today) {
        LocalDate since = today.minusDays(SLOT_DAYS);
        LocalDate until = today.plusDays(SLOT_DAYS);
        List<Slot> slots = new ArrayList<>();
        // Both sources cover today plus or minus SLOT_DAYS. They serve only as competing days for
        // deliveries booked without an order.
        for (OrderProposalRepository.DeliverySlot s : proposals.moduleDeliveries(since, until)) {
            slots.add(new Slot(s.getSupplierId(), s.getLocationId(), s.getDeliveryDay()));
        }
        for (OrderProposalRepository.DeliverySlot s : proposals.ordersExpected(NOT_OPEN, since, until)) {
            slots.add(new Slot(s.getSupplierId(), s.getLocationId(), s.getDeliveryDay()));
        }
        return slots;
    }

    /**
     * Decides which open orders the deliveries answered.
     *
     * A delivery booked under an order answers that order. One without an
     * order goes to the open order of the same supplier and location whose
     * expected day is nearest to it, unless another known slot is nearer.
     * Either way, an order of the other kind (planned or not) expected on the
     * same day is counted as delivered with it.
     */
    static Set<UUID> delivered(List<OpenOrder> orders, List<Slot> slots,
                               List<Delivery> deliveries, ZoneId zone) {
        Map<UUID, OpenOrder> byId = new HashMap<>();
        Map<String, List<OpenOrder>> bySource = new HashMap<>();
        for (OpenOrder o : orders) {
            byId.put(o.id(), o);
            bySource.computeIfAbsent(key(o.supplierId(), o.locationId()), k -> new ArrayList<>()).add(o);
        }
        Map<String, Set<LocalDate>> slotsBySource = new HashMap<>();
        for (Slot s : slots) {
            if (s.supplierId() == null || s.day() == null) continue;
            slotsBySource.computeIfAbsent(key(s.supplierId(), s.locationId()), k -> new HashSet<>()).add(s.day());
        }
        // In booking order, so the result does not depend on the input order.
        List<Delivery> ordered = new ArrayList<>(deliveries);
        // Bookings without a time sort first. The order matters because each answer enters the
        // delivered set, and takesItBefore and companion consult that set for every later
        // delivery.
        ordered.sort(Comparator.comparing(Delivery::bookedAt, Comparator.nullsFirst(Comparator.<Instant>naturalOrder())));
        Set<UUID> delivered = new java.util.HashSet<>();
        for (Delivery d : ordered) {
            LocalDate stamped = null;
            Boolean stampedPlanned = null;
            if (d.purchaseOrderId() != null) {
                OpenOrder under = byId.get(d.purchaseOrderId());
                if (under != null) {
                    delivered.add(under.id());
                    stamped = expectedFrom(under, zone);
                    stampedPlanned = under.planned();
                } else {
                    // The order is no longer open; its day and kind still
                    // come with the booking.
                    stamped = d.orderDay();
                    stampedPlanned = d.orderPlanned();
                }
            } else if (d.supplierId() != null && d.day() != null) {
                String key = key(d.supplierId(), d.locationId());
                List<OpenOrder> candidates = bySource.getOrDefault(key, List.of());
                // The nearest day is taken over both the candidates' expected days and the known
                // slots. If a slot is strictly nearer, no order's day matches and the delivery
                // answers nothing. For example, with a delivery on day D, an order expected on D+3
                // and a slot on D+1, nothing is answered. At equal distance the earlier day wins,
                // so a slot on D-1 beats an order on D+1.
                LocalDate nearest = null;
                for (OpenOrder o : candidates) {
                    nearest = nearer(d.day(), nearest, expectedFrom(o, zone));
                }
                for (LocalDate day : slotsBySource.getOrDefault(key, Set.of())) {
                    nearest = nearer(d.day(), nearest, day);
                }
                OpenOrder chosen = null;
                for (OpenOrder o : candidates) {
                    if (nearest == null || !nearest.equals(expectedFrom(o, zone))) continue;
                    if (!canBeFor(o, d, zone)) continue;
                    // Among the orders on the nearest day that the delivery could be for, one not
                    // yet answered wins over one an earlier delivery already answered.
                    if (chosen == null || takesItBefore(o, chosen, delivered)) chosen = o;
                }
                if (chosen != null) {
                    delivered.add(chosen.id());
                    stamped = expectedFrom(chosen, zone);
                    stampedPlanned = chosen.planned();
                }
            }
            // Runs for every delivery, including one booked under an order that is no longer open,
            // as long as that order's day and kind came with the booking.
            OpenOrder companion = companion(bySource, d, stamped, stampedPlanned, delivered, zone);
            if (companion != null) {
                delivered.add(companion.id());
            }
        }
        return delivered;
    }

    /**
     * The open order of the other kind (planned or not) expected on the same
     * day as the one the delivery answered, or null.
     */
    private static OpenOrder companion(Map<String, List<OpenOrder>> bySource, Delivery d,
                                       LocalDate stamped, Boolean stampedPlanned,
                                       Set<UUID> used, ZoneId zone) {
        if (stamped == null || stampedPlanned == null) return null;
        if (d.supplierId() == null || d.day() == null) return null;
        OpenOrder companion = null;
        for (OpenOrder o : bySource.getOrDefault(key(d.supplierId(), d.locationId()), List.of())) {
            // Only the opposite kind counts, and never an order already answered, so one delivery
            // adds at most one companion.
            if (o.planned() == stampedPlanned || used.contains(o.id())) continue;
            if (!stamped.equals(expectedFrom(o, zone))) continue;
            if (!canBeFor(o, d, zone)) continue;
            if (companion == null || takesItBefore(o, companion, used)) companion = o;
        }
        return companion;
    }

    /** Of two days, the one nearer to day; at equal distance, the earlier. */
    static LocalDate nearer(LocalDate day, LocalDate a, LocalDate b) {
        if (a == null) return b;
        if (b == null) return a;
        long da = Math.abs(ChronoUnit.DAYS.between(day, a));
        long db = Math.abs(ChronoUnit.DAYS.between(day, b));
        if (da != db) return da < db ? a : b;
        return a.isBefore(b) ? a : b;
    }

    /** The day the order is expected; without one, the day it was sent. */
    private static LocalDate expectedFrom(OpenOrder o, ZoneId zone) {
        if (o.expectedDate() != null) return o.expectedDate();
        return sentDay(o, zone);
    }

    private static LocalDate sentDay(OpenOrder o, ZoneId zone) {
        return o.sentAt() == null ? null : o.sentAt().atZone(zone).toLocalDate();
    }

    /**
     * Whether the delivery can have answered the order at all.
     */
    private static boolean canBeFor(OpenOrder o, Delivery d, ZoneId zone) {
        // It must have been booked after the order was sent.
        if (o.sentAt() != null && (d.bookedAt() == null || !d.bookedAt().isAfter(o.sentAt()))) {
            return false;
        }
        // At most a day before the expected date, or not before the sending day.
        LocalDate floor = o.expectedDate() != null
                ? o.expectedDate().minusDays(1)
                : sentDay(o, zone);
        // An order expected on day E accepts deliveries from E-1 on; an undated one sent on day S
        // accepts them from S on. d.day() must not be null here, and both callers check it.
        return floor == null || !d.day().isBefore(floor);
    }

    /** Which of two orders takes a delivery first: one not yet answered, then
     *  the earlier sent (unsent first), then the smaller id. */
    private static boolean takesItBefore(OpenOrder a, OpenOrder b, java.util.Set<UUID> taken) {
        boolean aTaken = taken.contains(a.id());
        boolean bTaken = taken.contains(b.id());
        if (aTaken != bTaken) return !aTaken;
        int byDay = Comparator.nullsFirst(Comparator.<Instant>naturalOrder())
                .compare(a.sentAt(), b.sentAt());
        if (byDay != 0) return byDay < 0;
        return a.id().compareTo(b.id()) < 0;
    }

    private static String key(UUID supplierId, UUID locationId) {
        // A null location maps to the default location, the same mapping onOrder uses, so orders,
        // slots and deliveries without one still meet each other.
        return supplierId + "|" + (locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId);
    }

    /** The standing of every open order, decided once. */
    static Map<UUID, Standing> standings(List<OpenOrder> orders, List<Slot> slots,
                                          List<Delivery> deliveries, LocalDate today, ZoneId zone) {
        Set<UUID> delivered = delivered(orders, slots, deliveries, zone);
        Map<UUID, Standing> standings = new HashMap<>();
        for (OpenOrder o : orders) {
            standings.put(o.id(), standing(o, delivered.contains(o.id()), today, zone));
        }
        return standings;
    }

    /**
     * One order's standing.
     */
    static Standing standing(OpenOrder o, boolean answered, LocalDate today, ZoneId zone) {
        if (answered) return Standing.DELIVERED;
        if (o.expectedDate() != null) {
            // Long past the expected date without an arrival: stale.
            if (o.expectedDate().plusDays(STALE_DAYS).isBefore(today)) {
                return Standing.STALE;
            }
            // Past the expected date and the grace days: late.
            if (o.expectedDate().plusDays(LATE_GRACE_DAYS).isBefore(today)) {
                return Standing.LATE;
            }
            return Standing.COMING;
        }
        // No date on the order: it is believed for STALE_DAYS after sending.
        LocalDate sent = sentDay(o, zone);
        // An undated order is never LATE. It stays COMING through the sending day plus 14 days and
        // is STALE from the day after.
        if (sent != null && sent.plusDays(STALE_DAYS).isBefore(today)) {
            return Standing.STALE;
        }
        return Standing.COMING;
    }

    /** One order's standing against the given deliveries alone. */
    static Standing standing(OpenOrder o, List<Delivery> deliveries, LocalDate today, ZoneId zone) {
        return standings(List.of(o), List.of(), deliveries, today, zone).get(o.id());
    }

    /**
     * What is ordered for the location: coming orders expected before the
     * next delivery (or undated) count as coming, late orders as overdue with
     * a note naming them. Stale and delivered orders count for nothing.
     */
    static OnOrder onOrder(List<OpenOrder> orders, Map<UUID, Standing> standings,
                           UUID locationId, LocalDate nextPlanned, UUID excludingOrder) {
        Map<UUID, BigDecimal> coming = new HashMap<>();
        Map<UUID, BigDecimal> overdue = new HashMap<>();
        Map<UUID, List<String>> notes = new HashMap<>();
        for (OpenOrder o : orders) {
            if (o.id().equals(excludingOrder)) continue;
            UUID orderLocation = o.locationId() == null ? OrderPlanningService.DEFAULT_LOCATION : o.locationId();
            if (!orderLocation.equals(locationId)) continue;
            // An order missing from the standings map counts as COMING.
            Standing standing = standings.getOrDefault(o.id(), Standing.COMING);
            // A coming order expected on or after the next planned delivery counts for nothing
            // here. Undated orders, or any order when no next delivery is given, count in full.
            if (standing == Standing.COMING && (o.expectedDate() == null
                    || nextPlanned == null || o.expectedDate().isBefore(nextPlanned))) {
                o.outstanding().forEach((articleId, qty) ->
                        coming.merge(articleId, qty, BigDecimal::add));
            } else if (standing == Standing.LATE) {
                // Each late order adds its own note. An article late on two orders gets both notes
                // joined with "; ".
                String note = "по " + o.number() + " (очаквана " + OrderPlanner.dayText(o.expectedDate()) + ")";
                o.outstanding().forEach((articleId, qty) -> {
                    overdue.merge(articleId, qty, BigDecimal::add);
                    notes.computeIfAbsent(articleId, k -> new ArrayList<>()).add(note);
                });
            }
        }
        Map<UUID, String> overdueNotes = new HashMap<>();
        notes.forEach((articleId, list) -> overdueNotes.put(articleId, String.join("; ", list)));
        return new OnOrder(coming, overdue, overdueNotes);
    }

    /**
     * The standing of every open order, decided as in any round.
     */
    public Map<UUID, Standing> standings() {
        // A throwaway round whose history length does not matter. Open orders, slots and
        // deliveries are read afresh on every call.
        return new Round(0).standings();
    }

    /** Which bundle the order is measured in, and how many units it holds. */
    record Pack(BigDecimal size, String label) {}

    /**
     * The bundle the article is ordered in: an active carton of at least two
     * units, else the first such pack; null when there is none or the
     * catalogue does not answer.
     */
    Pack packOf(UUID articleId) {
        List<ProductServiceClient.BundleView> bundles;
        try {
            bundles = products.bundles(articleId);
        } catch (FeignException e) {
            return null;
        }
        if (bundles == null) {
            return null;
        }
        Pack stack = null;
        for (ProductServiceClient.BundleView b : bundles) {
            if (b == null
                    || !b.active()
                    || b.quantityPerBundle() == null
                    || b.quantityPerBundle().intValue() < 2) continue;
            // The first active CARTON of at least two units is returned at once; otherwise the
            // first such PACK is returned. quantityPerBundle is truncated to an integer, so 2.9
            // counts as 2 and 1.5 is skipped.
            if ("CARTON".equals(b.unitOfMeasure())) {
                return new Pack(BigDecimal.valueOf(b.quantityPerBundle().intValue()), "кашон");
            }
            if ("PACK".equals(b.unitOfMeasure()) && stack == null) {
                stack = new Pack(BigDecimal.valueOf(b.quantityPerBundle().intValue()), "стек");
            }
        }
        return stack;
    }

    /** Where an open order stands: COMING while expected, LATE past the grace
     *  days, DELIVERED once a delivery answered it, STALE when too old to
     *  count. */
    public enum Standing { COMING, LATE, DELIVERED, STALE }

    /** What is on order per article: coming, overdue, and notes naming the
     *  late orders. */
    public record OnOrder(
            Map<UUID, BigDecimal> coming,
            Map<UUID, BigDecimal> overdue,
            Map<UUID, String> overdueNotes) {}

    public record Computed(
            UUID articleId,
            String name,
            String unit,
            String group,
            OrderPlanner.Plan plan,
            BigDecimal onHand,
            BigDecimal onOrder,
            BigDecimal overdue,
            BigDecimal manualMin,
            BigDecimal manualMax,
            BigDecimal pack,
            String packLabel,
            BigDecimal unitPrice) {

        /** For callers with nothing overdue. */
        public Computed(UUID articleId, String name, String unit, String group,
                        OrderPlanner.Plan plan, BigDecimal onHand, BigDecimal onOrder,
                        BigDecimal manualMin, BigDecimal manualMax,
                        BigDecimal pack, String packLabel, BigDecimal unitPrice) {
            this(articleId, name, unit, group, plan, onHand, onOrder, null,
                    manualMin, manualMax, pack, packLabel, unitPrice);
        }
    }

    /** One open order with its outstanding quantity per article; planned
     *  defaults to true. */
    public record OpenOrder(UUID id, String number, UUID supplierId, UUID locationId,
                            LocalDate expectedDate, Instant sentAt,
                            Map<UUID, BigDecimal> outstanding, boolean planned) {

        public OpenOrder(UUID id, String number, UUID supplierId, UUID locationId,
                         LocalDate expectedDate, Instant sentAt,
                         Map<UUID, BigDecimal> outstanding) {
            this(id, number, supplierId, locationId, expectedDate, sentAt, outstanding, true);
        }
    }

    /** A booked delivery; {@code purchaseOrderId} is the order it was booked
     *  under (null when none), {@code orderDay} and {@code orderPlanned} that
     *  order's expected day and kind, when known. */
    public record Delivery(UUID supplierId, UUID locationId, LocalDate day, Instant bookedAt,
                           UUID purchaseOrderId, LocalDate orderDay, Boolean orderPlanned) {

        public Delivery(UUID supplierId, UUID locationId, LocalDate day, Instant bookedAt,
                        UUID purchaseOrderId) {
            this(supplierId, locationId, day, bookedAt, purchaseOrderId, null, null);
        }

        public Delivery(UUID supplierId, UUID locationId, LocalDate day, Instant bookedAt) {
            this(supplierId, locationId, day, bookedAt, null);
        }
    }

    /** A known delivery day of a supplier at a location. */
    public record Slot(UUID supplierId, UUID locationId, LocalDate day) {}
}
