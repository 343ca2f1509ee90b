/*
 * Holds one row of forecast-quality figures per article and location, in four groups of columns.
 * The groups are the daily error measures, the same measures over the ordering horizon, the other
 * model's scores with the choice between the two, and per-factor value-added figures. idFor
 * derives the primary key from the pair alone. The week is therefore an ordinary column, not part
 * of the key, and a newer week's result stored under that id takes the same row.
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
 * Точността на прогнозата за {@code (артикул, склад)} към края на седмица: по дни и по хоризонта на поръчките,
 * сравнението с другия модел (OWN_DAYS|CLASSIC) и приносът на всеки фактор (fva*).
 *
 * <p>Идентификаторът е детерминиран — {@code nameUUIDFromBytes("forecast-accuracy|"+article+"|"+location)}.
 */
@Entity
@Table(name = "forecast_accuracy")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastAccuracy {

    @Id
    private UUID id;
    @Column(name = "article_id", nullable = false)
    private UUID articleId;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    /**
     * The end of the week the figures were measured up to; it is nullable and plays no part in the
     * id.
     */
    @Column(name = "week_ending")
    private LocalDate weekEnding;
    @Column(name = "model")
    private String model;
    @Column(name = "computed_at")
    private Instant computedAt;

    // По дни.
    @Column(name = "origins", nullable = false)
    private int origins;
    /**
     * Ratios are kept to four decimals, such as 0.1234; the three sums below keep three decimals
     * and store the raw totals beside them.
     */
    @Column(name = "wape", precision = 12, scale = 4)
    private BigDecimal wape;
    @Column(name = "mape", precision = 12, scale = 4)
    private BigDecimal mape;
    @Column(name = "bias", precision = 12, scale = 4)
    private BigDecimal bias;
    @Column(name = "coverage90", precision = 12, scale = 3)
    private BigDecimal coverage90;
    @Column(name = "coverage95", precision = 12, scale = 3)
    private BigDecimal coverage95;
    @Column(name = "actual_sum", precision = 12, scale = 3)
    private BigDecimal actualSum;
    @Column(name = "forecast_sum", precision = 12, scale = 3)
    private BigDecimal forecastSum;
    @Column(name = "abs_error_sum", precision = 12, scale = 3)
    private BigDecimal absErrorSum;
    /**
     * A primitive flag that is false unless set; the orders block has its own flag, so the two
     * horizons can be marked reliable independently.
     */
    @Column(name = "reliable", nullable = false)
    private boolean reliable;

    // По хоризонта на поръчките.
    @Column(name = "orders_origins", nullable = false)
    private int ordersOrigins;
    /**
     * The ordering horizon in days with two decimals, so a horizon need not be a whole number of
     * days.
     */
    @Column(name = "orders_horizon_days", precision = 12, scale = 2)
    private BigDecimal ordersHorizonDays;
    @Column(name = "orders_wape", precision = 12, scale = 4)
    private BigDecimal ordersWape;
    @Column(name = "orders_bias", precision = 12, scale = 4)
    private BigDecimal ordersBias;
    @Column(name = "orders_coverage90", precision = 12, scale = 3)
    private BigDecimal ordersCoverage90;
    @Column(name = "orders_coverage95", precision = 12, scale = 3)
    private BigDecimal ordersCoverage95;
    @Column(name = "orders_actual_sum", precision = 12, scale = 3)
    private BigDecimal ordersActualSum;
    @Column(name = "orders_forecast_sum", precision = 12, scale = 3)
    private BigDecimal ordersForecastSum;
    @Column(name = "orders_abs_error_sum", precision = 12, scale = 3)
    private BigDecimal ordersAbsErrorSum;
    @Column(name = "orders_reliable", nullable = false)
    private boolean ordersReliable;

    // Другият модел и изборът между двата.
    @Column(name = "alt_model")
    private String altModel;
    /**
     * The other model's scores on the same measures; only some of the daily and orders columns are
     * mirrored here, which is enough to compare the two.
     */
    @Column(name = "alt_wape", precision = 12, scale = 4)
    private BigDecimal altWape;
    @Column(name = "alt_bias", precision = 12, scale = 4)
    private BigDecimal altBias;
    @Column(name = "alt_coverage95", precision = 12, scale = 3)
    private BigDecimal altCoverage95;
    @Column(name = "alt_orders_origins", nullable = false)
    private int altOrdersOrigins;
    @Column(name = "alt_orders_wape", precision = 12, scale = 4)
    private BigDecimal altOrdersWape;
    @Column(name = "alt_orders_coverage95", precision = 12, scale = 3)
    private BigDecimal altOrdersCoverage95;
    /**
     * Capped at 20 characters; winnerMargin gives the gap to four decimals and chosenOn the day
     * the choice was made.
     */
    @Column(name = "winner", length = 20)
    private String winner;
    @Column(name = "winner_margin", precision = 12, scale = 4)
    private BigDecimal winnerMargin;
    @Column(name = "chosen_on")
    private LocalDate chosenOn;

    // Приносът на всеки фактор.
    @Column(name = "fva_days", nullable = false)
    private int fvaDays;
    /**
     * One value per factor at four decimals; fvaDays, above, is a non-null int that defaults to 0
     * when the builder leaves it out.
     */
    @Column(name = "fva_weekday", precision = 12, scale = 4)
    private BigDecimal fvaWeekday;
    @Column(name = "fva_same_day", precision = 12, scale = 4)
    private BigDecimal fvaSameDay;
    @Column(name = "fva_holiday", precision = 12, scale = 4)
    private BigDecimal fvaHoliday;
    @Column(name = "fva_rules", precision = 12, scale = 4)
    private BigDecimal fvaRules;
    @Column(name = "fva_season", precision = 12, scale = 4)
    private BigDecimal fvaSeason;
    @Column(name = "fva_weather", precision = 12, scale = 4)
    private BigDecimal fvaWeather;
    @Column(name = "fva_event", precision = 12, scale = 4)
    private BigDecimal fvaEvent;
    @Column(name = "fva_learned", precision = 12, scale = 4)
    private BigDecimal fvaLearned;

    /** Детерминираният id за {@code (артикул, склад)}. */
    public static UUID idFor(UUID articleId, UUID locationId) {
        // Joins article then location, so the argument order matters and swapping them yields a
        // different id; nameUUIDFromBytes gives a name-based type 3 UUID that is the same on every
        // call for the same pair.
        return UUID.nameUUIDFromBytes(
                ("forecast-accuracy|" + articleId + "|" + locationId)
                        .getBytes(StandardCharsets.UTF_8));
    }
}
