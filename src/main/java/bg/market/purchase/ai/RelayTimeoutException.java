package bg.market.purchase.ai;

import bg.market.ai.AiException;

/**
 * Тайм-аут при заявка към релето, като отделен подклас на {@link AiException}.
 */
public class RelayTimeoutException extends AiException {

    public RelayTimeoutException(String message, Throwable cause) {
        // Always retryable; only the message and cause vary.
        super(message, true /* retryable */, cause);
    }
}
