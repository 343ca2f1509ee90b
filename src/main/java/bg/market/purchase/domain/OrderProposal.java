package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The order proposal to one supplier for one delivery day at one location.
 *
 * <p>{@code status}: PREPARED → REVIEWED → SENT, or DISMISSED; any other code comes from a newer version
 * and is only shown. {@code kind}: SCHEDULED (a delivery day of the supplier) or AD_HOC.
 *
 * <p>The id is derived from (supplier, location, delivery day), so preparing the same day again finds
 * the same proposal.
 */
@Replicated("order_proposal")
@Entity
@Table(name = "order_proposals")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OrderProposal {

    /** The statuses this version knows. */
    private static final Set<String> KNOWN = Set.of("PREPARED", "REVIEWED", "SENT", "DISMISSED");

    @Id
    private UUID id;

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "supplier_name")
    private String supplierName;

    @Column(name = "location_id", nullable = false)
    private UUID locationId;

    @Column(name = "delivery_date", nullable = false)
    private LocalDate deliveryDate;

    @Column(name = "next_delivery_date")
    private LocalDate nextDeliveryDate;

    @Column(name = "order_date")
    private LocalDate orderDate;

    /** SCHEDULED or AD_HOC. */
    @Column(name = "kind", length = 20)
    private String kind;

    @Builder.Default
    @Column(name = "status", nullable = false, length = 30)
    private String status = "PREPARED";

    @Column(name = "service_level", precision = 4, scale = 3)
    private BigDecimal serviceLevel;

    /** Raised on every change; an edit must name the revision it started from. */
    @Column(name = "revision", nullable = false)
    private int revision;

    @Column(name = "line_count", nullable = false)
    private int lineCount;

    @Column(name = "negative_count", nullable = false)
    private int negativeCount;

    @Column(name = "total_excl_vat", precision = 12, scale = 2)
    private BigDecimal totalExclVat;

    /** Prepared only after its order day had passed. */
    @Column(name = "late", nullable = false)
    private boolean late;

    @Column(name = "stock_checked_by")
    private String stockCheckedBy;

    @Column(name = "stock_checked_at")
    private Instant stockCheckedAt;

    /** Comma-separated ids of the articles with negative stock that were checked. */
    @Column(name = "stock_checked_articles", columnDefinition = "text")
    private String stockCheckedArticles;

    @Column(name = "purchase_order_id")
    private UUID purchaseOrderId;

    @Column(name = "prepared_at")
    private Instant preparedAt;

    @Column(name = "prepared_by")
    private String preparedBy;

    @Column(name = "reviewed_by")
    private String reviewedBy;

    @Column(name = "sent_by")
    private String sentBy;

    @Column(name = "sent_at")
    private Instant sentAt;

    @Column(name = "opened_by")
    private String openedBy;

    @Column(name = "opened_at")
    private Instant openedAt;

    @Column(name = "note", length = 500)
    private String note;

    @Builder.Default
    @OneToMany(mappedBy = "proposal", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("sortOrder ASC")
    private List<OrderProposalLine> lines = new ArrayList<>();

    /** Sent, dismissed or in a status of a newer version: no longer worked on here. */
    public boolean isClosed() {
        return closed(status);
    }

    /**
     * Whether nobody but {@code automatic} has touched the proposal: prepared by it and never reviewed
     * (an edit of the lines also reviews it). Reads no lines, so it works on a detached proposal.
     */
    public boolean untouched(String automatic) {
        return "PREPARED".equals(status) && automatic.equals(preparedBy) && reviewedBy == null;
    }

    /** Sent, dismissed or a status of a newer version. */
    public static boolean closed(String status) {
        return "SENT".equals(status) || "DISMISSED".equals(status) || newer(status);
    }

    /** A status this version does not know, written by a newer one. */
    public static boolean newer(String status) {
        return status != null && !KNOWN.contains(status);
    }

    /** Deterministic id per (supplier, location, delivery day). */
    public static UUID idFor(UUID supplierId, UUID locationId, LocalDate deliveryDate) {
        return UUID.nameUUIDFromBytes(("order-proposal|" + supplierId + "|" + locationId + "|" + deliveryDate)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Deterministic id of the purchase order sent from the proposal. */
    public static UUID purchaseOrderIdFor(UUID proposalId) {
        return UUID.nameUUIDFromBytes(("order-proposal-order|" + proposalId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
