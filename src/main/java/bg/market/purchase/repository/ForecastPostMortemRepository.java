/*
 * Spring Data JPA repository for ForecastPostMortem rows, with derived queries by article,
 * location, day range and exact day.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastPostMortem;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ForecastPostMortemRepository extends JpaRepository<ForecastPostMortem, UUID> {

    /**
     * Rows come newest day first, and the Pageable caps how many are returned, so a page of size
     * 10 yields the ten latest days.
     */
    List<ForecastPostMortem> findByArticleIdAndLocationIdOrderByDayDesc(
            UUID articleId, UUID locationId, Pageable pageable);

    // дните в периода, още без AI текст
    List<ForecastPostMortem> findByLocationIdAndDayBetweenAndAiAtIsNull(
            UUID locationId, LocalDate from, LocalDate to);

    List<ForecastPostMortem> findByLocationIdAndDay(UUID locationId, LocalDate day);

    /**
     * The comparison is strict, so rows dated exactly on the given day are not returned.
     */
    List<ForecastPostMortem> findByDayBefore(LocalDate day);
}
