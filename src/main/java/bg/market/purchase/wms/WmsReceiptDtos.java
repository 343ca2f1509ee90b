package bg.market.purchase.wms;

import jakarta.validation.constraints.Pattern;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class WmsReceiptDtos {

    private WmsReceiptDtos() {}

    /** The line's WMS data; only the fields sent change, a null SSCC clears it. */
    public record LineRequest(
            @Pattern(regexp = "\\d{18}", message = "SSCC е 18 цифри.") String sscc) {
    }

    public record LineView(UUID lineId, UUID articleId, String articleName, BigDecimal quantity,
                           String batchNumber, LocalDate expiryDate, String sscc) {
    }

    public record ReceiptView(UUID invoiceId, String invoiceNumber, String supplierName,
                              LocalDate deliveryDate, List<LineView> lines) {
    }

    /** One line in a box: which document brought it and what it is. */
    public record BoxLine(String sscc, UUID invoiceId, String invoiceNumber, String supplierName,
                          LineView line) {
    }
}
