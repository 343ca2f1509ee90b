package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The working regime of one employee. Replicated.
 *
 * <p>{@code kind}: CYCLE ({@code workDays} on, {@code restDays} off from {@code cycleStart}) or WEEKDAYS
 * ({@code weekdays}: day codes 1..7, comma-separated); a kind of a newer version is kept as it is.
 */
@Replicated("staff_regime")
@Entity
@Table(name = "staff_regimes")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffRegime {

    @Id @GeneratedValue
    private UUID id;

    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "kind", nullable = false, length = 20)
    private String kind;

    @Column(name = "work_days")
    private Integer workDays;

    @Column(name = "rest_days")
    private Integer restDays;

    @Column(name = "cycle_start")
    private LocalDate cycleStart;

    @Column(name = "weekdays", length = 20)
    private String weekdays;

    @Column(name = "holidays_off", nullable = false)
    private boolean holidaysOff;

    @Column(name = "shift_start")
    private LocalTime shiftStart;

    @Column(name = "shift_end")
    private LocalTime shiftEnd;

    /** Summed working time. */
    @Column(name = "summed", nullable = false)
    private boolean summed;

    @Column(name = "leave_days_per_year", nullable = false)
    private int leaveDaysPerYear;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @PrePersist
    @PreUpdate
    void touch() {
        updatedAt = Instant.now();
    }
}
