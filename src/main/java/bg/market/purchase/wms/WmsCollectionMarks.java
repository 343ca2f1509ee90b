/*
 * Reads and writes the wms_purchase_order rows that record which purchase orders the collection
 * made, and for which day. The collection service calls madeOn to find earlier drafts for a date,
 * and calls mark after saving each draft. isWmsCollection and collectionDate answer lookups by
 * order id. A null id gives false or empty without reaching the repository.
 */
package bg.market.purchase.wms;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Read/write access to the WMS-collection marks (see {@link WmsPurchaseOrder}). */
@Component
public class WmsCollectionMarks {

    private final WmsPurchaseOrderRepository marks;

    public WmsCollectionMarks(WmsPurchaseOrderRepository marks) {
        this.marks = marks;
    }

    /** Whether the order was made by the WMS collection. */
    @Transactional(readOnly = true)
    public boolean isWmsCollection(UUID purchaseOrderId) {
        return purchaseOrderId != null && marks.existsById(purchaseOrderId);
    }

    @Transactional(readOnly = true)
    public Optional<LocalDate> collectionDate(UUID purchaseOrderId) {
        return purchaseOrderId == null ? Optional.empty()
                : marks.findById(purchaseOrderId).map(WmsPurchaseOrder::getCollectionDate);
    }

    /** Ids of the orders the collection made for a date. */
    @Transactional(readOnly = true)
    public List<UUID> madeOn(LocalDate date) {
        return marks.findByCollectionDate(date).stream().map(WmsPurchaseOrder::getPurchaseOrderId).toList();
    }

    @Transactional
    public void mark(UUID purchaseOrderId, LocalDate date) {
        // Marking is idempotent. An order that is already marked keeps its first date and creation
        // time, so re-running the collection for the same day adds no second row.
        if (!marks.existsById(purchaseOrderId)) {
            marks.save(new WmsPurchaseOrder(purchaseOrderId, date, Instant.now()));
        }
    }
}
