package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One forecast prior for a category / barcode filter in the historical-demand
 * feature, REPLICATED across instances.
 *
 * The identity is {@code KIND | WEIGHTED | KEY} ({@link #idFor}).
 * weekday/holiday/preHoliday are the per-day factors of the prior.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Replicated("demand_prior")
@Table(name = "demand_priors")
public class DemandPrior {

    public static final String BARCODE = "BARCODE";
    public static final String CATEGORY = "CATEGORY";

    private static final String PREFIX = "demand-prior|";

    /** Deterministic id over KIND|UNITKIND|KEY (one row per filter). */
    public static UUID idFor(String kind, boolean weighted, String key) {
        // The unit is part of the hashed name, so weighted and unweighted priors with the same
        // kind and key get separate ids and rows.
        return UUID.nameUUIDFromBytes(
                (PREFIX + kind + "|" + (weighted ? "kg" : "pcs") + "|" + key).getBytes(StandardCharsets.UTF_8));
    }

    @Id
    private UUID id;

    /** CATEGORY | BARCODE. */
    @Column(name = "kind", nullable = false, length = 10)
    private String kind;

    @Column(name = "prior_key", nullable = false, length = 80)
    private String priorKey;

    /** true = kg ratings (weight-sold group), false = pcs ratings. */
    @Column(name = "weighted", nullable = false)
    private boolean weighted;

    /**
     * Precision 14 with scale 4 allows up to 10 integer digits, e.g. 1234567890.1234.
     */
    @Column(name = "rate_per_1000", precision = 14, scale = 4)
    private BigDecimal ratePer1000;

    /** Weekday factors, stored as text. */
    @Column(name = "weekday", length = 120)
    private String weekday;

    @Column(name = "holiday", precision = 6, scale = 3)
    private BigDecimal holiday;

    @Column(name = "pre_holiday", precision = 6, scale = 3)
    private BigDecimal preHoliday;

    @Column(name = "installations", nullable = false)
    private int installations;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @PrePersist
    @PreUpdate
    void touch() {
        if (id == null) {
            // This only fills a missing id. A row that already has one keeps it, even if kind,
            // weighted or priorKey change later.
            id = idFor(kind, weighted, priorKey);
        }
        // Runs on every insert and update, so any value a caller set is overwritten.
        updatedAt = Instant.now();
    }
}
