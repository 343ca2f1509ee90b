package bg.market.purchase.service;

import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.dto.AddInvoiceLineRequest;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.dto.PurchaseInvoiceLineResponse;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    private final PurchaseInvoiceRepository purchaseInvoiceRepository;

    /**
     * Refuses a correction made on an outdated copy of the document: the scan is already a page of
     * another document, or the document's page count has changed since the client loaded it.
     */
    private void refuseStaleCopy(AiInvoiceScan scan, AiDtos.InvoiceDraft incoming,
                                 Integer pages) {
        if (scan.getContinuationOf() != null) {
            throw new StaleDraftException("Тази снимка вече е страница "
                    + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                    + "на друг документ - поправките се правят в целия документ, който се отваря наново.");
        }
        int now = pageCount(scan);
        boolean stale = pages != null ? pages != now
                // no page count sent - compare the kept draft with the incoming one
                : now > 1 && dropsAPage(draftOf(scan), incoming);

        if (stale) {
            throw new StaleDraftException("Документът междувременно се промени - вече е от "
                    + now + (now == 1 ? " страница" : " страници") + ". Показан е наново, както е сега; "
                    + "последната поправка не е записана - направи я отново.");
        }
    }

    /**
     * For an unfinished invoice, refuses a correction that changes its supplier or its goods.
     */
    private void refuseOtherGoods(AiInvoiceScan scan, AiDtos.InvoiceDraft incoming) {
        if (!unfinished(scan)) {
            return;
        }
        PurchaseInvoice invoice = purchaseInvoiceRepository.findById(scan.getPurchaseInvoiceId())
                .orElse(null);
        if (invoice == null) {
            return;
        }
        boolean otherFirm = incoming.supplierId() != null && !incoming.supplierId().equals(invoice.getSupplierId());
        if (otherFirm || !sameGoods(invoice, incoming)) {
            throw stillUnfinished((otherFirm ? "доставчикът му" : "стоките му")
                    + " не могат да се променят (поправката не е записана; документът е показан наново, както е)");
        }
    }

    /**
     * Whether the draft's lines are the same goods as the invoice's lines - the same number of
     * lines, each matching a distinct invoice line by article, quantity and price excl. VAT.
     */
    private static boolean sameGoods(PurchaseInvoice invoice, AiDtos.InvoiceDraft draft) {
        List<AiDtos.DraftLine> lines = draft.lines() == null ? List.of() : draft.lines();
        List<PurchaseInvoiceLine> left = new ArrayList<>(invoice.getLines());
        if (lines.size() != left.size()) {
            return false;
        }
        for (AiDtos.DraftLine line : lines) {
            if (line.articleId() == null || line.quantity() == null || line.unitPriceExclVat() == null) {
                return false; // an incomplete line cannot be matched
            }
            String batch = line.batchNumber() != null && !line.batchNumber().isBlank()
                    ? line.batchNumber() : "Ф-" + (invoice.getInvoiceNumber() == null ? "" : invoice.getInvoiceNumber().trim());
            AddInvoiceLineRequest asked = new AddInvoiceLineRequest(
                    line.articleId(), batch, line.quantity(),
                    line.unitPriceExclVat().setScale(2, RoundingMode.HALF_UP),
                    null, true, line.expiryDate(), null, null, null);
            PurchaseInvoiceLine same = left.stream()
                    .filter(l -> PurchaseInvoiceService.sameGoods(l, asked))
                    .findFirst().orElse(null);
            if (same == null) {
                return false;
            }
            left.remove(same);
        }
        return true;
    }

    // ─── Visual check verdicts ───────────────────────

    /** Whether the warning is a line of a visual check verdict. */
    static boolean isVisualVerdict(String warning) {
        return warning != null && (warning.startsWith("Визуална проверка")
                || warning.startsWith("Визуалната проверка"));
    }

    /**
     * Keeps the visual check verdict of the kept draft over a re-read one, unless the incoming draft
     * carries the same verdict or a later one. The kept verdict lines go first, followed by the
     * incoming draft's other warnings, and the fields the check filled in are carried over where the
     * incoming draft left them empty.
     */
    static AiDtos.InvoiceDraft keepVisualVerdict(AiDtos.InvoiceDraft kept, AiDtos.InvoiceDraft incoming) {
        List<String> verdicts = verdictOf(kept);
        if (verdicts.isEmpty() || incoming == null) {
            return incoming;
        }
        List<String> came = incoming.warnings() == null ? List.of() : incoming.warnings();
        List<String> itsVerdicts = verdictOf(incoming);

        if (itsVerdicts.equals(verdicts)) {
            return incoming;
        }
        // a verdict stamped later than the kept one wins
        LocalDateTime keptAt = checkedAt(verdicts);
        LocalDateTime itsAt = checkedAt(itsVerdicts);
        if (keptAt != null && itsAt != null && itsAt.isAfter(keptAt)) {
            return incoming;
        }

        List<String> warnings = new ArrayList<>(verdicts);
        came.stream().filter(w -> !isVisualVerdict(w)).forEach(warnings::add);
        Set<Filled> filled = filledBy(verdicts);
        if (filled == null) {
            // no list of filled fields: an unstamped verdict is taken to have filled them all
            filled = keptAt == null ? EnumSet.allOf(Filled.class) : EnumSet.noneOf(Filled.class);
        }
        return withFills(incoming, kept, filled).withWarnings(warnings);
    }

    static List<String> verdictOf(AiDtos.InvoiceDraft draft) {
        return draft != null && draft.warnings() != null
                ? draft.warnings().stream().filter(AiInvoiceService::isVisualVerdict).toList() : List.of();
    }

    static final DateTimeFormatter VERDICT_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final Pattern VERDICT_STAMP = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}");

    static String verdictStamp(Instant at) {
        return VERDICT_TIME.format(at.atZone(STORE_ZONE));
    }

    /** The time stamped in the first verdict line other than the filled-fields line, or null. */
    static LocalDateTime checkedAt(List<String> verdict) {
        for (String line : verdict) {
            if (line.startsWith("Визуална проверка - попълнено от прочетеното на целия документ: ")) {
                continue;
            }
            Matcher m = VERDICT_STAMP.matcher(line);
            if (m.find()) {
                try {
                    return LocalDateTime.parse(m.group(), VERDICT_TIME);
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /** The document fields a visual check can fill in, with the words naming them in the verdict. */
    enum Filled {
        SUPPLIER("доставчик"),
        EIK("ЕИК"),
        VAT_NUMBER("ДДС номер"),
        NUMBER("номер"),
        INVOICE_DATE("дата"),
        DELIVERY_DATE("дата на доставка"),
        CURRENCY("валута"),
        TOTAL_EXCL_VAT("сума без ДДС"),
        TOTAL_VAT("ДДС"),
        TOTAL_INCL_VAT("сума с ДДС");

        final String words;

        Filled(String words) {
            this.words = words;
        }
    }

    static String filledLine(Collection<Filled> filled) {
        if (filled == null || filled.isEmpty()) {
            return null;
        }
        return "Визуална проверка - попълнено от прочетеното на целия документ: "
                + filled.stream().sorted().map(f -> f.words).collect(Collectors.joining(", ")) + ".";
    }

    /** The fields listed in the verdict's filled-fields line, or null if there is no such line. */
    static Set<Filled> filledBy(List<String> verdict) {
        for (String line : verdict) {
            if (!line.startsWith("Визуална проверка - попълнено от прочетеното на целия документ: ")) {
                continue;
            }
            Set<Filled> out = EnumSet.noneOf(Filled.class);
            String list = line.substring("Визуална проверка - попълнено от прочетеното на целия документ: "
                    .length()).replaceAll("\\.$", "");
            for (String words : list.split(",")) {
                for (Filled f : Filled.values()) {
                    if (f.words.equals(words.trim())) {
                        out.add(f);
                    }
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Copies the listed fields from the kept draft where the given draft has them empty.
     */
    static AiDtos.InvoiceDraft withFills(AiDtos.InvoiceDraft d, AiDtos.InvoiceDraft kept, Set<Filled> fields) {
        if (fields.isEmpty() || kept == null) {
            return d;
        }
        return new AiDtos.InvoiceDraft(
                fields.contains(Filled.SUPPLIER) ? blankOr(d.supplierName(), kept.supplierName()) : d.supplierName(),
                fields.contains(Filled.EIK) ? blankOr(d.supplierEik(), kept.supplierEik()) : d.supplierEik(),
                fields.contains(Filled.VAT_NUMBER) ? blankOr(d.supplierVatNumber(), kept.supplierVatNumber()) : d.supplierVatNumber(),
                d.supplierId(), d.matchedSupplierName(), d.supplierMatch(), d.supplierCandidates(),
                fields.contains(Filled.NUMBER) ? blankOr(d.invoiceNumber(), kept.invoiceNumber()) : d.invoiceNumber(),
                fields.contains(Filled.INVOICE_DATE) && d.invoiceDate() == null ? kept.invoiceDate() : d.invoiceDate(),
                fields.contains(Filled.DELIVERY_DATE) && d.deliveryDate() == null ? kept.deliveryDate() : d.deliveryDate(),
                fields.contains(Filled.CURRENCY) ? blankOr(d.currency(), kept.currency()) : d.currency(),
                d.lines(),
                fields.contains(Filled.TOTAL_EXCL_VAT) && d.totalExclVat() == null ? kept.totalExclVat() : d.totalExclVat(),
                fields.contains(Filled.TOTAL_VAT) && d.totalVat() == null ? kept.totalVat() : d.totalVat(),
                fields.contains(Filled.TOTAL_INCL_VAT) && d.totalInclVat() == null ? kept.totalInclVat() : d.totalInclVat(),
                d.linesTotalInclVat(), d.confidence(), d.notes(),
                d.warnings(), d.pendingInvoiceId(), d.pendingInvoiceHint(),
                d.documentType(), d.supplierDetails(),
                d.pageNumber(), d.pageCount(), d.carriedOver(), d.documentEnds());
    }

    private static String blankOr(String mine, String kept) {
        return mine == null || mine.isBlank() ? kept : mine;
    }

    /**
     * The fresh warnings with the visual check verdict of the earlier draft in front of them,
     * replacing any verdict lines among the fresh ones.
     */
    static List<String> withVerdictsOf(AiDtos.InvoiceDraft before, List<String> fresh) {
        List<String> verdicts = before == null || before.warnings() == null
                ? List.of() : before.warnings().stream()
                .filter(AiInvoiceService::isVisualVerdict).toList();
        if (verdicts.isEmpty()) {
            return fresh;
        }
        List<String> out = new ArrayList<>(verdicts);
        for (String w : fresh == null ? List.<String>of() : fresh) {
            if (!isVisualVerdict(w)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Whether the incoming draft has no lines from a page after the first that the kept draft has lines from. */
    private static boolean dropsAPage(AiDtos.InvoiceDraft kept, AiDtos.InvoiceDraft incoming) {
        Set<Integer> keptPages = new HashSet<>();
        for (AiDtos.DraftLine l : kept != null && kept.lines() != null ? kept.lines() : List.<AiDtos.DraftLine>of()) {
            if (l.page() != null && l.page() > 1) {
                keptPages.add(l.page());
            }
        }
        for (AiDtos.DraftLine l : incoming.lines() == null ? List.<AiDtos.DraftLine>of() : incoming.lines()) {
            keptPages.remove(l.page());
        }
        return !keptPages.isEmpty();
    }

    /**
     * The draft as actually booked: the completed invoice's lines, each taking its page and line
     * number from a matching requested line (same article and quantity, else same article).
     */
    private AiDtos.InvoiceDraft approvedDraft(AiDtos.InvoiceDraft before,
                                              AiDtos.ApproveRequest request,
                                              PurchaseInvoiceResponse completed,
                                              List<String> said) {
        List<AiDtos.DraftLine> lines = new ArrayList<>();
        List<AiDtos.ApproveLine> asked = new ArrayList<>(request.lines() == null ? List.of() : request.lines());
        int i = 0;
        for (PurchaseInvoiceLineResponse l : completed.lines()) {
            AiDtos.ApproveLine from =
                    asked.stream().filter(a -> Objects.equals(a.articleId(), l.articleId())
                            && a.quantity() != null && l.quantity() != null
                            && a.quantity().compareTo(l.quantity()) == 0)
                            .findFirst()
                            .orElseGet(() -> asked.stream()
                                    .filter(a -> Objects.equals(a.articleId(), l.articleId()))
                                    .findFirst().orElse(null));
            if (from != null) {
                asked.remove(from);
            }
            lines.add(new AiDtos.DraftLine(i++, l.articleName(), null, l.quantity(), null,
                    l.unitPriceExclVat(), l.vatPercent(), l.lineTotalInclVat(),
                    l.articleId(), l.articleName(), AiDtos.MatchLevel.EXACT, null,
                    l.vatPercent(), List.of(), List.of(), null, null, null,
                    from == null ? null : from.page(), from == null ? null : from.lineNo()));
        }
        return new AiDtos.InvoiceDraft(
                before.supplierName(), before.supplierEik(), before.supplierVatNumber(),
                completed.supplierId(), completed.supplierName(), AiDtos.MatchLevel.EXACT, List.of(),
                completed.invoiceNumber(), completed.invoiceDate(), completed.deliveryDate(),
                before.currency(), lines,
                before.totalExclVat(), before.totalVat(), before.totalInclVat(),
                completed.amount(), before.confidence(), before.notes(),
                said == null ? List.of() : List.copyOf(said));
    }

    /** Sum of the invoice's lines with VAT, each line rounded to cents. */
    private static BigDecimal sumLinesInclVat(PurchaseInvoice invoice) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PurchaseInvoiceLine l : invoice.getLines()) {
            BigDecimal multiplier = BigDecimal.ONE
                    .add(l.getVatPercent().divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
            sum = sum.add(l.getUnitPriceExclVat().multiply(l.getQuantity()).multiply(multiplier)
                    .setScale(2, RoundingMode.HALF_UP));
        }
        return sum;
    }

    private static Instant monthStart() {
        return YearMonth.from(LocalDate.now(STORE_ZONE)).atDay(1).atStartOfDay(STORE_ZONE).toInstant();
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // number parsing - tolerant of BG/EN decimal format, currency and spaces

    static BigDecimal money(String text) {
        BigDecimal parsed = number(text);
        return parsed == null ? null : parsed.setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal money3(String text) {
        BigDecimal parsed = number(text);
        return parsed == null ? null : parsed.setScale(3, RoundingMode.HALF_UP);
    }

    static BigDecimal number(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim().replace("€", "").replace("лв", "")
                .replaceAll("[^0-9,.\\-]", "");
        if (s.isEmpty() || s.equals("-")) {
            return null;
        }
        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            if (comma > dot) {
                s = s.replace(".", "").replace(',', '.');
            } else {
                s = s.replace(",", "");
            }
        } else if (comma >= 0) {
            // a single comma is a thousands separator only when exactly three digits follow it
            // and more than three characters precede it; otherwise it is the decimal separator
            String after = s.substring(comma + 1);
            boolean thousands = after.length() == 3
                    && s.indexOf(',') == comma && comma > 0
                    && s.length() - 1 - comma == 3
                    && s.chars().filter(c -> c == ',').count() == 1
                    && s.substring(0, comma).length() > 3;
            s = thousands ? s.replace(",", "") : s.replace(',', '.');
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static LocalDate date(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String s = text.trim();
        try {
            return LocalDate.parse(s); // ISO yyyy-MM-dd
        } catch (DateTimeParseException ignored) {
            // fall back to day.month.year or day/month/year
        }
        Matcher m = Pattern.compile("(\\d{1,2})[./](\\d{1,2})[./](\\d{2,4})").matcher(s);
        if (m.find()) {
            int year = Integer.parseInt(m.group(3));
            if (year < 100) year += 2000;
            try {
                return LocalDate.of(year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
            } catch (DateTimeException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String nz(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

}
