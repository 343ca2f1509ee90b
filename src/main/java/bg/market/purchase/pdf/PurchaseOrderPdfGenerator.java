/*
 * Renders one purchase order as an A4 PDF in memory and returns the bytes. The generate method
 * builds its fonts from one base font loaded from the configured path. It then adds the title and
 * dates, a borderless two-column block with the company's lines and the supplier, and a
 * seven-column table of order lines, summing price times quantity as it goes. It finishes with the
 * optional note and a signature line. The money and quantity helpers print decimals with a comma
 * separator, and addCell and nullToDash keep the body cells uniform.
 */
package bg.market.purchase.pdf;

import bg.market.purchase.domain.PurchaseOrder;
import bg.market.purchase.domain.PurchaseOrderLine;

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
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Generates a formatted purchase order PDF (iText).
 */
@Component
public class PurchaseOrderPdfGenerator {

    /**
     * The zone is required because these formatters are given Instant values, which carry no
     * calendar fields of their own; without a zone, formatting them fails.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d.M.yyyy")
            .withZone(ZoneId.of("Europe/Sofia"));
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm")
            .withZone(ZoneId.of("Europe/Sofia"));

    private final String configuredFontPath;
    private final CompanyHeader companyHeader;

    /**
     * When the property is not set, the Windows font path after the colon is used.
     */
    public PurchaseOrderPdfGenerator(
            @Value("${purchase.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath,
            CompanyHeader companyHeader) {
        this.configuredFontPath = configuredFontPath;
        this.companyHeader = companyHeader;
    }

    public byte[] generate(PurchaseOrder order) {
        try {
            // The font is loaded again on every call, so a bad path fails each generation rather
            // than at startup.
            BaseFont baseFont = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font titleFont = new Font(baseFont, 15, Font.BOLD);
            Font headerFont = new Font(baseFont, 8, Font.BOLD);
            Font normalFont = new Font(baseFont, 9, Font.NORMAL);
            Font smallFont = new Font(baseFont, 7.5f, Font.NORMAL);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document document = new Document(PageSize.A4, 36, 36, 40, 40);
            // The writer must be attached before open so that all content is written into out.
            PdfWriter.getInstance(document, out);
            document.open();

            // ===== Title =====
            document.add(new Paragraph("ЗАЯВКА ЗА ДОСТАВКА № " + order.getOrderNumber(), titleFont));
            document.add(new Paragraph("Дата: " + DATE.format(order.getCreatedAt())
                    + (order.getExpectedDate() == null ? "" : "      Желана дата на доставка: " + DATE.format(order.getExpectedDate())),
                    normalFont));
            document.add(new Paragraph(" "));

            // ===== Two-column from/to block =====
            PdfPTable parties = new PdfPTable(2);
            parties.setWidthPercentage(100);
            PdfPCell from = new PdfPCell();
            from.setBorder(0);
            from.addElement(new Paragraph("От (възложител):", headerFont));
            List<String> company = companyHeader.lines();
            // An empty company list gets a blank fill-in line so the left column is not left with
            // a heading alone.
            if (company.isEmpty()) {
                from.addElement(new Paragraph("______________________________", normalFont));
            }
            for (String line : company) {
                from.addElement(new Paragraph(line, normalFont));
            }
            PdfPCell to = new PdfPCell();
            to.setBorder(0);
            to.addElement(new Paragraph("До (доставчик):", headerFont));
            to.addElement(new Paragraph(order.getSupplierName() == null ? "-" : order.getSupplierName(), normalFont));
            // Only a null EIK is omitted; an empty value still prints the prefix.
            if (order.getSupplierEik() != null) {
                to.addElement(new Paragraph("ЕИК " + order.getSupplierEik(), normalFont));
            }
            parties.addCell(from);
            parties.addCell(to);
            document.add(parties);
            document.add(new Paragraph(" "));

            // ===== Lines table =====
            PdfPTable table = new PdfPTable(7);
            table.setWidthPercentage(100);
            // These are relative widths, and there must be exactly seven to match the column
            // count.
            table.setWidths(new float[] {0.5f, 3.4f, 0.8f, 1.6f, 0.7f, 1.0f, 1.1f});
            // The first row is the header, and it is repeated at the top of each page the table
            // continues onto.
            table.setHeaderRows(1);
            for (String h : new String[] {"№", "Артикул", "Код", "Баркод", "МЕ", "Количество", "Ед. цена без ДДС"}) {
                PdfPCell cell = new PdfPCell(new Phrase(h, headerFont));
                cell.setBackgroundColor(new Color(230, 230, 230));
                cell.setPadding(4f);
                table.addCell(cell);
            }

            // The row counter starts at 1 and grows by one per line. The total skips lines whose
            // price is null, so it covers priced lines only.
            int n = 1;
            BigDecimal total = BigDecimal.ZERO;
            for (PurchaseOrderLine line : order.getLines()) {
                addCell(table, String.valueOf(n++), normalFont);
                addCell(table, nullToDash(line.getArticleName()), normalFont);
                addCell(table, line.getPluCode() == null ? "-" : line.getPluCode().toString(), normalFont);
                addCell(table, nullToDash(line.getBarcode()), smallFont);
                addCell(table, nullToDash(line.getUnit()), normalFont);
                addCell(table, quantity(line.getOrderedQuantity()), normalFont);
                addCell(table, line.getUnitPriceExclVat() == null ? "-" : money(line.getUnitPriceExclVat()), normalFont);
                if (line.getUnitPriceExclVat() != null) {
                    // For example, a price of 2.5 and a quantity of 3 add 7.5, which money later
                    // prints as "7,50".
                    total = total.add(line.getUnitPriceExclVat().multiply(line.getOrderedQuantity()));
                }
            }
            document.add(table);
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Ориентировъчна стойност без ДДС: " + money(total) + " €",
                    new Font(baseFont, 10, Font.BOLD)));

            if (order.getNote() != null) {
                document.add(new Paragraph(" "));
                document.add(new Paragraph("Забележка: " + order.getNote(), normalFont));
            }

            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            // The signature date and the footer timestamp each read the current time separately.
            document.add(new Paragraph("Възложител: ______________________      Дата: " + DATE.format(Instant.now()),
                    normalFont));
            document.add(new Paragraph(" "));
            document.add(new Paragraph("Изготвено от CTRL36   " + DATE_TIME.format(Instant.now()), smallFont));

            // The document must be closed before toByteArray, or the returned bytes would hold an
            // unfinished PDF.
            document.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            throw new IllegalStateException("Неуспешно генериране на заявката: " + e.getMessage(), e);
        }
    }

    /**
     * Body cells use the same 4pt padding as the header cells but have no background.
     */
    private static void addCell(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(4f);
        table.addCell(cell);
    }

    /**
     * HALF_UP at scale 2 turns 1234.565 into "1234,57". toPlainString avoids exponent notation,
     * and the dot is then swapped for a comma.
     */
    static String money(BigDecimal value) {
        return value == null
                ? "-"
                : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Trailing zeros are dropped, so 2.500 prints as "2,5", and toPlainString keeps 100 as "100"
     * instead of "1E+2".
     */
    static String quantity(BigDecimal value) {
        return value == null ? "-" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Blank strings count as missing, the same as null.
     */
    private static String nullToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
