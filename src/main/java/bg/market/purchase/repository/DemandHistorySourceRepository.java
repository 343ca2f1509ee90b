/*
 * Spring Data repository for demand-history sources, adding a lookup of all sources that belong to
 * one location id.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.DemandHistorySource;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DemandHistorySourceRepository extends JpaRepository<DemandHistorySource, UUID> {

    /** All history sources of a location. */
    List<DemandHistorySource> findByLocationId(UUID locationId);
}
