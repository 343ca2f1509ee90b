/*
 * Builds PDF bytes with OpenPDF for three staff documents: a landscape monthly work schedule grid,
 * a leave request letter and a leave order. Each public method reads the company lines and manager
 * name from CompanyHeader and hands them to a package-private overload that takes them as
 * arguments. The schedule creates its own fonts locally. The two letters pass a Body lambda to
 * letter(), which loads the font, stores three sizes in the shared fonts field, opens a portrait
 * page and runs the body. Each body reads those fonts through fonts(), so it works only while
 * letter() is running it.
 */
package bg.market.purchase.pdf;

import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.staff.StaffService;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Printable staff documents: the monthly work schedule, the leave request
 * and the leave order, each with the company header and the manager's name.
 */
@Component
public class StaffPdfGenerator {

    /**
     * Bulgarian locale for the weekday abbreviations in the grid header and for the month name in
     * the title.
     */
    private static final Locale BG                 = Locale.forLanguageTag("bg");
    /**
     * Zero-padded day, month and four-digit year separated by dots, used for the approval date and
     * for the leave period.
     */
    private static final DateTimeFormatter DAY     = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Cell backgrounds: SHIFT marks work cells, LEAVE marks leave cells, HOLIDAY marks public
     * holidays and days nobody works, and WEEKEND marks Saturdays and Sundays.
     */
    private static final Color SHIFT   = new Color(227, 241, 230);
    private static final Color LEAVE   = new Color(252, 235, 200);
    private static final Color HOLIDAY = new Color(246, 213, 213);
    private static final Color WEEKEND = new Color(238, 238, 238);

    /** The blank line printed where the company name is missing. */
    private static final String BLANK = "______________________________";

    /**
     * Font file handed to PdfFonts.loadUnicodeFont on every document; the property default applies
     * when it is not configured.
     */
    private final String configuredFontPath;
    private final CompanyHeader companyHeader;
    /**
     * Written by letter() on each call and read by the request and order bodies; it stays null
     * until letter() first runs.
     */
    private Font[] fonts; // title, body, small — installed before any letter is typeset

    public StaffPdfGenerator(
            @Value("${purchase.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath,
            CompanyHeader companyHeader) {
        this.configuredFontPath = configuredFontPath;
        this.companyHeader = companyHeader;
    }

    public byte[] schedule(StaffDtos.MonthSchedule month) {
        return schedule(month, companyHeader.lines(), companyHeader.managerName());
    }

    /**
     * Only the first company line is printed here. month.month() must parse as a YearMonth,
     * otherwise the parse error is wrapped by the catch below.
     */
    byte[] schedule(StaffDtos.MonthSchedule month, List<String> company, String manager) {
        try {
            // These fonts stay local to this method and never touch the shared fonts field.
            BaseFont base = PdfFonts.loadUnicodeFont(configuredFontPath);
            Font title = new Font(base, 13, Font.BOLD);
            Font normal = new Font(base, 8.5f, Font.NORMAL);
            Font tiny = new Font(base, 6.5f, Font.NORMAL);
            Font tinyBold = new Font(base, 6.5f, Font.BOLD);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            com.lowagie.text.Document document =
                    new com.lowagie.text.Document(PageSize.A4.rotate(), 24, 24, 28, 28);
            // The writer must be attached before open() so that the content is streamed into out.
            com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
            document.open();

            // Header left: company and title. Header right: the approval by the manager.
            PdfPTable head = new PdfPTable(2);
            head.setWidthPercentage(100);
            // The 3:2 ratio gives the company and title 60% of the width and the approval block
            // 40%.
            head.setWidths(new float[]{3, 2});
            PdfPCell left = plain();
            left.addElement(new Paragraph(company.isEmpty() ? BLANK : company.get(0), normal));
            left.addElement(new Paragraph("ГРАФИК ЗА РАБОТАТА за "
                    + monthName(YearMonth.parse(month.month())) + " г.", title));
            PdfPCell right = plain();
            right.addElement(new Paragraph("УТВЪРЖДАВАМ:", normal));
            right.addElement(new Paragraph(
                    "Управител: ................................" + (manager == null ? "" : " /" + manager + "/"), normal));
            // A null approvedAt prints a dotted blank; otherwise the value is moved to the
            // Europe/Sofia zone before its date is taken.
            right.addElement(new Paragraph("Дата: " + (month.approvedAt() == null
                    ? "...................." : DAY.format(month.approvedAt()
                            .atZone(java.time.ZoneId.of("Europe/Sofia")).toLocalDate())), normal));
            head.addCell(left);
            head.addCell(right);
            document.add(head);
            document.add(new Paragraph(" ", tiny));

            // The grid: №, name/regime, one column per day, then the three tallies.
            List<LocalDate> days = month.days();
            // The columns are number and name, one per day, then shifts, hours and leave; a 30-day
            // month gives 2 + 30 + 3 = 35.
            int columns = 2 + days.size() + 3;
            PdfPTable grid = new PdfPTable(columns);
            grid.setWidthPercentage(100);
            float[] widths = new float[columns];
            widths[0] = 1.1f;
            widths[1] = 7.5f;
            // With 31 days the widths total 1.1 + 7.5 + 31 + 5.0 = 44.6, so each day column gets
            // about 2.2% of the page width.
            for (int i = 0; i < days.size(); i++) widths[2 + i] = 1.0f;
            widths[columns - 3] = 1.6f;
            widths[columns - 2] = 1.8f;
            widths[columns - 1] = 1.6f;
            grid.setWidths(widths);
            // The first row is repeated at the top of each page the grid spills onto.
            grid.setHeaderRows(1);

            grid.addCell(centered("№", tinyBold, null));
            grid.addCell(centered("Име / режим", tinyBold, null));
            for (LocalDate d : days) {
                String wd = d.getDayOfWeek().getDisplayName(TextStyle.SHORT, BG);
                // The weekday abbreviation is cut to at most two characters, and Math.min keeps
                // substring in range for shorter names.
                grid.addCell(centered(d.getDayOfMonth() + "\n" + wd.substring(0, Math.min(2, wd.length())),
                        tinyBold, dayColour(month, d)));
            }
            grid.addCell(centered("Смени", tinyBold, null));
            grid.addCell(centered("Часове", tinyBold, null));
            grid.addCell(centered("Отпуск", tinyBold, null));

            int n = 0;
            for (StaffDtos.Row row : month.rows()) {
                n++;
                grid.addCell(centered(String.valueOf(n), tiny, null));
                PdfPCell name = new PdfPCell(new Phrase(row.name() + "\n" + row.regimeText(), tiny));
                name.setPadding(2);
                grid.addCell(name);

                // Cells fill the table left to right, so row.cells() must hold exactly one cell
                // per entry of days, in the same order. Otherwise the later columns shift.
                for (StaffDtos.Cell cell : row.cells()) {
                    String text = letter(cell);
                    // Leave takes precedence over work, and work over the calendar colour. A leave
                    // cell is orange even on a holiday.
                    Color colour = cell.leave() != null ? LEAVE
                            : "WORK".equals(cell.kind()) ? SHIFT
                            : dayColour(month, cell.day());
                    grid.addCell(centered(text, tiny, colour));
                }
                grid.addCell(centered(String.valueOf(row.workDays()), tiny, null));
                grid.addCell(centered(hours(row.workMinutes()), tiny, null));
                // Zero leave days prints an empty cell instead of 0.
                grid.addCell(centered(row.leaveDays() == 0 ? "" : String.valueOf(row.leaveDays()), tiny, null));
            }

            // "On duty" — how many are working each day; days with nobody are highlighted.
            PdfPCell onShift = new PdfPCell(new Phrase("На смяна", tinyBold));
            onShift.setColspan(2);
            onShift.setPadding(2);
            grid.addCell(onShift);
            // One count per day, lined up under the day columns. A zero count gets the holiday red
            // so that uncovered days stand out.
            for (Integer count : month.workingPerDay()) {
                grid.addCell(centered(String.valueOf(count), tinyBold,
                        count == 0 ? HOLIDAY : null));
            }
            // This single three-column cell fills the tally columns, which completes the last row
            // of the grid.
            PdfPCell rest = new PdfPCell(new Phrase(""));
            rest.setColspan(3);
            grid.addCell(rest);
            document.add(grid);

            document.add(new Paragraph(
                    "Р - работна смяна;  О - платен годишен отпуск;  Н - неплатен отпуск;  Б - болничен;  "
                  + "М - майчинство / бащинство;  С - обучение / служебен;  Д - друг отпуск;  празно - почивен ден.",
                    tiny));
            if (!month.holidays().isEmpty()) {
                StringBuilder h = new StringBuilder("Официални почивни дни: ");
                // Holidays are listed in the iteration order of the map month.holidays() returns.
                month.holidays().forEach((date, holidayName) ->
                        h.append(date.getDayOfMonth()).append(" - ").append(holidayName).append(";  "));
                document.add(new Paragraph(h.toString(), tiny));
            }

            // Signatures of the staff, three per row.
            document.add(new Paragraph(" ", tiny));
            document.add(new Paragraph("Запознати с графика:", normal));
            PdfPTable signatures = new PdfPTable(3);
            signatures.setWidthPercentage(100);
            for (StaffDtos.Row row : month.rows()) {
                PdfPCell s = plain();
                s.addElement(new Paragraph(row.name() + ": ...........................", normal));
                signatures.addCell(s);
            }
            // Pads the last signature row to three cells. With 4 rows, 4 % 3 = 1, so i runs 1 and
            // 2 and adds two empty cells. With 3 or 6 rows, i starts at 0 and adds none.
            for (int i = month.rows().size() % 3; i != 0 && i < 3; i++) signatures.addCell(plain());
            document.add(signatures);

            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure, including the month parse or font loading, surfaces as
            // IllegalStateException and keeps the cause.
            throw new IllegalStateException("Графикът не може да се подготви за печат: " + e.getMessage(), e);
        }
    }

    /**
     * The content of a letter; letter() calls it between open() and close() on a prepared
     * document.
     */
    private interface Body {
        void write(com.lowagie.text.Document document) throws Exception;
    }

    // -- Shared -------------------------------------------------------------

    /** One cell's letter in the schedule. */
    static String letter(StaffDtos.Cell cell) {
        // Leave decides the letter before the work kind. Any leave code not listed prints "Х".
        if (cell.leave() != null) return switch (cell.leave()) {
            case "PAID"     -> "О";
            case "UNPAID"   -> "Н";
            case "SICK"     -> "Б";
            case "PARENTAL" -> "М";
            case "TRAINING" -> "С";
            case "OTHER"    -> "Д";
            default -> "Х";
        };
        // With no leave, only the WORK kind prints "Р". Everything else is blank, which the legend
        // reads as a rest day.
        return "WORK".equals(cell.kind()) ? "Р" : "";
    }

    private static Color dayColour(StaffDtos.MonthSchedule month, LocalDate d) {
        // A holiday that falls on a weekend gets the holiday colour, not the weekend one.
        if (month.holidays().containsKey(d)) return HOLIDAY;
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY
                ? WEEKEND : null;
    }

    /**
     * Whole hours print as the bare number, for example 480 gives "8". Other values print hours
     * and padded minutes, so 450 gives "7:30" and 65 gives "1:05".
     */
    static String hours(long minutes) {
        return minutes % 60 == 0 ? String.valueOf(minutes / 60)
                : (minutes / 60) + ":" + String.format("%02d", minutes % 60);
    }

    // -- Заявление / заповед ------------------------------------------------

    /** The letter an employee writes to ask for leave. */
    public byte[] request(StaffDtos.LeaveResponse leave) {
        return request(leave, companyHeader.lines(), companyHeader.managerName());
    }

    byte[] request(StaffDtos.LeaveResponse leave, List<String> company, String manager) {
        return letter(document -> {
            // fonts() is non-null here only because this lambda runs inside letter(), after the
            // field is set.
            Font[] f = fonts();// title, body, small
            // Only the first company line addresses the manager. The order below prints every
            // line.
            String firm = company.isEmpty() ? BLANK : company.get(0);
            document.add(right("ДО", f[1]));
            document.add(right("УПРАВИТЕЛЯ НА", f[1]));
            document.add(right(firm, f[1]));
            document.add(gap(f[1]));

            document.add(centre("М О Л Б А", f[0]));
            document.add(centre("от " + name(leave), f[1]));
            document.add(centre("длъжност: ......................................", f[1]));
            document.add(gap(f[1]));
            document.add(new Paragraph("Уважаеми господин / госпожо Управител,", f[1]));
            document.add(gap(f[1]));

            // countedDays also picks the noun form, so 1 reads "работен ден" and any other count
            // reads "работни дни".
            Paragraph text = new Paragraph(
                    "Моля да ми бъде разрешено ползването на " + kindForPaper(leave.kind())
                  + " в размер на " + leave.countedDays() + " " + workingDays(leave.countedDays())
                  + ", считано от " + DAY.format(leave.from()) + " до " + DAY.format(leave.to())
                  + " включително.", f[1]);
            text.setFirstLineIndent(28);
            document.add(text);
            document.add(gap(f[1]));
            document.add(gap(f[1]));

            document.add(new Paragraph("Дата: ....................", f[1]));
            document.add(right("С уважение: ................................", f[1]));
            document.add(right("/" + name(leave) + "/", f[1]));
            document.add(gap(f[1]));
            document.add(gap(f[1]));
            document.add(new Paragraph(
                    "Разрешавам.   Управител: ................................"
                  + (manager == null ? "" : " /" + manager + "/"), f[1]));
        });
    }

    /** The order granting the leave. */
    public byte[] order(StaffDtos.LeaveResponse leave) {
        return order(leave, companyHeader.lines(), companyHeader.managerName());
    }

    byte[] order(StaffDtos.LeaveResponse leave, List<String> company, String manager) {
        return letter(document -> {
            Font[] f = fonts();
            // Every company line is printed centred in the small font. An empty list prints a
            // single blank line instead.
            for (String line : company.isEmpty() ? List.of(BLANK) : company) document.add(centre(line, f[2]));
            document.add(gap(f[1]));

            document.add(centre("З А П О В Е Д", f[0]));
            // A missing order number is left as a dotted blank for handwriting; the order date is
            // always a blank.
            document.add(centre("№ " + (leave.orderNo() == null ? "........" : leave.orderNo())
                    + " / ....................", f[1]));
            document.add(gap(f[1]));

            Paragraph basis = new Paragraph(
                    "На основание " + lawForPaper(leave.kind())
                  + " и подадена молба от " + name(leave), f[1]);
            basis.setFirstLineIndent(28);
            document.add(basis);
            document.add(gap(f[1]));

            document.add(centre("Р А З Р Е Ш А В А М:", f[0]));
            document.add(gap(f[1]));
            Paragraph text = new Paragraph(
                    "на " + name(leave) + " ползването на " + kindForPaper(leave.kind())
                  + " в размер на " + leave.countedDays() + " " + workingDays(leave.countedDays())
                  + ", считано от " + DAY.format(leave.from()) + " до " + DAY.format(leave.to())
                  + " включително.", f[1]);
            text.setFirstLineIndent(28);
            document.add(text);
            document.add(gap(f[1]));
            Paragraph serve = new Paragraph(
                    "Заповедта да се връчи на служителя за сведение и изпълнение.", f[1]);
            serve.setFirstLineIndent(28);
            document.add(serve);
            document.add(gap(f[1]));
            document.add(gap(f[1]));

            document.add(right("Управител: ................................", f[1]));
            // The manager's name line is added only when a name is known. The request instead
            // appends it to the approval line.
            if (manager != null) document.add(right("/" + manager + "/", f[1]));
            document.add(gap(f[1]));
            document.add(new Paragraph("Запознат(а): ................................ /" + name(leave) + "/", f[1]));
            document.add(new Paragraph("Дата: ....................", f[1]));
        });
    }

    // -- Paper wording ------------------------------------------------------

    /** Whether this kind of leave comes with a written application and order. */
    public static boolean hasPapers(String kind) {
        // Sick and parental leave get no application or order here.
        return !"SICK".equals(kind) && !"PARENTAL".equals(kind);
    }

    /** The kind, as it reads inside a sentence rather than in a drop-down. */
    static String kindForPaper(String kind) {
        // Paid, unpaid and training leave get wording fit for a sentence. Every other kind falls
        // back to StaffService.kindName.
        return switch (kind) {
            case "PAID"     -> "платен годишен отпуск";
            case "UNPAID"   -> "неплатен отпуск";
            case "TRAINING" -> "отпуск за обучение";
            default -> StaffService.kindName(kind);
        };
    }

    /** The article of the Labour Code that grants this leave. */
    static String lawForPaper(String kind) {
        // Only paid and unpaid leave cite a specific article. Every other kind refers to the code
        // as a whole.
        return switch (kind) {
            case "PAID"   -> "чл. 155 от Кодекса на труда";
            case "UNPAID" -> "чл. 160 от Кодекса на труда";
            default -> "Кодекса на труда";
        };
    }

    private static String workingDays(int n) {
        // Only exactly 1 takes the singular; 0 and every other count take the plural.
        return n == 1 ? "работен ден" : "работни дни";
    }

    private static String name(StaffDtos.LeaveResponse leave) {
        // A null employee name becomes a dotted line to be filled in by hand.
        return leave.employeeName() == null ? "......................................" : leave.employeeName();
    }

    // -- helpers -------------------------------------------------------------

    private Font[] fonts() {
        // Returns whatever the last letter() call installed: title 14 bold, body 11, small 9.
        return fonts; // installed by letter() before the body runs
    }

    /**
     * Shared frame for both letters: load the font, set fonts, open a portrait page, let the body
     * write, then close and return the bytes.
     */
    private byte[] letter(Body body) {
        try {
            BaseFont base = PdfFonts.loadUnicodeFont(configuredFontPath);
            // Index 0 is the title font, 1 the body font and 2 the small font; the bodies index
            // into this array.
            fonts = new Font[]{new Font(base, 14, Font.BOLD), new Font(base, 11, Font.NORMAL), new Font(base, 9, Font.NORMAL)};
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            com.lowagie.text.Document document =
                    new com.lowagie.text.Document(PageSize.A4, 70, 56, 60, 56);
            com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
            document.open();
            body.write(document);
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Wraps any failure from the font, the writer or the body, and keeps the cause.
            throw new IllegalStateException("Документът не може да се подготви за печат: " + e.getMessage(), e);
        }
    }

    private static Paragraph centre(String text, Font font) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(Element.ALIGN_CENTER);
        return p;
    }

    private static Paragraph right(String text, Font font) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(Element.ALIGN_RIGHT);
        return p;
    }

    private static Paragraph gap(Font font) {
        // A single-space paragraph adds one blank line at the given font's height.
        return new Paragraph(" ", font);
    }

    private static PdfPCell plain() {
        PdfPCell cell = new PdfPCell();
        // Border 0 hides the cell outline, so header and signature tables look like plain text.
        cell.setBorder(0);
        return cell;
    }

    private static PdfPCell centered(String text, Font font, Color background) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(1.5f);
        // The background is set only when a colour is given; null leaves the cell's default.
        if (background != null) cell.setBackgroundColor(background);
        return cell;
    }

    static String monthName(YearMonth month) {
        // FULL_STANDALONE gives the month name as it stands alone in a title, followed by the
        // year.
        return month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, BG)
                + " " + month.getYear();
    }
}
