package bg.market.purchase.dto;

import java.util.UUID;

/** One article a supplier delivers. */
public record SupplierArticleResponse(
        UUID articleId,
        String articleName
) {}
