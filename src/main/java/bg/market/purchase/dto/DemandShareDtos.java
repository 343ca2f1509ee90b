/*
 * Records for sharing demand data. Status reports the setting, licensing, last upload and download
 * counts, the last error, and erase and withdrawal times. Update carries a new setting, and Run
 * reports one run's counts.
 */
package bg.market.purchase.dto;

import java.time.Instant;

/**
 * Споделяне на данни за предсказване на търсенето: статус, промяна на настройката и резултат от изпълнение.
 */
public final class DemandShareDtos {

    private DemandShareDtos() {
    }

    public record Status(
            boolean enabled,
            String changedBy,
            Instant changedAt,
            boolean licensed,
            boolean thisTillPlans,
            Instant uploadedAt,
            int uploadedProfiles,
            Instant downloadedAt,
            long barcodePriors,
            long categoryPriors,
            int minInstallations,
            String lastError,
            Instant lastErrorAt,
            boolean tookPart,
            Instant eraseRequestedAt,
            String eraseRequestedBy,
            Instant withdrawnAt
    ) {
    }

    /**
     * A Boolean wrapper rather than boolean, so a request may omit enabled and arrive with null.
     */
    public record Update(Boolean enabled) {
    }

    public record Run(int uploaded, int downloaded, boolean withdrawn, String error) {
    }
}
