/*
 * Stores one entry of the reason list for manual cash movements, tagged with a single
 * CashReasonDirection. The active flag is a primitive boolean with no builder default, so a reason
 * built without setting it starts out inactive and is not offered. createdAt is stamped on the
 * first insert when it is still null and is never updated.
 */
package bg.market.purchase.domain;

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
 * Едно основание от падащия списък за служебно изведена или въведена сума.
 * Спряното основание ({@code active = false}) остава, но не се предлага.
 */
@Entity
@Table(name = "cash_reasons")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CashReason {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "text", nullable = false)
    private String text;

    @Enumerated(EnumType.STRING)
    @Column(name = "direction", nullable = false, length = 10)
    private CashReasonDirection direction;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @PrePersist
    void onCreate() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
