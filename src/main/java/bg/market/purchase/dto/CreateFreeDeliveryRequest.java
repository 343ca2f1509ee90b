package bg.market.purchase.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * Заявка за нова безплатна доставка. {@code locationId} е опционален.
 */
public record CreateFreeDeliveryRequest(
        @NotNull UUID supplierId,
        UUID locationId
) {
}
