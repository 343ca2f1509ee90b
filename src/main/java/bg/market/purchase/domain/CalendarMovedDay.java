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
 * A day moved by a government decision: an extra rest day ({@code REST}) or a
 * weekend day worked off ({@code WORK}). One row per day.
 */
@Replicated("calendar_moved_day")
@Entity
@Table(name = "calendar_moved_days")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalendarMovedDay {

    @Id
    private UUID id;

    @Column(name = "day", nullable = false)
    private LocalDate day;

    /** REST or WORK. */
    @Column(name = "kind", nullable = false, length = 10)
    private String kind;

    @Column(name = "note", length = 200)
    private String note;

    /** Where the decision was published. */
    @Column(name = "source", length = 500)
    private String source;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /** Deterministic id per day. */
    public static UUID idFor(LocalDate day) {
        return UUID.nameUUIDFromBytes(("calendar-moved-day|" + day)
                .getBytes(StandardCharsets.UTF_8));
    }

    @PrePersist
    @PreUpdate
    void touch() {
        if (id == null) {
            id = idFor(day);
        }
        updatedAt = Instant.now();
    }
}
