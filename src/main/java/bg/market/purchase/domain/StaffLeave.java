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
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One leave of an employee, from a day to a day. Replicated.
 *
 * <p>{@code countedAuto} is the number of days counted from the schedule, {@code countedDays} the number
 * that counts (the same, unless entered by hand). A cancelled leave stays, with its cancellation time.
 */
@Replicated("staff_leave")
@Entity
@Table(name = "staff_leaves")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffLeave {

    /** The kinds of leave. */
    public static final List<String> KINDS = List.of("PAID", "UNPAID", "SICK", "PARENTAL", "TRAINING", "OTHER");

    @Id @GeneratedValue
    private UUID id;

    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "kind", nullable = false, length = 20)
    private String kind;

    @Column(name = "from_day", nullable = false)
    private LocalDate fromDay;

    @Column(name = "to_day", nullable = false)
    private LocalDate toDay;

    @Column(name = "counted_days", nullable = false)
    private int countedDays;

    @Column(name = "counted_auto", nullable = false)
    private int countedAuto;

    @Column(name = "order_no", length = 40)
    private String orderNo;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "cancelled_by")
    private String cancelledBy;

    @Column(name = "cancelled_at")
    private Instant cancelledAt;

    /** A leave counts as cancelled once it has a cancellation time. */
    public boolean isCancelled() {
        return cancelledAt != null;
    }

    @PrePersist
    void onCreate() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
