/*
 * Maps one row per article and location holding what the forecast has learned for that pair:
 * observed and expected values overall and for each weekday, counts of days and misses, a pause
 * state, the latest analysed day and figures comparing results with and without the correction.
 * Unlike ForecastIssued, which keys by day as well, idFor gives one id per pair, so looking the
 * pair up again reaches the same row. Lombok generates the accessors, builder and constructors,
 * and only the primitive columns default to zero when unset.
 */
package bg.market.purchase.domain;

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
 * Наученото от прогнозата за {@code (артикул, склад)}: наблюдаваното спрямо очакваното общо и по дни от седмицата,
 * пропуските, паузата (state ON|PAUSED), последния разбор и дали корекцията помага.
 *
 * <p>Идентификаторът е детерминиран — {@code nameUUIDFromBytes("forecast-learning|"+article+"|"+location)}.
 */
@Entity
@Table(name = "forecast_learning")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastLearning {

    /**
     * No generator is declared, so the id is assigned before saving; idFor yields the one matching
     * articleId and locationId.
     */
    @Id
    private UUID id;
    @Column(name = "article_id", nullable = false)
    private UUID articleId;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    /**
     * updatedOn is a calendar date, while computedAt is an Instant, a point on the timeline that
     * does not depend on a time zone.
     */
    @Column(name = "updated_on")
    private LocalDate updatedOn;
    @Column(name = "computed_at")
    private Instant computedAt;

    @Column(name = "bias_observed", precision = 12, scale = 4)
    private BigDecimal biasObserved;
    @Column(name = "bias_expected", precision = 12, scale = 4)
    private BigDecimal biasExpected;
    /**
     * The seven observed and seven expected columns, numbered 1 to 7, hold the per-weekday pairs
     * the class description names. Each column has scale 4, like the overall bias columns.
     */
    @Column(name = "wd1_observed", precision = 12, scale = 4)
    private BigDecimal wd1Observed;
    @Column(name = "wd2_observed", precision = 12, scale = 4)
    private BigDecimal wd2Observed;
    @Column(name = "wd3_observed", precision = 12, scale = 4)
    private BigDecimal wd3Observed;
    @Column(name = "wd4_observed", precision = 12, scale = 4)
    private BigDecimal wd4Observed;
    @Column(name = "wd5_observed", precision = 12, scale = 4)
    private BigDecimal wd5Observed;
    @Column(name = "wd6_observed", precision = 12, scale = 4)
    private BigDecimal wd6Observed;
    @Column(name = "wd7_observed", precision = 12, scale = 4)
    private BigDecimal wd7Observed;
    @Column(name = "wd1_expected", precision = 12, scale = 4)
    private BigDecimal wd1Expected;
    @Column(name = "wd2_expected", precision = 12, scale = 4)
    private BigDecimal wd2Expected;
    @Column(name = "wd3_expected", precision = 12, scale = 4)
    private BigDecimal wd3Expected;
    @Column(name = "wd4_expected", precision = 12, scale = 4)
    private BigDecimal wd4Expected;
    @Column(name = "wd5_expected", precision = 12, scale = 4)
    private BigDecimal wd5Expected;
    @Column(name = "wd6_expected", precision = 12, scale = 4)
    private BigDecimal wd6Expected;
    @Column(name = "wd7_expected", precision = 12, scale = 4)
    private BigDecimal wd7Expected;
    /** Последните знаци по дни от седмицата, седем групи през запетая. */
    @Column(name = "wd_signs")
    private String wdSigns;

    /**
     * days and misses are primitive ints, so a new row built without them starts at 0 rather than
     * null.
     */
    @Column(name = "days", nullable = false)
    private int days;
    @Column(name = "misses", nullable = false)
    private int misses;
    /** ON или PAUSED. */
    @Column(name = "state", length = 20)
    private String state;
    @Column(name = "paused_until")
    private LocalDate pausedUntil;
    /** Наученото по видове дни ({@code PostMortem.KindLedger.format}). */
    @Column(name = "kinds", columnDefinition = "TEXT")
    private String kinds;

    /**
     * The last* decimal columns keep scale 3, one decimal fewer than the bias and weekday columns,
     * and lastText is capped at 500 characters by its column.
     */
    @Column(name = "last_day")
    private LocalDate lastDay;
    @Column(name = "last_expected", precision = 12, scale = 3)
    private BigDecimal lastExpected;
    @Column(name = "last_actual", precision = 12, scale = 3)
    private BigDecimal lastActual;
    @Column(name = "last_cause")
    private String lastCause;
    @Column(name = "last_text", length = 500)
    private String lastText;

    /**
     * The four helped columns are nullable decimals with scale 3 and stay null until set.
     */
    @Column(name = "helped_with", precision = 12, scale = 3)
    private BigDecimal helpedWith;
    @Column(name = "helped_without", precision = 12, scale = 3)
    private BigDecimal helpedWithout;
    @Column(name = "helped_actual", precision = 12, scale = 3)
    private BigDecimal helpedActual;
    @Column(name = "helped_days", precision = 12, scale = 3)
    private BigDecimal helpedDays;

    /**
     * runSign and runCount are non-null ints defaulting to 0, while runFrom and runLast are
     * nullable dates, so a zero count can stand with no dates set.
     */
    @Column(name = "run_sign", nullable = false)
    private int runSign;
    @Column(name = "run_count", nullable = false)
    private int runCount;
    @Column(name = "run_from")
    private LocalDate runFrom;
    @Column(name = "run_last")
    private LocalDate runLast;
    @Column(name = "review_until")
    private LocalDate reviewUntil;
    @Column(name = "review_cause", length = 200)
    private String reviewCause;
    @Column(name = "last_exception_on")
    private LocalDate lastExceptionOn;
    @Column(name = "learned_said", length = 100)
    private String learnedSaid;
    @Column(name = "learned_said_on")
    private LocalDate learnedSaidOn;

    /** Детерминираният id за {@code (артикул, склад)}. */
    public static UUID idFor(UUID articleId, UUID locationId) {
        // Builds the same MD5-based version 3 name UUID for the same article and location every
        // time. The forecast-learning prefix separates it from ids of other entities made from the
        // same UUIDs. A null argument does not throw; it enters the key as the text null.
        return UUID.nameUUIDFromBytes(
                ("forecast-learning|" + articleId + "|" + locationId)
                        .getBytes(StandardCharsets.UTF_8));
    }
}
