package bg.market.purchase.service;

import bg.market.purchase.client.SalesServiceClient;

import feign.FeignException;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** Reads the drawer's expected cash from the register's current shift in the sales
 *  service. No current shift means zero; any other failure propagates as an
 *  IllegalStateException rather than reading as zero. */
@Component
public class SalesDrawerCash implements DrawerCash {

    private final SalesServiceClient sales;

    public SalesDrawerCash(SalesServiceClient sales) {
        this.sales = sales;
    }

    @Override
    public BigDecimal expected(UUID registerId) {
        SalesServiceClient.ShiftView shift;
        try {
            shift = sales.currentShift(registerId);
        } catch (FeignException.NotFound noShift) {
            return BigDecimal.ZERO;
        } catch (RuntimeException e) {
            throw new IllegalStateException("Смяната на касата не отговори: " + e.getMessage(), e);
        }
        // A body with no shift or no shift id is also read as no current shift.
        if (shift == null || shift.id() == null) {
            return BigDecimal.ZERO;
        }
        try {
            SalesServiceClient.ShiftCashView report = sales.shiftReport(shift.id());
            // A report without an expected amount counts as zero.
            return report == null || report.expectedCashAmount() == null
                    ? BigDecimal.ZERO : report.expectedCashAmount();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Отчетът на смяната не отговори: " + e.getMessage(), e);
        }
    }
}
