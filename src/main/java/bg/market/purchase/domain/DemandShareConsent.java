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
 * The instance-level SHARE CONSENT of historical demand: an off-by-default
 * master switch.
 *
 * A replicated singleton (ONE row, fixed ID), so every instance sees the same
 * switch. The erase-request fields record who asked for the demand data to be
 * erased and when.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Replicated("demand_share_consent")
@Table(name = "demand_share_consent")
public class DemandShareConsent {

    /** Fixed id — a singleton. */
    public static final UUID ID = UUID.nameUUIDFromBytes("demand-share-consent".getBytes(StandardCharsets.UTF_8));

    /**
     * touch() sets this to ID when it is null. Any other value would create a second row beside
     * the singleton.
     */
    @Id
    private UUID id;

    /** The master switch. Off-by-default: a fresh row is false. */
    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    @Column(name = "changed_by")
    private String changedBy;

    @Column(name = "changed_at")
    private Instant changedAt;

    /** When consent was (last) given. */
    @Column(name = "enabled_at")
    private Instant enabledAt;

    /** When this instance's data was asked to be erased — null = no request. */
    @Column(name = "erase_requested_at")
    private Instant eraseRequestedAt;

    @Column(name = "erase_requested_by")
    private String eraseRequestedBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @PrePersist
    @PreUpdate
    void touch() {
        if (id == null) {
            // A row saved without an id becomes the singleton, so a second new row gets the same
            // primary key as the first.
            id = ID;
        }
        // Refreshed on every insert and update. changedAt and enabledAt are left to the caller.
        updatedAt = Instant.now();
    }
}
