package bg.market.purchase.service;

/**
 * Thrown when a purchase order is no longer a draft and so can't be edited.
 */
public class PurchaseOrderNotDraftException extends IllegalStateException {

    /**
     * Because it extends IllegalStateException, handlers for that type also catch this one.
     */
    public PurchaseOrderNotDraftException(String message) {
        super(message);
    }
}
