package bg.market.purchase.service;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Очакваната наличност в чекмеджето на дадена каса.
 */
public interface DrawerCash {

    /**
     * DeliveryCashService treats null as no cash and any exception as an unknown balance.
     */
    BigDecimal expected(UUID registerId);
}
