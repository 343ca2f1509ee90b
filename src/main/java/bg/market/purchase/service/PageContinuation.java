package bg.market.purchase.service;

import bg.market.purchase.ai.PageLook;
import bg.market.purchase.ai.TextSimilarity;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure rules for page continuation: deciding whether a sheet of one upload is the next page of
 * a document started on an earlier sheet.
 *
 * 1. Vetoes. Each one rules the pair out, whatever the signs say.
 * 2. Signs C1 to C9, each returning one of three verdicts: {@code HIT} stands for the joining,
 *    {@code MISS} stands against it, {@code UNKNOWN} stands for neither. Weights apply to the
 *    {@code HIT} side only and order competing chains.
 * 3. An offer. Only the nearest chains before the candidate are weighed; a near tie between the
 *    two best is left to the cashier, and a joining is made without asking only when
 *    {@link Evaluation#automatic()} holds.
 *
 * Input is value records; nothing here touches the clock, randomness or a table.
 */
public final class PageContinuation {

    public enum Verdict { HIT, MISS, UNKNOWN }

    /** One judgement about a pair of pages, with a sentence ready for the cashier. */
    public record Criterion(String code, Verdict verdict, String sentence) {}

    /** One page as the decision needs to see it. */
    public record Page(
        UUID id,
        int batchIndex,
        AiInvoiceScan.Status status,
        boolean hasImage,
        boolean phone,
        AiDtos.InvoiceDraft draft,
        PageLook look,
        /** Set when this page already joins a chain (its head id); such pages never start one. */
        UUID continuationOf,
        /** Position inside its chain. */
        Integer pageNo,
        /** Name of the file, so a sentence can name the document before it has a number. */
        String originalName) {

        /** A failed page that still carries an image can be read again. */
        boolean usable() {
            // Only these statuses qualify; any other status keeps a page out as a candidate and as
            // a head.
            return status == AiInvoiceScan.Status.RECOGNIZED
                || (status == AiInvoiceScan.Status.FAILED && hasImage);
        }

        Page joinedTo(UUID head, int number) {
            return new Page(id, batchIndex, status, hasImage, phone, draft, look,
                head, number, originalName);
        }
    }

    /** What is known about a supplier's goods. */
    public interface SupplierGoods {
        /** Articles this supplier has delivered. */
        Set<UUID> delivered(UUID supplierId);
        /** Whether this supplier writes {@code lineName} this way. */
        boolean spelt(UUID supplierId, String lineName);

        /**
         * With this source, C3 can be a hit only when both pages carry the same supplier id.
         */
        static SupplierGoods unknown() {
            return new SupplierGoods() {
                public Set<UUID> delivered(UUID supplierId) { return Set.of(); }
                public boolean spelt(UUID supplierId, String lineName) { return false; }
            };
        }
    }

    public record Evaluation(
        UUID headId,
        /** Position the candidate would take in the chain, counted from 1. */
        int pageNo,
        List<Criterion> criteria,
        boolean vetoed,
        /** Signs standing for the joining, C9 not counted. */
        int hits,
        /** Whether C9 stands for the joining. */
        boolean supported,
        /** Whether a content sign is among the {@link #hits}. */
        boolean contentSignal,
        /** C1 says the previous page ends the document. */
        boolean ended,
        /** C1 says the previous page goes on. */
        boolean unfinished,
        /** A content sign stands against the joining. */
        boolean contentMiss,
        double score) {

        /**
         * Whether the joining is worth offering: not vetoed, at least one hit and two signs
         * counting C9, and an ended previous page only when a content sign contradicts it.
         */
        public boolean qualifies() {
            // A C9 hit alone never qualifies, and a C1 hit plus C9 does. If C1 says the last page
            // ended, at least one of C2, C5, C6 or C8 must still be a hit.
            return !vetoed
                && hits >= 1
                && hits + (supported ? 1 : 0) >= 2
                && (!ended || contentSignal);
        }

        /** Whether the joining is made without asking. */
        public boolean automatic() {
            // Automatic needs two hits plus either a third or a content sign, and either an
            // unfinished last page or a content sign. A MISS from C2, C5 or C8 rules it out; a
            // MISS from C6 does not.
            return qualifies() && hits >= 2 && (hits >= 3 || contentSignal)
                && (unfinished || contentSignal) && !contentMiss;
        }
    }

    public record Decision(
        UUID pageId,
        UUID headId,
        String headLabel,
        int pageNo,
        double score,
        int hits,
        /** {@code true} when the page was joined without asking. */
        boolean auto,
        /**
         * When the two best joinings are within a point of each other, no joining is automatic:
         * the cashier sees the runner-up and chooses.
         */
        boolean tie,
        List<Criterion> criteria,
        String sentence) {}

    /** The pair a refused offer is remembered by. */
    public static String pair(UUID headId, UUID pageId) {
        // The key is ordered, head first, so "a|b" and "b|a" are different pairs.
        return headId + "|" + pageId;
    }

    // Weights of the signs when they stand for a joining; the sum orders the competing chains.
    private static final Map<String, Double> WEIGHTS = Map.of(
        "C1", 2.0,
        "C2", 3.0,
        "C3", 2.0,
        "C4", 1.5,
        "C5", 3.0,
        "C6", 3.0,
        "C7", 1.0,
        "C8", 3.0,
        "C9", 0.5);

    /** The signs that read the content of the two pages. */
    private static final Set<String> CONTENT_SIGNS = Set.of("C2", "C5", "C6", "C8");

    /** The content signs whose {@code MISS} rules out an automatic joining. */
    private static final Set<String> CONTENT_AGAINST = Set.of("C2", "C5", "C8");

    /**
     * These are compared after trimming and lower-casing with Locale.ROOT.
     */
    private static final Set<String> KINDS = Set.of("фактура", "стокова", "протокол",
        "проформа", "кредитно", "дебитно");

    /** The number of chains a candidate is compared against; the nearest ones are the likely ones. */
    private static final int NEAREST = 3;

    private PageContinuation() {}

    /**
     * Decides the joinings of one finished upload. Only pages that are not joined to anything
     * yet are candidates.
     */
    public static List<Decision> decide(List<Page> batch, SupplierGoods goods, Set<String> refused) {
        // The list is copied before sorting so the caller's order is kept. Sheet order matters:
        // each automatic joining must be in place before later sheets are weighed.
        List<Page> pages = new ArrayList<>(batch);
        pages.sort(Comparator.comparingInt(Page::batchIndex));

        Set<UUID> inBatch = new HashSet<>();
        pages.forEach(p -> inBatch.add(p.id()));

        LinkedHashMap<UUID, List<Page>> chains = new LinkedHashMap<>();
        for (Page p : pages) {
            if (p.continuationOf() == null) {
                // The head always sits at index 0; continuations are appended after it in the next
                // pass.
                chains.computeIfAbsent(p.id(), k -> new ArrayList<>()).add(0, p);
            }
        }
        // Only continuations whose head is a chain head in this batch are attached; any other
        // continuation is left out of every chain.
        for (Page p : pages) {
            if (p.continuationOf() != null && chains.containsKey(p.continuationOf())) {
                chains.get(p.continuationOf()).add(p);
            }
        }
        // Sorting the subList view reorders the chain list in place but leaves the head at index
        // 0. Pages without a position sort last, since a missing pageNo counts as
        // Integer.MAX_VALUE.
        chains.values().forEach(chain -> chain.subList(1, chain.size()).sort(
            Comparator.comparingInt(p -> p.pageNo() == null ? Integer.MAX_VALUE : p.pageNo())));

        List<Decision> decisions = new ArrayList<>();
        // This is checked after the chains are built; with fewer than two pages there is nothing
        // to join.
        if (pages.size() < 2) return decisions;

        for (Page candidate : pages) {
            List<Page> own = chains.get(candidate.id());
            // Only a lone head is a candidate. A page already joined, or one that already heads
            // its own continuations, is never moved.
            if (candidate.continuationOf() != null
                    || (own == null || own.size() > 1)
                    || !candidate.usable()
                    || !lookedAt(candidate, pages)) {
                continue;
            }

            List<Evaluation> fits = new ArrayList<>();
            Map<UUID, Page> heads = new LinkedHashMap<>();
            for (List<Page> chain : nearestChains(chains, candidate, pages)) {
                Evaluation e = evaluate(chain, candidate, goods, refused);
                if (!e.qualifies()) continue;
                fits.add(e);
                heads.put(e.headId(), chain.get(0));
            }
            if (fits.isEmpty()) continue;
            fits.sort(Comparator.comparingDouble(Evaluation::score).reversed());
            Evaluation best = fits.get(0);
            // A runner-up scoring within one point of the best counts as a tie. For example, 7.5
            // against 6.5 is a tie, and then nothing is joined automatically.
            boolean tie = fits.size() > 1 && fits.get(1).score() >= best.score() - 1.0;
            // A page without a reading is only ever offered, never joined by itself.
            boolean auto = best.automatic() && !tie && candidate.draft() != null;
            String label = label(heads.get(best.headId()));
            String sentence;
            if (auto) {
                sentence = "Страница " + best.pageNo() + " на " + label
                    + " - свързана сама (" + best.hits() + " признака съвпадат).";
            } else {
                sentence = "Вероятно страница " + best.pageNo() + " на " + label
                    + " (" + best.hits() + (best.hits() == 1 ? " признак" : " признака")
                    + " съвпадат) - провери и потвърди.";
                if (tie) {
                    sentence += " Почти толкова пасва и на " + label(heads.get(fits.get(1).headId()))
                        + " - избери ти.";
                }
            }
            decisions.add(new Decision(candidate.id(), best.headId(), label, best.pageNo(),
                best.score(), best.hits(), auto, tie, best.criteria(), sentence));
            if (auto) {
                // The page stops heading a chain of its own, so no later candidate can be offered
                // as its continuation.
                chains.remove(candidate.id());
                // The page record is immutable, so a joined copy goes into the chain. Because
                // candidates are visited in sheet order, a later sheet is then weighed against the
                // grown chain, with this page as its last page.
                chains.get(best.headId()).add(candidate.joinedTo(best.headId(), best.pageNo()));
            }
        }
        return decisions;
    }

    /**
     * Whether the candidate may be a continuation at all. A page without a reading or without
     * a header of its own may be; so may one that calls itself page two or later, or one that
     * repeats an earlier sheet's supplier and number with other lines. A page read as a whole
     * document of its own is not.
     */
    static boolean lookedAt(Page candidate, List<Page> run) {
        AiDtos.InvoiceDraft d = candidate.draft();
        // A page without a reading, or whose reading has no header, stays open as a continuation.
        if (d == null) return true;
        if (!hasHeader(d)) return true;
        // Without a pending invoice, a known supplier and totals the page is not a whole document.
        if (d.pendingInvoiceId() == null && (d.supplierId() == null || !hasTotals(d))) return true;
        Integer page = pageNumberOf(d);
        if (page != null && page.intValue() >= 2) return true;
        // Only earlier sheets are searched. A repeated supplier and number with different rows is
        // read as the header repeated on a following page.
        for (Page earlier : run) {
            if (earlier.batchIndex() >= candidate.batchIndex() || earlier.draft() == null) continue;
            AiDtos.InvoiceDraft e = earlier.draft();
            if (StartedDocuments.sameSupplier(e, d)
                    && StartedDocuments.sameNumber(e.invoiceNumber(), d.invoiceNumber())
                    && !StartedDocuments.sameLines(ownLines(earlier), d.lines())) {
                return true;
            }
        }
        return false;
    }

    /** The chains worth weighing: at most {@link #NEAREST} before the candidate, the latest first. */
    private static List<List<Page>> nearestChains(LinkedHashMap<UUID, List<Page>> chains,
                                                  Page candidate, List<Page> run) {
        List<List<Page>> found = new ArrayList<>();
        for (List<Page> chain : chains.values()) {
            Page head = chain.get(0);
            if (head.id().equals(candidate.id()) || !head.usable()) continue;
            // Only chains that lie entirely before the candidate.
            if (chain.stream().anyMatch(p -> p.batchIndex() >= candidate.batchIndex())) continue;
            // A standalone complete page between the chain and the candidate cuts the chain off.
            int last = chain.get(chain.size() - 1).batchIndex();
            boolean blocked = false;
            for (Page between : run) {
                // A page joined earlier in this call still appears in run with continuationOf
                // null. Only pages strictly between the chain's last page and the candidate are
                // considered here.
                if (between.batchIndex() > last && between.batchIndex() < candidate.batchIndex()
                        && between.continuationOf() == null && !chain.contains(between)
                        && complete(between)) { blocked = true; break; }
            }
            if (blocked) continue;
            found.add(chain);
        }
        // The chain whose last page is closest to the candidate comes first. The subList returned
        // is a view of the sorted list.
        found.sort(Comparator.<List<Page>>comparingInt(
            chain -> chain.get(chain.size() - 1).batchIndex()).reversed());
        return found.size() > NEAREST ? found.subList(0, NEAREST) : found;
    }

    /** A page that on its own reads as a whole document with a supplier and a total. */
    private static boolean complete(Page page) {
        // A positive total is required; a zero or negative total never makes a page complete.
        AiDtos.InvoiceDraft d = page.draft();
        return page.usable() && d != null
            && (d.supplierId() != null || notBlank(d.supplierName()) || notBlank(d.supplierEik()))
            && d.totalInclVat() != null && d.totalInclVat().signum() > 0;
    }

    /** Weighs one chain against one candidate. */
    public static Evaluation evaluate(List<Page> chain, Page candidate, SupplierGoods goods,
                                      Set<String> refused) {
        Page head = chain.get(0);
        Page last = chain.get(chain.size() - 1);
        // When the last page has no stored position, the chain length stands in. A lone head with
        // no pageNo gives lastNo 1, so the candidate would be page 2.
        int lastNo = last.pageNo() != null ? last.pageNo() : chain.size();
        int pageNo = lastNo + 1;
        AiDtos.InvoiceDraft h = head.draft();
        AiDtos.InvoiceDraft l = last.draft();
        AiDtos.InvoiceDraft d = candidate.draft();
        // A null goods source behaves like one with no deliveries and no known spellings.
        SupplierGoods known = goods == null ? SupplierGoods.unknown() : goods;

        List<Criterion> criteria = new ArrayList<>(vetoes(head, last, candidate, refused));
        boolean vetoed = !criteria.isEmpty();

        criteria.add(unfinishedEnd(l, ownLines(last), lastNo));           // C1
        if (d != null) {
            criteria.add(numberingContinues(ownLines(last), d.lines(), lastNo)); // C2
            criteria.add(suppliersGoods(h, d, known));                    // C3
        }
        criteria.add(sameTypeface(last, candidate, lastNo));              // C4
        if (d != null) {
            criteria.add(pageMarker(l, d, lastNo));                       // C5
            criteria.add(repeatedHeader(head, d));                        // C6
        }
        criteria.add(sameLayout(last, candidate));                        // C7
        if (d != null) {
            criteria.add(sumsClose(chain, h, d));                         // C8
            criteria.add(startsWithLines(chain, h, d));                   // C9
        }

        int hits = 0;
        boolean supported = false;
        boolean content = false;
        boolean ended = false;
        boolean unfinished = false;
        boolean contentMiss = false;
        double score = 0;
        for (Criterion c : criteria) {
            // Flags from MISS verdicts are collected before HIT filtering, so C1 and the content
            // signs can still count against a joining. Veto criteria use code "V", which is in
            // neither set.
            ended |= c.code().equals("C1") && c.verdict() == Verdict.MISS;
            unfinished |= c.code().equals("C1") && c.verdict() == Verdict.HIT;
            contentMiss |= c.verdict() == Verdict.MISS && CONTENT_AGAINST.contains(c.code());
            // A veto is never a HIT, so vetoes add nothing to the score or the hits.
            if (c.verdict() != Verdict.HIT || c.code().equals("V")) continue;
            score += WEIGHTS.getOrDefault(c.code(), 0.0);
            // C9 adds its half point to the score but never counts as a hit. For example, C1, C2
            // and C4 hits plus C9 give 2 + 3 + 1.5 + 0.5 = 7.0, with hits = 3.
            if (c.code().equals("C9")) supported = true; else {
                hits++;
                content |= CONTENT_SIGNS.contains(c.code());
            }
        }
        return new Evaluation(head.id(), pageNo, List.copyOf(criteria), vetoed, hits,
            supported, content, ended, unfinished, contentMiss, score);
    }

    // --------------------------------------------------------------------------------- vetoes

    static List<Criterion> vetoes(Page head, Page last, Page candidate, Set<String> refused) {
        List<Criterion> out = new ArrayList<>();
        if (head.status() == AiInvoiceScan.Status.APPROVED
                || candidate.status() == AiInvoiceScan.Status.APPROVED) {
            out.add(veto("Документът вече е въведен като доставка."));
        }
        if (refused != null && refused.contains(pair(head.id(), candidate.id()))) {
            out.add(veto("Вече е казано, че този лист не е страница на документа."));
        }
        AiDtos.InvoiceDraft h = head.draft();
        AiDtos.InvoiceDraft d = candidate.draft();
        // Without both readings, only the APPROVED and refused-pair vetoes can apply.
        if (h == null || d == null) return out;

        String eikH = TextSimilarity.digits(h.supplierEik());
        String eikD = TextSimilarity.digits(d.supplierEik());
        // The EIK check needs at least nine digits on both sides. One differing digit is tolerated
        // as a misreading, so only an edit distance of two or more vetoes.
        if (eikH.length() >= 9 && eikD.length() >= 9 && TextSimilarity.editDistance(eikH, eikD) > 1) {
            // The supplier-id check runs only when the EIKs did not already veto. It needs both
            // supplier matches to be EXACT or LIKELY.
            out.add(veto("Различен ЕИК (" + eikH + " / " + eikD + ")."));
        } else if (h.supplierId() != null && d.supplierId() != null
                && !h.supplierId().equals(d.supplierId())
                && sure(h.supplierMatch()) && sure(d.supplierMatch())) {
            out.add(veto("Различен доставчик (" + firm(h) + " / " + firm(d) + ")."));
        }
        if (notBlank(h.invoiceNumber()) && notBlank(d.invoiceNumber())
                && !StartedDocuments.sameNumber(h.invoiceNumber(), d.invoiceNumber())) {
            out.add(veto("Различен номер на документа (" + h.invoiceNumber().trim()
                + " / " + d.invoiceNumber().trim() + ")."));
        }
        String kindH = kind(h.documentType());
        String kindD = kind(d.documentType());
        // Only the known kinds in KINDS are compared. A missing or unknown document type never
        // vetoes.
        if (KINDS.contains(kindH) && KINDS.contains(kindD) && !kindH.equals(kindD)) {
            out.add(veto("Различен вид документ (" + kindH + " / " + kindD + ")."));
        }
        if (h.invoiceDate() != null && d.invoiceDate() != null
                && Math.abs(ChronoUnit.DAYS.between(h.invoiceDate(), d.invoiceDate())) > 1) {
            out.add(veto("Различна дата (" + h.invoiceDate() + " / " + d.invoiceDate() + ")."));
        }
        Integer says = pageNumberOf(d);
        if (says != null && says == 1) {
            out.add(veto("Листът сам казва, че е страница 1."));
        }
        // The same number and the same total: a second copy of the document, not a page.
        if (h.totalInclVat() != null && d.totalInclVat() != null
                && h.totalInclVat().signum() > 0
                && StartedDocuments.sameNumber(h.invoiceNumber(), d.invoiceNumber())
                && close(h.totalInclVat(), d.totalInclVat())) {
            out.add(veto("Същият номер и същата обща сума - второ копие на документа, не страница."));
        }
        AiDtos.InvoiceDraft l = last.draft();
        BigDecimal own = AiInvoiceService.linesTotal(
            d.lines() == null ? List.of() : d.lines());
        // This catches two separate documents: the last page printed totals, and the candidate's
        // own total equals its own rows under a different number.
        if (l != null && hasTotals(l) && d.totalInclVat() != null
                && own.signum() > 0 && close(d.totalInclVat(), own)
                && !StartedDocuments.sameNumber(h.invoiceNumber(), d.invoiceNumber())) {
            out.add(veto("И предишният лист, и този имат свои общи суми, а сумата на този е точно неговите редове - два отделни документа."));
        }
        return out;
    }

    // ----------------------------------------------------------------------------- sections

    /** Whether the chain's last page looks unfinished. */
    static Criterion unfinishedEnd(AiDtos.InvoiceDraft previous, List<AiDtos.DraftLine> lines, int n) {
        String page = "Страница " + n;
        if (previous == null) {
            return new Criterion("C1", Verdict.UNKNOWN,
                page + " не е прочетена - не личи дали завършва.");
        }
        // The order matters: a stated end, printed totals and rows stopping above 0.65 of the
        // sheet all win over the reading saying the document goes on.
        if (Boolean.TRUE.equals(previous.documentEnds())) {
            return new Criterion("C1", Verdict.MISS,
                page + " завършва - на нея се вижда краят на документа.");
        }
        if (hasTotals(previous)) {
            // Totals printed on the page mean the document ends there.
            return new Criterion("C1", Verdict.MISS,
                page + " има общи суми - документът завършва на нея.");
        }
        Double bottom = lastBottom(lines);
        if (bottom != null && bottom < 0.65) {
            return new Criterion("C1", Verdict.MISS,
                page + " няма общи суми, но редовете ѝ свършват по средата на листа.");
        }
        if (Boolean.FALSE.equals(previous.documentEnds())) {
            return new Criterion("C1", Verdict.HIT,
                page + " няма край - няма общи суми и документът продължава.");
        }
        String notes = previous.notes() == null ? "" : previous.notes().toLowerCase(Locale.ROOT);
        if (CONTINUES.matcher(notes).find() || NO_TOTAL.matcher(notes).find()) {
            return new Criterion("C1", Verdict.HIT,
                page + " няма общи суми, а бележките към нея казват, че продължава.");
        }
        // Rows ending between 0.65 and 0.8 of the sheet, with no stated continuation in the notes,
        // leave C1 UNKNOWN.
        if (bottom != null && bottom >= 0.8) {
            return new Criterion("C1", Verdict.HIT,
                page + " няма общи суми, а редовете ѝ стигат до долния край на листа.");
        }
        return new Criterion("C1", Verdict.UNKNOWN,
            page + " няма общи суми, но не личи дали продължава.");
    }

    /** Whether the row numbering carries on from the last page. */
    static Criterion numberingContinues(List<AiDtos.DraftLine> previous,
                                        List<AiDtos.DraftLine> sheet, int n) {
        Integer ended = number(previous, true);
        Integer starts = number(sheet, false);
        if (ended == null || starts == null) {
            return new Criterion("C2", Verdict.UNKNOWN,
                "Редовете не са номерирани (или номерата им не са прочетени).");
        }
        // Example: the last page ends on row 24 and this sheet starts on row 25, which is a hit. A
        // start on row 1 is read as new numbering.
        if (starts == ended + 1) {
            return new Criterion("C2", Verdict.HIT,
                "Номерацията продължава: страница " + n + " свършва на ред " + ended
                    + ", този лист започва от ред " + starts + ".");
        }
        if (starts == 1) {
            return new Criterion("C2", Verdict.MISS,
                "Листът започва от ред 1 - нова номерация.");
        }
        return new Criterion("C2", Verdict.MISS,
            "Номерацията не продължава (" + ended + " → " + starts + ").");
    }

    /** Whether the sheet's goods belong to the supplier of page 1. */
    static Criterion suppliersGoods(AiDtos.InvoiceDraft head, AiDtos.InvoiceDraft sheet,
                                    SupplierGoods goods) {
        UUID supplier = head == null ? null : head.supplierId();
        if (supplier == null) {
            return new Criterion("C3", Verdict.UNKNOWN,
                "Доставчикът на страница 1 не е разпознат - стоките няма с какво да се сравнят.");
        }
        String firm = firm(head);
        if (supplier.equals(sheet.supplierId())) {
            return new Criterion("C3", Verdict.HIT, "Листът е на същия доставчик - " + firm + ".");
        }
        // Lines written the way this supplier writes them; at most the first eight named lines are asked.
        List<AiDtos.DraftLine> lines = sheet.lines() == null ? List.of() : sheet.lines();
        int spelt = 0;
        int asked = 0;
        for (AiDtos.DraftLine line : lines) {
            // Because of short-circuit evaluation, asked grows only for named lines, so
            // goods.spelt is called for at most the first eight of them.
            if (notBlank(line.name()) && asked++ < 8 && goods.spelt(supplier, line.name())) spelt++;
        }
        if (spelt > 0) {
            return new Criterion("C3", Verdict.HIT,
                (spelt == 1 ? "1 ред е изписан" : spelt + " реда са изписани")
                    + " така, както ги пише " + firm + ".");
        }
        Set<UUID> delivered = goods.delivered(supplier);
        int matched = 0;
        int theirs = 0;
        for (AiDtos.DraftLine line : lines) {
            if (line.articleId() == null || line.match() == AiDtos.MatchLevel.NONE) continue;
            matched++;
            if (delivered.contains(line.articleId())) theirs++;
        }
        // At least two matched lines are needed, and at least half of them must be delivered by
        // this supplier. For example, 2 of 4 is a hit; 1 of 4 is a miss when the supplier has any
        // deliveries.
        if (matched >= 2 && theirs * 2 >= matched) {
            return new Criterion("C3", Verdict.HIT,
                theirs + " от " + matched + " стоки на листа са доставяни от " + firm + ".");
        }
        if (matched >= 2 && !delivered.isEmpty()) {
            return new Criterion("C3", Verdict.MISS,
                theirs == 0
                    ? "Нито една от стоките на листа не е доставяна от " + firm + "."
                    : "Само " + theirs + " от " + matched + " стоки на листа са доставяни от " + firm + ".");
        }
        return new Criterion("C3", Verdict.UNKNOWN,
            delivered.isEmpty()
                ? firm + " още няма доставки, с които да се сравнят стоките."
                : "Твърде малко разпознати стоки на листа, за да се сравнят с " + firm + ".");
    }

    /** Whether the typeface and print look the same as on the last page. */
    static Criterion sameTypeface(Page previous, Page sheet, int n) {
        if (previous.phone() || sheet.phone()) {
            return new Criterion("C4", Verdict.UNKNOWN,
                "Снимка от телефон - шрифтът не се сравнява надеждно.");
        }
        PageLook.Comparison c = PageLook.typeface(previous.look(), sheet.look());
        return switch (c.likeness()) {
            case SAME -> new Criterion("C4", Verdict.HIT,
                "Същият шрифт и печат като страница " + n + " - " + c.detail() + ".");
            case DIFFERENT -> new Criterion("C4", Verdict.MISS,
                "Различен печат от страница " + n + " - " + c.detail() + ".");
            case UNKNOWN -> new Criterion("C4", Verdict.UNKNOWN,
                "Шрифтът не може да се сравни - " + c.detail() + ".");
        };
    }

    /** What the page says about itself: its number and the count it belongs to. */
    static Criterion pageMarker(AiDtos.InvoiceDraft previous, AiDtos.InvoiceDraft sheet, int n) {
        Integer page = pageNumberOf(sheet);
        Integer count = pageCountOf(sheet);
        Integer before = previous == null ? null : pageNumberOf(previous);
        Integer beforeCount = previous == null ? null : pageCountOf(previous);
        if (page != null && page >= 2) {
            // Integer is compared with int here, so the comparison is numeric. A sheet saying page
            // 3 right after one saying page 1 is a miss.
            if (before != null && before != page - 1) {
                return new Criterion("C5", Verdict.MISS,
                    "Листът е страница " + page + ", а предишният - страница " + before + ".");
            }
            if (count != null && beforeCount != null && !count.equals(beforeCount)) {
                return new Criterion("C5", Verdict.MISS,
                    "Различен брой страници (" + beforeCount + " / " + count + ").");
            }
            return new Criterion("C5", Verdict.HIT,
                "Листът сам казва, че е страница " + page
                    + (count == null ? "" : " от " + count) + ".");
        }
        // Otherwise the last page's own marker decides.
        if (before != null && beforeCount != null && beforeCount > before) {
            return new Criterion("C5", Verdict.HIT,
                "Страница " + n + " казва, че е " + before + " от " + beforeCount + " - има още.");
        }
        if (before != null && beforeCount != null && before.equals(beforeCount)) {
            return new Criterion("C5", Verdict.MISS,
                "Страница " + n + " е последната (" + before + " от " + beforeCount + ").");
        }
        return new Criterion("C5", Verdict.UNKNOWN, "Няма номер на страница.");
    }

    /** Whether the sheet repeats page 1's header with other rows; the same rows make it a copy. */
    static Criterion repeatedHeader(Page head, AiDtos.InvoiceDraft sheet) {
        AiDtos.InvoiceDraft h = head.draft();
        if (!hasHeader(sheet) || h == null) {
            return new Criterion("C6", Verdict.UNKNOWN,
                "Листът няма свой заглавен блок.");
        }
        // A missing date on either side does not count against the header match; only two known,
        // differing dates do.
        boolean datesAgree = h.invoiceDate() == null || sheet.invoiceDate() == null
            || h.invoiceDate().equals(sheet.invoiceDate());
        if (StartedDocuments.sameSupplier(h, sheet)
                && StartedDocuments.sameNumber(h.invoiceNumber(), sheet.invoiceNumber())
                && datesAgree) {
            // The same header with the same rows is a copy, not a page.
            if (StartedDocuments.sameLines(ownLines(head), sheet.lines())) {
                return new Criterion("C6", Verdict.MISS,
                    "Същият заглавен блок и същите редове - копие, не страница.");
            }
            return new Criterion("C6", Verdict.HIT,
                "Заглавният блок се повтаря (№ " + sheet.invoiceNumber().trim() + " от " + firm(h)
                    + "), а редовете са други.");
        }
        return new Criterion("C6", Verdict.UNKNOWN,
            "Заглавният блок на листа не повтаря този на страница 1.");
    }

    /** Whether the sheet uses the same form as the last page. */
    static Criterion sameLayout(Page previous, Page sheet) {
        if (previous.phone() || sheet.phone()) {
            return new Criterion("C7", Verdict.UNKNOWN,
                "Снимка от телефон - бланката не се сравнява надеждно.");
        }
        PageLook.Comparison c = PageLook.layout(previous.look(), sheet.look());
        return switch (c.likeness()) {
            case SAME -> new Criterion("C7", Verdict.HIT, "Същата бланка - " + c.detail() + ".");
            case DIFFERENT -> new Criterion("C7", Verdict.MISS,
                "Различна бланка - " + c.detail() + ".");
            case UNKNOWN -> new Criterion("C7", Verdict.UNKNOWN,
                "Бланката не може да се сравни - " + c.detail() + ".");
        };
    }

    /** Whether the sheet's total, carried-over sum or page 1's total add up with the pages before it. */
    static Criterion sumsClose(List<Page> chain, AiDtos.InvoiceDraft head, AiDtos.InvoiceDraft sheet) {
        BigDecimal before = BigDecimal.ZERO;
        BigDecimal beforeNet = BigDecimal.ZERO;
        for (Page p : chain) {
            List<AiDtos.DraftLine> lines = ownLines(p);
            before = before.add(AiInvoiceService.linesTotal(lines));
            beforeNet = beforeNet.add(net(lines));
        }
        BigDecimal mine = AiInvoiceService.linesTotal(
            sheet.lines() == null ? List.of() : sheet.lines());
        BigDecimal total = sheet.totalInclVat();
        // The total is used only when both the earlier pages and this sheet have positive line
        // sums; otherwise the check falls through to the carried-over sum.
        if (total != null && total.signum() > 0 && before.signum() > 0 && mine.signum() > 0) {
            // Example: earlier pages 1200.00, this sheet 300.00, total 1500.00, with a tolerance
            // of 7.50, is a hit. The whole-chain sum is tried before the sheet's own rows.
            if (close(total, before.add(mine))) {
                return new Criterion("C8", Verdict.HIT,
                    "Общата сума на листа (" + money(total) + ") е сборът на редовете от всички страници ("
                    + money(before) + " + " + money(mine) + ").");
            }
            // A total that covers only the sheet's own rows makes it a whole document.
            if (close(total, mine)) {
                return new Criterion("C8", Verdict.MISS,
                    "Общата сума на листа (" + money(total)
                        + ") съвпада само с неговите редове - цял документ.");
            }
            return new Criterion("C8", Verdict.UNKNOWN,
                "Общата сума на листа (" + money(total)
                    + ") не съвпада нито с неговите редове, нито с всички страници.");
        }
        BigDecimal carried = sheet.carriedOver();
        if (carried != null && carried.signum() > 0 && before.signum() > 0) {
            // A carried-over sum may match either the gross line totals or the net quantity times
            // unit price.
            if (close(carried, before) || close(carried, beforeNet)) {
                return new Criterion("C8", Verdict.HIT,
                    "Пренесената сума (" + money(carried)
                        + ") е сборът на редовете от предишните страници.");
            }
            return new Criterion("C8", Verdict.MISS,
                "Пренесената сума (" + money(carried)
                    + ") не съвпада с предишните страници (" + money(before) + ").");
        }
        // Page 1's total counts as a hit only when this sheet's rows are needed to reach it. If
        // the earlier pages already match it, the sheet adds no evidence.
        if (head != null && head.totalInclVat() != null && before.signum() > 0 && mine.signum() > 0
                && close(head.totalInclVat(), before.add(mine)) && !close(head.totalInclVat(), before)) {
            return new Criterion("C8", Verdict.HIT,
                "Общата сума на страница 1 (" + money(head.totalInclVat())
                    + ") се получава едва с редовете и на този лист.");
        }
        return new Criterion("C8", Verdict.UNKNOWN,
            "Няма обща или пренесена сума, по която да се провери.");
    }

    /** What a continuation also offers: the same currency, the same tax rates and no title block of its own. */
    static Criterion startsWithLines(List<Page> chain, AiDtos.InvoiceDraft head,
                                     AiDtos.InvoiceDraft sheet) {
        String currencyHead = head == null || head.currency() == null
            ? "" : head.currency().trim().toUpperCase(Locale.ROOT);
        String currencySheet = sheet.currency() == null
            ? "" : sheet.currency().trim().toUpperCase(Locale.ROOT);
        if (!currencyHead.isEmpty() && !currencySheet.isEmpty() && !currencyHead.equals(currencySheet)) {
            return new Criterion("C9", Verdict.MISS,
                "Различна валута (" + currencyHead + " / " + currencySheet + ").");
        }
        // A continuation brings in no VAT rate the previous pages do not have.
        Set<BigDecimal> rates = new HashSet<>();
        for (Page p : chain) {
            for (AiDtos.DraftLine l : ownLines(p)) {
                // Trailing zeros are stripped because BigDecimal equality depends on scale;
                // without this, 20 and 20.00 would count as different rates.
                if (l.vatPercent() != null) rates.add(l.vatPercent().stripTrailingZeros());
            }
        }
        Set<BigDecimal> mine = new HashSet<>();
        for (AiDtos.DraftLine l : sheet.lines() == null ? List.<AiDtos.DraftLine>of() : sheet.lines()) {
            if (l.vatPercent() != null) mine.add(l.vatPercent().stripTrailingZeros());
        }
        // Every rate on the sheet must already appear on the earlier pages. When either side has
        // no rates, this test is skipped.
        if (!rates.isEmpty() && !mine.isEmpty() && !rates.containsAll(mine)) {
            return new Criterion("C9", Verdict.MISS,
                "На листа има ставка ДДС, която я няма на предишните страници.");
        }
        Double top = firstTop(sheet.lines());
        // No header, or rows starting right at the top of the sheet.
        if (!hasHeader(sheet) || (top != null && top <= 0.15)) {
            return new Criterion("C9", Verdict.HIT,
                "Листът започва направо с редове, без заглавен блок, в същата валута и ставки ДДС.");
        }
        return new Criterion("C9", Verdict.UNKNOWN,
            "Листът има свой заглавен блок.");
    }

    // -------------------------------------------------------------------------------- helpers

    public static String label(Page head) {
        AiDtos.InvoiceDraft d = head == null ? null : head.draft();
        String number = d != null && notBlank(d.invoiceNumber()) ? d.invoiceNumber().trim() : null;
        String firm = d == null ? null
            : notBlank(d.matchedSupplierName()) ? d.matchedSupplierName().trim()
            : notBlank(d.supplierName()) ? d.supplierName().trim() : null;
        if (number != null && firm != null) return "№ " + number + " от " + firm;
        if (firm != null) return "документа от " + firm;
        if (number != null) return "документ № " + number;
        // The sheet position is shown counting from 1, while batchIndex counts from 0.
        return head == null ? "документа"
            : "лист " + (head.batchIndex() + 1) + " от тестето"
                + (notBlank(head.originalName()) ? " (" + head.originalName().trim() + ")" : "");
    }

    /** The lines a page contributes by itself. */
    static List<AiDtos.DraftLine> ownLines(Page p) {
        // The result is never null, so callers can iterate it without checks.
        if (p.draft() == null || p.draft().lines() == null) return List.of();
        // A page already joined to a chain contributes all its lines.
        if (p.continuationOf() != null) return p.draft().lines();
        // A page that is not joined keeps only the lines not marked as read from a later page.
        List<AiDtos.DraftLine> own = new ArrayList<>();
        for (AiDtos.DraftLine line : p.draft().lines()) {
            // Lines marked with a page above 1 are left out of the sums, numbering and rates taken
            // from an unjoined page.
            if (line.page() != null && line.page() > 1) continue;
            own.add(line);
        }
        return own;
    }

    private static final Pattern CONTINUES = Pattern.compile(
        "продълж|следващ(ата|а)?\\s+(стр|лист)|пренос");
    private static final Pattern NO_TOTAL = Pattern.compile(
        "(няма|липсва|липсват|без)\\s+(\\S+\\s+){0,2}(общ|сбор|тотал)");
    /**
     * Matches forms like "страница 2 от 3" or "лист 2/3", with one or two digits each. Group 1 is
     * the page number and group 2 is the page count.
     */
    private static final Pattern PAGE_OF = Pattern.compile(
        "(?:стр\\.?|страница|лист)\\s*(\\d{1,2})\\s*(?:от|/)\\s*(\\d{1,2})");
    private static final Pattern FIRST_DIGITS = Pattern.compile("(\\d{1,4})");

    /** The page number a sheet reports about itself, with the notes as fallback. */
    static Integer pageNumberOf(AiDtos.InvoiceDraft d) {
        if (d == null) return null;
        // Zero or negative stored values count as missing, and then the notes are searched
        // instead.
        if (d.pageNumber() != null && d.pageNumber() > 0) return d.pageNumber();
        Matcher m = PAGE_OF.matcher(d.notes() == null ? "" : d.notes().toLowerCase(Locale.ROOT));
        return m.find() ? Integer.parseInt(m.group(1)) : null;
    }

    static Integer pageCountOf(AiDtos.InvoiceDraft d) {
        if (d == null) return null;
        if (d.pageCount() != null && d.pageCount() > 0) return d.pageCount();
        Matcher m = PAGE_OF.matcher(d.notes() == null ? "" : d.notes().toLowerCase(Locale.ROOT));
        return m.find() ? Integer.parseInt(m.group(2)) : null;
    }

    /**
     * Takes the first run of up to four digits from each lineNo, so "12." gives 12. With last set,
     * it keeps the last numbered line; otherwise it returns the first one found. Lines with no
     * digits are skipped.
     */
    private static Integer number(List<AiDtos.DraftLine> lines, boolean last) {
        if (lines == null) return null;
        Integer found = null;
        for (AiDtos.DraftLine line : lines) {
            if (line.lineNo() == null) continue;
            Matcher m = FIRST_DIGITS.matcher(line.lineNo());
            if (!m.find()) continue;
            found = Integer.parseInt(m.group(1));
            if (!last) return found;
        }
        return found;
    }

    private static Double lastBottom(List<AiDtos.DraftLine> lines) {
        Double bottom = null;
        for (AiDtos.DraftLine line : lines) {
            if (line.place() == null) continue;
            bottom = bottom == null ? line.place().bottom() : Math.max(bottom, line.place().bottom());
        }
        return bottom;
    }

    private static Double firstTop(List<AiDtos.DraftLine> lines) {
        if (lines == null) return null;
        Double top = null;
        for (AiDtos.DraftLine line : lines) {
            if (line.place() == null) continue;
            top = top == null ? line.place().top() : Math.min(top, line.place().top());
        }
        return top;
    }

    private static BigDecimal net(List<AiDtos.DraftLine> lines) {
        BigDecimal sum = BigDecimal.ZERO;
        for (AiDtos.DraftLine l : lines) {
            if (l.quantity() == null || l.unitPriceExclVat() == null) continue;
            sum = sum.add(l.quantity().multiply(l.unitPriceExclVat()));
        }
        // Rounded to two places, half up, so it can be compared with money totals.
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /** A relative tolerance of 0.5%, at least 0.05. */
    private static boolean close(BigDecimal a, BigDecimal b) {
        // The tolerance is taken from the first argument only: 0.5% of it, but at least 0.05. For
        // example, a = 1500 gives 7.50, and a = 4 gives 0.05.
        BigDecimal tolerance = a.abs().multiply(new BigDecimal("0.005"))
            .max(new BigDecimal("0.05"));
        return a.subtract(b).abs().compareTo(tolerance) <= 0;
    }

    /**
     * Any one of the three totals counts, even if the others are missing.
     */
    static boolean hasTotals(AiDtos.InvoiceDraft d) {
        return d.totalInclVat() != null || d.totalExclVat() != null || d.totalVat() != null;
    }

    /**
     * Any one of supplier name, EIK or invoice number counts as a header.
     */
    static boolean hasHeader(AiDtos.InvoiceDraft d) {
        return notBlank(d.supplierName()) || notBlank(d.supplierEik())
            || notBlank(d.invoiceNumber());
    }

    private static boolean sure(AiDtos.MatchLevel level) {
        return level == AiDtos.MatchLevel.EXACT || level == AiDtos.MatchLevel.LIKELY;
    }

    private static String kind(String type) {
        return type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    }

    private static String firm(AiDtos.InvoiceDraft d) {
        return notBlank(d.matchedSupplierName()) ? d.matchedSupplierName().trim()
            : notBlank(d.supplierName()) ? d.supplierName().trim() : "доставчика";
    }

    private static Criterion veto(String sentence) {
        // Code "V" has no weight and is in neither content set.
        return new Criterion("V", Verdict.MISS, sentence);
    }

    private static String money(BigDecimal value) {
        // Money is shown with a decimal comma, so 1500 becomes "1500,00".
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
