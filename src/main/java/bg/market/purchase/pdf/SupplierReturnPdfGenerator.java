/*
 * Renders one supplier return into an A4 PDF built in memory and returns its bytes. generate
 * writes the parts in a fixed order: a title with the protocol number or a draft marker, the date
 * and invoice reference, and a two-column parties block with our company on the left and the
 * supplier on the right. Then come an eight-column line table, the totals, an optional note and
 * the signature lines. Line amounts come from SupplierReturnService's static total helpers, and
 * number formatting comes from PurchaseOrderPdfGenerator.quantity and money, so the printed sums
 * follow the service's arithmetic.
 */
package bg.market.purchase.pdf;

import bg.market.purchase.domain.SupplierReturn;
import bg.market.purchase.domain.SupplierReturnLine;
import bg.market.purchase.service.SupplierReturnService;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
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
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Генерира PDF на <b>протокола за връщане на стока на доставчик</b> -- с партидата на всеки
 * ред, единична цена без ДДС, стойност с ДДС и общите суми без и с ДДС.
 *
 * <p>Реквизитите на фирмата идват от {@link CompanyHeader}; шрифтът -- от
 * {@link PdfFonts#loadUnicodeFont}, конфигурируем през {@code purchase.pdf.font-path}.
 */
@Component
public class SupplierReturnPdfGenerator {

    /**
     * Both formatters render instants in Sofia local time, with day and month printed without
     * leading zeros. An instant late in the UTC evening can therefore print as the next calendar
     * day.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d.M.yyyy").withZone(ZoneId.of("Europe/Sofia"));
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("d.M.yyyy HH:mm").withZone(ZoneId.of("Europe/Sofia"));

    /**
     * Comes from the purchase.pdf.font-path property and falls back to the default in the
     * constructor annotation. It is read again on every generate call.
     */
    private final String configuredFontPath;
    private final CompanyHeader companyHeader;

    public SupplierReturnPdfGenerator(
            @Value("${purchase.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath,
            CompanyHeader companyHeader) {
        this.configuredFontPath = configuredFontPath;
        this.companyHeader = companyHeader;
    }

    /**
     * Needs a non-null return whose lines and their VAT percents are non-null. createdAt must also
     * be set whenever confirmedAt is null. A DocumentException is rethrown as
     * IllegalStateException.
     */
    public byte[] generate(SupplierReturn r) {
        try {
            // The font is loaded anew on each call, so a changed font file takes effect without a
            // restart.
            BaseFont baseFont = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleFont = new Font(baseFont, 15, Font.BOLD);
            Font headerFont = new Font(baseFont, 8, Font.BOLD);
            Font normalFont = new Font(baseFont, 9, Font.NORMAL);
            Font smallFont = new Font(baseFont, 7.5f, Font.NORMAL);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The margins are given in points, in the order left, right, top and bottom.
            Document document = new Document(PageSize.A4, 36, 36, 40, 40);
            // The writer must be attached before open() so that all added content streams into
            // out.
            PdfWriter.getInstance(document, out);
            document.open();

            // A null protocol number marks the document as a draft instead of printing a number.
            document.add(new Paragraph("ПРОТОКОЛ ЗА ВРЪЩАНЕ НА СТОКА"
                    + (r.getProtocolNumber() == null ? " (чернова)" : " № " + r.getProtocolNumber()),
                    titleFont));
            // The confirmation time is preferred over the creation time. The invoice clause
            // appears only when an invoice number is present.
            document.add(new Paragraph("Дата: " + DATE.format(
                    r.getConfirmedAt() != null ? r.getConfirmedAt() : r.getCreatedAt())
                    + (r.getInvoiceNumber() == null ? "" : "      По доставка / фактура № " + r.getInvoiceNumber()),
                    normalFont));
            // A paragraph holding a single space serves as a blank-line spacer here and below.
            document.add(new Paragraph(" "));

            // От нас към доставчика.
            PdfPTable parties = new PdfPTable(2);
            parties.setWidthPercentage(100);
            PdfPCell from = new PdfPCell();
            from.setBorder(0);
            from.addElement(new Paragraph("Връща (получател на стоката):", headerFont));
            List<String> company = companyHeader.lines();
            // When no company lines are configured, an underline is printed so the sender can be
            // filled in by hand.
            if (company.isEmpty()) {
                // Без настройки адресът остава за ръчно попълване.
                from.addElement(new Paragraph("______________________________", normalFont));
            }
            for (String line : company) {
                from.addElement(new Paragraph(line, normalFont));
            }
            PdfPCell to = new PdfPCell();
            to.setBorder(0);
            to.addElement(new Paragraph("На (доставчик):", headerFont));
            // A missing supplier name prints as "-", and the EIK line is left out entirely when it
            // is null.
            to.addElement(new Paragraph(r.getSupplierName() == null ? "-" : r.getSupplierName(), normalFont));
            if (r.getSupplierEik() != null) {
                to.addElement(new Paragraph("ЕИК " + r.getSupplierEik(), normalFont));
            }
            parties.addCell(from);
            parties.addCell(to);
            document.add(parties);

            if (r.getReason() != null) {
                document.add(new Paragraph("Основание: " + r.getReason(), normalFont));
            }
            document.add(new Paragraph(" "));

            PdfPTable table = new PdfPTable(8);
            table.setWidthPercentage(100);
            // The widths are relative and sum to 10.4. The article column therefore gets 3/10.4,
            // about 29% of the page width.
            table.setWidths(new float[]{0.5f, 3f, 1.4f, 0.9f, 1.0f, 0.7f, 1.1f, 1.8f});
            // Marks the first row as a header so it repeats on every page the table spans.
            table.setHeaderRows(1);
            for (String h : new String[]{"№", "Артикул", "Партида", "Кол.",
                    "Ед. цена", "ДДС %", "Стойност с ДДС", "Причина"}) {
                PdfPCell cell = new PdfPCell(new Phrase(h, headerFont));
                cell.setBackgroundColor(new Color(230, 230, 230));
                cell.setPadding(4);
                table.addCell(cell);
            }
            int no = 1;
            BigDecimal totalExcl = BigDecimal.ZERO;
            BigDecimal totalIncl = BigDecimal.ZERO;
            // Cells and totals are built in the same pass. The with-VAT total is the sum of the
            // same lineTotalInclVat values that are printed per row.
            for (SupplierReturnLine line : r.getLines()) {
                addCell(table, String.valueOf(no++), normalFont);
                addCell(table, nullToDash(line.getArticleName()), normalFont);
                addCell(table, nullToDash(line.getBatchNumber()), smallFont);
                addCell(table, PurchaseOrderPdfGenerator.quantity(line.getQuantity()), normalFont);
                addCell(table, PurchaseOrderPdfGenerator.money(line.getUnitPriceExclVat()), normalFont);
                // Trailing zeros are dropped, so 20.00 prints as "20" and 9.50 as "9.5".
                addCell(table, line.getVatPercent().stripTrailingZeros().toPlainString(), normalFont);
                addCell(table, PurchaseOrderPdfGenerator.money(SupplierReturnService.lineTotalInclVat(line)), normalFont);
                addCell(table, nullToDash(line.getReason()), smallFont);
                totalExcl = totalExcl.add(SupplierReturnService.lineTotalExclVat(line));
                totalIncl = totalIncl.add(SupplierReturnService.lineTotalInclVat(line));
            }
            document.add(table);
            document.add(new Paragraph(" "));
            // Both totals are printed in euros in a larger bold font.
            document.add(new Paragraph(
                    "Общо без ДДС: " + PurchaseOrderPdfGenerator.money(totalExcl) + " €      "
                            + "Общо с ДДС (за кредитно известие): "
                            + PurchaseOrderPdfGenerator.money(totalIncl) + " €",
                    new Font(baseFont, 10, Font.BOLD)));
            if (r.getNote() != null) {
                document.add(new Paragraph(" "));
                document.add(new Paragraph("Забележка: " + r.getNote(), normalFont));
            }
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            // The person handing over is the confirmer if one exists, otherwise the creator, and
            // "-" if both are null or blank.
            document.add(new Paragraph("Предал: "
                    + nullToDash(r.getConfirmedBy() != null ? r.getConfirmedBy() : r.getCreatedBy())
                    + "      подпис: ______________________", normalFont));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(
                    "Приел (за доставчика): ______________________      подпис: ______________________",
                    normalFont));

            document.add(new Paragraph(" "));
            // The footer carries the moment the PDF was generated, which is separate from the
            // document date above.
            document.add(new Paragraph("Изготвено от CTRL36   " + DATE_TIME.format(Instant.now()), smallFont));
            // close() must run before toByteArray() so that the PDF trailer is written into the
            // buffer.
            document.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IllegalStateException("Неуспешно генериране на протокола: " + e.getMessage(), e);
        }
    }

    /**
     * Body cells use the same 4-point padding as the header cells but have no background.
     */
    private static void addCell(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(4);
        table.addCell(cell);
    }

    /**
     * Null, empty and whitespace-only values all become "-".
     */
    private static String nullToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
