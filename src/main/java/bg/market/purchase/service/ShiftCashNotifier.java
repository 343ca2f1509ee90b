package bg.market.purchase.service;

import bg.market.purchase.client.SalesServiceClient;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Записва внесената или изведената сума в отворената смяна на касата
 * (sales-service), с идентификатора на внасянето или извеждането като източник.
 * Без каса няма смяна, в която да се запише.
 */
@Component
public class ShiftCashNotifier {

    private final SalesServiceClient sales;

    public ShiftCashNotifier(SalesServiceClient sales) {
        this.sales = sales;
    }

    /** {@code kind} е IN или OUT. Отказ на касата отменя и записа тук. */
    public void tell(UUID registerId, String kind, BigDecimal amount, UUID sourceId, String reason) {
        if (registerId == null) return;
        try {
            sales.recordCashMovement(new SalesServiceClient.CashMovementView(registerId, kind, amount, sourceId, reason));
        } catch (RuntimeException refused) {
            throw new IllegalStateException(
                    "Касата не записа сумата в смяната си - нищо не е записано. Провери дали смяната е отворена и опитай отново.",
                    refused);
        }
    }
}
