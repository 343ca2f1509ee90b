package bg.market.purchase.service;

import bg.market.purchase.domain.PurchaseInvoice;

/**
 * Куки, извиквани около приемането на доставка.
 */
public interface DeliveryCompletionHooks {

    /** Преди приемането на доставката. */
    void beforeComplete(PurchaseInvoice invoice);

    /** След приемането на доставката. */
    void afterComplete(PurchaseInvoice invoice);
}
