package bg.market.purchase.ordering;

import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.config.ServiceCallToken;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Folds articles again for the merges product-service reports as settled, so rows that came in
 * after a merge move to the kept article too. A merge that moved something is reported back; one
 * failing merge waits for the next run.
 */
@Component
public class ArticleMergeSweep {

    private static final Logger log = LoggerFactory.getLogger(ArticleMergeSweep.class);
    /**
     * Names this service in the report sent back to product-service.
     */
    static final String SERVICE = "purchase";

    private final ProductServiceClient products;
    private final ArticleMergeService merges;

    public ArticleMergeSweep(ProductServiceClient products, ArticleMergeService merges) {
        this.products = products;
        this.merges = merges;
    }

    // The nightly repair run.
    @Scheduled(cron = "${article-merge.sweep-cron:0 45 3 * * *}")
    public void nightly() {
        run();
    }

    // One run some time after start; the ten-year delay keeps it from repeating.
    @Scheduled(initialDelayString = "${article-merge.sweep-after-start:PT25M}", fixedDelayString = "P3650D")
    public void afterStart() {
        run();
    }

    void run() {
        try {
            int merges = ServiceCallToken.asService(this::sweep);
            if (merges > 0) {
                log.info("Article merge sweep: rows that came late moved for {} merge(s)", merges);
            }
        } catch (RuntimeException e) {
            log.warn("Article merge sweep failed - tried again next time: {}", e.getMessage());
        }
    }

    int sweep() {
        int moves = 0;
        for (ProductServiceClient.SettledMergeView merge : products.settledMerges()) {
            try {
                // merge is a transactional call on another bean, so each merge commits or rolls
                // back alone.
                Map<String, Integer> moved = merges.merge(merge.targetArticleId(), merge.mergedArticleId());
                // A settled merge with nothing new to move is not reported again.
                if (!moved.isEmpty()) {
                    // report what moved back to product-service
                    products.reportLateMerge(merge.id(), new ProductServiceClient.LateMergeReport(SERVICE, moved));
                    moves++;
                }
            } catch (RuntimeException e) {
                log.warn("Article merge sweep: merge {} waits - {}", merge.id(), e.getMessage());
            }
        }
        return moves;
    }
}
