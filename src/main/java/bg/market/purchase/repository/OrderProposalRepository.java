/*
 * Reads order proposals, and the purchase orders around them, for delivery planning. Derived
 * finders select proposals by location, status or supplier over delivery dates. JPQL projections
 * reach into PurchaseOrder and PurchaseOrderLine: openOrderLines reports each line of an order in
 * the given statuses together with its unreceived quantity and whether any proposal points at its
 * order. The two DeliverySlot queries return supplier-location-day triples, one set from proposals
 * and one from expected orders, in the same shape so callers can merge them.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.OrderProposal;
import bg.market.purchase.domain.PurchaseOrderStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrderProposalRepository extends JpaRepository<OrderProposal, UUID> {

    // предложенията за обекта от дадена дата нататък
    List<OrderProposal> findByLocationIdAndDeliveryDateGreaterThanEqualOrderByDeliveryDateAsc(
            UUID locationId, LocalDate from);

    // предложенията за обекта с даден статус в периода
    List<OrderProposal> findByLocationIdAndStatusAndDeliveryDateBetween(
            UUID locationId, String status, LocalDate from, LocalDate to);

    // предложенията на доставчика от дадена дата нататък
    List<OrderProposal> findBySupplierIdAndDeliveryDateGreaterThanEqual(UUID supplierId, LocalDate from);

    // най-ранният момент, в който е подготвено предложение
    @Query("select min(p.preparedAt) from OrderProposal p")
    Instant firstPreparedAt();

    /** Проекцията на отворените редове от поръчки: неполученото количество и дали поръчката
     *  е от предложение на модула.
     */
    @Query("select o.id as orderId, o.orderNumber as orderNumber,"
            + " o.supplierId as supplierId, o.locationId as locationId,"
            + " o.expectedDate as expectedDate, o.sentAt as sentAt, o.createdAt as createdAt,"
            + " l.articleId as articleId,"
            + " case when l.orderedQuantity > l.receivedQuantity"
            + "      then l.orderedQuantity - l.receivedQuantity else 0 end as outstanding,"
            + " case when exists (select p.id from OrderProposal p where p.purchaseOrderId = o.id)"
            + "      then true else false end as planned"
            + " from PurchaseOrderLine l join l.purchaseOrder o"
            + " where o.status in :statuses")
    List<OpenOrderLine> openOrderLines(@Param("statuses") Collection<PurchaseOrderStatus> statuses);

    /** Проекцията на отворен ред от поръчка. */
    interface OpenOrderLine {
        /**
         * Order fields repeat on every line row, so an order with three lines appears three times.
         */
        UUID getOrderId();
        String getOrderNumber();
        UUID getSupplierId();
        UUID getLocationId();
        LocalDate getExpectedDate();
        Instant getSentAt();
        Instant getCreatedAt();
        UUID getArticleId();
        /**
         * Ordered minus received, floored at zero: ordered 10 and received 4 gives 6, while
         * ordered 5 and received 7 gives 0 rather than -2.
         */
        BigDecimal getOutstanding();
        /**
         * True when at least one OrderProposal has this order's id; since it is an EXISTS test,
         * several linked proposals do not multiply the rows.
         */
        Boolean getPlanned();
    }

    /**
     * Returns every proposal whose delivery date falls inside the inclusive range, whatever its
     * status, so the same supplier-location-day can appear more than once.
     */
    @Query("select p.supplierId as supplierId, p.locationId as locationId,"
            + " p.deliveryDate as deliveryDay"
            + " from OrderProposal p"
            + " where p.deliveryDate between :from and :to")
    List<DeliverySlot> moduleDeliveries(@Param("from") LocalDate from, @Param("to") LocalDate to);

    /**
     * Returns orders in the given statuses, shaped like moduleDeliveries; the range is inclusive
     * at both ends, and orders without an expected date drop out.
     */
    @Query("select o.supplierId as supplierId, o.locationId as locationId,"
            + " o.expectedDate as deliveryDay"
            + " from PurchaseOrder o"
            + " where o.status in :statuses"
            + " and o.expectedDate between :from and :to")
    List<DeliverySlot> ordersExpected(@Param("statuses") Collection<PurchaseOrderStatus> statuses,
                                      @Param("from") LocalDate from, @Param("to") LocalDate to);

    /**
     * The aliases in both queries must match these getter names (supplierId, locationId,
     * deliveryDay) for Spring to fill the projection.
     */
    interface DeliverySlot {
        UUID getSupplierId();
        UUID getLocationId();
        LocalDate getDeliveryDay();
    }
}
