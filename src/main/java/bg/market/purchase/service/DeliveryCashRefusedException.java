package bg.market.purchase.service;

/**
 * Отказ да се плати или отмени плащане на доставка от касата; {@link #code()}
 * казва причината (CASH_UNKNOWN, NOT_ENOUGH_CASH, DUPLICATE_DELIVERY, NOT_CANCELLABLE).
 */
public class DeliveryCashRefusedException extends RuntimeException {

    private final String code;

    public DeliveryCashRefusedException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
