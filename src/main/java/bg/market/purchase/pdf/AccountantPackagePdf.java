/*
 * Builds the two PDF documents of an accountant's monthly package as byte arrays: a summary of
 * sales and purchases by VAT rate, with counts and checks, and the art. 119 sheet, which has one
 * rate table per fiscal device and then a total for the location. Each public method creates its
 * own Fonts and writes a com.lowagie Document into an in-memory stream. It adds the shared
 * heading, then its sections, then the footer, closes the document and returns the bytes. Rate
 * rows come from AccountantRates.ratesOf over several lists, and AccountantRates.at looks up each
 * list's entry for that rate. A DocumentException is rethrown as an IllegalStateException.
 */
package bg.market.purchase.pdf;

import bg.market.purchase.accountant.AccountantCsv;
import bg.market.purchase.accountant.AccountantPackageData;
import bg.market.purchase.accountant.AccountantRates;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AccountantDtos;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The two accountant documents as PDF: the accounting package summary and the art. 119
 * sheet. Money formatting is shared with {@link PurchaseOrderPdfGenerator}.
 */
@Component
public class AccountantPackagePdf {

    /**
     * Only DATE_TIME uses this zone, so the footer's Instant is printed in Bulgarian local time,
     * while DATE carries no zone.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    /**
     * "LLLL" is the standalone month name in the Bulgarian locale, followed by the year, and forms
     * the end of both document titles.
     */
    private static final DateTimeFormatter MONTH =
            DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("bg"));
    private static final Color GREY = new Color(230, 230, 230);
    private static final Color RED = new Color(192, 57, 43);

    /**
     * Comes from the purchase.pdf.font-path property, or a Windows Arial path if the property is
     * unset. Every Fonts instance passes it to PdfFonts.loadUnicodeFont.
     */
    private final String configuredFontPath;

    public AccountantPackagePdf(
            @Value("${purchase.pdf.font-path:C:/Windows/Fonts/arial.ttf}")
                    String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    /** The accounting package summary as one PDF document. */
    public byte[] summary(AccountantPackageData data, AccountantDtos.Summary s) {
        // A new Fonts per call, so the base font is loaded again for each document built.
        Fonts f = new Fonts();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A4 portrait; the Document constructor takes margins as left, right, top, bottom, here
        // 36, 36, 40, 40 points.
        Document document = new Document(PageSize.A4, 36, 36, 40, 40);
        try {
            // The writer must be attached before open() so that content goes into out. The bytes
            // are read only after close(), which writes the end of the PDF.
            PdfWriter.getInstance(document, out);
            document.open();
            heading(document, f, data, "ПАКЕТ ЗА СЧЕТОВОДИТЕЛЯ - " + data.month().format(MONTH));

            document.add(new Paragraph(
                    "Продажби по ставки (фискалните устройства, Z отчетите на месеца)",
                    f.section));
            // A null list of due credit notes becomes an empty list, so ratesOf and at receive a
            // list for that column pair.
            List<AccountantDtos.RateTotal> credit =
                    s.creditNotesDue() == null ? List.<AccountantDtos.RateTotal>of()
                            : s.creditNotesDue();
            // Ten widths for ten header labels, and each row adds 2 label cells plus 8 money
            // cells. Changing one of these counts without the others shifts every later cell into
            // the wrong column.
            PdfPTable sales = table(new float[]{1.1f, 0.6f, 1.1f, 1.1f, 1.1f, 1.1f,
                    1.1f, 1.1f, 1.1f, 1.1f});
            header(sales, f, "Ставка", "Група", "Оборот ДО", "Оборот ДДС",
                    "Фактурирано ДО", "Фактурирано ДДС", "Дължими КИ ДО", "Дължими КИ ДДС",
                    "Без фактура ДО", "Без фактура ДДС");
            // One row per rate found in any of the four lists.
            for (BigDecimal rate : AccountantRates.ratesOf(
                    List.of(s.turnover(), s.invoiced(), credit, s.withoutInvoice()))) {
                AccountantDtos.RateTotal a = AccountantRates.at(s.turnover(), rate);
                AccountantDtos.RateTotal b = AccountantRates.at(s.invoiced(), rate);
                AccountantDtos.RateTotal k = AccountantRates.at(credit, rate);
                AccountantDtos.RateTotal c = AccountantRates.at(s.withoutInvoice(), rate);
                cell(sales, percent(rate), f.normal, Element.ALIGN_LEFT);
                cell(sales, AccountantRates.group(rate), f.normal, Element.ALIGN_CENTER);
                // The order base, VAT for turnover, invoiced, due credit notes and without invoice
                // must match the header labels above.
                for (BigDecimal v : List.of(a.base(), a.vat(), b.base(), b.vat(),
                        k.base(), k.vat(), c.base(), c.vat())) {
                    cell(sales, money(v), f.normal, Element.ALIGN_RIGHT);
                }
            }
            document.add(sales);
            document.add(new Paragraph(
                    "„Без фактура“ е ред 81 от дневника за продажби - отчетът по чл. 119 "
                            + "ЗДДС (01_Отчет_чл119.pdf): оборотът след сторно, без фактурираното, "
                            + "като фактурираните и върнати продажби („дължими КИ“ - за тях трябва "
                            + "кредитно известие) не се изваждат втори път. Група А на устройството "
                            + "събира 0 % и освободените доставки.", f.small));

            document.add(new Paragraph(" "));
            document.add(new Paragraph(
                    "Покупки по ставки (дневник за покупки, с право на кредит)", f.section));
            // Purchases are printed one row per entry exactly as the summary gives them, with no
            // group column and no totals row.
            PdfPTable purchases = table(new float[]{1.2f, 1.4f, 1.4f, 1.4f});
            header(purchases, f, "Ставка", "Данъчна основа", "ДДС", "Общо");
            for (AccountantDtos.RateTotal r : s.purchases()) {
                cell(purchases, percent(r.vatPercent()), f.normal, Element.ALIGN_LEFT);
                cell(purchases, money(r.base()), f.normal, Element.ALIGN_RIGHT);
                cell(purchases, money(r.vat()), f.normal, Element.ALIGN_RIGHT);
                cell(purchases, money(r.gross()), f.normal, Element.ALIGN_RIGHT);
            }
            document.add(purchases);
            // money() supplies only the number, so the euro sign is appended here after each
            // amount.
            document.add(new Paragraph(
                    "Без право на кредит (0 % и доставчици без ДДС номер): "
                            + money(s.purchasesWithoutCredit()) + " €   ·   ДДС по разходите с ДДС "
                            + "(05_Разходи_с_ДДС.csv): " + money(s.expensesVat()) + " €", f.small));

            document.add(new Paragraph(" "));
            document.add(new Paragraph("Брой", f.section));
            // Two columns, label and value. count() uses String.valueOf, so numbers and the
            // combined deliveries text both fit. For example, 12 deliveries with 10 in the ledger
            // print as "12 (10)".
            PdfPTable counts = table(new float[]{3f, 1f});
            count(counts, f, "Фискални устройства", s.devices());
            count(counts, f, "Z отчети (смени)", s.zReports());
            count(counts, f, "Фискални бонове", s.receipts());
            count(counts, f, "Издадени фактури", s.invoices());
            count(counts, f, "Върнати / анулирани продажби", s.returns());
            count(counts, f, "Доставки (в дневника за покупки)",
                    s.deliveries() + " (" + s.deliveriesInLedger() + ")");
            count(counts, f, "Разходи с ДДС", s.expensesWithVat());
            document.add(counts);

            document.add(new Paragraph(" "));
            // The error and warning counts come from the summary itself, not from the listed rows,
            // so they can exceed the number of rows shown below.
            document.add(new Paragraph("Проверки: " + s.errors() + " грешки, "
                    + s.warnings() + " за внимание", f.section));
            // INFO checks are dropped and order is kept, with at most LISTED_CHECKS rows. For
            // example, 40 errors and warnings show only the first 25, and the line after the table
            // points to the CSV for the rest.
            List<AccountantDtos.Check> named = s.checks().stream()
                    .filter(c -> !"INFO".equals(c.severity())).limit(LISTED_CHECKS).toList();
            if (named.isEmpty()) {
                document.add(new Paragraph("Няма грешки и неща за внимание.", f.normal));
            } else {
                PdfPTable checks = table(new float[]{1.0f, 0.9f, 1.6f, 4.5f});
                header(checks, f, "Важност", "Дата", "Документ", "Описание");
                for (AccountantDtos.Check c : named) {
                    // Severity is shown through AccountantCsv.severity, the same mapping the CSV
                    // uses.
                    cell(checks, AccountantCsv.severity(c.severity()), f.small,
                            Element.ALIGN_LEFT);
                    // A check without a date gets an empty cell.
                    cell(checks, c.date() == null ? "" : DATE.format(c.date()), f.small,
                            Element.ALIGN_LEFT);
                    cell(checks, c.document(), f.small, Element.ALIGN_LEFT);
                    cell(checks, c.description(), f.small, Element.ALIGN_LEFT);
                }
                document.add(checks);
            }
            document.add(new Paragraph("Всички проверки - в 07_Проверки.csv.", f.small));
            // Invoices whose PDF is missing from the package are listed so they can be
            // printed from the till.
            List<String> missing = s.checks().stream()
                    .filter(c -> "INVOICE_PDF_MISSING".equals(c.code()))
                    .map(AccountantDtos.Check::document).toList();
            // This list takes every INVOICE_PDF_MISSING check whatever its severity and is not
            // capped by LISTED_CHECKS, so it can name invoices missing from the table above.
            if (!missing.isEmpty()) {
                document.add(new Paragraph(" "));
                document.add(new Paragraph("Фактури без PDF в пакета ("
                        + missing.size() + "): " + String.join(", ", missing)
                        + " - отпечатайте ги от касата.", f.bold));
            }
            // The summary's notes close the document.
            for (String note : s.notes()) {
                // Each note becomes its own bulleted small paragraph, in the order given.
                document.add(new Paragraph("• " + note, f.small));
            }
            // The footer has to be added before close(), because nothing can be added to the
            // document after it is closed.
            footer(document, f, data);
            document.close();
        } catch (DocumentException e) {
            // Only DocumentException is wrapped, with a Bulgarian message and the original as
            // cause; runtime exceptions pass through unchanged.
            throw new IllegalStateException(
                    "Резюмето не можа да се изготви: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /**
     * The art. 119 sheet: per fiscal device a rate table of the turnover after storno,
     * without the invoiced and the due credit notes - then the total for the location.
     */
    public byte[] article119(AccountantPackageData data) {
        Fonts f = new Fonts();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Landscape for the fourteen-column rate tables.
        Document document = new Document(PageSize.A4.rotate(), 30, 30, 36, 36);
        try {
            PdfWriter.getInstance(document, out);
            document.open();
            heading(document, f, data,
                    "ОТЧЕТ ЗА ИЗВЪРШЕНИТЕ ПРОДАЖБИ (чл. 119 ЗДДС) - "
                            + data.month().format(MONTH));
            document.add(new Paragraph(
                    "Продажбите без издадена фактура (ППЗДДС чл. 112), по фискално устройство: "
                            + "оборотът от Z отчетите след сторно, без фактурите нетно след "
                            + "кредитните известия - фактурирана и върната продажба („дължими КИ“) "
                            + "не се изважда втори път. Номерът на отчета е номерът на последния Z "
                            + "отчет на устройството за месеца.", f.small));

            document.add(new Paragraph(" "));
            // Each device gets a bold line with its identity and counts, then its own rate table,
            // then a blank paragraph as spacing.
            for (SalesServiceClient.DeviceVatView device : data.vat().devices()) {
                // A null or blank serial prints the placeholder for an unknown fiscal device, so
                // the heading line is never empty.
                String serial = device.deviceSerial() != null && !device.deviceSerial().isBlank()
                        ? device.deviceSerial() : "неизвестно ФУ";
                // Without a last Z number the line leaves a blank to be filled by hand from the
                // printed Z report.
                document.add(new Paragraph("Фискално устройство " + serial + "   ·   отчет № "
                        + (device.lastZNumber() == null ? "__________ (от отпечатания Z)"
                        : device.lastZNumber()) + "   ·   " + device.shifts()
                        + " Z отчета, " + device.receipts() + " бона, "
                        + device.returns() + " сторно, " + device.invoices()
                        + " фактури, " + device.creditNotes() + " дължими КИ", f.bold));
                // Each device list is converted with AccountantRates.of into RateTotal lists, in
                // the argument order turnover, invoiced, credit, net that rateTable expects.
                document.add(rateTable(f,
                        AccountantRates.of(device.turnover()),
                        AccountantRates.of(device.invoiced()),
                        AccountantRates.of(device.creditNotesDue()),
                        AccountantRates.of(device.net())));
                document.add(new Paragraph(" "));
            }
            document.add(new Paragraph("Общо за обекта", f.section));
            // The location total is built from data.vat()'s own lists, not by adding up the device
            // tables printed above.
            document.add(rateTable(f,
                    AccountantRates.of(data.vat().turnover()),
                    AccountantRates.of(data.vat().invoiced()),
                    AccountantRates.of(data.vat().creditNotesDue()),
                    AccountantRates.of(data.vat().net())));
            document.add(new Paragraph(
                    "Група А на устройството събира 0 % и освободените доставки - кое от двете е, "
                            + "решава счетоводителят (07_Проверки.csv).", f.small));
            document.add(new Paragraph(
                    "ДДС в ред 81 е ДДС от Z отчетите минус ДДС на фактурите към тях, не ставката "
                            + "по данъчната основа - от „ДО × ставка“ може да се различава с няколко "
                            + "стотинки (закръгляне).", f.small));

            document.add(new Paragraph(" "));
            // The signature line is dated with the end of the period, not the generation time.
            document.add(new Paragraph("Съставил: ..............................          Дата: "
                    + DATE.format(data.to()), f.normal));
            footer(document, f, data);
            document.close();
        } catch (DocumentException e) {
            throw new IllegalStateException(
                    "Отчетът по чл. 119 не можа да се изготви: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /** One rate table: per rate the turnover, the invoiced, the due credit notes and the net. */
    private PdfPTable rateTable(Fonts f,
            List<AccountantDtos.RateTotal> turnover, List<AccountantDtos.RateTotal> invoiced,
            List<AccountantDtos.RateTotal> credit, List<AccountantDtos.RateTotal> net)
            throws DocumentException {
        // Fourteen columns: rate and group, then gross, base and VAT for each of the four lists.
        PdfPTable t = table(new float[]{0.9f, 0.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f,
                1f, 1f});
        header(t, f, "Ставка", "Група",
                "Оборот с ДДС", "Оборот ДО", "Оборот ДДС",
                "Фактурирано с ДДС", "Фактурирано ДО", "Фактурирано ДДС",
                "Дължими КИ с ДДС", "Дължими КИ ДО", "Дължими КИ ДДС",
                "Без фактура с ДДС", "Без фактура ДО", "Без фактура ДДС");
        // Twelve running totals, one per money column, indexed the same as values. The totals row
        // adds 2 label cells plus 12 money cells, which completes the 14 columns.
        BigDecimal[] totals = new BigDecimal[12];
        Arrays.fill(totals, BigDecimal.ZERO);
        // If all four lists are empty, no rows are added and the table holds only the header and a
        // totals row of zeros.
        for (BigDecimal rate : AccountantRates.ratesOf(List.of(turnover, invoiced, credit, net))) {
            AccountantDtos.RateTotal a = AccountantRates.at(turnover, rate);
            AccountantDtos.RateTotal b = AccountantRates.at(invoiced, rate);
            AccountantDtos.RateTotal k = AccountantRates.at(credit, rate);
            AccountantDtos.RateTotal c = AccountantRates.at(net, rate);
            cell(t, percent(rate), f.normal, Element.ALIGN_LEFT);
            cell(t, AccountantRates.group(rate), f.normal, Element.ALIGN_CENTER);
            BigDecimal[] values = {a.gross(), a.base(), a.vat(),
                    b.gross(), b.base(), b.vat(),
                    k.gross(), k.base(), k.vat(),
                    c.gross(), c.base(), c.vat()};
            for (int i = 0; i < values.length; i++) {
                // Indexes 9 to 11 are the gross, base and VAT without invoice. For example,
                // values[9] is c.gross(), so only the last three columns of each row are printed
                // in bold.
                cell(t, money(values[i]), i >= 9 ? f.bold : f.normal, Element.ALIGN_RIGHT);
                // The totals are sums of the values printed in each row, so the totals row always
                // matches the column above it.
                totals[i] = totals[i].add(values[i]);
            }
        }
        // The totals row in bold closes the table.
        cell(t, "Общо", f.bold, Element.ALIGN_LEFT);
        // An empty cell under the group column keeps the twelve totals aligned under their money
        // columns.
        cell(t, "", f.bold, Element.ALIGN_LEFT);
        for (BigDecimal v : totals) {
            cell(t, money(v), f.bold, Element.ALIGN_RIGHT);
        }
        return t;
    }

    // --------------------------------------------------------------------- //
    // Layout helpers

    private static void heading(Document document, Fonts f, AccountantPackageData data,
            String title) throws DocumentException {
        document.add(new Paragraph(title, f.title));
        // The red stamp appears only while the month is not yet over.
        if (data.preliminary()) {
            document.add(new Paragraph("ПРЕДВАРИТЕЛЕН - месецът още не е свършил", f.stamp));
        }
        // A null locationId means the document covers all locations and prints that phrase instead
        // of a location name.
        document.add(new Paragraph("Период: " + DATE.format(data.from()) + " - "
                + DATE.format(data.to()) + "   ·   Обект: "
                + (data.locationId() == null ? "всички обекти" : data.locationName())
                + "   ·   Валута: EUR", f.normal));
        // The company line is printed only when a name exists, and each optional part is added
        // with a ", " separator. The city appears only together with the address, giving name,
        // EIK, VAT number, city, address.
        if (data.company() != null && data.company().name() != null) {
            document.add(new Paragraph(data.company().name()
                    + (data.company().eik() == null ? "" : ", ЕИК " + data.company().eik())
                    + (data.company().vatNumber() == null ? ""
                    : ", ДДС № " + data.company().vatNumber())
                    + (data.company().address() == null ? "" : ", "
                    + (data.company().city() == null ? "" : data.company().city() + ", ")
                    + data.company().address()), f.normal));
        } else {
            // With no company name, a short hint tells the user where to enter the company data.
            document.add(new Paragraph("Данните на фирмата не са въведени "
                    + "(Доставки → Фирма).", f.small));
        }
        document.add(new Paragraph(" "));
    }

    private static void footer(Document document, Fonts f, AccountantPackageData data)
            throws DocumentException {
        document.add(new Paragraph(" "));
        // A null generatedAt falls back to the current time, formatted in the Sofia zone.
        document.add(new Paragraph("Изготвено от CTRL36   "
                + DATE_TIME.format(data.generatedAt() == null ? Instant.now()
                : data.generatedAt()), f.small));
    }

    /**
     * The column count is taken from widths.length, so setWidths always receives a matching array.
     * setHeaderRows(1) repeats the first row on every page the table spans.
     */
    private static PdfPTable table(float[] widths) throws DocumentException {
        PdfPTable table = new PdfPTable(widths.length);
        table.setWidthPercentage(100);
        table.setWidths(widths);
        table.setHeaderRows(1);
        return table;
    }

    private static void count(PdfPTable table, Fonts f, String label, Object value) {
        cell(table, label, f.normal, Element.ALIGN_LEFT);
        cell(table, String.valueOf(value), f.normal, Element.ALIGN_RIGHT);
    }

    /**
     * Header cells get a grey background, 3-point padding and the 8-point bold font; alignment is
     * left at the cell default.
     */
    private static void header(PdfPTable table, Fonts f, String... headers) {
        for (String h : headers) {
            PdfPCell cell = new PdfPCell(new Phrase(h, f.header));
            cell.setBackgroundColor(GREY);
            cell.setPadding(3f);
            table.addCell(cell);
        }
    }

    /**
     * Null text becomes an empty cell, so a missing document number or description still fills its
     * column.
     */
    private static void cell(PdfPTable table, String text, Font font, int align) {
        PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font));
        cell.setPadding(3f);
        cell.setHorizontalAlignment(align);
        table.addCell(cell);
    }

    /** The rate with the Bulgarian decimal separator and a " %" suffix. */
    private static String percent(BigDecimal rate) {
        // The rate is normalized by AccountantRates.normal, printed without exponent, and its dot
        // replaced by a comma. For example, if normal returns 9.5, the cell reads "9,5 %".
        return AccountantRates.normal(rate).toPlainString().replace('.', ',') + " %";
    }

    /**
     * Money formatting is taken from PurchaseOrderPdfGenerator, so these documents format amounts
     * the same way it does.
     */
    private static String money(BigDecimal value) {
        return PurchaseOrderPdfGenerator.money(value);
    }

    /** The Unicode font and the font palette of the documents. */
    private final class Fonts {
        /**
         * The base font is loaded once per Fonts instance, and all seven fonts share it. As an
         * inner class, Fonts reads the outer configuredFontPath. Sizes run from 15-point titles
         * down to 7.5-point notes.
         */
        final BaseFont base = PdfFonts.loadUnicodeFont(configuredFontPath);
        final Font title = new Font(base, 15, Font.BOLD);
        final Font stamp = new Font(base, 13, Font.BOLD, RED);
        final Font section = new Font(base, 11, Font.BOLD);
        final Font header = new Font(base, 8, Font.BOLD);
        final Font normal = new Font(base, 9, Font.NORMAL);
        final Font bold = new Font(base, 9, Font.BOLD);
        final Font small = new Font(base, 7.5f, Font.NORMAL);
    }

    /** Cap on the checks listed in the summary PDF (the rest is in 07_Проверки.csv). */
    static final int LISTED_CHECKS = 25;
}
