/*
 * Spring Data JPA repository for DemandShareState entities keyed by UUID, offering only inherited
 * CRUD methods.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.DemandShareState;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DemandShareStateRepository extends JpaRepository<DemandShareState, UUID> {
}
