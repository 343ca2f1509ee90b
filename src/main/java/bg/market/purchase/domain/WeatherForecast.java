package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A daily weather forecast for one (location, day), as issued on a given date.
 */
@Replicated("weather_forecast")
@Entity
@Table(name = "weather_forecasts")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class WeatherForecast {

    /**
     * Not generated, so the id must be set before persisting, for example from idFor.
     */
    @Id
    private UUID id;

    @Column(name = "location_id", nullable = false)
    private UUID locationId;

    /** the day the forecast was issued. */
    @Column(name = "issued_on", nullable = false)
    private LocalDate issuedOn;

    /** the day being forecast. */
    @Column(name = "day", nullable = false)
    private LocalDate day;

    /** days ahead of issued_on, the forecast horizon. */
    @Column(name = "lead_days", nullable = false)
    private int leadDays;

    /** string identifying the place this row was fetched for. */
    @Column(name = "place_key", nullable = false, length = 40)
    private String placeKey;

    /**
     * Mean temperature and precipitation are required; the other weather values may be null.
     */
    @Column(name = "t_mean", nullable = false, precision = 5, scale = 2)
    private BigDecimal tMean;

    @Column(name = "t_min", precision = 5, scale = 2)
    private BigDecimal tMin;

    @Column(name = "t_max", precision = 5, scale = 2)
    private BigDecimal tMax;

    @Column(name = "precipitation", nullable = false, precision = 6, scale = 2)
    private BigDecimal precipitation;

    @Column(name = "sunshine_hours", precision = 5, scale = 2)
    private BigDecimal sunshineHours;

    @Column(name = "daylight_hours", precision = 5, scale = 2)
    private BigDecimal daylightHours;

    @Column(name = "fetched_at", nullable = false)
    private Instant fetchedAt;

    /** Deterministic id derived from location, issue date and forecast day. */
    public static UUID idFor(UUID locationId, LocalDate issuedOn, LocalDate day) {
        // A name-based (MD5, version 3) UUID, so the same location, issue date and day always give
        // the same id, and fetching a forecast again targets the existing row. Changing the
        // prefix, the separators or the date text breaks the match with stored ids.
        return UUID.nameUUIDFromBytes(
                ("weather-forecast|" + locationId + "|" + issuedOn + "|" + day)
                        .getBytes(StandardCharsets.UTF_8));
    }
}
