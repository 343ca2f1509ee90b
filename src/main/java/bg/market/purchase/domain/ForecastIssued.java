/*
 * Maps one row per article, location and day, filled in two steps. When the expectation is issued,
 * the non-null key, issue date and expected columns are set, along with whichever factor columns
 * apply. The columns from closedOn on stay null until the day is closed with the actual figures.
 * The database does not generate the key: callers set it from idFor, so issuing again for the same
 * article, location and day reaches the same row instead of adding a new one. Lombok supplies the
 * accessors, the builder and both constructors.
 */
package bg.market.purchase.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Очакването, издадено за {@code (артикул, склад, ден)} вечерта преди деня, с факторите му. След деня редът се
 * затваря ({@code closedOn}) с действителното и разбора на разликата.
 *
 * <p>Идентификаторът е детерминиран — {@code nameUUIDFromBytes("forecast-issued|"+article+"|"+location+"|"+day)}.
 */
@Entity
@Table(name = "forecast_issued")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastIssued {

    /**
     * No generator is declared, so the id must be set before persisting; idFor gives the value
     * that matches articleId, locationId and day.
     */
    @Id
    private UUID id;
    @Column(name = "article_id", nullable = false)
    private UUID articleId;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    @Column(name = "day", nullable = false)
    private LocalDate day;
    @Column(name = "issued_on", nullable = false)
    private LocalDate issuedOn;

    // Издаденото очакване и факторите му.
    @Column(name = "expected", nullable = false, precision = 12, scale = 4)
    private BigDecimal expected;
    /**
     * Precision 12 with scale 4 leaves eight digits before the point, so values up to
     * 99,999,999.9999 fit, and every factor column of this kind has the same bounds.
     */
    @Column(name = "expected_year", precision = 12, scale = 4)
    private BigDecimal expectedYear;
    @Column(name = "level", precision = 12, scale = 4)
    private BigDecimal level;
    @Column(name = "weekday_factor", precision = 12, scale = 4)
    private BigDecimal weekdayFactor;
    @Column(name = "same_day_ratio", precision = 12, scale = 4)
    private BigDecimal sameDayRatio;
    @Column(name = "holiday_factor", precision = 12, scale = 4)
    private BigDecimal holidayFactor;
    @Column(name = "rule_factor", precision = 12, scale = 4)
    private BigDecimal ruleFactor;
    @Column(name = "season_factor", precision = 12, scale = 4)
    private BigDecimal seasonFactor;
    @Column(name = "weather_factor", precision = 12, scale = 4)
    private BigDecimal weatherFactor;
    @Column(name = "weather_full", precision = 12, scale = 4)
    private BigDecimal weatherFull;
    @Column(name = "event_factor", precision = 12, scale = 4)
    private BigDecimal eventFactor;
    @Column(name = "learned_factor", precision = 12, scale = 4)
    private BigDecimal learnedFactor;
    @Column(name = "dispersion", precision = 12, scale = 4)
    private BigDecimal dispersion;
    /**
     * This is a primitive boolean, so an entity built without setting it, whether by the builder
     * or the no-argument constructor, stores false rather than null; observedDays, miss, learned
     * and exception behave the same way.
     */
    @Column(name = "weighted", nullable = false)
    private boolean weighted;
    /**
     * These five columns use scale 6, two more decimals than the factor columns, which leaves six
     * integer digits.
     */
    @Column(name = "weather_a", precision = 12, scale = 6)
    private BigDecimal weatherA;
    @Column(name = "weather_d", precision = 12, scale = 6)
    private BigDecimal weatherD;
    @Column(name = "weather_r", precision = 12, scale = 6)
    private BigDecimal weatherR;
    @Column(name = "weather_b", precision = 12, scale = 6)
    private BigDecimal weatherB;
    @Column(name = "weather_s", precision = 12, scale = 6)
    private BigDecimal weatherS;
    /**
     * Boxed Integer and Boolean columns stay null when not set, unlike the primitive ones, so a
     * missing value can be told apart from zero or false.
     */
    @Column(name = "rebound_days")
    private Integer reboundDays;
    @Column(name = "rebound_factor", precision = 12, scale = 4)
    private BigDecimal reboundFactor;
    @Column(name = "forecast_sun", precision = 12, scale = 4)
    private BigDecimal forecastSun;
    /**
     * Precision 5 with scale 2 bounds the temperature to three integer digits, from -999.99 to
     * 999.99.
     */
    @Column(name = "forecast_temp", precision = 5, scale = 2)
    private BigDecimal forecastTemp;
    @Column(name = "forecast_rain")
    private Boolean forecastRain;
    @Column(name = "forecast_reliability", precision = 12, scale = 3)
    private BigDecimal forecastReliability;
    @Column(name = "forecast_lead")
    private Integer forecastLead;
    /**
     * String columns declared without a length, such as this one, get the JPA default length of
     * 255.
     */
    @Column(name = "day_kind")
    private String dayKind;
    @Column(name = "rule_keys")
    private String ruleKeys;
    @Column(name = "observed_days", nullable = false)
    private int observedDays;
    @Column(name = "model")
    private String model;
    @Column(name = "choice")
    private String choice;

    // Попълва се при затваряне.
    @Column(name = "closed_on")
    private LocalDate closedOn;
    @Column(name = "actual", precision = 12, scale = 4)
    private BigDecimal actual;
    @Column(name = "sold_raw", precision = 12, scale = 4)
    private BigDecimal soldRaw;
    @Column(name = "stock_open", precision = 12, scale = 4)
    private BigDecimal stockOpen;
    @Column(name = "day_flag", length = 20)
    private String dayFlag;
    @Column(name = "actual_temp", precision = 5, scale = 2)
    private BigDecimal actualTemp;
    @Column(name = "actual_rain")
    private Boolean actualRain;
    @Column(name = "weather_actual", precision = 12, scale = 4)
    private BigDecimal weatherActual;
    @Column(name = "expected_hindsight", precision = 12, scale = 4)
    private BigDecimal expectedHindsight;
    @Column(name = "z", precision = 12, scale = 3)
    private BigDecimal z;
    @Column(name = "miss", nullable = false)
    private boolean miss;
    @Column(name = "cause")
    private String cause;
    @Column(name = "gain", precision = 12, scale = 4)
    private BigDecimal gain;
    @Column(name = "cause_detail")
    private String causeDetail;
    @Column(name = "learned", nullable = false)
    private boolean learned;
    @Column(name = "exception", nullable = false)
    private boolean exception;

    /** Детерминираният id за {@code (артикул, склад, ден)}. */
    public static UUID idFor(UUID articleId, UUID locationId, LocalDate day) {
        // nameUUIDFromBytes hashes the key with MD5 into a version 3 UUID, so equal inputs always
        // produce the same id. The day enters in ISO year-month-day form and the UUIDs in their
        // standard text form. A null argument does not throw; it enters the key as the word null.
        // The forecast-issued prefix keeps these ids apart from ForecastPostMortem ids built from
        // the same three values.
        return UUID.nameUUIDFromBytes(
                ("forecast-issued|" + articleId + "|" + locationId + "|" + day)
                        .getBytes(StandardCharsets.UTF_8));
    }
}
