package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Marker that a calendar month has been approved. Replicated.
 *
 * <p>The id is derived from the month, so approving the same month again
 * yields the same id.
 */
@Replicated("staff_month")
@Entity
@Table(name = "staff_months")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StaffMonth {

    @Id
    private UUID id;

    /** The approved calendar month, "yyyy-MM". */
    @Column(name = "month", nullable = false, length = 7)
    private String month;

    @Column(name = "approved_by")
    private String approvedBy;

    @Column(name = "approved_at", nullable = false)
    private Instant approvedAt;

    /** Deterministic id derived from the month. */
    public static UUID idFor(YearMonth month) {
        // YearMonth prints as "yyyy-MM", the same text stored in the seven-character month column.
        return UUID.nameUUIDFromBytes(("staff-month|" + month)
                .getBytes(StandardCharsets.UTF_8));
    }

    @PrePersist
    void touch() {
        if (id == null) {
            // Parsing throws if month is not "yyyy-MM", which aborts the insert. Otherwise the id
            // matches idFor for that month.
            id = idFor(YearMonth.parse(month));
        }
        // A caller-given approval time is kept. With no update hook, it is never changed after the
        // first save.
        if (approvedAt == null) {
            approvedAt = Instant.now();
        }
    }
}
