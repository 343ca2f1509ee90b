package bg.market.purchase.wms;

/**
 * Thrown when WMS collection would overwrite an order that is no longer a
 * draft. The collection never changes such an order: the whole run is
 * rejected and the message names the order that stood in the way. -> HTTP 409.
 */
public class WmsCollectionConflictException extends RuntimeException {
    public WmsCollectionConflictException(String message) {
        super(message);
    }
}
