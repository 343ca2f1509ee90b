package bg.market.purchase.repository;

import bg.market.purchase.domain.AiInvoiceScan;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The locking queries order rows by id so concurrent transactions take row locks in the same
 * order. Pessimistic locks are held only inside a transaction.
 */
public interface AiInvoiceScanRepository extends JpaRepository<AiInvoiceScan, UUID> {
    /**
     * Unlike the Top100 variants, this returns every matching scan with no limit.
     */
    List<AiInvoiceScan> findByStatusInOrderByScannedAtDesc(List<AiInvoiceScan.Status> statuses);

    /** Последните 100 скана, най-новите първо. */
    List<AiInvoiceScan> findTop100ByOrderByScannedAtDesc();

    /** Последните 100 скана със зададените статуси, най-новите първо. */
    List<AiInvoiceScan> findTop100ByStatusInOrderByScannedAtDesc(List<AiInvoiceScan.Status> statuses);

    /** Най-новият скан със същата снимка (по SHA-256) от {@code since} насам и със зададените статуси. */
    Optional<AiInvoiceScan> findFirstByImageSha256AndScannedAtGreaterThanEqualAndStatusInOrderByScannedAtDesc(
            String imageSha256, Instant since, List<AiInvoiceScan.Status> statuses);

    /** Сканове в интервала [from, to) със зададените статуси, най-новите първо. */
    List<AiInvoiceScan> findByScannedAtGreaterThanEqualAndScannedAtLessThanAndStatusInOrderByScannedAtDesc(
            Instant from, Instant to, List<AiInvoiceScan.Status> statuses);

    /** Най-старият от сканираните сред {@code statuses}. */
    @Query("select min(s.scannedAt) from AiInvoiceScan s where s.status in :statuses")
    Optional<Instant> firstScannedAt(@Param("statuses") List<AiInvoiceScan.Status> statuses);

    /** Сумата от прочитанията от {@code since} насам; 0, ако няма такива сканове. */
    @Query("select coalesce(sum(s.readings), 0) from AiInvoiceScan s where s.scannedAt >= :since and s.status in :statuses")
    long sumReadings(@Param("since") Instant since,
                     @Param("statuses") List<AiInvoiceScan.Status> statuses);

    /** Заведените сканове, одобрени от {@code approvedSince} насам, най-новите първо. */
    List<AiInvoiceScan> findByFiledAsIsNotNullAndApprovedAtGreaterThanEqualOrderByScannedAtDesc(Instant approvedSince);

    /** Заведените сканове с даден ключ, най-старите първо. */
    List<AiInvoiceScan> findByFiledKeyAndFiledAsIsNotNullOrderByScannedAtAsc(String filedKey);

    /** Всички позиции на една партида, по реда им в нея. */
    List<AiInvoiceScan> findByBatchIdOrderByBatchIndexAsc(UUID batchId);

    /** Страниците-продължения на даден скан, по номер на страница. */
    List<AiInvoiceScan> findByContinuationOfOrderByPageNoAsc(UUID continuationOf);

    /**
     * Pages of several heads at once, in no defined order.
     */
    List<AiInvoiceScan> findByContinuationOfIn(Collection<UUID> continuationOfIds);

    /** Заключва скана за запис. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from AiInvoiceScan s where s.id = :id")
    Optional<AiInvoiceScan> lockById(@Param("id") UUID id);

    /** Заключва главата и всичките ѝ страници, подредени по id. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from AiInvoiceScan s where s.id = :id or s.continuationOf = :id order by s.id")
    List<AiInvoiceScan> lockDocument(@Param("id") UUID id);

    /** Заключва зададените сканове, подредени по id. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from AiInvoiceScan s where s.id in :ids order by s.id")
    List<AiInvoiceScan> lockAll(@Param("ids") Collection<UUID> ids);

    /** Данните за задържане на одобрението на сканове към дадена фактура и със зададен статус. */
    @Query("select s.id as id, s.approvalSettlesAt as approvalSettlesAt, s.approvalBookingSince as approvalBookingSince from AiInvoiceScan s where s.purchaseInvoiceId = :invoiceId and s.status = :status")
    List<ApprovalHold> approvalHolds(@Param("invoiceId") UUID invoiceId,
                                     @Param("status") AiInvoiceScan.Status status);

    /**
     * Interface projection for approvalHolds. Getter names must match the query aliases id,
     * approvalSettlesAt and approvalBookingSince.
     */
    interface ApprovalHold {
        UUID getId();

        Instant getApprovalSettlesAt();

        Instant getApprovalBookingSince();
    }

    /** Идентификаторите на страниците на дадена глава. */
    @Query("select s.id from AiInvoiceScan s where s.continuationOf = :headId")
    List<UUID> pageIdsOf(@Param("headId") UUID headId);

    /** Главата, на която сканът е продължение. */
    @Query("select s.continuationOf from AiInvoiceScan s where s.id = :id")
    Optional<UUID> continuationOf(@Param("id") UUID id);
}
