package bg.market.purchase.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Rename or toggle one cash-transaction reason.
 */
public record UpdateCashReasonRequest(

        @NotBlank(message = "Основанието не може да е празно.")
        @Size(max = 255, message = "Основанието е до 255 знака.")
        String text,

        boolean active
) {
}
