/*
 * Response shapes for a collection run: the requested date, the draft orders that were saved, and
 * the needed positions for which no last supplier was found.
 */
package bg.market.purchase.wms;

import bg.market.purchase.dto.PurchaseOrderDtos;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class WmsCollectionDtos {

    /**
     * The private constructor leaves this class as a holder for its nested records only.
     */
    private WmsCollectionDtos() {}

    public record Result(LocalDate date,
                         List<PurchaseOrderDtos.Response> orders,
                         List<Unsupplied> withoutSupplier) {
    }

    /** Needed positions with no known supplier - surfaced, never dropped. */
    public record Unsupplied(UUID articleId, BigDecimal requested, BigDecimal available, BigDecimal needed) {
    }
}
