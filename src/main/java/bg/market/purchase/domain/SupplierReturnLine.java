/*
 * JPA entity for one returned article line, tied to its parent supplier return through a required
 * lazy many-to-one link, and recording quantity, price excluding VAT, VAT percent and optional
 * batch and reason; its persist callback stamps the creation time.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One line on a SupplierReturn, with the unit price, VAT rate and return reason.
 */
@Replicated("supplier_return_line")
@Entity
@Table(name = "supplier_return_lines")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class SupplierReturnLine {

    @Id @GeneratedValue
    private UUID id;

    /**
     * The link and its join column are both non-null, so a line must be attached to a return
     * before it is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "supplier_return_id", nullable = false)
    private SupplierReturn supplierReturn;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "article_name")
    private String articleName;

    @Column(name = "batch_id")
    private UUID batchId;

    @Column(name = "batch_number", length = 100)
    private String batchNumber;

    /**
     * Precision 12 with scale 3 allows up to nine integer digits and three decimals, for example
     * 2.500.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    @Column(name = "unit_price_excl_vat", nullable = false, precision = 12, scale = 2)
    private BigDecimal unitPriceExclVat;

    @Column(name = "vat_percent", nullable = false, precision = 5, scale = 2)
    private BigDecimal vatPercent;

    @Column(name = "reason")
    private String reason;

    @Column(name = "added_at", nullable = false)
    private Instant addedAt;

    @PrePersist
    void onCreate() {
        // Runs before the first insert; a time already set, for example through the builder, is
        // kept.
        if (addedAt == null) addedAt = Instant.now();
    }
}
