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
 * Разборът на един ден за {@code (артикул, склад)}, в който прогнозата има какво да каже: очакваното, продаденото,
 * причината и текстът; по-късно и мнението на AI (aiCause, aiConfidence висока|средна|ниска, aiAt).
 *
 * <p>Идентификаторът е детерминиран — {@code nameUUIDFromBytes("forecast-post-mortem|"+article+"|"+location+"|"+day)}.
 */
@Entity
@Table(name = "forecast_post_mortems")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastPostMortem {

    /** Най-дългият текст, който се пази. */
    private static final int TEXT_MAX = 500;

    @Id
    private UUID id;
    @Column(name = "article_id", nullable = false)
    private UUID articleId;
    @Column(name = "location_id", nullable = false)
    private UUID locationId;
    @Column(name = "day", nullable = false)
    private LocalDate day;
    @Column(name = "expected", precision = 12, scale = 3)
    private BigDecimal expected;
    @Column(name = "actual", precision = 12, scale = 3)
    private BigDecimal actual;
    @Column(name = "day_flag", length = 20)
    private String dayFlag;
    @Column(name = "z", precision = 12, scale = 3)
    private BigDecimal z;
    @Column(name = "cause")
    private String cause;
    @Column(name = "text", length = TEXT_MAX)
    private String text;
    @Column(name = "exception", nullable = false)
    private boolean exception;
    @Column(name = "created_at")
    private Instant createdAt;
    @Column(name = "ai_cause", length = TEXT_MAX)
    private String aiCause;
    @Column(name = "ai_confidence", length = 20)
    private String aiConfidence;
    @Column(name = "ai_at")
    private Instant aiAt;

    /** Детерминираният id за {@code (артикул, склад, ден)}. */
    public static UUID idFor(UUID articleId, UUID locationId, LocalDate day) {
        return UUID.nameUUIDFromBytes(
                ("forecast-post-mortem|" + articleId + "|" + locationId + "|" + day)
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** Изрязва текста до {@link #TEXT_MAX} знака. */
    public static String clip(String text) {
        return text == null || text.length() <= TEXT_MAX ? text : text.substring(0, TEXT_MAX);
    }
}
