package bg.market.purchase.service;

/**
 * Отказ, защото черновата или документът са били променени междувременно;
 * клиентът трябва да презареди и да опита отново.
 */
public class StaleDraftException extends RuntimeException {

    public StaleDraftException(String message) {
        super(message);
    }

    public StaleDraftException(String message, Throwable cause) {
        super(message, cause);
    }
}
