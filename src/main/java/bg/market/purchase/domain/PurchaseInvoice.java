/*
 * Maps one supplier delivery document and its lines to the purchase_invoices table, and marks it
 * for replication under the key "purchase_invoice". The invoice owns its lines. Saving or deleting
 * the invoice cascades to them, and removing a line from the list deletes that line. The foreign
 * key is written from each line's purchaseInvoice field, because the relation is mapped by the
 * line side. The creation time is filled on first insert if the caller has not set it.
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Приходен документ от доставчик (фактура, стокова и т.н.) с редовете му. Докато е PENDING се попълва;
 * при приключване (RESOLVED) редовете се завеждат на склад. Сума 0 при PENDING означава безплатна доставка.
 */
@Replicated("purchase_invoice")
@Entity
@Table(name = "purchase_invoices")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PurchaseInvoice {

    /**
     * Generated by the persistence provider on persist, so it is null until the invoice is first
     * saved.
     */
    @Id @GeneratedValue
    private UUID id;

    /**
     * The supplier is held as an id plus a name and an EIK column, and all three may be null.
     */
    @Column(name = "supplier_id")
    private UUID supplierId;

    @Column(name = "supplier_name")
    private String supplierName;

    @Column(name = "supplier_eik")
    private String supplierEik;

    /**
     * Not null, with 12 digits of which 2 are decimals, so the largest value that fits is
     * 9999999999.99.
     */
    @Column(name = "amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    /** Обектът на доставката; null - обектът по подразбиране. */
    @Column(name = "location_id")
    private UUID locationId;

    /**
     * Stored as the constant's name, so renaming a constant breaks existing rows. It has no
     * default and the column is not null, so it must be set before the first save.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private PurchaseInvoiceStatus status;

    @Column(name = "invoice_number", length = 100)
    private String invoiceNumber;

    @Column(name = "invoice_date")
    private LocalDate invoiceDate;

    /** Дали датата на документа е въведена от човек. */
    @Column(name = "invoice_date_entered", nullable = false)
    private boolean invoiceDateEntered;

    @Column(name = "delivery_date")
    private LocalDate deliveryDate;

    @Column(name = "transport_type")
    private String transportType;

    @Column(name = "registration_number")
    private String registrationNumber;

    /** BANK, CASH или null. */
    @Column(name = "payment_method", length = 20)
    private String paymentMethod;

    /** Вид на документа: фактура, кредитно, дебитно, стокова, проформа, протокол. */
    @Column(name = "document_type", length = 30)
    private String documentType;

    /** Приложеният файл на документа. */
    @Column(name = "document_file")
    private String documentFile;

    /** Заявката, по която е доставката. */
    @Column(name = "purchase_order_id")
    private UUID purchaseOrderId;

    /**
     * Stored by constant name and nullable, so an invoice can exist with no incoming-journal state
     * at all.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "incoming_journal_state", length = 20)
    private IncomingJournalState incomingJournalState;

    @Column(name = "incoming_journal_note", length = 500)
    private String incomingJournalNote;

    @Column(name = "incoming_journal_settled_at")
    private Instant incomingJournalSettledAt;

    @Column(name = "created_by")
    private String createdBy;

    /**
     * Excluded from updates by updatable = false, so changing it after the insert has no effect in
     * the table.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "resolved_by")
    private String resolvedBy;

    @Column(name = "resolved_at")
    private Instant resolvedAt;

    /**
     * The builder default gives builder-made invoices an empty list instead of null. On load the
     * lines come back sorted by their addedAt, oldest first.
     */
    @OneToMany(mappedBy = "purchaseInvoice", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("addedAt ASC")
    @Builder.Default
    private List<PurchaseInvoiceLine> lines = new ArrayList<>();

    /**
     * Runs just before the insert, and keeps a creation time the caller has already set.
     */
    @PrePersist
    void onCreate() {
        if (createdAt == null) createdAt = Instant.now();
    }
}
