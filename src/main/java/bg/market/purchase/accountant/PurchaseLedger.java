package bg.market.purchase.accountant;

import bg.market.purchase.dto.AccountantDtos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Разпределение на една доставка в дневника за покупки: сума без данъчен кредит
 * и кредитирани основа и ДДС по ставки.
 */
public record PurchaseLedger(BigDecimal withoutCredit, BigDecimal creditBase, BigDecimal creditVat,
                             List<AccountantDtos.RateTotal> credited, BigDecimal total, String right) {

    public static PurchaseLedger of(AccountantPackageData.Delivery d) {
        // The gross of all rates, the zero rate included, becomes the total only when there is a
        // credit right.
        BigDecimal gross = AccountantRates.grossOf(d.rates());
        if (!d.creditRight()) {
            // Без право на кредит: цялата сума отива без кредит.
            BigDecimal sum = uncredited(d);
            return new PurchaseLedger(sum, BigDecimal.ZERO, BigDecimal.ZERO, List.of(), sum, "няма");
        } else {
            // С право на кредит: 0 % ставките остават без кредит, останалите се кредитират.
            BigDecimal zeroRateBase = BigDecimal.ZERO;
            List<AccountantDtos.RateTotal> credited = new ArrayList<>();
            for (AccountantDtos.RateTotal r : d.rates()) {
                // A 0 % rate has no VAT to credit. Its base joins the amount without credit but
                // still counts in the total.
                if (r.vatPercent().signum() == 0) {
                    zeroRateBase = zeroRateBase.add(r.base());
                    continue;
                }
                credited.add(r);
            }
            return new PurchaseLedger(zeroRateBase, AccountantRates.baseOf(credited), AccountantRates.vatOf(credited),
                    credited, gross, zeroRateBase.signum() == 0 ? "пълен" : "пълен, 0 % без кредит");
        }
    }

    /** Сумата без кредит: платената от касата сума, ако е известна, иначе данъчната основа. */
    static BigDecimal uncredited(AccountantPackageData.Delivery d) {
        // A delivery paid from the drawer with a known paid amount uses that amount as is.
        // Otherwise the base excluding VAT is used.
        if (d.paidFromDrawer() && d.paidAmount() != null) {
            return d.paidAmount();
        } else {
            return AccountantRates.baseOf(d.rates());
        }
    }

    /** Кредитираните суми на доставките, разпределени по ставки. */
    public static List<AccountantDtos.RateTotal> credited(Collection<AccountantPackageData.Delivery> deliveries) {
        // Every call rebuilds the ledger for each delivery; no result is kept between calls.
        return AccountantRates.sum(deliveries.stream().map(d -> of(d).credited()).toList());
    }

    /** Общата сума без данъчен кредит за доставките. */
    public static BigDecimal withoutCredit(Collection<AccountantPackageData.Delivery> deliveries) {
        return deliveries.stream().map(d -> of(d).withoutCredit()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
