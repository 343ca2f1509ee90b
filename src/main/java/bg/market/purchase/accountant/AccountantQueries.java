/*
 * Three JPQL queries feed the accountant read, each ordered ascending by the time it filters on.
 * They select resolved invoices whose resolution time, falling back to creation time, lies in a
 * half-open window; pending invoices created before a cutoff; and confirmed supplier returns in a
 * half-open window.
 */
package bg.market.purchase.accountant;

import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.SupplierReturn;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Extends the bare Spring Data Repository marker, so only these declared queries are available,
 * with no inherited CRUD methods.
 */
public interface AccountantQueries extends Repository<PurchaseInvoice, UUID> {

    /** Финализираните фактури в периода, по дата на приключване (или на създаване). */
    @Query("select p from PurchaseInvoice p where p.status = bg.market.purchase.domain.PurchaseInvoiceStatus.RESOLVED "
            + "and coalesce(p.resolvedAt, p.createdAt) >= :from and coalesce(p.resolvedAt, p.createdAt) < :to "
            + "order by coalesce(p.resolvedAt, p.createdAt) asc")
    List<PurchaseInvoice> finishedBetween(@Param("from") Instant from, @Param("to") Instant to);

    /** Фактурите, които още не са осчетоводени, но са създадени преди края на периода. */
    @Query("select p from PurchaseInvoice p where p.status = bg.market.purchase.domain.PurchaseInvoiceStatus.PENDING "
            + "and p.createdAt < :before order by p.createdAt asc")
    List<PurchaseInvoice> unfinishedBefore(@Param("before") Instant before);

    /** Връщанията към доставчици, потвърдени в периода. */
    @Query("select r from SupplierReturn r where r.status = bg.market.purchase.domain.SupplierReturnStatus.CONFIRMED "
            + "and r.confirmedAt >= :from and r.confirmedAt < :to order by r.confirmedAt asc")
    List<SupplierReturn> returnsConfirmedBetween(@Param("from") Instant from, @Param("to") Instant to);
}
