package bg.market.purchase.dto;

import bg.market.purchase.domain.CashWithdrawalCategory;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Заявка за ново касово тегление. {@code requestedBy} е опционален човекочитаем текст ("кой взе парите").
 *
 * <p>{@code purchaseInvoiceId} (nullable) — фактурата, за която е тегленето.
 *
 * <p>{@code clientRequestId} (nullable) — UUID на заявката от клиента.
 */
public record CreateCashWithdrawalRequest(
        @NotNull @Positive BigDecimal amount,
        @NotNull CashWithdrawalCategory category,
        UUID supplierId,
        String reason,
        String requestedBy,
        UUID employeeId,
        UUID locationId,
        // От коя каса е тегленето.
        UUID registerId,
        UUID clientRequestId,
        UUID purchaseInvoiceId
) {
    /** Без clientRequestId/purchaseInvoiceId. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category, UUID supplierId,
                                       String reason, String requestedBy, UUID employeeId, UUID locationId,
                                       UUID registerId) {
        // Nulls both trailing ids, so the withdrawal carries no client request id and is linked to
        // no invoice.
        this(amount, category, supplierId, reason, requestedBy, employeeId, locationId, registerId, null, null);
    }

    /** Без {@code registerId} и без clientRequestId/purchaseInvoiceId. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category, UUID supplierId,
                                       String reason, String requestedBy, UUID employeeId, UUID locationId) {
        // Chains through the eight-argument constructor, which appends the two trailing nulls;
        // registerId is null here.
        this(amount, category, supplierId, reason, requestedBy, employeeId, locationId, null);
    }

    /** Без {@code requestedBy}, {@code employeeId}, {@code locationId}. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category, UUID supplierId,
                                       String reason) {
        // Leaves requestedBy, employeeId, locationId and registerId null; a positive amount and a
        // category are still required.
        this(amount, category, supplierId, reason, null, null, null, null);
    }

    /** Без {@code employeeId}. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category, UUID supplierId,
                                       String reason, String requestedBy) {
        // employeeId, locationId and registerId become null; requestedBy is kept as free text
        // only.
        this(amount, category, supplierId, reason, requestedBy, null, null, null);
    }

    /** Без {@code locationId}. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category, UUID supplierId,
                                       String reason, String requestedBy, UUID employeeId) {
        // locationId and registerId become null; the employee link is kept.
        this(amount, category, supplierId, reason, requestedBy, employeeId, null, null);
    }
}
