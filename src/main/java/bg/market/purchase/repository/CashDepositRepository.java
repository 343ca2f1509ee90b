package bg.market.purchase.repository;

import bg.market.purchase.domain.CashDeposit;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Документите по вноса на каса -> банка.
 */
public interface CashDepositRepository extends JpaRepository<CashDeposit, UUID> {

    /** Проведените вноски във времевия интервал, най-старите първо. */
    List<CashDeposit> findByPerformedAtBetweenOrderByPerformedAtAsc(Instant from, Instant to);
}
