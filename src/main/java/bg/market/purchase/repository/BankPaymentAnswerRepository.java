/*
 * Spring Data repository for bank payment answers keyed by UUID. findByRequestIdIn loads the
 * answers for many requests in a single query.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.BankPaymentAnswer;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BankPaymentAnswerRepository extends JpaRepository<BankPaymentAnswer, UUID> {

    /** Отговорите по множество заявки наведнъж. */
    List<BankPaymentAnswer> findByRequestIdIn(Collection<UUID> requestIds);
}
