/*
 * Plans supplier orders for each supplier, location and delivery day, and stores each plan as an
 * OrderProposal whose id is derived from those three values. Schedules and the shop calendar give
 * the order day and the next delivery. ProposalCalculator produces line figures, which merge folds
 * into the stored lines while keeping quantities a person edited; recount then sets the totals and
 * toView builds the response. People open, edit, tick stock, dismiss, reopen and send proposals,
 * and every change raises the proposal's revision so that edits based on an older revision are
 * refused. The shared settings row records the planner node, service level and hours, and runDue
 * reads it to prepare or refresh proposals automatically, but only on the planner node. Heavy
 * reads and calculations run in read-only transactions or outside any transaction, and the write
 * transaction then reads the proposal again before changing it.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.OrderPlanningSettings;
import bg.market.purchase.domain.OrderProposal;
import bg.market.purchase.domain.OrderProposalLine;
import bg.market.purchase.domain.PurchaseOrder;
import bg.market.purchase.dto.OrderPlanningDtos;
import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.repository.OrderPlanningSettingsRepository;
import bg.market.purchase.repository.OrderProposalRepository;
import bg.market.purchase.repository.PurchaseOrderRepository;
import bg.market.purchase.service.PurchaseOrderService;
import bg.market.replication.ClusterMembership;
import bg.market.replication.NodeIdentity;
import bg.market.replication.ReplicationContext;
import bg.market.replication.ReplicationStore;
import bg.market.replication.SentFields;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Предложения за поръчка към доставчик за дата на доставка: изчисление, преглед,
 * редактиране, изпращане и автоматична подготовка.
 */
@Service
public class OrderPlanningService {

    /**
     * Used only for warnings and info lines from the automatic and holiday-driven recalculations;
     * failures there are logged and skipped rather than thrown.
     */
    private static final Logger log = LoggerFactory.getLogger(OrderPlanningService.class);

    /** Работно място по подразбиране, когато не е зададено друго. */
    public static final UUID DEFAULT_LOCATION =
            UUID.fromString("10000000-0000-4000-8000-000000000001");

    /** Колко дни напред показва {@link #upcoming(UUID)}. */
    static final int UPCOMING_DAYS = 7;
    /** Колко дни назад се търсят изпратени заявки със закъсняла доставка. */
    static final int LATE_DELIVERY_DAYS = 14;
    /** Колко дни история определят работните места на доставчиците. */
    static final int LOCATION_DAYS = 90;
    /** Колко дни отвъд срока за поръчка гледа автоматичната подготовка. */
    static final int CATCH_UP_DAYS = 7;
    /** Източник на автоматичния работен процес. */
    public static final String AUTOMATIC = "Заявки (автоматично)";
    /** Статус на прогнозен, още неподготвен ред от „Какво предстои“ - дава го {@link #upcoming(UUID)}, не някоя заявка. */
    public static final String NOT_PREPARED = "NOT_PREPARED";
    /**
     * Formats delivery days in error messages, log lines and the note attached to a sent purchase
     * order.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Proposals are looked up by the id from OrderProposal.idFor, so asking again for the same
     * supplier, location and delivery day finds the same row instead of creating a second one.
     */
    private final OrderProposalRepository proposals;
    /**
     * Holds the single settings row; currentSettings falls back to defaults when that row does not
     * exist yet.
     */
    private final OrderPlanningSettingsRepository settingsRepository;
    private final SupplierScheduleService schedules;
    /**
     * Supplies calculation rounds and per-article figures; a Round is fetched once and reused
     * across many proposals in runDue and reworkAfterAnswer.
     */
    private final ProposalCalculator calculator;
    /**
     * Gives the closed weekdays per location, which orderDay uses to move order days backwards.
     */
    private final ShopCalendar calendar;
    private final PurchaseOrderService purchaseOrderService;
    private final PurchaseOrderRepository purchaseOrderRepository;
    private final ProductServiceClient products;
    /**
     * Compared with the planner node id in the settings to decide whether this process plans.
     */
    private final NodeIdentity node;
    private final ClusterMembership membership;
    private final ReplicationStore replicationStore;
    /**
     * Read-write template used for every change; each public mutator wraps its writes in one
     * execute call.
     */
    private final TransactionTemplate transaction;
    /**
     * Same transaction manager as the write template, but flagged read-only in the constructor;
     * used for lookups done before a calculation or outside a write.
     */
    private final TransactionTemplate readOnly;
    /**
     * Every today, now and preparedAt value in this class comes from this clock, so replacing it
     * through setClock shifts all date logic together.
     */
    private Clock clock = Clock.systemDefaultZone();

    /** Денят, в който графиците на доставчиците са проверени последно. */
    private volatile LocalDate detectedOn;
    /** Начало на етикета за състояние от по-нова версия. */
    static final String NEWER_STATE = "от по-нова версия: ";

    /** Дървото на групите; по избор, ползва се в {@link #toView}. */
    private GroupTree groupTree;

    public OrderPlanningService(OrderProposalRepository proposals,
                                OrderPlanningSettingsRepository settingsRepository,
                                SupplierScheduleService schedules,
                                ProposalCalculator calculator, ShopCalendar calendar,
                                PurchaseOrderService purchaseOrderService,
                                PurchaseOrderRepository purchaseOrderRepository,
                                ProductServiceClient products,
                                NodeIdentity node, ClusterMembership membership,
                                ReplicationStore replicationStore,
                                PlatformTransactionManager transactionManager) {
        this.proposals = proposals;
        this.settingsRepository = settingsRepository;
        this.schedules = schedules;
        this.calculator = calculator;
        this.calendar = calendar;
        this.purchaseOrderService = purchaseOrderService;
        this.purchaseOrderRepository = purchaseOrderRepository;
        this.products = products;
        this.node = node;
        this.membership = membership;
        this.replicationStore = replicationStore;
        // Two templates over one manager: this one keeps the default, read-write behaviour.
        this.transaction = new TransactionTemplate(transactionManager);
        this.readOnly = new TransactionTemplate(transactionManager);
        // Marks only the second template read-only; the write template stays unaffected.
        this.readOnly.setReadOnly(true);
    }

    /**
     * Package-private; swapping the clock changes what every later call treats as today, including
     * the once-a-day detection check in runDue.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Записаните настройки или тези по подразбиране, ако още няма. */
    public OrderPlanningSettings currentSettings() {
        // Reads the row on every call and does not save the defaults; they are persisted only when
        // a caller saves, for example in updateSettings or claimPlannerIfUnset.
        return settingsRepository.findById(OrderPlanningSettings.ID)
                .orElseGet(OrderPlanningSettings::defaults);
    }

    // ---------------------------------------------------------------------
    // Планиращ
    // ---------------------------------------------------------------------

    public OrderPlanningDtos.Settings settings() {
        // Reports whether this node is the planner, based on the current node id.
        return toView(currentSettings());
    }

    public OrderPlanningDtos.Settings updateSettings(OrderPlanningDtos.SettingsUpdate update, String by) {
        // A null sent-set means no field filtering: every non-null field of the update is applied.
        return updateSettings(update, by, null);
    }

    static OrderPlanningDtos.SettingsUpdate onlySent(OrderPlanningDtos.SettingsUpdate update, Set<String> sent) {
        // Fields not named in the sent set are turned into null, and updateSettings treats null as
        // leave unchanged; for example, with sent = {serviceLevel} only the service level can
        // change even if the body carried the other values.
        return sent == null ? update : new OrderPlanningDtos.SettingsUpdate(
                SentFields.sent(sent, "planHere") ? update.planHere() : null,
                SentFields.sent(sent, "serviceLevel") ? update.serviceLevel() : null,
                SentFields.sent(sent, "prepareHour") ? update.prepareHour() : null,
                SentFields.sent(sent, "refreshHour") ? update.refreshHour() : null);
    }

    public OrderPlanningDtos.Settings updateSettings(OrderPlanningDtos.SettingsUpdate sentUpdate, String by, Set<String> sent) {
        // Filtering happens before the transaction, so the lambda sees only fields the caller
        // actually sent.
        OrderPlanningDtos.SettingsUpdate update = onlySent(sentUpdate, sent);
        return transaction.execute(status -> {
            OrderPlanningSettings settings = currentSettings();
            // Only an explicit TRUE moves planning to this node; false or null never clears or
            // changes the stored planner.
            if (Boolean.TRUE.equals(update.planHere())) {
                settings.setPlannerNodeId(node.nodeId());
            }
            if (update.serviceLevel() != null) {
                BigDecimal level = update.serviceLevel();
                // Both bounds are inclusive: 0.5 and 0.99 pass, 0.995 is above 0.99 and is
                // rejected, and 0.49 is rejected.
                if (level.compareTo(new BigDecimal("0.5")) < 0
                        || level.compareTo(new BigDecimal("0.99")) > 0) {
                    throw new IllegalArgumentException("Сигурността трябва да е между 50% и 99%.");
                }
                // Stored with three decimals, rounding half up, so 0.9555 becomes 0.956.
                settings.setServiceLevel(level.setScale(3, RoundingMode.HALF_UP));
            }
            if (update.prepareHour() != null) {
                // The prepare hour and refresh hour pass through hour(), so a value of 24 or -1
                // aborts the whole update with nothing saved.
                settings.setPrepareHour(hour(update.prepareHour()));
            }
            if (update.refreshHour() != null) {
                settings.setRefreshHour(hour(update.refreshHour()));
            }
            // The author is recorded even when the update changed no field.
            settings.setUpdatedBy(by);
            // Saving here also creates the row the first time, when currentSettings returned
            // defaults.
            return toView(settingsRepository.save(settings));
        });
    }

    /** Отбелязва деня, за който минимумите са изчислени автоматично. */
    public void markAutoMinComputed(LocalDate day) {
    	// A null day, or the day already stored, leaves the row untouched, so repeating the call
    	// for the same day causes no write.
    	transaction.executeWithoutResult(status -> {
            OrderPlanningSettings settings = currentSettings();
            if (day != null && !day.equals(settings.getAutoMinComputedOn())) {
                settings.setAutoMinComputedOn(day);
                settingsRepository.save(settings);
            }
        });
    }

    /**
     * Same rule as markAutoMinComputed, applied to the accuracy day.
     */
    public void markAccuracyComputed(LocalDate day) {
    	transaction.executeWithoutResult(status -> {
            OrderPlanningSettings settings = currentSettings();
            if (day != null && !day.equals(settings.getAccuracyComputedOn())) {
                settings.setAccuracyComputedOn(day);
                settingsRepository.save(settings);
            }
        });
    }

    /**
     * Accepts 0 to 23 inclusive and returns the value unchanged; anything else throws before any
     * setter runs.
     */
    private static int hour(int hour) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Часът трябва да е между 0 и 23.");
        }
        return hour;
    }

    /** Само записаният планиращ възел подготвя заявките. */
    public boolean thisTillPlans() {
        // Stricter than mayPlanHere: with no planner chosen, equals(null) is false, so no node
        // counts as the planner.
        return node.nodeId().equals(currentSettings().getPlannerNodeId());
    }

    public boolean mayPlanHere() {
        // Used where any node may act while no planner is set yet, unlike thisTillPlans.
        String planner = currentSettings().getPlannerNodeId();
        // Без избран планиращ може да се планира от всеки възел.
        return planner == null || node.nodeId().equals(planner);
    }

    /**
     * Прави този възел планиращ, ако още няма избран. Присъединен възел, който още не е
     * теглил данни, не заявява.
     */
    boolean claimPlannerIfUnset() {
        // A quick check outside any transaction; the same check runs again inside the write, in
        // case another call set a planner in between.
        if (currentSettings().getPlannerNodeId() != null) {
            return false;
        }
        // A node that has joined a cluster but never pulled replicated data does not claim, so it
        // cannot name itself planner from settings that have not yet been filled from the cluster.
        if (membership.isJoined() && !replicationStore.hasEverPulled()) {
            return false;
        }
        // The write runs inside ReplicationContext.runAsSeed, and it sets the node only if the
        // planner is still null inside the transaction.
        ReplicationContext.runAsSeed(() -> transaction.executeWithoutResult(status -> {
            OrderPlanningSettings settings = currentSettings();
            if (settings.getPlannerNodeId() == null) {
                settings.setPlannerNodeId(node.nodeId());
                settings.setUpdatedBy(AUTOMATIC);
                settingsRepository.save(settings);
            }
        }));
        log.info("Заявки: тази каса ({}) подготвя заявките, докато не се избере друга.", node.nodeId());
        return true;
    }

    private OrderPlanningDtos.Settings toView(OrderPlanningSettings settings) {
        // The second flag is true only when this node is the stored planner; the third is true
        // when any planner is set.
        return new OrderPlanningDtos.Settings(settings.getPlannerNodeId(),
                node.nodeId().equals(settings.getPlannerNodeId()),
                settings.getPlannerNodeId() != null,
                settings.getServiceLevel(), settings.getPrepareHour(), settings.getRefreshHour(),
                settings.getHistoryDays(), settings.getUpdatedAt(), settings.getUpdatedBy());
    }

    // ---------------------------------------------------------------------
    // Предстоящо - дата на доставка минус оффсет
    // ---------------------------------------------------------------------

    /**
     * Денят на поръчката: {@code offsetDays} дни преди доставката, изместен назад през
     * затворените дни на седмицата (най-много 6).
     */
    static LocalDate orderDay(LocalDate delivery, int offsetDays, boolean[] closed) {
        // The closed array is indexed by ISO day of week minus one, so Monday is 0. Example: a
        // Thursday delivery with offset 2 gives Tuesday; if Tuesday is closed and Monday is open,
        // the result is Monday.
        LocalDate day = delivery.minusDays(offsetDays);
        int steps = 0;
        // The cap of six steps stops the loop even when all seven weekdays are closed, so the
        // result is then at most six days before delivery minus offset. A null array means no
        // shift.
        while (steps < 6 && closed != null && closed[day.getDayOfWeek().getValue() - 1]) {
            day = day.minusDays(1);
            steps++;
        }
        return day;
    }

    /** Планирана заявка, чийто ден за поръчка е минал след началото на автоматичното планиране. */
    static boolean late(String kind, LocalDate orderDay, LocalDate today, LocalDate planningSince) {
        // Example: if planning started ten days ago, a SCHEDULED order day three days ago is late,
        // while one twelve days ago is not, because it falls before automatic planning began. With
        // a null planningSince nothing is late, and AD_HOC proposals are never late.
        return "SCHEDULED".equals(kind)
                && orderDay != null && orderDay.isBefore(today)
                && planningSince != null && !orderDay.isBefore(planningSince);
    }

    /** Денят на първата подготвена заявка или {@code null}, ако още няма. */
    LocalDate planningSince() {
        // Uses the earliest prepared instant of any proposal and converts it to a local day in the
        // clock's zone; null means nothing has been prepared yet.
        Instant first = readOnly.execute(status -> proposals.firstPreparedAt());
        return first == null ? null : first.atZone(clock.getZone()).toLocalDate();
    }

    /**
     * Предстоящите доставки за {@value #UPCOMING_DAYS} дни напред, останалите подготвени
     * заявки и изпратените заявки със закъсняла доставка.
     */
    public List<OrderPlanningDtos.Upcoming> upcoming(UUID locationId) {
        // A null location means the default location, the same rule prepare and runDue use.
        UUID where = locationId == null ? DEFAULT_LOCATION : locationId;
        LocalDate today = LocalDate.now(clock);
        List<OrderPlanningDtos.Upcoming> result = new ArrayList<>();
        // Proposals from today onwards, keyed by id. Entries are removed as schedule days claim
        // them, so whatever remains after the supplier loop is an off-schedule proposal.
        Map<UUID, OrderProposal> made = new HashMap<>();
        for (OrderProposal proposal : proposals
                .findByLocationIdAndDeliveryDateGreaterThanEqualOrderByDeliveryDateAsc(where, today)) {
            made.put(proposal.getId(), proposal);
        }
        // Closed weekdays are fetched once per call, because there is only one location here.
        boolean[] closed = calendar.closedWeekdays(where, currentSettings().getHistoryDays());
        LocalDate planningSince = planningSince();
        // A single Rows snapshot serves both the effective schedule and the timetable for every
        // supplier in this call.
        SupplierScheduleService.Rows rows = schedules.rows();
        for (SupplierScheduleService.Supplier supplier : schedules.suppliers()) {
            SupplierScheduleService.Effective effective = rows.effective(supplier);
            if (!effective.hasDays()) {
                continue;
            }
            SupplierScheduleService.Timetable timetable = rows.timetable(supplier);
            // The range is inclusive at both ends, so it covers today plus seven more days, eight
            // days in total.
            for (LocalDate day = today; !day.isAfter(today.plusDays(UPCOMING_DAYS)); day = day.plusDays(1)) {
                // This runs before the delivers-on test, so a stale proposal is dropped even for a
                // day the supplier no longer delivers on, and it then appears neither on the
                // schedule nor among the leftovers.
                SupplierScheduleService.Answer away = timetable.keptAwayBy(day);
                OrderProposal before = away == null ? null
                        : made.get(OrderProposal.idFor(supplier.id(), where, day));
                if (before != null && DayOrderService.madeBefore(before.getStatus(), before.getPreparedAt(), away)) {
                    // Заявка, подготвена преди отговора за празника, не се показва.
                    made.remove(before.getId());
                }
                if (!timetable.deliversOn(day)) {
                    continue;
                }
                // Removing the proposal claims it for this row, so it is not listed a second time
                // in the off-schedule loop.
                OrderProposal proposal = made.remove(OrderProposal.idFor(supplier.id(), where, day));
                LocalDate orderDay = orderDay(day, effective.orderOffsetDays(), closed);
                // A day with no proposal yet is still shown; the last flag says whether automatic
                // preparation would produce it, based on preparesItself.
                result.add(upcoming(supplier.id(), supplier.name(), day, orderDay, true, proposal, false,
                        preparesItself(day, orderDay, today, planningSince)));
            }
        }
        // Заявки извън графика на доставчиците.
        for (OrderProposal proposal : made.values()) {
            // Off-schedule proposals keep their stored order day, and they are marked scheduled
            // only when their kind is SCHEDULED.
            result.add(upcoming(proposal.getSupplierId(), proposal.getSupplierName(), proposal.getDeliveryDate(),
                    proposal.getOrderDate(), "SCHEDULED".equals(proposal.getKind()),
                    proposal, false, true));
        }
        // Изпратени заявки, чиято доставка закъснява.
        List<OrderProposal> sent = proposals.findByLocationIdAndStatusAndDeliveryDateBetween(
                where, "SENT", today.minusDays(LATE_DELIVERY_DAYS), today.minusDays(1));
        if (!sent.isEmpty()) {
            // Standings are fetched only when at least one such proposal exists, keyed by purchase
            // order id.
            Map<UUID, ProposalCalculator.Standing> standings = calculator.standings();
            for (OrderProposal proposal : sent) {
                // A proposal with no linked purchase order, or whose order does not have LATE
                // standing, is left out.
                if (proposal.getPurchaseOrderId() != null
                        && standings.get(proposal.getPurchaseOrderId()) == ProposalCalculator.Standing.LATE) {
                    result.add(upcoming(proposal.getSupplierId(), proposal.getSupplierName(),
                            proposal.getDeliveryDate(), proposal.getOrderDate(),
                            "SCHEDULED".equals(proposal.getKind()), proposal, true, true));
                }
            }
        }
        // Rows are ordered by delivery day, then by supplier name ignoring case, with a null name
        // sorting as an empty string, ahead of any named supplier.
        result.sort(Comparator.comparing(OrderPlanningDtos.Upcoming::deliveryDate)
                .thenComparing(u -> u.supplierName() == null ? "" : u.supplierName(),
                        String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private static OrderPlanningDtos.Upcoming upcoming(UUID supplierId, String name, LocalDate day,
                                                        LocalDate orderDay, boolean scheduled,
                                                        OrderProposal proposal, boolean lateDelivery,
                                                        boolean willCatchUp) {
        // No proposal means a forecast placeholder: status NOT_PREPARED, kind SCHEDULED, zero
        // counts, a null total and no id.
        if (proposal == null) {
            return new OrderPlanningDtos.Upcoming(supplierId, name, day, orderDay, scheduled, null,
                    NOT_PREPARED, statusLabel(NOT_PREPARED), "SCHEDULED", 0, 0, null,
                    false, false, willCatchUp);
        }
        // An existing proposal's own order day wins over the computed one, and an existing
        // proposal is always reported as catching up.
        return new OrderPlanningDtos.Upcoming(supplierId, name, day,
                proposal.getOrderDate() == null ? orderDay : proposal.getOrderDate(),
                scheduled, proposal.getId(), proposal.getStatus(),
                lateDelivery ? "Закъсняла доставка" : statusLabel(proposal.getStatus()),
                proposal.getKind(), proposal.getLineCount(), proposal.getNegativeCount(),
                proposal.getTotalExclVat(), proposal.isLate(), lateDelivery, true);
    }

    /** Текст за показване на състоянието. */
    public static String statusLabel(String status) {
        // A null status gives an empty label.
        if (status == null) {
            return "";
        }
        return switch (status) {
            case "PREPARED" -> "Подготвена";
            case "REVIEWED" -> "Прегледана";
            case "SENT" -> "Изпратена";
            case "DISMISSED" -> "Няма нужда";
            case NOT_PREPARED -> "Не е подготвена";
            // Statuses this class does not know are shown with the NEWER_STATE prefix, so an
            // unknown status X is labelled "от по-нова версия: X".
            default -> NEWER_STATE + status;
        };
    }

    /** Съобщение за заявка в състояние от по-нова версия. */
    static String newerStateText(String status) {
        // Shared by recalculate, dismiss, send and checkOpen, so a proposal in an unknown status
        // gets the same refusal wherever it is touched.
        return "Заявката е в състояние от по-нова версия на програмата („"
                + status + "“) - тук само се гледа.";
    }

    // ---------------------------------------------------------------------
    // Предложение за поръчка
    // ---------------------------------------------------------------------

    public OrderPlanningDtos.Proposal get(UUID id) {
        // The read runs in a read-only transaction; the holiday question is added after it, and
        // with no timetable given asked looks up the supplier itself.
        return asked(readOnly.execute(status -> toView(find(id))), null);
    }

    /** Въпросът за празника се добавя само към отворени заявки. */
    OrderPlanningDtos.Proposal asked(OrderPlanningDtos.Proposal view, SupplierScheduleService.Timetable timetable) {
        // Closed proposals, and proposals whose supplier is no longer active, come back unchanged.
        if (view == null || OrderProposal.closed(view.status())) {
            return view;
        }
        try {
            SupplierScheduleService.Timetable known = timetable;
            if (known == null) {
                SupplierScheduleService.Supplier active = activeSupplier(view.supplierId());
                if (active == null) {
                    return view;
                }
                known = schedules.timetableFor(active);
            }
            return view.withQuestion(known.question(view.deliveryDate(), view.supplierId(), view.supplierName()));
        } catch (RuntimeException e) {
            log.warn("Заявки: въпросът за празника към „{}“ не се провери ({}).",
                    view.supplierName(), e.getMessage());
            return view;
        }
    }

    /** Отбелязва първото отваряне на отворена заявка. */
    public OrderPlanningDtos.Proposal opened(UUID id, String by) {
        // The holiday question is added after the write transaction has ended, with no timetable
        // given.
        return asked(transaction.execute(status -> {
            OrderProposal proposal = find(id);
            // Only the first opening is recorded, and closed proposals are never marked; later
            // calls just return the view.
            if (proposal.getOpenedAt() == null && !proposal.isClosed()) {
                proposal.setOpenedBy(by);
                proposal.setOpenedAt(Instant.now(clock));
                proposal = proposals.save(proposal);
            }
            return toView(proposal);
        }), null);
    }

    /** Подготовка на заявка. Затворена заявка се връща без промяна. */
    public OrderPlanningDtos.Proposal prepare(OrderPlanningDtos.PrepareRequest request, String by) {
        UUID where = request.locationId() == null ? DEFAULT_LOCATION : request.locationId();
        LocalDate today = LocalDate.now(clock);
        // Only past days are refused; a delivery dated today can still be prepared.
        if (request.deliveryDate().isBefore(today)) {
            throw new IllegalArgumentException("Датата на доставка "
                    + DAY.format(request.deliveryDate()) + " е минала.");
        }
        // The id is derived from supplier, location and day, so preparing the same triple twice
        // reaches the same proposal.
        UUID id = OrderProposal.idFor(request.supplierId(), where, request.deliveryDate());
        OrderProposal existing = readOnly.execute(status -> proposals.findById(id).orElse(null));
        // A closed proposal is returned as it stands, through get, so it also carries no holiday
        // question.
        if (existing != null && existing.isClosed()) {
            return get(id);
        }
        // Unlike recalculate there is no fallback here: any exception from the supplier lookup
        // propagates to the caller.
        SupplierScheduleService.Supplier supplier = schedules.supplier(request.supplierId());
        // An existing kind is kept; a new proposal gets its kind inside work. Each call fetches a
        // fresh calculation round.
        return work(id, supplier, where, request.deliveryDate(),
                existing == null ? null : existing.getKind(), by, calculator.round(currentSettings().getHistoryDays()));
    }

    /** Пресмята предложението отначало. */
    public OrderPlanningDtos.Proposal recalculate(UUID id, String by) {
        // Loads the proposal in a read-only transaction and throws NoSuchElementException for an
        // unknown id.
        OrderProposal existing = readOnly.execute(status -> find(id));
        if (existing.isClosed()) {
            // The message depends on the reason: an unknown newer status, SENT, or otherwise
            // DISMISSED.
            throw new IllegalStateException(
                    OrderProposal.newer(existing.getStatus())
                            ? newerStateText(existing.getStatus())
                            : "SENT".equals(existing.getStatus())
                            ? "Заявката е изпратена - не се преизчислява."
                            : "Заявката е с „Няма нужда“ - върни я, за да се преизчисли.");
        }
        // A supplier that is no longer active resolves to null here instead of throwing.
        SupplierScheduleService.Supplier active = activeSupplier(existing.getSupplierId());
        // Неактивен доставчик: смята се с данните, записани в заявката.
        SupplierScheduleService.Supplier supplier = active != null ? active
                : new SupplierScheduleService.Supplier(existing.getSupplierId(), existing.getSupplierName(), null);
        // The last argument is false for an inactive supplier, so its view gets no holiday
        // question.
        return work(id, supplier, existing.getLocationId(), existing.getDeliveryDate(),
                existing.getKind(), by, calculator.round(currentSettings().getHistoryDays()), active != null);
    }

    private SupplierScheduleService.Supplier activeSupplier(UUID supplierId) {
        // Maps the lookup's NoSuchElementException to null; any other exception still propagates.
        try {
            return schedules.supplier(supplierId);
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /** Записва отговора на доставчика за празник и преизчислява засегнатите заявки. */
    public OrderPlanningDtos.ScheduleView answerHoliday(UUID supplierId, LocalDate day,
                                                        OrderPlanningDtos.HolidayAnswerRequest request,
                                                        String by) {
        // The answer is saved first, so reworkAfterAnswer reads a timetable that already includes
        // it; the list of reworked proposals is then handed to noteAnswer.
        SupplierScheduleService.Answered answered = schedules.saveAnswer(supplierId, day, request, by);
        schedules.noteAnswer(answered, reworkAfterAnswer(answered, by), by);
        return answered.view();
    }

    /** Изтрива отговора за празник и преизчислява засегнатите заявки. */
    public OrderPlanningDtos.ScheduleView forgetHoliday(UUID supplierId, LocalDate day, String by) {
        // Same order of steps as answerHoliday, applied after the answer is removed.
        SupplierScheduleService.Answered answered = schedules.forgetAnswer(supplierId, day, by);
        schedules.noteAnswer(answered, reworkAfterAnswer(answered, by), by);
        return answered.view();
    }

    /**
     * Преизчислява отворените заявки, засегнати от отговора, чиято следваща доставка се е
     * променила; връща описание на преизчислените.
     */
    List<String> reworkAfterAnswer(SupplierScheduleService.Answered answered, String by) {
        List<String> done = new ArrayList<>();
        // With no answer, or an answer without text, nothing is recalculated and an empty list is
        // returned.
        if (answered == null || answered.text() == null) {
            return done;
        }
        LocalDate today = LocalDate.now(clock);
        LocalDate from = answered.day();
        LocalDate until = answered.until();
        List<OrderProposal> candidates = readOnly.execute(status ->
                proposals.findBySupplierIdAndDeliveryDateGreaterThanEqual(answered.supplier().id(), today));
        SupplierScheduleService.Timetable timetable = schedules.timetableFor(answered.supplier());
        ProposalCalculator.Round round = null;
        // Candidates are copied and sorted by delivery day, so the returned descriptions follow
        // date order; a null result from the repository is treated as empty.
        List<OrderProposal> sorted = new ArrayList<>(candidates == null ? List.of() : candidates);
        sorted.sort(Comparator.comparing(OrderProposal::getDeliveryDate));
        for (OrderProposal proposal : sorted) {
            LocalDate delivery = proposal.getDeliveryDate();
            LocalDate stored = proposal.getNextDeliveryDate();
            // A proposal is reached when its delivery falls inside the answered range, or when its
            // stored next delivery is on or after the start and its delivery is not after the end.
            // Example: an answer covering Monday to Wednesday reaches the previous Friday's
            // proposal whose stored next delivery is Monday.
            boolean reached = (!delivery.isBefore(from) && !delivery.isAfter(until))
                    || (stored != null && !stored.isBefore(from) && !delivery.isAfter(until));
            // Closed proposals, and deliveries the timetable now skips, are left alone.
            if (!proposal.isClosed() && reached && !timetable.skips(delivery)) {
                LocalDate next = timetable.nextAfter(delivery);
                // Recalculation happens only when the next delivery actually changed; an unchanged
                // or null next delivery leaves the proposal as it is.
                if (next != null && !next.equals(stored)) {
                    // The calculation round is fetched lazily, at most once per call, and only if
                    // some proposal needs it.
                    if (round == null) {
                        round = calculator.round(currentSettings().getHistoryDays());
                    }
                    // Copied into a variable that is effectively final so the lambda below can
                    // capture it.
                    ProposalCalculator.Round fetched = round;
                    // Непипнатите от човек заявки се смятат от името на автоматичната подготовка.
                    boolean untouched = proposal.untouched(AUTOMATIC);
                    try {
                        // Untouched proposals are recalculated under AUTOMATIC inside asRound; the
                        // others are recalculated under the answering user's name.
                        if (untouched) {
                            asRound(() -> work(proposal.getId(), answered.supplier(), proposal.getLocationId(),
                                    delivery, proposal.getKind(), AUTOMATIC, fetched));
                        } else {
                            work(proposal.getId(), answered.supplier(), proposal.getLocationId(),
                                    delivery, proposal.getKind(), by, fetched);
                        }
                        // Each description reads as the delivery day followed by "(до" and the new
                        // next delivery day.
                        done.add(SupplierScheduleService.dayText(delivery) + " (до "
                                + SupplierScheduleService.dayText(next) + ")");
                    } catch (RuntimeException e) {
                        log.warn("Заявки: заявката към „{}“ за {} не се смята наново след отговора за празника ({}).",
                                answered.supplier().name(), DAY.format(delivery), e.getMessage());
                    }
                }
            }
        }
        return done;
    }

    private OrderPlanningDtos.Proposal work(UUID id, SupplierScheduleService.Supplier supplier, UUID where,
                                            LocalDate delivery, String keepKind, String by,
                                            ProposalCalculator.Round round) {
        // This overload always treats the supplier as active, so the result carries the holiday
        // question.
        return work(id, supplier, where, delivery, keepKind, by, round, true);
    }

    /**
     * Изчислява и записва заявката; {@code active} казва дали доставчикът е активен и
     * към изгледа да се добави въпросът за празника.
     */
    private OrderPlanningDtos.Proposal work(UUID id, SupplierScheduleService.Supplier supplier, UUID where,
                                            LocalDate delivery, String keepKind, String by,
                                            ProposalCalculator.Round round, boolean active) {
        // The timetable and next delivery come from the supplier's current schedule, including any
        // holiday answers.
        SupplierScheduleService.Timetable timetable = schedules.timetableFor(supplier);
        SupplierScheduleService.Effective effective = timetable.effective();
        LocalDate next = timetable.nextAfter(delivery);
        // A given kind is kept. Otherwise the day is SCHEDULED when the timetable delivers on it
        // and AD_HOC when it does not.
        String kind = keepKind != null ? keepKind
                : timetable.deliversOn(delivery) ? "SCHEDULED" : "AD_HOC";

        OrderPlanningSettings settings = currentSettings();
        // Артикулите, редактирани на ръка, се смятат винаги.
        Set<UUID> handEdited = readOnly.execute(status -> proposals.findById(id)
                .map(p -> {
                    Set<UUID> ids = new LinkedHashSet<>();
                    p.getLines().stream().filter(OrderProposalLine::isEdited).forEach(l -> ids.add(l.getArticleId()));
                    return ids;
                }).orElse(new LinkedHashSet<>()));
        // The calculation runs outside the write transaction. The purchase order id derived from
        // the proposal id is passed in as well.
        List<ProposalCalculator.Computed> computed = calculator.compute(round, supplier.id(), where, delivery,
                next, settings.getServiceLevel().doubleValue(), OrderProposal.purchaseOrderIdFor(id), handEdited,
                false);
        boolean[] closed = calendar.closedWeekdays(where, settings.getHistoryDays());
        LocalDate orderDay = orderDay(delivery, effective.orderOffsetDays(), closed);
        LocalDate today = LocalDate.now(clock);
        LocalDate planningSince = planningSince();
        // Automatic runs are recognised only by the exact AUTOMATIC author string.
        boolean automatic = AUTOMATIC.equals(by);

        OrderPlanningDtos.Proposal written = transaction.execute(status -> {
            // Read again inside the write, because the proposal may have been created, edited or
            // closed since the reads above.
            OrderProposal proposal = proposals.findById(id).orElse(null);
            boolean fresh = proposal == null;
            if (fresh) {
                proposal = OrderProposal.builder().id(id).supplierId(supplier.id())
                        .locationId(where).deliveryDate(delivery).build();
            }
            // A proposal that was closed meanwhile is returned unchanged, and the computed figures
            // are discarded.
            if (proposal.isClosed()) {
                return toView(proposal);
            }
            if (automatic && !fresh && !proposal.untouched(AUTOMATIC)) {
                // Автоматичната подготовка не пипа заявка, променена от човек.
                return toView(proposal);
            }
            // A supplier without a name keeps the name already stored on the proposal.
            proposal.setSupplierName(supplier.name() != null ? supplier.name() : proposal.getSupplierName());
            proposal.setNextDeliveryDate(next);
            proposal.setOrderDate(orderDay);
            proposal.setKind(kind);
            // The late flag is decided only when the proposal is created; later recalculations
            // never change it.
            if (fresh) {
                proposal.setLate(late(kind, orderDay, today, planningSince));
            }
            proposal.setServiceLevel(settings.getServiceLevel());
            merge(proposal, computed);
            proposal.setPreparedAt(Instant.now(clock));
            proposal.setPreparedBy(by);
            // Raising the revision makes any client holding the old number fail checkOpen with
            // StaleProposalException on its next edit.
            proposal.setRevision(proposal.getRevision() + 1);
            recount(proposal);
            // Runs after recount, so new negative-stock lines drop an earlier stock tick.
            dropTickIfNewNegatives(proposal);
            return toView(proposals.save(proposal));
        });
        // An inactive supplier's proposal is returned without the holiday question.
        return active ? asked(written, timetable) : written;
    }

    /**
     * Слива изчислените редове в заявката. Редактираните на ръка редове запазват
     * количеството си; ненужните нередактирани редове отпадат.
     */
    static void merge(OrderProposal proposal, List<ProposalCalculator.Computed> computed) {
        // Existing lines are keyed by article, which assumes at most one line per article, as
        // OrderProposalLine.idFor also implies.
        Map<UUID, OrderProposalLine> existing = new HashMap<>();
        for (OrderProposalLine line : proposal.getLines()) {
            existing.put(line.getArticleId(), line);
        }
        Set<UUID> kept = new HashSet<>();
        for (ProposalCalculator.Computed c : computed) {
            OrderProposalLine line = existing.get(c.articleId());
            // A line is needed when the planned quantity is positive or the flag is
            // SLEEPING_EMPTY, so a zero quantity with that flag still appears.
            boolean needed = c.plan().quantity().signum() > 0
                    || "SLEEPING_EMPTY".equals(c.plan().flag());
            if (line == null) {
                // A new article that is not needed gets no line.
                if (!needed) {
                    continue;
                }
                line = OrderProposalLine.builder()
                        .id(OrderProposalLine.idFor(proposal.getId(), c.articleId()))
                        .proposal(proposal).articleId(c.articleId()).build();
                proposal.getLines().add(line);
            } else if (!line.isEdited() && !needed) {
                continue;
            }
            // Edited lines get fresh figures, but their quantity stays. Example: an edited line at
            // 5 whose computed quantity is 0 keeps 5 and updates its stock and forecast.
            fill(line, c);
            if (!line.isEdited()) {
                line.setQuantity(c.plan().quantity());
            }
            kept.add(c.articleId());
        }
        // Removes unedited lines not kept in this round; edited lines survive even when the
        // calculation returned nothing for them.
        proposal.getLines().removeIf(line -> !line.isEdited() && !kept.contains(line.getArticleId()));
        List<OrderProposalLine> sorted = new ArrayList<>(proposal.getLines());
        // Sort order is rebuilt from 0 upwards by article name, ignoring case, with null names
        // first; any earlier order is replaced.
        sorted.sort(Comparator.comparing(l -> l.getArticleName() == null ? "" : l.getArticleName(),
                String.CASE_INSENSITIVE_ORDER));
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).setSortOrder(i);
        }
    }

    static void fill(OrderProposalLine line, ProposalCalculator.Computed c) {
        // Copies the calculated figures but never touches quantity or the edited flag, which merge
        // and updateLines control.
        OrderPlanner.Plan plan = c.plan();
        line.setArticleName(c.name());
        line.setUnit(c.unit());
        line.setGroupName(c.group());
        line.setOnHand(c.onHand());
        line.setNegativeStock(plan.negativeStock());
        line.setOnOrder(c.onOrder());
        // The overdue quantity is stored only when positive; zero, negative or missing become
        // null.
        line.setOverdueQuantity(c.overdue() != null && c.overdue().signum() > 0 ? c.overdue() : null);
        line.setMinQty(plan.min());
        line.setMaxQty(plan.max());
        line.setManualMin(c.manualMin());
        line.setManualMax(c.manualMax());
        line.setForecastLead(plan.forecastLead());
        line.setForecastTotal(plan.forecastTotal());
        // The recommendation always holds the calculated quantity, even on edited lines, so the
        // view can show both.
        line.setRecommended(plan.quantity());
        line.setPackSize(c.pack());
        line.setPackLabel(c.packLabel());
        line.setConfidence(plan.confidence());
        line.setManualFloor(plan.manualFloor());
        line.setFlag(plan.flag());
        line.setFlagNote(plan.flagNote());
        line.setExplanation(plan.explanation());
        line.setUnitPrice(c.unitPrice());
    }

    /** Преброява редовете с количество, тези с отрицателна наличност и сумата без ДДС. */
    static void recount(OrderProposal proposal) {
        // Lines whose quantity is null, zero or negative are left out of all three figures.
        int lines = 0;
        int negative = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (OrderProposalLine line : proposal.getLines()) {
            if (line.getQuantity() == null || line.getQuantity().signum() <= 0) {
                continue;
            }
            lines++;
            if (line.isNegativeStock()) {
                negative++;
            }
            if (line.getUnitPrice() != null) {
                // Each line's amount is rounded to two decimals before it is added: 0.333 times 3
                // is 0.999, which becomes 1.00, so three such lines add up to 3.00.
                total = total.add(line.getUnitPrice().multiply(line.getQuantity())
                        .setScale(2, RoundingMode.HALF_UP));
            }
        }
        proposal.setLineCount(lines);
        proposal.setNegativeCount(negative);
        // The final rescale means an empty proposal reports 0.00, not 0.
        proposal.setTotalExclVat(total.setScale(2, RoundingMode.HALF_UP));
    }

    /** Артикулите с отрицателна наличност и количество за поръчка. */
    static Set<String> negatives(OrderProposal proposal) {
        // A TreeSet keeps the ids sorted, so the comma-joined list stored by stockChecked is
        // stable.
        Set<String> ids = new TreeSet<>();
        for (OrderProposalLine line : proposal.getLines()) {
            // Counts only lines that would actually be ordered, that is, with a positive quantity.
            if (line.isNegativeStock() && line.getQuantity() != null && line.getQuantity().signum() > 0) {
                ids.add(line.getArticleId().toString());
            }
        }
        return ids;
    }

    /**
     * Маха отметката „Проверих наличностите“, ако вече има артикули с отрицателна
     * наличност, които не са били проверени.
     */
    static boolean dropTickIfNewNegatives(OrderProposal proposal) {
        // With no tick there is nothing to drop, and the result is false.
        if (proposal.getStockCheckedAt() == null) {
            return false;
        }
        Set<String> checked = new HashSet<>();
        if (proposal.getStockCheckedArticles() != null && !proposal.getStockCheckedArticles().isBlank()) {
            // Parses the comma list saved by stockChecked; a null or blank list gives an empty
            // set.
            checked.addAll(Arrays.asList(proposal.getStockCheckedArticles().split(",")));
        }
        // The tick stays while every current negative was checked. Example: stored a,b with
        // negatives {a} keeps the tick, while negatives {a,c} clears it.
        if (checked.containsAll(negatives(proposal))) {
            return false;
        }
        // Clears all three tick fields together so a partial tick cannot remain; the result true
        // reports the drop.
        proposal.setStockCheckedBy(null);
        proposal.setStockCheckedAt(null);
        proposal.setStockCheckedArticles(null);
        return true;
    }

    /** Ръчна промяна на количествата; новите артикули се добавят към заявката. */
    public OrderPlanningDtos.Proposal updateLines(UUID id, OrderPlanningDtos.LinesUpdate update, String by) {
        OrderProposal before = readOnly.execute(status -> {
            OrderProposal p = find(id);
            // Touches the lines while the read-only transaction is still open, so the collection
            // can still be read after the transaction has ended.
            p.getLines().size();
            return p;
        });
        // An early check so a stale or closed proposal fails before any calculation or catalog
        // call; it is repeated inside the write.
        checkOpen(before, update.revision());

        Set<UUID> present = new HashSet<>();
        before.getLines().forEach(l -> present.add(l.getArticleId()));
        Set<UUID> added = new LinkedHashSet<>();
        // Only articles without a line become additions; changes to existing lines need no
        // figures.
        for (OrderPlanningDtos.LineQuantity line : update.lines()) {
            if (!present.contains(line.articleId())) {
                added.add(line.articleId());
            }
        }
        // Числата за новите артикули; за тези без числа се взима само описанието от каталога.
        Map<UUID, ProposalCalculator.Computed> numbers = new HashMap<>();
        Map<UUID, ProductServiceClient.ProductView> names = new HashMap<>();
        if (!added.isEmpty()) {
            OrderPlanningSettings settings = currentSettings();
            // With no stored next delivery, the calculation assumes the next one is seven days
            // after this delivery.
            LocalDate next = before.getNextDeliveryDate() != null
                    ? before.getNextDeliveryDate() : before.getDeliveryDate().plusDays(7);
            try {
                // Computes figures just for the added articles; a Feign failure is logged and
                // those articles fall back to catalog data.
                List<ProposalCalculator.Computed> computed = calculator.compute(before.getSupplierId(), before.getLocationId(),
                        before.getDeliveryDate(), next, settings.getServiceLevel().doubleValue(),
                        settings.getHistoryDays(), OrderProposal.purchaseOrderIdFor(id), added, true);
                for (ProposalCalculator.Computed c : computed) {
                    numbers.put(c.articleId(), c);
                }
            } catch (FeignException e) {
                log.warn("Заявки: числата на добавените артикули не се изчислиха ({}).", e.getMessage());
            }
            for (UUID articleId : added) {
                if (!numbers.containsKey(articleId)) {
                    try {
                        // Catalog lookup only for articles the calculation did not return. A
                        // missing article aborts the whole update; other Feign failures propagate.
                        names.put(articleId, products.getById(articleId));
                    } catch (FeignException.NotFound e) {
                        throw new NoSuchElementException("Артикул с ID " + articleId + " не съществува.");
                    }
                }
            }
        }

        return transaction.execute(status -> {
            OrderProposal proposal = find(id);
            // Checked again under the write, so an edit that raced ahead since the first read
            // raises StaleProposalException.
            checkOpen(proposal, update.revision());
            Map<UUID, OrderProposalLine> lines = new HashMap<>();
            proposal.getLines().forEach(l -> lines.put(l.getArticleId(), l));
            // New lines get sort orders starting at the current line count, which places them
            // after the existing ones.
            int order = proposal.getLines().size();
            for (OrderPlanningDtos.LineQuantity change : update.lines()) {
                OrderProposalLine line = lines.get(change.articleId());
                if (line == null) {
                    line = OrderProposalLine.builder()
                            .id(OrderProposalLine.idFor(id, change.articleId()))
                            .proposal(proposal).articleId(change.articleId()).sortOrder(order++).build();
                    ProposalCalculator.Computed c = numbers.get(change.articleId());
                    if (c != null) {
                        fill(line, c);
                        // An added line keeps the calculated figures but no recommendation,
                        // because its quantity came from a person.
                        line.setRecommended(null);
                    } else {
                        ProductServiceClient.ProductView article = names.get(change.articleId());
                        // With neither figures nor catalog data the line shows "?", the unit "бр."
                        // and no price.
                        line.setArticleName(article == null ? "?" : article.fullName());
                        line.setUnit(article == null ? "бр." : article.unitLabel());
                        line.setUnitPrice(article == null ? null : article.purchasePrice());
                    }
                    proposal.getLines().add(line);
                    lines.put(change.articleId(), line);
                }
                // Quantities are stored with three decimals, rounding half up.
                line.setQuantity(change.quantity().setScale(3, RoundingMode.HALF_UP));
                // Every line in the update is marked edited, even one whose quantity did not
                // change, so later recalculations keep its quantity.
                line.setEdited(true);
            }
            // Any line edit moves the proposal to REVIEWED, whatever open status it had before.
            proposal.setStatus("REVIEWED");
            proposal.setReviewedBy(by);
            proposal.setRevision(proposal.getRevision() + 1);
            recount(proposal);
            dropTickIfNewNegatives(proposal);
            return toView(proposals.save(proposal));
        });
    }

    /** Слага или маха отметката „Проверих наличностите“ за текущите артикули с отрицателна наличност. */
    public OrderPlanningDtos.Proposal stockChecked(UUID id, OrderPlanningDtos.StockCheck check, String by) {
        // Subject to the same revision and open-status checks as line edits.
        return transaction.execute(status -> {
            OrderProposal proposal = find(id);
            checkOpen(proposal, check.revision());
            if (check.checked()) {
                proposal.setStockCheckedBy(by);
                proposal.setStockCheckedAt(Instant.now(clock));
                // Records which negatives were checked at this moment, so dropTickIfNewNegatives
                // can later spot new ones.
                proposal.setStockCheckedArticles(String.join(",", negatives(proposal)));
            } else {
                proposal.setStockCheckedBy(null);
                proposal.setStockCheckedAt(null);
                proposal.setStockCheckedArticles(null);
            }
            // Both ticking and unticking count as a review and raise the revision.
            proposal.setStatus("REVIEWED");
            proposal.setReviewedBy(by);
            proposal.setRevision(proposal.getRevision() + 1);
            return toView(proposals.save(proposal));
        });
    }

    public OrderPlanningDtos.Proposal dismiss(UUID id, String by) {
        // No revision is compared here, unlike line edits; dismissing an already dismissed
        // proposal saves it again with a higher revision.
        return transaction.execute(status -> {
            OrderProposal proposal = find(id);
            if ("SENT".equals(proposal.getStatus())) {
                throw new IllegalStateException("Заявката е изпратена - откажи поръчката в Склад → Заявки, ако не трябва.");
            }
            if (OrderProposal.newer(proposal.getStatus())) {
                throw new IllegalStateException(newerStateText(proposal.getStatus()));
            }
            proposal.setStatus("DISMISSED");
            proposal.setReviewedBy(by);
            proposal.setRevision(proposal.getRevision() + 1);
            return toView(proposals.save(proposal));
        });
    }

    /** „Подготви на ново" - от „Няма нужда" обратно през изчисление, а не направо. */
    public OrderPlanningDtos.Proposal reopen(UUID id, String by) {
        // Must set an open status first, because recalculate refuses closed proposals; the status
        // change and the recalculation are two separate transactions.
        transaction.executeWithoutResult(status -> {
            OrderProposal proposal = find(id);
            if (!"DISMISSED".equals(proposal.getStatus())) {
                throw new IllegalStateException("Само заявка с „Няма нужда“ може да се върне.");
            }
            proposal.setStatus("PREPARED");
            proposal.setRevision(proposal.getRevision() + 1);
            proposals.save(proposal);
        });
        // Recalculates under the reopening user, which also adds the holiday question for an
        // active supplier.
        return recalculate(id, by);
    }

    // ---------------------------------------------------------------------
    // Изпращане
    // ---------------------------------------------------------------------

    public OrderPlanningDtos.SendResult send(UUID id, String by) {
        // Everything, including creating the purchase order, runs in one write transaction, so a
        // failure leaves the proposal unsent.
        return transaction.execute(status -> {
            OrderProposal proposal = find(id);
            // The purchase order id is derived from the proposal id, the same id passed to the
            // calculation in work.
            UUID orderId = OrderProposal.purchaseOrderIdFor(id);
            // Sending again is harmless: a SENT proposal returns its existing view, the derived
            // order id and the order number looked up.
            if ("SENT".equals(proposal.getStatus())) {
                return new OrderPlanningDtos.SendResult(toView(proposal), orderId,
                        orderNumber(orderId));
            }
            if ("DISMISSED".equals(proposal.getStatus())) {
                throw new IllegalStateException("Заявката е с „Няма нужда“ - върни я, за да се изпрати.");
            }
            if (OrderProposal.newer(proposal.getStatus())) {
                throw new IllegalStateException(newerStateText(proposal.getStatus()));
            }
            List<PurchaseOrderService.PlannedLine> lines = new ArrayList<>();
            boolean negative = false;
            for (OrderProposalLine line : proposal.getLines()) {
                // Only lines with a positive quantity are sent.
                if (line.getQuantity() == null || line.getQuantity().signum() <= 0) {
                    continue;
                }
                negative |= line.isNegativeStock();
                lines.add(new PurchaseOrderService.PlannedLine(line.getArticleId(), line.getQuantity(),
                        line.getUnitPrice()));
            }
            if (lines.isEmpty()) {
                throw new IllegalStateException("Няма редове с количество - няма какво да се изпрати.");
            }
            // Sending is refused while any line sent has negative stock and there is no stock
            // tick.
            if (negative && proposal.getStockCheckedAt() == null) {
                throw new IllegalStateException("Има артикули с отрицателна наличност - провери наличностите и "
                        + "отметни „Проверих наличностите“, преди да изпратиш заявката.");
            }
            PurchaseOrderDtos.Response order = purchaseOrderService.createAndSendPlanned(orderId,
                    proposal.getLocationId(), proposal.getSupplierId(), proposal.getDeliveryDate(),
                    "Модул Заявки - доставка на " + DAY.format(proposal.getDeliveryDate()),
                    lines, by);
            proposal.setStatus("SENT");
            // Stores the id returned by the purchase order service.
            proposal.setPurchaseOrderId(order.id());
            proposal.setSentBy(by);
            proposal.setSentAt(Instant.now(clock));
            proposal.setRevision(proposal.getRevision() + 1);
            // Recount runs again so the stored counts match exactly what was sent.
            recount(proposal);
            return new OrderPlanningDtos.SendResult(toView(proposals.save(proposal)), order.id(),
                    order.orderNumber());
        });
    }

    private String orderNumber(UUID orderId) {
        // Returns null when no purchase order with that id exists.
        return purchaseOrderRepository.findById(orderId)
                .map(PurchaseOrder::getOrderNumber).orElse(null);
    }

    // ---------------------------------------------------------------------

    private OrderProposal find(UUID id) {
        // Unknown ids raise NoSuchElementException with the id in the message.
        return proposals.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Заявката не е намерена: " + id));
    }

    /** Променя се само отворена заявка с очакваната ревизия. */
    private static void checkOpen(OrderProposal proposal, int revision) {
        // Checks run in a fixed order: SENT, then DISMISSED, then an unknown newer status, and
        // only then the revision.
        if ("SENT".equals(proposal.getStatus())) {
            throw new IllegalStateException("Заявката вече е изпратена - не се променя.");
        }
        if ("DISMISSED".equals(proposal.getStatus())) {
            throw new IllegalStateException("Заявката е с „Няма нужда“ - върни я, за да се променя.");
        }
        if (OrderProposal.newer(proposal.getStatus())) {
            throw new IllegalStateException(newerStateText(proposal.getStatus()));
        }
        // Example: a client that read revision 4 while another edit saved revision 5 gets
        // StaleProposalException.
        if (proposal.getRevision() != revision) {
            throw new StaleProposalException();
        }
    }

    /**
     * Optional bean: when none is present, views carry no group and subgroup split.
     */
    @Autowired(required = false)
    public void setGroupTree(GroupTree groupTree) {
        this.groupTree = groupTree;
    }

    /** Изгледът на заявката с подредените редове и преброените суми. */
    OrderPlanningDtos.Proposal toView(OrderProposal proposal) {
        List<OrderPlanningDtos.Line> lines = new ArrayList<>();
        // Without a group tree the places are UNKNOWN, so the per-line group lookup below is
        // skipped.
        GroupPlaces places = groupTree == null ? GroupPlaces.UNKNOWN : groupTree.cached();
        List<OrderProposalLine> sorted = new ArrayList<>(proposal.getLines());
        // Lines are ordered by stored sort order, with case-insensitive name as the tiebreak.
        sorted.sort(Comparator.comparingInt(OrderProposalLine::getSortOrder)
                .thenComparing(l -> l.getArticleName() == null ? "" : l.getArticleName(),
                        String.CASE_INSENSITIVE_ORDER));
        for (OrderProposalLine line : sorted) {
            // The line total is null when either the price or the quantity is missing; otherwise
            // it is rounded to two decimals.
            BigDecimal total = line.getUnitPrice() == null || line.getQuantity() == null ? null
                    : line.getUnitPrice().multiply(line.getQuantity()).setScale(2, RoundingMode.HALF_UP);
            OrderPlanningDtos.Line view = new OrderPlanningDtos.Line(line.getId(), line.getArticleId(),
                    line.getArticleName(), line.getUnit(), line.getGroupName(), line.getOnHand(),
                    line.isNegativeStock(), line.getOnOrder(), line.getMinQty(), line.getMaxQty(),
                    line.getManualMin(), line.getManualMax(),
                    line.getForecastLead(), line.getForecastTotal(), line.getRecommended(),
                    line.getQuantity(), line.getPackSize(), line.getPackLabel(), line.getConfidence(),
                    line.isManualFloor(), line.isEdited(), line.getExplanation(), line.getUnitPrice(), total,
                    line.getOverdueQuantity(), line.getFlag(), line.getFlagNote());
            // Groups are resolved only when the cached places are known; otherwise the view keeps
            // just the stored group name.
            if (places.known()) {
                GroupPlaces.Place place = places.of(groupTree.groupsOf(line.getArticleId(), line.getGroupName()));
                view = view.withGroups(place.group(), place.subgroup());
            }
            lines.add(view);
        }
        // Сумите се преброяват наново от редовете.
        OrderProposal counted = OrderProposal.builder().lines(new ArrayList<>(proposal.getLines())).build();
        recount(counted);
        return new OrderPlanningDtos.Proposal(proposal.getId(), proposal.getSupplierId(), proposal.getSupplierName(),
                proposal.getLocationId(), proposal.getDeliveryDate(), proposal.getNextDeliveryDate(),
                proposal.getOrderDate(), proposal.getKind(), proposal.getStatus(),
                statusLabel(proposal.getStatus()), proposal.getServiceLevel(),
                proposal.getRevision(), counted.getLineCount(), counted.getNegativeCount(),
                counted.getTotalExclVat(), proposal.getStockCheckedBy(), proposal.getStockCheckedAt(),
                proposal.getPurchaseOrderId(), proposal.getPreparedAt(), proposal.getPreparedBy(),
                proposal.getSentBy(), proposal.getSentAt(), proposal.getNote(), lines, proposal.isLate(),
                proposal.getOpenedBy(), proposal.getOpenedAt());
    }

    // ---------------------------------------------------------------------
    // Автоматичен работен процес
    // ---------------------------------------------------------------------

    /**
     * Автоматичната подготовка: от {@code prepareHour} подготвя дължимите заявки, от
     * {@code refreshHour} опреснява непипнатите. Работи само на планиращия възел.
     * Връща броя подготвени заявки.
     */
    public int runDue() {
        // With no planner set, this node tries to claim the role before the check below.
        if (currentSettings().getPlannerNodeId() == null) {
            claimPlannerIfUnset();
        }
        // Every other node stops here and reports zero prepared proposals.
        if (!thisTillPlans()) {
            return 0;
        }
        LocalDate today = LocalDate.now(clock);
        // detectedOn lives only in memory, so after a restart detection runs again on the first
        // call.
        if (!today.equals(detectedOn)) {
            // Дните на доставка се откриват наново веднъж на ден.
            int changed = schedules.detect();
            detectedOn = today;
            if (changed > 0) {
                log.info("Заявки: дните на доставка на {} доставчика са открити наново от доставките.", changed);
            }
        }
        OrderPlanningSettings settings = currentSettings();
        LocalDateTime now = LocalDateTime.now(clock);
        // Before the prepare hour nothing is prepared, even if detection ran.
        if (now.getHour() < settings.getPrepareHour()) {
            return 0;
        }
        LocalDate planningSince = planningSince();
        // Proposals prepared before dayStart count as yesterday's work; refreshAt marks today's
        // refresh hour in the clock's zone.
        Instant dayStart = today.atStartOfDay(clock.getZone()).toInstant();
        Instant refreshAt = today.atTime(settings.getRefreshHour(), 0)
                .atZone(clock.getZone()).toInstant();
        boolean refreshTime = now.getHour() >= settings.getRefreshHour();
        // Locations come from the last ninety days of history, with the default location passed as
        // the fallback.
        Map<UUID, Set<UUID>> locations = schedules.supplierLocations(LOCATION_DAYS, DEFAULT_LOCATION);
        SupplierScheduleService.Rows rows = schedules.rows();
        // One calculation round is shared by every proposal in this run.
        ProposalCalculator.Round round = calculator.round(settings.getHistoryDays());
        // Closed weekdays are cached per location, so each location is asked only once per run.
        Map<UUID, boolean[]> closedByLocation = new HashMap<>();
        int done = 0;
        for (SupplierScheduleService.Supplier supplier : schedules.suppliers()) {
            SupplierScheduleService.Effective effective = rows.effective(supplier);
            if (!effective.hasDays()) {
                continue;
            }
            SupplierScheduleService.Timetable timetable = rows.timetable(supplier);
            // A supplier with no known locations is planned for the default location only.
            for (UUID where : locations.getOrDefault(supplier.id(), Set.of(DEFAULT_LOCATION))) {
                boolean[] closed = closedByLocation.computeIfAbsent(where,
                        w -> calendar.closedWeekdays(w, settings.getHistoryDays()));
                // Looks from today up to offset plus seven days ahead: with offset 2 the last
                // delivery checked is nine days away.
                LocalDate last = today.plusDays(effective.orderOffsetDays() + CATCH_UP_DAYS);
                for (LocalDate delivery = today; !delivery.isAfter(last); delivery = delivery.plusDays(1)) {
                    if (!timetable.deliversOn(delivery)) {
                        continue;
                    }
                    LocalDate orderDay = orderDay(delivery, effective.orderOffsetDays(), closed);
                    // Deliveries whose order day is still in the future are left for a later run.
                    if (orderDay.isAfter(today)) {
                        continue;
                    }
                    UUID id = OrderProposal.idFor(supplier.id(), where, delivery);
                    OrderProposal existing = readOnly.execute(status -> proposals.findById(id).orElse(null));
                    if (!due(existing, delivery, orderDay, today, planningSince,
                            dayStart, refreshTime, refreshAt)) {
                        continue;
                    }
                    LocalDate day = delivery;
                    String kind = existing == null ? null : existing.getKind();
                    try {
                        // Runs under AUTOMATIC inside asRound; work itself also refuses proposals
                        // a person has changed.
                        asRound(() -> work(id, supplier, where, day, kind, AUTOMATIC, round));
                        done++;
                    } catch (RuntimeException e) {
                        log.warn("Заявки: заявката към „{}“ за {} не се подготви ({}).",
                                supplier.name(), DAY.format(day), e.getMessage());
                    }
                }
            }
        }
        return done;
    }

    /** Дали заявката трябва да се подготви или опресни сега. */
    static boolean due(OrderProposal existing, LocalDate delivery, LocalDate orderDay, LocalDate today,
                       LocalDate planningSince, Instant dayStart, boolean refreshTime, Instant refreshAt) {
        // A missing proposal follows preparesItself; the rest of the rules apply only to existing
        // ones.
        if (existing == null) {
            return preparesItself(delivery, orderDay, today, planningSince);
        }
        // Example with prepare hour 6 and refresh hour 14: a proposal prepared today at 07:00 is
        // not due at 10:00, is due at 15:00 because it predates refreshAt, and after that refresh
        // it is not due again today.
        return delivery.isAfter(today)
                && existing.untouched(AUTOMATIC)
                && existing.getPreparedAt() != null
                && (existing.getPreparedAt().isBefore(dayStart)
                || (refreshTime && existing.getPreparedAt().isBefore(refreshAt)));
    }

    /**
     * Дали заявката се подготвя сама. За днешна доставка с минал ден за поръчка - само ако
     * денят за поръчка е след началото на автоматичното планиране.
     */
    static boolean preparesItself(LocalDate delivery, LocalDate orderDay, LocalDate today,
                                  LocalDate planningSince) {
        // Future deliveries, and order days of today or later, always prepare themselves.
        if (delivery.isAfter(today) || !orderDay.isBefore(today)) {
            return true;
        }
        // For a delivery today whose order day has passed: with planning since two days ago and
        // the order day yesterday the result is true; with planning since today, or no planning
        // yet, it is false.
        return planningSince != null && !orderDay.isBefore(planningSince);
    }

    /** Пуска автоматичната работа през {@link ReplicationContext#runAsSeed}. */
    private static void asRound(Runnable work) {
        // Shared by runDue and reworkAfterAnswer for all proposal work done under the AUTOMATIC
        // name.
        ReplicationContext.runAsSeed(work);
    }
}
