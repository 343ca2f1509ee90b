/*
 * Immutable records for the accountant's monthly report. RateTotal holds gross, base and VAT
 * amounts for one VAT percent and group. Check holds one control-list row. Summary nests lists of
 * both with the period, company data and document counters. Nothing here computes or checks the
 * totals.
 */
package bg.market.purchase.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Месечна справка за счетоводителя.
 */
public final class AccountantDtos {
    /**
     * The private constructor stops anyone from creating an instance; the class only groups the
     * nested records.
     */
    private AccountantDtos() {}

    /** Суми за една ставка ДДС + групата. */
    public record RateTotal(BigDecimal vatPercent, String group, BigDecimal gross, BigDecimal base, BigDecimal vat) {
    }

    /** Един ред от контролния списък. */
    public record Check(String code, String severity, LocalDate date, String document, String description,
                        BigDecimal amount) {
    }

    /**
     * Income, credit notes and purchases are each split per VAT rate as RateTotal lists, while
     * document counts are plain ints that default to zero.
     */
    public record Summary(
            // --- Период и фирма ---
            String month,
            LocalDate from, LocalDate to, UUID locationId, boolean preliminary,
            boolean salesAvailable, String companyName, String companyEik, String companyVatNumber, String currency,
            // --- Приходи ---
            List<RateTotal> turnover,
            List<RateTotal> invoiced,
            List<RateTotal> withoutInvoice,
            // --- Кредитни известия ---
            List<RateTotal> creditNotesDue,
            // --- Покупки и разходи ---
            List<RateTotal> purchases,
            BigDecimal purchasesWithoutCredit,
            BigDecimal expensesVat,
            // --- Броячи на документите ---
            int devices, int zReports, int receipts, int invoices, int returns, int deliveries, int deliveriesInLedger,
            int expensesWithVat, int errors, int warnings,
            // --- Контролен списък + бележки + файл ---
            List<Check> checks,
            List<String> notes,
            String fileName, Instant generatedAt
    ) {
    }
}
