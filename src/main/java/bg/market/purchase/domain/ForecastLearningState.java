package bg.market.purchase.domain;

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
 * Състояние на самообучаването на прогнозата: един ред на {@code (артикул, склад)} с изчисления за него текст.
 *
 * <p>Идентификаторът е детерминиран — {@code nameUUIDFromBytes("forecast-learning-state|"+article+"|"+location)}, така че
 * {@code (article, location)} мапва към точно един UUID.
 */
@Entity
@Table(name = "forecast_learning_state")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastLearningState {

    @Id
    private UUID id;
    @Column(name = "article_id", nullable = false)
    private UUID articleId;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    @Column(name = "updated_on", nullable = false)
    private LocalDate updatedOn;
    /**
     * The column is declared TEXT, so unlike the other text columns here it has no length limit.
     */
    @Column(name = "ledger", columnDefinition = "TEXT", nullable = false)
    private String ledger;
    @Column(name = "computed_at", nullable = false)
    private Instant computedAt;

    /** Детерминираният id за {@code (артикул, склад)}. */
    public static UUID idFor(UUID articleId, UUID locationId) {
        // Argument order matters: passing the location first produces a different UUID. The same
        // article and location always map to one id, so there is one state row per pair.
        return UUID.nameUUIDFromBytes(
                ("forecast-learning-state|" + articleId + "|" + locationId)
                        .getBytes(StandardCharsets.UTF_8));
    }
}
