/*
 * Checks the Bulgarian verdict sentence built from one accuracy row, using the figures of its
 * orders track.
 */
package bg.market.purchase.ordering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bg.market.purchase.domain.ForecastAccuracy;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The model-race verdict in the accuracy row's words. */
class AccuracyTextTest {

    @Test
    void verdictOnTheOrdersTrackCountsTheOrdersOrigins() {
        ForecastAccuracy row = ForecastAccuracy.builder().origins(8).wape(new BigDecimal("0.0600"))
                .ordersOrigins(7).ordersReliable(true).ordersWape(new BigDecimal("0.0530"))
                .altModel("CLASSIC").altWape(new BigDecimal("0.0500")).altOrdersOrigins(7)
                .altOrdersWape(new BigDecimal("0.0450")).winner("CLASSIC").winnerMargin(new BigDecimal("0.1500"))
                .build();

        // The sentence uses the orders-track errors, not the overall wape: 0.0450 and 0.0530 print
        // as 4,5% and 5,3% with a decimal comma, and the 7 orders origins are given as 7 weeks.
        assertEquals("Печели: по модела (грешка 4,5% срещу 5,3% по еднаквите дни, заявките за 7 седмици).",
                AccuracyService.choiceText(row));
    }
}
