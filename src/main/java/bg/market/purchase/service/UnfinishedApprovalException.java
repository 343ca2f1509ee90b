package bg.market.purchase.service;

/**
 * Одобрение, което не е могло да бъде завършено; {@link #retry()} носи
 * флага, подаден при създаването.
 */
public class UnfinishedApprovalException extends StaleDraftException {

    private final boolean retry;

    /**
     * This constructor always sets retry to false.
     */
    public UnfinishedApprovalException(String message) {
        super(message);
        this.retry = false;
    }

    /**
     * Here the caller decides whether the approval can be retried.
     */
    public UnfinishedApprovalException(String message, Throwable cause, boolean retry) {
        super(message, cause);
        this.retry = retry;
    }

    public boolean retry() {
        return retry;
    }
}
