/*
 * Spring Data JPA repository for DemandShareConsent entities keyed by UUID, offering only the
 * inherited CRUD methods.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.DemandShareConsent;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DemandShareConsentRepository extends JpaRepository<DemandShareConsent, UUID> {
}
