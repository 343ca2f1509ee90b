/*
 * Builds two landscape A4 traceability PDFs from the TraceabilityDtos records and returns each as
 * a byte array: a per-article history and a per-period register. article and register each pass a
 * Body lambda to render. render loads the Unicode font, builds one shared Fonts set, attaches a
 * footer page event, opens the document and writes the title and company header. It then runs the
 * body and closes the document. Bodies are assembled from small static table and paragraph helpers
 * and from text formatters that turn nulls into dashes and drop blank parts. Each call uses its
 * own Document and output stream, so nothing is shared between renders except the constants.
 */
package bg.market.purchase.pdf;

import bg.market.purchase.dto.TraceabilityDtos;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * PDF documents for food traceability (Regulation (EC) No 178/2002, Art. 18).
 * Cyrillic is rendered with the configured Unicode font. Two documents:
 *
 * <ul>
 *   <li>{@link #article} - everything on one article: its batches, where they
 *       came from (supplier / producer / incoming check), where they went
 *       (business sales, write-offs, supplier returns, corrections) and the
 *       remaining stock. Sales and returns that cannot be tied to a batch are
 *       listed separately as "not traceable to a batch".</li>
 *   <li>{@link #register} - the traceability register for a period: incoming
 *       deliveries, and outgoing business sales, returns and write-offs.</li>
 * </ul>
 */
@Component
public class TraceabilityPdfGenerator {

    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    /**
     * HEADER_GREY fills table header cells; SECTION_GREY fills the spanning placeholder row of an
     * empty table.
     */
    private static final Color HEADER_GREY = new Color(230, 230, 230);
    private static final Color SECTION_GREY = new Color(245, 245, 245);

    private final String configuredFontPath;
    /**
     * Supplies the company lines and the registration number printed in the top-right block of
     * both documents.
     */
    private final CompanyHeader companyHeader;

    public TraceabilityPdfGenerator(
            @Value("${purchase.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath,
            CompanyHeader companyHeader) {
        this.configuredFontPath = configuredFontPath;
        this.companyHeader = companyHeader;
    }

    // ------------------------------------------------------------------
    // Article traceability
    // ------------------------------------------------------------------

    public byte[] article(TraceabilityDtos.ArticleTrace trace) {
        // Builds the article report: name with unit, generation time, warnings, then up to six
        // sections and a signature line. lots, businessSales, writeOffs and returns are iterated
        // and size-checked without null checks, so they must be non-null; only untraceable is
        // tested for null.
        return render("ПРОСЛЕДИМОСТ НА АРТИКУЛ", (doc, f) -> {
            doc.add(new Paragraph(nullToDash(trace.articleName())
                    + (trace.unit() == null ? "" : "   (" + trace.unit() + ")"),
                    f.subtitle()));
            // Falls back to the current instant when generatedAt is missing. The batch count is
            // the size of every lot, including lots that section 2 skips.
            doc.add(new Paragraph("Към " + DATE_TIME.format(
                    trace.generatedAt() == null ? Instant.now() : trace.generatedAt())
                    + "   ·   партиди: " + trace.lots().size(), f.small()));
            warnings(doc, f, trace.warnings());

            // ---- Section 1: every batch, with its whole history ----
            section(doc, f, "Партиди - откъде са дошли и какво е станало с тях");
            // Fifteen relative widths for fifteen headers. Each loop pass must add exactly fifteen
            // cells in this order, and the empty row spans 15, so adding a column means changing
            // the widths, headers, loop and span together.
            PdfPTable lots = table(new float[]{1.3f, 1.1f, 0.9f, 0.9f, 2.0f, 1.7f,
                    0.8f, 0.85f, 0.8f, 0.6f, 0.75f, 0.95f, 0.8f, 0.75f, 1.1f}, f,
                    "Партида", "Лот на доставчика", "Годен до", "Доставена",
                    "Документ", "Доставчик", "Получено", "Продадено",
                    "от тях на фирми", "Брак", "Върнато", "Прехвърлено",
                    "Корекции", "Остатък", "Обект");
            for (TraceabilityDtos.LotTrace lot : trace.lots()) {
                TraceabilityDtos.Source s = lot.source();
                // The status label, when present, goes on a second line of the batch cell.
                cell(lots, nullToDash(lot.batchNumber())
                        + (lot.statusLabel() == null ? "" : "\n" + lot.statusLabel()), f.small());
                cell(lots, nullToDash(lot.supplierLot()), f.small());
                cell(lots, date(lot.expiryDate()), f.small());
                // Converted with atZone(SOFIA) because DATE carries no zone and cannot format the
                // value directly.
                cell(lots, lot.deliveryDate() == null ? "-" : DATE.format(lot.deliveryDate().atZone(SOFIA)), f.small());
                cell(lots, sourceText(lot), f.small());
                cell(lots, s == null ? "-" : supplierText(s), f.small());
                // number() prints null as "-", zero as "0" and any other value with a decimal
                // comma, so a missing quantity stays distinct from zero.
                number(lots, lot.received(), f.small());
                number(lots, lot.sold(), f.small());
                number(lots, lot.soldToBusinesses(), f.small());
                number(lots, lot.writtenOff(), f.small());
                number(lots, lot.returnedToSupplier(), f.small());
                number(lots, lot.transferredOut(), f.small());
                // Net correction from stock-takes and production, e.g. surplus 2, shortage 0.5,
                // production 1 gives 0.5.
                number(lots, corrections(lot), f.small());
                number(lots, lot.remaining(), f.bold());
                cell(lots, nullToDash(lot.locationName()), f.small());
            }
            // The placeholder row keeps the table and its header printable when the article has no
            // batches.
            if (trace.lots().isEmpty()) {
                emptyRow(lots, 15, f, "Артикулът няма нито една партида.");
            }
            doc.add(lots);
            // Footnote spelling out the formula used by corrections().
            doc.add(new Paragraph("Корекции = излишък от инвентаризация − липса от "
                    + "инвентаризация − вложено в производство.", f.tiny()));

            // ---- Section 2: where each lot came from ----
            section(doc, f, "Една стъпка назад - доставчик, производител, входящ контрол");
            PdfPTable back = table(new float[]{1.3f, 2.2f, 3.0f, 2.0f, 3.2f}, f,
                    "Партида", "Документ", "Доставчик (ЕИК, адрес, рег. № БАБХ)",
                    "Производител / произход", "Входящ контрол");
            // Counts rows actually written. Lots can exist but all be skipped by the filter below,
            // so checking lots.isEmpty() would leave an empty table without the placeholder.
            int backRows = 0;
            for (TraceabilityDtos.LotTrace lot : trace.lots()) {
                TraceabilityDtos.Source s = lot.source();
                // Only lots with a supplier delivery behind them; backorder sources and
                // lots created from sale returns are skipped.
                if (s == null || "BACKORDER".equals(s.kind())
                        || "SALE_RETURN".equals(lot.origin())) {
                    continue;
                }
                backRows++;
                // The supplier's own lot number, when known, goes on a second line under the
                // internal batch number.
                cell(back, nullToDash(lot.batchNumber())
                        + (lot.supplierLot() == null ? "" : "\nлот " + lot.supplierLot()), f.small());
                cell(back, sourceText(lot), f.small());
                cell(back, supplierDetails(s), f.small());
                // join drops null and blank parts. A lot with only a country shows just the
                // country; one with none gets an empty string, which cell() prints as an empty
                // cell rather than "-".
                cell(back, join(" · ", s.producerName(), s.producerLocation(), s.countryOfOrigin()), f.small());
                cell(back, controlText(s.control()), f.small());
            }
            if (backRows == 0) {
                emptyRow(back, 5, f, "Няма записана доставка.");
            }
            doc.add(back);

            // ---- Section 3: sales to businesses ----
            section(doc, f, "Една стъпка напред - продажби на фирми");
            // One row per business sale, with buyer identity and the lots the sale drew from.
            PdfPTable forward = table(new float[]{1.2f, 3.4f, 3.2f, 0.8f, 2.4f}, f,
                    "Дата", "Документ", "Получател (ЕИК, адрес)", "Кол.", "Партиди");
            for (TraceabilityDtos.BusinessSale sale : trace.businessSales()) {
                cell(forward, sale.soldAt() == null ? "-" : DATE_TIME.format(sale.soldAt()), f.small());
                cell(forward, nullToDash(sale.label()), f.small());
                // Nested join: name, then EIK and VAT number on one comma-separated line, then
                // address. A buyer with a name and EIK but no VAT number or address yields two
                // lines.
                cell(forward, join("\n", sale.buyerName(),
                        join(", ", sale.buyerIdNumber() == null ? null : "ЕИК " + sale.buyerIdNumber(),
                                sale.buyerVatNumber() == null ? null : "ДДС № " + sale.buyerVatNumber()),
                        sale.buyerAddress()), f.small());
                number(forward, sale.quantity(), f.small());
                // shares() writes one line per lot allocation, so the cell grows with the number
                // of lots.
                cell(forward, shares(sale.lots()), f.small());
            }
            if (trace.businessSales().isEmpty()) {
                emptyRow(forward, 5, f, "Няма продажби на фирми.");
            }
            doc.add(forward);
            doc.add(new Paragraph("Продажбите на крайни потребители са в колона „Продадено“ по партиди - "
                    + "поименно проследяване към крайния потребител не се изисква "
                    + "(Регламент (ЕО) № 178/2002, чл. 18).", f.tiny()));

            // ---- Section 4: write-offs ----
            section(doc, f, "Брак");
            // Eight widths matching eight headers and the span of 8 in the empty row.
            PdfPTable writeOffs = table(new float[]{1.2f, 1.3f, 0.9f, 0.8f, 2.2f, 2.2f, 1.2f, 1.6f}, f,
                    "Дата", "Партида", "Годен до", "Кол.", "Причина", "Начин на унищожаване", "Протокол", "Извършил");
            for (TraceabilityDtos.WriteOffLine w : trace.writeOffs()) {
                cell(writeOffs, w.at() == null ? "-" : DATE_TIME.format(w.at()), f.small());
                cell(writeOffs, nullToDash(w.batchNumber()), f.small());
                cell(writeOffs, date(w.expiryDate()), f.small());
                number(writeOffs, w.quantity(), f.small());
                // Reason label and free-text notes are joined with a middle dot; either may be
                // missing.
                cell(writeOffs, join(" · ", w.reasonLabel(), w.notes()), f.small());
                cell(writeOffs, nullToDash(w.disposalLabel()), f.small());
                cell(writeOffs, nullToDash(w.reference()), f.small());
                cell(writeOffs, nullToDash(w.performedBy()), f.small());
            }
            if (trace.writeOffs().isEmpty()) {
                emptyRow(writeOffs, 8, f, "Няма брак.");
            }
            doc.add(writeOffs);

            // ---- Section 5: supplier returns ----
            section(doc, f, "Върнато на доставчик");
            // Seven widths matching seven headers and the empty row span of 7.
            PdfPTable returns = table(new float[]{1.2f, 1.2f, 3.0f, 1.3f, 0.8f, 2.5f, 1.3f}, f,
                    "Дата", "Протокол", "Доставчик", "Партида", "Кол.", "Причина", "По документ");
            for (TraceabilityDtos.ReturnLine r : trace.returns()) {
                cell(returns, r.confirmedAt() == null ? "-" : DATE_TIME.format(r.confirmedAt()), f.small());
                cell(returns, nullToDash(r.protocolNumber()), f.small());
                // Supplier name, followed by its EIK after a comma when present.
                cell(returns, join(", ", r.supplierName(),
                        r.supplierEik() == null ? null : "ЕИК " + r.supplierEik()), f.small());
                cell(returns, nullToDash(r.batchNumber()), f.small());
                number(returns, r.quantity(), f.small());
                cell(returns, nullToDash(r.reason()), f.small());
                cell(returns, nullToDash(r.invoiceNumber()), f.small());
            }
            if (trace.returns().isEmpty()) {
                emptyRow(returns, 7, f, "Няма върнато на доставчик.");
            }
            doc.add(returns);

            // ---- Section 6: untraceable residue ----
            if (trace.untraceable() != null && (!trace.untraceable().backorderSales().isEmpty()
                    || !trace.untraceable().anonymousReturns().isEmpty())) {
                section(doc, f, "Непроследимо до партида");
                for (TraceabilityDtos.BackorderSale b : trace.untraceable().backorderSales()) {
                    // One bullet per backorder sale. The end time is added only when lastAt
                    // differs from firstAt, and the settled and open amounts only when positive.
                    // Example: quantity 3, equal first and last times, settled 2, open 1 gives the
                    // single time followed by "уравнено …: 2; неуравнено: 1".
                    doc.add(new Paragraph("• Продадено преди заприхождаване: "
                            + quantity(b.quantity())
                            + (b.firstAt() == null ? "" : " (" + DATE_TIME.format(b.firstAt())
                                + (b.lastAt() != null && !b.lastAt().equals(b.firstAt())
                                    ? " - " + DATE_TIME.format(b.lastAt()) : "") + ")")
                            + (b.locationName() == null ? "" : ", " + b.locationName())
                            + (b.settled() != null && b.settled().signum() > 0
                                ? "; уравнено с инвентаризация: " + quantity(b.settled()) : "")
                            + (b.open() != null && b.open().signum() > 0
                                ? "; неуравнено: " + quantity(b.open()) : ""),
                            f.small()));
                }
                for (TraceabilityDtos.AnonymousReturn r : trace.untraceable().anonymousReturns()) {
                    // Candidate lots come from shares(), whose newlines are replaced with spaces
                    // so the list stays inside one bullet.
                    doc.add(new Paragraph("• Върнато от продажба: " + quantity(r.quantity())
                            + (r.returnedAt() == null ? "" : " на " + DATE_TIME.format(r.returnedAt()))
                            + (r.saleLabel() == null ? "" : " - " + r.saleLabel())
                            + (r.candidateLots().isEmpty() ? ""
                                : "; продажбата е взела от партиди " + shares(r.candidateLots()).replace('\n', ' ')),
                            f.small()));
                }
            }

            // Both reports end with the same signature line.
            signatures(doc, f);
        });
    }

    // ------------------------------------------------------------------
    // Traceability register
    // ------------------------------------------------------------------

    public byte[] register(TraceabilityDtos.Register register) {
        // Register body. from and to are formatted without a null check, so both must be set;
        // generatedAt falls back to now. incoming and outgoing must be non-null.
        return render("РЕГИСТЪР ЗА ПРОСЛЕДИМОСТ НА ХРАНИТЕ", (doc, f) -> {
            doc.add(new Paragraph("за периода " + DATE.format(register.from())
                    + " - " + DATE.format(register.to())
                    + "      Изготвен: " + DATE_TIME.format(
                    register.generatedAt() == null ? Instant.now() : register.generatedAt()),
                    f.subtitle()));
            warnings(doc, f, register.warnings());

            // Headings show row counts through rows(), e.g. 1 gives "1 ред" and 5 gives "5 реда".
            section(doc, f, "I. Входящи храни (една стъпка назад) - " + rows(register.incoming().size()));
            PdfPTable in = table(new float[]{0.4f, 0.9f, 1.8f, 2.6f, 2.2f, 0.7f, 1.3f, 0.9f, 1.6f, 2.0f}, f,
                    "№", "Дата", "Документ", "Доставчик (ЕИК, рег. № БАБХ, адрес)", "Храна",
                    "Кол.", "Партида / лот", "Годен до", "Производител / произход", "Входящ контрол");
            // Running row number. It is reused and reset to 1 before the outgoing table, so each
            // table numbers from one.
            int n = 1;
            for (TraceabilityDtos.RegisterIncoming row : register.incoming()) {
                cell(in, String.valueOf(n++), f.small());
                cell(in, date(row.date()), f.small());
                cell(in, nullToDash(row.documentLabel()), f.small());
                // Same layout as supplierDetails(), but built from the register row's own fields.
                cell(in, join("\n", row.supplierName(),
                        join(", ", row.supplierEik() == null ? null : "ЕИК " + row.supplierEik(),
                                row.supplierFoodAgencyNumber() == null ? null
                                        : "БАБХ " + row.supplierFoodAgencyNumber()),
                        row.supplierAddress()), f.small());
                cell(in, nullToDash(row.articleName()), f.small());
                number(in, row.quantity(), f.small());
                // Batch and supplier lot on two lines, as in the article's section 2.
                cell(in, nullToDash(row.batchNumber()) + (row.supplierLot() == null ? "" : "\nлот " + row.supplierLot()),
                        f.small());
                cell(in, date(row.expiryDate()), f.small());
                cell(in, join(" · ", row.producerName(), row.countryOfOrigin()), f.small());
                cell(in, controlText(row.control()), f.small());
            }
            if (register.incoming().isEmpty()) {
                emptyRow(in, 10, f, "Няма заприходени доставки в периода.");
            }
            doc.add(in);

            section(doc, f, "II. Изходящи храни (една стъпка напред) и брак - "
                    + rows(register.outgoing().size()));
            // Nine widths matching nine headers and the empty row span of 9.
            PdfPTable out = table(new float[]{0.4f, 1.2f, 1.2f, 2.0f, 2.8f, 2.2f, 0.7f, 2.0f, 1.8f}, f,
                    "№", "Дата", "Вид", "Документ", "Получател (ЕИК, адрес) / начин на унищожаване",
                    "Храна", "Кол.", "Партида", "Бележка");
            n = 1;
            for (TraceabilityDtos.RegisterOutgoing row : register.outgoing()) {
                cell(out, String.valueOf(n++), f.small());
                cell(out, row.at() == null ? "-" : DATE_TIME.format(row.at()), f.small());
                cell(out, nullToDash(row.kindLabel()), f.small());
                cell(out, nullToDash(row.document()), f.small());
                // Recipient name, EIK and address each on their own line; missing parts are
                // dropped.
                cell(out, join("\n", row.recipientName(),
                        row.recipientEik() == null ? null : "ЕИК " + row.recipientEik(),
                        row.recipientAddress()), f.small());
                cell(out, nullToDash(row.articleName()), f.small());
                number(out, row.quantity(), f.small());
                cell(out, shares(row.lots()), f.small());
                cell(out, nullToDash(row.note()), f.small());
            }
            if (register.outgoing().isEmpty()) {
                emptyRow(out, 9, f, "Няма продажби на фирми, връщания или брак в периода.");
            }
            doc.add(out);

            // Footnote explaining why consumer sales are absent from the outgoing table.
            doc.add(new Paragraph("Продажбите на крайни потребители не се вписват поименно "
                    + "(Регламент (ЕО) № 178/2002, чл. 18); партидите, от които са продадени, се виждат "
                    + "в проследимостта на всеки артикул.", f.tiny()));

            signatures(doc, f);
        });
    }

    // ------------------------------------------------------------------
    // Engine
    // ------------------------------------------------------------------

    private interface Body {
        /**
         * Writes the content after the header. A DocumentException thrown here reaches render,
         * which wraps it.
         */
        void write(Document doc, Fonts fonts) throws DocumentException;
    }

    /**
     * Fonts built once per render from one BaseFont. base is kept so helpers such as warnings()
     * can derive extra fonts with other colours or sizes.
     */
    private record Fonts(BaseFont base, Font title, Font subtitle, Font header,
                         Font normal, Font small, Font bold, Font tiny, Font section) {
    }

    /**
     * Order matters here. The page event is registered before open() so the first page also gets a
     * footer. The header is written after open(), then the body, and close() runs before
     * toByteArray() because closing writes the rest of the PDF into the stream. Only
     * DocumentException is converted; other runtime exceptions pass through unchanged.
     */
    private byte[] render(String title, Body body) {
        try {
            // The font is loaded on every call, so a bad path fails each render.
            BaseFont base = PdfFonts.loadUnicodeFont(configuredFontPath);
            Fonts fonts = new Fonts(
                    base,
                    new Font(base, 14, Font.BOLD),
                    new Font(base, 10, Font.NORMAL),
                    new Font(base, 7, Font.BOLD),
                    new Font(base, 8.5f, Font.NORMAL),
                    new Font(base, 7, Font.NORMAL),
                    new Font(base, 7, Font.BOLD),
                    new Font(base, 6.5f, Font.ITALIC),
                    new Font(base, 9.5f, Font.BOLD));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Landscape A4 with left, right, top and bottom margins of 28, 30 and 34 points. The
            // wider bottom margin holds the footer drawn 16 points below the content area.
            Document doc = new Document(PageSize.A4.rotate(), 28, 28, 30, 34);
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            writer.setPageEvent(new PageNumbers(base));
            doc.open();

            // Two borderless cells split 3:2: the title on the left, the company block on the
            // right.
            PdfPTable head = new PdfPTable(2);
            head.setWidthPercentage(100);
            head.setWidths(new float[]{3f, 2f});
            PdfPCell left = new PdfPCell();
            left.setBorder(Rectangle.NO_BORDER);
            left.addElement(new Paragraph(title, fonts.title()));
            PdfPCell right = new PdfPCell();
            right.setBorder(Rectangle.NO_BORDER);
            List<String> company = companyHeader.lines();
            for (String line : company) {
                right.addElement(new Paragraph(line, fonts.small()));
            }
            String bfsa = companyHeader.foodAgencyNumber();
            // When no registration number is configured, a blank line is printed so it can be
            // filled in by hand.
            right.addElement(new Paragraph("Рег. № в БАБХ: " + (bfsa == null ? "______________" : bfsa), fonts.bold()));
            head.addCell(left);
            head.addCell(right);
            doc.add(head);

            body.write(doc, fonts);
            doc.close();
            return out.toByteArray();
        } catch (DocumentException e) {
            // Callers see an IllegalStateException whose message carries the library's message,
            // with the original kept as the cause.
            throw new IllegalStateException("Неуспешно генериране на документа за проследимост: " + e.getMessage(), e);
        }
    }

    /** Page number and footer on every page. */
    private static final class PageNumbers extends PdfPageEventHelper {
        private final Font font;

        PageNumbers(BaseFont base) {
            // Gray 6.5-point footer font from the same Unicode base, so Cyrillic footer text
            // renders.
            this.font = new Font(base, 6.5f, Font.NORMAL, Color.GRAY);
        }

        @Override
        public void onEndPage(PdfWriter writer, Document doc) {
            // Both texts sit on the same baseline 16 points below doc.bottom(), inside the bottom
            // margin. The page number is right-aligned to the right edge and the producer line
            // left-aligned to the left edge.
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
                    new Phrase("стр. " + writer.getPageNumber(), font),
                    doc.right(), doc.bottom() - 16, 0);
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                    new Phrase("Изготвено от CTRL36", font),
                    doc.left(), doc.bottom() - 16, 0);
        }
    }

    /**
     * Bold section heading with a little space above and below, to separate it from the preceding
     * table.
     */
    private static void section(Document doc, Fonts f, String title) throws DocumentException {
        Paragraph p = new Paragraph(title, f.section());
        p.setSpacingBefore(9);
        p.setSpacingAfter(3);
        doc.add(p);
    }

    /**
     * A null or empty list prints nothing. Otherwise every warning goes into one bold brownish
     * paragraph, e.g. ["a", "b"] gives "Внимание: a; b.".
     */
    private static void warnings(Document doc, Fonts f, List<String> warnings) throws DocumentException {
        if (warnings == null || warnings.isEmpty()) {
            return;
        }
        Paragraph p = new Paragraph("Внимание: " + String.join("; ", warnings) + ".",
                new Font(f.base(), 7.5f, Font.BOLD, new Color(150, 60, 0)));
        p.setSpacingBefore(3);
        doc.add(p);
    }

    /**
     * Blank lines for the preparer's and checker's signatures, set 16 points below the last
     * content.
     */
    private static void signatures(Document doc, Fonts f) throws DocumentException {
        Paragraph p = new Paragraph(
                "Изготвил: ______________________      Проверил (отговорник по НАССР): ______________________",
                f.normal());
        p.setSpacingBefore(16);
        doc.add(p);
    }

    /**
     * The column count comes from widths.length, so the header count should match it to fill
     * exactly the first row. setHeaderRows(1) repeats that row on each page the table spans.
     * setSplitLate(false) lets a tall row split across pages instead of moving whole to the next
     * page.
     */
    private static PdfPTable table(float[] widths, Fonts f, String... headers) throws DocumentException {
        PdfPTable t = new PdfPTable(widths.length);
        t.setWidthPercentage(100);
        t.setWidths(widths);
        t.setHeaderRows(1);
        t.setSplitLate(false);
        for (String h : headers) {
            PdfPCell c = new PdfPCell(new Phrase(h, f.header()));
            c.setBackgroundColor(HEADER_GREY);
            c.setPadding(3f);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            t.addCell(c);
        }
        return t;
    }

    /**
     * The caller passes the table's column count, so the single grey cell fills the whole row.
     */
    private static void emptyRow(PdfPTable t, int columns, Fonts f, String text) {
        PdfPCell c = new PdfPCell(new Phrase(text, f.small()));
        c.setColspan(columns);
        c.setPadding(4f);
        c.setBackgroundColor(SECTION_GREY);
        t.addCell(c);
    }

    /**
     * Only null becomes "-"; an empty string prints as an empty cell.
     */
    private static void cell(PdfPTable t, String text, Font font) {
        PdfPCell c = new PdfPCell(new Phrase(text == null ? "-" : text, font));
        c.setPadding(2.5f);
        t.addCell(c);
    }

    /**
     * Right-aligned quantity: null gives "-", any zero such as 0.000 gives "0", and 2.500 gives
     * "2,5" through quantity().
     */
    private static void number(PdfPTable t, BigDecimal value, Font font) {
        PdfPCell c = new PdfPCell(new Phrase(value == null || value.signum() == 0
                ? (value == null ? "-" : "0") : quantity(value), font));
        c.setPadding(2.5f);
        c.setHorizontalAlignment(Element.ALIGN_RIGHT);
        t.addCell(c);
    }

    /**
     * Chooses the singular word only for exactly one row; 0 and every count above 1 use the plural
     * form.
     */
    private static String rows(int count) {
        return count + (count == 1 ? " ред" : " реда");
    }

    /**
     * Missing components count as zero, so a lot with all three null shows "0" rather than "-".
     */
    private static BigDecimal corrections(TraceabilityDtos.LotTrace lot) {
        return nz(lot.stockTakeSurplus()).subtract(nz(lot.stockTakeShortage()))
                .subtract(nz(lot.consumedInProduction()));
    }

    /**
     * Starts from the source label, or "-" without a source. It appends a transfer line when the
     * lot arrived from another location, and a note when the source was matched by batch number
     * rather than linked directly.
     */
    private static String sourceText(TraceabilityDtos.LotTrace lot) {
        TraceabilityDtos.Source s = lot.source();
        String text = s == null ? "-" : nullToDash(s.label());
        if (lot.arrivedWith() != null) {
            // The lot arrived by transfer from another location.
            text += "\nпрехвърлена с " + lot.arrivedWith()
                    + (lot.originLocationName() == null ? "" : " от " + lot.originLocationName());
        }
        if (s != null && s.matchedByBatchNumber()) {
            text += "\n(свързана по номер на партида)";
        }
        return text;
    }

    /**
     * Short form for the wide batch table: name and EIK only.
     */
    private static String supplierText(TraceabilityDtos.Source s) {
        return join("\n", s.supplierName(),
                s.supplierEik() == null ? null : "ЕИК " + s.supplierEik());
    }

    /**
     * Full form for section 2: name, then EIK and registration number on one line, then address.
     */
    private static String supplierDetails(TraceabilityDtos.Source s) {
        return join("\n", s.supplierName(),
                join(", ", s.supplierEik() == null ? null : "ЕИК " + s.supplierEik(),
                        s.supplierFoodAgencyNumber() == null ? null : "БАБХ " + s.supplierFoodAgencyNumber()),
                s.supplierAddress());
    }

    /** One-line summary of the incoming check, null-safe and omitting empties. */
    public static String controlText(TraceabilityDtos.IncomingControl c) {
        // A missing check prints as a single dash.
        if (c == null) {
            return "-";
        }
        // Each part appears only when set. The Boolean flags are three-state: null is omitted,
        // while true or false is worded. Temperature goes through quantity(), e.g. 4.50 gives "4,5
        // °C".
        String text = join(" · ",
                c.receivedTemperature() == null ? null
                        : quantity(c.receivedTemperature()) + " °C",
                c.packagingOk() == null ? null
                        : "опаковка " + (c.packagingOk() ? "цяла" : "НЕ е цяла"),
                c.labelOk() == null ? null
                        : "етикет " + (c.labelOk() ? "четлив" : "НЕ е четлив"),
                c.accompanyingDocument(),
                c.note(),
                c.acceptedBy() == null ? null : "приел " + c.acceptedBy(),
                c.journal() == null ? null : "дневник: " + c.journal());
        // When every part is null or blank, join returns an empty string, which is replaced with
        // "-".
        return text.isBlank() ? "-" : text;
    }

    /** "партида (до дата): количество", one allocation per line. */
    private static String shares(List<TraceabilityDtos.LotShare> lots) {
        // Example: batch B1 with an expiry date and quantity 2.0 gives "B1 (до <date>): 2";
        // several lots give one line each.
        if (lots == null || lots.isEmpty()) {
            return "-";
        }
        return lots.stream().map(l -> nullToDash(l.batchNumber())
                + (l.expiryDate() == null ? "" : " (до " + date(l.expiryDate()) + ")")
                + ": " + quantity(l.quantity())).collect(Collectors.joining("\n"));
    }

    /**
     * Keeps only non-null, non-blank parts and returns "" when none remain. Nested joins rely on
     * this, because an empty inner result is then filtered out by the outer join.
     */
    private static String join(String separator, String... parts) {
        return Arrays.stream(parts).filter(p -> p != null && !p.isBlank())
                .collect(Collectors.joining(separator));
    }

    private static String date(LocalDate date) {
        return date == null ? "-" : DATE.format(date);
    }

    private static String quantity(BigDecimal value) {
        // stripTrailingZeros drops insignificant zeros, and toPlainString avoids exponent form
        // (100 stripped is 1E+2 but prints "100"). The decimal point is then shown as a comma.
        return value == null ? "-" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Blank strings also become "-", unlike cell(), which dashes only null.
     */
    private static String nullToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
