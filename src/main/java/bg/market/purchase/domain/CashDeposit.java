/*
 * Stores one manual cash-in to the till: the amount, the required reason text and who entered it.
 * When the builder leaves performedAt null, the PrePersist hook fills it with the insert time. The
 * column is not updatable, so that moment stays fixed after the first save.
 */
package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Служебно въведена сума в касата, с основанието и кой я е въвел.
 */
@Entity
@Table(name = "cash_deposits")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CashDeposit {

    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Two decimal places, with up to ten digits before the point.
     */
    @Column(name = "amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    @Column(name = "reason", nullable = false)
    private String reason;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "performed_at", nullable = false, updatable = false)
    private Instant performedAt;

    @PrePersist
    void onCreate() {
        if (performedAt == null) {
            performedAt = Instant.now();
        }
    }
}
