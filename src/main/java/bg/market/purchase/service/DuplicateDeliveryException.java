/*
 * Runtime refusal that carries the matched delivery, so callers can show it. The match is
 * transient and is skipped if the exception is serialized.
 */
package bg.market.purchase.service;

/**
 * Отказ поради вече въведена доставка; носи намереното съвпадение.
 */
public class DuplicateDeliveryException extends RuntimeException {

    private final transient DuplicateDelivery.Match existing;

    public DuplicateDeliveryException(String message, DuplicateDelivery.Match existing) {
        super(message);
        this.existing = existing;
    }

    public DuplicateDelivery.Match existing() {
        return existing;
    }
}
