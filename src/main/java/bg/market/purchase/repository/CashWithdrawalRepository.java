package bg.market.purchase.repository;

import bg.market.purchase.domain.CashWithdrawal;
import bg.market.purchase.domain.CashWithdrawalCategory;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The Between lookups include both ends of the interval. findByClientRequestId fails if more than
 * one row shares the id, so the id must be unique per withdrawal.
 */
public interface CashWithdrawalRepository extends JpaRepository<CashWithdrawal, UUID> {

    /** Тегленията във времевия интервал, най-старите първо. */
    List<CashWithdrawal> findByPerformedAtBetweenOrderByPerformedAtAsc(Instant from, Instant to);

    /**
     * Неанулирано теглене със същия доставчик, категория и сума във времевия интервал.
     */
    Optional<CashWithdrawal> findFirstBySupplierIdAndCategoryAndAmountAndCancelledAtIsNullAndPerformedAtBetween(
            UUID supplierId, CashWithdrawalCategory category, BigDecimal amount,
            Instant from, Instant to);

    /** Тегленето, създадено от заявка с даден клиентски идентификатор. */
    Optional<CashWithdrawal> findByClientRequestId(UUID clientRequestId);
}
