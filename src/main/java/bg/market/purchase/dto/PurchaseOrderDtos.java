/*
 * Request and response records for the purchase-order API. Create and update requests carry a
 * non-empty list of order lines, and `@Valid` on each element makes every line's own constraints
 * checked. Responses return the order with its audit fields and totals, and each line with
 * ordered, received and outstanding quantities. The Jakarta constraints take effect only where a
 * caller runs Bean Validation, for example on a `@Valid` controller parameter.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.PurchaseOrderStatus;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** Purchase-order API shapes. */
public final class PurchaseOrderDtos {

    /**
     * The private constructor stops this holder from being instantiated, so only its nested
     * records are used.
     */
    private PurchaseOrderDtos() {
    }

    /**
     * A create request needs a supplier and at least one line. `expectedDate` may be null, and
     * `note` may be null or up to 500 characters.
     */
    public record CreateRequest(
            @NotNull UUID supplierId,
            LocalDate expectedDate,
            @Size(max = 500) String note,
            @NotEmpty List<@Valid LineRequest> lines) {
    }

    /**
     * `quantity` must be non-null and strictly above zero, so 0 and -1 both fail.
     * `unitPriceExclVat` has no constraint and may be null.
     */
    public record LineRequest(
            @NotNull UUID articleId,
            @NotNull @Positive BigDecimal quantity,
            BigDecimal unitPriceExclVat) {
    }

    /**
     * Applies the same line rules as a create request but has no supplier field, so the supplier
     * cannot be changed through this request.
     */
    public record UpdateLinesRequest(
            @NotEmpty List<@Valid LineRequest> lines, LocalDate expectedDate,
            @Size(max = 500) String note) {
    }

    /**
     * Carries the status twice, as the enum and as a display label. `lineCount` and
     * `linesFullyReceived` are primitive ints, so they are never null and default to 0.
     */
    public record Response(
            UUID id,
            String orderNumber,
            UUID supplierId,
            String supplierName,
            String supplierEik,
            PurchaseOrderStatus status,
            String statusLabel,
            LocalDate expectedDate,
            String note,
            String createdBy,
            Instant createdAt,
            String sentBy,
            Instant sentAt,
            String closedBy,
            Instant closedAt,
            BigDecimal totalExclVat,
            int lineCount,
            int linesFullyReceived,
            List<LineResponse> lines,
            /** The location the order's stock is received to. */
            UUID locationId) {
    }

    /**
     * `pluCode` is a boxed Integer and may be null. The three quantity fields are filled by
     * whoever builds the response.
     */
    public record LineResponse(
            UUID id,
            UUID articleId,
            String articleName,
            Integer pluCode,
            String barcode,
            String unit,
            BigDecimal orderedQuantity,
            BigDecimal receivedQuantity,
            BigDecimal outstandingQuantity,
            BigDecimal unitPriceExclVat,
            BigDecimal lineTotalExclVat) {
    }

    /** Links an existing order to a delivery. */
    public record LinkRequest(
            @NotNull UUID purchaseOrderId) {
    }

    /** One delivery-vs-order comparison row. */
    public record ComparisonLine(
            UUID articleId,
            String articleName,
            BigDecimal orderedQuantity,
            BigDecimal previouslyReceived,
            BigDecimal onThisDelivery,
            BigDecimal outstandingAfter,
            String status) {
    }
}
