/*
 * Persists one bank-transfer card per purchase invoice: the payee, the amount and invoice
 * reference to pay, a BankPaymentStatus, and who paid or cancelled it and when. The id and
 * invoiceId hold the same invoice id. The PrePersist hook fills createdAt once on the first
 * insert, and the column is never updated after that. Both counters are plain ints, so a card
 * built without them starts at 0 for each.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The bank-transfer card of a purchase invoice. Its id is the invoice id.
 *
 * <p>{@code cardVersion} goes up whenever the card's content changes;
 * {@code generation} goes up when a declined or cancelled card is opened again.
 */
@Replicated("bank_payment_request")
@Entity
@Table(name = "bank_payment_requests")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BankPaymentRequest {

    @Id
    private UUID id;

    @Column(name = "invoice_id", nullable = false)
    private UUID invoiceId;

    @Column(name = "amount", precision = 12, scale = 2)
    private BigDecimal amount;

    @Column(name = "currency", length = 3)
    private String currency;

    @Column(name = "creditor_name")
    private String creditorName;

    /**
     * Sized to 34 characters, the longest IBAN the standard allows.
     */
    @Column(name = "creditor_iban", length = 34)
    private String creditorIban;

    /** The IBAN read from the invoice itself. */
    @Column(name = "read_iban")
    private String readIban;

    @Column(name = "invoice_number")
    private String invoiceNumber;

    @Column(name = "invoice_date")
    private LocalDate invoiceDate;

    /**
     * The column holds at most 140 characters of payment text.
     */
    @Column(name = "remittance", length = 140)
    private String remittance;

    /**
     * OPEN and NO_IBAN both count as still waiting for payment in BankPaymentStatus.waiting().
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private BankPaymentStatus status;

    @Column(name = "card_version", nullable = false)
    private int cardVersion;

    @Column(name = "generation", nullable = false)
    private int generation;

    /** The payment initiator id, e.g. "qr" or "pis". */
    @Column(name = "initiator", length = 20)
    private String initiator;

    @Column(name = "provider_ref")
    private String providerRef;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "created_by")
    private String createdBy;

    /**
     * paidAt, paidBy and paidFromDevice record one payment together; cancelledAt and cancelledBy
     * below do the same for a cancellation.
     */
    @Column(name = "paid_at")
    private Instant paidAt;

    @Column(name = "paid_by")
    private String paidBy;

    @Column(name = "paid_from_device")
    private String paidFromDevice;

    @Column(name = "cancelled_at")
    private Instant cancelledAt;

    @Column(name = "cancelled_by")
    private String cancelledBy;

    @PrePersist
    void onCreate() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
