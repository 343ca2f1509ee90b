/*
 * Records one manual cash-out from the till with its CashWithdrawalCategory and the optional links
 * that category uses: a supplier and purchase invoice for a delivery payment, or an employee for
 * pay. The supplier name and EIK and the employee name are stored beside their ids. performedAt is
 * stamped on the first insert when null and is never updated. cancelledAt stays null until a
 * cancellation.
 */
package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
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
 * Служебно изведена сума от касата: плащане на доставка, заплата, бонус или друго.
 * Плащането на доставка може да се анулира ({@code cancelledAt}).
 */
@Entity
@Table(name = "cash_withdrawals")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CashWithdrawal {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    @Enumerated(EnumType.STRING)
    @Column(name = "category", nullable = false, length = 30)
    private CashWithdrawalCategory category;

    @Column(name = "reason")
    private String reason;

    @Column(name = "supplier_id")
    private UUID supplierId;

    @Column(name = "supplier_name")
    private String supplierName;

    @Column(name = "supplier_eik")
    private String supplierEik;

    @Column(name = "purchase_invoice_id")
    private UUID purchaseInvoiceId;

    @Column(name = "employee_id")
    private UUID employeeId;

    @Column(name = "employee_name")
    private String employeeName;

    @Column(name = "register_id")
    private UUID registerId;

    /** The client's id of the request; a retried request finds the withdrawal by it. */
    @Column(name = "client_request_id", unique = true)
    private UUID clientRequestId;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "performed_at", nullable = false, updatable = false)
    private Instant performedAt;

    /**
     * requestedBy, approvedBy and performedBy are separate columns, so the person who asked for
     * the cash, the one who allowed it and the one who took it out can each be recorded.
     */
    @Column(name = "requested_by")
    private String requestedBy;

    @Column(name = "approved_by")
    private String approvedBy;

    @Column(name = "cancelled_at")
    private Instant cancelledAt;

    @Column(name = "cancelled_by")
    private String cancelledBy;

    @PrePersist
    void onCreate() {
        if (performedAt == null) {
            performedAt = Instant.now();
        }
    }
}
