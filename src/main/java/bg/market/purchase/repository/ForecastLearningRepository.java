/*
 * Spring Data JPA access to ForecastLearning entities keyed by UUID, plus a lookup of all rows for
 * one location.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastLearning;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ForecastLearningRepository extends JpaRepository<ForecastLearning, UUID> {
  List<ForecastLearning> findByLocationId(UUID locationId);
}
