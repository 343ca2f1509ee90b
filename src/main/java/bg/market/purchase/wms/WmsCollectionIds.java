package bg.market.purchase.wms;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Deterministic ids for collected orders and their lines: each supplier's
 * order for a location and day has one id, and each line one id within that
 * order. Re-running the collection updates the same order instead of
 * creating a second one.
 */
public final class WmsCollectionIds {

    private WmsCollectionIds() {}

    /**
     * Name-based UUID (version 3): the same location, day and supplier always give the same id.
     * "|" separates the parts.
     */
    public static UUID orderId(UUID locationId, LocalDate date, UUID supplierId) {
        return UUID.nameUUIDFromBytes(("wms-collection|" + locationId + "|" + date + "|" + supplierId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Built from the order id, so one article gets a different line id in each order.
     */
    public static UUID lineId(UUID orderId, UUID articleId) {
        return UUID.nameUUIDFromBytes(("po-line|" + orderId + "|" + articleId).getBytes(StandardCharsets.UTF_8));
    }
}
