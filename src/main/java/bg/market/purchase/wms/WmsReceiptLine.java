package bg.market.purchase.wms;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The WMS data of one delivery line: the box (SSCC) it arrived in. Kept
 * beside the line, keyed by it; a row exists only for lines that have WMS data.
 */
@Entity
@Table(name = "wms_receipt_line")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Replicated("wms_receipt_line")
public class WmsReceiptLine {

    @Id
    @Column(name = "invoice_line_id")
    private UUID invoiceLineId;

    @Column(name = "invoice_id", nullable = false)
    private UUID invoiceId;

    /** SSCC of the box, 18 digits. */
    @Column(name = "sscc", length = 18)
    private String sscc;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
