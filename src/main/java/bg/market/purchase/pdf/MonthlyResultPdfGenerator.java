/*
 * Renders one month's ExpenseDtos.MonthlyResult as an A4 PDF report with Cyrillic text and returns
 * it as bytes. generate loads a Unicode font through PdfFonts and writes the document into an
 * in-memory stream, one section at a time: title and company lines, result, VAT, expenses by
 * category, salaries, deliveries by supplier, cash, expense detail, notes and footer. Every table
 * is built through the shared keyValueTable, row, header and cell helpers. Amounts are formatted
 * by PurchaseOrderPdfGenerator's money helper, so both reports share one number format. Between
 * calls the class keeps only the font path and the company header.
 */
package bg.market.purchase.pdf;

import bg.market.purchase.dto.ExpenseDtos;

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
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Справка "Разходи и печалба" за месец - PDF с кирилица. */
@Component
public class MonthlyResultPdfGenerator {

    /**
     * This is the only formatter applied to an Instant, for the footer timestamp. An Instant has
     * no calendar fields, so formatting it without the Sofia zone would throw.
     */
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("d.M.yyyy HH:mm").withZone(ZoneId.of("Europe/Sofia"));
    /**
     * This formatter has no zone. It is applied only to the period bounds and the expense dates,
     * never to Instant.now().
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d.M.yyyy");
    /**
     * LLLL gives the stand-alone month name in the Bulgarian locale, so the title shows the
     * nominative month name and then the year.
     */
    private static final DateTimeFormatter MONTH_TITLE =
            DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("bg"));

    private final String configuredFontPath;
    private final CompanyHeader companyHeader;

    /**
     * When the property is unset the path defaults to a Windows Arial file. If that file is
     * missing, PdfFonts still tries other system fonts before falling back.
     */
    public MonthlyResultPdfGenerator(@Value("${purchase.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath,
                                     CompanyHeader companyHeader) {
        this.configuredFontPath = configuredFontPath;
        this.companyHeader = companyHeader;
    }

    /**
     * Failures during layout arrive as DocumentException and are rethrown as IllegalStateException
     * with their message. A missing font does not fail here, because PdfFonts falls back to
     * Helvetica.
     */
    public byte[] generate(ExpenseDtos.MonthlyResult monthlyResult) {
        try {
            // The font is loaded again on every call. All six fonts below derive from it, so every
            // section can print Cyrillic.
            BaseFont baseFont = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleFont = new Font(baseFont, 15f, Font.BOLD);
            Font sectionFont = new Font(baseFont, 11f, Font.BOLD);
            Font headerFont = new Font(baseFont, 8f, Font.BOLD);
            Font normalFont = new Font(baseFont, 9f, Font.NORMAL);
            Font boldFont = new Font(baseFont, 9f, Font.BOLD);
            Font smallFont = new Font(baseFont, 7.5f, Font.NORMAL);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The margins are left, right, top and bottom in points; 36 pt is half an inch.
            Document document = new Document(PageSize.A4, 36, 36, 40, 40);
            // The writer must be bound to the document before open(), otherwise nothing reaches
            // out.
            PdfWriter.getInstance(document, out);
            document.open();

            // Заглавие
            document.add(new Paragraph("РАЗХОДИ И ПЕЧАЛБА - " + YearMonth.parse(monthlyResult.month())
                    .format(MONTH_TITLE), titleFont));
            document.add(new Paragraph("Период: " + DATE.format(monthlyResult.from())
                    + " - " + DATE.format(monthlyResult.to()), normalFont));
            // Company header lines go under the period in the smallest font, one paragraph per
            // line.
            for (String line : companyHeader.lines()) document.add(new Paragraph(line, smallFont));

            // Основно сравнение
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Резултат за месеца", sectionFont));
            PdfPTable result = keyValueTable();
            // row appends the euro sign to every value. Deductions below are shown by putting a
            // text minus in front of the formatted amount, not by negating the number.
            row(result, "Оборот с ДДС (" + monthlyResult.bills() + " бона)", money(monthlyResult.revenue()), normalFont);
            row(result, "ДДС в оборота (начислен)", money(monthlyResult.outputVat()), normalFont);
            row(result, "Оборот без ДДС", money(monthlyResult.revenueExclVat()), boldFont);
            row(result, "Себестойност на продаденото", "-" + money(monthlyResult.costOfGoodsSold()), normalFont);
            // The margin percentage is built by percent. For example, 25.50 prints as "25,5 %"
            // inside the label, and a null margin prints as "-".
            row(result, "Брутна печалба (" + percent(monthlyResult.grossMarginPercent()) + ")",
                    money(monthlyResult.grossProfit()), boldFont);
            row(result, "Разходи без ДДС", "-" + money(monthlyResult.expensesExclVat()), normalFont);
            row(result, "Нетна печалба (" + percent(monthlyResult.netMarginPercent()) + ")",
                    money(monthlyResult.netProfit()), boldFont);
            document.add(result);

            // ДДС
            document.add(new Paragraph(" "));
            document.add(new Paragraph("ДДС", sectionFont));
            PdfPTable vat = keyValueTable();
            row(vat, "Начислен ДДС (в продажбите)", money(monthlyResult.outputVat()), normalFont);
            row(vat, "ДДС по доставки (" + monthlyResult.deliveries() + " доставки)",
                    "-" + money(monthlyResult.deliveriesVat()), normalFont);
            row(vat, "ДДС по разходи с фактура", "-" + money(monthlyResult.expensesVat()), normalFont);
            // The sign picks the label and abs() the amount. For example, -12.50 prints the refund
            // label with 12.50. Zero or any positive value prints the payable label.
            row(vat, monthlyResult.vatDue().signum() < 0 ? "ДДС за възстановяване" : "Дължим ДДС за внасяне",
                    money(monthlyResult.vatDue().abs()), boldFont);
            document.add(vat);

            // Разходи по вид
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Разходи по вид", sectionFont));
            PdfPTable categories = new PdfPTable(5);
            categories.setWidthPercentage(100);
            // The widths are relative. The category label gets 3 of 7.5 units, which is 40% of the
            // table.
            categories.setWidths(new float[] {3f, 0.8f, 1.3f, 1.1f, 1.3f});
            // Marks the first row as the header so it repeats on every page the table spans.
            categories.setHeaderRows(1);
            header(categories, headerFont, "Вид", "Редове", "С ДДС", "ДДС", "Без ДДС");
            for (ExpenseDtos.CategoryTotal c : monthlyResult.byCategory()) {
                cell(categories, c.label(), normalFont, Element.ALIGN_LEFT);
                cell(categories, String.valueOf(c.lines()), normalFont, Element.ALIGN_RIGHT);
                cell(categories, money(c.amount()), normalFont, Element.ALIGN_RIGHT);
                cell(categories, money(c.vatAmount()), normalFont, Element.ALIGN_RIGHT);
                cell(categories, money(c.amountExclVat()), normalFont, Element.ALIGN_RIGHT);
            }
            // The total row takes its figures from the month totals instead of summing the
            // category rows. Its count is the number of expense entries listed in the detail
            // table.
            cell(categories, "Общо", boldFont, Element.ALIGN_LEFT);
            cell(categories, String.valueOf(monthlyResult.expenses().size()), boldFont, Element.ALIGN_RIGHT);
            cell(categories, money(monthlyResult.expensesInclVat()), boldFont, Element.ALIGN_RIGHT);
            cell(categories, money(monthlyResult.expensesVat()), boldFont, Element.ALIGN_RIGHT);
            cell(categories, money(monthlyResult.expensesExclVat()), boldFont, Element.ALIGN_RIGHT);
            document.add(categories);

            // Заплати
            document.add(new Paragraph(" "));
            // The salary table and its trailing spacer appear only when salary data exists. The
            // spacer before the if is added in every case.
            if (!monthlyResult.salaryStatus().isEmpty()) {
                document.add(new Paragraph("Заплати", sectionFont));
                PdfPTable salaries = new PdfPTable(5);
                salaries.setWidthPercentage(100);
                salaries.setWidths(new float[] {3f, 1.2f, 1.2f, 1.2f, 1.2f});
                salaries.setHeaderRows(1);
                header(salaries, headerFont, "Служител", "Заплата", "Изплатено", "Остава", "Бонуси");
                for (ExpenseDtos.SalaryStatus s : monthlyResult.salaryStatus()) {
                    cell(salaries, s.fullName() + (s.active() ? "" : " (напуснал)"), normalFont, Element.ALIGN_LEFT);
                    cell(salaries, money(s.monthlySalary()), normalFont, Element.ALIGN_RIGHT);
                    cell(salaries, money(s.paid()), normalFont, Element.ALIGN_RIGHT);
                    cell(salaries, money(s.remaining()), normalFont, Element.ALIGN_RIGHT);
                    cell(salaries, money(s.bonuses()), normalFont, Element.ALIGN_RIGHT);
                }
                document.add(salaries);
                document.add(new Paragraph(" "));
            }

            // Доставки по доставчик
            if (!monthlyResult.bySupplier().isEmpty()) {
                document.add(new Paragraph("Доставки по доставчик", sectionFont));
                PdfPTable suppliers = new PdfPTable(4);
                suppliers.setWidthPercentage(100);
                suppliers.setWidths(new float[] {3f, 1f, 1.3f, 1.3f});
                suppliers.setHeaderRows(1);
                header(suppliers, headerFont, "Доставчик", "Доставки", "С ДДС", "ДДС");
                for (ExpenseDtos.SupplierTotal s : monthlyResult.bySupplier()) {
                    // A null supplier name prints as "-". Open deliveries are noted after the
                    // name; for example, pending 2 adds " (2 неприключени)".
                    cell(suppliers, (s.supplierName() == null ? "-" : s.supplierName())
                            + (s.pending() > 0 ? " (" + s.pending() + " неприключени)" : ""),
                            normalFont, Element.ALIGN_LEFT);
                    cell(suppliers, String.valueOf(s.deliveries()), normalFont, Element.ALIGN_RIGHT);
                    cell(suppliers, money(s.amount()), normalFont, Element.ALIGN_RIGHT);
                    cell(suppliers, money(s.vatAmount()), normalFont, Element.ALIGN_RIGHT);
                }
                cell(suppliers, "Общо", boldFont, Element.ALIGN_LEFT);
                // As with expenses, the totals come from the month figures, not from the supplier
                // rows.
                cell(suppliers, String.valueOf(monthlyResult.deliveries()), boldFont, Element.ALIGN_RIGHT);
                cell(suppliers, money(monthlyResult.deliveriesInclVat()), boldFont, Element.ALIGN_RIGHT);
                cell(suppliers, money(monthlyResult.deliveriesVat()), boldFont, Element.ALIGN_RIGHT);
                document.add(suppliers);
                document.add(new Paragraph(" "));
            }

            // Каса в брой
            document.add(new Paragraph("Каса (в брой)", sectionFont));
            PdfPTable cash = keyValueTable();
            row(cash, "Продажби в брой", money(monthlyResult.cashSales()), normalFont);
            row(cash, "Продажби с карта", money(monthlyResult.cardSales()), normalFont);
            // The voucher row appears only for a positive amount. A null or zero voucher total
            // leaves only the fixed cash rows.
            if (monthlyResult.voucherSales() != null && monthlyResult.voucherSales().signum() > 0) {
                row(cash, "Продажби с ваучер", money(monthlyResult.voucherSales()), normalFont);
            }
            row(cash, "Внесени в касата", money(monthlyResult.deposits()), normalFont);
            row(cash, "Изведени за доставчици", "-" + money(monthlyResult.cashOutDeliveries()), normalFont);
            row(cash, "Изведени за заплати и бонуси", "-" + money(monthlyResult.cashOutSalaries()), normalFont);
            row(cash, "Изведени по други причини", "-" + money(monthlyResult.cashOutOther()), normalFont);
            row(cash, "Салдо в брой за месеца", money(monthlyResult.cashBalance()), boldFont);
            document.add(cash);

            // Разходи детайл
            document.add(new Paragraph(" "));
            if (!monthlyResult.expenses().isEmpty()) {
                document.add(new Paragraph("Всички разходи", sectionFont));
                PdfPTable lines = new PdfPTable(6);
                lines.setWidthPercentage(100);
                lines.setWidths(new float[] {1f, 1.8f, 3f, 1.1f, 0.7f, 1.4f});
                lines.setHeaderRows(1);
                header(lines, headerFont, "Дата", "Вид", "Описание", "Сума", "ДДС %", "Източник");
                for (ExpenseDtos.ExpenseResponse e : monthlyResult.expenses()) {
                    cell(lines, DATE.format(e.spentOn()), smallFont, Element.ALIGN_LEFT);
                    cell(lines, e.categoryLabel(), smallFont, Element.ALIGN_LEFT);
                    // When an employee name is present, it is placed before the description
                    // followed by " - ". When both are null the cell is empty.
                    cell(lines, (e.employeeName() == null ? "" : e.employeeName() + " - ")
                            + (e.description() == null ? "" : e.description()), smallFont, Element.ALIGN_LEFT);
                    cell(lines, money(e.amount()), smallFont, Element.ALIGN_RIGHT);
                    // stripTrailingZeros plus toPlainString turns 20.00 into "20" and 9.50 into
                    // "9.5", with no scientific form such as 2E+1.
                    cell(lines, e.vatPercent().stripTrailingZeros().toPlainString(), smallFont, Element.ALIGN_RIGHT);
                    // The source column marks an expense as "от касата" when it is linked to a
                    // cash withdrawal, otherwise as "въведен".
                    cell(lines, e.cashWithdrawalId() != null ? "от касата" : "въведен", smallFont, Element.ALIGN_LEFT);
                }
                document.add(lines);
                document.add(new Paragraph(" "));
            }

            // Each note becomes a bullet paragraph. An empty notes list adds nothing before the
            // footer spacer.
            for (String note : monthlyResult.notes()) {
                document.add(new Paragraph("• " + note, smallFont));
            }
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Изготвено от CTRL36   " + DATE_TIME.format(Instant.now()), smallFont));

            // close() writes the end of the PDF. Reading out before this call would return an
            // incomplete file.
            document.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IllegalStateException("Неуспешно генериране на справката: " + e.getMessage(), e);
        }
    }

    /**
     * The table takes 70% of the text width and is aligned left. The 3:1.3 split gives the label
     * about 49% of the text width and the amount about 21%.
     */
    private static PdfPTable keyValueTable() throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(70);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setWidths(new float[] {3f, 1.3f});
        return table;
    }

    /**
     * row always appends " €", so callers pass only the number text. A minus added by the caller
     * stays in front, as in "-15.00 €".
     */
    private static void row(PdfPTable table, String label, String value, Font font) {
        cell(table, label, font, Element.ALIGN_LEFT);
        cell(table, value + " €", font, Element.ALIGN_RIGHT);
    }

    /**
     * Header cells get a light grey background and the same 4 pt padding as body cells, so the
     * columns line up.
     */
    private static void header(PdfPTable table, Font font, String... headers) {
        for (String h : headers) {
            PdfPCell cell = new PdfPCell(new Phrase(h, font));
            cell.setBackgroundColor(new Color(230, 230, 230));
            cell.setPadding(4f);
            table.addCell(cell);
        }
    }

    /**
     * Null text becomes "-", so optional values never leave a blank cell.
     */
    private static void cell(PdfPTable table, String text, Font font, int align) {
        PdfPCell cell = new PdfPCell(new Phrase(text == null ? "-" : text, font));
        cell.setPadding(4f);
        cell.setHorizontalAlignment(align);
        table.addCell(cell);
    }

    /**
     * Delegates so this report prints amounts exactly like the purchase order PDF.
     */
    private static String money(BigDecimal value) {
        return PurchaseOrderPdfGenerator.money(value);
    }

    /**
     * The comma is the Bulgarian decimal separator. For example, 30.00 becomes "30 %" because
     * toPlainString expands the stripped 3E+1, and 12.345 becomes "12,345 %".
     */
    private static String percent(BigDecimal value) {
        return value == null ? "-" : value.stripTrailingZeros().toPlainString().replace('.', ',') + " %";
    }
}
