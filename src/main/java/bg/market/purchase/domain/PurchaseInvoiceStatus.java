package bg.market.purchase.domain;

/** Състояние на приходния документ: отворен (PENDING) или приключен и заведен на склад (RESOLVED). */
public enum PurchaseInvoiceStatus {
    PENDING,
    RESOLVED
}
