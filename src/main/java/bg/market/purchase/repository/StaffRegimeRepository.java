/*
 * Spring Data JPA repository for StaffRegime, fetched per employee as an Optional that is empty
 * when none exists.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffRegime;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffRegimeRepository extends JpaRepository<StaffRegime, UUID> {

    Optional<StaffRegime> findByEmployeeId(UUID employeeId);
}
