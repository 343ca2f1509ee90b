/*
 * Lists the cash reasons of one direction, sorted alphabetically by text. The first query includes
 * inactive reasons, while the second keeps only those flagged active.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.CashReason;
import bg.market.purchase.domain.CashReasonDirection;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CashReasonRepository extends JpaRepository<CashReason, UUID> {

    List<CashReason> findByDirectionOrderByTextAsc(CashReasonDirection direction);

    List<CashReason> findByDirectionAndActiveTrueOrderByTextAsc(CashReasonDirection direction);
}
