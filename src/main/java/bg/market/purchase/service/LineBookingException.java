package bg.market.purchase.service;

import java.util.UUID;

/**
 * Складът отказа да заприходи един ред от доставката; съобщението назовава
 * артикула и причината, която складът даде.
 */
public class LineBookingException extends IllegalStateException {

    private final UUID lineId;

    public LineBookingException(UUID lineId, String articleName, String reason, Throwable cause) {
        super("Складът не прие ред „" + articleName + "“: " + reason, cause);
        this.lineId = lineId;
    }

    public UUID lineId() {
        return lineId;
    }
}
