package bg.market.purchase.dto;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.UUID;

/**
 * Сливане на два артикула: {@code mergedId} се слива в {@code keepId}.
 *
 * <p>Result показва колко реда на всяка таблица са преместени.</p>
 */
public record ArticleMergeRequest(
        @NotNull UUID keepId,
        @NotNull UUID mergedId
) {
    /**
     * Maps each table name to the number of its rows moved onto keepId.
     */
    public record Result(
            Map<String, Integer> moved
    ) {}
}
