package bg.market.purchase.dto;

import bg.market.purchase.domain.CashWithdrawalCategory;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Отговор за едно касово тегление.
 *
 * <p>{@code employeeId}/{@code employeeName} — служителят, ако има такъв.
 *
 * <p>cancelledAt/cancelledBy — null за обикновен ред, non-null за отмяна.
 *
 * <p>{@code registerId} — от коя каса. Nullable.
 */
public record CashWithdrawalResponse(
        UUID id,
        BigDecimal amount,
        CashWithdrawalCategory category,
        String reason,
        UUID supplierId,
        String supplierName,
        String supplierEik,
        UUID purchaseInvoiceId,
        String performedBy,
        Instant performedAt,
        String requestedBy,
        String approvedBy,
        UUID employeeId,
        String employeeName,
        UUID registerId,
        Instant cancelledAt,
        String cancelledBy
) {
    /** Конструктор без registerId и без полетата за отмяна. */
    public CashWithdrawalResponse(
            UUID id, BigDecimal amount, CashWithdrawalCategory category, String reason,
            UUID supplierId, String supplierName, String supplierEik,
            UUID purchaseInvoiceId, String performedBy, Instant performedAt,
            String requestedBy, String approvedBy, UUID employeeId, String employeeName) {
        // Fills registerId, cancelledAt and cancelledBy with null, so a response built here always
        // reads as an ordinary, uncancelled withdrawal with no known register. Use the canonical
        // constructor whenever the row may be a cancellation, otherwise its cancellation data is
        // lost.
        this(id, amount, category, reason, supplierId, supplierName, supplierEik,
                purchaseInvoiceId, performedBy, performedAt, requestedBy, approvedBy,
                employeeId, employeeName, null, null, null);
    }
}
