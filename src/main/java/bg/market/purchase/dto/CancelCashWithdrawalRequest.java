package bg.market.purchase.dto;

import java.util.UUID;

/**
 * Заявка за отмяна на касово тегление: {@code registerId} (по избор) е касата, а {@code check} е флаг на
 * заявката. По подразбиране false.
 */
public record CancelCashWithdrawalRequest(UUID registerId, boolean check) {}
