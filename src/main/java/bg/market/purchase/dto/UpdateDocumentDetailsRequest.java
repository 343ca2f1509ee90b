/*
 * Corrects the details of a purchase document. No field has a constraint, so any field may be
 * null. The two shorter constructors fill the missing trailing fields with null.
 */
package bg.market.purchase.dto;

import java.time.LocalDate;

/**
 * Corrects the details of a purchase document.
 */
public record UpdateDocumentDetailsRequest(
        String invoiceNumber,
        LocalDate deliveryDate,
        String transportType,
        String registrationNumber,
        String paymentMethod,
        LocalDate invoiceDate
) {
    /** Form without an invoice date. */
    public UpdateDocumentDetailsRequest(String invoiceNumber, LocalDate deliveryDate,
                                        String transportType, String registrationNumber,
                                        String paymentMethod) {
        // Delegates to the canonical constructor with `invoiceDate` set to null.
        this(invoiceNumber, deliveryDate, transportType, registrationNumber,
                paymentMethod, null);
    }

    /** Form without payment method and invoice date. */
    public UpdateDocumentDetailsRequest(String invoiceNumber, LocalDate deliveryDate,
                                        String transportType, String registrationNumber) {
        // For example, `new UpdateDocumentDetailsRequest("A1", d, t, r)` yields null for both
        // `paymentMethod()` and `invoiceDate()`.
        this(invoiceNumber, deliveryDate, transportType, registrationNumber, null, null);
    }
}
