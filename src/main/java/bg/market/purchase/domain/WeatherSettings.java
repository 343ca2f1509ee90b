package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Whether the order forecast uses the weather, and for which town (null = the company's city).
 *
 * <p>A replicated singleton (ONE row, fixed ID).
 */
@Replicated("weather_settings")
@Entity
@Table(name = "weather_settings")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WeatherSettings {

    /** Fixed id — a singleton. */
    public static final UUID ID = UUID.nameUUIDFromBytes("weather-settings".getBytes(StandardCharsets.UTF_8));

    @Id
    private UUID id;

    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    /** The town typed in; null means the company's city. */
    @Column(name = "town", length = 120)
    private String town;

    @Column(name = "changed_by")
    private String changedBy;

    @Column(name = "changed_at")
    private Instant changedAt;

    /** The settings in force before any are saved: on, for the company's city. */
    public static WeatherSettings defaults() {
        return WeatherSettings.builder().id(ID).enabled(true).build();
    }

    @PrePersist
    void touch() {
        if (id == null) {
            id = ID;
        }
    }
}
