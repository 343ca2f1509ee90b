/*
 * JPA entity for one transfer of leave days for an employee between two years, with an expiry
 * date. Its id is a name-based UUID built from the employee and both years, so saving the same
 * move again targets the same row. The touch callback fills the id if it is missing and stamps
 * updatedAt before each insert and update. A transfer is cancelled by setting cancelledAt rather
 * than by deleting the row.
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
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A cross-year transfer of unused leave: days from a past year that may run
 * into a later year until they expire. Replicated.
 */
@Replicated("staff_leave_transfer")
@Entity
@Table(name = "staff_leave_transfers")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffLeaveTransfer {

    @Id
    private UUID id;

    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "from_year", nullable = false)
    private int fromYear;

    @Column(name = "origin_year", nullable = false)
    private int originYear;

    @Column(name = "days", nullable = false)
    private int days;

    @Column(name = "expires", nullable = false)
    private LocalDate expires;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "cancelled_by")
    private String cancelledBy;

    @Column(name = "cancelled_at")
    private Instant cancelledAt;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /** A transfer counts as cancelled once it has a cancellation time. */
    public boolean isCancelled() {
        // Only cancelledAt is checked, so a row with cancelledBy set but no time still counts as
        // active.
        return cancelledAt != null;
    }

    /** Deterministic id per move (employee + year pair). */
    public static UUID idFor(UUID employeeId, int fromYear, int originYear) {
        // Name-based (type 3, MD5) UUID of the UTF-8 text. The "|" separators keep pairs apart
        // that plain concatenation would merge, e.g. years 202 and 31 versus 2023 and 1.
        return UUID.nameUUIDFromBytes(("staff-leave-transfer|" + employeeId + "|" + fromYear + "|" + originYear)
                .getBytes(StandardCharsets.UTF_8));
    }

    @PrePersist
    @PreUpdate
    void touch() {
        // A caller-supplied id is kept. Otherwise employeeId and both years must already be set,
        // or the derived id will not match the one from idFor.
        if (id == null) {
            id = idFor(employeeId, fromYear, originYear);
        }
        // Runs on both insert and update, which satisfies the non-null updated_at column without
        // any caller setting it.
        updatedAt = Instant.now();
    }
}
