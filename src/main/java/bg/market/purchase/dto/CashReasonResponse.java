/*
 * Response record for one predefined cash reason: its text, direction, active flag, and who
 * created it and when.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.CashReasonDirection;

import java.time.Instant;
import java.util.UUID;

public record CashReasonResponse(
        UUID id,
        String text,
        CashReasonDirection direction,
        boolean active,
        String createdBy,
        Instant createdAt
) {}
