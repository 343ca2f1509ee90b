/*
 * Spring Data JPA repository for AutoMinSwitch entities keyed by UUID, offering only the inherited
 * CRUD methods.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.AutoMinSwitch;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoMinSwitchRepository extends JpaRepository<AutoMinSwitch, UUID> {
}
