/*
 * Reads weather observations for a location and place over an inclusive range of days, oldest
 * first, and reports the latest fetch time.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.WeatherObservation;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WeatherObservationRepository extends JpaRepository<WeatherObservation, UUID> {

  List<WeatherObservation> findByLocationIdAndPlaceKeyAndDayBetweenOrderByDayAsc(
      UUID locationId, String placeKey, LocalDate from, LocalDate to);

  /**
   * Yields null until the first observation for the pair has been stored.
   */
  @Query("select max(o.fetchedAt) from WeatherObservation o where o.locationId = :location and o.placeKey = :place")
  Instant lastFetched(@Param("location") UUID location, @Param("place") String place);
}
