package bg.market.purchase.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Заявка за въвеждане на сума в касата. {@code reason} е задължително.
 *
 * <p>{@code registerId} — в коя каса. Nullable.
 */
public record CreateCashDepositRequest(
        @NotNull @Positive(message = "Сумата трябва да е положително число.") BigDecimal amount,
        @NotBlank(message = "Основанието за въведената сума е задължително.")
        @Size(max = 255, message = "Основанието е до 255 знака.")
        String reason,
        UUID registerId
) {
    /**
     * registerId becomes null, so no register is named. This constructor checks nothing itself;
     * amount and reason are validated only when bean validation runs.
     */
    public CreateCashDepositRequest(BigDecimal amount, String reason) {
        this(amount, reason, null);
    }
}
