/*
 * Maps an employee's leave request to the staff_leave_requests table, and marks it for replication
 * under "staff_leave_request". The status is a plain string, not an enum, so any text is accepted
 * at this level. The decision fields and leaveId stay null until the request is decided.
 * requestedAt is stamped on insert when the caller has not given it.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An employee's request for leave, filed from the portal. Replicated.
 *
 * <p>{@code status}: PENDING → APPROVED (with {@code leaveId}), REJECTED or WITHDRAWN.
 */
@Replicated("staff_leave_request")
@Entity
@Table(name = "staff_leave_requests")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffLeaveRequest {

    /**
     * Generated on persist.
     */
    @Id @GeneratedValue
    private UUID id;

    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "kind", nullable = false, length = 20)
    private String kind;

    /**
     * fromDay and toDay are both required dates.
     */
    @Column(name = "from_day", nullable = false)
    private LocalDate fromDay;

    @Column(name = "to_day", nullable = false)
    private LocalDate toDay;

    /**
     * A primitive int, so a request built without it holds 0.
     */
    @Column(name = "counted_days", nullable = false)
    private int countedDays;

    @Column(name = "note", length = 500)
    private String note;

    /**
     * Not null with no default, so it must be set before saving, and 20 characters at most.
     */
    @Column(name = "status", nullable = false, length = 20)
    private String status;

    @Column(name = "requested_by")
    private String requestedBy;

    /**
     * The requester's user id, kept beside the requestedBy name.
     */
    @Column(name = "requested_user_id")
    private UUID requestedUserId;

    @Column(name = "requested_at", nullable = false)
    private Instant requestedAt;

    /**
     * decidedBy, decidedAt and decisionNote stay null until a decision is made.
     */
    @Column(name = "decided_by")
    private String decidedBy;

    @Column(name = "decided_at")
    private Instant decidedAt;

    @Column(name = "decision_note", length = 500)
    private String decisionNote;

    /** The leave an approval created. */
    @Column(name = "leave_id")
    private UUID leaveId;

    /**
     * Runs before the insert, so the not-null requestedAt column is filled when the caller leaves
     * it empty.
     */
    @PrePersist
    void onCreate() {
        if (requestedAt == null) {
            requestedAt = Instant.now();
        }
    }
}
