/*
 * Builds three traceability reports for an article and its lots by joining local purchase-invoice
 * and supplier-return records with data read from inventory, sales, partner and product clients.
 * articleTrace gathers an article's lots, the invoice lines behind them, its write-offs and its
 * invoiced business sales, then walks each lot's origin chain back to a root lot to find the
 * source document. lotEvents pages through one lot's movements and labels each with sale,
 * delivery, write-off or transfer context. register lists incoming deliveries and outgoing sales,
 * returns and write-offs for a date range. Most remote calls are wrapped so that a failure adds a
 * warning string to the result instead of aborting, and supplier cards and article names are
 * cached per request in maps passed between helpers.
 */
package bg.market.purchase.service;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.SupplierReturn;
import bg.market.purchase.domain.SupplierReturnLine;
import bg.market.purchase.dto.TraceabilityDtos;
import bg.market.purchase.repository.PurchaseInvoiceLineRepository;
import bg.market.purchase.repository.SupplierReturnRepository;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Проследимост: партиди, движения, продажби на фирми, бракувания и връщания на доставчик.
 * Източник, който не отговори, добавя предупреждение, вместо да сваля цялата справка.
 */
@Service
public class TraceabilityService {

    /**
     * Largest number of sale IDs sent in one sales.lookup call by saleHeaders; for example 1,203
     * distinct IDs go out as chunks of 500, 500 and 203.
     */
    static final int SALE_LOOKUP_BATCH = 500;
    /**
     * Largest number of references sent in one inventory.movementsByReference call; 250 distinct
     * references are read as chunks of 100, 100 and 50.
     */
    static final int REFERENCE_BATCH = 100;
    /**
     * Upper bound on the page size lotEvents asks the inventory for; a requested size of 2,000
     * becomes 500, and a size of 0 or below becomes 1.
     */
    static final int MAX_EVENTS_PAGE = 500;

    /** Календарните дни се броят по българско време. */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /**
     * Has no zone because it only formats LocalDate values in documentLabel, which already carry
     * calendar fields.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The zone is needed because this formatter is applied to Instants, which have no day or hour
     * fields of their own; it renders sale times in Sofia local time.
     */
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(SOFIA);
    /**
     * Same pattern as DAY but zoned, so it can format Instants such as delivery dates and sale
     * completion times as Sofia calendar days.
     */
    private static final DateTimeFormatter FULL_DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(SOFIA);

    /**
     * Repositories read local purchase and return data; the four clients reach other services, and
     * their calls are wrapped in try/catch or orEmpty at most call sites so one failing service
     * yields a warning.
     */
    private final PurchaseInvoiceLineRepository lineRepository;
    private final SupplierReturnRepository supplierReturnRepository;
    private final InventoryServiceClient inventory;
    private final SalesServiceClient sales;
    private final PartnerServiceClient partners;
    private final ProductServiceClient products;

    public TraceabilityService(PurchaseInvoiceLineRepository lineRepository,
                               SupplierReturnRepository supplierReturnRepository,
                               InventoryServiceClient inventory,
                               SalesServiceClient sales,
                               PartnerServiceClient partners,
                               ProductServiceClient products) {
        this.lineRepository = lineRepository;
        this.supplierReturnRepository = supplierReturnRepository;
        this.inventory = inventory;
        this.sales = sales;
        this.partners = partners;
        this.products = products;
    }

    /** „Откъде дойде / къде отиде / какво остана" по всички партиди на артикул. */
    @Transactional(readOnly = true)
    public TraceabilityDtos.ArticleTrace articleTrace(UUID articleId) {
        // One warning list per report, shared with orEmpty, movementsByReference, saleHeaders and
        // untraceable and returned in the result, so messages appear in the order the sources were
        // read.
        List<String> warnings = new ArrayList<>();

        // ─── от склада: партидите на артикула ───
        List<InventoryServiceClient.LotView> lots = inventory.lots(articleId);
        // Keyed by batch ID for origin-chain lookups; if two lots share an ID the later one
        // replaces the earlier, but the loop over lots below still traces each entry of the
        // original list.
        Map<UUID, InventoryServiceClient.LotView> lotById = new LinkedHashMap<>();
        for (InventoryServiceClient.LotView lot : lots) {
            lotById.put(lot.batchId(), lot);
        }

        // ─── от фактурите: редовете на доставките ────────────────────────────────
        // Редът се търси по партидата, а при нужда по ID на реда, от който е създадена партидата.
        List<PurchaseInvoiceLine> purchaseLines = lineRepository.findResolvedByArticleId(articleId);
        // When two resolved lines point at the same inventory batch, the one later in repository
        // order wins; lineById keeps every line for the fallback by the root lot's sourceLineId.
        Map<UUID, PurchaseInvoiceLine> lineByBatch = new HashMap<>();
        Map<UUID, PurchaseInvoiceLine> lineById = new HashMap<>();
        for (PurchaseInvoiceLine line : purchaseLines) {
            if (line.getInventoryBatchId() != null) {
                lineByBatch.put(line.getInventoryBatchId(), line);
            }
            // Every line is indexed by its own ID, including those without an inventory batch ID,
            // because a lot can name its source line directly.
            lineById.put(line.getId(), line);
        }

        // A failure here leaves an empty list plus a warning, so no returned-to-supplier
        // quantities are subtracted and no write-off lines are listed.
        List<InventoryServiceClient.WriteOffView> writeOffs = orEmpty(
                () -> inventory.articleWriteOffs(articleId), warnings,
                "Бракуванията не се прочетоха от склада");
        // Per-batch totals of returns to supplier; quantities are summed with null treated as
        // zero, so write-offs of 3 and 2 on one batch give 5, and write-offs without a batch are
        // left out.
        Map<UUID, BigDecimal> returnedByBatch = new HashMap<>();
        for (InventoryServiceClient.WriteOffView w : writeOffs) {
            if ("RETURNED_TO_SUPPLIER".equals(w.reason()) && w.batchId() != null) {
                returnedByBatch.merge(w.batchId(), nz(w.quantity()), BigDecimal::add);
            }
        }

        // ─── продажбите на фирми и партидите, от които са изписани ───
        List<SalesServiceClient.InvoicedSaleView> invoiced = orEmpty(
                () -> sales.invoiced(null, null, articleId), warnings,
                "Продажбите на фирми не се прочетоха (продажбите не отговориха)");
        // Movements are fetched by the sale ID's string form and keyed by the movement reference,
        // so the lookup below must use the same toString form of the ID.
        Map<String, List<InventoryServiceClient.LotMovementView>> soldBySale =
                movementsByReference(invoiced.stream().map(s -> s.sale().id().toString()).toList(), warnings);

        // Accumulates across all sales; these totals come from SALE movements tied to each sale,
        // not from the quantities printed on the sale lines.
        Map<UUID, BigDecimal> soldToBusinessByBatch = new HashMap<>();
        List<TraceabilityDtos.BusinessSale> businessSales = new ArrayList<>();
        for (SalesServiceClient.InvoicedSaleView sale : invoiced) {
            // A sale with no entry in soldBySale, because the lookup failed or nothing matched,
            // gets an empty share list rather than null.
            List<TraceabilityDtos.LotShare> shares = sharesOf(soldBySale.get(sale.sale().id().toString()),
                    "SALE", articleId);
            for (TraceabilityDtos.LotShare share : shares) {
                soldToBusinessByBatch.merge(share.batchId(), share.quantity(), BigDecimal::add);
            }
            // The reported quantity comes from the sale's own lines for this article, so it can
            // differ from the summed lot shares, for example when the movement lookup failed and
            // shares are empty.
            BigDecimal quantity = sale.lines().stream()
                    .filter(l -> articleId.equals(l.articleId()))
                    .map(SalesServiceClient.InvoicedLineView::quantity)
                    .map(TraceabilityService::nz)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            SalesServiceClient.SaleHeaderView h = sale.sale();
            businessSales.add(new TraceabilityDtos.BusinessSale(
                    h.id(), h.completedAt(), saleLabel(h), h.status(),
                    h.buyerName(), h.buyerIdNumber(), h.buyerVatNumber(), h.buyerAddress(),
                    quantity, shares));
        }

        // ─── произход и движение по всяка партида ───────────────
        Map<UUID, Optional<PartnerServiceClient.SupplierCardView>> supplierCards = new HashMap<>();
        // One trace per lot in the inventory's order; the shared supplierCards map means each
        // supplier is asked for at most once across all traces.
        List<TraceabilityDtos.LotTrace> traces = new ArrayList<>(lots.size());
        for (InventoryServiceClient.LotView lot : lots) {
            traces.add(traceOf(lot, lotById, lineByBatch, lineById, returnedByBatch,
                    soldToBusinessByBatch, supplierCards));
        }

        // Returns to supplier are dropped here because they are reported separately as return
        // lines built from the confirmed supplier-return protocols.
        List<TraceabilityDtos.WriteOffLine> writeOffLines = writeOffs.stream()
                .filter(w -> !"RETURNED_TO_SUPPLIER".equals(w.reason()))
                .map(TraceabilityService::writeOffLine)
                .toList();

        // The write-off list is passed along so return lines stored without a batch can still be
        // tied to a lot.
        List<TraceabilityDtos.ReturnLine> returns = returnsOf(
                supplierReturnRepository.findConfirmedLinesOfArticle(articleId), writeOffs, lotById);

        // Uses the same warning list, since it may call the inventory and sales services again for
        // returns without a known batch.
        TraceabilityDtos.Untraceable untraceable = untraceable(lots, lotById, warnings);

        // Both stay null when the product service fails, returns nothing, or returns no name; the
        // name then falls back to the first purchase line below.
        String articleName = null;
        String unitLabel = null;
        try {
            ProductServiceClient.ArticleOriginView article = products.origin(articleId);
            if (article != null) {
                articleName = article.name();
                // A ProductView is built only to obtain its unitLabel from the weighted flag and
                // unit of measure; the other constructor arguments are left empty.
                unitLabel = new ProductServiceClient.ProductView(articleId, article.name(), null, null, null,
                        List.of(), article.weighted(), article.unitOfMeasure()).unitLabel();
            }
        } catch (RuntimeException unavailable) {
            warnings.add("Артикулът не се прочете от номенклатурата");
        }
        // The first resolved purchase line supplies the name only when the product lookup gave
        // none; with no purchase lines the name stays null.
        if (articleName == null && !purchaseLines.isEmpty()) {
            articleName = purchaseLines.get(0).getArticleName();
        }

        // Instant.now stamps when the report was built, not when any of the source data changed.
        return new TraceabilityDtos.ArticleTrace(articleId, articleName, unitLabel, Instant.now(),
                traces, businessSales, writeOffLines, returns, untraceable, warnings);
    }

    /**
     * Assembles one lot's trace: finds its direct sender, walks back to the root lot, resolves the
     * root's invoice line and source, then derives received, sold, written-off, returned and
     * surplus quantities from the lot's movement totals.
     */
    private TraceabilityDtos.LotTrace traceOf(InventoryServiceClient.LotView lot,
                                              Map<UUID, InventoryServiceClient.LotView> lotById,
                                              Map<UUID, PurchaseInvoiceLine> lineByBatch,
                                              Map<UUID, PurchaseInvoiceLine> lineById,
                                              Map<UUID, BigDecimal> returnedByBatch,
                                              Map<UUID, BigDecimal> soldToBusinessByBatch,
                                              Map<UUID, Optional<PartnerServiceClient.SupplierCardView>> supplierCards) {
        // The direct parent is known only when its batch ID appears among this article's lots; a
        // parent outside the map counts as missing.
        InventoryServiceClient.LotView originLot =
                lot.originBatchId() == null ? null : lotById.get(lot.originBatchId());
        boolean matchedByNumber = false;
        // Прехвърлена партида без връзка към изпращача: търси се по номер на партидата.
        if (originLot == null && "TRANSFER".equals(lot.origin())) {
            originLot = senderByBatchNumber(lot, lotById.values());
            matchedByNumber = originLot != null;
        }
        // If the lot had no resolvable parent, rootOf returns the lot itself; in that case a
        // sender found by number becomes the start of the walk instead.
        InventoryServiceClient.LotView root = rootOf(lot, lotById);
        if (root == lot && originLot != null) {
            root = rootOf(originLot, lotById);
        }
        boolean rootMatchedByNumber = matchedByNumber;
        // A second guess for a root that is itself an unlinked transfer: if lot C links to B but B
        // is an unlinked transfer, B is matched by number to an earlier lot A and the walk
        // continues from A. The root != lot check skips the case already tried above.
        if ("TRANSFER".equals(root.origin()) && root.originBatchId() == null && root != lot) {
            InventoryServiceClient.LotView further = senderByBatchNumber(root, lotById.values());
            if (further != null) {
                root = rootOf(further, lotById);
                rootMatchedByNumber = true;
            }
        }
        // The invoice line belongs to the root, not to this lot, so transferred copies inherit the
        // purchase document of the lot they came from.
        PurchaseInvoiceLine line = lineByBatch.get(root.batchId());
        if (line == null && root.sourceLineId() != null) {
            line = lineById.get(root.sourceLineId());
        }
        TraceabilityDtos.Source source = sourceOf(root, line, supplierCards, rootMatchedByNumber);

        // Returned quantity is capped at the lot's write-off total; with write-offs of 4 and
        // recorded returns of 6 the trace shows 4 returned and 0 other write-offs.
        BigDecimal writeOffTotal = lot.total("WRITE_OFF");
        BigDecimal returned = returnedByBatch.getOrDefault(lot.batchId(), BigDecimal.ZERO).min(writeOffTotal);
        // Партида, създадена от инвентаризация, се брои за получена, а не за излишък.
        boolean foundByStockTake = "STOCK_TAKE".equals(lot.origin());
        // For other origins nothing is moved from surplus, so received is just the sum of
        // delivery, transfer-in, production and sale-return totals.
        BigDecimal createdBySurplus = foundByStockTake ? nz(lot.receivedQuantity()) : BigDecimal.ZERO;
        BigDecimal received = lot.total("DELIVERY").add(lot.total("TRANSFER_IN")).add(lot.total("PRODUCTION"))
                .add(lot.total("SALE_RETURN")).add(createdBySurplus);
        BigDecimal surplus = lot.total("STOCK_TAKE_SURPLUS").subtract(createdBySurplus).max(BigDecimal.ZERO);
        // The lot's own supplier batch reference wins; the invoice line's supplier lot is used
        // only when the lot has none.
        String supplierLot = lot.supplierBatchReference() != null ? lot.supplierBatchReference()
                : line != null ? line.getSupplierLot() : null;
        // Only transfer lots show what they arrived with, preferring the source document number
        // over the inbound reference.
        String arrivedWith = "TRANSFER".equals(lot.origin())
                ? (lot.sourceDocumentNumber() != null ? lot.sourceDocumentNumber() : lot.inboundReference())
                : null;
        // A negative remaining quantity overrides the stored status with a label meaning the lot
        // is in minus; null remaining counts as zero.
        String statusLabel = nz(lot.remainingQuantity()).signum() < 0 ? "на минус" : statusLabel(lot.status());
        // Sender fields are null when no direct sender was found, even if the root was reached
        // through a number match.
        return new TraceabilityDtos.LotTrace(lot.batchId(), lot.batchNumber(), supplierLot, lot.locationId(),
                lot.locationName(), lot.status(), statusLabel, lot.origin(), lot.originLabel(), lot.expiryDate(),
                lot.deliveryDate(), lot.purchasePrice(), received, lot.total("SALE"),
                soldToBusinessByBatch.getOrDefault(lot.batchId(), BigDecimal.ZERO), writeOffTotal.subtract(returned),
                returned, lot.total("TRANSFER_OUT"), lot.total("PRODUCTION_CONSUMPTION"), surplus,
                lot.total("STOCK_TAKE_SHORTAGE"), lot.remainingQuantity(), source,
                originLot == null ? null : originLot.batchId(),
                originLot == null ? null : originLot.batchNumber(),
                originLot == null ? null : originLot.locationName(),
                arrivedWith, lot.movementCount(), lot.lastMovementAt());
    }

    /** Първата известна партида по веригата на произход; всяка партида се обхожда най-много веднъж. */
    static InventoryServiceClient.LotView rootOf(InventoryServiceClient.LotView lot,
                                                 Map<UUID, InventoryServiceClient.LotView> lotById) {
        // Returns the lot itself when it has no parent or its parent is not among the known lots.
        InventoryServiceClient.LotView current = lot;
        Set<UUID> seen = new HashSet<>();
        // seen.add fails on a revisited batch, so a cycle ends the walk: with A pointing to B and
        // B back to A, starting at A the walk goes A, B, A and stops returning A.
        while (current.originBatchId() != null && seen.add(current.batchId())) {
            InventoryServiceClient.LotView next = lotById.get(current.originBatchId());
            // A parent missing from the map stops the walk at the last lot that could be found.
            if (next == null) {
                break;
            }
            current = next;
        }
        return current;
    }

    /**
     * Изпращачът на прехвърлено копие: партида в друг обект със същия номер и доставчик, доставена
     * не по-късно. Предпочита се партида, която сама не е прехвърлена, после най-късно доставената.
     */
    static InventoryServiceClient.LotView senderByBatchNumber(InventoryServiceClient.LotView copy,
                                                              Collection<InventoryServiceClient.LotView> lots) {
        // Candidates must be a different batch at a different location with equal batch number and
        // supplier, delivered no later than the copy; a null delivery date on either side passes
        // the date test.
        InventoryServiceClient.LotView best = null;
        for (InventoryServiceClient.LotView other : lots) {
            // Among candidates, a non-transfer lot (rank 1) beats a transfer (rank 0); at equal
            // rank a later delivery wins, and at equal rank with a null date the first candidate
            // found is kept, so list order decides.
            if (!other.batchId().equals(copy.batchId())
                    && !Objects.equals(other.locationId(), copy.locationId())
                    && Objects.equals(other.batchNumber(), copy.batchNumber())
                    && Objects.equals(other.supplierId(), copy.supplierId())
                    && (copy.deliveryDate() == null || other.deliveryDate() == null
                    || !other.deliveryDate().isAfter(copy.deliveryDate()))
                    && (best == null || rank(other) > rank(best)
                    || rank(other) == rank(best) && other.deliveryDate() != null && best.deliveryDate() != null
                    && other.deliveryDate().isAfter(best.deliveryDate()))) {
                best = other;
            }
        }
        return best;
    }

    /**
     * Higher is preferred: lots that did not arrive by transfer are more likely to be the original
     * delivery.
     */
    private static int rank(InventoryServiceClient.LotView lot) {
        return "TRANSFER".equals(lot.origin()) ? 0 : 1;
    }

    /**
     * With an invoice line the source is PURCHASE; supplier name and EIK from the partner card
     * override the invoice values only when non-null, and producer and country prefer the root
     * lot's values when non-blank.
     */
    private TraceabilityDtos.Source sourceOf(InventoryServiceClient.LotView root, PurchaseInvoiceLine line,
                                             Map<UUID, Optional<PartnerServiceClient.SupplierCardView>> supplierCards,
                                             boolean matchedByNumber) {
        if (line != null) {
            // The invoice is reached through the line, so the line must belong to an invoice; the
            // supplier card is fetched through the per-request cache.
            PurchaseInvoice invoice = line.getPurchaseInvoice();
            PartnerServiceClient.SupplierCardView card = supplierCard(invoice.getSupplierId(), supplierCards);
            TraceabilityDtos.IncomingControl control = new TraceabilityDtos.IncomingControl(
                    line.getReceivedTemperature(), line.getPackagingOk(), line.getLabelOk(),
                    line.getAccompanyingDocument(), line.getControlNote(),
                    line.getAcceptedBy(), line.getAcceptedAt(), invoice.getIncomingJournalNote());
            return new TraceabilityDtos.Source("PURCHASE",
                    documentLabel(invoice.getDocumentType(), invoice.getInvoiceNumber(), invoice.getInvoiceDate()),
                    invoice.getId(), line.getId(), invoice.getDocumentType(), invoice.getInvoiceNumber(),
                    invoice.getInvoiceDate(), invoice.getDeliveryDate(), invoice.getResolvedAt(),
                    invoice.getSupplierId(),
                    card != null && card.name() != null ? card.name() : invoice.getSupplierName(),
                    card != null && card.eik() != null ? card.eik() : invoice.getSupplierEik(),
                    card == null ? null : address(card),
                    card == null ? null : card.foodAgencyNumber(),
                    firstNonBlank(root.producerName(), line.getProducerName()),
                    firstNonBlank(root.producerLocation(), line.getProducerLocation()),
                    firstNonBlank(root.countryOfOrigin(), line.getCountryOfOrigin()),
                    invoice.getDocumentFile(), control, matchedByNumber);
        }
        // Without an invoice line the kind comes from the root's origin: a delivery with a
        // supplier is DIRECT, without one UNKNOWN; a transfer root still reaching here has no
        // purchase behind it and is UNKNOWN; other origins pass through unchanged.
        String origin = root.origin() == null ? "UNKNOWN" : root.origin();
        String kind = switch (origin) {
            case "DELIVERY" -> root.supplierId() == null ? "UNKNOWN" : "DIRECT";
            case "TRANSFER" -> "UNKNOWN";
            default -> origin;
        };
        // The card is looked up for any root with a supplier ID, not only for DIRECT kinds.
        PartnerServiceClient.SupplierCardView card = root.supplierId() == null ? null
                : supplierCard(root.supplierId(), supplierCards);
        // A kind with no case here, including a raw origin value this switch does not know, gets
        // the label saying there is no record of where the lot came from, while the kind keeps the
        // raw value.
        String label = switch (kind) {
            case "DIRECT" -> "Заприхождаване без документ"
                    + (root.sourceDocumentNumber() == null ? "" : " " + root.sourceDocumentNumber())
                    + (root.deliveryDate() == null ? "" : " от " + FULL_DAY.format(root.deliveryDate()));
            case "PRODUCTION" -> "Производство · партида " + root.batchNumber();
            case "STOCK_TAKE" -> "Излишък от инвентаризация"
                    + (root.deliveryDate() == null ? "" : " от " + FULL_DAY.format(root.deliveryDate()));
            case "SALE_RETURN" -> "Върната продажба"
                    + (root.deliveryDate() == null ? "" : " от " + FULL_DAY.format(root.deliveryDate()));
            case "BACKORDER" -> "Продадено преди заприхождаване";
            default -> "Няма запис откъде е дошла партидата";
        };
        // Invoice-specific fields stay null; the root's delivery date and source document number
        // fill the date and number slots.
        return new TraceabilityDtos.Source(kind, label, null, null, null, root.sourceDocumentNumber(), null, null,
                root.deliveryDate(), root.supplierId(),
                card == null ? null : card.name(),
                card == null ? null : card.eik(),
                card == null ? null : address(card),
                card == null ? null : card.foodAgencyNumber(),
                root.producerName(), root.producerLocation(), root.countryOfOrigin(),
                null, null, matchedByNumber);
    }

    /** Картата на доставчика, веднъж на справка; недостъпна карта се помни като липсваща. */
    private PartnerServiceClient.SupplierCardView supplierCard(UUID supplierId,
                                                               Map<UUID, Optional<PartnerServiceClient.SupplierCardView>> cache) {
        // A null supplier ID skips the partner service entirely.
        if (supplierId == null) {
            return null;
        }
        // Failures and empty answers are stored as Optional.empty, because computeIfAbsent stores
        // nothing when the function returns null; wrapping keeps a failing supplier from being
        // asked again within the same report.
        return cache.computeIfAbsent(supplierId, id -> {
            try {
                return Optional.ofNullable(partners.supplierCard(id));
            } catch (RuntimeException unavailable) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static String address(PartnerServiceClient.SupplierCardView card) {
        // The street is the trading address, or the registered address when that is blank.
        String street = firstNonBlank(card.address(), card.registeredAddress());
        // The city is prepended only when it is not already part of the street: city C and street
        // S give "C, S", while a street that already contains C is returned unchanged; a blank
        // city leaves just the street.
        if (card.city() != null && !card.city().isBlank() && (street == null || !street.contains(card.city()))) {
            return street == null ? card.city() : card.city() + ", " + street;
        }
        return street;
    }

    private List<TraceabilityDtos.ReturnLine> returnsOf(List<SupplierReturnLine> lines,
                                                        List<InventoryServiceClient.WriteOffView> writeOffs,
                                                        Map<UUID, InventoryServiceClient.LotView> lotById) {
        // One return line per confirmed supplier-return line, in repository order.
        List<TraceabilityDtos.ReturnLine> result = new ArrayList<>();
        for (SupplierReturnLine line : lines) {
            SupplierReturn r = line.getSupplierReturn();
            UUID batchId = line.getBatchId();
            // Без партида в реда: бракуването по същия протокол, артикул и количество.
            if (batchId == null) {
                batchId = writeOffs.stream()
                        .filter(w -> "RETURNED_TO_SUPPLIER".equals(w.reason())
                                && Objects.equals(w.articleId(), line.getArticleId())
                                && r.getProtocolNumber() != null
                                && (r.getProtocolNumber().equals(w.reference())
                                || (w.notes() != null && w.notes().contains(r.getProtocolNumber())))
                                && nz(w.quantity()).compareTo(nz(line.getQuantity())) == 0)
                        .map(InventoryServiceClient.WriteOffView::batchId)
                        .findFirst().orElse(null);
            }
            // The lot is looked up only to show its batch number; if the batch is not among this
            // article's lots, the number stored on the return line is used.
            InventoryServiceClient.LotView lot = batchId == null ? null : lotById.get(batchId);
            // The line's own reason is preferred; the protocol-level reason is used when the
            // line's is blank.
            result.add(new TraceabilityDtos.ReturnLine(r.getId(), r.getProtocolNumber(), r.getConfirmedAt(),
                    r.getSupplierName(), r.getSupplierEik(), batchId,
                    lot != null ? lot.batchNumber() : line.getBatchNumber(), line.getQuantity(),
                    firstNonBlank(line.getReason(), r.getReason()), r.getInvoiceNumber()));
        }
        return result;
    }

    /** Продажби преди заприхождаване и върнати продажби без известна партида. */
    private TraceabilityDtos.Untraceable untraceable(List<InventoryServiceClient.LotView> lots,
                                                     Map<UUID, InventoryServiceClient.LotView> lotById,
                                                     List<String> warnings) {
        // Backorder lots are reported with their outgoing totals and the part still uncovered by
        // stock.
        List<TraceabilityDtos.BackorderSale> backorders = new ArrayList<>();
        List<InventoryServiceClient.LotView> anonymous = new ArrayList<>();
        for (InventoryServiceClient.LotView lot : lots) {
            if ("BACKORDER".equals(lot.origin())) {
                // Outgoing is the sum of sale, production consumption, shortage, write-off and
                // transfer-out totals for the lot.
                BigDecimal out = lot.total("SALE").add(lot.total("PRODUCTION_CONSUMPTION"))
                        .add(lot.total("STOCK_TAKE_SHORTAGE")).add(lot.total("WRITE_OFF"))
                        .add(lot.total("TRANSFER_OUT"));
                BigDecimal remaining = nz(lot.remainingQuantity());
                backorders.add(new TraceabilityDtos.BackorderSale(lot.batchId(), lot.batchNumber(),
                        lot.locationName(), out, lot.firstMovementAt(), lot.lastMovementAt(),
                        lot.total("STOCK_TAKE_SURPLUS"),
                        remaining.signum() < 0 ? remaining.negate() : BigDecimal.ZERO));
                continue;
            }
            // Sale-return lots with no parent link are the ones whose original lot is unknown and
            // need candidates.
            if ("SALE_RETURN".equals(lot.origin()) && lot.originBatchId() == null) {
                anonymous.add(lot);
            }
        }

        List<TraceabilityDtos.AnonymousReturn> returns = new ArrayList<>();
        if (!anonymous.isEmpty()) {
            // Each return's sale reference is its source document ID, else its inbound reference;
            // nulls are dropped and duplicates removed before the lookups.
            List<String> saleRefs = anonymous.stream()
                    .map(l -> firstNonBlank(l.sourceDocumentId() == null ? null : l.sourceDocumentId().toString(),
                            l.inboundReference()))
                    .filter(Objects::nonNull)
                    .distinct().toList();
            Map<String, List<InventoryServiceClient.LotMovementView>> bySale = movementsByReference(saleRefs, warnings);
            // Only references that parse as UUIDs are looked up as sale headers; others can still
            // match movements by reference.
            Map<UUID, SalesServiceClient.SaleHeaderView> headers = saleHeaders(
                    saleRefs.stream().map(TraceabilityService::uuid).filter(Objects::nonNull).toList(), warnings);
            // Each anonymous return is resolved again from its own reference, so lots sharing a
            // sale reuse the same fetched movements and header.
            for (InventoryServiceClient.LotView lot : anonymous) {
                String ref = firstNonBlank(lot.sourceDocumentId() == null ? null : lot.sourceDocumentId().toString(),
                        lot.inboundReference());
                UUID saleId = uuid(ref);
                SalesServiceClient.SaleHeaderView header = saleId == null ? null : headers.get(saleId);
                // Възможните партиди: продадените с бона, без тези, продадени преди заприхождаване.
                List<TraceabilityDtos.LotShare> candidates = sharesOf(ref == null ? null : bySale.get(ref),
                        "SALE", lot.articleId()).stream()
                        .filter(share -> {
                            // Candidates whose lot is not in the map are kept; only lots known to
                            // be backorders are dropped.
                            InventoryServiceClient.LotView candidate = lotById.get(share.batchId());
                            return candidate == null || !"BACKORDER".equals(candidate.origin());
                        })
                        .toList();
                // The sale label is the header's label when found, otherwise the raw reference
                // prefixed with the word for sale, or null when there is no reference.
                returns.add(new TraceabilityDtos.AnonymousReturn(lot.batchId(), lot.batchNumber(),
                        lot.locationName(), nz(lot.receivedQuantity()), lot.deliveryDate(), saleId,
                        header == null ? (ref == null ? null : "Продажба " + ref) : saleLabel(header),
                        candidates));
            }
        }
        return new TraceabilityDtos.Untraceable(backorders, returns);
    }

    // ═══════════════════════════════════════════════════════════════════
    // Хронология на една партида (по страници)
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Движенията на партида по страници, с контекст: бон и купувач при продажба, документ за
     * доставката, бракуване или връщане на доставчик, обект, към който е прехвърлена.
     */
    @Transactional(readOnly = true)
    public TraceabilityDtos.LotEvents lotEvents(UUID batchId, UUID articleId, int page, int size) {
        // Clamps the page size to 1..MAX_EVENTS_PAGE; a negative page is treated as page 0 both in
        // the request and in the result.
        int pageSize = Math.max(1, Math.min(MAX_EVENTS_PAGE, size));
        InventoryServiceClient.LotMovementPageView movements =
                inventory.lotMovements(batchId, Math.max(0, page), pageSize);
        // A null item list from the inventory is treated as an empty page.
        List<InventoryServiceClient.LotMovementView> items =
                movements.items() == null ? List.of() : movements.items();
        // Без подаден артикул той се взема от движенията.
        UUID article = articleId != null ? articleId
                : items.stream().map(InventoryServiceClient.LotMovementView::articleId)
                .filter(Objects::nonNull).findFirst().orElse(null);

        List<String> warnings = new ArrayList<>();

        // Боновете на продажбите и сторната на страницата.
        Map<UUID, SalesServiceClient.SaleHeaderView> headers = saleHeaders(
                items.stream()
                        .filter(m -> "SALE".equals(m.type()) || "SALE_RETURN".equals(m.type()))
                        .map(m -> uuid(m.reference()))
                        .filter(Objects::nonNull)
                        .distinct().toList(),
                warnings);

        // The invoice line is read only when this page holds a DELIVERY movement; if several lines
        // point at the batch, the first returned is used.
        PurchaseInvoiceLine deliveryLine = items.stream()
                .anyMatch(m -> "DELIVERY".equals(m.type()))
                ? lineRepository.findByInventoryBatchIds(List.of(batchId)).stream().findFirst().orElse(null)
                : null;

        // Write-offs are read only when the page holds a WRITE_OFF and the article is known, then
        // narrowed to this batch; the null warning makes a failure silent.
        List<InventoryServiceClient.WriteOffView> writeOffs = article != null
                && items.stream().anyMatch(m -> "WRITE_OFF".equals(m.type()))
                ? orEmpty(() -> inventory.articleWriteOffs(article), warnings, null).stream()
                .filter(w -> batchId.equals(w.batchId())).toList()
                : List.of();

        // Копията на партидата в обектите, към които е прехвърляна.
        List<InventoryServiceClient.LotView> copies = article != null
                && items.stream().anyMatch(m -> "TRANSFER_OUT".equals(m.type()))
                ? orEmpty(() -> inventory.lots(article), warnings, null).stream()
                .filter(l -> batchId.equals(l.originBatchId())).toList()
                : List.of();

        // Events keep the inventory's order of movements on the page.
        List<TraceabilityDtos.LotEvent> events = new ArrayList<>(items.size());
        for (InventoryServiceClient.LotMovementView m : items) {
            events.add(eventOf(m, headers, deliveryLine, writeOffs, copies));
        }
        // The batch number comes from the first movement, so it is null on an empty page.
        String batchNumber = items.isEmpty() ? null : items.get(0).batchNumber();
        return new TraceabilityDtos.LotEvents(batchId, article, batchNumber, events,
                movements.hasMore(), movements.totalCount(), Math.max(0, page));
    }

    private TraceabilityDtos.LotEvent eventOf(InventoryServiceClient.LotMovementView m,
                                              Map<UUID, SalesServiceClient.SaleHeaderView> headers,
                                              PurchaseInvoiceLine deliveryLine,
                                              List<InventoryServiceClient.WriteOffView> writeOffs,
                                              List<InventoryServiceClient.LotView> copies) {
        // A null type becomes empty, which falls to the default branch and shows the type label or
        // nothing.
        String type = m.type() == null ? "" : m.type();
        String label;
        String counterparty = null;
        UUID saleReceiptId = null;
        switch (type) {
            case "DELIVERY" -> {
                if (deliveryLine != null) {
                    PurchaseInvoice invoice = deliveryLine.getPurchaseInvoice();
                    label = documentLabel(invoice.getDocumentType(), invoice.getInvoiceNumber(),
                            invoice.getInvoiceDate())
                            + (invoice.getSupplierName() == null ? "" : " · " + invoice.getSupplierName());
                    counterparty = invoice.getSupplierName();
                } else {
                    // A reference of exactly "delivery" is treated as no document, as is a null
                    // reference.
                    label = m.reference() != null && !"delivery".equals(m.reference())
                            ? "Доставка по документ " + m.reference()
                            : "Доставка без документ";
                }
            }
            case "SALE", "SALE_RETURN" -> {
                // A reference that is not a UUID leaves the receipt ID null, and the label then
                // shows at most its first eight characters.
                saleReceiptId = uuid(m.reference());
                SalesServiceClient.SaleHeaderView header =
                        saleReceiptId == null ? null : headers.get(saleReceiptId);
                String receipt = header == null
                        ? (m.reference() == null ? "Продажба" : "Продажба " + shortId(m.reference()))
                        : saleLabel(header);
                // Sale returns reuse the sale's label with a reversal prefix.
                label = "SALE_RETURN".equals(type) ? "Сторно · " + receipt : receipt;
                if (header != null && header.buyerName() != null) {
                    counterparty = header.buyerName();
                }
                // Movements whose note starts with the sold-in-minus text are marked as sold
                // before receipt.
                if (m.note() != null && m.note().startsWith("Продадено на минус")) {
                    label += " · продадено преди заприхождаване";
                }
            }
            case "WRITE_OFF" -> {
                // A matched write-off gives the reason and disposal; without a match the reason is
                // read from the movement note.
                InventoryServiceClient.WriteOffView w = matchWriteOff(m, writeOffs);
                // A write-off that was a return to supplier is labelled as such, with its protocol
                // reference when present.
                if (w != null && "RETURNED_TO_SUPPLIER".equals(w.reason())) {
                    label = "Върнато на доставчика"
                            + (w.reference() == null ? "" : " · протокол " + w.reference());
                } else {
                    String reason = w != null ? w.reasonLabel() : reasonFromNote(m.note());
                    label = "Брак" + (reason == null ? "" : " · " + reason)
                            + (w != null && w.disposalLabel() != null ? " · " + w.disposalLabel() : "")
                            + (m.reference() == null ? "" : " · протокол " + m.reference());
                }
            }
            case "TRANSFER_OUT" -> {
                // Към кой обект: копието, което носи номера на документа за прехвърляне.
                String where = copies.stream()
                        .filter(c -> Objects.equals(c.sourceDocumentNumber(), m.reference())
                                || Objects.equals(c.inboundReference(), m.reference()))
                        .map(InventoryServiceClient.LotView::locationName)
                        .filter(Objects::nonNull).findFirst().orElse(null);
                label = "Прехвърлено" + (where == null ? "" : " към " + where)
                        + (m.reference() == null ? "" : " · " + m.reference());
                counterparty = where;
            }
            case "TRANSFER_IN" -> {
                // Notes of the form "От <place>" name the sender; substring(3) drops the three
                // characters of that prefix.
                String from = m.note() != null && m.note().startsWith("От ")
                        ? m.note().substring(3).trim() : null;
                label = (from == null ? "Получено с прехвърляне" : "Получено от " + from)
                        + (m.reference() == null ? "" : " · " + m.reference());
                counterparty = from;
            }
            case "PRODUCTION" ->
                    label = "Произведено" + (m.batchNumber() == null ? "" : " · партида " + m.batchNumber());
            // The note wins; otherwise a reference like "production P-17" yields the batch part
            // "P-17".
            case "PRODUCTION_CONSUMPTION" ->
                    label = "Вложено в производство"
                            + (m.note() != null ? " · " + m.note()
                            : (m.reference() != null && m.reference().startsWith("production ")
                            ? " · партида " + m.reference().substring("production ".length()) : ""));
            case "STOCK_TAKE_SURPLUS" -> label = "Инвентаризация · излишък";
            case "STOCK_TAKE_SHORTAGE" -> label = "Инвентаризация · липса";
            // Unhandled types fall back to the inventory's own type label, or the raw type when
            // that is null.
            default -> label = m.typeLabel() == null ? type : m.typeLabel();
        }
        return new TraceabilityDtos.LotEvent(m.occurredAt(), type, m.typeLabel(),
                m.quantity(), label, m.reference(), m.performedBy(), counterparty,
                saleReceiptId, m.note());
    }

    /**
     * Бракуването към движението: същото количество и същият протокол, иначе най-близкото
     * по време в рамките на 10 секунди.
     */
    private static InventoryServiceClient.WriteOffView matchWriteOff(
            InventoryServiceClient.LotMovementView m,
            List<InventoryServiceClient.WriteOffView> writeOffs) {
        // Movement quantities are compared by absolute value, so an outgoing -5 matches a
        // write-off of 5.
        BigDecimal quantity = nz(m.quantity()).abs();
        InventoryServiceClient.WriteOffView best = null;
        long bestGap = Long.MAX_VALUE;
        for (InventoryServiceClient.WriteOffView w : writeOffs) {
            if (nz(w.quantity()).compareTo(quantity) != 0) {
                continue;
            }
            // An equal protocol reference returns at once, even if an earlier write-off was
            // already a closer time match.
            if (m.reference() != null && m.reference().equals(w.reference())) {
                return w;
            }
            if (m.occurredAt() == null || w.writtenOffAt() == null) {
                continue;
            }
            // Otherwise the closest write-off strictly within 10,000 ms wins: for a movement with
            // write-offs 4 s after and 7 s before it, the 4 s one is chosen; on equal gaps the
            // first stays.
            long gap = Math.abs(Duration.between(m.occurredAt(), w.writtenOffAt()).toMillis());
            if (gap < 10_000 && gap < bestGap) {
                best = w;
                bestGap = gap;
            }
        }
        return best;
    }

    /** „Брак: EXPIRED" → етикет, когато бракуването не е намерено. */
    private static String reasonFromNote(String note) {
        // Only notes starting with the write-off prefix are parsed; any other note gives no
        // reason.
        if (note == null || !note.startsWith("Брак: ")) {
            return null;
        }
        // The code after the prefix is trimmed; unknown codes give null rather than the raw code.
        return switch (note.substring("Брак: ".length()).trim()) {
            case "EXPIRED" -> "Изтекъл срок на годност";
            case "DAMAGED" -> "Повредена стока / опаковка";
            case "RETURNED_TO_SUPPLIER" -> "Върната на доставчика";
            case "OTHER" -> "Друго";
            default -> null;
        };
    }

    // ═══════════════════════════════════════════════════════════════════
    // Обединен регистър за период
    // ═══════════════════════════════════════════════════════════════════

    @Transactional(readOnly = true)
    public TraceabilityDtos.Register register(LocalDate from, LocalDate to) {
        // Without dates the period runs from the first day of the current month to today, both
        // taken in Sofia time.
        LocalDate first = from != null ? from : LocalDate.now(SOFIA).withDayOfMonth(1);
        LocalDate last = to != null ? to : LocalDate.now(SOFIA);
        // A one-day period, with first equal to last, is allowed; only a reversed range throws.
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("Краят на периода е преди началото му.");
        }
        List<String> warnings = new ArrayList<>();
        Map<UUID, Optional<PartnerServiceClient.SupplierCardView>> supplierCards = new HashMap<>();
        Map<UUID, String> articleNames = new HashMap<>();

        // ─── приходи: всеки ред от доставка в периода ───
        List<TraceabilityDtos.RegisterIncoming> incoming = new ArrayList<>();
        // Passes both calendar days and an instant window from Sofia midnight of the first day up
        // to Sofia midnight after the last day, so the whole last day is covered.
        for (PurchaseInvoiceLine line : lineRepository.findResolvedDeliveredBetween(
                first, last, startOf(first), startOf(last.plusDays(1)))) {
            PurchaseInvoice invoice = line.getPurchaseInvoice();
            PartnerServiceClient.SupplierCardView card =
                    supplierCard(invoice.getSupplierId(), supplierCards);
            // The first name seen for an article is kept, so later write-off rows can reuse it
            // without calling the product service.
            articleNames.putIfAbsent(line.getArticleId(), line.getArticleName());
            // The row's day is the delivery date, else the Sofia calendar day the invoice was
            // resolved, else null.
            LocalDate day = invoice.getDeliveryDate() != null
                    ? invoice.getDeliveryDate()
                    : invoice.getResolvedAt() == null ? null
                    : invoice.getResolvedAt().atZone(SOFIA).toLocalDate();
            incoming.add(new TraceabilityDtos.RegisterIncoming(
                    day,
                    documentLabel(invoice.getDocumentType(), invoice.getInvoiceNumber(), invoice.getInvoiceDate()),
                    invoice.getDocumentType(), invoice.getInvoiceNumber(), invoice.getInvoiceDate(), invoice.getId(),
                    invoice.getSupplierId(),
                    card != null && card.name() != null ? card.name() : invoice.getSupplierName(),
                    card != null && card.eik() != null ? card.eik() : invoice.getSupplierEik(),
                    card == null ? null : address(card),
                    card == null ? null : card.foodAgencyNumber(),
                    line.getArticleId(), line.getArticleName(), line.getQuantity(),
                    line.getBatchNumber(), line.getSupplierLot(), line.getExpiryDate(),
                    line.getProducerName(), line.getCountryOfOrigin(),
                    new TraceabilityDtos.IncomingControl(
                            line.getReceivedTemperature(), line.getPackagingOk(), line.getLabelOk(),
                            line.getAccompanyingDocument(), line.getControlNote(),
                            line.getAcceptedBy(), line.getAcceptedAt(), invoice.getIncomingJournalNote()),
                    line.getInventoryBatchId()));
        }

        // ─── изходи ──────────────────────────────────────────────────────────
        List<TraceabilityDtos.RegisterOutgoing> outgoing = new ArrayList<>();

        // продажби на фирми: един ред на артикул за всеки бон
        List<SalesServiceClient.InvoicedSaleView> invoiced = orEmpty(
                () -> sales.invoiced(first.toString(), last.toString(), null), warnings,
                "Продажбите на фирми не се прочетоха (продажбите не отговориха)");
        // One movement lookup for all invoiced sales in the period, reused for the lot shares of
        // every sale row.
        Map<String, List<InventoryServiceClient.LotMovementView>> bySale =
                movementsByReference(invoiced.stream().map(s -> s.sale().id().toString()).toList(), warnings);
        for (SalesServiceClient.InvoicedSaleView sale : invoiced) {
            SalesServiceClient.SaleHeaderView h = sale.sale();
            // количества по артикул от редовете на бона
            Map<UUID, BigDecimal> quantityByArticle = new LinkedHashMap<>();
            // Quantities per article are summed across a sale's lines in first-seen order, so two
            // lines of 1 and 2 of one article give one row of 3.
            for (SalesServiceClient.InvoicedLineView line : sale.lines()) {
                quantityByArticle.merge(line.articleId(), nz(line.quantity()), BigDecimal::add);
                articleNames.putIfAbsent(line.articleId(), line.articleName());
            }
            // One outgoing row per article per sale, each with the lots its SALE movements drew
            // from.
            for (Map.Entry<UUID, BigDecimal> e : quantityByArticle.entrySet()) {
                outgoing.add(new TraceabilityDtos.RegisterOutgoing(
                        h.completedAt(), "SALE",
                        "Продажба на фирма",
                        saleDocument(h),
                        h.buyerName(), firstNonBlank(h.buyerIdNumber(), h.buyerVatNumber()),
                        h.buyerAddress(),
                        e.getKey(), articleNames.get(e.getKey()), e.getValue(),
                        sharesOf(bySale.get(h.id().toString()), "SALE", e.getKey()),
                        statusNote(h.status())));
            }
        }

        // брак и връщания: ред по ред, без обединяване
        Instant start = startOf(first);
        // Exclusive end at Sofia midnight after the last day, matching the window used for
        // deliveries.
        Instant end = startOf(last.plusDays(1));
        // Write-offs are read before the returns loop because return lines without a batch are
        // matched against them.
        List<InventoryServiceClient.WriteOffView> writeOffs = orEmpty(
                () -> inventory.writeOffs(first.toString(), last.toString()), warnings,
                "Бракуванията не се прочетоха от склада");
        // Return rows are built one per confirmed line, with the partner card's name and EIK
        // taking precedence over those stored on the return.
        for (SupplierReturnLine line : supplierReturnRepository.findConfirmedLinesBetween(start, end)) {
            SupplierReturn r = line.getSupplierReturn();
            PartnerServiceClient.SupplierCardView card = supplierCard(r.getSupplierId(), supplierCards);
            articleNames.putIfAbsent(line.getArticleId(), line.getArticleName());
            List<TraceabilityDtos.LotShare> lots = new ArrayList<>();
            // A line with a batch number reports that batch alone, with no supplier lot or expiry;
            // otherwise the batch is recovered from a matching write-off as in returnsOf.
            if (line.getBatchNumber() != null) {
                lots.add(new TraceabilityDtos.LotShare(line.getBatchId(), line.getBatchNumber(),
                        null, null, line.getQuantity()));
            } else {
                writeOffs.stream()
                        .filter(w -> "RETURNED_TO_SUPPLIER".equals(w.reason())
                                && Objects.equals(w.articleId(), line.getArticleId())
                                && r.getProtocolNumber() != null
                                && (r.getProtocolNumber().equals(w.reference())
                                || (w.notes() != null && w.notes().contains(r.getProtocolNumber())))
                                && nz(w.quantity()).compareTo(nz(line.getQuantity())) == 0)
                        .findFirst()
                        .ifPresent(w -> lots.add(new TraceabilityDtos.LotShare(
                                w.batchId(), w.batchNumber(), w.supplierBatchReference(),
                                w.expiryDate(), w.quantity())));
            }
            // The document text carries the protocol number and, when known, the supplier document
            // it refers to.
            outgoing.add(new TraceabilityDtos.RegisterOutgoing(
                    r.getConfirmedAt(), "RETURN", "Връщане на доставчик",
                    "Протокол " + r.getProtocolNumber()
                            + (r.getInvoiceNumber() == null ? "" : " по док. " + r.getInvoiceNumber()),
                    card != null && card.name() != null ? card.name() : r.getSupplierName(),
                    card != null && card.eik() != null ? card.eik() : r.getSupplierEik(),
                    card == null ? null : address(card),
                    line.getArticleId(), line.getArticleName(), line.getQuantity(),
                    lots, firstNonBlank(line.getReason(), r.getReason())));
        }
        // Other write-offs become one row each, with the write-off's own batch as the only lot
        // share.
        for (InventoryServiceClient.WriteOffView w : writeOffs) {
            if ("RETURNED_TO_SUPPLIER".equals(w.reason())) {
                continue; // вече е минало като връщане по протокол
            }
            outgoing.add(new TraceabilityDtos.RegisterOutgoing(
                    w.writtenOffAt(), "WRITE_OFF", "Брак",
                    w.reference() == null ? "Брак" : "Протокол " + w.reference(),
                    w.disposalLabel(), null, null,
                    w.articleId(), articleName(w.articleId(), articleNames),
                    w.quantity(),
                    List.of(new TraceabilityDtos.LotShare(w.batchId(), w.batchNumber(),
                            w.supplierBatchReference(), w.expiryDate(), w.quantity())),
                    (w.reasonLabel() == null ? "Брак" : w.reasonLabel())
                            + (w.notes() == null || w.notes().isBlank() ? "" : " · " + w.notes())));
        }
        // Rows are ordered by time with undated rows last; rows with equal times keep their
        // insertion order of sales, then returns, then write-offs, because List.sort is stable.
        outgoing.sort(Comparator.comparing(TraceabilityDtos.RegisterOutgoing::at,
                Comparator.nullsLast(Comparator.naturalOrder())));

        // Legacy manual entries are read separately and are not merged into incoming or outgoing
        // rows.
        List<TraceabilityDtos.ManualLegacyEntry> manualLegacy = manualLegacyEntries(first, last, warnings);

        // данните на фирмата
        TraceabilityDtos.Company company = null;
        try {
            PartnerServiceClient.CompanyView profile = partners.getCompanyProfile();
            if (profile != null) {
                // City and address are joined with a comma, skipping blank parts; if both are
                // blank the joined text is empty and the address becomes null.
                String address = Stream.of(profile.city(), profile.address())
                        .filter(s -> s != null && !s.isBlank())
                        .collect(Collectors.joining(", "));
                company = new TraceabilityDtos.Company(profile.name(), profile.eik(),
                        address.isBlank() ? null : address, profile.foodAgencyNumber());
            }
        } catch (RuntimeException unavailable) {
            // A failure leaves the company null and adds a warning; a null profile leaves it null
            // without one.
            warnings.add("Данните на фирмата не са въведени или не се прочетоха");
        }

        return new TraceabilityDtos.Register(first, last, Instant.now(), company,
                incoming, outgoing, manualLegacy, warnings);
    }

    /** Ръчните стари записи от отменения дневник „Проследимост“ за периода. */
    private List<TraceabilityDtos.ManualLegacyEntry> manualLegacyEntries(LocalDate first, LocalDate last,
                                                                         List<String> warnings) {
        // Reads journal entries of the traceability kind for the same period; a failure yields no
        // rows and a warning.
        List<SalesServiceClient.JournalEntryView> rows = orEmpty(
                () -> sales.journalEntries(first.toString(), last.toString(), "TRACEABILITY"), warnings,
                "Ръчните стари записи от отменения дневник „Проследимост“ не се прочетоха");
        // Each row's fields are read from its value map by fixed keys; a missing key or map gives
        // null.
        return rows.stream()
                .map(r -> new TraceabilityDtos.ManualLegacyEntry(
                        r.entryDate(),
                        value(r, "goods"), value(r, "batch"), value(r, "supplier"), value(r, "document"),
                        value(r, "received"), value(r, "expiry"), value(r, "destination"),
                        r.completedBy()))
                .toList();
    }

    private static String value(SalesServiceClient.JournalEntryView row, String key) {
        // Returns null instead of failing when the row has no value map.
        return row.values() == null ? null : row.values().get(key);
    }

    private String articleName(UUID articleId, Map<UUID, String> names) {
        // A null article ID gives a null name without calling the product service.
        if (articleId == null) {
            return null;
        }
        // A found name is cached for the rest of the report; a null result is not stored by
        // computeIfAbsent, so a missing or failing article is asked for again the next time it
        // appears.
        return names.computeIfAbsent(articleId, id -> {
            try {
                ProductServiceClient.ArticleOriginView article = products.origin(id);
                return article == null ? null : article.name();
            } catch (RuntimeException unavailable) {
                return null;
            }
        });
    }

    private Map<String, List<InventoryServiceClient.LotMovementView>> movementsByReference(
            List<String> references, List<String> warnings) {
        // Movements are grouped by their own reference field, which is expected to equal one of
        // the requested references.
        Map<String, List<InventoryServiceClient.LotMovementView>> byReference = new HashMap<>();
        // Null references are removed and duplicates collapsed before chunking, so each reference
        // is requested once.
        List<String> distinct = references.stream().filter(Objects::nonNull).distinct().toList();
        for (int i = 0; i < distinct.size(); i += REFERENCE_BATCH) {
            List<String> chunk = distinct.subList(i, Math.min(distinct.size(), i + REFERENCE_BATCH));
            try {
                for (InventoryServiceClient.LotMovementView m : inventory.movementsByReference(chunk)) {
                    byReference.computeIfAbsent(m.reference(), k -> new ArrayList<>()).add(m);
                }
            } catch (RuntimeException unavailable) {
                // On the first failing chunk one warning is added and the movements read so far
                // are returned; later chunks are not attempted.
                warnings.add("Партидите на част от продажбите не се прочетоха от склада");
                return byReference;
            }
        }
        return byReference;
    }

    /** Боновете по ID, на групи по SALE_LOOKUP_BATCH. */
    Map<UUID, SalesServiceClient.SaleHeaderView> saleHeaders(List<UUID> ids, List<String> warnings) {
        // Later headers with the same ID replace earlier ones; IDs the sales service does not
        // return are simply absent.
        Map<UUID, SalesServiceClient.SaleHeaderView> headers = new HashMap<>();
        List<UUID> distinct = ids.stream().filter(Objects::nonNull).distinct().toList();
        for (int i = 0; i < distinct.size(); i += SALE_LOOKUP_BATCH) {
            List<UUID> chunk = distinct.subList(i, Math.min(distinct.size(), i + SALE_LOOKUP_BATCH));
            try {
                for (SalesServiceClient.SaleHeaderView header :
                        sales.lookup(new SalesServiceClient.LookupRequest(new ArrayList<>(chunk)))) {
                    headers.put(header.id(), header);
                }
            } catch (RuntimeException unavailable) {
                // Stops at the first failing chunk with a single warning, keeping the headers
                // already read.
                warnings.add("Част от продажбите не се прочетоха (продажбите не отговориха)");
                return headers;
            }
        }
        return headers;
    }

    private static List<TraceabilityDtos.LotShare> sharesOf(
            List<InventoryServiceClient.LotMovementView> movements, String type, UUID articleId) {
        // A null movement list, such as a reference the lookup never returned, yields an empty
        // share list.
        if (movements == null) {
            return List.of();
        }
        Map<UUID, TraceabilityDtos.LotShare> byLot = new LinkedHashMap<>();
        for (InventoryServiceClient.LotMovementView m : movements) {
            // Keeps only movements of the requested type that carry a batch, and of the article
            // when one is given; a null article ID accepts every article.
            if (!type.equals(m.type()) || m.batchId() == null
                    || articleId != null && !articleId.equals(m.articleId())) {
                continue;
            }
            // Quantities are summed by absolute value per batch: movements of -2 and -3 on one
            // batch give one share of 5, keeping the first movement's batch number, supplier lot
            // and expiry.
            BigDecimal quantity = nz(m.quantity()).abs();
            byLot.merge(m.batchId(),
                    new TraceabilityDtos.LotShare(m.batchId(), m.batchNumber(), m.supplierBatchReference(),
                            m.expiryDate(), quantity),
                    (a, b) -> new TraceabilityDtos.LotShare(a.batchId(), a.batchNumber(), a.supplierLot(),
                            a.expiryDate(), a.quantity().add(b.quantity())));
        }
        // Shares are returned in the order each batch first appeared.
        return new ArrayList<>(byLot.values());
    }

    /** Падането на един източник не сваля цялата справка. */
    private static <T> List<T> orEmpty(Supplier<List<T>> call,
                                       List<String> warnings, String warning) {
        // A null result is treated like an empty list; a RuntimeException also yields an empty
        // list, plus the warning unless the warning is null.
        try {
            List<T> result = call.get();
            return result == null ? List.of() : result;
        } catch (RuntimeException unavailable) {
            if (warning != null) {
                warnings.add(warning);
            }
            return List.of();
        }
    }

    // ─── етикети ─────────────────────────────────────────────────────────

    /** Етикет на бон: Бон <час> · <каса> · <касиер> · ФБ № X · фактура за <купувач> (ЕИК). */
    static String saleLabel(SalesServiceClient.SaleHeaderView sale) {
        // Each part is appended only when present and non-blank, so a voided sale with just a
        // register name reads as the receipt word, the register name and the voided note.
        StringBuilder text = new StringBuilder("Бон");
        if (sale.completedAt() != null) {
            text.append(' ').append(DAY_TIME.format(sale.completedAt()));
        }
        if (sale.registerName() != null && !sale.registerName().isBlank()) {
            text.append(" · ").append(sale.registerName());
        }
        if (sale.cashierName() != null && !sale.cashierName().isBlank()) {
            text.append(" · ").append(sale.cashierName());
        }
        if (sale.fiscalReceiptNumber() != null && !sale.fiscalReceiptNumber().isBlank()) {
            text.append(" · ФБ № ").append(sale.fiscalReceiptNumber());
        }
        if (sale.buyerName() != null && !sale.buyerName().isBlank()) {
            // The buyer's ID number is shown only together with a buyer name.
            text.append(" · фактура за ").append(sale.buyerName());
            if (sale.buyerIdNumber() != null && !sale.buyerIdNumber().isBlank()) {
                text.append(" (ЕИК ").append(sale.buyerIdNumber()).append(')');
            }
        }
        String status = statusNote(sale.status());
        if (status != null) {
            text.append(" · ").append(status);
        }
        return text.toString();
    }

    /** Документът на продажбата за реда в регистъра. */
    private static String saleDocument(SalesServiceClient.SaleHeaderView sale) {
        // The date part is empty when the completion time is unknown.
        String when = sale.completedAt() == null ? "" : " от " + FULL_DAY.format(sale.completedAt());
        // With a fiscal receipt number the document names it; otherwise the invoice word, date and
        // register name are used.
        if (sale.fiscalReceiptNumber() != null && !sale.fiscalReceiptNumber().isBlank()) {
            return "Фактура / ФБ № " + sale.fiscalReceiptNumber() + when;
        }
        return "Фактура" + when + (sale.registerName() == null ? "" : " · " + sale.registerName());
    }

    private static String statusNote(String status) {
        // Only voided and returned sales get a note; any other status, including null, adds
        // nothing.
        if (status == null) {
            return null;
        }
        return switch (status) {
            case "VOIDED" -> "анулирана";
            case "RETURNED" -> "сторнирана";
            default -> null;
        };
    }

    static String documentLabel(String documentType, String number, LocalDate date) {
        // The type is trimmed and lowercased with Locale.ROOT before matching, so unknown or null
        // types become the generic document label.
        String kind = switch (documentType == null ? "" : documentType.trim().toLowerCase(Locale.ROOT)) {
            case "фактура" -> "Фактура";
            case "кредитно" -> "Кредитно известие";
            case "дебитно" -> "Дебитно известие";
            case "стокова" -> "Стокова разписка";
            case "проформа" -> "Проформа";
            case "протокол" -> "Протокол";
            default -> "Документ";
        };
        // Number and date are added only when present: " ФАКТУРА ", " 123 " and a null date give
        // "Фактура 123".
        return kind
                + (number == null || number.isBlank() ? "" : " " + number.trim())
                + (date == null ? "" : " от " + DAY.format(date));
    }

    static String statusLabel(String status) {
        if (status == null) {
            return null;
        }
        // Unknown statuses are shown as their raw value; only null gives null.
        return switch (status) {
            case "ACTIVE" -> "в наличност";
            case "DEPLETED" -> "изчерпана";
            case "WRITTEN_OFF" -> "бракувана";
            default -> status;
        };
    }

    private static TraceabilityDtos.WriteOffLine writeOffLine(InventoryServiceClient.WriteOffView w) {
        // Copies the write-off's fields one to one into the report line.
        return new TraceabilityDtos.WriteOffLine(w.id(), w.writtenOffAt(),
                w.batchId(), w.batchNumber(), w.expiryDate(), w.quantity(),
                w.reason(), w.reasonLabel(), w.disposalMethod(), w.disposalLabel(),
                w.reference(), w.notes(), w.performedBy(), w.locationName());
    }

    private static Instant startOf(LocalDate day) {
        // Midnight in Sofia for the given day, as an Instant; atStartOfDay finds the first valid
        // time even on days when clocks change.
        return day.atStartOfDay(SOFIA).toInstant();
    }

    private static String shortId(String reference) {
        // Keeps at most the first eight characters, so a UUID string shows only its first group.
        return reference.length() > 8 ? reference.substring(0, 8) : reference;
    }

    /** Текст → UUID; null, когато не е валиден идентификатор. */
    static UUID uuid(String value) {
        // Null or blank text gives null without trying to parse.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before parsing; any text UUID.fromString rejects
            // gives null.
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    private static String firstNonBlank(String a, String b) {
        // Returns the first argument that is neither null nor blank, or null when both are.
        return a != null && !a.isBlank() ? a : (b != null && !b.isBlank() ? b : null);
    }

    private static BigDecimal nz(BigDecimal value) {
        // Null quantities count as zero in every sum and comparison that uses this helper.
        return value == null ? BigDecimal.ZERO : value;
    }
}
