package bg.market.purchase.service;

import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.domain.PurchaseOrder;
import bg.market.purchase.domain.PurchaseOrderLine;
import bg.market.purchase.domain.PurchaseOrderStatus;
import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.ordering.OrderPlanningService;
import bg.market.purchase.repository.PurchaseOrderRepository;
import bg.market.replication.SentFields;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Заявки към доставчици (PurchaseOrder).
 *
 * <p>Жизнен цикъл: DRAFT -> SENT -> PARTIALLY_RECEIVED -> RECEIVED, плюс ръчно CLOSED (приключване на
 * остатъка) и CANCELLED. Автоматично се минава само при изпращане и при приета доставка.
 */
@Service
public class PurchaseOrderService {

    private final PurchaseOrderRepository purchaseOrderRepository;
    private final PartnerServiceClient partnerServiceClient;
    private final ProductServiceClient productServiceClient;

    public PurchaseOrderService(PurchaseOrderRepository purchaseOrderRepository,
                                PartnerServiceClient partnerServiceClient,
                                ProductServiceClient productServiceClient) {
        this.purchaseOrderRepository = purchaseOrderRepository;
        this.partnerServiceClient = partnerServiceClient;
        this.productServiceClient = productServiceClient;
    }

    // ── Създаване / редактиране на чернова ─────────────────────────

    @Transactional
    public PurchaseOrderDtos.Response create(PurchaseOrderDtos.CreateRequest request, String createdBy) {
        // The supplier's name and EIK are stored on the order as fetched now.
        PartnerServiceClient.PartnerView supplier = fetchSupplier(request.supplierId());
        UUID id = UUID.randomUUID();
        PurchaseOrder order = PurchaseOrder.builder()
                .id(id)
                .orderNumber(orderNumber(id, Instant.now()))
                .supplierId(supplier.id())
                .supplierName(supplier.name())
                .supplierEik(supplier.eik())
                .expectedDate(request.expectedDate())
                .note(clip(request.note(), 500))
                .createdBy(createdBy)
                .build();
        replaceLines(order, request.lines());
        return toResponse(purchaseOrderRepository.save(order));
    }

    /** Редакция на артикулите на заявка, докато е още чернова. Изпратена заявка не се пипа - откажи я
     * и направи нова. */
    @Transactional
    public PurchaseOrderDtos.Response updateLines(UUID orderId, PurchaseOrderDtos.UpdateLinesRequest request) {
        // null is passed as sent. Whether the date and note then change is decided by
        // SentFields.sent.
        return updateLines(orderId, request, null);
    }

    /**
     * Частично обновяване. {@code sent} е множеството полета, реално пратени в тялото на заявката;
     * очакваната дата и бележката се сменят само ако {@code SentFields} ги отчете като пратени.
     */
    @Transactional
    public PurchaseOrderDtos.Response updateLines(UUID orderId, PurchaseOrderDtos.UpdateLinesRequest request,
                                                  Set<String> sent) {
        PurchaseOrder order = findOrThrow(orderId);
        if (order.getStatus() != PurchaseOrderStatus.DRAFT) {
            throw new IllegalStateException("Заявката вече е изпратена - редовете не се променят. "
                    + "Откажи я и направи нова.");
        }
        if (SentFields.sent(sent, "expectedDate")) {
            order.setExpectedDate(request.expectedDate());
        }
        if (SentFields.sent(sent, "note")) {
            order.setNote(clip(request.note(), 500));
        }
        // Lines are replaced on every call, even when only the date or note is sent. An empty list
        // empties the draft.
        replaceLines(order, request.lines());
        return toResponse(purchaseOrderRepository.save(order));
    }

    private void replaceLines(PurchaseOrder order, List<PurchaseOrderDtos.LineRequest> requests) {
        // дублиращи се артикули се сливат в един ред, количествата се събират
        Map<UUID, PurchaseOrderDtos.LineRequest> merged = new LinkedHashMap<>();
        // LinkedHashMap keeps the articles in order of first appearance. On duplicates the
        // quantities add and the later non-null price wins. Example: A 2 @1.10, then A 3 without a
        // price, gives A 5 @1.10.
        for (PurchaseOrderDtos.LineRequest line : requests) {
            merged.merge(line.articleId(), line,
                    (a, b) -> new PurchaseOrderDtos.LineRequest(a.articleId(),
                            a.quantity().add(b.quantity()),
                            b.unitPriceExclVat() != null ? b.unitPriceExclVat() : a.unitPriceExclVat()));
        }
        // Existing lines are discarded and rebuilt with new random ids, so line ids change on
        // every edit.
        order.getLines().clear();
        for (PurchaseOrderDtos.LineRequest line : merged.values()) {
            ProductServiceClient.ProductView article = fetchArticle(line.articleId());
            // без цена на реда - взима се доставната цена на артикула
            BigDecimal price = line.unitPriceExclVat() != null
                    ? line.unitPriceExclVat()
                    : article.purchasePrice();
            // The price is stored with 2 decimals, rounded half up (1.005 becomes 1.01). It stays
            // null when neither the line nor the article gives one.
            order.getLines().add(PurchaseOrderLine.builder()
                    .id(UUID.randomUUID())
                    .purchaseOrder(order)
                    .articleId(article.id())
                    .articleName(article.name())
                    .pluCode(article.pluCode())
                    .barcode(article.firstBarcode())
                    .unit(article.unitLabel())
                    .orderedQuantity(line.quantity())
                    .unitPriceExclVat(price == null ? null : price.setScale(2, RoundingMode.HALF_UP))
                    .build());
        }
    }

    // ── Изпращане ────────────────────────────────────────────────────

    @Transactional
    public PurchaseOrderDtos.Response send(UUID orderId, String sentBy) {
        PurchaseOrder order = findOrThrow(orderId);
        if (order.getStatus() != PurchaseOrderStatus.DRAFT) {
            throw new IllegalStateException("Заявката вече е изпратена.");
        }
        if (order.getLines().isEmpty()) {
            throw new IllegalStateException("Заявката няма редове - няма какво да се изпрати.");
        }
        order.setStatus(PurchaseOrderStatus.SENT);
        order.setSentBy(sentBy);
        order.setSentAt(Instant.now());
        return toResponse(purchaseOrderRepository.save(order));
    }

    /**
     * Един артикул за добавяне като ред на заявка през {@link #createAndSendPlanned} или
     * {@link #saveDraft}. Цената може да е {@code null} - тогава се взима доставната цена на артикула.
     */
    public record PlannedLine(UUID articleId, BigDecimal quantity, BigDecimal unitPriceExclVat) {}

    /**
     * Създава заявка и веднага я изпраща.
     *
     * <p>Идемпотентно по {@code orderId}: ако заявката вече съществува, връща се без промяна.
     */
    @Transactional
    public PurchaseOrderDtos.Response createAndSendPlanned(UUID orderId, UUID locationId, UUID supplierId,
                                                           LocalDate expectedDate, String note,
                                                           List<PlannedLine> lines, String by) {
        // An existing order is returned as it is, whatever its status or lines, before the new
        // input is checked at all.
        Optional<PurchaseOrder> existing = purchaseOrderRepository.findById(orderId);
        if (existing.isPresent()) {
            return toResponse(existing.get());
        }
        // Only an empty list is caught here. Lines with zero quantities pass and are caught after
        // merging.
        if (lines.isEmpty()) {
            throw new IllegalStateException("Заявката няма редове - няма какво да се изпрати.");
        }
        Instant now = Instant.now();
        PurchaseOrder order = plannedOrder(orderId, locationId, supplierId, expectedDate, note, by, now);
        // заявката се създава направо като изпратена, без чернова
        order.setStatus(PurchaseOrderStatus.SENT);
        order.setSentBy(by);
        order.setSentAt(now);
        Map<UUID, BigDecimal> prices = new HashMap<>();
        Map<UUID, BigDecimal> merged = mergePlanned(lines, prices);
        if (merged.isEmpty()) {
            throw new IllegalStateException("Всички количества са 0 - няма какво да се изпрати.");
        }
        for (Map.Entry<UUID, BigDecimal> line : merged.entrySet()) {
            order.getLines().add(plannedLine(order, line.getKey(), line.getValue(), prices.get(line.getKey()), now));
        }
        return toResponse(purchaseOrderRepository.save(order));
    }

    /**
     * Записва черновата: създава я, ако я няма, иначе подменя бележката и редовете. Артикули с
     * количество 0 не остават в черновата. Заявка, която вече не е чернова, не се променя.
     */
    @Transactional
    public PurchaseOrderDtos.Response saveDraft(UUID orderId, UUID locationId, UUID supplierId,
                                                LocalDate expectedDate, String note,
                                                List<PlannedLine> lines, String by) {
        Instant now = Instant.now();
        PurchaseOrder order = purchaseOrderRepository.findById(orderId).orElse(null);
        // The status is checked before anything is changed.
        if (order != null && order.getStatus() != PurchaseOrderStatus.DRAFT) {
            throw new PurchaseOrderNotDraftException("Заявка " + order.getOrderNumber() + " към "
                    + order.getSupplierName() + " вече е " + order.getStatus().label().toLowerCase(Locale.ROOT)
                    + " - черновата не се сменя.");
        }
        // For an existing draft, the location, supplier and expected date stay as first saved. The
        // ones passed in are used only when creating.
        if (order == null) {
            order = plannedOrder(orderId, locationId, supplierId, expectedDate, note, by, now);
        } else {
            // при съществуваща чернова от заглавието се подменя само бележката
            order.setNote(clip(note, 500));
        }
        Map<UUID, BigDecimal> prices = new HashMap<>();
        // Unlike createAndSendPlanned, an all-zero list is accepted and leaves a draft without
        // lines.
        Map<UUID, BigDecimal> merged = mergePlanned(lines, prices);
        // артикулите, които вече ги няма, отпадат
        order.getLines().removeIf(line -> !merged.containsKey(line.getArticleId()));
        for (Map.Entry<UUID, BigDecimal> line : merged.entrySet()) {
            PurchaseOrderLine row = order.getLines().stream()
                    .filter(l -> line.getKey().equals(l.getArticleId()))
                    .findFirst()
                    .orElse(null);
            if (row == null) {
                // New rows get the deterministic id, so an article that is removed and added back
                // gets its old id.
                order.getLines().add(plannedLine(order, line.getKey(), line.getValue(), prices.get(line.getKey()), now));
                continue;
            }
            // Existing rows keep their id and price. The price changes only when one is given, and
            // the article's price is not read again.
            row.setOrderedQuantity(line.getValue());
            BigDecimal givenPrice = prices.get(line.getKey());
            if (givenPrice != null) {
                row.setUnitPriceExclVat(givenPrice.setScale(2, RoundingMode.HALF_UP));
            }
        }
        return toResponse(purchaseOrderRepository.save(order));
    }

    private PurchaseOrder plannedOrder(UUID orderId, UUID locationId, UUID supplierId, LocalDate expectedDate,
                                       String note, String by, Instant now) {
        PartnerServiceClient.PartnerView supplier = fetchSupplier(supplierId);
        return PurchaseOrder.builder()
                .id(orderId)
                .locationId(locationId)
                .orderNumber(orderNumber(orderId, now))
                .supplierId(supplier.id())
                .supplierName(supplier.name())
                .supplierEik(supplier.eik())
                .expectedDate(expectedDate)
                .note(clip(note, 500))
                .createdBy(by)
                .build();
    }

    /**
     * Обединява редовете по артикул, като събира количествата. Количества {@code null}, 0 или
     * отрицателни се пропускат. Последната зададена цена за артикул отива в {@code prices}.
     */
    private static Map<UUID, BigDecimal> mergePlanned(List<PlannedLine> lines, Map<UUID, BigDecimal> prices) {
        Map<UUID, BigDecimal> merged = new LinkedHashMap<>();
        for (PlannedLine line : lines) {
            // Example: A 2 @1.50, A 3, A 0 @9.00 gives A 5 with price 1.50. The zero line is
            // skipped together with its price.
            if (line.quantity() == null || line.quantity().signum() <= 0) {
                continue;
            }
            merged.merge(line.articleId(), line.quantity(), BigDecimal::add);
            if (line.unitPriceExclVat() != null) {
                prices.put(line.articleId(), line.unitPriceExclVat());
            }
        }
        return merged;
    }

    private PurchaseOrderLine plannedLine(PurchaseOrder order, UUID articleId, BigDecimal quantity,
                                          BigDecimal givenPrice, Instant now) {
        ProductServiceClient.ProductView article = fetchArticle(articleId);
        BigDecimal price = givenPrice != null ? givenPrice : article.purchasePrice();
        // The id comes from UUID.nameUUIDFromBytes over the order id and article id, so the same
        // pair always yields the same id.
        return PurchaseOrderLine.builder()
                // детерминистично ид от заявката и артикула
                .id(UUID.nameUUIDFromBytes(("po-line|" + order.getId() + "|" + articleId)
                        .getBytes(StandardCharsets.UTF_8)))
                .purchaseOrder(order)
                .articleId(article.id())
                .articleName(article.name())
                .pluCode(article.pluCode())
                .barcode(article.firstBarcode())
                .unit(article.unitLabel())
                .orderedQuantity(quantity)
                .unitPriceExclVat(price == null ? null : price.setScale(2, RoundingMode.HALF_UP))
                .addedAt(now)
                .build();
    }

    // ── Откази / приключване ─────────────────────────────────────────

    /** Отказ. Само чернова или изпратена заявка - частично приета НЕ може да се "отказва" (част от
     * нея е физически дошла). */
    @Transactional
    public PurchaseOrderDtos.Response cancel(UUID orderId, String closedBy) {
        PurchaseOrder order = findOrThrow(orderId);
        if (order.getStatus() != PurchaseOrderStatus.DRAFT && order.getStatus() != PurchaseOrderStatus.SENT) {
            throw new IllegalStateException("Може да се откаже само чернова или изпратена заявка, по която "
                    + "нищо не е получено.");
        }
        order.setStatus(PurchaseOrderStatus.CANCELLED);
        order.setClosedBy(closedBy);
        order.setClosedAt(Instant.now());
        return toResponse(purchaseOrderRepository.save(order));
    }

    /** Ръчно "приключи остатъка" на изпратена или частично получена заявка. */
    @Transactional
    public PurchaseOrderDtos.Response close(UUID orderId, String closedBy) {
        PurchaseOrder order = findOrThrow(orderId);
        if (!order.getStatus().open()) {
            throw new IllegalStateException("Може да се приключи само изпратена или частично получена заявка.");
        }
        order.setStatus(PurchaseOrderStatus.CLOSED);
        order.setClosedBy(closedBy);
        order.setClosedAt(Instant.now());
        return toResponse(purchaseOrderRepository.save(order));
    }

    // ── Четене ────────────────────────────────────────────────────────

    @Transactional(readOnly = true)
    public PurchaseOrderDtos.Response getById(UUID orderId) {
        return toResponse(findOrThrow(orderId));
    }

    @Transactional(readOnly = true)
    public List<PurchaseOrderDtos.Response> list(boolean openOnly) {
        // Newest first. openOnly means SENT or PARTIALLY_RECEIVED.
        List<PurchaseOrder> orders = openOnly
                ? purchaseOrderRepository.findByStatusInOrderByCreatedAtDesc(List.of(
                        PurchaseOrderStatus.SENT, PurchaseOrderStatus.PARTIALLY_RECEIVED))
                : purchaseOrderRepository.findAllByOrderByCreatedAtDesc();
        return orders.stream().map(this::toResponse).collect(Collectors.toList());
    }

    /** Изпратените или частично получените заявки към доставчика. */
    @Transactional(readOnly = true)
    public List<PurchaseOrderDtos.Response> openForSupplier(UUID supplierId) {
        return purchaseOrderRepository
                .findBySupplierIdAndStatusInOrderByCreatedAtDesc(supplierId,
                        List.of(PurchaseOrderStatus.SENT, PurchaseOrderStatus.PARTIALLY_RECEIVED))
                .stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /** Заявката заедно със заредените ѝ редове. */
    @Transactional(readOnly = true)
    public PurchaseOrder findForDocument(UUID orderId) {
        PurchaseOrder order = findOrThrow(orderId);
        // зарежда редовете още в транзакцията
        order.getLines().size();
        return order;
    }

    // ── Сверка заявка <-> пратка (чиста, по данни) ────────────────────

    /**
     * Сравнява заявката с ЕДИН конкретен приемателен документ - "поръчах толкова, дойде толкова".
     * Чисто сравнение без запис.
     *
     * <p>{@code status}: {@code ok} = дошло е колкото е поръчано (получено-до-момента плюс този
     * документ), {@code missing} = остава недоставено количество, {@code extra} = доставено е над
     * заявеното, {@code unordered} = артикул от документа, който го няма в заявката.
     */
    public List<PurchaseOrderDtos.ComparisonLine> compare(PurchaseOrder order, PurchaseInvoice invoice) {
        // Quantities are summed per article, so an article split over several document lines is
        // compared as one amount. The name shown is taken from the first of those lines.
        Map<UUID, BigDecimal> onDelivery = new LinkedHashMap<>();
        Map<UUID, String> namesOnDelivery = new HashMap<>();
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            onDelivery.merge(line.getArticleId(), line.getQuantity(), BigDecimal::add);
            namesOnDelivery.putIfAbsent(line.getArticleId(), line.getArticleName());
        }

        // Документ, ВЕЧЕ приет (RESOLVED), вече е в `receivedQuantity` - трябва да се извади, за да не
        // се изчисли двойно.
        boolean alreadyApplied = invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED;

        List<PurchaseOrderDtos.ComparisonLine> result = new ArrayList<>();
        for (PurchaseOrderLine line : order.getLines()) {
            BigDecimal thisDelivery = onDelivery.getOrDefault(line.getArticleId(), BigDecimal.ZERO);
            // Example for a RESOLVED document: ordered 10 and received 6, of which 4 came on this
            // document, gives before 2, this 4, outstanding 4 and "missing". The same document
            // before it is resolved gives before 6, outstanding 0 and "ok". The max(0) keeps
            // before at zero when the received quantity is below this delivery.
            BigDecimal before = alreadyApplied
                    ? line.getReceivedQuantity().subtract(thisDelivery).max(BigDecimal.ZERO)
                    : line.getReceivedQuantity();
            BigDecimal outstanding = line.getOrderedQuantity().subtract(before).subtract(thisDelivery);
            String status = outstanding.signum() > 0 ? "missing" : outstanding.signum() < 0 ? "extra" : "ok";
            result.add(new PurchaseOrderDtos.ComparisonLine(
                    line.getArticleId(), line.getArticleName(),
                    line.getOrderedQuantity(), before, thisDelivery,
                    outstanding.max(BigDecimal.ZERO), status));
            // Removing matched articles leaves in onDelivery only the articles the order lacks,
            // and the next loop reports those as unordered.
            onDelivery.remove(line.getArticleId());
        }

        // непоръчани артикули: влизат както си са
        for (Map.Entry<UUID, BigDecimal> extra : onDelivery.entrySet()) {
            result.add(new PurchaseOrderDtos.ComparisonLine(
                    extra.getKey(), namesOnDelivery.get(extra.getKey()),
                    BigDecimal.ZERO, BigDecimal.ZERO, extra.getValue(), BigDecimal.ZERO, "unordered"));
        }
        return result;
    }

    // ── Автоматична връзка "бележка -> заявка" ───────────────────────

    /**
     * Търси отворена заявка, към която документът вероятно се отнася. Нищо не се записва - резултатът
     * е само предложение.
     */
    // допустима разлика в дни между очакваната дата на заявката и деня на доставката
    static final int PLANNED_MATCH_DAYS = 2;

    @Transactional
    public Optional<PurchaseOrder> plannedOrderFor(PurchaseInvoice invoice) {
        return plannedOrderFor(invoice, LocalDate.now());
    }

    /** {@code today} е подаденият днешен ден вместо системния часовник. */
    Optional<PurchaseOrder> plannedOrderFor(PurchaseInvoice invoice, LocalDate today) {
        // A document without a supplier, or one already linked to an order, gets no suggestion.
        if (invoice.getSupplierId() == null || invoice.getPurchaseOrderId() != null) {
            return Optional.empty();
        }
        Paper paper = Paper.of(invoice, today);
        LocalDate day = paper.goodsDay();
        UUID where = paper.where();

        List<PurchaseOrder> open = purchaseOrderRepository
                .findPlannedOpen(invoice.getSupplierId(),
                        List.of(PurchaseOrderStatus.SENT, PurchaseOrderStatus.PARTIALLY_RECEIVED));

        // ако същата доставка вече е приета по заявка, документът следва нея
        PurchaseOrderRepository.ReceivedDocument first = firstOfDelivery(invoice.getSupplierId(), paper, today);
        // A received document from the same delivery decides alone. The distance search below is
        // not reached even when followed returns empty.
        if (first != null) {
            return followed(first.getPurchaseOrderId(), open, where);
        }

        // отворени заявки за същото място с очаквана дата до PLANNED_MATCH_DAYS дни от доставката
        List<PurchaseOrder> near = new ArrayList<>();
        // дали денят на осчетоводяване има своя заявка
        boolean bookedDayHasItsOwn = false;
        for (PurchaseOrder order : open) {
            if (!where.equals(where(order.getLocationId()))) {
                continue;
            }
            if (order.getExpectedDate() == null) {
                continue; // без очаквана дата заявката не участва
            }
            // This looks at every open order at this place that has an expected date, not only the
            // ones within PLANNED_MATCH_DAYS.
            bookedDayHasItsOwn |= order.getExpectedDate().equals(paper.bookedDay());
            // Example: a delivery on the 10th accepts orders expected from the 8th to the 12th.
            if (Math.abs(ChronoUnit.DAYS.between(order.getExpectedDate(), day)) <= PLANNED_MATCH_DAYS) {
                near.add(order);
            }
        }
        // доставки, вече приети по частично получените заявки
        Map<UUID, List<Paper>> taken = deliveriesTaken(near.stream()
                .filter(order -> order.getStatus() == PurchaseOrderStatus.PARTIALLY_RECEIVED)
                .map(PurchaseOrder::getId)
                .toList(), today);
        // печели най-близката дата; при равенство няма предложение
        PurchaseOrder best = null;
        long bestGap = Long.MAX_VALUE;
        boolean tie = false;
        for (PurchaseOrder order : near) {
            // An order that already took another delivery is dropped before the distance contest,
            // so it can neither win nor cause a tie. SENT orders get an empty list here, because
            // received documents are loaded only for partially received orders.
            if (tookAnotherDelivery(order.getExpectedDate(), taken.getOrDefault(order.getId(), List.of()),
                    paper, bookedDayHasItsOwn)) {
                continue;
            }
            long gap = Math.abs(ChronoUnit.DAYS.between(order.getExpectedDate(), day));
            // Example: for a delivery on the 10th, orders for the 8th and the 11th give the 11th.
            // Orders for the 9th and the 11th tie at 1 day and give no suggestion. A later,
            // strictly closer order clears an earlier tie.
            if (gap < bestGap) {
                best = order;
                bestGap = gap;
                tie = false;
            } else if (gap == bestGap) {
                tie = true;
            }
        }
        if (tie || best == null) {
            return Optional.empty();
        }
        // документ само с дата преди деня на осчетоводяване не се води към заявка след този ден
        if (paper.datedOnly() && day.isBefore(paper.bookedDay())
                && best.getExpectedDate().isAfter(paper.bookedDay())) {
            return Optional.empty();
        }
        // заявка за по-късна дата не се предлага, ако денят на доставката има своя заявка
        if (best.getExpectedDate().isAfter(day)
                && dayHasItsOwnOrder(invoice.getSupplierId(), where, day, today)) {
            return Optional.empty();
        }
        return Optional.of(best);
    }

    static final List<String> NOT_SENT = List.of("PREPARED", "REVIEWED", "DISMISSED");

    /**
     * Документ за доставка, сведен до мястото и датите, по които се сравнява: денят на стоката
     * ({@code goodsDay}) и денят на осчетоводяване ({@code bookedDay}).
     */
    record Paper(UUID where, LocalDate goodsDay, LocalDate bookedDay, Instant bookedAt, boolean datedOnly,
                 boolean deliveryDated, LocalDate orderDay) {

        static Paper of(PurchaseInvoice invoice, LocalDate today) {
            LocalDate goods = deliveredOn(invoice.getDeliveryDate(), invoice.getInvoiceDate(), today);
            // For an invoice the booking day is today and bookedAt is null. datedOnly means the
            // goods day came from an invoice date other than today. The invoice has no order day,
            // so wentToTheOrderOf is always false for it.
            return new Paper(PurchaseOrderService.where(invoice.getLocationId()), goods, today, null,
                    invoice.getDeliveryDate() == null && !goods.equals(today),
                    invoice.getDeliveryDate() != null, null);
        }

        static Paper of(PurchaseOrderRepository.ReceivedDocument document, LocalDate today) {
            // денят на осчетоводяване е по системната часова зона
            LocalDate booked = document.getBookedAt() == null
                    ? today
                    : document.getBookedAt().atZone(ZoneId.systemDefault()).toLocalDate();
            // The invoice-date window is counted from the booking day, not from today.
            LocalDate goods = deliveredOn(document.getDeliveryDate(), document.getInvoiceDate(), booked);
            return new Paper(PurchaseOrderService.where(document.getLocationId()), goods, booked,
                    document.getBookedAt(),
                    document.getDeliveryDate() == null && !goods.equals(booked),
                    document.getDeliveryDate() != null,
                    document.getOrderDay());
        }

        /** Документ само с дата от деня преди осчетоводяването. */
        boolean datedTheDayBefore() {
            // Example: dated only the 9th and booked on the 10th gives true. Booked on the 11th
            // gives false.
            return datedOnly && goodsDay.plusDays(1).equals(bookedDay);
        }

        /** Документ само с дата, осчетоводен в дадения ден, който е и денят на заявката му. */
        boolean wentToTheOrderOf(LocalDate day) {
            return datedOnly && bookedDay.equals(day) && day.equals(orderDay);
        }

        /** Дали двата документа описват една и съща доставка. */
        boolean sameDelivery(Paper other) {
            if (!where.equals(other.where)) {
                return false;
            }
            // && binds tighter than ||. The same goods day matches when neither side is
            // dated-only, or when both were booked on the same day.
            if (goodsDay.equals(other.goodsDay)
                    && (!datedOnly && !other.datedOnly || bookedDay.equals(other.bookedDay))) {
                return true;
            }
            // Otherwise one side must carry a delivery date. The other must be a dated-only
            // document booked on that goods day, where that goods day is also its order day.
            return (deliveryDated && other.wentToTheOrderOf(goodsDay))
                    || (other.deliveryDated && wentToTheOrderOf(other.goodsDay));
        }
    }

    /** Най-рано осчетоводеният приет документ от същата доставка или {@code null}. */
    private PurchaseOrderRepository.ReceivedDocument firstOfDelivery(UUID supplierId, Paper paper, LocalDate today) {
        // търси от по-ранната от двете дати, с PLANNED_MATCH_DAYS дни назад
        LocalDate from = (paper.goodsDay().isBefore(paper.bookedDay()) ? paper.goodsDay()
                : paper.bookedDay()).minusDays(PLANNED_MATCH_DAYS);
        PurchaseOrderRepository.ReceivedDocument first = null;
        Instant firstAt = null;
        // Example: goods day the 8th and booked on the 10th searches documents received from
        // midnight of the 6th, in the system zone.
        for (PurchaseOrderRepository.ReceivedDocument document
                : purchaseOrderRepository.receivedFrom(supplierId, from.atStartOfDay(ZoneId.systemDefault()).toInstant())) {
            Paper other = Paper.of(document, today);
            if (!paper.sameDelivery(other)) {
                continue;
            }
            // A document without bookedAt sorts as the earliest. On equal instants the first one
            // returned is kept.
            Instant at = other.bookedAt() == null ? Instant.MIN : other.bookedAt();
            if (first == null || at.isBefore(firstAt)) {
                first = document;
                firstAt = at;
            }
        }
        return first;
    }

    /** Връща заявката, ако е още отворена; иначе отворена заявка за същата дата и място. */
    private Optional<PurchaseOrder> followed(UUID orderId, List<PurchaseOrder> open, UUID where) {
        // The linked order is returned while it is still open. Otherwise an open order with the
        // same expected date and place takes its place.
        for (PurchaseOrder order : open) {
            if (order.getId().equals(orderId)) {
                return Optional.of(order);
            }
        }
        // The linked order is read again because it is not among the open ones. If it is missing
        // or has no expected date, there is no suggestion.
        LocalDate day = purchaseOrderRepository.findById(orderId).map(PurchaseOrder::getExpectedDate).orElse(null);
        if (day == null) {
            return Optional.empty();
        }
        for (PurchaseOrder order : open) {
            if (day.equals(order.getExpectedDate()) && where.equals(where(order.getLocationId()))) {
                return Optional.of(order);
            }
        }
        return Optional.empty();
    }

    /**
     * Дали денят има своя заявка към доставчика за мястото: поръчка от модула или изпратена заявка за
     * деня, по която още няма доставка от този ден или по-късна.
     */
    boolean dayHasItsOwnOrder(UUID supplierId, UUID where, LocalDate day, LocalDate today) {
        // A positive count from countModuleOrders, which is given NOT_SENT, is enough on its own.
        if (purchaseOrderRepository.countModuleOrders(supplierId, where, day, NOT_SENT) > 0) {
            return true;
        }
        boolean awaited = false;
        List<UUID> ofTheDay = new ArrayList<>();
        // Drafts are left out. Any other status joins ofTheDay, but only a SENT order makes the
        // day awaited.
        for (PurchaseOrder order : purchaseOrderRepository.findBySupplierIdAndExpectedDateAndStatusNot(
                supplierId, day, PurchaseOrderStatus.DRAFT)) {
            if (!where.equals(where(order.getLocationId()))) {
                continue;
            }
            awaited |= order.getStatus() == PurchaseOrderStatus.SENT;
            ofTheDay.add(order.getId());
        }
        if (!awaited) {
            return false;
        }
        // ofTheDay is non-empty here, since awaited needs at least one order. Any document against
        // these orders that is dated-only, or whose goods day is on or after the day, ends the
        // wait. Only documents for earlier goods days keep it.
        for (PurchaseOrderRepository.ReceivedDocument document : purchaseOrderRepository.receivedAgainst(ofTheDay)) {
            Paper got = Paper.of(document, today);
            if (got.datedOnly() || !got.goodsDay().isBefore(day)) {
                return false;
            }
        }
        return true;
    }

    /** Приетите документи по всяка от заявките. */
    private Map<UUID, List<Paper>> deliveriesTaken(List<UUID> orderIds, LocalDate today) {
        if (orderIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, List<Paper>> result = new HashMap<>();
        for (PurchaseOrderRepository.ReceivedDocument document : purchaseOrderRepository.receivedAgainst(orderIds)) {
            result.computeIfAbsent(document.getPurchaseOrderId(), key -> new ArrayList<>())
                    .add(Paper.of(document, today));
        }
        return result;
    }

    /** Дали заявката вече е взела друга доставка, така че документът не е за нея. */
    static boolean tookAnotherDelivery(LocalDate expected, List<Paper> taken, Paper paper,
                                        boolean bookedDayHasItsOwn) {
        LocalDate day = paper.goodsDay();
        boolean datedBefore = false;
        boolean ofADayItTook = false;
        boolean anotherDelivery = false;
        boolean trueOfThisDate = false;
        for (Paper got : taken) {
            if (got.datedOnly()) {
                datedBefore |= got.goodsDay().isBefore(expected);
                ofADayItTook |= got.goodsDay().equals(day);
            }
            anotherDelivery |= !paper.sameDelivery(got);
            trueOfThisDate |= !got.deliveryDated() && !got.datedOnly()
                    && got.goodsDay().equals(day);
        }
        // Rule one: the order took a dated-only document dated before its expected date, none of
        // them dated on this goods day, and this goods day is not before the expected date.
        // Example: expected on the 10th, it took a document dated only the 9th, and this delivery
        // is on the 11th, so true.
        if (datedBefore && !ofADayItTook && !day.isBefore(expected)) {
            return true;
        }
        // Rule two needs all of the following. This document is dated only the day before its
        // booking, and the booking day has its own order. This order was expected before that day
        // and holds a different delivery. None of its documents has a goods day equal to this
        // goods day without being delivery-dated or dated-only.
        return anotherDelivery && !trueOfThisDate && bookedDayHasItsOwn && paper.datedTheDayBefore()
                && expected.isBefore(paper.bookedDay());
    }

    /** Без локация се взима локацията по подразбиране. */
    private static UUID where(UUID locationId) {
        // Every comparison by place goes through here, so orders and documents without a location
        // match each other.
        return locationId == null ? OrderPlanningService.DEFAULT_LOCATION : locationId;
    }

    /** Денят на доставката за документа спрямо днешната дата. */
    static LocalDate deliveredOn(PurchaseInvoice invoice) {
        return deliveredOn(invoice.getDeliveryDate(), invoice.getInvoiceDate(), LocalDate.now());
    }

    /**
     * Датата на доставка, ако е дадена; иначе датата на фактурата, ако е до PLANNED_MATCH_DAYS дни от
     * деня на осчетоводяване; иначе денят на осчетоводяване.
     */
    static LocalDate deliveredOn(LocalDate deliveryDate, LocalDate invoiceDate, LocalDate booked) {
        if (deliveryDate != null) {
            return deliveryDate;
        }
        // Example: booked on the 10th, an invoice dated the 8th or the 12th gives that date. One
        // dated the 7th gives the 10th. Both directions count.
        if (invoiceDate != null && Math.abs(ChronoUnit.DAYS.between(invoiceDate, booked))
                <= PLANNED_MATCH_DAYS) {
            return invoiceDate;
        }
        return booked;
    }

    // ── Приток от приемането на стоката ──────────────────────────────

    /**
     * Увеличава {@code receivedQuantity} след приемане на стоката и сменя статуса: изцяло приета
     * -> RECEIVED (и се затваря), иначе PARTIALLY_RECEIVED.
     */
    @Transactional
    public void applyReceipt(PurchaseOrder order, PurchaseInvoice invoice) {
        if (order.getStatus() == PurchaseOrderStatus.CANCELLED || order.getStatus() == PurchaseOrderStatus.CLOSED) {
            return; // cancelled or closed after linking: the order stays as it was left
        }
        Map<UUID, BigDecimal> delivered = new HashMap<>();
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            delivered.merge(line.getArticleId(), line.getQuantity(), BigDecimal::add);
        }
        // An order without lines counts as complete, and articles the order lacks are ignored.
        // Every line is checked, including lines absent from this invoice. Reaching or passing the
        // ordered quantity counts as done.
        boolean complete = true;
        for (PurchaseOrderLine line : order.getLines()) {
            BigDecimal add = delivered.get(line.getArticleId());
            if (add != null) {
                line.setReceivedQuantity(line.getReceivedQuantity().add(add));
            }
            if (line.getReceivedQuantity().compareTo(line.getOrderedQuantity()) < 0) {
                complete = false;
            }
        }
        // This runs from any status except CANCELLED and CLOSED, so a SENT order moves straight to
        // RECEIVED or PARTIALLY_RECEIVED.
        order.setStatus(complete ? PurchaseOrderStatus.RECEIVED : PurchaseOrderStatus.PARTIALLY_RECEIVED);
        if (complete) {
            order.setClosedAt(Instant.now());
            // closedBy is whoever resolved the invoice.
            order.setClosedBy(invoice.getResolvedBy());
        }
        purchaseOrderRepository.save(order);
    }

    // ── Помощни ───────────────────────────────────────────────────────

    PurchaseOrder findOrThrow(UUID orderId) {
        return purchaseOrderRepository.findById(orderId)
                .orElseThrow(() -> new NoSuchElementException("Заявката не е намерена: " + orderId));
    }

    private String orderNumber(UUID id, Instant at) {
        return DocumentCodes.free("З", id, at, purchaseOrderRepository::existsByOrderNumber);
    }

    private PartnerServiceClient.PartnerView fetchSupplier(UUID supplierId) {
        PartnerServiceClient.PartnerView partner;
        // Only a 404 becomes NoSuchElementException. Other Feign errors propagate unchanged.
        try {
            partner = partnerServiceClient.getById(supplierId);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException("Контрагент с ID " + supplierId + " не съществува.");
        }
        if (!partner.supplier()) {
            throw new IllegalArgumentException("Контрагент '" + partner.name()
                    + "' не е маркиран като доставчик.");
        }
        return partner;
    }

    private ProductServiceClient.ProductView fetchArticle(UUID articleId) {
        try {
            return productServiceClient.getById(articleId);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException("Артикул с ID " + articleId + " не съществува.");
        }
    }

    private static String clip(String value, int max) {
        // Null or blank becomes null. Anything else is trimmed and cut to max characters, so 600
        // characters keep the first 500.
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    PurchaseOrderDtos.Response toResponse(PurchaseOrder order) {
        List<PurchaseOrderDtos.LineResponse> lines = order.getLines().stream()
                .map(l -> {
                    // Outstanding never goes below zero, so an over-received line shows 0 and
                    // counts as fully received.
                    BigDecimal outstanding = l.getOrderedQuantity().subtract(l.getReceivedQuantity())
                            .max(BigDecimal.ZERO);
                    // The line total uses the ordered quantity, not the received one. Example:
                    // 1.25 × 3.333 = 4.16625, which becomes 4.17.
                    BigDecimal lineTotal = l.getUnitPriceExclVat() == null ? null
                            : l.getUnitPriceExclVat().multiply(l.getOrderedQuantity())
                            .setScale(2, RoundingMode.HALF_UP);
                    return new PurchaseOrderDtos.LineResponse(
                            l.getId(), l.getArticleId(), l.getArticleName(), l.getPluCode(), l.getBarcode(),
                            l.getUnit(), l.getOrderedQuantity(), l.getReceivedQuantity(), outstanding,
                            l.getUnitPriceExclVat(), lineTotal);
                })
                .collect(Collectors.toList());
        // Lines without a price are left out, so the total covers priced lines only.
        BigDecimal total = lines.stream()
                .map(PurchaseOrderDtos.LineResponse::lineTotalExclVat)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        int fullyReceived = (int) lines.stream()
                .filter(l -> l.outstandingQuantity().signum() == 0)
                .count();
        return new PurchaseOrderDtos.Response(
                order.getId(), order.getOrderNumber(), order.getSupplierId(), order.getSupplierName(),
                order.getSupplierEik(), order.getStatus(), order.getStatus().label(), order.getExpectedDate(),
                order.getNote(), order.getCreatedBy(), order.getCreatedAt(), order.getSentBy(),
                order.getSentAt(), order.getClosedBy(), order.getClosedAt(),
                total, lines.size(), fullyReceived, lines, order.getLocationId());
    }
}
