package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An answer given to a bank-payment request, together with the request
 * generation and card version it was given for.
 */
@Replicated("bank_payment_answer")
@Entity
@Table(name = "bank_payment_answers")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BankPaymentAnswer {

    /**
     * Stored by name in a 10-character column, so a new or renamed constant must fit that length.
     * Renaming one leaves old rows unmapped.
     */
    public enum Kind {
        PAID,
        DECLINED
    }

    @Id
    @GeneratedValue
    private UUID id;

    /** The request this is an answer to. */
    @Column(name = "request_id", nullable = false)
    private UUID requestId;

    @Enumerated(EnumType.STRING)
    @Column(name = "answer", nullable = false, length = 10)
    private Kind answer;

    /** The generation of the request that was answered. */
    @Column(name = "generation", nullable = false)
    private int generation;

    /** The request card version that was answered. */
    @Column(name = "card_version", nullable = false)
    private int cardVersion;

    @Column(name = "answered_at", nullable = false)
    private Instant answeredAt;

    @Column(name = "answered_by")
    private String answeredBy;

    @Column(name = "device")
    private String device;

    @PrePersist
    void onCreate() {
        // A time set by the caller is kept. Only a missing one is filled with the persist time,
        // and later updates leave it unchanged.
        if (answeredAt == null) {
            answeredAt = Instant.now();
        }
    }
}
