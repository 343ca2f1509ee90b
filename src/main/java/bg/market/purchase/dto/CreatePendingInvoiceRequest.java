package bg.market.purchase.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Заявка за нова платима фактура. {@code locationId} е опционален.
 */
public record CreatePendingInvoiceRequest(
        @NotNull UUID supplierId,
        @NotNull @Positive BigDecimal amount,
        UUID locationId
) {
    /** Без {@code locationId}. */
    public CreatePendingInvoiceRequest(UUID supplierId, BigDecimal amount) {
        // Leaves locationId null; supplierId and a positive amount remain required when the record
        // is validated.
        this(supplierId, amount, null);
    }
}
