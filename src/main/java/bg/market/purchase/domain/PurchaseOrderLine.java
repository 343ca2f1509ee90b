/*
 * Maps one line of a supplier order to the purchase_order_lines table. It holds the ordered and
 * received quantity, a nullable price and article details. Its id is assigned in code, and its
 * purchaseOrder field writes the foreign key. addedAt is filled on insert and orders the parent's
 * line list.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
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
 * Един ред на PurchaseOrder: поръчаното и полученото досега количество. Идентификаторът се дава в кода.
 */
@Replicated("purchase_order_line")
@Entity
@Table(name = "purchase_order_lines")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PurchaseOrderLine {

    /**
     * Has no generator, so it must be assigned before the first save.
     */
    @Id
    private UUID id;

    /**
     * Required, lazy owning side of the link. A line added only to the order's list, without this
     * field set, cannot be inserted.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "purchase_order_id", nullable = false)
    private PurchaseOrder purchaseOrder;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "article_name")
    private String articleName;

    @Column(name = "plu_code")
    private Integer pluCode;

    @Column(name = "barcode")
    private String barcode;

    @Column(name = "unit")
    private String unit;

    /**
     * Not null, with three decimals.
     */
    @Column(name = "ordered_quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal orderedQuantity;

    /**
     * Builder-made lines start at zero received. For example, an ordered quantity of 10 with 4
     * received leaves 6 still expected.
     */
    @Column(name = "received_quantity", nullable = false, precision = 12, scale = 3)
    @Builder.Default
    private BigDecimal receivedQuantity = BigDecimal.ZERO;

    /**
     * Nullable here, unlike the price on an invoice line, so a line may be ordered without a
     * price.
     */
    @Column(name = "unit_price_excl_vat", precision = 12, scale = 2)
    private BigDecimal unitPriceExclVat;

    @Column(name = "added_at", nullable = false)
    private Instant addedAt;

    /**
     * Runs before the insert, and keeps an addedAt already set.
     */
    @PrePersist
    void onCreate() {
        if (addedAt == null) addedAt = Instant.now();
    }
}
