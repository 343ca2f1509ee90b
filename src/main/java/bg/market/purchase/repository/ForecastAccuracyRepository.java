/*
 * Fetches forecast accuracy records either by article id or by location id. Each query is a plain
 * equality filter with no declared ordering.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastAccuracy;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ForecastAccuracyRepository extends JpaRepository<ForecastAccuracy, UUID> {

    List<ForecastAccuracy> findByArticleId(UUID articleId);

    List<ForecastAccuracy> findByLocationId(UUID locationId);
}
