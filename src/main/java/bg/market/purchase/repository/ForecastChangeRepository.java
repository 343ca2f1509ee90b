/*
 * Reads forecast change records newest first. The paged listing takes its page size and offset
 * from the Pageable. The single-result query returns the latest change of one kind, or empty if
 * none exists.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastChange;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ForecastChangeRepository extends JpaRepository<ForecastChange, UUID> {

    /** Последните промени, най-новите първо. */
    List<ForecastChange> findAllByOrderByChangedAtDesc(Pageable pageable);

    /** Последната промяна от даден вид. */
    Optional<ForecastChange> findFirstByKindOrderByChangedAtDesc(String kind);
}
