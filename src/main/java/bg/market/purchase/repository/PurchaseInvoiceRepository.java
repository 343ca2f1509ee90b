package bg.market.purchase.repository;

import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;

import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * lockById holds the row write lock until the surrounding transaction ends, and it needs an active
 * transaction. withdrawnFor returns 0, not null, when no uncancelled withdrawal exists.
 */
public interface PurchaseInvoiceRepository extends JpaRepository<PurchaseInvoice, UUID> {

    /**
     * Oldest first by creation time.
     */
    List<PurchaseInvoice> findByStatusOrderByCreatedAtAsc(PurchaseInvoiceStatus status);

    // фактурите с даден статус, още неуредени във входящия дневник
    List<PurchaseInvoice> findByStatusAndIncomingJournalSettledAtIsNullOrderByResolvedAtAsc(
            PurchaseInvoiceStatus status);

    // фактурите, създадени в периода
    List<PurchaseInvoice> findByCreatedAtGreaterThanEqualAndCreatedAtLessThanOrderByCreatedAtAsc(
            Instant from, Instant to);

    // фактурите на доставчика от дадена дата, най-новите първо
    List<PurchaseInvoice> findBySupplierIdAndInvoiceDateGreaterThanEqualOrderByInvoiceDateDesc(
            UUID supplierId, LocalDate since);

    /** Зарежда фактурата със заключване за запис. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select p from PurchaseInvoice p where p.id = :id")
    Optional<PurchaseInvoice> lockById(@Param("id") UUID id);

    /** Броят неотменени тегления по фактурата. */
    @Query("select count(w) from CashWithdrawal w where w.purchaseInvoiceId = :id and w.cancelledAt is null")
    long withdrawalsFor(@Param("id") UUID id);

    /** Изтеглената сума по фактурата, без отменените тегления. */
    @Query("select coalesce(sum(w.amount), 0) from CashWithdrawal w where w.purchaseInvoiceId = :id and w.cancelledAt is null")
    BigDecimal withdrawnFor(@Param("id") UUID id);
}
