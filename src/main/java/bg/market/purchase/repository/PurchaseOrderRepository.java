/*
 * Reads purchase orders and the documents received against them. Order finders filter by supplier,
 * status and expected date, and findPlannedOpen keeps only orders that some OrderProposal points
 * to. countModuleOrders counts the proposals themselves for one supplier, location and day. The
 * ReceivedDocument queries pair each RESOLVED invoice with its order's expected date, using
 * resolvedAt, or createdAt when resolvedAt is null, as the booking moment.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.PurchaseOrder;
import bg.market.purchase.domain.PurchaseOrderStatus;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PurchaseOrderRepository extends JpaRepository<PurchaseOrder, UUID> {

    /**
     * True when any existing order already carries this order number.
     */
    boolean existsByOrderNumber(String orderNumber);

    // поръчките на доставчика с даден статус, създадени от предложение на модула
    @Query("select o from PurchaseOrder o where o.supplierId = :supplierId"
            + " and o.status in :statuses"
            + " and exists (select p.id from OrderProposal p where p.purchaseOrderId = o.id)")
    List<PurchaseOrder> findPlannedOpen(@Param("supplierId") UUID supplierId,
                                        @Param("statuses") Collection<PurchaseOrderStatus> statuses);

    // колко предложения на модула има доставчикът за деня в обекта
    @Query("select count(p) from OrderProposal p where p.supplierId = :supplierId"
            + " and p.locationId = :locationId and p.deliveryDate = :day"
            + " and p.status in :statuses")
    long countModuleOrders(@Param("supplierId") UUID supplierId,
                           @Param("locationId") UUID locationId,
                           @Param("day") LocalDate day,
                           @Param("statuses") Collection<String> statuses);

    // поръчките на доставчика за датата, без дадения статус
    List<PurchaseOrder> findBySupplierIdAndExpectedDateAndStatusNot(
            UUID supplierId, LocalDate expectedDate, PurchaseOrderStatus status);

    // приключените приходни документи срещу дадените поръчки
    @Query("select i.purchaseOrderId as purchaseOrderId, i.locationId as locationId,"
            + " i.deliveryDate as deliveryDate, i.invoiceDate as invoiceDate,"
            + " coalesce(i.resolvedAt, i.createdAt) as bookedAt, o.expectedDate as orderDay"
            + " from PurchaseInvoice i left join PurchaseOrder o on o.id = i.purchaseOrderId"
            + " where i.status = bg.market.purchase.domain.PurchaseInvoiceStatus.RESOLVED"
            + " and i.purchaseOrderId in :orderIds")
    List<ReceivedDocument> receivedAgainst(@Param("orderIds") Collection<UUID> orderIds);

    /**
     * Same projection as receivedAgainst, but for one supplier from a given moment on: an invoice
     * with a null resolvedAt and a createdAt after since still counts, because the cutoff is
     * checked against the same coalesced booking value.
     */
    @Query("select i.purchaseOrderId as purchaseOrderId, i.locationId as locationId,"
            + " i.deliveryDate as deliveryDate, i.invoiceDate as invoiceDate,"
            + " coalesce(i.resolvedAt, i.createdAt) as bookedAt, o.expectedDate as orderDay"
            + " from PurchaseInvoice i left join PurchaseOrder o on o.id = i.purchaseOrderId"
            + " where i.status = bg.market.purchase.domain.PurchaseInvoiceStatus.RESOLVED"
            + " and i.supplierId = :supplierId and i.purchaseOrderId is not null"
            + " and coalesce(i.resolvedAt, i.createdAt) >= :since")
    List<ReceivedDocument> receivedFrom(@Param("supplierId") UUID supplierId,
                                        @Param("since") Instant since);

    /** Приходен документ срещу поръчка, с очакваната дата на поръчката. */
    interface ReceivedDocument {
        UUID getPurchaseOrderId();
        UUID getLocationId();
        LocalDate getDeliveryDate();
        LocalDate getInvoiceDate();
        /**
         * resolvedAt when present, otherwise createdAt.
         */
        Instant getBookedAt();
        /**
         * The order's expectedDate, read through a left join, so it is null when no order with
         * that id exists.
         */
        LocalDate getOrderDay();
    }

    /**
     * Returns every order, newest created first, with no paging.
     */
    List<PurchaseOrder> findAllByOrderByCreatedAtDesc();

    List<PurchaseOrder> findByStatusInOrderByCreatedAtDesc(Collection<PurchaseOrderStatus> statuses);

    /**
     * The statuses collection acts as an IN list alongside the supplier match.
     */
    List<PurchaseOrder> findBySupplierIdAndStatusInOrderByCreatedAtDesc(UUID supplierId, Collection<PurchaseOrderStatus> statuses);
}
