package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The manager's delivery timetable of one supplier: the delivery weekdays (a 7-bit mask, Monday = bit 0),
 * the rhythm (0 every week, 2 every other day, 14 every other week), how many days before the delivery
 * the order is given and how many days one order covers (null = by the timetable).
 */
@Replicated("supplier_delivery_schedule")
@Entity
@Table(name = "supplier_delivery_schedules")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SupplierDeliverySchedule {

    @Id
    private UUID id;

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "manual_weekdays")
    private Integer manualWeekdays;

    @Column(name = "manual_cadence_days", nullable = false)
    private int manualCadenceDays;

    /** Days between the order and the delivery, 0-7; one day unless set. */
    @Builder.Default
    @Column(name = "order_offset_days", nullable = false)
    private int orderOffsetDays = 1;

    @Column(name = "cover_days")
    private Integer coverDays;

    @Column(name = "updated_by")
    private String updatedBy;

    /** Deterministic id per supplier. */
    public static UUID idFor(UUID supplierId) {
        return UUID.nameUUIDFromBytes(("supplier-delivery-schedule|" + supplierId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
