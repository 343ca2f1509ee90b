package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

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
 * Бележка към един календарен ден за даден склад.
 *
 * <p><b>id</b> е детерминиран — {@code nameUUIDFromBytes("forecast-day-note|"+location+"|"+day)}, така че
 * {@code (склад, ден)} мапва към точно един UUID.
 */
@Replicated("forecast_day_note")
@Entity
@Table(name = "forecast_day_notes")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastDayNote {

    /** Максимална дължина на текста на бележката. */
    public static final int MAX_TEXT = 1000;

    @Id
    private UUID id;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    @Column(name = "day", nullable = false)
    private LocalDate day;
    /**
     * MAX_TEXT is also the column length. Nothing in this class cuts text down to it.
     */
    @Column(name = "text", nullable = false, length = MAX_TEXT)
    private String text;
    @Column(name = "written_by")
    private String writtenBy;
    @Column(name = "written_at", nullable = false)
    private Instant writtenAt;

    /** Детерминиран UUID за {@code (склад, ден)}. */
    public static UUID idFor(UUID locationId, LocalDate day) {
        // The same location and day always give the same UUID. The day is written as yyyy-MM-dd,
        // for example 2024-03-05. A null argument is hashed as the text "null".
        return UUID.nameUUIDFromBytes(("forecast-day-note|" + locationId + "|" + day)
                .getBytes(StandardCharsets.UTF_8));
    }
}
