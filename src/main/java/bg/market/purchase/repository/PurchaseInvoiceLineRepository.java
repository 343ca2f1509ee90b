/*
 * Queries purchase invoice lines, most of them fetching the parent PurchaseInvoice in the same
 * select so callers can read invoice fields without further loads. Lookups run by client request
 * id, article, supplier or inventory batch, and two of them return only lines of RESOLVED
 * invoices. The resolved-in-period query uses the delivery date when it is set and otherwise the
 * resolution instant, so callers pass both a date range and a matching instant range. Small
 * projections carry article id-name pairs and the latest supplier per article.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.PurchaseInvoiceLine;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PurchaseInvoiceLineRepository extends JpaRepository<PurchaseInvoiceLine, UUID> {

    /** Редът по клиентския идентификатор на заявката, заедно с фактурата му. */
    @Query("select l from PurchaseInvoiceLine l join fetch l.purchaseInvoice"
            + " where l.clientRequestId = :id")
    Optional<PurchaseInvoiceLine> findByClientRequestId(@Param("id") UUID clientRequestId);

    // историята на покупките на стоката, най-новите първо
    @Query(value = "select l from PurchaseInvoiceLine l join fetch l.purchaseInvoice"
            + " where l.articleId = :articleId order by l.addedAt desc",
            countQuery = "select count(l) from PurchaseInvoiceLine l where l.articleId = :articleId")
    Page<PurchaseInvoiceLine> findByArticleIdOrderByAddedAtDesc(
            @Param("articleId") UUID articleId, Pageable pageable);

    // стоките, купувани от този доставчик
    @Query("select distinct l.articleId as articleId, l.articleName as articleName"
            + " from PurchaseInvoiceLine l where l.purchaseInvoice.supplierId = :supplierId"
            + " order by l.articleName asc")
    List<ArticleSummary> findDistinctArticlesBySupplierId(@Param("supplierId") UUID supplierId);

    // доставчиците на артикулите с една заявка, най-скорошните първо за всеки артикул
    @Query("select l.articleId as articleId, i.supplierId as supplierId"
            + " from PurchaseInvoiceLine l join l.purchaseInvoice i"
            + " where l.articleId in :articleIds and i.supplierId is not null"
            + " order by l.articleId, i.invoiceDate desc, i.id desc")
    List<ArticleSupplier> findLastSuppliers(@Param("articleIds") Collection<UUID> articleIds);

    /** Артикул с доставчик. Първият ред за артикул е най-скорошният (дата, после id). */
    interface ArticleSupplier {
        /**
         * Rows come grouped by article with the newest invoice first, so keeping the first row per
         * articleId gives the last supplier: invoices dated 1 March and 5 March yield the 5 March
         * supplier, and a tie on date goes to the higher invoice id.
         */
        UUID getArticleId();
        /**
         * Never null here, because the query skips invoices that have no supplier.
         */
        UUID getSupplierId();
    }

    // приключените редове за стоката, най-новите първо
    @Query("select l from PurchaseInvoiceLine l join fetch l.purchaseInvoice i"
            + " where l.articleId = :articleId"
            + " and i.status = bg.market.purchase.domain.PurchaseInvoiceStatus.RESOLVED"
            + " order by i.resolvedAt desc, l.addedAt desc")
    List<PurchaseInvoiceLine> findResolvedByArticleId(@Param("articleId") UUID articleId);

    // редовете, свързани с дадените партиди в наличност
    @Query("select l from PurchaseInvoiceLine l join fetch l.purchaseInvoice"
            + " where l.inventoryBatchId in :batchIds")
    List<PurchaseInvoiceLine> findByInventoryBatchIds(@Param("batchIds") Collection<UUID> batchIds);

    // приключените редове, доставени в периода; без дата на доставка се гледа моментът на приключване
    @Query("select l from PurchaseInvoiceLine l join fetch l.purchaseInvoice i"
            + " where i.status = bg.market.purchase.domain.PurchaseInvoiceStatus.RESOLVED"
            + " and ((i.deliveryDate is not null and i.deliveryDate >= :fromDate and i.deliveryDate <= :toDate)"
            + " or (i.deliveryDate is null and i.resolvedAt >= :fromInstant and i.resolvedAt < :toInstant))"
            + " order by i.resolvedAt asc, l.addedAt asc")
    List<PurchaseInvoiceLine> findResolvedDeliveredBetween(
            @Param("fromDate") LocalDate fromDate, @Param("toDate") LocalDate toDate,
            @Param("fromInstant") Instant fromInstant,
            @Param("toInstant") Instant toInstant);

    /**
     * Filled by findDistinctArticlesBySupplierId; distinct applies to the id-name pair, so an
     * article recorded under two names appears twice.
     */
    interface ArticleSummary {
        UUID getArticleId();
        String getArticleName();
    }
}
