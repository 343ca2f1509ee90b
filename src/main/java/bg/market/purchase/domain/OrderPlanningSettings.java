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
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The order planning settings: which till prepares the orders, the service level, the hours of the
 * automatic preparation and the days the automatic work last ran.
 *
 * <p>A replicated singleton (ONE row, fixed ID).
 */
@Replicated("order_planning_settings")
@Entity
@Table(name = "order_planning_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OrderPlanningSettings {

    /** Fixed id — a singleton. */
    public static final UUID ID = UUID.nameUUIDFromBytes("order-planning-settings".getBytes(StandardCharsets.UTF_8));

    @Id
    private UUID id;

    /** The node that prepares the orders; null while none is chosen. */
    @Column(name = "planner_node_id")
    private String plannerNodeId;

    /** Probability of not running out before the next delivery, 0.50-0.99. */
    @Column(name = "service_level", nullable = false, precision = 4, scale = 3)
    private BigDecimal serviceLevel;

    /** From this hour on the due orders are prepared. */
    @Column(name = "prepare_hour", nullable = false)
    private int prepareHour;

    /** From this hour on the untouched orders are refreshed. */
    @Column(name = "refresh_hour", nullable = false)
    private int refreshHour;

    /** Days of sales history the orders are computed from. */
    @Column(name = "history_days", nullable = false)
    private int historyDays;

    @Column(name = "auto_min_computed_on")
    private LocalDate autoMinComputedOn;

    @Column(name = "accuracy_computed_on")
    private LocalDate accuracyComputedOn;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /** The settings in force before any are saved. */
    public static OrderPlanningSettings defaults() {
        return OrderPlanningSettings.builder()
                .id(ID)
                .serviceLevel(new BigDecimal("0.950"))
                .prepareHour(6)
                .refreshHour(12)
                .historyDays(90)
                .build();
    }

    @PrePersist
    @PreUpdate
    void touch() {
        if (id == null) {
            id = ID;
        }
        updatedAt = Instant.now();
    }
}
