/*
 * Request to create a cash reason. Validation requires non-blank text of at most 255 characters
 * and a non-null direction, and reports the Bulgarian messages on failure.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.CashReasonDirection;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

public record CreateCashReasonRequest(
        @NotBlank(message = "Основанието не може да е празно.")
        @Size(max = 255, message = "Основанието е до 255 знака.")
        String text,
        @NotNull(message = "Посоката (изведена/въведена сума) е задължителна.")
        CashReasonDirection direction
) {
}
