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
 * One picture of a supplier document read by the AI: the picture itself, the
 * reading (and the user's edits of it) as JSON, and how far the document got -
 * approved into a delivery, filed in a journal, rejected or failed.
 *
 * <p>A scan with {@code continuationOf} set is a further page of that head scan.
 * {@code readings} counts the paid readings of the scan (0 = not counted).
 */
@Entity
@Table(name = "ai_invoice_scans")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AiInvoiceScan {

    public enum Status {
        RECOGNIZED,
        APPROVED,
        REJECTED,
        FAILED
    }

    /** Where the picture came from. */
    public enum Source {
        /** Taken or uploaded at the till. */
        TILL,
        /** A photo from a phone. */
        PHONE
    }

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "scanned_at", nullable = false, updatable = false)
    private Instant scannedAt;

    @Column(name = "scanned_by")
    private String scannedBy;

    @Enumerated(EnumType.STRING)
    @Column(name = "source", length = 20)
    private Source source;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private Status status;

    @Column(name = "image_sha256", length = 64)
    private String imageSha256;

    @Column(name = "image_bytes", nullable = false)
    private int imageBytes;

    @Column(name = "image_media_type", length = 100)
    private String imageMediaType;

    @Column(name = "image")
    private byte[] image;

    @Column(name = "provider", length = 20)
    private String provider;

    @Column(name = "model", length = 200)
    private String model;

    @Column(name = "input_tokens")
    private Integer inputTokens;

    @Column(name = "output_tokens")
    private Integer outputTokens;

    @Column(name = "cache_read_tokens")
    private Integer cacheReadTokens;

    /** Paid readings of this scan; a new scan is one reading. */
    @Builder.Default
    @Column(name = "readings", nullable = false)
    private int readings = 1;

    /** The reading as JSON. */
    @Column(name = "result_json", columnDefinition = "TEXT")
    private String resultJson;

    /** The user's edited draft as JSON. */
    @Column(name = "edited_json", columnDefinition = "TEXT")
    private String editedJson;

    @Column(name = "edited_by")
    private String editedBy;

    @Column(name = "edited_at")
    private Instant editedAt;

    @Column(name = "error", length = 1000)
    private String error;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "purchase_invoice_id")
    private UUID purchaseInvoiceId;

    @Column(name = "approved_by")
    private String approvedBy;

    @Column(name = "approved_at")
    private Instant approvedAt;

    @Column(name = "document_file", length = 500)
    private String documentFile;

    @Column(name = "batch_id")
    private UUID batchId;

    @Column(name = "batch_index")
    private Integer batchIndex;

    @Column(name = "batch_size")
    private Integer batchSize;

    @Column(name = "batch_kind", length = 20)
    private String batchKind;

    @Column(name = "original_name")
    private String originalName;

    /** How the page looks, as JSON. */
    @Column(name = "look_json", columnDefinition = "TEXT")
    private String lookJson;

    /** The head scan this scan is a further page of. */
    @Column(name = "continuation_of")
    private UUID continuationOf;

    @Column(name = "page_no")
    private Integer pageNo;

    @Column(name = "approval_started_at")
    private Instant approvalStartedAt;

    @Column(name = "approval_started_by")
    private String approvalStartedBy;

    @Column(name = "approval_settles_at")
    private Instant approvalSettlesAt;

    @Column(name = "approval_booking_since")
    private Instant approvalBookingSince;

    @Column(name = "approval_failed_at")
    private Instant approvalFailedAt;

    @Column(name = "approval_failure", length = 1000)
    private String approvalFailure;

    @Column(name = "approval_failed_line_id")
    private UUID approvalFailedLineId;

    /** What the scan was filed as instead of a delivery, e.g. PEST_CONTROL. */
    @Column(name = "filed_as", length = 40)
    private String filedAs;

    @Column(name = "filed_key", length = 300)
    private String filedKey;

    @Column(name = "filed_duplicate", nullable = false)
    private boolean filedDuplicate;

    @Column(name = "journal_id")
    private UUID journalId;

    @Column(name = "journal_entry_id")
    private UUID journalEntryId;

    @PrePersist
    void onCreate() {
        if (scannedAt == null) {
            scannedAt = Instant.now();
        }
    }
}
