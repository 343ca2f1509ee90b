package bg.market.purchase.wms;

/**
 * The uploaded file exceeds the configured size limit and is refused
 * without being read.
 */
public class WmsFileTooLargeException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so any handler for that type also catches it.
     */
    public WmsFileTooLargeException(String message) {
        super(message);
    }
}
