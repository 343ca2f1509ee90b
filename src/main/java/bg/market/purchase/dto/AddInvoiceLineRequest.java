/*
 * Request body for adding one line to a purchase invoice: the article, quantity, and unit price
 * with or without VAT, plus optional batch, expiry, producer data and acceptance-protocol fields.
 * Bean Validation requires the article and quantity, keeps the quantity and any given price
 * positive, and limits lengths and the temperature range of the protocol fields. Two shorter
 * constructors let callers leave out the protocol and the client request id.
 */
package bg.market.purchase.dto;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

public record AddInvoiceLineRequest(
        @NotNull UUID articleId,
        // Номерът на партидата е опционален.
        String batchNumber,
        @NotNull @Positive BigDecimal quantity,
        // Единична цена без ДДС или с ДДС.
        @Positive BigDecimal unitPriceExclVat,
        @Positive BigDecimal unitPriceInclVat,
        // Изрично потвърждение на промяна в цената.
        boolean confirmPriceChange,
        // Срок на годност — опционален.
        LocalDate expiryDate,
        String producerName,
        String producerLocation,
        String countryOfOrigin,
        // === Приемно-предавателен протокол (по желание). ===
        @Size(max = 100) String supplierLot,
        @DecimalMin("-99.9") @DecimalMax("99.9") BigDecimal receivedTemperature,
        Boolean packagingOk,
        Boolean labelOk,
        @Size(max = 255) String accompanyingDocument,
        @Size(max = 500) String controlNote,
        @Size(max = 255) String acceptedBy,
        // UUID на заявката от клиента; null, когато клиентът не го подава.
        UUID clientRequestId) {

    /**
     * Конструктор без приемно-предавателния протокол и без clientRequestId.
     */
    public AddInvoiceLineRequest(
            UUID articleId,
            String batchNumber,
            BigDecimal quantity,
            BigDecimal unitPriceExclVat,
            BigDecimal unitPriceInclVat,
            boolean confirmPriceChange,
            LocalDate expiryDate,
            String producerName,
            String producerLocation,
            String countryOfOrigin) {
        // Delegates to the 17-argument protocol constructor with all seven protocol fields set to
        // null; that constructor in turn sets clientRequestId to null.
        this(articleId, batchNumber, quantity, unitPriceExclVat, unitPriceInclVat,
                confirmPriceChange, expiryDate, producerName, producerLocation, countryOfOrigin,
                null, null, null, null, null, null, null);
    }

    /**
     * Конструктор с приемно-предавателния протокол, без clientRequestId.
     */
    public AddInvoiceLineRequest(
            UUID articleId,
            String batchNumber,
            BigDecimal quantity,
            BigDecimal unitPriceExclVat,
            BigDecimal unitPriceInclVat,
            boolean confirmPriceChange,
            LocalDate expiryDate,
            String producerName,
            String producerLocation,
            String countryOfOrigin,
            String supplierLot,
            BigDecimal receivedTemperature,
            Boolean packagingOk,
            Boolean labelOk,
            String accompanyingDocument,
            String controlNote,
            String acceptedBy) {
        // Appends null as clientRequestId and calls the canonical 18-component constructor. The
        // constraints sit on the record components, so values built here are checked the same way
        // when the record is validated.
        this(articleId, batchNumber, quantity, unitPriceExclVat, unitPriceInclVat,
                confirmPriceChange, expiryDate, producerName, producerLocation, countryOfOrigin,
                supplierLot, receivedTemperature, packagingOk, labelOk,
                accompanyingDocument, controlNote, acceptedBy, null);
    }
}
