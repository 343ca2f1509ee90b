/*
 * Maps one article line of an order proposal, with the stock, order, forecast and limit figures it
 * was computed from and the recommended and ordered quantities. Each line belongs to exactly one
 * OrderProposal through the proposal field, which owns the foreign key. On the other side, the
 * proposal's lines list cascades every operation and removes orphans. idFor keys a line by
 * proposal and article, so recomputing a proposal reaches the same line for each article.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One article on an OrderProposal: the numbers it was computed from, the recommended and the ordered
 * quantity. {@code confidence}: HIGH / MEDIUM / LOW; {@code flag}: SLEEPING_EMPTY / REVIEW / null.
 */
@Replicated("order_proposal_line")
@Entity
@Table(name = "order_proposal_lines")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OrderProposalLine {

    @Id
    private UUID id;

    /**
     * This side writes proposal_id, so a line added to OrderProposal.lines must also have this
     * field set; otherwise its foreign key stays empty and the non-null column rejects the insert.
     * LAZY fetching loads the proposal only on first access, which needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "proposal_id", nullable = false)
    private OrderProposal proposal;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "article_name")
    private String articleName;

    @Column(name = "unit")
    private String unit;

    @Column(name = "group_name")
    private String groupName;

    /**
     * OrderProposal orders its lines list by this value, ascending.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Quantities use scale 3, which allows fractional units with up to nine integer digits.
     */
    @Column(name = "on_hand", precision = 12, scale = 3)
    private BigDecimal onHand;

    @Column(name = "negative_stock", nullable = false)
    private boolean negativeStock;

    @Column(name = "on_order", precision = 12, scale = 3)
    private BigDecimal onOrder;

    @Column(name = "overdue_quantity", precision = 12, scale = 3)
    private BigDecimal overdueQuantity;

    @Column(name = "min_qty", precision = 12, scale = 3)
    private BigDecimal minQty;

    @Column(name = "max_qty", precision = 12, scale = 3)
    private BigDecimal maxQty;

    @Column(name = "manual_min", precision = 12, scale = 3)
    private BigDecimal manualMin;

    @Column(name = "manual_max", precision = 12, scale = 3)
    private BigDecimal manualMax;

    @Column(name = "forecast_lead", precision = 12, scale = 3)
    private BigDecimal forecastLead;

    @Column(name = "forecast_total", precision = 12, scale = 3)
    private BigDecimal forecastTotal;

    @Column(name = "recommended", precision = 12, scale = 3)
    private BigDecimal recommended;

    @Column(name = "quantity", precision = 12, scale = 3)
    private BigDecimal quantity;

    @Column(name = "pack_size", precision = 12, scale = 3)
    private BigDecimal packSize;

    @Column(name = "pack_label")
    private String packLabel;

    /** HIGH / MEDIUM / LOW */
    @Column(name = "confidence", length = 10)
    private String confidence;

    @Column(name = "manual_floor", nullable = false)
    private boolean manualFloor;

    /** SLEEPING_EMPTY / REVIEW / null */
    @Column(name = "flag", length = 20)
    private String flag;

    @Column(name = "flag_note")
    private String flagNote;

    @Column(name = "explanation", columnDefinition = "text")
    private String explanation;

    /** The quantity was set by hand and is kept on recalculation. */
    @Column(name = "edited", nullable = false)
    private boolean edited;

    /**
     * Unlike the quantities, the price keeps two decimals.
     */
    @Column(name = "unit_price", precision = 12, scale = 2)
    private BigDecimal unitPrice;

    /** Deterministic id per (proposal, article). */
    public static UUID idFor(UUID proposalId, UUID articleId) {
        // Gives the same version 3 name UUID for the same proposal and article, so one proposal
        // holds at most one line per article under this scheme.
        return UUID.nameUUIDFromBytes(("order-proposal-line|" + proposalId + "|" + articleId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
