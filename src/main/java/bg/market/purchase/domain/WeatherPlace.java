package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A town as geocoding resolved it, kept per normalised query.
 */
@Replicated("weather_place")
@Entity
@Table(name = "weather_places")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class WeatherPlace {

    @Id
    private UUID id;

    /** The normalised query, see {@link #queryOf(String)}. */
    @Column(name = "query", nullable = false, length = 120)
    private String query;

    @Column(name = "name")
    private String name;

    @Column(name = "region")
    private String region;

    @Column(name = "country")
    private String country;

    @Column(name = "latitude", nullable = false, precision = 8, scale = 4)
    private BigDecimal latitude;

    @Column(name = "longitude", nullable = false, precision = 8, scale = 4)
    private BigDecimal longitude;

    @Column(name = "resolved_at")
    private Instant resolvedAt;

    /** The key the weather rows of this place are stored under: its coordinates, at most 40 characters. */
    public String placeKey() {
        return latitude.setScale(4, RoundingMode.HALF_UP).toPlainString()
                + "," + longitude.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /** The town as a query: trimmed, single-spaced, lower case; "" when there is none. */
    public static String queryOf(String town) {
        return town == null ? "" : town.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** Deterministic id per query. */
    public static UUID idFor(String query) {
        return UUID.nameUUIDFromBytes(("weather-place|" + query).getBytes(StandardCharsets.UTF_8));
    }
}
