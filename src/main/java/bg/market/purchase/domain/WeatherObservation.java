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
 * The measured weather of one (location, day), for the place in {@code placeKey}.
 * {@code source}: RECENT (the past days of a forecast) or ARCHIVE (final).
 */
@Replicated("weather_observation")
@Entity
@Table(name = "weather_observations")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class WeatherObservation {

    @Id
    private UUID id;

    @Column(name = "location_id", nullable = false)
    private UUID locationId;

    @Column(name = "day", nullable = false)
    private LocalDate day;

    /** string identifying the place this row was fetched for. */
    @Column(name = "place_key", nullable = false, length = 40)
    private String placeKey;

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

    /** RECENT / ARCHIVE */
    @Column(name = "source", nullable = false, length = 10)
    private String source;

    @Column(name = "fetched_at", nullable = false)
    private Instant fetchedAt;

    /** Deterministic id derived from location and day (the place is not part of it). */
    public static UUID idFor(UUID locationId, LocalDate day) {
        return UUID.nameUUIDFromBytes(("weather-observation|" + locationId + "|" + day)
                .getBytes(StandardCharsets.UTF_8));
    }
}
