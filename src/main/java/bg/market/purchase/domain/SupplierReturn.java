/*
 * Maps a return of goods to a supplier to the supplier_returns table, and marks it for replication
 * under "supplier_return". It can be linked to a purchase invoice by id and invoice number, and it
 * owns its lines through cascade and orphan removal. Builder-made returns start in DRAFT. The
 * protocol number, credit amount and confirmation fields are filled only on confirmation, and the
 * creation time is stamped on insert when missing.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A return of goods to a supplier (protocol): a DRAFT until confirmed, when it gets its protocol number
 * and the credit amount, or CANCELLED.
 */
@Replicated("supplier_return")
@Entity
@Table(name = "supplier_returns")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class SupplierReturn {

    /**
     * Generated on persist.
     */
    @Id @GeneratedValue
    private UUID id;

    /** yyMMddNNNN, given on confirmation. */
    @Column(name = "protocol_number", length = 20)
    private String protocolNumber;

    /**
     * Required, unlike the optional invoice link below.
     */
    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "supplier_name")
    private String supplierName;

    @Column(name = "supplier_eik")
    private String supplierEik;

    /**
     * An optional link to the purchase invoice, kept as a plain id, with its number copied beside
     * it.
     */
    @Column(name = "purchase_invoice_id")
    private UUID purchaseInvoiceId;

    @Column(name = "invoice_number")
    private String invoiceNumber;

    /**
     * Stored by name, and builder-made returns start as DRAFT.
     */
    @Builder.Default
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private SupplierReturnStatus status = SupplierReturnStatus.DRAFT;

    @Column(name = "reason")
    private String reason;

    @Column(name = "note", length = 500)
    private String note;

    /** The value with VAT to be credited, set on confirmation. */
    @Column(name = "credit_amount", precision = 12, scale = 2)
    private BigDecimal creditAmount;

    @Column(name = "created_by")
    private String createdBy;

    /**
     * Not null but not marked non-updatable, so a later change to it is written on update.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * confirmedBy and confirmedAt stay null while the return is a draft.
     */
    @Column(name = "confirmed_by")
    private String confirmedBy;

    @Column(name = "confirmed_at")
    private Instant confirmedAt;

    /**
     * Builder-made returns get an empty list. On load the lines are sorted by addedAt, oldest
     * first.
     */
    @Builder.Default
    @OneToMany(mappedBy = "supplierReturn", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("addedAt ASC")
    private List<SupplierReturnLine> lines = new ArrayList<>();

    /**
     * Runs before the insert, and keeps a creation time the caller already set.
     */
    @PrePersist
    void onCreate() {
        if (createdAt == null) createdAt = Instant.now();
    }
}
