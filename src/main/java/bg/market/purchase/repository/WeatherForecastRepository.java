/*
 * Reads weather forecasts for a location and place key issued on or after a date, sorted by issue
 * date and then by forecast day. It also checks whether a given issue is already stored and when
 * the pair was last fetched.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.WeatherForecast;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WeatherForecastRepository extends JpaRepository<WeatherForecast, UUID> {

  List<WeatherForecast> findByLocationIdAndPlaceKeyAndIssuedOnGreaterThanEqualOrderByIssuedOnAscDayAsc(
      UUID locationId, String placeKey, LocalDate issuedFrom);

  boolean existsByLocationIdAndPlaceKeyAndIssuedOn(UUID locationId, String placeKey, LocalDate issuedOn);

  /**
   * Returns null, not an exception, when nothing is stored for the pair, because max over no rows
   * is null.
   */
  @Query("select max(f.fetchedAt) from WeatherForecast f where f.locationId = :location and f.placeKey = :place")
  Instant lastFetched(@Param("location") UUID location, @Param("place") String place);
}
