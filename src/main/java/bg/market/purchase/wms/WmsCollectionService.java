package bg.market.purchase.wms;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.domain.PurchaseOrderStatus;
import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.ordering.OrderPlanningService;
import bg.market.purchase.repository.PurchaseInvoiceLineRepository;
import bg.market.purchase.repository.PurchaseOrderRepository;
import bg.market.purchase.service.PurchaseOrderService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collection: for a chosen date, ask the WMS for every position with a
 * positive needed quantity and make one draft order per supplier. The needed
 * quantity comes from the WMS; the supplier is the article's last supplier
 * found on invoice lines.
 *
 * <p>Each supplier's order for a day has one deterministic id, so running the
 * collection again replaces the current numbers instead of growing a second
 * order.
 *
 * <p>An order that is no longer a draft is never overwritten: the collection
 * then refuses the whole run and names the order standing in the way.
 *
 * <p>Lines whose supplier is unknown are not dropped: they are returned as
 * "unsupplied positions".
 */
@Service
public class WmsCollectionService {

    /**
     * Locale.ROOT with a digits-only pattern: always day.month.year with leading zeros.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT);

    private final InventoryServiceClient inventory;
    private final PurchaseInvoiceLineRepository invoiceLines;
    private final PurchaseOrderRepository orders;
    private final PurchaseOrderService orderService;
    private final WmsCollectionMarks marks;

    public WmsCollectionService(InventoryServiceClient inventory,
                                PurchaseInvoiceLineRepository invoiceLines,
                                PurchaseOrderRepository orders,
                                PurchaseOrderService orderService,
                                WmsCollectionMarks marks) {
        this.inventory = inventory;
        this.invoiceLines = invoiceLines;
        this.orders = orders;
        this.orderService = orderService;
        this.marks = marks;
    }

    @Transactional
    public WmsCollectionDtos.Result collect(LocalDate date, String by) {
        // All collected orders go to the default location, which is part of each order id.
        UUID location = OrderPlanningService.DEFAULT_LOCATION;
        // LocalDate.toString sends the day as ISO yyyy-MM-dd.
        InventoryServiceClient.WmsCollectionView collection = inventory.wmsCollection(date.toString());

        List<InventoryServiceClient.WmsCollectionLineView> needed = new ArrayList<>();
        // A null view or null line list counts as no lines. Then only previously collected drafts
        // can change, and they are emptied.
        for (var line : collection == null || collection.lines() == null ? List.<InventoryServiceClient.WmsCollectionLineView>of() : collection.lines()) {
            // Null, zero and negative needed quantities are skipped.
            if (line.needed() != null && line.needed().signum() > 0) {
                needed.add(line);
            }
        }
        // Sorted by the string form of the article id, so lines come out in the same order
        // whatever order the WMS sends.
        needed.sort(Comparator.comparing(l -> l.articleId().toString()));

        Map<UUID, UUID> supplierOf = lastSuppliers(needed.stream().map(l -> l.articleId()).toList());

        // Keyed by the supplier id's string form, so orders are written and returned in a stable
        // order across runs.
        Map<UUID, List<PurchaseOrderService.PlannedLine>> bySupplier = new TreeMap<>(Comparator.comparing(UUID::toString));
        List<WmsCollectionDtos.Unsupplied> withoutSupplier = new ArrayList<>();
        for (var line : needed) {
            UUID supplier = supplierOf.get(line.articleId());
            if (supplier == null) {
                withoutSupplier.add(new WmsCollectionDtos.Unsupplied(line.articleId(), line.requested(), line.available(), line.needed()));
            } else {
                bySupplier.computeIfAbsent(supplier, s -> new ArrayList<>())
                        .add(new PurchaseOrderService.PlannedLine(line.articleId(), line.needed(), null));
            }
        }

        // A supplier that came off today's list gets its previously collected
        // draft emptied.
        Set<UUID> emptied = new LinkedHashSet<>();
        // Only marks for this date count. Orders that are no longer drafts are never emptied.
        for (UUID made : marks.madeOn(date)) {
            orders.findById(made).ifPresent(draft -> {
                // A set, so a supplier is emptied once even when several marked orders belong to
                // it.
                if (draft.getStatus() == PurchaseOrderStatus.DRAFT && !bySupplier.containsKey(draft.getSupplierId())) {
                    emptied.add(draft.getSupplierId());
                }
            });
        }

        // Everything is checked before anything is written: if an order the
        // run would replace is no longer a draft, the whole run is refused.
        for (UUID supplier : bySupplier.keySet()) {
            // Same id the write loop below computes, so exactly the orders about to be replaced
            // are checked.
            orders.findById(WmsCollectionIds.orderId(location, date, supplier)).ifPresent(order -> {
                if (order.getStatus() != PurchaseOrderStatus.DRAFT) {
                    throw new WmsCollectionConflictException("Заявката " + order.getOrderNumber()
                            + " към " + order.getSupplierName() + " за " + DAY.format(date)
                            + " вече е " + order.getStatus().label().toLowerCase(Locale.ROOT)
                            + " - сборът не я сменя. Нищо не е променено.");
                }
            });
        }

        String note = "Сбор WMS за " + DAY.format(date);
        List<PurchaseOrderDtos.Response> made = new ArrayList<>();
        for (var entry : bySupplier.entrySet()) {
            // Equal to the id checked above: a rerun updates this order rather than adding one.
            UUID id = WmsCollectionIds.orderId(location, date, entry.getKey());
            made.add(orderService.saveDraft(
                    id, location, entry.getKey(), date, note, entry.getValue(), by));
            // Marking again on a rerun changes nothing.
            marks.mark(id, date);
        }

        // A supplier whose draft lost everything stands empty rather than
        // keeping the previous quantities.
        for (UUID supplier : emptied) {
            // Saved after the collected orders, so emptied drafts come last in the result.
            made.add(orderService.saveDraft(
                    WmsCollectionIds.orderId(location, date, supplier),
                    location, supplier, date, note, List.of(), by));
        }

        return new WmsCollectionDtos.Result(date, made, withoutSupplier);
    }

    /** The last supplier per article, as found on invoice lines. */
    private Map<UUID, UUID> lastSuppliers(List<UUID> articles) {
        // Articles with no invoice row stay absent and end up as unsupplied.
        Map<UUID, UUID> found = new HashMap<>();
        // An empty article list returns at once without querying.
        if (articles.isEmpty()) {
            return found;
        }
        // The first row seen per article wins.
        for (PurchaseInvoiceLineRepository.ArticleSupplier row : invoiceLines.findLastSuppliers(articles)) {
            // Which supplier counts as "last" is decided by the row order findLastSuppliers
            // returns.
            found.putIfAbsent(row.getArticleId(), row.getSupplierId());
        }
        return found;
    }
}
