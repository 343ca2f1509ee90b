package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A suggested link between a head scan and a continuation-page scan,
 * with its score and what the user decided about it.
 */
@Entity
@Table(name = "ai_page_links")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AiPageLink {

    public enum Status {
        /** Suggested, not yet acted on by a user. */
        SUGGESTED,
        /** The pages were joined into one document. */
        JOINED,
        /** The pages stay separate documents. */
        SPLIT,
        REFUSED
    }

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "head_scan_id", nullable = false)
    private UUID headScanId;

    @Column(name = "page_scan_id", nullable = false)
    private UUID pageScanId;

    /** Which page of the document this scan is. */
    @Column(name = "page_no")
    private Integer pageNo;

    /**
     * Nullable, so a link can be saved without a score.
     */
    @Column(name = "score")
    private Double score;

    /** Per-criterion breakdown of the score, as JSON. */
    @Column(name = "criteria_json", columnDefinition = "TEXT")
    private String criteriaJson;

    /**
     * Stored by constant name, so renaming a constant leaves existing rows unmapped, and names
     * must fit in 20 characters. No default is applied, so status must be set before saving.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private Status status;

    @Column(name = "decided_by")
    private String decidedBy;

    @Column(name = "decided_at")
    private Instant decidedAt;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @PrePersist
    void onCreate() {
        // A createdAt set by the caller is kept. After insert the column is never updated.
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
