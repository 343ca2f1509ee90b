/*
 * Request and response records for returning goods to a supplier. Lines are validated one by one
 * through `@Valid`, and responses carry totals both excluding and including VAT.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.SupplierReturnStatus;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Supplier-return API shapes. */
public final class SupplierReturnDtos {

    /**
     * The private constructor keeps this holder uninstantiable, so only its nested records are
     * used.
     */
    private SupplierReturnDtos() {
    }

    /**
     * `supplierId` is required and `purchaseInvoiceId` is optional. `reason` is capped at 255
     * characters and `note` at 500. At least one line must be present.
     */
    public record CreateRequest(
            @NotNull UUID supplierId,
            UUID purchaseInvoiceId,
            @Size(max = 255) String reason,
            @Size(max = 500) String note,
            @NotEmpty List<@Valid LineRequest> lines) {
    }

    /**
     * `batchId` and `unitPriceExclVat` may be null. `quantity` must be greater than zero. Each
     * line has its own optional reason of up to 255 characters.
     */
    public record LineRequest(
            @NotNull UUID articleId,
            UUID batchId,
            @NotNull @Positive BigDecimal quantity,
            BigDecimal unitPriceExclVat,
            @Size(max = 255) String reason) {
    }

    /**
     * Holds `creditAmount` beside both totals, and has separate audit pairs for creation and
     * confirmation.
     */
    public record Response(
            UUID id,
            String protocolNumber,
            UUID supplierId,
            String supplierName,
            String supplierEik,
            UUID purchaseInvoiceId,
            String invoiceNumber,
            SupplierReturnStatus status,
            String statusLabel,
            String reason,
            String note,
            BigDecimal totalExclVat,
            BigDecimal totalInclVat,
            BigDecimal creditAmount,
            String createdBy,
            Instant createdAt,
            String confirmedBy,
            Instant confirmedAt,
            List<LineResponse> lines) {
    }

    /**
     * Each line carries its `vatPercent` together with totals excluding and including VAT.
     */
    public record LineResponse(
            UUID id,
            UUID articleId,
            String articleName,
            UUID batchId,
            String batchNumber,
            BigDecimal quantity,
            BigDecimal unitPriceExclVat,
            BigDecimal vatPercent,
            BigDecimal lineTotalExclVat,
            BigDecimal lineTotalInclVat,
            String reason) {
    }
}
