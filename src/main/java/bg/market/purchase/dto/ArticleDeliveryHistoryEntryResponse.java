/*
 * Read-only record for one delivery of an article. It carries the purchase invoice and supplier it
 * came on, the quantity and prices with and without VAT, batch and expiry, invoice status, and
 * links to the inventory batch, location and invoice line.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.PurchaseInvoiceStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record ArticleDeliveryHistoryEntryResponse(
        UUID purchaseInvoiceId,
        String invoiceNumber,
        String supplierName,
        LocalDate invoiceDate,
        BigDecimal quantity,
        BigDecimal unitPriceExclVat,
        BigDecimal unitPriceInclVat,
        String batchNumber,
        LocalDate expiryDate,
        Instant addedAt,
        PurchaseInvoiceStatus status,
        LocalDate deliveryDate,
        String documentType,
        UUID supplierId,
        String supplierEik,
        // Партидата и обектът на доставката.
        UUID inventoryBatchId,
        UUID locationId,
        UUID lineId,
        String supplierLot,
        String producerName,
        String countryOfOrigin,
        Instant resolvedAt,
        String documentFile) {
}
