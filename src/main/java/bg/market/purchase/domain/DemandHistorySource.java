package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
 * Registered external sales-history corpus per location: the date range
 * ({@code firstDay}, {@code lastDay}) and the open days inside it
 * ({@code openDays}). REPLICATED across instances.
 *
 * Identity is SOURCE|LOCATION (not a timestamp): re-importing one source for
 * a location replaces its row.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Replicated("demand_history_source")
@Table(name = "demand_history_sources")
public class DemandHistorySource {

    /**
     * Must fit the 20-character source column.
     */
    public static final String TREMOL = "TREMOL";

    private static final String PREFIX = "demand-history-source|";

    /** Deterministic id over SOURCE|LOCATION (one row per pair — re-import replaces). */
    public static UUID idFor(String source, UUID locationId) {
        // Name-based (MD5) UUID: the same source and location always give the same id, so saving a
        // re-import overwrites the earlier row. The prefix keeps these ids apart from other
        // name-based ids, and source is hashed as given, so a difference in case yields a separate
        // row.
        return UUID.nameUUIDFromBytes((PREFIX + source + "|" + locationId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Nothing in this class generates the id, so callers must set it with idFor before saving.
     */
    @Id
    private UUID id;

    /** Source system badge, e.g. TREMOL. */
    @Column(name = "source", nullable = false, length = 20)
    private String source;

    @Column(name = "location_id", nullable = false)
    private UUID locationId;

    @Column(name = "first_day", nullable = false)
    private LocalDate firstDay;

    @Column(name = "last_day", nullable = false)
    private LocalDate lastDay;

    /** Open/closed days of the range, stored as text. */
    @Column(name = "open_days", nullable = false, columnDefinition = "TEXT")
    private String openDays;

    /** Distinct article count at registration. */
    @Column(name = "articles", nullable = false)
    private int articles;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "imported_by")
    private String importedBy;

    @Column(name = "imported_at", nullable = false)
    private Instant importedAt;
}
