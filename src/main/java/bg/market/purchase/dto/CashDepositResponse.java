package bg.market.purchase.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Отговор за едно касово въвеждане на сума.
 */
public record CashDepositResponse(
        UUID id,
        BigDecimal amount,
        String reason,
        String performedBy,
        Instant performedAt
) {}
