/*
 * Keeps one delivery schedule per supplier and runs read-only projections over purchase invoices,
 * their lines and linked purchase orders, each limited by a caller-given start time. Spring Data
 * maps each selected alias onto the projection getter with the same name, so an alias and its
 * getter must be renamed together. findBySupplierId expects at most one schedule per supplier;
 * more than one match makes the query fail.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.SupplierDeliverySchedule;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SupplierDeliveryScheduleRepository extends JpaRepository<SupplierDeliverySchedule, UUID> {

  Optional<SupplierDeliverySchedule> findBySupplierId(UUID supplierId);

  interface DeliveryDocument {
    UUID getSupplierId();
    UUID getLocationId();
    LocalDate getDeliveryDate();
    LocalDate getInvoiceDate();
    Instant getCreatedAt();
  }

  /**
   * Returns only invoices created at or after since that have at least one line, so invoices with
   * no lines never appear.
   */
  @Query("""
      select i.supplierId as supplierId, i.locationId as locationId,
             i.deliveryDate as deliveryDate, i.invoiceDate as invoiceDate,
             i.createdAt as createdAt
      from PurchaseInvoice i
      where i.createdAt >= :since
        and exists (select l.id from PurchaseInvoiceLine l where l.purchaseInvoice = i)""")
  List<DeliveryDocument> deliveryDocumentsSince(@Param("since") Instant since);

  interface BookedDocument extends DeliveryDocument {
    Instant getBookedAt();
    UUID getPurchaseOrderId();
    LocalDate getOrderExpectedDate();
    Instant getOrderSentAt();
    Boolean getOrderPlanned();
  }

  /**
   * Booking time is resolvedAt, or createdAt when that is null, and the since filter uses the same
   * fallback; only RESOLVED invoices with lines are returned. The left join keeps invoices with no
   * purchase order, and their order fields come back null. orderPlanned is then false, because no
   * proposal can match a null order id. orderSentAt falls back to the order's createdAt.
   */
  @Query("""
      select i.supplierId as supplierId, i.locationId as locationId,
             i.deliveryDate as deliveryDate, i.invoiceDate as invoiceDate,
             i.createdAt as createdAt,
             coalesce(i.resolvedAt, i.createdAt) as bookedAt,
             i.purchaseOrderId as purchaseOrderId,
             o.expectedDate as orderExpectedDate,
             coalesce(o.sentAt, o.createdAt) as orderSentAt,
             case when exists (select p.id from OrderProposal p where p.purchaseOrderId = o.id)
                  then true else false end as orderPlanned
      from PurchaseInvoice i
      left join PurchaseOrder o on o.id = i.purchaseOrderId
      where i.status = bg.market.purchase.domain.PurchaseInvoiceStatus.RESOLVED
        and coalesce(i.resolvedAt, i.createdAt) >= :since
        and exists (select l.id from PurchaseInvoiceLine l where l.purchaseInvoice = i)""")
  List<BookedDocument> bookedDocumentsSince(@Param("since") Instant since);

  interface SupplierArticleStat {
    UUID getSupplierId();
    UUID getArticleId();
    Long getDeliveries();
    Instant getLastAt();
  }

  /**
   * Counts distinct invoices, not lines, so an invoice with two lines of the same article adds one
   * delivery; lastAt is the newest invoice creation time in each supplier and article group.
   */
  @Query("""
      select i.supplierId as supplierId, l.articleId as articleId,
             count(distinct i.id) as deliveries, max(i.createdAt) as lastAt
      from PurchaseInvoiceLine l join l.purchaseInvoice i
      where i.createdAt >= :since
      group by i.supplierId, l.articleId""")
  List<SupplierArticleStat> supplierArticleStats(@Param("since") Instant since);
}
