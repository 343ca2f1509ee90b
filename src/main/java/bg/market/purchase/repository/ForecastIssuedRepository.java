package bg.market.purchase.repository;

import bg.market.purchase.domain.ForecastIssued;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Issued forecasts count as closed once closedOn is set. The between filters include both end
 * days. latestIssuedDay returns null for a location with no forecasts, since max over no rows is
 * null. deleteByDayBefore keeps rows on the threshold day itself.
 */
public interface ForecastIssuedRepository extends JpaRepository<ForecastIssued, UUID> {

  /** Издадените за даден обект, още неприключени, до и включително ДАТА. */
  List<ForecastIssued> findByLocationIdAndClosedOnIsNullAndDayLessThanEqualOrderByDayAsc(UUID locationId, LocalDate day);

  /** Затворените за обект между два дена. */
  List<ForecastIssued> findByLocationIdAndClosedOnIsNotNullAndDayBetween(UUID locationId, LocalDate from, LocalDate to);

  /** Затворените на ВСИЧКИ обекти между два дена. */
  List<ForecastIssued> findByClosedOnIsNotNullAndDayBetween(LocalDate from, LocalDate to);

  /**
   * Проекция само с колоните на факторите, фактическото и очакваното за затворените дни.
   */
  @Query("select f.articleId as articleId, f.actual as actual, f.expected as expected,"
      + " f.weekdayFactor as weekdayFactor, f.sameDayRatio as sameDayRatio,"
      + " f.holidayFactor as holidayFactor, f.ruleFactor as ruleFactor,"
      + " f.seasonFactor as seasonFactor, f.weatherFactor as weatherFactor,"
      + " f.eventFactor as eventFactor, f.learnedFactor as learnedFactor,"
      + " f.dayFlag as dayFlag, f.cause as cause"
      + " from ForecastIssued f where f.locationId = :locationId"
      + " and f.closedOn is not null and f.day between :from and :to")
  List<ClosedDay> closedDays(UUID locationId,
                             LocalDate from, LocalDate to);

  /** Облекчената проекция. */
  interface ClosedDay {
    /**
     * Each getter is matched by name to an alias in closedDays, so rename a getter and its alias
     * together.
     */
    UUID getArticleId();
    BigDecimal getActual();
    BigDecimal getExpected();
    BigDecimal getWeekdayFactor();
    BigDecimal getSameDayRatio();
    BigDecimal getHolidayFactor();
    BigDecimal getRuleFactor();
    BigDecimal getSeasonFactor();
    BigDecimal getWeatherFactor();
    BigDecimal getEventFactor();
    BigDecimal getLearnedFactor();
    String getDayFlag();
    String getCause();
  }

  /** Историята на прогнозите за стока в обект, най-новите първо. */
  List<ForecastIssued> findByArticleIdAndLocationIdOrderByDayDesc(UUID articleId, UUID locationId, Pageable pageable);

  /** Последният ден с издадена прогноза за обекта. */
  @Query("select max(f.day) from ForecastIssued f where f.locationId = :locationId")
  LocalDate latestIssuedDay(UUID locationId);

  /** Изтрива прогнозите по-стари от прага и връща броя. */
  @Transactional
  long deleteByDayBefore(LocalDate day);
}
