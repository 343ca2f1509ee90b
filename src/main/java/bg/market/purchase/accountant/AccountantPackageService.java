/*
 * Builds a monthly accountant package in three calls meant to run in order on the same data.
 * `collect` reads the company, location, sales, purchases and supplier VAT numbers into one
 * `AccountantPackageData`, and turns each source it cannot read into empty data plus a note
 * instead of an error. `summary` derives counts, totals and checks from that object. `writeZip`
 * streams the archive entries to the caller's output, fetches one PDF per A4 invoice, and writes
 * the checks file and summary PDF last. That order lets any missing-PDF warnings found while
 * writing be added to both.
 */
package bg.market.purchase.accountant;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AccountantDtos;
import bg.market.purchase.pdf.AccountantPackagePdf;

import feign.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Assembles the accountant package for a month: the article 119 report, ledgers, Z reports,
 * issued invoices, expenses, the cash book, any registered {@link AccountantPackagePart}s and
 * the PDFs of the issued A4 invoices, plus the checks and the summary.
 * <p>Sales sources are called with {@link #SALES_OPTIONS}; when they cannot be read the package
 * is still produced, with empty sales data and a note on the summary.</p>
 */
@Service
public class AccountantPackageService {

    private static final Logger log = LoggerFactory.getLogger(AccountantPackageService.class);
    /**
     * Used both for the default clock and for reading today's date when deciding whether a month
     * is preliminary.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** Timeouts for the accounting calls to the sales service. */
    static final Request.Options SALES_OPTIONS =
            new Request.Options(10, TimeUnit.SECONDS, 60, TimeUnit.SECONDS, true);

    /** Timeouts for fetching a single invoice PDF. */
    static final Request.Options PDF_OPTIONS =
            new Request.Options(10, TimeUnit.SECONDS, 60, TimeUnit.SECONDS, true);

    private final SalesServiceClient salesServiceClient;
    private final PartnerServiceClient partnerServiceClient;
    private final InventoryServiceClient inventoryServiceClient;
    private final AccountantPurchases purchases;
    private final AccountantPackagePdf pdf;
    /**
     * `orderedStream` yields the registered parts in their declared order; with no parts
     * registered, `writeZip` simply adds no extra entries.
     */
    private final ObjectProvider<AccountantPackagePart> parts;
    /**
     * Read only once per `collect` call, to stamp the generation time and decide the preliminary
     * flag.
     */
    private final Clock clock;

    /** Archive path prefix of the text file written in place of an invoice PDF that could not be fetched. */
    public static final String MISSING_PDF_PREFIX = "Фактури/ЛИПСВА-";

    /**
     * The injected constructor fixes the clock to the system clock in the Sofia zone.
     */
    @Autowired
    public AccountantPackageService(SalesServiceClient salesServiceClient,
                                    PartnerServiceClient partnerServiceClient,
                                    InventoryServiceClient inventoryServiceClient,
                                    AccountantPurchases purchases,
                                    AccountantPackagePdf pdf,
                                    ObjectProvider<AccountantPackagePart> parts) {
        this(salesServiceClient, partnerServiceClient, inventoryServiceClient, purchases, pdf, parts,
                Clock.system(SOFIA));
    }

    /**
     * Package-private variant that accepts any `Clock`, so a fixed instant decides what counts as
     * today.
     */
    AccountantPackageService(SalesServiceClient salesServiceClient,
                             PartnerServiceClient partnerServiceClient,
                             InventoryServiceClient inventoryServiceClient,
                             AccountantPurchases purchases,
                             AccountantPackagePdf pdf,
                             ObjectProvider<AccountantPackagePart> parts,
                             Clock clock) {
        this.salesServiceClient = salesServiceClient;
        this.partnerServiceClient = partnerServiceClient;
        this.inventoryServiceClient = inventoryServiceClient;
        this.purchases = purchases;
        this.pdf = pdf;
        this.parts = parts;
        this.clock = clock;
    }

    /**
     * `YearMonth.toString` gives the ISO year-month form, so every package is named like
     * `schetovoditel-YYYY-MM.zip`; `summary` reuses this name.
     */
    public static String fileName(YearMonth month) {
        return "schetovoditel-" + month + ".zip";
    }

    /** Month boundaries, data and collection notes - no bytes, no responses. */
    public AccountantPackageData collect(YearMonth month, UUID locationId) {
        LocalDate first = month.atDay(1);
        LocalDate last = month.atEndOfMonth();
        Instant now = clock.instant();
        // The month is preliminary when its last day is today or later in Sofia. For the current
        // month `last` is not before today, so this is true; for any fully past month it is false.
        boolean preliminary = !last.isBefore(now.atZone(SOFIA).toLocalDate());

        List<String> notes = new ArrayList<>();
        String from = first.toString();
        String to = last.toString();

        // Stays null when the profile cannot be read, and `summary` then reports a null company
        // name, EIK and VAT number.
        PartnerServiceClient.CompanyView company = null;
        try {
            company = partnerServiceClient.getCompanyProfile();
        } catch (RuntimeException e) {
            notes.add("Данните на фирмата не можаха да се прочетат - въведете ги в Доставки → Фирма.");
        }
        String locationName = null;
        // A null `locationId` means the whole firm, and the location name stays null. A failed
        // lookup falls back to the UUID text without adding a note; a null response gives a null
        // name.
        if (locationId != null) {
            try {
                InventoryServiceClient.LocationView location = inventoryServiceClient.location(locationId);
                locationName = location == null ? null : location.name();
            } catch (RuntimeException e) {
                locationName = locationId.toString();
            }
        }

        boolean salesAvailable = true;
        SalesServiceClient.VatByRateView vat;
        SalesServiceClient.InvoicesView invoices;
        SalesServiceClient.ReturnsView returns;
        SalesServiceClient.ShiftsView shifts;
        // All four sales reads share one try block. If any one throws, every sales view, including
        // ones already read, is replaced with an empty view, so the package never mixes real and
        // missing sales data.
        try {
            vat = salesServiceClient.vatByRate(from, to, locationId, SALES_OPTIONS);
            invoices = salesServiceClient.accountingInvoices(from, to, locationId, SALES_OPTIONS);
            returns = salesServiceClient.accountingReturns(from, to, locationId, SALES_OPTIONS);
            shifts = salesServiceClient.shiftHistory(from, to, locationId, SALES_OPTIONS);
        } catch (RuntimeException e) {
            // The package goes on without sales, and the summary says so.
            log.warn("Пакет за счетоводителя {}: продажбите не се прочетоха: {}", month, e.toString());
            salesAvailable = false;
            notes.add("Продажбите не можаха да се прочетат (" + e.getClass().getSimpleName()
                    + ") - сървърът на касата не отговаря или е по-стар от пакета.");
            // The empty VAT view still carries the month's bounds and the preliminary flag, so
            // report headers keep the right period.
            vat = emptyVat(first, last, preliminary);
            invoices = new SalesServiceClient.InvoicesView(List.of(), List.of());
            returns = new SalesServiceClient.ReturnsView(List.of());
            shifts = new SalesServiceClient.ShiftsView(List.of(), List.of());
        }

        // Purchases come from this service's own data and are read whether or not sales were
        // available.
        AccountantPurchases.Purchases own = purchases.read(month, locationId);
        // May append a note to `notes` when the supplier list cannot be read.
        List<AccountantPackageData.Delivery> deliveries = withSupplierVat(own.deliveries(), notes);

        // Cash movements that are not on any shift of the month - neither on a listed shift nor
        // on another one. Only computed for the whole firm, and only when sales could be read.
        List<AccountantPackageData.LooseCash> outside = new ArrayList<>();
        // Example: cash move A is on a listed shift, B is in `movementsOnOtherShifts`, and C is in
        // neither. Only C lands in `outside`. Without sales, every move would look loose, so the
        // check is skipped.
        if (salesAvailable && locationId == null) {
            Set<UUID> onShifts = new HashSet<>();
            for (SalesServiceClient.ShiftRowView shift : shifts.shifts()) {
                // Shifts with a null movements list contribute nothing; the null check avoids a
                // `NullPointerException`.
                if (shift.movements() != null) {
                    shift.movements().forEach(m -> onShifts.add(m.sourceId()));
                }
            }
            if (shifts.movementsOnOtherShifts() != null) {
                onShifts.addAll(shifts.movementsOnOtherShifts());
            }
            for (AccountantPackageData.LooseCash move : own.cashMoves()) {
                if (!onShifts.contains(move.id())) {
                    outside.add(move);
                }
            }
        }
        // Expenses are not filtered by location, so a per-location package notes that it carries
        // the firm's full expense list.
        if (locationId != null && !own.expenses().isEmpty()) {
            notes.add("Разходите не са по обект - в пакета са всичките разходи с ДДС на фирмата за месеца.");
        }
        // The same `notes` list collected above is handed on and later shows on the summary.
        return new AccountantPackageData(month, first, last, locationId, locationName, preliminary, now,
                company, salesAvailable, notes, vat, invoices, returns, shifts, deliveries,
                own.expenses(), outside, own.supplierReturns());
    }

    /**
     * Enriches deliveries with the supplier's VAT number. Suppliers missing from the list are
     * looked up one by one; a supplier that cannot be read gets an empty number. When the supplier
     * list cannot be read at all, the VAT number is "?" and a note is added.
     */
    private List<AccountantPackageData.Delivery> withSupplierVat(
            List<AccountantPackageData.Delivery> deliveries, List<String> notes) {
        // An empty delivery list is returned as is, without calling the partner service at all.
        if (deliveries.isEmpty()) {
            return deliveries;
        }
        Map<UUID, String> vatNumbers = new HashMap<>();
        boolean read = true;
        try {
            for (PartnerServiceClient.PartnerView supplier : partnerServiceClient.suppliers()) {
                // A supplier without a VAT number is stored as an empty string, which
                // `blankToNull` later turns into null.
                vatNumbers.put(supplier.id(), supplier.vatNumber() == null ? "" : supplier.vatNumber());
            }
        } catch (RuntimeException e) {
            read = false;
            notes.add("ДДС номерата на доставчиците не можаха да се прочетат - в дневника за покупки е ЕИК.");
        }
        List<AccountantPackageData.Delivery> out = new ArrayList<>(deliveries.size());
        for (AccountantPackageData.Delivery d : deliveries) {
            // Each unknown supplier is fetched at most once, because the result is cached in
            // `vatNumbers`. A failed lookup is cached as an empty string, so later deliveries from
            // the same supplier do not retry it.
            if (read && d.supplierId() != null && !vatNumbers.containsKey(d.supplierId())) {
                // a deleted supplier must not become an error: a delivery outlives its card
                try {
                    PartnerServiceClient.PartnerView card = partnerServiceClient.getById(d.supplierId());
                    vatNumbers.put(d.supplierId(), card != null && card.vatNumber() != null ? card.vatNumber() : "");
                } catch (RuntimeException e) {
                    vatNumbers.put(d.supplierId(), "");
                }
            }
            // A null `supplierId` finds nothing in the map and yields null. Blank numbers become
            // null and real ones are trimmed.
            String vatNumber = read ? blankToNull(vatNumbers.get(d.supplierId())) : null;
            // All fields are copied unchanged except the VAT number, which is `?` when the
            // supplier list was unreadable.
            out.add(new AccountantPackageData.Delivery(d.id(), d.documentType(), d.ledgerType(), d.number(),
                    d.date(), d.deliveryDate(), d.paidOn(), d.enteredOn(), d.supplierId(), d.supplierName(),
                    d.supplierEik(), read ? vatNumber : "?", d.paymentMethod(), d.resolved(), d.lines(),
                    d.rates(), d.base(), d.vat(), d.total(), d.paidAmount(), d.dateEntered(), d.finishedOn()));
        }
        return out;
    }

    /**
     * Zero counts and empty lists; with no devices, `summary` reports zero devices and zero
     * receipts.
     */
    private static SalesServiceClient.VatByRateView emptyVat(LocalDate from, LocalDate to, boolean preliminary) {
        return new SalesServiceClient.VatByRateView(from, to, preliminary, List.of(), List.of(), List.of(),
                List.of(), 0, 0, 0, 0, BigDecimal.ZERO, List.of(), 0, BigDecimal.ZERO, List.of(), List.of(), 0, 0);
    }

    /** Summary of the very same data that go into the archive. */
    public AccountantDtos.Summary summary(AccountantPackageData data) {
        // Checks are computed from the data alone; missing-PDF warnings are added only later, in
        // `writeZip`.
        List<AccountantDtos.Check> checks = AccountantChecks.of(data);
        // Purchase totals use only deliveries that are in the ledger, while the delivery count
        // further down uses all of them.
        List<AccountantPackageData.Delivery> ledger = data.deliveries().stream()
                .filter(AccountantPackageData.Delivery::inLedger).toList();
        int inLedger = ledger.size();
        // Starts from `BigDecimal.ZERO`, so a month without expenses totals zero rather than null.
        BigDecimal expensesVat = data.expenses().stream()
                .map(AccountantPackageData.ExpenseRow::vat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        int receipts = data.vat().devices().stream().mapToInt(SalesServiceClient.DeviceVatView::receipts).sum();
        // Only the exact severity strings `ERROR` and `WARNING` are counted; a check with any
        // other severity adds to neither count.
        int errors = (int) checks.stream().filter(c -> "ERROR".equals(c.severity())).count();
        int warnings = (int) checks.stream().filter(c -> "WARNING".equals(c.severity())).count();
        PartnerServiceClient.CompanyView company = data.company();
        // The currency is fixed to EUR, and the file name is the same one `fileName` produces for
        // the archive.
        return new AccountantDtos.Summary(
                data.month().toString(), data.from(), data.to(), data.locationId(), data.preliminary(),
                data.salesAvailable(),
                company == null ? null : company.name(),
                company == null ? null : company.eik(),
                company == null ? null : company.vatNumber(),
                "EUR",
                AccountantRates.of(data.vat().turnover()),
                AccountantRates.of(data.vat().invoiced()),
                AccountantRates.of(data.vat().net()),
                AccountantRates.of(data.vat().creditNotesDue()),
                PurchaseLedger.credited(ledger),
                PurchaseLedger.withoutCredit(ledger),
                expensesVat,
                data.vat().devices().size(), data.shifts().shifts().size(), receipts,
                data.invoices().invoices().size(), data.returns().returns().size(),
                data.deliveries().size(), inLedger, data.expenses().size(),
                errors, warnings, checks, data.notes(), fileName(data.month()), data.generatedAt());
    }

    /**
     * Expects `summary` to have been built from the same `data`. `authorization` is passed through
     * to each part and to every invoice PDF fetch.
     */
    public void writeZip(AccountantPackageData data, AccountantDtos.Summary summary,
                         String authorization, OutputStream out) throws IOException {
        try {
            // The zip stream is finished but never closed, so the caller's output stays open.
            // Entry names are encoded in UTF-8 so the Cyrillic names survive.
            ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
            put(zip, "01_Отчет_чл119.pdf", pdf.article119(data));
            // Pushes the first entry's bytes to the output before the CSV entries are built.
            zip.flush();
            put(zip, "01_Отчет_чл119.csv", AccountantCsv.article119(data));
            put(zip, "02_Дневник_продажби.csv", AccountantCsv.salesLedger(data));
            put(zip, "03_Z_отчети.csv", AccountantCsv.zReports(data));
            put(zip, "04_Фактури_издадени.csv", AccountantCsv.invoices(data));
            put(zip, "05_Дневник_покупки.csv", AccountantCsv.purchaseLedger(data));
            put(zip, "05_Разходи_с_ДДС.csv", AccountantCsv.expenses(data));
            put(zip, "06_Касова_книга.csv", AccountantCsv.cashBook(data));

            // Each part writes straight into its own entry on the shared zip stream; closing that
            // stream would end the whole archive.
            for (AccountantPackagePart part : parts.orderedStream().toList()) {
                zip.putNextEntry(new ZipEntry(part.fileName()));
                part.write(data, authorization, zip);
                zip.closeEntry();
            }

            zip.flush();
            // One PDF per A4 invoice number.
            List<AccountantDtos.Check> missing = new ArrayList<>();
            Set<String> written = new HashSet<>();
            for (SalesServiceClient.InvoiceRowView invoice : data.invoices().invoices()) {
                // Skips non-A4 rows, rows without a number, and repeated numbers. `written.add`
                // returns false on a number's second row, so two rows numbered N fetch one PDF.
                if (!"A4".equals(invoice.kind()) || invoice.number() == null || !written.add(invoice.number())) {
                    continue;
                }
                // An invoice whose PDF cannot be fetched gets a text file and a warning instead
                // of failing the whole package.
                byte[] bytes;
                // A number is marked as written before the fetch, so a failed fetch is not retried
                // for a later row with the same number.
                try {
                    bytes = salesServiceClient.invoicePdf(invoice.saleId(), invoice.number(), authorization, PDF_OPTIONS);
                } catch (RuntimeException e) {
                    log.warn("Пакет за счетоводителя {}: фактура {} без PDF: {}", data.month(), invoice.number(), e.toString());
                    // The placeholder text ends in CRLF and sits under the same invoices folder
                    // prefix.
                    put(zip, MISSING_PDF_PREFIX + invoice.number() + ".txt",
                            "Фактура № " + invoice.number() + " не може да се вземе като PDF ("
                                    + e.getClass().getSimpleName() + "). Отпечатайте я от касата: Справки → Фактури.\r\n");
                    missing.add(new AccountantDtos.Check(AccountantChecks.INVOICE_PDF_MISSING, "WARNING",
                            AccountantChecks.day(invoice.issuedAt()), "фактура № " + invoice.number(),
                            "PDF-ът на фактурата не може да се вземе - в пакета е само в 04_Фактури_издадени.csv; отпечатайте я от касата.",
                            invoice.total()));
                    continue;
                }
                // Each fetched PDF becomes its own entry, named by `AccountantCsv.invoicePdfName`.
                put(zip, AccountantCsv.invoicePdfName(invoice.number()), bytes);
                zip.flush();
            }

            // When PDFs are missing, the checks file and summary PDF get a copy of the summary
            // with those warnings added. Both are written last so they can include them.
            AccountantDtos.Summary whole = missing.isEmpty() ? summary : withChecks(summary, missing);
            put(zip, "07_Проверки.csv", AccountantCsv.checks(whole.checks()));
            put(zip, "00_Резюме.pdf", pdf.summary(data, whole));
            // `finish` writes the zip central directory without closing the underlying stream.
            zip.finish();
            zip.flush();
        } catch (RuntimeException e) {
            // The response may already be committed; log the cause before failing the write
            log.warn("Пакет за счетоводителя {}: прекъснат", data.month(), e);
            throw new IOException("Пакетът за счетоводителя не може да се допише: " + e);
        }
    }

    /**
     * Rebuilds the summary with the extra checks appended and the warnings count raised by their
     * `WARNING` entries. Every check added by `writeZip` is a warning, so warnings grow by
     * `missing.size()` while errors stay unchanged.
     */
    private static AccountantDtos.Summary withChecks(AccountantDtos.Summary s, List<AccountantDtos.Check> more) {
        List<AccountantDtos.Check> checks = new ArrayList<>(s.checks());
        checks.addAll(more);
        int warnings = s.warnings() + (int) more.stream().filter(c -> "WARNING".equals(c.severity())).count();
        return new AccountantDtos.Summary(s.month(), s.from(), s.to(), s.locationId(), s.preliminary(),
                s.salesAvailable(),
                s.companyName(), s.companyEik(), s.companyVatNumber(), s.currency(), s.turnover(),
                s.invoiced(), s.withoutInvoice(), s.creditNotesDue(),
                s.purchases(), s.purchasesWithoutCredit(), s.expensesVat(),
                s.devices(), s.zReports(), s.receipts(), s.invoices(), s.returns(),
                s.deliveries(), s.deliveriesInLedger(), s.expensesWithVat(),
                s.errors(), warnings, checks, s.notes(), s.fileName(), s.generatedAt());
    }

    /**
     * Text entries are stored as UTF-8 bytes.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens, writes and closes one complete entry, so each call leaves the stream ready for the
     * next entry.
     */
    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Whitespace-only values count as blank, and kept values lose surrounding spaces.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

}
