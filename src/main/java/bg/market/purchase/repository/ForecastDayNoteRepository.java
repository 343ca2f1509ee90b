package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastDayNote;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Бележки към дните на прогнозата.
 */
public interface ForecastDayNoteRepository extends JpaRepository<ForecastDayNote, UUID> {

    /** Бележките на обекта за дните между from и to, най-новите първо. */
    List<ForecastDayNote> findByLocationIdAndDayBetweenOrderByDayDesc(UUID locationId, LocalDate from, LocalDate to);
}
