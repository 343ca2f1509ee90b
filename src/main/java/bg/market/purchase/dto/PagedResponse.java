package bg.market.purchase.dto;

import java.util.List;

/** Generic page wrapper. */
public record PagedResponse<T>(List<T> items, boolean hasMore, long totalCount) { }
