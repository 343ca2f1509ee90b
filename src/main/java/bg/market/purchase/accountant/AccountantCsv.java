/*
 * Builds the text of each CSV table in the accountant package from an AccountantPackageData (and,
 * for the findings table, a list of checks): Article 119 turnover per device and rate, the sales
 * ledger, Z reports, invoices, the purchase ledger, expenses, the cash book and the check
 * findings. Each public table method creates a Table with one of the fixed header lists, adds one
 * row per source item plus total rows where the table has them, and returns the accumulated text.
 * Table checks every row's cell count against its header and passes each value through cell. cell
 * formats BigDecimal as two-decimal comma money, LocalDate as dd.MM.yyyy and a Cell as it stands,
 * and sends any other value through escape. The static members share only constant formatters and
 * column lists, so the methods can be called in any order.
 */
package bg.market.purchase.accountant;

import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AccountantDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The CSV files of the accountant package: {@code ;}-delimited, CRLF line breaks, a UTF-8 BOM
 * and a comma decimal separator. An empty value is an empty field.
 */
public final class AccountantCsv {

    /**
     * Money and rate cells use a comma as the decimal separator, so fields are split by a
     * semicolon instead; escape quotes any text that contains it.
     */
    public static final String SEPARATOR = ";";
    /**
     * Table appends this after the header and after every row.
     */
    public static final String NEWLINE = "\r\n";

    /** The counterparty name of the population row. */
    public static final String POPULATION = "Население";
    /** The counterparty ID of the population row. */
    public static final String POPULATION_ID = "999999999999999";

    /**
     * Instants are shown in this zone, so a shift closed at 22:30 UTC in summer (UTC+3) prints as
     * 01:30 on the next day.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /**
     * Formats LocalDate cells as a two-digit day, a two-digit month and a four-digit year,
     * separated by dots.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * An Instant carries no zone, so without withZone this formatter could not resolve the date
     * and time fields of an Instant and format would throw.
     */
    private static final DateTimeFormatter MOMENT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    /**
     * Written in the currency column of every row, including total rows; the checks table writes
     * it only when the finding has an amount.
     */
    private static final String EUR = "EUR";

    // ---- columns ----

    static final List<String> ARTICLE_119 = List.of(
            "ФУ", "Период от", "Период до", "Последен Z №", "Ставка %", "Група",
            "Оборот с ДДС", "Оборот ДО", "Оборот ДДС",
            "Фактурирано с ДДС", "Фактурирано ДО", "Фактурирано ДДС",
            "Дължими КИ с ДДС", "Дължими КИ ДО", "Дължими КИ ДДС",
            "Без фактура с ДДС", "Без фактура ДО", "Без фактура ДДС",
            "Валута", "Статус");

    /**
     * Each of these header lists fixes its table's column count, and Table.row throws when a row
     * has a different number of cells. A new column here therefore needs a matching value, in the
     * same position, in every row call for that table, total and note rows included.
     */
    static final List<String> SALES_LEDGER = List.of(
            "Пор. №", "Вид на документа", "Номер на документа", "Дата на документа",
            "ИН на контрагента", "Име на контрагента", "Вид на стоката/услугата",
            "Общ размер на ДО", "Общ размер на ДДС",
            "ДО 20 %", "ДДС 20 %", "ДО 9 %", "ДДС 9 %", "ДО 0 % / освободени",
            "Валута", "ФУ", "Бележка");

    static final List<String> Z_REPORTS = List.of(
            "Дата на Z", "Каса", "ФУ", "Z № (ФУ)", "Отворена", "Затворена",
            "Отворил", "Затворил", "Бонове", "Сторно бонове",
            "Б 20 % продажби", "Б 20 % сторно", "Б 20 % нето", "Б 20 % ДО", "Б 20 % ДДС",
            "Г 9 % продажби", "Г 9 % сторно", "Г 9 % нето", "Г 9 % ДО", "Г 9 % ДДС",
            "А 0 % продажби", "А 0 % сторно", "А 0 % нето",
            "Друга ставка нето", "Общо нето", "В брой", "С карта", "С ваучер",
            "Върнати в брой", "Върнати с карта", "Върнати с ваучер",
            "Служебно въведени", "Служебно изведени",
            "Начална сума", "Очаквана сума", "Преброена сума", "Разлика",
            "Нефискализирани бр.", "Нефискализирани сума",
            "Валута", "Статус");

    /**
     * The row in invoices() supplies these 28 values in this order.
     */
    static final List<String> INVOICES = List.of(
            "№ на фактурата", "Вид", "Дата на издаване", "Дата на продажбата",
            "Купувач", "Вид ИН", "ЕИК/ЕГН", "ДДС №", "Адрес", "Получател",
            "ДО 20 %", "ДДС 20 %", "ДО 9 %", "ДДС 9 %", "ДО 0 % / освободени",
            "Общо ДО", "Общо ДДС", "Общо", "Плащане",
            "Фискален бон №", "УНП", "Вътрешен бон №", "ФУ", "Статус",
            "Основание 0 %", "Издал", "Файл", "Валута");

    static final List<String> PURCHASE_LEDGER = List.of(
            "Пор. №", "Вид на документа", "Номер на документа", "Дата на документа",
            "ИН на доставчика", "Име на доставчика", "Вид на стоката/услугата",
            "ДО без право на кредит", "ДО с право на пълен кредит", "ДДС с право на пълен кредит",
            "ДО 20 %", "ДДС 20 %", "ДО 9 %", "ДДС 9 %",
            "Общо", "Право на кредит", "Плащане", "Дата на доставка", "Валута");

    static final List<String> EXPENSES = List.of(
            "Дата", "Вид", "Описание", "Сума с ДДС", "ДДС %", "ДДС", "Без ДДС",
            "Източник", "Валута");

    static final List<String> CASH_BOOK = List.of(
            "Дата", "Каса", "Смяна от", "Смяна до", "Начална сума",
            "Продажби в брой", "Сторно в брой", "Служебно въведени", "Служебно изведени",
            "Основание", "Крайна сума", "Преброена сума", "Разлика", "Валута");

    static final List<String> CHECKS = List.of(
            "Код", "Важност", "Дата", "Документ", "Описание", "Сума", "Валута");

    /**
     * Only static members are used, so no instance is ever made.
     */
    private AccountantCsv() {}

    /** One row per device and rate of the period, then the totals over all devices. */
    public static String article119(AccountantPackageData data) {
        Table t = new Table(ARTICLE_119);
        // The preliminary flag is repeated in the last column of every device row and every total
        // row.
        String status = data.preliminary() ? "ПРЕДВАРИТЕЛЕН" : "";
        // Each device's four rate lists are kept, so the total rows below can sum each column
        // across all devices.
        List<List<AccountantDtos.RateTotal>> turnovers = new ArrayList<>();
        List<List<AccountantDtos.RateTotal>> invoicedByDevice = new ArrayList<>();
        List<List<AccountantDtos.RateTotal>> creditsByDevice = new ArrayList<>();
        List<List<AccountantDtos.RateTotal>> netsByDevice = new ArrayList<>();
        for (SalesServiceClient.DeviceVatView device : data.vat().devices()) {
            List<AccountantDtos.RateTotal> turnover = AccountantRates.of(device.turnover());
            List<AccountantDtos.RateTotal> invoiced = AccountantRates.of(device.invoiced());
            List<AccountantDtos.RateTotal> credit = AccountantRates.of(device.creditNotesDue());
            List<AccountantDtos.RateTotal> net = AccountantRates.of(device.net());
            turnovers.add(turnover);
            invoicedByDevice.add(invoiced);
            creditsByDevice.add(credit);
            netsByDevice.add(net);
            // Every rate that appears in any of the device's four columns gets a row.
            for (BigDecimal rate : AccountantRates.ratesOf(List.of(turnover, invoiced, credit, net))) {
                // rateRow picks the value at this rate from each of the four lists. The Z number
                // goes through text, so a digits-only number stays text in a spreadsheet.
                rateRow(t, deviceName(device.deviceSerial()), data, text(device.lastZNumber()), rate,
                        turnover, invoiced, credit, net, status);
            }
        }
        // The total rows use the summed lists, and their rates are taken again from those sums
        // rather than from any single device.
        List<AccountantDtos.RateTotal> turnover = AccountantRates.sum(turnovers);
        List<AccountantDtos.RateTotal> invoiced = AccountantRates.sum(invoicedByDevice);
        List<AccountantDtos.RateTotal> credit = AccountantRates.sum(creditsByDevice);
        List<AccountantDtos.RateTotal> net = AccountantRates.sum(netsByDevice);
        for (BigDecimal rate : AccountantRates.ratesOf(List.of(turnover, invoiced, credit, net))) {
            // Total rows carry "Общо" in the device column and an empty Z number.
            rateRow(t, "Общо", data, "", rate, turnover, invoiced, credit, net, status);
        }
        return t.toString();
    }

    /**
     * Writes one 20-cell row: device, period bounds, Z number, rate (a comma Cell), the group from
     * AccountantRates.group, then gross, base and VAT for turnover, invoiced, credit notes due and
     * net, then currency and status. The order of the amount triples must follow the header, where
     * net fills the "Без фактура" columns.
     */
    private static void rateRow(
            Table t, String device, AccountantPackageData data, Object zNumber,
            BigDecimal rate,
            List<AccountantDtos.RateTotal> turnover, List<AccountantDtos.RateTotal> invoiced,
            List<AccountantDtos.RateTotal> credit, List<AccountantDtos.RateTotal> net,
            String status) {
        AccountantDtos.RateTotal turnoverAt = AccountantRates.at(turnover, rate);
        AccountantDtos.RateTotal invoicedAt = AccountantRates.at(invoiced, rate);
        AccountantDtos.RateTotal creditAt = AccountantRates.at(credit, rate);
        AccountantDtos.RateTotal netAt = AccountantRates.at(net, rate);
        t.row(device, data.from(), data.to(), zNumber, rate(rate), AccountantRates.group(rate),
                turnoverAt.gross(), turnoverAt.base(), turnoverAt.vat(),
                invoicedAt.gross(), invoicedAt.base(), invoicedAt.vat(),
                creditAt.gross(), creditAt.base(), creditAt.vat(),
                netAt.gross(), netAt.base(), netAt.vat(),
                EUR, status);
    }

    /** The sales ledger of the period: one row per device, one per invoice, then the totals. */
    public static String salesLedger(AccountantPackageData data) {
        Table t = new Table(SALES_LEDGER);
        // Sequence numbers run from 1 over the device rows and then the invoice rows; the total
        // row has none.
        int seq = 0;
        // Every row's rate list is collected here, so the total row sums device rows and invoice
        // rows together.
        List<List<AccountantDtos.RateTotal>> columns = new ArrayList<>();
        // The sales of each device without an invoice.
        for (SalesServiceClient.DeviceVatView device : data.vat().devices()) {
            List<AccountantDtos.RateTotal> net = AccountantRates.of(device.net());
            columns.add(net);
            // Each device gets one type-81 row dated the period end. It uses the population ID and
            // name as counterparty, the device's net list as amounts and its last Z number as the
            // document number. The note adds a remark when no Z number was recorded and another
            // when the data is preliminary.
            ledgerRow(t, ++seq, "81", text(device.lastZNumber()), data.to(),
                    POPULATION_ID, POPULATION, net, deviceName(device.deviceSerial()),
                    "Отчет за извършените продажби без фактура (ЗДДС чл. 119)"
                            + (device.lastZNumber() == null
                            ? "; номерът на последния Z не е записан" : "")
                            + (data.preliminary() ? "; ПРЕДВАРИТЕЛЕН" : ""));
        }
        // The issued invoices.
        for (SalesServiceClient.InvoiceRowView invoice : sortedInvoices(data)) {
            List<AccountantDtos.RateTotal> rates = AccountantRates.of(invoice.rates());
            columns.add(rates);
            // A DEVICE-kind invoice leaves the number column empty, and its note carries the
            // fiscal receipt number; nz writes a null receipt number as empty text.
            boolean device = "DEVICE".equals(invoice.kind());
            StringBuilder note = new StringBuilder(device
                    ? "фактура от касовия апарат, бон № " + nz(invoice.fiscalReceiptNumber())
                    + " - номерът на фактурата е на копието" : "");
            // The returned-sale remark is preceded by "; " only when the device remark is already
            // there.
            if (invoice.returned()) {
                if (!note.isEmpty()) note.append("; ");
                note.append("продажбата е върната - нужно е кредитно известие");
            }
            // Invoice rows are type 01, dated by the day of issue, with the counterparty from
            // counterpartyId.
            ledgerRow(t, ++seq, "01", device ? "" : text(invoice.number()), day(invoice.issuedAt()),
                    counterpartyId(invoice), invoice.buyerName(), rates,
                    deviceName(invoice.fiscalDeviceSerial()), note.toString());
        }
        // The total row fills the base and VAT over all rates, then the 20 %, 9 % and 0 % columns;
        // the identity, name and note columns stay empty.
        List<AccountantDtos.RateTotal> total = AccountantRates.sum(columns);
        t.row("", "", "", "", "", "Общо", "",
                AccountantRates.baseOf(total), AccountantRates.vatOf(total),
                AccountantRates.at(total, AccountantRates.STANDARD).base(),
                AccountantRates.at(total, AccountantRates.STANDARD).vat(),
                AccountantRates.at(total, AccountantRates.REDUCED).base(),
                AccountantRates.at(total, AccountantRates.REDUCED).vat(),
                AccountantRates.at(total, BigDecimal.ZERO).base(),
                EUR, "", "");
        return t.toString();
    }

    /**
     * Writes one 17-cell sales-ledger row with goods as the item kind. The ID goes through text,
     * so a digits-only ID stays text.
     */
    private static void ledgerRow(
            Table t, int seq, String type, Object number, LocalDate date, String id,
            String name, List<AccountantDtos.RateTotal> rates, String device, String note) {
        t.row(seq, type, number, date,
                text(id), name, "Стоки",
                AccountantRates.baseOf(rates), AccountantRates.vatOf(rates),
                AccountantRates.at(rates, AccountantRates.STANDARD).base(),
                AccountantRates.at(rates, AccountantRates.STANDARD).vat(),
                AccountantRates.at(rates, AccountantRates.REDUCED).base(),
                AccountantRates.at(rates, AccountantRates.REDUCED).vat(),
                AccountantRates.at(rates, BigDecimal.ZERO).base(),
                EUR, device, note);
    }

    /**
     * The buyer's VAT number (a digits-only one prefixed with BG), otherwise the buyer's ID
     * number.
     */
    static String counterpartyId(SalesServiceClient.InvoiceRowView invoice) {
        // Spaces are removed before the digit check. "123 456 789" becomes "123456789" and then
        // "BG123456789", while "bg123456789" is upper-cased to "BG123456789". Only when the VAT
        // number is null or blank does the trimmed ID number apply, and when both are null the
        // result is empty.
        String vat = invoice.buyerVatNumber() == null
                ? "" : invoice.buyerVatNumber().replace(" ", "").trim();
        if (!vat.isEmpty()) {
            return vat.chars().allMatch(Character::isDigit) ? "BG" + vat : vat.toUpperCase(Locale.ROOT);
        }
        return invoice.buyerIdNumber() == null ? "" : invoice.buyerIdNumber().trim();
    }

    /** The Z reports of the period, one row per shift. */
    public static String zReports(AccountantPackageData data) {
        Table t = new Table(Z_REPORTS);
        // Open shifts are written too; their status cell reads as open (X report).
        for (SalesServiceClient.ShiftRowView s : data.shifts().shifts()) {
            List<AccountantDtos.RateTotal> sales = AccountantRates.of(s.sales());
            List<AccountantDtos.RateTotal> returned = AccountantRates.of(s.returned());
            List<AccountantDtos.RateTotal> turnover = AccountantRates.of(s.turnover());
            // The gross turnover at every rate that is not one of the standard ones.
            BigDecimal other = turnover.stream()
                    .filter(r -> !AccountantRates.standard(r.vatPercent()))
                    .map(AccountantDtos.RateTotal::gross)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The 20 % and 9 % turnover entries are looked up once, because each fills three
            // cells.
            AccountantDtos.RateTotal t20 = AccountantRates.at(turnover, AccountantRates.STANDARD);
            AccountantDtos.RateTotal t9 = AccountantRates.at(turnover, AccountantRates.REDUCED);
            // The device column prefers the serial of the device that printed the Z report over
            // the shift's own device serial. The 0 % rate gets sales, returns and net but no base
            // or VAT columns, and "Общо нето" is the gross over every rate.
            t.row(day(s.closedAt()), s.registerName(),
                    deviceName(s.fiscalZDeviceSerial() != null
                            ? s.fiscalZDeviceSerial() : s.deviceSerial()),
                    text(s.fiscalZNumber()),
                    moment(s.openedAt()), moment(s.closedAt()), s.openedBy(), s.closedBy(),
                    s.receipts(), s.returns(),
                    AccountantRates.at(sales, AccountantRates.STANDARD).gross(),
                    AccountantRates.at(returned, AccountantRates.STANDARD).gross(),
                    t20.gross(), t20.base(), t20.vat(),
                    AccountantRates.at(sales, AccountantRates.REDUCED).gross(),
                    AccountantRates.at(returned, AccountantRates.REDUCED).gross(),
                    t9.gross(), t9.base(), t9.vat(),
                    AccountantRates.at(sales, BigDecimal.ZERO).gross(),
                    AccountantRates.at(returned, BigDecimal.ZERO).gross(),
                    AccountantRates.at(turnover, BigDecimal.ZERO).gross(),
                    other, AccountantRates.grossOf(turnover),
                    s.cashSales(), s.cardSales(), s.voucherSales(),
                    s.cashReturns(), s.cardReturns(), s.voucherReturns(),
                    s.serviceIn(), s.serviceOut(),
                    s.startingCash(), s.expectedCash(), s.countedCash(), s.cashDifference(),
                    s.nonFiscalSales(), s.nonFiscalTotal(),
                    EUR, "OPEN".equals(s.status()) ? "отворена (X отчет)" : "");
        }
        return t.toString();
    }

    /** The issued invoices of the period. */
    public static String invoices(AccountantPackageData data) {
        Table t = new Table(INVOICES);
        for (SalesServiceClient.InvoiceRowView i : sortedInvoices(data)) {
            List<AccountantDtos.RateTotal> rates = AccountantRates.of(i.rates());
            boolean device = "DEVICE".equals(i.kind());
            // A sale that is not returned is "issued". A returned one is marked voided when its
            // sale status is VOIDED, and returned for any other status; both variants ask for a
            // credit note.
            String status = !i.returned() ? "издадена"
                    : "VOIDED".equals(i.saleStatus())
                    ? "продажбата е анулирана - нужно е кредитно известие"
                    : "продажбата е върната - нужно е кредитно известие";
            // DEVICE invoices leave the number and file columns empty. Other invoices get their
            // number, the "A4" kind and a PDF path. The buyer's VAT number is written as it
            // stands, while the ID number goes through text.
            t.row(device ? "" : text(i.number()),
                    device ? "от касовия апарат" : "A4",
                    day(i.issuedAt()), day(i.saleCompletedAt()),
                    i.buyerName(), idType(i.buyerIdType()), text(i.buyerIdNumber()), i.buyerVatNumber(),
                    i.buyerAddress(), i.buyerReceiver(),
                    AccountantRates.at(rates, AccountantRates.STANDARD).base(),
                    AccountantRates.at(rates, AccountantRates.STANDARD).vat(),
                    AccountantRates.at(rates, AccountantRates.REDUCED).base(),
                    AccountantRates.at(rates, AccountantRates.REDUCED).vat(),
                    AccountantRates.at(rates, BigDecimal.ZERO).base(),
                    i.totalBase(), i.totalVat(), i.total(),
                    payment(i.paymentMethod()), text(i.fiscalReceiptNumber()), i.unp(), i.receiptNumber(),
                    deviceName(i.fiscalDeviceSerial()), status, i.zeroRateBasis(), i.issuedBy(),
                    device ? "" : invoicePdfName(i.number()), EUR);
        }
        return t.toString();
    }

    /** The path of an invoice's PDF inside the package, named by the invoice number. */
    public static String invoicePdfName(String number) {
        // The number is used as it stands: number 0000000123 gives Фактури/Фактура-0000000123.pdf.
        // invoices() calls this only for non-device invoices.
        return "Фактури/Фактура-" + number + ".pdf";
    }

    /** The purchase ledger: the deliveries that belong in it, by date and number, then the totals. */
    public static String purchaseLedger(AccountantPackageData data) {
        Table t = new Table(PURCHASE_LEDGER);
        int seq = 0;
        // Only deliveries with inLedger are kept. They are sorted by date, then by number as text,
        // with nulls last in both, so "10" sorts before "9" and undated deliveries end up at the
        // bottom.
        List<AccountantPackageData.Delivery> ledger = data.deliveries().stream()
                .filter(AccountantPackageData.Delivery::inLedger)
                .sorted(Comparator.comparing(AccountantPackageData.Delivery::date,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(AccountantPackageData.Delivery::number,
                                Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        // These two columns come as single amounts from PurchaseLedger and are summed row by row.
        // The credited rate columns are instead rebuilt at the end by PurchaseLedger.credited over
        // the same list.
        BigDecimal withoutCredit = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (AccountantPackageData.Delivery d : ledger) {
            PurchaseLedger p = PurchaseLedger.of(d);
            withoutCredit = withoutCredit.add(p.withoutCredit());
            total = total.add(p.total());
            // Payment maps CASH and BANK to their labels and leaves any other method empty.
            t.row(++seq, d.ledgerType(), text(d.number()), d.date(),
                    text(d.ledgerSupplierId()), d.supplierName(), "Стоки",
                    p.withoutCredit(), p.creditBase(), p.creditVat(),
                    AccountantRates.at(p.credited(), AccountantRates.STANDARD).base(),
                    AccountantRates.at(p.credited(), AccountantRates.STANDARD).vat(),
                    AccountantRates.at(p.credited(), AccountantRates.REDUCED).base(),
                    AccountantRates.at(p.credited(), AccountantRates.REDUCED).vat(),
                    p.total(), p.right(),
                    "CASH".equals(d.paymentMethod()) ? "в брой"
                            : "BANK".equals(d.paymentMethod()) ? "по банка" : "",
                    d.deliveryDate(), EUR);
        }
        List<AccountantDtos.RateTotal> credited = PurchaseLedger.credited(ledger);
        // In the total row, the right-to-credit, payment and delivery-date columns are left empty.
        t.row("", "", "", "", "", "Общо", "", withoutCredit,
                AccountantRates.baseOf(credited), AccountantRates.vatOf(credited),
                AccountantRates.at(credited, AccountantRates.STANDARD).base(),
                AccountantRates.at(credited, AccountantRates.STANDARD).vat(),
                AccountantRates.at(credited, AccountantRates.REDUCED).base(),
                AccountantRates.at(credited, AccountantRates.REDUCED).vat(),
                total, "", "", "", EUR);
        return t.toString();
    }

    /** The expenses of the period, their totals and a note for the accountant. */
    public static String expenses(AccountantPackageData data) {
        Table t = new Table(EXPENSES);
        // Each expense must carry an amount, a VAT and a base, because they are added to these
        // sums without a null check.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO;
        BigDecimal base = BigDecimal.ZERO;
        for (AccountantPackageData.ExpenseRow e : data.expenses()) {
            t.row(e.spentOn(), e.category(), e.description(), e.amount(),
                    rate(e.vatPercent()), e.vat(), e.base(), e.source(), EUR);
            amount = amount.add(e.amount());
            vat = vat.add(e.vat());
            base = base.add(e.base());
        }
        // The total row is followed by one note row whose only non-empty cell is the description;
        // it still supplies all nine cells.
        t.row("", "Общо", "", amount, "", vat, base, "", EUR);
        t.row("", "", "Разходите в програмата нямат номер на документ и доставчик - "
                        + "сверете ги с фактурите им.", "", "", "", "", "", "");
        return t.toString();
    }

    /** The cash book: one row per shift, then the totals of the cash movements. */
    public static String cashBook(AccountantPackageData data) {
        Table t = new Table(CASH_BOOK);
        BigDecimal sales = BigDecimal.ZERO;
        BigDecimal storno = BigDecimal.ZERO;
        BigDecimal in = BigDecimal.ZERO;
        BigDecimal out = BigDecimal.ZERO;
        for (SalesServiceClient.ShiftRowView s : data.shifts().shifts()) {
            // Movements are joined with "; " into a single reasons cell; a null list gives an
            // empty cell.
            String reasons = s.movements() == null ? "" : s.movements().stream()
                    .map(AccountantCsv::movement)
                    .collect(Collectors.joining("; "));
            // The row's day is the closing day, or the opening day while the shift is open; an
            // open shift shows "отворена" in its closing-time column.
            t.row(day(s.closedAt() != null ? s.closedAt() : s.openedAt()),
                    s.registerName(), moment(s.openedAt()),
                    s.closedAt() == null ? "отворена" : moment(s.closedAt()),
                    s.startingCash(), s.cashSales(), s.cashReturns(), s.serviceIn(), s.serviceOut(),
                    reasons, s.expectedCash(), s.countedCash(), s.cashDifference(), EUR);
            // nz counts a missing amount as zero in the totals, while the row's own cell for it
            // stays empty, since cell writes null as "".
            sales = sales.add(nz(s.cashSales()));
            storno = storno.add(nz(s.cashReturns()));
            in = in.add(nz(s.serviceIn()));
            out = out.add(nz(s.serviceOut()));
        }
        // Only the four cash-movement columns are totalled; the balance columns stay empty.
        t.row("", "Общо", "", "", "", sales, storno, in, out, "", "", "", "", EUR);
        return t.toString();
    }

    private static String movement(SalesServiceClient.ShiftMovementView m) {
        // OUT is written as withdrawn and any other kind as deposited. For example, OUT with
        // amount 12.5 and reason " change " gives "изведени 12,50 - change".
        return ("OUT".equals(m.kind()) ? "изведени " : "въведени ") + money(m.amount())
                + (m.reason() != null && !m.reason().isBlank() ? " - " + m.reason().trim() : "");
    }

    /** The findings of the package checks. */
    public static String checks(List<AccountantDtos.Check> checks) {
        Table t = new Table(CHECKS);
        for (AccountantDtos.Check c : checks) {
            // When there is no amount, both the amount cell and the currency cell are empty.
            t.row(c.code(), severity(c.severity()), c.date(), c.document(), c.description(),
                    c.amount() == null ? "" : c.amount(), c.amount() == null ? "" : EUR);
        }
        return t.toString();
    }

    /**
     * ERROR and WARNING get their labels, and any other value, null included, is written as
     * information.
     */
    public static String severity(String severity) {
        return "ERROR".equals(severity) ? "ГРЕШКА"
                : "WARNING".equals(severity) ? "ВНИМАНИЕ" : "ИНФОРМАЦИЯ";
    }

    // ---- formatting ----------------------------------------------------------

    /** A trimmed text value; a blank one becomes an empty cell. */
    static Object text(String value) {
        // A blank value becomes an empty cell. A digits-only value is returned as a Cell, so cell
        // writes it without escape; escape would otherwise put a space before the leading "=". Any
        // other value comes back as a trimmed String and is escaped later by cell.
        if (value == null || value.isBlank()) return "";
        String v = value.trim();
        return v.chars().allMatch(Character::isDigit)
                // A digits-only identifier travels as a formula so a spreadsheet keeps it as
                // text instead of turning it into a number.
                ? new Cell("=\"" + v + "\"") : v;
    }

    /** A VAT rate with a comma decimal separator. */
    private static Cell rate(BigDecimal rate) {
        // Returned as a Cell, so it is not escaped. A normalised rate of 9.5 becomes "9,5".
        return new Cell(AccountantRates.normal(rate).toPlainString().replace('.', ','));
    }

    private static String moment(Instant at) {
        // A null instant gives an empty cell.
        return at == null ? "" : MOMENT.format(at);
    }

    private static LocalDate day(Instant at) {
        // Day boundaries come from AccountantChecks.day, so these tables and that class share one
        // rule for which day an instant falls on.
        return AccountantChecks.day(at);
    }

    /** The device serial, or a placeholder when none was recorded. */
    private static String deviceName(String serial) {
        // A blank serial is treated like a missing one.
        return serial == null || serial.isBlank() ? "неизвестно ФУ" : serial;
    }

    private static String idType(String type) {
        // EGN and BULSTAT get their labels, null becomes empty, and any other code passes through
        // as it stands.
        return "EGN".equals(type) ? "ЕГН" : "BULSTAT".equals(type) ? "ЕИК" : type == null ? "" : type;
    }

    private static String payment(String method) {
        // Unknown methods pass through as they stand.
        if (method == null) return "";
        return switch (method) {
            case "CASH" -> "в брой";
            case "CARD" -> "с карта";
            case "VOUCHER" -> "с ваучер";
            case "MIXED" -> "смесено";
            default -> method;
        };
    }

    /** The invoices of the period by issue time, then by number. */
    private static List<SalesServiceClient.InvoiceRowView> sortedInvoices(AccountantPackageData data) {
        // Used by salesLedger and invoices, so both list invoices in the same order: issue time,
        // then number compared as text, with nulls last in both.
        return data.invoices().invoices().stream()
                .sorted(Comparator.comparing(SalesServiceClient.InvoiceRowView::issuedAt,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(SalesServiceClient.InvoiceRowView::number,
                                Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    /**
     * Lets missing amounts count as zero in the cash-book totals.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Lets a null receipt number be joined into a note as empty text.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /** An already-formatted spreadsheet cell — written as-is, never quoted-as-text. */
    private record Cell(String text) {}

    /**
     * The order of the checks matters. Cell is tested first, so preformatted text skips escape.
     * BigDecimal always gets two decimals, Integer and Long print plainly, and any other type is
     * written through toString and escape.
     */
    private static String cell(Object value) {
        if (value == null) return "";
        if (value instanceof Cell c) return c.text();
        if (value instanceof BigDecimal b) return money(b);
        if (value instanceof Integer || value instanceof Long) return value.toString();
        if (value instanceof LocalDate d) return DAY.format(d);
        if (value instanceof String s) return escape(s);
        return escape(value.toString());
    }

    /** Two decimals, rounded half up, with a comma decimal separator; null becomes empty. */
    static String money(BigDecimal value) {
        // HALF_UP rounds away from zero on a tie: 2.005 gives "2,01", 1 gives "1,00" and -0.125
        // gives "-0,13".
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    /** Quotes a value that holds the separator, a quote or a line break. */
    static String escape(String value) {
        // A null value becomes an empty cell.
        if (value == null) return "";
        // A spreadsheet treats a cell starting with one of these as a formula; a leading space
        // neutralises it.
        if (!value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) value = " " + value;
        // The formula guard runs first, so "-5" becomes " -5" and stays unquoted, while "a;b" is
        // quoted and any inner quote is doubled.
        if (!value.contains(SEPARATOR) && !value.contains("\"")
                && !value.contains("\n") && !value.contains("\r")) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /** Accumulates one table and refuses to write a file whose rows drift off the header. */
    static final class Table {

        /**
         * The buffer starts with the UTF-8 byte order mark, so it comes once, before the header.
         */
        private final StringBuilder out = new StringBuilder("\uFEFF");
        private final int columns;

        Table(List<String> header) {
            // The header's size sets the cell count that every later row must match.
            this.columns = header.size();
            // Header names go through the same escape as text cells.
            out.append(header.stream().map(AccountantCsv::escape)
                    .collect(Collectors.joining(SEPARATOR))).append(NEWLINE);
        }

        void row(Object... cells) {
            // A mismatched row throws before anything is appended, so the text holds only complete
            // rows.
            if (cells.length != columns) {
                throw new IllegalStateException(
                        "A row of " + cells.length + " cells under " + columns + " columns.");
            }
            List<String> values = new ArrayList<>(cells.length);
            // Every value is formatted by cell, so a row call can mix strings, amounts, dates and
            // Cell values.
            for (Object cell : cells) values.add(AccountantCsv.cell(cell));
            out.append(String.join(SEPARATOR, values)).append(NEWLINE);
        }

        @Override
        public String toString() {
            // Returns everything appended so far, with the byte order mark and the header; later
            // rows are appended to the same buffer.
            return out.toString();
        }
    }
}
