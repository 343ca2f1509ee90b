/*
 * Builds the order view for one delivery day at one location. It reads the proposals already saved
 * for that day, runs one calculation round for all suppliers, and then sorts each supplier into
 * the day's firms, the other-days list, or leaves it out. A firm with a saved draft shows that
 * draft's lines; any other firm gets lines freshly computed up to its next delivery. Articles
 * whose main supplier is not active are computed as a separate group, sent orders whose standing
 * is late are listed, totals are summed, and each line is given its group and subgroup. Every date
 * decision reads the shared clock field.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.OrderPlanningSettings;
import bg.market.purchase.domain.OrderProposal;
import bg.market.purchase.dto.OrderPlanningDtos;
import bg.market.purchase.repository.OrderProposalRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Поръчката за ден на доставка.
 *
 * <p>Показва кои фирми доставят в този ден, какво да се поръча от тях,
 * кои фирми са за други дни и кои артикули нямат активен доставчик.
 * Количествата идват от {@link ProposalCalculator}.
 */
@Service
public class DayOrderService {

    private final OrderPlanningService planning;
    private final OrderProposalRepository proposals;
    private final SupplierScheduleService schedules;
    private final ProposalCalculator calculator;
    private final ShopCalendar calendar;
    /**
     * Read-only transaction template, used for both repository reads: the saved proposals in day
     * and the sent ones in lateDeliveries.
     */
    private final TransactionTemplate readOnly;
    private final GroupTree groupTree;
    /**
     * Defaults to the system zone; setClock swaps it, so "today", the default delivery day and the
     * late window all follow the swapped clock.
     */
    private Clock clock = Clock.systemDefaultZone();

    public DayOrderService(OrderPlanningService planning,
                           OrderProposalRepository proposals,
                           SupplierScheduleService schedules,
                           ProposalCalculator calculator,
                           ShopCalendar calendar,
                           PlatformTransactionManager transactionManager,
                           GroupTree groupTree) {
        this.groupTree = groupTree;
        this.planning = planning;
        this.proposals = proposals;
        this.schedules = schedules;
        this.calculator = calculator;
        this.calendar = calendar;
        // The template is marked read-only once, here, before either read uses it.
        this.readOnly = new TransactionTemplate(transactionManager);
        this.readOnly.setReadOnly(true);
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Поръчката за един ден на доставка.
     *
     * @param date  датата на доставка; null = утре
     */
    public OrderPlanningDtos.DayOrders day(LocalDate date, UUID locationId) {
        // A null location falls back to the default location, the same rule DayNoteService
        // applies.
        UUID where = locationId != null ? locationId : OrderPlanningService.DEFAULT_LOCATION;
        LocalDate today = LocalDate.now(clock);
        // Минала дата на доставка не се приема.
        LocalDate day = date != null ? date : today.plusDays(1);
        // Only dates strictly before today are rejected, so today itself is allowed. Example with
        // today the 10th: the 9th throws, the 10th passes, and null becomes the 11th.
        if (day.isBefore(today)) {
            throw new IllegalArgumentException("Датата на доставка " + OrderPlanningService.DAY.format(day)
                + " е минала.");
        }

        OrderPlanningSettings settings = planning.currentSettings();
        double serviceLevel = settings.getServiceLevel().doubleValue();

        // Taken once per call and used only in step 7 to place lines into groups.
        GroupPlaces places = groupTree.current();

        // 0. Всичко което вече е записано за този ден.
        Map<UUID, OrderPlanningDtos.Proposal> saved = readOnly.execute(status -> {
            Map<UUID, OrderPlanningDtos.Proposal> map = new LinkedHashMap<>();
            // The query returns every proposal on or after the day, so the check below keeps only
            // those delivered exactly on that day.
            for (OrderProposal proposal : proposals
                    .findByLocationIdAndDeliveryDateGreaterThanEqualOrderByDeliveryDateAsc(
                        where, day)) {
                if (day.equals(proposal.getDeliveryDate())) {
                    // Keyed by supplier: if two proposals of one supplier fall on the day, the one
                    // later in the result replaces the earlier.
                    map.put(proposal.getSupplierId(), planning.toView(proposal));
                }
            }
            return map;
        });

        // 1. Почивните дни на магазина и от кога се планира.
        boolean[] closed = calendar.closedWeekdays(where, settings.getHistoryDays());
        // Passed to firm, where it decides whether a firm without a draft counts as preparing
        // itself.
        LocalDate planningSince = planning.planningSince();

        // 2. Разписанията и доставчиците.
        SupplierScheduleService.Rows rows = schedules.rows();
        List<SupplierScheduleService.Supplier> suppliers = schedules.suppliers();

        // 3. Едно изчисление за всички фирми.
        ProposalCalculator.Round round = calculator.round(settings.getHistoryDays());
        Map<UUID, ProductServiceClient.CatalogView> catalog = round.catalog();
        // Каталогът се помни и за дървото на групите.
        groupTree.rememberCatalog(catalog);
        // Maps article id to main supplier id; it feeds both the per-supplier article count and
        // the search for articles with no active supplier.
        Map<UUID, UUID> mainSuppliers = round.mainSuppliers();

        // Колко артикула има всеки доставчик като главен.
        Map<UUID, Integer> range = range(mainSuppliers, catalog);

        List<OrderPlanningDtos.DayFirm> firms = new ArrayList<>();
        List<OrderPlanningDtos.OtherDayFirm> otherDays = new ArrayList<>();
        // Collects every supplier from the schedule list, whether or not it is shown, so step 4
        // treats their articles as covered.
        Set<UUID> active = new HashSet<>();

        for (SupplierScheduleService.Supplier supplier : suppliers) {
            active.add(supplier.id());
            SupplierScheduleService.Timetable timetable = rows.timetable(supplier);
            SupplierScheduleService.Effective e = timetable.effective();
            // Removing the draft here means that after the loop, saved holds only drafts of
            // suppliers no longer in the list.
            OrderPlanningDtos.Proposal proposal = saved.remove(supplier.id());
            boolean delivers = timetable.deliversOn(day);
            int articles = range.getOrDefault(supplier.id(), 0);

            // Фирмата е отговорила, че не доставя в този ден: показва се при
            // другите дни, ако има артикули или чернова отпреди отговора.
            SupplierScheduleService.Answer away = timetable.keptAwayBy(day);
            // A firm that answered it won't deliver goes to other days when it has no draft, or
            // when its draft was made before the answer. Example: a draft prepared at 9:00 and an
            // answer at 10:00 goes to other days. A SENT draft falls through and stays a firm of
            // the day.
            if (away != null && (proposal == null || madeBefore(proposal, away))) {
                // The firm is listed only if it has main articles or a draft; otherwise it is
                // dropped entirely.
                if (articles > 0 || proposal != null) {
                    otherDays.add(new OrderPlanningDtos.OtherDayFirm(supplier.id(), supplier.name(),
                        e.rhythm().text(), timetable.nextOnOrAfter(day), articles, away.holiday()));
                }
                continue;
            }

            // Не доставя днес, няма чернова, но има график — при другите дни,
            // ако има артикули.
            if (proposal == null && !delivers && e.hasDays()) {
                // This case is reached only when there is no draft, no delivery on the day, but
                // the schedule has delivery days.
                if (articles > 0) {
                    otherDays.add(new OrderPlanningDtos.OtherDayFirm(supplier.id(), supplier.name(),
                        e.rhythm().text(), timetable.nextOnOrAfter(day), articles));
                }
                continue;
            }
            // Без доставка, без чернова и без артикули — не се показва.
            if (proposal == null && !delivers && articles == 0) {
                // Past the previous check, no draft and no delivery means the schedule has no
                // days. Such a firm is kept only if it has main articles.
                continue;
            }

            // Reached when the firm delivers on the day, has a draft, or has no schedule days but
            // does have main articles. The last case is shown with delivers false, which firm
            // marks as AD_HOC.
            firms.add(firm(round, supplier, timetable, delivers, proposal, day, where,
                today, closed, planningSince, serviceLevel));
        }

        // Записани чернови на фирми, които вече не са в списъка, също се показват.
        for (OrderPlanningDtos.Proposal proposal : saved.values()) {
            // The leftover drafts get a stand-alone supplier built from the draft itself, and firm
            // receives a null timetable for them. So they use an empty schedule, never deliver and
            // get no holiday question.
            SupplierScheduleService.Supplier stored = new SupplierScheduleService.Supplier(
                proposal.supplierId(), proposal.supplierName(), null);
            firms.add(firm(round, stored, null, false, proposal, day, where,
                today, closed, planningSince, serviceLevel));
        }

        // Sorted by name regardless of case; a null name sorts as the empty string, so such firms
        // come first.
        firms.sort(Comparator.comparing(
            f -> f.supplierName() == null ? "" : f.supplierName(),
            String.CASE_INSENSITIVE_ORDER));

        // 4. Артикули без активен главен доставчик.
        OrderPlanningDtos.DayGroup withoutSupplier = withoutSupplier(round, where, day,
            serviceLevel, mainSuppliers, catalog, active, firms);

        // 5. Закъснели изпратени заявки.
        List<OrderPlanningDtos.Upcoming> lateDeliveries = lateDeliveries(round, where, today);

        // 6. Общо за деня.
        int lines = withoutSupplier.lineCount();
        int negative = withoutSupplier.negativeCount();
        BigDecimal total = withoutSupplier.total();
        // Counts start from the without-supplier group and add each firm's counts. Dismissed
        // drafts add zero, because firm reports them with zero counts and total.
        for (OrderPlanningDtos.DayFirm firm : firms) {
            lines += firm.lineCount();
            negative += firm.negativeCount();
            total = total.add(firm.total());
        }

        // 7. Редовете получават групата и подгрупата си.
        List<OrderPlanningDtos.DayFirm> placedFirms = new ArrayList<>();
        // Placement runs after the totals and only swaps the line lists, so the counts computed
        // above stay valid.
        for (OrderPlanningDtos.DayFirm firm : firms) {
            placedFirms.add(firm.withLines(placed(firm.lines(), catalog, places)));
        }

        // The day total is rounded half-up to two decimals. Example: 12.345 becomes 12.35.
        return new OrderPlanningDtos.DayOrders(day, where, placedFirms,
            withoutSupplier.withLines(placed(withoutSupplier.lines(), catalog, places)),
            otherDays,
            lateDeliveries,
            lines, negative, total.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Слага на всеки ред групата и подгрупата му според дървото на групите.
     * Ако дървото не е известно, редовете остават както са.
     */
    static List<OrderPlanningDtos.DayLine> placed(List<OrderPlanningDtos.DayLine> lines,
            Map<UUID, ProductServiceClient.CatalogView> catalog, GroupPlaces places) {
        // When there are no lines or the group tree is not known, the same list instance is
        // returned untouched.
        if (lines == null || !places.known()) {
            return lines;
        }
        List<OrderPlanningDtos.DayLine> out = new ArrayList<>(lines.size());
        for (OrderPlanningDtos.DayLine line : lines) {
            // Group names from the catalog take precedence. Without them, the line's own group is
            // used, or an empty list if it has none.
            ProductServiceClient.CatalogView view = catalog.get(line.articleId());
            // Групите от каталога; без тях — групата на самия ред.
            List<String> groups = view == null || view.groupNames() == null
                ? (line.groupName() == null ? List.of() : List.of(line.groupName()))
                : view.groupNames();
            GroupPlaces.Place placed = places.of(groups);
            out.add(line.withGroups(placed.group(), placed.subgroup()));
        }
        return out;
    }

    /**
     * Дали черновата е приготвена преди отговора на фирмата.
     * Изпратени и по-нови поръчки не се смятат за такива.
     */
    static boolean madeBefore(OrderPlanningDtos.Proposal proposal,
                              SupplierScheduleService.Answer answer) {
        // Unpacks the status and preparation time and applies the rule below.
        return madeBefore(proposal.status(), proposal.preparedAt(), answer);
    }

    static boolean madeBefore(String status, Instant preparedAt,
                              SupplierScheduleService.Answer answer) {
        // Sent drafts and drafts in any later status never count as made before the answer, so an
        // away answer does not move them off the day.
        if ("SENT".equals(status) || OrderProposal.newer(status)) {
            return false;
        }
        // If either timestamp is missing, the draft is treated as earlier than the answer.
        if (preparedAt == null || answer.answeredAt() == null) {
            // Без отметка за време се приема, че е преди отговора.
            return true;
        }
        // Equal instants count as before, since only a strictly later preparation time returns
        // false.
        return !preparedAt.isAfter(answer.answeredAt());
    }

    /**
     * Колко артикула има всеки доставчик като ГЛАВЕН.
     *
     * <p>Съставните артикули не се броят.
     */
    static Map<UUID, Integer> range(Map<UUID, UUID> mainSuppliers,
                                    Map<UUID, ProductServiceClient.CatalogView> catalog) {
        // Example: articles A1, A2 and A3 all have main supplier S, and A3 is composite. Then S
        // gets 2. An article missing from the catalog is not counted.
        Map<UUID, Integer> range = new HashMap<>();
        mainSuppliers.forEach((article, supplier) -> {
            ProductServiceClient.CatalogView known = catalog.get(article);
            if (known != null && !known.composite()) {
                range.merge(supplier, 1, Integer::sum);
            }
        });
        return range;
    }

    // ── една фирма за деня ───────────────────────────────

    private OrderPlanningDtos.DayFirm firm(ProposalCalculator.Round round,
                                           SupplierScheduleService.Supplier supplier,
                                           SupplierScheduleService.Timetable known,
                                           boolean delivers,
                                           OrderPlanningDtos.Proposal proposal,
                                           LocalDate day,
                                           UUID where,
                                           LocalDate today,
                                           boolean[] closed,
                                           LocalDate planningSince,
                                           double serviceLevel) {
        // Фирма, която вече я няма, няма график: ползва се празен.
        SupplierScheduleService.Timetable timetable = known != null ? known
            : SupplierScheduleService.Timetable.of(
                SupplierScheduleService.effective(null, null, null));
        // The effective schedule gives the order offset, rhythm text and source shown for the
        // firm.
        SupplierScheduleService.Effective e = timetable.effective();
        // The order day is derived from the delivery day, the supplier's order offset and the
        // shop's closed weekdays.
        LocalDate orderDay = OrderPlanningService.orderDay(day, e.orderOffsetDays(), closed);
        // A supplier without a name takes the name stored in its draft, if there is one.
        String name = supplier.name() != null ? supplier.name()
            : (proposal == null ? null : proposal.supplierName());
        // A closed order, or an unknown timetable (a firm no longer listed), gets no holiday
        // question.
        boolean closedOrder = proposal != null && OrderProposal.closed(proposal.status());
        // Въпрос за празник само при незатворена поръчка на позната фирма.
        OrderPlanningDtos.HolidayQuestion question = (closedOrder || known == null)
            ? null : timetable.question(day, supplier.id(), name);

        if (proposal != null) {
            // Записана чернова: редовете ѝ; отхвърлената не се брои.
            boolean dismissed = "DISMISSED".equals(proposal.status());
            // Lines of a dismissed draft are still listed, but with counts false, so none of them
            // is marked for ordering.
            List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
            for (OrderPlanningDtos.Line line : proposal.lines()) {
                lines.add(line(line, supplier.id(), name, !dismissed));
            }
            // The order date stored in the draft wins; the computed order day is used only when
            // the draft has none.
            OrderPlanningDtos.Upcoming state = new OrderPlanningDtos.Upcoming(supplier.id(),
                name, day, proposal.orderDate() == null ? orderDay : proposal.orderDate(),
                delivers, proposal.id(), proposal.status(), proposal.statusLabel(),
                proposal.kind(), proposal.lineCount(), proposal.negativeCount(),
                proposal.total(), proposal.late(), false, true);
            // The draft's own next delivery date takes precedence over the one from the timetable.
            // For dismissed drafts the counts and total are zero, and a null total also becomes
            // zero.
            return new OrderPlanningDtos.DayFirm(supplier.id(), name, delivers,
                e.source(), e.rhythm().text(),
                proposal.nextDeliveryDate() != null ? proposal.nextDeliveryDate()
                    : timetable.nextAfter(day),
                true, proposal.stockCheckedAt() != null, state,
                dismissed ? 0 : proposal.lineCount(),
                dismissed ? 0 : proposal.negativeCount(),
                dismissed || proposal.total() == null ? BigDecimal.ZERO : proposal.total(),
                lines, question);
        }

        // Без чернова: редовете се смятат наново до следващата доставка.
        LocalDate next = timetable.nextAfter(day);
        // The id is built from supplier, location and day, and the purchase order id derived from
        // it is passed to the calculator.
        UUID id = OrderProposal.idFor(supplier.id(), where, day);
        List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
        // Lines are computed from the shared round, covering the period from the delivery day to
        // the firm's next delivery.
        for (ProposalCalculator.Computed computed : calculator.compute(round,
                supplier.id(), where, day, next, serviceLevel,
                OrderProposal.purchaseOrderIdFor(id), Set.of(), false)) {
            // Показват се редовете за поръчка и спящите без наличност.
            if (computed.plan().quantity().signum() > 0
                    || "SLEEPING_EMPTY".equals(computed.plan().flag())) {
                // Only lines with a positive quantity and sleeping articles without stock are
                // kept. A sleeping one with zero quantity is shown but not counted, because line
                // marks only positive quantities for ordering.
                lines.add(line(computed, supplier.id(), name, null));
            }
        }
        // The counts come only from the lines marked for ordering.
        Totals totals = Totals.of(lines);

        // A firm without a draft always reports NOT_PREPARED with zero counts. Its kind is
        // SCHEDULED when it delivers that day, otherwise AD_HOC. The last flag can be true only
        // when it delivers and preparesItself agrees for these dates.
        OrderPlanningDtos.Upcoming state = new OrderPlanningDtos.Upcoming(supplier.id(),
            name, day, orderDay, delivers, null, "NOT_PREPARED",
            OrderPlanningService.statusLabel("NOT_PREPARED"),
            delivers ? "SCHEDULED" : "AD_HOC", 0, 0, null,
            false, false,
            delivers && OrderPlanningService.preparesItself(day, orderDay, today, planningSince));
        return new OrderPlanningDtos.DayFirm(supplier.id(), name, delivers, e.source(),
            e.rhythm().text(), next, false, false, state,
            totals.lines, totals.negative, totals.total, lines, question);
    }

    // ── Артикули без фирма ─────────────────────────

    private OrderPlanningDtos.DayGroup withoutSupplier(ProposalCalculator.Round round,
                                                       UUID where,
                                                       LocalDate day,
                                                       double serviceLevel,
                                                       Map<UUID, UUID> mainSuppliers,
                                                       Map<UUID, ProductServiceClient.CatalogView> catalog,
                                                       Set<UUID> active,
                                                       List<OrderPlanningDtos.DayFirm> firms) {
        // The group has no schedule, so its horizon is fixed at seven days after the delivery day.
        LocalDate next = day.plusDays(7);
        ProposalCalculator.Snapshot snapshot = round.snapshot(where);
        Map<UUID, ArticleForecast> forecasts = snapshot.forecasts();

        Set<UUID> nobody = new LinkedHashSet<>();
        // An article is collected only if it is known to the catalog, not composite, has a
        // forecast, and has no main supplier or an inactive one.
        for (UUID article : snapshot.byArticle.keySet()) {
            ProductServiceClient.CatalogView view = catalog.get(article);
            if (view == null || view.composite() || !forecasts.containsKey(article)) {
                continue;
            }
            UUID main = mainSuppliers.get(article);
            if (main != null && active.contains(main)) {
                continue;
            }
            nobody.add(article);
        }

        // Артикули, които вече са в записана чернова на някоя фирма.
        Map<UUID, String> placed = new HashMap<>();
        // Only saved drafts are scanned. With putIfAbsent, the first firm in name order wins when
        // an article appears in several drafts.
        for (OrderPlanningDtos.DayFirm firm : firms) {
            if (firm.saved()) {
                for (OrderPlanningDtos.DayLine line : firm.lines()) {
                    placed.putIfAbsent(line.articleId(), firm.supplierName());
                }
            }
        }

        List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
        // The calculator is skipped when no article qualifies. When it runs, every computed line
        // is kept, unlike the filter applied per firm.
        if (!nobody.isEmpty()) {
            for (ProposalCalculator.Computed computed : calculator.compute(round,
                    null, where, day, next, serviceLevel, null, nobody, true)) {
                // A line already found in a saved draft carries that firm's name, so it is shown
                // but not counted toward the order.
                lines.add(line(computed, null, null, placed.get(computed.articleId())));
            }
        }
        Totals totals = Totals.of(lines);
        return new OrderPlanningDtos.DayGroup(next, totals.lines, totals.negative, totals.total, lines);
    }

    // ── Закъснели доставки ────────

    /**
     * Изпратените заявки от последните 14 дни, чиято доставка закъснява.
     */
    private List<OrderPlanningDtos.Upcoming> lateDeliveries(ProposalCalculator.Round round,
                                                            UUID where,
                                                            LocalDate today) {
        // Reads sent proposals whose delivery date lies between LATE_DELIVERY_DAYS days ago and
        // yesterday; today's deliveries are not yet late.
        List<OrderProposal> sent = readOnly.execute(status ->
            proposals.findByLocationIdAndStatusAndDeliveryDateBetween(where,
                "SENT", today.minusDays(OrderPlanningService.LATE_DELIVERY_DAYS), today.minusDays(1)));
        List<OrderPlanningDtos.Upcoming> out = new ArrayList<>();
        // A null or empty result returns an empty list before the round's standings are read.
        if (sent == null || sent.isEmpty()) {
            return out;
        }

        Map<UUID, ProposalCalculator.Standing> standings = round.standings();
        for (OrderProposal proposal : sent) {
            // A proposal is kept only if it has a purchase order id and the round reports that
            // order's standing as LATE.
            if (proposal.getPurchaseOrderId() == null
                    || standings.get(proposal.getPurchaseOrderId()) != ProposalCalculator.Standing.LATE) {
                continue;
            }
            out.add(new OrderPlanningDtos.Upcoming(proposal.getSupplierId(),
                proposal.getSupplierName(), proposal.getDeliveryDate(),
                proposal.getOrderDate(), "SCHEDULED".equals(proposal.getKind()),
                proposal.getId(), proposal.getStatus(), "Закъсняла доставка",
                proposal.getKind(), proposal.getLineCount(), proposal.getNegativeCount(),
                proposal.getTotalExclVat(), proposal.isLate(), true, true));
        }
        // Oldest delivery first.
        out.sort(Comparator.comparing(OrderPlanningDtos.Upcoming::deliveryDate));
        return out;
    }

    // ── Редове ────────────────────────────

    /** Ред от записана чернова към ред за деня; при {@code counts == false} не се брои за поръчка. */
    static OrderPlanningDtos.DayLine line(OrderPlanningDtos.Line line,
                                          UUID supplierId, String supplierName,
                                          boolean counts) {
        // A line is marked for ordering only if its draft counts and its quantity is positive; a
        // null or zero quantity never counts.
        boolean toOrder = counts && line.quantity() != null && line.quantity().signum() > 0;
        // The recommended, edited and overdue values come from the draft line unchanged, and the
        // placed-with field stays null.
        return new OrderPlanningDtos.DayLine(line.articleId(), line.articleName(), line.unit(),
            line.groupName(), supplierId, supplierName,
            line.onHand(), line.negativeStock(), line.onOrder(), line.overdueQuantity(),
            line.recommended(), line.quantity(), line.packSize(), line.packLabel(),
            line.unitPrice(), line.lineTotal(), line.confidence(), line.flag(),
            line.edited(), line.explanation(), toOrder, null, line.flagNote());
    }

    /** Сметнат ред към ред за деня; вече поръчаният при друга фирма не се брои за поръчка. */
    static OrderPlanningDtos.DayLine line(ProposalCalculator.Computed computed,
                                          UUID supplierId, String supplierName,
                                          String placedWith) {
        OrderPlanner.Plan plan = computed.plan();
        BigDecimal quantity = plan.quantity();
        // The line total is the unit price times the quantity, rounded half-up to two decimals.
        // Example: 0.333 × 3 = 0.999 becomes 1.00. It is null when either value is missing.
        BigDecimal total = computed.unitPrice() == null || quantity == null
            ? null : computed.unitPrice().multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        // An overdue amount of zero or less is reported as null.
        BigDecimal overdue = computed.overdue() == null || computed.overdue().signum() <= 0
            ? null : computed.overdue();
        // The computed quantity fills both the recommended and ordered fields, and the line is
        // marked as not edited.
        boolean toOrder = placedWith == null && quantity != null && quantity.signum() > 0;
        return new OrderPlanningDtos.DayLine(computed.articleId(), computed.name(),
            computed.unit(), computed.group(), supplierId, supplierName,
            computed.onHand(), plan.negativeStock(), computed.onOrder(), overdue,
            quantity, quantity, computed.pack(), computed.packLabel(),
            computed.unitPrice(), total, plan.confidence(), plan.flag(), false,
            plan.explanation(), toOrder, placedWith, plan.flagNote());
    }

    /** Броят, отрицателните и сумата на редовете за поръчка. */
    record Totals(int lines, int negative, BigDecimal total) {

        /**
         * Lines not marked for ordering add nothing. Those that are each add one to the count, one
         * to negative if their stock is negative, and their total if present.
         */
        static Totals of(List<OrderPlanningDtos.DayLine> lines) {
            int count = 0;
            int negative = 0;
            BigDecimal total = BigDecimal.ZERO;
            for (OrderPlanningDtos.DayLine line : lines) {
                if (!line.toOrder()) {
                    continue;
                }
                count++;
                if (line.negativeStock()) {
                    negative++;
                }
                if (line.lineTotal() != null) {
                    total = total.add(line.lineTotal());
                }
            }
            // Example: totals 1.005 and 2 add to 3.005, which becomes 3.01. An empty list gives 0,
            // 0 and 0.00.
            return new Totals(count, negative, total.setScale(2, RoundingMode.HALF_UP));
        }
    }
}
