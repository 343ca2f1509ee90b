package bg.market.purchase.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Многодневни истории на продажбите за предсказване на търсенето.
 */
public final class DemandHistoryDtos {

    /**
     * Holds only nested records and is never instantiated.
     */
    private DemandHistoryDtos() {
    }

    /** Количеството на един артикул за един ден. */
    public record DayQuantity(LocalDate day, BigDecimal quantity) {
    }

    /**
     * Историята на един артикул. {@code days} носи дните; {@code from}/{@code offsets}/{@code quantities}
     * са същите данни като масиви. Nullable.
     */
    public record ArticleHistory(
            UUID articleId,
            String sourceArticle,
            String sourceName,
            List<DayQuantity> days,
            LocalDate from,
            int[] offsets,
            double[] quantities
    ) {
        /** Конструктор без масивите. */
        public ArticleHistory(UUID articleId, String sourceArticle, String sourceName, List<DayQuantity> days) {
            // Leaves from, offsets and quantities null, so histories built here carry their data
            // only in days, and readers of the array form must handle null. The record does not
            // copy the arrays, so sharing an array also shares any later change to it.
            this(articleId, sourceArticle, sourceName, days, null, null, null);
        }
    }

    /**
     * Пакет от истории, заредени заедно за един обект.
     */
    public record Upload(String source, UUID locationId, List<LocalDate> openDays, List<ArticleHistory> articles, String note) {
    }

    /**
     * Обобщение на заредените истории. {@code sourceName} е човекочитаемото име на източника.
     */
    public record Summary(String source, String sourceName, UUID locationId, LocalDate firstDay, LocalDate lastDay,
                          int openDays, int articles, BigDecimal total,
                          String importedBy, Instant importedAt, String text) {
    }
}
