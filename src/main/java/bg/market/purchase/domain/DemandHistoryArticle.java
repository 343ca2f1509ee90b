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
 * The imported daily sales of one article at one location from an external
 * source ({@link DemandHistorySource}): the quantities from {@code firstDay}
 * on, one per day, ';'-separated, and their total.
 *
 * Identity is SOURCE|LOCATION|ARTICLE: re-importing replaces the row.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Replicated("demand_history_article")
@Table(name = "demand_history_articles")
public class DemandHistoryArticle {

    private static final String PREFIX = "demand-history-article|";

    /** Deterministic id over SOURCE|LOCATION|ARTICLE. */
    public static UUID idFor(String source, UUID locationId, UUID articleId) {
        return UUID.nameUUIDFromBytes((PREFIX + source + "|" + locationId + "|" + articleId)
                .getBytes(StandardCharsets.UTF_8));
    }

    @Id
    private UUID id;

    @Column(name = "source", nullable = false, length = 20)
    private String source;

    @Column(name = "location_id", nullable = false)
    private UUID locationId;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /** The article's code in the source system. */
    @Column(name = "source_article", length = 60)
    private String sourceArticle;

    @Column(name = "source_name")
    private String sourceName;

    @Column(name = "first_day", nullable = false)
    private LocalDate firstDay;

    /** Daily quantities from firstDay on, ';'-separated. */
    @Column(name = "quantities", nullable = false, columnDefinition = "TEXT")
    private String quantities;

    @Column(name = "total", precision = 12, scale = 3)
    private BigDecimal total;

    @Column(name = "imported_at", nullable = false)
    private Instant importedAt;
}
