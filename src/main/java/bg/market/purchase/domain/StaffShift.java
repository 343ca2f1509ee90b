package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One written day of an employee's schedule: WORK (with its hours) or REST. Replicated.
 *
 * <p>The id is derived from (employee, day), so a day has at most one row.
 */
@Replicated("staff_shift")
@Entity
@Table(name = "staff_shifts")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffShift {

    @Id
    private UUID id;

    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "day", nullable = false)
    private LocalDate day;

    /** WORK / REST */
    @Column(name = "kind", nullable = false, length = 20)
    private String kind;

    @Column(name = "starts")
    private LocalTime starts;

    @Column(name = "ends")
    private LocalTime ends;

    @Column(name = "note", length = 200)
    private String note;

    @Column(name = "updated_by")
    private String updatedBy;

    /** Deterministic id per (employee, day). */
    public static UUID idFor(UUID employeeId, LocalDate day) {
        return UUID.nameUUIDFromBytes(("staff-shift|" + employeeId + "|" + day)
                .getBytes(StandardCharsets.UTF_8));
    }

    @PrePersist
    void touch() {
        if (id == null) {
            id = idFor(employeeId, day);
        }
    }
}
