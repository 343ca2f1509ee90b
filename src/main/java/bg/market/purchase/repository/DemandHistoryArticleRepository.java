/*
 * Loads the demand-history articles of one location, either all of them or only those whose source
 * string matches exactly.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.DemandHistoryArticle;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DemandHistoryArticleRepository extends JpaRepository<DemandHistoryArticle, UUID> {
    List<DemandHistoryArticle> findByLocationId(UUID locationId);
    List<DemandHistoryArticle> findBySourceAndLocationId(String source, UUID locationId);
}
