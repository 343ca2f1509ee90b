/*
 * Spring Data repository for bank payment requests. One query returns requests in any of the given
 * statuses, oldest created first. The other loads every request tied to any of the given invoice
 * ids.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.BankPaymentRequest;
import bg.market.purchase.domain.BankPaymentStatus;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BankPaymentRequestRepository extends JpaRepository<BankPaymentRequest, UUID> {

    /** Заявките със зададените статуси, най-старите първо. */
    List<BankPaymentRequest> findByStatusInOrderByCreatedAtAsc(Collection<BankPaymentStatus> statuses);

    /** Заявките по зададените фактури. */
    List<BankPaymentRequest> findByInvoiceIdIn(Collection<UUID> invoiceIds);
}
