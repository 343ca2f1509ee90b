package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The manager's answer whether a supplier delivers on one official holiday and, when it does not, the
 * day of its next delivery.
 */
@Replicated("supplier_holiday_answer")
@Entity
@Table(name = "supplier_holiday_answers")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SupplierHolidayAnswer {

    @Id
    private UUID id;

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "holiday", nullable = false)
    private LocalDate holiday;

    @Column(name = "delivers", nullable = false)
    private boolean delivers;

    /** Null when the supplier delivers. */
    @Column(name = "next_delivery")
    private LocalDate nextDelivery;

    @Column(name = "answered_by")
    private String answeredBy;

    @Column(name = "answered_at")
    private Instant answeredAt;

    /** Deterministic id per (supplier, holiday). */
    public static UUID idFor(UUID supplierId, LocalDate holiday) {
        return UUID.nameUUIDFromBytes(("supplier-holiday-answer|" + supplierId + "|" + holiday)
                .getBytes(StandardCharsets.UTF_8));
    }
}
