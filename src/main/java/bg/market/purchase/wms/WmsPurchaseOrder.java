package bg.market.purchase.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Local mark that a purchase order was made by the WMS collection. A row
 * exists exactly for the orders the collection made, nothing else.
 */
@Entity
@Table(name = "wms_purchase_order")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Replicated("wms_purchase_order")
public class WmsPurchaseOrder {

    /**
     * The id is the purchase order's own id, so an order has at most one mark.
     */
    @Id
    @Column(name = "purchase_order_id")
    private UUID purchaseOrderId;

    /** The day whose WMS data proposed this order. */
    @Column(name = "collection_date", nullable = false)
    private LocalDate collectionDate;

    /**
     * Set once, when the mark is first saved.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
