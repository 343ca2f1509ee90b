/*
 * Stores one supplier's detected delivery rhythm in supplier_delivery_detections. The id comes
 * from idFor, so each supplier maps to the same single row and a new detection overwrites the old
 * one. Nothing fills the id automatically, so callers set it with idFor before saving. Every field
 * is a plain result value, and the class does no computing of its own.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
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
 * The delivery rhythm of one supplier as detected from its delivery documents.
 *
 * <p>{@code detectedCounts} holds, per weekday Monday..Sunday, the number of weeks with a delivery on
 * that day ("n,n,n,n,n,n,n").
 */
@Replicated("supplier_delivery_detection")
@Entity
@Table(name = "supplier_delivery_detections")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SupplierDeliveryDetection {

    /**
     * Not generated; it is set from idFor(supplierId).
     */
    @Id
    private UUID id;

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    /** 7-bit weekday mask, 0 = none found. */
    @Column(name = "detected_weekdays", nullable = false)
    private int detectedWeekdays;

    /**
     * A primitive int and not null, so an unset value is stored as 0.
     */
    @Column(name = "detected_cadence_days", nullable = false)
    private int detectedCadenceDays;

    @Column(name = "detected_phase")
    private LocalDate detectedPhase;

    /**
     * Precision 4 and scale 3 hold values up to 9.999 with three decimals, such as 0.850.
     */
    @Column(name = "detected_confidence", precision = 4, scale = 3)
    private BigDecimal detectedConfidence;

    /**
     * The number of weeks looked at, while detectedDeliveries counts the deliveries found.
     */
    @Column(name = "detected_weeks", nullable = false)
    private int detectedWeeks;

    @Column(name = "detected_deliveries", nullable = false)
    private int detectedDeliveries;

    /**
     * The seven comma-separated counts fit well inside the 100-character limit.
     */
    @Column(name = "detected_counts", length = 100)
    private String detectedCounts;

    @Column(name = "typical_gap_days", nullable = false)
    private int typicalGapDays;

    @Column(name = "last_delivery")
    private LocalDate lastDelivery;

    /**
     * Nullable, so a row can exist without a detection time.
     */
    @Column(name = "detected_at")
    private Instant detectedAt;

    /** Deterministic id per supplier. */
    public static UUID idFor(UUID supplierId) {
        // Builds a name-based UUID from a fixed prefix and the supplier id, so the same supplier
        // always yields the same id. The prefix keeps it apart from the schedule id built for that
        // same supplier. A null supplierId becomes the text "null" and so maps to one fixed id.
        return UUID.nameUUIDFromBytes(("supplier-delivery-detection|" + supplierId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
