/*
 * Request body holding one invoice number, which must not be blank.
 */
package bg.market.purchase.dto;

import jakarta.validation.constraints.NotBlank;

public record SetInvoiceNumberRequest(@NotBlank String invoiceNumber) {
}
