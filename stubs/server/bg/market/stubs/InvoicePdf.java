/*
 * STAND-IN, not product code. Draws the small invoice PDF that the stand-in sales-service answers
 * on GET /api/sales/{id}/invoice.pdf, from the stored invoice and its sale (OpenPDF). It uses the
 * DejaVu font when it is installed (or -Dstubs.pdf.font), else Helvetica.
 */
package bg.market.stubs;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;

final class InvoicePdf {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private InvoicePdf() {
    }

    static byte[] render(Store store, Store.IssuedInvoice inv, List<SalesApi.RateView> rates) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4, 40, 40, 40, 40);
        try {
            PdfWriter.getInstance(doc, out);
            doc.addTitle("Фактура " + inv.number);
            doc.addCreator("stand-in sales-service");
            BaseFont face = font();
            Font normal = new Font(face, 9);
            Font bold = new Font(face, 9, Font.BOLD);
            Font title = new Font(face, 16, Font.BOLD);
            doc.open();
            Store.Sale sale = inv.sale;
            Paragraph head = new Paragraph("ФАКТУРА № " + inv.number, title);
            head.setAlignment(Element.ALIGN_CENTER);
            doc.add(head);
            Paragraph sub = new Paragraph("ОРИГИНАЛ    Дата на издаване: " + DAY.format(inv.issuedAt.atZone(Store.ZONE))
                    + "    Дата на данъчното събитие: " + DAY.format(sale.completedAt.atZone(Store.ZONE)), normal);
            sub.setAlignment(Element.ALIGN_CENTER);
            doc.add(sub);
            doc.add(new Paragraph(" ", normal));

            PdfPTable parties = new PdfPTable(2);
            parties.setWidthPercentage(100);
            Store.Company c = store.company;
            parties.addCell(cell("Доставчик\n" + nz(c.name) + "\nЕИК: " + nz(c.eik) + "\nДДС №: " + nz(c.vatNumber)
                    + "\n" + nz(c.city) + ", " + nz(c.address) + "\nМОЛ: " + nz(c.managerName), normal));
            parties.addCell(cell("Получател\n" + nz(sale.buyerName) + "\nЕИК: " + nz(sale.buyerIdNumber) + "\nДДС №: "
                    + nz(sale.buyerVatNumber) + "\n" + nz(sale.buyerAddress) + "\nПолучил: " + nz(sale.buyerReceiver), normal));
            doc.add(parties);
            doc.add(new Paragraph(" ", normal));

            PdfPTable lines = new PdfPTable(new float[]{4, 40, 12, 14, 10, 16});
            lines.setWidthPercentage(100);
            for (String h : new String[]{"№", "Артикул", "Количество", "Ед. цена с ДДС", "ДДС %", "Стойност"}) {
                lines.addCell(cell(h, bold));
            }
            int n = 1;
            for (Store.SaleLine l : sale.lines) {
                lines.addCell(cell(String.valueOf(n++), normal));
                lines.addCell(cell(l.articleName, normal));
                lines.addCell(cell(l.quantity.stripTrailingZeros().toPlainString(), normal));
                lines.addCell(cell(money(l.unitPrice), normal));
                lines.addCell(cell(l.vatPercent == null ? "20" : l.vatPercent.stripTrailingZeros().toPlainString(), normal));
                lines.addCell(cell(money(l.lineTotal()), normal));
            }
            doc.add(lines);
            doc.add(new Paragraph(" ", normal));

            PdfPTable totals = new PdfPTable(new float[]{20, 20, 20, 20});
            totals.setWidthPercentage(60);
            totals.setHorizontalAlignment(Element.ALIGN_RIGHT);
            for (String h : new String[]{"Ставка", "Данъчна основа", "ДДС", "Общо"}) totals.addCell(cell(h, bold));
            BigDecimal base = BigDecimal.ZERO, vat = BigDecimal.ZERO;
            for (SalesApi.RateView r : rates) {
                totals.addCell(cell(r.vatPercent().toPlainString() + " %", normal));
                totals.addCell(cell(money(r.base()), normal));
                totals.addCell(cell(money(r.vat()), normal));
                totals.addCell(cell(money(r.gross()), normal));
                base = base.add(r.base());
                vat = vat.add(r.vat());
            }
            totals.addCell(cell("Всичко", bold));
            totals.addCell(cell(money(base), bold));
            totals.addCell(cell(money(vat), bold));
            totals.addCell(cell(money(sale.total()), bold));
            doc.add(totals);
            doc.add(new Paragraph(" ", normal));
            doc.add(new Paragraph("Начин на плащане: " + payment(sale.paymentMethod) + "    Касова бележка № "
                    + nz(sale.fiscalReceiptNumber) + "    УНП: " + nz(sale.unp) + "    ФУ: " + nz(sale.fiscalDeviceSerial), normal));
            doc.add(new Paragraph("Съставил: " + nz(inv.issuedBy), normal));
        } catch (Exception e) {
            throw new IllegalStateException("PDF на фактурата не се състави: " + e.getMessage(), e);
        } finally {
            if (doc.isOpen()) doc.close();
        }
        return out.toByteArray();
    }

    private static BaseFont font() throws Exception {
        String configured = System.getProperty("stubs.pdf.font");
        for (String path : new String[]{configured, "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/dejavu/DejaVuSans.ttf"}) {
            if (path != null && Files.isRegularFile(Path.of(path))) {
                return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            }
        }
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }

    private static PdfPCell cell(String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font));
        cell.setPadding(4);
        return cell;
    }

    private static String money(BigDecimal v) {
        return v == null ? "" : Store.money(v).toPlainString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String payment(String method) {
        if (method == null) return "";
        return switch (method) {
            case "CASH" -> "в брой";
            case "CARD" -> "с карта";
            case "VOUCHER" -> "с ваучер";
            default -> method;
        };
    }
}
