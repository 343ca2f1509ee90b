/*
 * JPA entity for one employee's leave allowance in a single year, holding entitled days and days
 * carried in. Its id is a name-based UUID from the employee and year, so there is one row per
 * pair. Before each insert and update, the touch callback fills a missing id and stamps updatedAt.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Per-employee, per-year leave allowance: the entitled days and the days
 * carried in from a past year. Replicated.
 */
@Replicated("staff_leave_year")
@Entity
@Table(name = "staff_leave_years")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffLeaveYear {

    @Id
    private UUID id;

    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "year", nullable = false)
    private int year;

    @Column(name = "entitled_days", nullable = false)
    private int entitledDays;

    @Column(name = "carried_in_days", nullable = false)
    private int carriedInDays;

    @Column(name = "note", length = 200)
    private String note;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /** Deterministic id per (employee, year). */
    public static UUID idFor(UUID employeeId, int year) {
        // Same type 3 UUID scheme as transfers. The "staff-leave-year" prefix keeps these ids
        // apart from transfer ids for the same employee.
        return UUID.nameUUIDFromBytes(("staff-leave-year|" + employeeId + "|" + year)
                .getBytes(StandardCharsets.UTF_8));
    }

    @PrePersist
    @PreUpdate
    void touch() {
        if (id == null) {
            // employeeId and year must be set before the first save, otherwise the id is derived
            // from null or zero values.
            id = idFor(employeeId, year);
        }
        // Refreshed on every insert and update, so it always reflects the last save.
        updatedAt = Instant.now();
    }
}
