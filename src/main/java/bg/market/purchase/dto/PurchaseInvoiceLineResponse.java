package bg.market.purchase.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/**
 * packagingOk and labelOk are boxed Booleans, so each can be null as well as true or false.
 * priceChanged is primitive and always holds one of the two values. receivedTemperature,
 * previousPurchasePrice and expiryDate may be null too.
 */
public record PurchaseInvoiceLineResponse(
        UUID id,
        UUID articleId,
        String articleName,
        String batchNumber,
        BigDecimal quantity,
        BigDecimal unitPriceExclVat,
        BigDecimal unitPriceInclVat,
        BigDecimal vatPercent,
        BigDecimal lineTotalExclVat,
        BigDecimal lineTotalInclVat,
        /** True when this unit price differs from the article's previous purchase price. */
        boolean priceChanged,
        BigDecimal previousPurchasePrice,
        LocalDate expiryDate,
        /** The inventory batch this line produced, if any. */
        UUID inventoryBatchId,
        /** When this line entered the invoice. */
        Instant addedAt,
        // Acceptance data: supplier lot, control fields, acceptor.
        String supplierLot,
        BigDecimal receivedTemperature,
        Boolean packagingOk, Boolean labelOk,
        String accompanyingDocument, String controlNote,
        String acceptedBy,
        Instant acceptedAt,
        // Producer data: name, place and country.
        String producerName,
        String producerLocation,
        String countryOfOrigin,
        /** The client request id of this line, if any. */
        UUID clientRequestId) {

    /** Without a client request id. */
    public PurchaseInvoiceLineResponse(UUID id, UUID articleId, String articleName, String batchNumber,
                                       BigDecimal quantity, BigDecimal unitPriceExclVat, BigDecimal unitPriceInclVat,
                                       BigDecimal vatPercent, BigDecimal lineTotalExclVat, BigDecimal lineTotalInclVat,
                                       boolean priceChanged, BigDecimal previousPurchasePrice, LocalDate expiryDate,
                                       UUID inventoryBatchId, Instant addedAt,
                                       String supplierLot, BigDecimal receivedTemperature,
                                       Boolean packagingOk, Boolean labelOk,
                                       String accompanyingDocument, String controlNote,
                                       String acceptedBy, Instant acceptedAt,
                                       String producerName, String producerLocation, String countryOfOrigin) {
        // clientRequestId is set to null, and every other value keeps its canonical position.
        this(id, articleId, articleName, batchNumber, quantity, unitPriceExclVat, unitPriceInclVat, vatPercent,
                lineTotalExclVat, lineTotalInclVat, priceChanged, previousPurchasePrice, expiryDate, inventoryBatchId,
                addedAt, supplierLot, receivedTemperature, packagingOk, labelOk, accompanyingDocument, controlNote,
                acceptedBy, acceptedAt, producerName, producerLocation, countryOfOrigin, null);
    }
}
