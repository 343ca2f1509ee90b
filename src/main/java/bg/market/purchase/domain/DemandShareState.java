package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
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
 * This instance's progress in sharing demand statistics: the last upload and
 * download, the cursor of an unfinished download pass, the last error and when
 * to retry, and when the shared data was last withdrawn.
 *
 * A singleton (ONE row, fixed ID).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "demand_share_state")
public class DemandShareState {

    /** Fixed id - a singleton. */
    public static final UUID ID = UUID.nameUUIDFromBytes("demand-share-state".getBytes(StandardCharsets.UTF_8));

    @Id
    private UUID id;

    @Column(name = "uploaded_at")
    private Instant uploadedAt;

    @Column(name = "uploaded_profiles", nullable = false)
    private int uploadedProfiles;

    @Column(name = "downloaded_at")
    private Instant downloadedAt;

    @Column(name = "downloaded_priors", nullable = false)
    private int downloadedPriors;

    /** Start of the unfinished download pass; null = none. */
    @Column(name = "download_started_at")
    private Instant downloadStartedAt;

    /** The last category of the unfinished download pass. */
    @Column(name = "download_cursor")
    private String downloadCursor;

    /** Ids already fetched in the unfinished download pass, comma-separated. */
    @Column(name = "download_seen", columnDefinition = "TEXT")
    private String downloadSeen;

    @Column(name = "last_error", length = 500)
    private String lastError;

    @Column(name = "last_error_at")
    private Instant lastErrorAt;

    @Column(name = "retry_at")
    private Instant retryAt;

    @Column(name = "withdrawn_at")
    private Instant withdrawnAt;

    /** A new, empty state row. */
    public static DemandShareState fresh() {
        return DemandShareState.builder().id(ID).build();
    }
}
