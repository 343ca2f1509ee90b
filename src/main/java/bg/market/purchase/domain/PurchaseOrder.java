/*
 * Maps a supplier order and its lines to the purchase_orders table, and marks it for replication
 * under "purchase_order". The id is not generated, so the caller assigns it before saving. The
 * order number must be unique. Builder-made orders start in DRAFT. The lines are owned by the
 * order: they cascade with it, and those taken out of the list are deleted. The creation time is
 * filled on the first insert if it is missing.
 */
package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Заявка към доставчик. Идентификаторът се дава в кода (случаен или от модула за поръчки), затова не се генерира.
 */
@Replicated("purchase_order")
@Entity
@Table(name = "purchase_orders")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PurchaseOrder {

    /**
     * Has no generator, so it must be assigned before the first save.
     */
    @Id
    private UUID id;

    /**
     * Not null, unique across all orders and at most 50 characters, so a second order with the
     * same number fails on insert.
     */
    @Column(name = "order_number", nullable = false, unique = true, length = 50)
    private String orderNumber;

    @Column(name = "location_id")
    private UUID locationId;

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "supplier_name")
    private String supplierName;

    @Column(name = "supplier_eik")
    private String supplierEik;

    @Column(name = "expected_date")
    private LocalDate expectedDate;

    @Column(name = "note", length = 500)
    private String note;

    /**
     * Stored by name. The builder default makes new builder-made orders DRAFT unless a status is
     * given.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    @Builder.Default
    private PurchaseOrderStatus status = PurchaseOrderStatus.DRAFT;

    @Column(name = "created_by")
    private String createdBy;

    /**
     * Excluded from updates, so the value from the insert stays.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "sent_by")
    private String sentBy;

    @Column(name = "sent_at")
    private Instant sentAt;

    @Column(name = "closed_by")
    private String closedBy;

    @Column(name = "closed_at")
    private Instant closedAt;

    /**
     * Builder-made orders get an empty list. On load the lines are sorted by addedAt, oldest
     * first.
     */
    @OneToMany(mappedBy = "purchaseOrder", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("addedAt ASC")
    @Builder.Default
    private List<PurchaseOrderLine> lines = new ArrayList<>();

    /**
     * Runs before the insert, and keeps a creation time that was already set.
     */
    @PrePersist
    void onCreate() {
        if (createdAt == null) createdAt = Instant.now();
    }
}
