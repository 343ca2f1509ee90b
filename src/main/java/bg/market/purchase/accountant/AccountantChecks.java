/*
 * Runs bookkeeping checks over one accountant package snapshot and returns a list of findings,
 * each a Check carrying a code, a severity, an optional date, a subject label, a message and an
 * optional amount. The entry method creates one list and hands it to a series of static passes,
 * and each pass appends to it. That list is the only state they share. When sales could not be
 * read, the passes that read shifts, invoices, VAT, devices and returns are skipped, while the
 * delivery and loose-cash passes always run. At the end the findings are sorted by severity and
 * then by date. Every instant is turned into a calendar day in the Sofia time zone.
 */
package bg.market.purchase.accountant;

import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AccountantDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Bookkeeping checks over an accountant package: a snapshot in, a list of
 * findings out. Messages are user-facing Bulgarian.
 */
public final class AccountantChecks {

    /**
     * Severity levels; rank turns them into sort keys 0, 1 and 2, and any other string sorts with
     * INFO.
     */
    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";
    public static final String INFO = "INFO";

    /**
     * Finding codes. Some codes cover more than one case: DAY_WITHOUT_Z is used for both open and
     * closed shifts, INVOICE_WITHOUT_RECEIPT for two invoice states, and DELIVERY_DATE_IS_PAYMENT
     * for three date sources.
     */
    static final String SALES_UNAVAILABLE = "SALES_UNAVAILABLE";
    static final String PRELIMINARY = "PRELIMINARY";
    static final String DAY_WITHOUT_Z = "DAY_WITHOUT_Z";
    static final String INVOICE_GAP = "INVOICE_GAP";
    static final String INVOICE_WITHOUT_RECEIPT = "INVOICE_WITHOUT_RECEIPT";
    static final String INVOICE_OTHER_MONTH = "INVOICE_OTHER_MONTH";
    static final String DEVICE_INVOICE_NUMBER = "DEVICE_INVOICE_NUMBER";
    static final String NOT_FISCALISED = "NOT_FISCALISED";
    static final String NO_FISCAL_NUMBER = "NO_FISCAL_NUMBER";
    static final String UNKNOWN_DEVICE = "UNKNOWN_DEVICE";
    static final String Z_NUMBER_UNKNOWN = "Z_NUMBER_UNKNOWN";
    static final String RATE_UNUSUAL = "RATE_UNUSUAL";
    static final String RATE_ZERO = "RATE_ZERO";
    static final String RATE_MISSING = "RATE_MISSING";
    static final String CREDIT_NOTE_NEEDED = "CREDIT_NOTE_NEEDED";
    static final String VOIDED_WITH_RECEIPT = "VOIDED_WITH_RECEIPT";
    static final String DELIVERY_NO_NUMBER = "DELIVERY_NO_NUMBER";
    static final String DELIVERY_NOT_TAX_DOCUMENT = "DELIVERY_NOT_TAX_DOCUMENT";
    static final String DELIVERY_TYPE_ASSUMED = "DELIVERY_TYPE_ASSUMED";
    static final String DELIVERY_NOT_FINISHED = "DELIVERY_NOT_FINISHED";
    static final String DELIVERY_NO_LINES = "DELIVERY_NO_LINES";
    static final String DELIVERY_DATE_IS_PAYMENT = "DELIVERY_DATE_IS_PAYMENT";
    static final String SUPPLIER_NO_VAT = "SUPPLIER_NO_VAT";
    static final String CASH_OUTSIDE_SHIFT = "CASH_OUTSIDE_SHIFT";
    static final String INVOICE_UNSETTLED = "INVOICE_UNSETTLED";
    static final String DUPLICATE_INVOICE = "DUPLICATE_INVOICE";
    static final String DELIVERY_AMOUNT_DIFFERS = "DELIVERY_AMOUNT_DIFFERS";
    static final String SUPPLIER_CREDIT_NOTE_EXPECTED = "SUPPLIER_CREDIT_NOTE_EXPECTED";
    public static final String INVOICE_PDF_MISSING = "INVOICE_PDF_MISSING";
    static final String ROW81_VAT = "ROW81_VAT";

    /** Explains how the VAT in row 81 is computed. */
    public static final String ROW81_VAT_TEXT = "ДДС в ред 81 е ДДС от Z отчетите "
            + "минус ДДС на фактурите към тях, не ставката по данъчната основа - "
            + "от „ДО × ставка“ може да се различава с няколко стотинки (закръгляне).";

    /**
     * Instants are turned into local days in this zone, so a sale at 22:30 UTC in summer (01:30
     * local, UTC+3) counts on the next calendar day.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /**
     * Two-digit day and month and a four-digit year, separated by dots, for dates in messages.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Holds only static checks, so no instances are created.
     */
    private AccountantChecks() {
    }

    /** All findings, loudest first. */
    public static List<AccountantDtos.Check> of(AccountantPackageData data) {
        // The single output list that every pass below appends to.
        List<AccountantDtos.Check> out = new ArrayList<>();

        // The preliminary note is dated with the package end date, so among the INFO findings it
        // sorts by that date rather than first.
        if (data.preliminary()) {
            out.add(new AccountantDtos.Check(PRELIMINARY, INFO, data.to(), null,
                    "Месецът още не е свършил - пакетът е ПРЕДВАРИТЕЛЕН: отворените "
                            + "смени са в него такива, каквито са сега.", null));
        }

        // Without sales data, the seven sales-based passes are skipped and a single ERROR stands
        // in for all of them.
        if (!data.salesAvailable()) {
            out.add(new AccountantDtos.Check(SALES_UNAVAILABLE, ERROR, null, null,
                    "Продажбите не можаха да се прочетат - в пакета липсват отчетът по "
                            + "чл. 119, Z отчетите, фактурите и касовата книга.", null));
        } else {
            daysWithoutZ(data, out);
            invoiceGaps(data, out);
            invoices(data, out);
            fiscalisation(data, out);
            devices(data, out);
            rates(data, out);
            returns(data, out);
        }
        // Deliveries, supplier returns and loose cash come from purchase-side data, so they are
        // checked whether or not sales were readable.
        deliveries(data, out);
        cashOutsideShifts(data, out);

        // List.sort is stable, so findings with the same severity and date keep the order the
        // passes produced them in, and undated findings come first within each severity.
        out.sort(Comparator.comparing((AccountantDtos.Check c) -> rank(c.severity()))
                .thenComparing(AccountantDtos.Check::date, Comparator.nullsFirst(Comparator.naturalOrder())));
        return out;
    }

    /**
     * Unknown or null severities rank 2, the same as INFO.
     */
    private static int rank(String severity) {
        return ERROR.equals(severity) ? 0 : WARNING.equals(severity) ? 1 : 2;
    }

    /** Every sale day needs its own Z report. */
    static void daysWithoutZ(AccountantPackageData data, List<AccountantDtos.Check> out) {
        // Uses the package generation time as "today" when it is set, so rebuilding an old package
        // judges open shifts against that day rather than the current clock.
        LocalDate today = data.generatedAt() == null
                ? LocalDate.now(SOFIA)
                : data.generatedAt().atZone(SOFIA).toLocalDate();
        // A shift with no close time has no Z report yet, so zDay is null for it.
        for (SalesServiceClient.ShiftRowView shift : data.shifts().shifts()) {
            LocalDate zDay = day(shift.closedAt());
            // A null list of sale days is treated as empty, and the shift then produces nothing.
            for (LocalDate saleDay : shift.saleDays() == null ? List.<LocalDate>of() : shift.saleDays()) {
                if (zDay == null) {
                    // For an open shift, only sale days before today are flagged, because today's
                    // sales can still be covered by a Z report closed later today.
                    if (saleDay.isBefore(today)) {
                        out.add(new AccountantDtos.Check(DAY_WITHOUT_Z, ERROR, saleDay, register(shift),
                                "Продажби от " + DAY.format(saleDay) + " са в смяна, отворена от "
                                        + DAY.format(day(shift.openedAt()))
                                        + " и още незатворена - за този ден няма Z отчет.", null));
                    }
                } else if (!saleDay.equals(zDay)) {
                    // For a closed shift, every sale day other than the Z day gets its own
                    // finding. For example, a shift with sales on two consecutive days that is
                    // closed on the second day flags the first day once.
                    out.add(new AccountantDtos.Check(DAY_WITHOUT_Z, ERROR, saleDay,
                            register(shift) + zLabel(shift),
                            "Продажби от " + DAY.format(saleDay) + " са в Z отчета от "
                                    + DAY.format(zDay) + " - за " + DAY.format(saleDay)
                                    + " няма дневен Z отчет (Наредба Н-18).", null));
                }
            }
        }
    }

    /** Per till: A4 invoice numbers must be consecutive. */
    static void invoiceGaps(AccountantPackageData data, List<AccountantDtos.Check> out) {
        // The TreeMap keeps tills in ascending code order, and each TreeSet sorts a till's numbers
        // and drops duplicates, so the scan below sees strictly increasing numbers.
        Map<Integer, TreeSet<Long>> numbers = new TreeMap<>();
        Map<Integer, SalesServiceClient.InvoiceRangeView> ranges = new java.util.LinkedHashMap<>();
        // Each range gives the last number a till issued before the period. If two ranges share a
        // till code, the later one replaces the earlier.
        if (data.invoices().ranges() != null) {
            data.invoices().ranges().forEach(r -> ranges.put(r.tillCode(), r));
        }
        for (SalesServiceClient.InvoiceRowView invoice : data.invoices().invoices()) {
            // Only A4 invoices with a till code and an all-digit number are counted. Device
            // invoices and non-numeric numbers cannot take part in gap detection.
            if ("A4".equals(invoice.kind()) && invoice.tillCode() != null && digits(invoice.number())) {
                numbers.computeIfAbsent(invoice.tillCode(), k -> new TreeSet<>())
                        .add(Long.parseLong(invoice.number()));
            }
        }
        for (Map.Entry<Integer, TreeSet<Long>> till : numbers.entrySet()) {
            SalesServiceClient.InvoiceRangeView range = ranges.get(till.getKey());
            // The baseline is the till's last earlier number when it is numeric. Otherwise it
            // stays null, the first number in the period becomes the baseline, and a gap before it
            // is not reported.
            Long previous = range == null || !digits(range.lastBefore())
                    ? null : Long.parseLong(range.lastBefore());
            for (long number : till.getValue()) {
                // A gap is any step of more than one. For example, previous 41 and next 45 give
                // from 42 and to 44, shown as a three-item range, while 41 then 43 gives a single
                // missing number, 42.
                if (previous != null && number > previous + 1) {
                    long from = previous + 1;
                    long to = number - 1;
                    out.add(new AccountantDtos.Check(INVOICE_GAP, ERROR, null,
                            "каса " + till.getKey(),
                            (from == to
                                    ? "Липсва фактура № " + format(from)
                                    : "Липсват фактури № " + format(from) + " - " + format(to)
                                            + " (" + (to - from + 1) + " бр.)")
                                    + " - номерата трябва да са поредни; ако е анулирана, тя също се предава.",
                            null));
                }
                // Advances the baseline after every number, whether or not a gap was found.
                previous = number;
            }
        }
    }

    /**
     * Judges every invoice on its own (device note, receipt state, month of the receipt's Z
     * report), then groups A4 invoice numbers by sale to find sales that were invoiced more than
     * once.
     */
    static void invoices(AccountantPackageData data, List<AccountantDtos.Check> out) {
        YearMonth month = data.month();
        for (SalesServiceClient.InvoiceRowView invoice : data.invoices().invoices()) {
            LocalDate issued = day(invoice.issuedAt());
            // Device invoices are labelled by their receipt number because, as the message below
            // states, the program does not keep their own number.
            String document = "DEVICE".equals(invoice.kind())
                    ? "фактура от ФУ, бон № " + nz(invoice.fiscalReceiptNumber())
                    : "фактура № " + invoice.number();

            if ("DEVICE".equals(invoice.kind())) {
                // Invoices printed by the fiscal device carry the device's number; noted for reference.
                out.add(new AccountantDtos.Check(DEVICE_INVOICE_NUMBER, INFO, issued,
                        document + " - " + nz(invoice.buyerName()),
                        "Фактурата е отпечатана от касовия апарат - номерът ѝ е на копието "
                                + "от апарата, програмата не го пази.", invoice.total()));
                // Device invoices get only the informational note. They skip the receipt and
                // other-month checks, and the duplicate scan below counts only A4 rows.
                continue;
            }

            // The three branches are exclusive, in this order: no fiscal receipt, receipt whose
            // shift is still open, closed shift but blank receipt number. An invoice gets at most
            // one of these warnings.
            if (!invoice.fiscalised()) {
                boolean voided = "VOIDED".equals(invoice.saleStatus());
                out.add(new AccountantDtos.Check(INVOICE_WITHOUT_RECEIPT, WARNING, issued, document,
                        voided
                                ? "Продажбата на фактурата е анулирана - фактурата не е извадена "
                                        + "от отчета по чл. 119."
                                : "Бонът на продажбата още чака да се отпечата - фактурата "
                                        + "не е извадена от отчета по чл. 119; ще се извади в "
                                        + "месеца на Z отчета, в който бонът се отпечата.", invoice.total()));
            } else if (invoice.countingShiftClosedAt() == null) {
                // Receipt printed, but its shift has no Z report yet.
                out.add(new AccountantDtos.Check(INVOICE_UNSETTLED, WARNING, issued, document,
                        "Смяната с бона на продажбата още е отворена - фактурата ще се извади "
                                + "от отчета по чл. 119 в месеца на нейния Z отчет.",
                        invoice.total()));
            } else if (invoice.fiscalReceiptNumber() == null || invoice.fiscalReceiptNumber().isBlank()) {
                out.add(new AccountantDtos.Check(INVOICE_WITHOUT_RECEIPT, WARNING, issued, document,
                        "Номерът на фискалния бон на продажбата не е записан - на фактурата "
                                + "няма връзка с бона (Н-18 чл. 26 ал. 7).", invoice.total()));
            }

            // The receipt's Z report falls in another month than the invoice.
            LocalDate receiptDay = day(invoice.countingShiftClosedAt());
            // Checked independently of the branch above. It needs a fiscalised invoice whose
            // counting shift is closed, and it compares that shift's close month with the package
            // month. The message then differs depending on whether the Z report came later or
            // earlier.
            if (invoice.fiscalised() && receiptDay != null && !YearMonth.from(receiptDay).equals(month)) {
                boolean later = YearMonth.from(receiptDay).isAfter(month);
                out.add(new AccountantDtos.Check(INVOICE_OTHER_MONTH, WARNING, issued, document,
                        "Фактурата е за бон от Z отчета от " + DAY.format(receiptDay) + " (друг месец). "
                                + (later ? "Изважда се от оборота по чл. 119 в месеца на Z отчета, не в този."
                                        : "Изважда се от оборота по чл. 119 тук, в месеца на фактурата.")
                                + " Фактурата е в дневника на месеца, в който е издадена.",
                        invoice.total()));
            }
        }

        // A sale with more than one A4 invoice, counting numbers issued in earlier months.
        Map<UUID, List<String>> numbers = new java.util.LinkedHashMap<>();
        // Maps each sale to a label for its first earlier-month invoice, made of the number plus
        // its issue day when known.
        Map<UUID, String> earlier = new java.util.LinkedHashMap<>();
        if (data.invoices().reissued() != null) {
            for (SalesServiceClient.ReissuedView r : data.invoices().reissued()) {
                // putIfAbsent returns null only for the first record of a sale, so only that
                // earlier number is added to the list. Later reissue records for the same sale are
                // ignored, and records missing a sale id or a number are skipped.
                if (r.saleId() != null && r.earlierNumber() != null
                        && earlier.putIfAbsent(r.saleId(), r.earlierNumber()
                                + (r.earlierIssuedAt() == null ? "" : " от " + DAY.format(day(r.earlierIssuedAt())))) == null) {
                    numbers.computeIfAbsent(r.saleId(), k -> new java.util.ArrayList<>()).add(r.earlierNumber());
                }
            }
        }
        // Keeps the first A4 row of each sale in this package, which supplies the finding's date,
        // receipt number and total.
        Map<UUID, SalesServiceClient.InvoiceRowView> rowOf = new java.util.LinkedHashMap<>();
        for (SalesServiceClient.InvoiceRowView invoice : data.invoices().invoices()) {
            if ("A4".equals(invoice.kind()) && invoice.saleId() != null) {
                // Earlier-month numbers were added first, so each list shows the earliest invoice
                // first, followed by this package's numbers.
                numbers.computeIfAbsent(invoice.saleId(), k -> new java.util.ArrayList<>()).add(invoice.number());
                rowOf.putIfAbsent(invoice.saleId(), invoice);
            }
        }
        for (Map.Entry<UUID, List<String>> sale : numbers.entrySet()) {
            SalesServiceClient.InvoiceRowView row = rowOf.get(sale.getKey());
            // Needs two or more numbers and at least one row in this package. A sale known only
            // from earlier months is not reported. For example, earlier number 100 plus current
            // 250 gives size 2 and a message naming 100 as the first.
            if (sale.getValue().size() >= 2 && row != null) {
                String first = earlier.get(sale.getKey());
                out.add(new AccountantDtos.Check(DUPLICATE_INVOICE, ERROR, day(row.issuedAt()),
                        "фактури № " + String.join(", ", sale.getValue()),
                        "Една продажба (бон " + nz(row.receiptNumber()) + ") има "
                                + sale.getValue().size() + " фактури"
                                + (first == null ? " - издадени от каси без връзка помежду си."
                                        : " - първата (№ " + first + ") е от по-ранен месец.")
                                + " От отчета по чл. 119 е извадена веднъж, с първата; излишната "
                                + "трябва да се анулира с кредитно известие.", row.total()));
            }
        }
    }

    /**
     * Reads the VAT summary's counters. A positive count produces a summary finding plus one
     * finding per listed sale.
     */
    static void fiscalisation(AccountantPackageData data, List<AccountantDtos.Check> out) {
        SalesServiceClient.VatByRateView vat = data.vat();
        if (vat.waitingForReceiptCount() > 0) {
            out.add(new AccountantDtos.Check(NOT_FISCALISED, ERROR, data.to(),
                    vat.waitingForReceiptCount() + " продажби",
                    "Продажби от месеца още чакат фискален бон (общо "
                            + money(vat.waitingForReceiptTotal()) + " €) - не са в никой Z отчет и в "
                            + "отчета по чл. 119; издайте боновете.",
                    vat.waitingForReceiptTotal()));
            // Each listed sale carries its own total while the summary carries the sum, so amounts
            // overlap across these findings. A null list adds only the summary.
            for (SalesServiceClient.SaleRefView sale : vat.waitingForReceipt() == null
                    ? List.<SalesServiceClient.SaleRefView>of() : vat.waitingForReceipt()) {
                out.add(new AccountantDtos.Check(NOT_FISCALISED, ERROR, day(sale.completedAt()),
                        "бон " + nz(sale.receiptNumber()),
                        "Чака фискален бон.", sale.total()));
            }
        }
        // Sales without a recorded fiscal number get only a summary warning, with no per-sale
        // rows.
        if (vat.withoutFiscalNumberCount() > 0) {
            out.add(new AccountantDtos.Check(NO_FISCAL_NUMBER, WARNING, null,
                    vat.withoutFiscalNumberCount() + " продажби",
                    "Продажби без записан номер на фискален бон (общо "
                            + money(vat.withoutFiscalNumberTotal()) + " €) - проверете ги срещу "
                            + "контролната лента на устройството.", vat.withoutFiscalNumberTotal()));
        }
    }

    /**
     * Checks the blank serial first, so a device with no serial is never also checked for a
     * missing Z number.
     */
    static void devices(AccountantPackageData data, List<AccountantDtos.Check> out) {
        for (SalesServiceClient.DeviceVatView device : data.vat().devices()) {
            if (device.deviceSerial() == null || device.deviceSerial().isBlank()) {
                out.add(new AccountantDtos.Check(UNKNOWN_DEVICE, WARNING, null,
                        device.receipts() + " бона",
                        "Продажби, за които не е записано от кое фискално устройство са - "
                                + "отчетът по чл. 119 ги дава като „неизвестно ФУ“.",
                        grossOf(device.turnover())));
            } else if (device.lastZNumber() == null || device.lastZNumber().isBlank()) {
                out.add(new AccountantDtos.Check(Z_NUMBER_UNKNOWN, WARNING, null,
                        "ФУ " + device.deviceSerial(),
                        "Номерът на последния Z отчет на устройството за месеца не е записан - "
                                + "препишете го от отпечатания Z отчет в ред 81 и в отчета по чл. 119.",
                        null));
            }
        }
    }

    /**
     * Collects every distinct normalised VAT rate from device turnover and invoice lines. The
     * TreeSet orders rates ascending, so unusual-rate findings appear from lowest to highest.
     */
    static void rates(AccountantPackageData data, List<AccountantDtos.Check> out) {
        Set<BigDecimal> seen = new TreeSet<>();
        for (SalesServiceClient.DeviceVatView device : data.vat().devices()) {
            for (SalesServiceClient.RateView r : device.turnover()) {
                seen.add(AccountantRates.normal(r.vatPercent()));
            }
        }
        for (SalesServiceClient.InvoiceRowView invoice : data.invoices().invoices()) {
            invoice.rates().forEach(rate -> seen.add(AccountantRates.normal(rate.vatPercent())));
        }
        // One ERROR for each distinct rate that AccountantRates does not treat as standard.
        for (BigDecimal rate : seen) {
            if (!AccountantRates.standard(rate)) {
                out.add(new AccountantDtos.Check(RATE_UNUSUAL, ERROR, null,
                        rate.toPlainString() + " %",
                        "Ставка на ДДС извън 20 %, 9 % и 0 % - проверете данъчната група на "
                                + "артикулите; в дневника е само в общата данъчна основа.", null));
            }
        }
        // Fires if zero-rate lines were counted or a zero rate was seen anywhere. signum ignores
        // scale, so 0 and 0.00 both match. The count in the label can be 0 when only the seen rate
        // triggered it.
        if (data.vat().zeroRateLines() > 0 || seen.stream().anyMatch(rate -> rate.signum() == 0)) {
            out.add(new AccountantDtos.Check(RATE_ZERO, WARNING, null,
                    data.vat().zeroRateLines() + " реда",
                    "Продажби с 0 % (група А на фискалното устройство): нулева ставка или "
                            + "освободена доставка - решава счетоводителят; в дневника са в колона "
                            + "„ДО 0 % / освободени“.", null));
        }
        // Lines without a recorded rate produce a single warning with their count.
        if (data.vat().linesWithoutRate() > 0) {
            out.add(new AccountantDtos.Check(RATE_MISSING, WARNING, null,
                    data.vat().linesWithoutRate() + " реда",
                    "Продадени редове без записана ставка (стари продажби) - приети са по 20 %.",
                    null));
        }
        // The note explaining row 81 VAT is added only when at least one device reported turnover.
        if (!data.vat().devices().isEmpty()) {
            out.add(new AccountantDtos.Check(ROW81_VAT, INFO, null, "ред 81",
                    ROW81_VAT_TEXT, null));
        }
    }

    /**
     * For each returned or voided sale, an invoiced sale asks for a credit note, and a voided sale
     * with a printed receipt asks for the device to be checked. The two tests are independent, so
     * one row can produce both findings.
     */
    static void returns(AccountantPackageData data, List<AccountantDtos.Check> out) {
        for (SalesServiceClient.ReturnRowView r : data.returns().returns()) {
            // Dated by the return time, otherwise by the void time. If both are null, the finding
            // has no date and sorts first.
            LocalDate day = day(r.returnedAt() != null ? r.returnedAt() : r.voidedAt());
            String receipt = "бон " + nz(r.receiptNumber())
                    + (r.fiscalReceiptNumber() == null ? "" : " (ФБ " + r.fiscalReceiptNumber() + ")");
            // An invoiced sale asks for a credit note whether it was voided or returned; only the
            // wording differs.
            if (r.invoiced()) {
                out.add(new AccountantDtos.Check(CREDIT_NOTE_NEEDED, ERROR, day,
                        "фактура " + String.join(", ", r.invoiceNumbers()),
                        "Фактурираната продажба е " + ("VOIDED".equals(r.status())
                                ? "анулирана" : "върната (сторно)")
                                + " - нужно е кредитно известие към фактурата (ЗДДС чл. 115, "
                                + "до 5 дни); програмата не издава КИ. Сторното ѝ не е в ред 81 - "
                                + "то е на кредитното известие.", r.total()));
            }
            // Requires both the fiscalised flag and a non-blank fiscal receipt number before
            // warning.
            if ("VOIDED".equals(r.status()) && r.fiscalised()
                    && r.fiscalReceiptNumber() != null && !r.fiscalReceiptNumber().isBlank()) {
                // Voided in the program after a fiscal receipt was printed.
                out.add(new AccountantDtos.Check(VOIDED_WITH_RECEIPT, WARNING, day, receipt,
                        "Продажбата е анулирана в програмата, но има фискален бон - не е в Z "
                                + "отчетите на системата; проверете сторно бона на устройството.",
                        r.total()));
            }
        }
    }

    /**
     * Each delivery is checked in turn. After the deliveries, every supplier return adds one
     * warning expecting a supplier credit note.
     */
    static void deliveries(AccountantPackageData data, List<AccountantDtos.Check> out) {
        // Remembers suppliers already warned about a missing VAT number, so each supplier gets
        // that warning at most once per package.
        Set<UUID> suppliersTold = new HashSet<>();
        for (AccountantPackageData.Delivery d : data.deliveries()) {
            String document = (d.documentType() == null ? "доставка" : d.documentType())
                    + " " + (d.number() == null || d.number().isBlank() ? "без номер" : "№ " + d.number())
                    + " - " + nz(d.supplierName());
            // A null ledger type means the document is outside the purchase ledger. A document
            // type that starts with the credit prefix after trimming and lowercasing gets the
            // credit-note wording, and any other type gets the non-tax-document wording.
            if (d.ledgerType() == null) {
                // Not a tax document: left out of the purchase ledger.
                boolean creditNote = d.documentType() != null
                        && d.documentType().trim().toLowerCase(Locale.ROOT).startsWith("кредит");
                out.add(new AccountantDtos.Check(DELIVERY_NOT_TAX_DOCUMENT, WARNING, d.date(), document,
                        creditNote
                                ? "Кредитно известие от доставчика - не е в дневника за покупки "
                                        + "(програмата би го записала с положителни суми); впишете го "
                                        + "като документ 03 с отрицателни суми."
                                : "Документът не е данъчен (" + nz(d.documentType())
                                        + ") - не е в дневника за покупки; поискайте фактурата от доставчика.",
                        d.total()));
                // Non-ledger documents get only that warning; none of the checks below apply to
                // them.
                continue;
            }
            // The checks from here on are independent, so one delivery can collect several
            // findings.
            if (d.documentType() == null || d.documentType().isBlank()) {
                out.add(new AccountantDtos.Check(DELIVERY_TYPE_ASSUMED, INFO, d.date(), document,
                        "Видът на документа не е въведен - приет е за фактура (01).", null));
            }
            // A delivery with no number stays out of the ledger, so this is an ERROR rather than a
            // warning.
            if (d.number() == null || d.number().isBlank()) {
                out.add(new AccountantDtos.Check(DELIVERY_NO_NUMBER, ERROR, d.date(), document,
                        "Доставка без номер на документа - не е в дневника за покупки; "
                                + "въведете номера в Доставки.", d.total()));
            }
            // An unfinished delivery started in an earlier month than the package also shows its
            // start date in the message.
            if (!d.resolved()) {
                // An unfinished delivery enters the ledger of the month it is finished in.
                boolean earlier = d.enteredOn() != null
                        && YearMonth.from(d.enteredOn()).isBefore(data.month());
                out.add(new AccountantDtos.Check(DELIVERY_NOT_FINISHED, WARNING, d.date(), document,
                        "Доставката не е приключена"
                                + (earlier ? " (започната на " + DAY.format(d.enteredOn()) + ")" : "")
                                + " - не е в дневника за покупки; влиза в този на месеца, в който се приключи.",
                        d.total()));
            }
            // With no lines, the paid amount is the only figure available. Otherwise the line
            // total from PurchaseLedger is compared with the paid amount, and more than one cent
            // apart is flagged. For example, 120.00 against 120.01 passes, while 120.00 against
            // 120.02 is flagged with amount 0.02, paid minus booked.
            if (d.lines() == 0) {
                out.add(new AccountantDtos.Check(DELIVERY_NO_LINES, ERROR, d.date(), document,
                        "Доставка без въведени редове - ДДС по нея не е известен и не е в "
                                + "дневника за покупки.", d.paidAmount()));
            } else if (d.paidAmount() != null
                    && PurchaseLedger.of(d).total().subtract(d.paidAmount()).abs()
                            .compareTo(new BigDecimal("0.01")) > 0) {
                // The line total must match the document amount to within a cent.
                BigDecimal booked = PurchaseLedger.of(d).total();
                out.add(new AccountantDtos.Check(DELIVERY_AMOUNT_DIFFERS, WARNING, d.date(), document,
                        "Сумата по редовете" + (d.creditRight() ? " с ДДС (" : " (") + money(booked)
                                + " €) не е сумата на документа (" + money(d.paidAmount())
                                + " €) - сверете редовете с хартията.",
                        d.paidAmount().subtract(booked)));
            }
            // When the document date was not entered, name the event it was taken from.
            String whose = d.dateEntered() || d.date() == null ? null
                    : d.date().equals(d.paidOn()) ? "плащането"
                            : d.paidOn() == null && d.date().equals(d.enteredOn()) ? "въвеждането"
                                    : d.date().equals(d.finishedOn()) ? "приключването" : null;
            // whose is null when the date was typed in or is missing. Otherwise it names the
            // payment day first, then the entry day (only when there is no payment date), then the
            // finishing day, and stays null if none of these matches.
            if (whose != null) {
                out.add(new AccountantDtos.Check(DELIVERY_DATE_IS_PAYMENT, INFO, d.date(), document,
                        "Датата на документа е денят на " + whose
                                + " - истинската дата на фактурата може да е друга; сверете с хартията "
                                + "(Доставки → „Дата на фактурата“).", null));
            }
            // The set is added to last, so a supplier is marked as warned only when all the other
            // conditions already hold.
            if (d.supplierId() != null && (d.supplierVatNumber() == null || d.supplierVatNumber().isBlank())
                    && d.ledgerType() != null && suppliersTold.add(d.supplierId())) {
                out.add(new AccountantDtos.Check(SUPPLIER_NO_VAT, WARNING, null,
                        nz(d.supplierName()) + (d.supplierEik() == null ? "" : ", ЕИК " + d.supplierEik()),
                        "Доставчикът няма ДДС номер в Доставчици - документите му са в "
                                + "дневника без право на кредит (цялата сума като основа, без ДДС); "
                                + "ако е регистриран по ДДС - допълнете номера.", null));
            }
        }
        // Each supplier return adds a warning dated on its confirmation day, with the credit
        // amount expected from the supplier.
        for (AccountantPackageData.SupplierReturnRow r : data.supplierReturns()) {
            out.add(new AccountantDtos.Check(SUPPLIER_CREDIT_NOTE_EXPECTED, WARNING, r.confirmedOn(),
                    "протокол " + nz(r.protocolNumber()) + " - " + nz(r.supplierName()),
                    "Стоката е върната на доставчика"
                            + (r.invoiceNumber() == null ? "" : " (по фактура № " + r.invoiceNumber() + ")")
                            + " - очаква се кредитно известие от него; впишете го в дневника за "
                            + "покупки, когато дойде.", r.creditAmount()));
        }
    }

    /**
     * Cash moves made with no open shift: they are in no register's cash
     * book. One warning per move.
     */
    static void cashOutsideShifts(AccountantPackageData data, List<AccountantDtos.Check> out) {
        // One warning per loose cash move. Any kind other than "OUT" is treated as money brought
        // in.
        for (AccountantPackageData.LooseCash cash : data.cashOutsideShifts()) {
            out.add(new AccountantDtos.Check(CASH_OUTSIDE_SHIFT, WARNING, day(cash.at()),
                    ("OUT".equals(cash.kind()) ? "изведена" : "въведена") + " сума",
                    "Служебна сума без отворена смяна - не е в касовата книга на нито една каса"
                            + (cash.reason() == null ? "" : " (" + cash.reason() + ")") + ".",
                    cash.amount()));
        }
    }

    /**
     * Falls back to a generic till label when the shift has no register name.
     */
    private static String register(SalesServiceClient.ShiftRowView shift) {
        return shift.registerName() == null ? "каса" : shift.registerName();
    }

    /**
     * Appends the Z number only when the shift has one, otherwise nothing.
     */
    private static String zLabel(SalesServiceClient.ShiftRowView shift) {
        return shift.fiscalZNumber() == null ? "" : ", Z № " + shift.fiscalZNumber();
    }

    /**
     * Sums gross turnover across rates, counting a null gross as zero. An empty list gives zero.
     */
    private static BigDecimal grossOf(List<SalesServiceClient.RateView> rates) {
        return rates.stream()
                .map(r -> r.gross() == null ? BigDecimal.ZERO : r.gross())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Null-safe, so callers pass optional instants directly and get a null day back.
     */
    static LocalDate day(Instant at) {
        return at == null ? null : at.atZone(SOFIA).toLocalDate();
    }

    /**
     * The 18-character limit keeps Long.parseLong from overflowing, since every 18-digit number is
     * below Long.MAX_VALUE (19 digits). Null and empty strings are rejected.
     */
    private static boolean digits(String value) {
        return value != null && !value.isEmpty() && value.length() <= 18
                && value.chars().allMatch(Character::isDigit);
    }

    /**
     * Zero-pads to ten digits, so 42 becomes 0000000042. Longer numbers are printed in full.
     */
    private static String format(long number) {
        return String.format("%010d", number);
    }

    /**
     * Rounds half-up to two decimals and uses a decimal comma, so 12.345 becomes 12,35 and null
     * becomes 0,00.
     */
    private static String money(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value)
                .setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Turns null into an empty string so labels can be joined without printing "null".
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
