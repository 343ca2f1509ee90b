/*
 * Request carrying a new line quantity, which must be non-null and greater than zero.
 */
package bg.market.purchase.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;

public record UpdateLineQuantityRequest(
        @NotNull @Positive BigDecimal quantity
) {
}
