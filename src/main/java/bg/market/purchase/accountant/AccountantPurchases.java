/*
 * Builds one month's purchase data for the accountant package. It returns deliveries with per-rate
 * VAT breakdowns and payment dates, expenses with extracted VAT, loose cash moves and confirmed
 * supplier returns. read turns the month into a Sofia-time window and scans cash withdrawals from
 * before that window to find each invoice's first payment. It then passes every booked invoice
 * through delivery, which groups line bases by normalized VAT rate and prices them with
 * AccountantRates. Only deliveries are filtered by location; expenses, cash moves and returns are
 * returned for all locations.
 */
package bg.market.purchase.accountant;

import bg.market.purchase.domain.CashDeposit;
import bg.market.purchase.domain.CashWithdrawal;
import bg.market.purchase.domain.Expense;
import bg.market.purchase.domain.ExpenseSource;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.domain.SupplierReturn;
import bg.market.purchase.dto.AccountantDtos;
import bg.market.purchase.ordering.OrderPlanningService;
import bg.market.purchase.repository.CashDepositRepository;
import bg.market.purchase.repository.CashWithdrawalRepository;
import bg.market.purchase.repository.ExpenseRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AccountantPurchases {

    /**
     * Both the window bounds and day() use this zone, so an instant shortly after midnight Sofia
     * time counts for the Sofia calendar day, not the UTC one.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /** Колко дни преди месеца търсим тегления от касата, за да намерим датите на плащане. */
    private static final int PAYMENT_LOOKBACK_DAYS = 62;

    private final AccountantQueries queries;
    private final ExpenseRepository expenseRepository;
    private final CashWithdrawalRepository cashWithdrawalRepository;
    private final CashDepositRepository cashDepositRepository;

    public AccountantPurchases(AccountantQueries queries, ExpenseRepository expenseRepository,
                               CashWithdrawalRepository cashWithdrawalRepository,
                               CashDepositRepository cashDepositRepository) {
        this.queries = queries;
        this.expenseRepository = expenseRepository;
        this.cashWithdrawalRepository = cashWithdrawalRepository;
        this.cashDepositRepository = cashDepositRepository;
    }

    /**
     * Each list comes back ordered: deliveries as resolved-by-time then pending-by-creation,
     * expenses by spend date, cash moves by time, returns by confirmation time.
     */
    public record Purchases(List<AccountantPackageData.Delivery> deliveries,
                            List<AccountantPackageData.ExpenseRow> expenses,
                            List<AccountantPackageData.LooseCash> cashMoves,
                            List<AccountantPackageData.SupplierReturnRow> supplierReturns) {}

    /**
     * All repository reads of one call share a single read-only transaction.
     */
    @Transactional(readOnly = true)
    public Purchases read(YearMonth month, UUID locationId) {
        // Half-open window [from, to): to is midnight of the day after the last day, so the whole
        // last day is included and the next month's first instant is not.
        Instant from = month.atDay(1).atStartOfDay(SOFIA).toInstant();
        Instant to = month.atEndOfMonth().plusDays(1).atStartOfDay(SOFIA).toInstant();

        // Първото теглене от касата за всяка доставка е датата на плащането ѝ.
        Map<UUID, Instant> paid = new HashMap<>();
        // Withdrawals are read from 62 days before the month start. The ascending order is what
        // makes putIfAbsent below keep the earliest withdrawal per invoice as its payment time.
        List<CashWithdrawal> withdrawals = cashWithdrawalRepository
                .findByPerformedAtBetweenOrderByPerformedAtAsc(from.minusSeconds(PAYMENT_LOOKBACK_DAYS * 86400L), to);
        for (CashWithdrawal w : withdrawals) {
            if (w.getPurchaseInvoiceId() != null) {
                paid.putIfAbsent(w.getPurchaseInvoiceId(), w.getPerformedAt());
            }
        }

        // The two queries select RESOLVED and PENDING respectively, so no invoice is added twice.
        // A pending invoice from an earlier month appears again in every month until it is
        // resolved.
        List<PurchaseInvoice> booked = new ArrayList<>(queries.finishedBetween(from, to));
        booked.addAll(queries.unfinishedBefore(to)); // и доставките, останали неосчетоводени

        List<AccountantPackageData.Delivery> deliveries = new ArrayList<>();
        for (PurchaseInvoice invoice : booked) {
            // An invoice without a location counts as the default location; a null locationId
            // argument disables the filter.
            UUID where = invoice.getLocationId() == null ? OrderPlanningService.DEFAULT_LOCATION : invoice.getLocationId();
            if (locationId != null && !locationId.equals(where)) {
                continue;
            }
            // The payment date stays null when no linked withdrawal falls inside the lookback
            // window.
            deliveries.add(delivery(invoice, paid.get(invoice.getId())));
        }

        List<AccountantPackageData.SupplierReturnRow> returns = new ArrayList<>();
        for (SupplierReturn r : queries.returnsConfirmedBetween(from, to)) {
            returns.add(new AccountantPackageData.SupplierReturnRow(r.getProtocolNumber(), day(r.getConfirmedAt()),
                    r.getSupplierName(), r.getSupplierEik(), r.getInvoiceNumber(), r.getCreditAmount()));
        }

        List<AccountantPackageData.ExpenseRow> expenses = new ArrayList<>();
        for (Expense e : expenseRepository.findByMonthOrderBySpentOnAscCreatedAtAsc(month.atDay(1))) {
            // Expenses with null or zero VAT are left out. VAT is taken out of the gross amount:
            // 120.00 at 20 % gives 120×20/120 = 20.00 VAT and 100.00 net.
            if (e.getVatPercent() != null && e.getVatPercent().signum() > 0) {
                BigDecimal vat = e.getAmount().multiply(e.getVatPercent())
                        .divide(BigDecimal.valueOf(100).add(e.getVatPercent()), 2, RoundingMode.HALF_UP);
                expenses.add(new AccountantPackageData.ExpenseRow(e.getSpentOn(), e.getCategory().label(),
                        e.getDescription(), e.getAmount(), e.getVatPercent(), vat, e.getAmount().subtract(vat),
                        e.getSource() == ExpenseSource.CASH_WITHDRAWAL ? "от касата" : "въведен"));
            }
        }

        List<AccountantPackageData.LooseCash> moves = new ArrayList<>();
        for (CashWithdrawal w : withdrawals) {
            // Lookback withdrawals only serve to date payments; those before the month start are
            // not reported as cash moves.
            if (!w.getPerformedAt().isBefore(from)) {
                moves.add(new AccountantPackageData.LooseCash("OUT", w.getPerformedAt(), w.getAmount(), w.getReason(),
                        w.getId()));
            }
        }
        for (CashDeposit d : cashDepositRepository.findByPerformedAtBetweenOrderByPerformedAtAsc(from, to)) {
            moves.add(new AccountantPackageData.LooseCash("IN", d.getPerformedAt(), d.getAmount(), d.getReason(),
                    d.getId()));
        }
        // List.sort is stable, so on equal timestamps withdrawals stay ahead of deposits.
        moves.sort(Comparator.comparing(AccountantPackageData.LooseCash::at));

        return new Purchases(deliveries, expenses, moves, returns);
    }

    /** Една доставка в счетоводното разделяне — как я вижда счетоводителят. */
    static AccountantPackageData.Delivery delivery(PurchaseInvoice invoice, Instant paidAt) {
        // Reverse-ordered map keyed by normalized rate, so 20 and 20.00 share one bucket and rates
        // come out highest first.
        Map<BigDecimal, BigDecimal> base = new TreeMap<>(Comparator.reverseOrder());
        // An invoice without lines yields a line count of 0, no rate rows and zero totals.
        List<PurchaseInvoiceLine> lines = invoice.getLines() == null ? List.of() : invoice.getLines();
        for (PurchaseInvoiceLine line : lines) {
            // Null price or quantity counts as zero. Line bases are summed unrounded and rounded
            // once per rate in ofBase: 3×1.335 plus 1×2.00 at 20 % gives 6.005, which becomes 6.01
            // base, 1.20 VAT and 7.21 gross.
            BigDecimal lineBase = nz(line.getUnitPriceExclVat()).multiply(nz(line.getQuantity()));
            base.merge(AccountantRates.normal(line.getVatPercent()), lineBase, BigDecimal::add);
        }
        List<AccountantDtos.RateTotal> rates = new ArrayList<>();
        base.forEach((rate, amount) -> rates.add(AccountantRates.ofBase(rate, amount)));
        // The invoice number is trimmed, and the resolution day is filled only for RESOLVED
        // invoices.
        return new AccountantPackageData.Delivery(invoice.getId(), invoice.getDocumentType(),
                ledgerType(invoice.getDocumentType()),
                invoice.getInvoiceNumber() == null ? null : invoice.getInvoiceNumber().trim(),
                invoice.getInvoiceDate(), invoice.getDeliveryDate(), day(paidAt),
                day(invoice.getCreatedAt()),
                invoice.getSupplierId(), invoice.getSupplierName(), invoice.getSupplierEik(),
                null, invoice.getPaymentMethod(),
                invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED, lines.size(), rates,
                AccountantRates.baseOf(rates), AccountantRates.vatOf(rates), AccountantRates.grossOf(rates),
                invoice.getAmount(), invoice.isInvoiceDateEntered(),
                invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED ? day(invoice.getResolvedAt()) : null);
    }

    /** Вид на документа в дневника: фактура или празно = 01, дебитно известие = 02, всичко друго остава встрани. */
    static String ledgerType(String documentType) {
        // The match is by prefix after trimming and lower-casing, so "Фактура" and a blank type
        // both give "01". Any type matching neither prefix gives null.
        String kind = documentType == null ? "" : documentType.trim().toLowerCase(Locale.ROOT);
        if (kind.isEmpty() || kind.startsWith("фактур")) {
            return "01";
        }
        if (kind.startsWith("дебит")) {
            return "02";
        }
        return null;
    }

    private static LocalDate day(Instant at) {
        // Null instants stay null, so missing timestamps become missing dates.
        return at == null ? null : at.atZone(SOFIA).toLocalDate();
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
