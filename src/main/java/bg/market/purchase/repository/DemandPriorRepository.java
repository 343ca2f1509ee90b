/*
 * Repository for DemandPrior entities that adds a count of the rows whose kind equals the given
 * string.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.DemandPrior;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DemandPriorRepository extends JpaRepository<DemandPrior, UUID> {

    long countByKind(String kind);
}
