/*
 * Spring Data JPA repository for StaffMonth rows looked up by month string, giving an empty
 * Optional when none matches.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.StaffMonth;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffMonthRepository extends JpaRepository<StaffMonth, UUID> {

    Optional<StaffMonth> findByMonth(String month);
}
