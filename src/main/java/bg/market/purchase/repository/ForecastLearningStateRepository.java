/*
 * Spring Data JPA access to ForecastLearningState entities keyed by UUID; findByLocationId returns
 * all rows for one location, or an empty list when there are none.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastLearningState;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ForecastLearningStateRepository extends JpaRepository<ForecastLearningState, UUID> {
  List<ForecastLearningState> findByLocationId(UUID locationId);
}
