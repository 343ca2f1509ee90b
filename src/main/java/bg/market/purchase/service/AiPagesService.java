/*
 * Groups scanned invoice pages into multi-page documents and keeps their combined draft, page
 * numbers and page-link records in step. A batch check weighs the scans of one batch, joins sure
 * continuations at once and records unsure ones as SUGGESTED links. The operator can then join,
 * split or refuse pages, and REFUSED or SPLIT pairs are left out of later checks. A join is
 * planned in a read-only transaction, its drafts are combined outside any transaction, and it is
 * written under row locks only if the snapshots taken while planning still match. Rereading and
 * the visual check are paid model calls made between two transactions, and the shared
 * paidCallsRunning map allows one such call per document at a time.
 */
package bg.market.purchase.service;

import bg.market.ai.AiException;
import bg.market.ai.InvoiceRecognizer;
import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.ai.PageLook;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.AiPageLink;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.AiPageLinkRepository;
import bg.market.purchase.repository.PurchaseInvoiceLineRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Multi-page AI documents: finds, joins, splits and refuses pages, and runs the
 * visual check over a whole document.
 */
@Service
public class AiPagesService {

    /**
     * Decider label for automatic joins; joinAutomatically passes the same text as a literal, and
     * it ends up in the link's decidedBy and the head's editedBy.
     */
    static final String AUTOMATIC = "автоматично";

    private final AiInvoiceScanRepository scans;
    private final AiPageLinkRepository links;
    /**
     * Owns scan lookup, draft reading, locking, matching and approval state; this class builds on
     * those calls rather than reading scan JSON itself, except in split's readDraft.
     */
    private final AiInvoiceService ai;
    private final PurchaseInvoiceLineRepository invoiceLines;
    private final ProductServiceClient products;
    private final InvoiceRecognizer recognizer;
    private final AiProperties properties;
    private final ObjectMapper objectMapper;
    /**
     * Null when the service is built without a transaction manager; inTransaction and reading then
     * run their work directly, with no transaction boundaries at all.
     */
    private final TransactionTemplate transactions;

    /** Paid AI calls in flight (rereading or visual check), per document. */
    private final Map<UUID, String> paidCallsRunning = new ConcurrentHashMap<>();
    /**
     * Used only for the time stamp inside the visual-check sentence; edit and decision times come
     * from Instant.now().
     */
    private Clock clock = Clock.systemUTC();

    public AiPagesService(AiInvoiceScanRepository scans, AiPageLinkRepository links,
                          AiInvoiceService ai, PurchaseInvoiceLineRepository invoiceLines,
                          ProductServiceClient products, InvoiceRecognizer recognizer,
                          AiProperties properties, ObjectMapper objectMapper) {
        // Delegates with a null transaction manager, so every planned-then-written step runs in
        // the caller's context instead of in separate transactions.
        this(scans, links, ai, invoiceLines, products, recognizer, properties, objectMapper, null);
    }

    @Autowired
    public AiPagesService(AiInvoiceScanRepository scans, AiPageLinkRepository links,
                          AiInvoiceService ai, PurchaseInvoiceLineRepository invoiceLines,
                          ProductServiceClient products, InvoiceRecognizer recognizer,
                          AiProperties properties, ObjectMapper objectMapper,
                          PlatformTransactionManager transactionManager) {
        this.scans = scans;
        this.links = links;
        this.ai = ai;
        this.invoiceLines = invoiceLines;
        this.products = products;
        this.recognizer = recognizer;
        this.properties = properties;
        this.objectMapper = objectMapper;
        // One template is built up front for read-write work; reading() builds a read-only one per
        // call from the same manager.
        this.transactions = transactionManager == null ? null : new TransactionTemplate(transactionManager);
    }

    void setClock(Clock clock) {
        // Lets a caller in this package fix the time shown in visual-check verdicts.
        this.clock = clock;
    }

    /** Outcome of weighing a batch: sure joins, suggestions, or an early answer. */
    private record Weighed(int size, List<PageContinuation.Decision> sure,
                           List<AiDtos.PageSuggestion> suggested, AiDtos.BatchCheck early) {
    }

    /**
     * Weighs the batch in one transaction, which also replaces its old suggestions, then joins
     * each sure decision on its own outside that transaction, so one slow or failing join never
     * holds or rolls back the others. An early answer from weigh (empty or one-scan batch) is
     * returned unchanged. The result lists joined pages, pages left as suggestions, a summary
     * sentence in Bulgarian and, when any join failed, a separate failure sentence.
     */
    public AiDtos.BatchCheck check(UUID batchId, String by) {
        Weighed weighed = inTransaction(() -> weigh(batchId));
        if (weighed.early() != null) {
            return weighed.early();
        }

        List<AiDtos.PageSuggestion> joined = new ArrayList<>();
        List<AiDtos.PageSuggestion> suggested = new ArrayList<>(weighed.suggested());
        List<String> failed = new ArrayList<>();
        for (PageContinuation.Decision d : weighed.sure()) {
            Joined outcome;
            try {
                // Each sure decision has its own plan, combine and locked write with up to two
                // attempts; see joinAutomatically.
                outcome = joinAutomatically(d);
            } catch (RuntimeException e) {
                // One failed join hands that page to the operator and never sinks
                // the whole check.
                try {
                    // The fallback suggestion gets its own transaction, so it can be written even
                    // though the join attempt's transaction was rolled back.
                    inTransaction(() -> {
                        suggest(d);
                        return null;
                    });
                    outcome = Joined.SUGGESTED;
                } catch (RuntimeException alsoFailed) {
                    // Even the suggestion failed: the page is reported as failed but is neither
                    // joined nor suggested.
                    outcome = Joined.SKIPPED;
                }
                // The failure text names the page number, the head's label and the exception
                // message, e.g. page 2 of a document labelled by its head scan.
                failed.add("стр. " + d.pageNo() + " на " + d.headLabel()
                        + " (" + e.getMessage() + ")");
            }
            // SKIPPED pages (closed, mid-approval or already joined elsewhere by the time of the
            // write) are left out of both lists without any message.
            if (outcome == Joined.JOINED) {
                joined.add(suggestionOf(d, true));
            } else if (outcome == Joined.SUGGESTED) {
                suggested.add(suggestionOf(d, false));
            }
        }

        StringBuilder sentence = new StringBuilder();
        // The "nothing to join" sentence is used only when no page was joined, suggested or
        // failed.
        if (joined.isEmpty() && suggested.isEmpty() && failed.isEmpty()) {
            sentence.append("Няма листове, които да са страници на друг документ от тестето.");
        }
        if (!joined.isEmpty()) {
            // Singular and plural wording differ: 1 gives the one-page form, 3 gives the plural
            // form with the count.
            sentence.append(joined.size() == 1
                    ? "Свързана е 1 страница: "
                    : "Свързани са " + joined.size() + " страници: ");
            List<String> said = new ArrayList<>();
            for (AiDtos.PageSuggestion s : joined) {
                said.add("стр. " + s.pageNo() + " на " + s.headLabel());
            }
            sentence.append(String.join("; ", said)).append(".");
        }
        if (!suggested.isEmpty()) {
            // A space separates this sentence from any earlier one; when it is the first sentence
            // no leading space is added.
            sentence.append(sentence.isEmpty() ? "" : " ").append(suggested.size() == 1
                    ? "1 лист вероятно е страница на друг документ - провери го (🔗 в опашката)."
                    : suggested.size()
                    + " листа вероятно са страници на други документи - провери ги (🔗 в опашката).");
        }
        String failure = null;
        if (!failed.isEmpty()) {
            // The verb takes a plural ending when more than one join failed: one failure gives the
            // singular form, two give the plural forms of both verbs.
            failure = (failed.size() == 1 ? "Не се свърза " : "Не се свързаха ")
                    + String.join("; ", failed) + " - остава"
                    + (failed.size() == 1 ? "" : "т")
                    + " за проверка (🔗 в опашката).";
            sentence.append(sentence.isEmpty() ? "" : " ").append(failure);
        }

        // Failure is also returned on its own, separate from the full sentence, so a caller can
        // show it apart.
        return new AiDtos.BatchCheck(batchId, weighed.size(), joined, suggested,
                sentence.toString(), failure);
    }

    /**
     * JOINED means the page was attached and written, SUGGESTED that a SUGGESTED link was left for
     * the operator, SKIPPED that nothing was written for that decision.
     */
    private enum Joined { JOINED, SUGGESTED, SKIPPED }

    /**
     * Loads the batch in batch-index order, answers at once for zero or one scan, collects past
     * decisions on any scan of the batch and lets PageContinuation.decide propose head-page pairs.
     * Pairs with a side outside the batch or mid-approval are dropped, sure ones are returned for
     * joining, unsure ones are saved as suggestions here. Must run in a transaction because it
     * deletes and saves links.
     */
    private Weighed weigh(UUID batchId) {
        List<AiInvoiceScan> batch = scans.findByBatchIdOrderByBatchIndexAsc(batchId);
        if (batch.isEmpty()) {
            return new Weighed(0, List.of(), List.of(), new AiDtos.BatchCheck(batchId, 0,
                    List.of(), List.of(), "От това тесте няма прочетени снимки."));
        }
        if (batch.size() < 2) {
            return new Weighed(batch.size(), List.of(), List.of(), new AiDtos.BatchCheck(batchId, batch.size(),
                    List.of(), List.of(),
                    "В тестето има една снимка - няма страници за свързване."));
        }

        Map<UUID, AiInvoiceScan> byId = new LinkedHashMap<>();
        batch.forEach(s -> byId.put(s.getId(), s));
        // Links are fetched where a batch scan is either the page or the head, so decisions
        // involving scans of other batches are seen too.
        List<AiPageLink> known = links.findByPageScanIdInOrHeadScanIdIn(byId.keySet(), byId.keySet());
        Set<String> refused = new HashSet<>();
        for (AiPageLink link : known) {
            if (link.getStatus() == AiPageLink.Status.REFUSED
                    || link.getStatus() == AiPageLink.Status.SPLIT) {
                // Refused and split pairs are passed to decide as keys so the same head-page pair
                // is never proposed again.
                refused.add(PageContinuation.pair(link.getHeadScanId(), link.getPageScanId()));
            } else if (link.getStatus() == AiPageLink.Status.SUGGESTED
                    && byId.containsKey(link.getPageScanId())) {
                // Old suggestions for pages of this batch are dropped; this check
                // writes its own anew.
                links.delete(link);
            }
        }

        // Each scan becomes a PageContinuation.Page carrying its draft and stored look; see
        // page().
        List<PageContinuation.Page> pages = batch.stream().map(this::page).toList();
        // A fresh goods() instance is made here, so its supplier caches live only for this one
        // check.
        List<PageContinuation.Decision> decisions = PageContinuation.decide(pages, goods(), refused);
        List<PageContinuation.Decision> sure = new ArrayList<>();
        List<AiDtos.PageSuggestion> suggested = new ArrayList<>();
        for (PageContinuation.Decision d : decisions) {
            // Decide may name scans by id from outside the batch, and an unfinished approval on
            // either side would be disturbed by a join, so those decisions are skipped without a
            // record.
            if (!byId.containsKey(d.pageId()) || !byId.containsKey(d.headId())
                    || AiInvoiceService.unfinished(byId.get(d.pageId()))
                    || AiInvoiceService.unfinished(byId.get(d.headId()))) {
                // Outside this batch or in the middle of an approval - leave it alone.
                continue;
            }
            if (d.auto()) {
                sure.add(d);
            } else {
                // Unsure: recorded as a suggestion for the operator.
                suggest(d);
                suggested.add(suggestionOf(d, false));
            }
        }
        // A null early answer tells check to go on and join the sure decisions.
        return new Weighed(batch.size(), sure, suggested, null);
    }

    /**
     * Joins a sure decision: planned in a read-only transaction, combined outside
     * any transaction, then written under lock only if nothing moved meanwhile.
     * Two attempts; after that the page is left to the operator as a suggestion.
     */
    private Joined joinAutomatically(PageContinuation.Decision d) {
      // At most two plan-combine-write rounds; a round returns null from the locked write only
      // when the rows changed after planning.
      for (int attempt = 1; attempt <= 2; attempt++) {
        // Planning reads in a read-only transaction so nothing is locked while the drafts are
        // combined.
        AutoPlan plan = reading(() -> planAutomatic(d));
        // A non-null outcome means the plan already decided: SUGGESTED leaves a suggestion link,
        // SKIPPED writes nothing.
        if (plan.outcome() != null) {
            if (plan.outcome() == Joined.SUGGESTED) {
                inTransaction(() -> {
                    suggest(d);
                    return null;
                });
            }
            return plan.outcome();
        }

        // Long, with no transaction.
        AiDtos.InvoiceDraft combined = combine(plan.base(), plan.pageDraft(), plan.pageNo());
        // Written under lock; null means the rows moved since the plan was read.
        Joined outcome = inTransaction(() -> {
            // Both rows are locked and reread; the checks below repeat the plan's checks because
            // another request may have changed the rows in between.
            Held held = holdBoth(d.headId(), d.pageId());
            AiInvoiceScan head = held.head();
            AiInvoiceScan page = held.page();
            if (head.getContinuationOf() != null || page.getContinuationOf() != null
                    || !open(head) || !open(page)) {
                return Joined.SKIPPED;
            }
            // The page has pages of its own - the operator decides.
            if (!scans.findByContinuationOfOrderByPageNoAsc(page.getId()).isEmpty()) {
                suggest(d);
                return Joined.SUGGESTED;
            }
            // Compares the snapshots and the head's page list with those taken while planning; any
            // difference discards the combined draft and starts another round.
            if (!unchanged(plan.join(), head, page)) {
                // The plan describes a document that no longer exists.
                return null;
            }
            // auto is true here, so the stored evidence marks the join as automatic, and the
            // planned next page number is used.
            attachPage(head, page, "автоматично", d.criteria(),
                    d.score(), d.headLabel(), d.sentence(), true,
                    combined, plan.pageNo());
            return Joined.JOINED;
        });
        if (outcome != null) {
            return outcome;
        }
      }
      // Still moving after two attempts: the operator finishes it in the queue.
      inTransaction(() -> {
          suggest(d);
          return null;
      });
      return Joined.SUGGESTED;
    }

    /** What an automatic join rests on, read without writing anything. */
    private record AutoPlan(Joined outcome, JoinBasis join,
                            AiDtos.InvoiceDraft base, AiDtos.InvoiceDraft pageDraft, int pageNo) {
    }

    /**
     * Reads head and page, refuses the same cases the locked write refuses and captures a
     * JoinBasis plus both drafts. A head without a draft (e.g. one that failed to read) gets
     * emptyDraft() so combine always receives a non-null base; the page draft may stay null and
     * combine then adds a manual-entry warning.
     */
    private AutoPlan planAutomatic(PageContinuation.Decision d) {
        AiInvoiceScan head = ai.findScan(d.headId());
        AiInvoiceScan page = ai.findScan(d.pageId());
        if (head.getContinuationOf() != null || page.getContinuationOf() != null
                || !open(head) || !open(page)) {
            return new AutoPlan(Joined.SKIPPED, null, null, null, 0);
        }
        // The page has pages of its own - the operator decides.
        if (!scans.findByContinuationOfOrderByPageNoAsc(page.getId()).isEmpty()) {
            return new AutoPlan(Joined.SUGGESTED, null, null, null, 0);
        }
        // The head's current pages feed both the snapshot and the next page number.
        JoinBasis basis = JoinBasis.of(head, page,
                scans.findByContinuationOfOrderByPageNoAsc(head.getId()));
        AiDtos.InvoiceDraft base = ai.draftOf(head);
        return new AutoPlan(null, basis,
                base == null ? emptyDraft() : base, ai.draftOf(page), basis.nextPageNo());
    }

    /**
     * Saves a SUGGESTED link carrying score, page number and evidence with auto false and the tie
     * flag; it does not look for an existing suggestion, so callers rely on weigh and attachPage
     * having removed older ones.
     */
    private void suggest(PageContinuation.Decision d) {
        links.save(AiPageLink.builder()
                .headScanId(d.headId())
                .pageScanId(d.pageId())
                .pageNo(d.pageNo())
                .score(d.score())
                .criteriaJson(evidence(d.headLabel(), d.sentence(), false, d.tie(), d.criteria()))
                .status(AiPageLink.Status.SUGGESTED)
                .build());
    }

    /**
     * Operator join of a page to a document: planned read-only, combined outside a
     * transaction, written under lock. Retried once if the rows moved meanwhile.
     */
    public AiDtos.ScanResponse join(UUID headId, UUID pageId, String by) {
      int attempt = 1;
      while (true) {
        JoinPlan plan = reading(() -> planJoin(headId, pageId));
        // Criteria come from the pending suggestion for this document, or are
        // evaluated afresh.
        PageContinuation.Evaluation evaluated = plan.criteria() != null ? null
                : PageContinuation.evaluate(plan.chain(), plan.candidate(), goods(), Set.of());
        List<PageContinuation.Criterion> criteria = plan.criteria() != null
                ? plan.criteria() : evaluated.criteria();
        double score = plan.criteria() != null ? plan.score() : evaluated.score();
        // The new page number comes from the plan's basis, e.g. 4 when the document already has
        // pages 2 and 3.
        AiDtos.InvoiceDraft combined = combine(plan.base(), plan.pageDraft(), plan.join().nextPageNo());

        AiDtos.ScanResponse done = inTransaction(() -> {
            // The resolved document head is locked, not necessarily the id the operator passed.
            Held held = holdBoth(plan.join().headId(), pageId);
            AiInvoiceScan head = held.head();
            AiInvoiceScan page = held.page();
            // The page was joined elsewhere meanwhile.
            if (page.getContinuationOf() != null) {
                throw new StaleDraftException("Докато страницата се свързваше, снимката стана "
                        + "страница " + (page.getPageNo() == null ? "" : page.getPageNo() + " ")
                        + (page.getContinuationOf().equals(head.getId())
                        ? "на същия документ" : "на друг документ")
                        + " на друго място - нищо не е свързано. Документите са показани наново, "
                        + "както са сега.");
            }
            // The chosen scan must still belong to the planned document.
            if (!plan.join().headId().equals(headId)
                    && !plan.join().headId().equals(
                    scans.continuationOf(headId).orElse(null))) {
                throw new StaleDraftException("Снимката, към чийто документ се свързва, вече не е "
                        + "страница на " + plan.label()
                        + " - нищо не е свързано. Документите са показани наново, както са сега.");
            }
            // The head became a page of another document meanwhile.
            if (head.getContinuationOf() != null) {
                throw new StaleDraftException("Документът междувременно стана страница на друг документ - нищо не е свързано. Документите са показани наново, както са сега.");
            }
            // All join rules are checked again on the locked rows before anything is written.
            refuseJoin(head, page);
            // Rows that still pass the rules but differ from the plan make the combined draft
            // outdated; null triggers the second round.
            if (!unchanged(plan.join(), head, page)) {
                // The plan no longer describes the rows.
                return null;
            }
            // A null operator name falls back to a generic operator word in the evidence sentence;
            // auto is false.
            attachPage(head, page, by, criteria, score, plan.label(),
                    "Свързана от " + (by == null ? "оператора" : by) + ".", false,
                    combined, plan.join().nextPageNo());
            return ai.toResponse(head);
        });
        if (done != null) {
            return done;
        }
        // The second round also saw changed rows, so the join is refused instead of looping.
        if (attempt >= 2) {
            throw new StaleDraftException("Докато страницата се свързваше, документът или "
                    + "снимката бяха променени на друго място - нищо не е свързано. Показани са "
                    + "наново, както са сега; свържи отново.");
        }
        attempt++;
      }
    }

    private record JoinPlan(JoinBasis join, List<PageContinuation.Page> chain,
                            PageContinuation.Page candidate, String label,
                            AiDtos.InvoiceDraft base, AiDtos.InvoiceDraft pageDraft,
                            List<PageContinuation.Criterion> criteria, double score) {
    }

    /**
     * Resolves the target to its document head, applies the join rules, builds the chain (head
     * first, then its pages in page-number order) and looks up the newest SUGGESTED link for the
     * page. Its criteria and score are reused only when the suggestion names the passed id or the
     * resolved head; otherwise criteria stay null and join evaluates them afresh.
     */
    private JoinPlan planJoin(UUID headId, UUID pageId) {
        // A page ID resolves to the head of its document.
        UUID documentId = scans.continuationOf(headId).orElse(headId);
        AiInvoiceScan head = ai.findScan(documentId);
        AiInvoiceScan page = ai.findScan(pageId);
        // Refusing before any drafts are read or combined keeps an impossible join from costing a
        // rematch.
        refuseJoin(head, page);
        List<AiInvoiceScan> headPages = scans.findByContinuationOfOrderByPageNoAsc(head.getId());
        List<PageContinuation.Page> chain = new ArrayList<>();
        chain.add(page(head));
        for (AiInvoiceScan p : headPages) {
            chain.add(page(p));
        }
        String label = PageContinuation.label(chain.get(0));
        // The links come newest first, so the first SUGGESTED one is the latest suggestion for
        // this page, whichever head it names.
        AiPageLink suggested = links.findByPageScanIdOrderByCreatedAtDesc(page.getId()).stream()
                .filter(l -> l.getStatus() == AiPageLink.Status.SUGGESTED)
                .findFirst().orElse(null);
        AiDtos.PageSuggestion fromSuggestion = suggestion(suggested, objectMapper);
        // The suggestion's evidence is reused only if it names this document.
        List<PageContinuation.Criterion> criteria = null;
        double score = 0.0;
        if (fromSuggestion != null && (fromSuggestion.headScanId().equals(headId)
                || fromSuggestion.headScanId().equals(head.getId()))) {
            // Stored verdict names are parsed back through verdict(), so an unknown or missing
            // name becomes UNKNOWN instead of failing the join.
            criteria = fromSuggestion.criteria().stream()
                    .map(c -> new PageContinuation.Criterion(c.code(), verdict(c.verdict()), c.sentence()))
                    .toList();
            score = fromSuggestion.score();
        }
        AiDtos.InvoiceDraft base = ai.draftOf(head);
        return new JoinPlan(JoinBasis.of(head, page, headPages), chain, page(page), label,
                base == null ? emptyDraft() : base, ai.draftOf(page), criteria, score);
    }

    /** Throws if the page may not become a page of the head. */
    private void refuseJoin(AiInvoiceScan head, AiInvoiceScan page) {
        if (head.getId().equals(page.getId())) {
            throw new IllegalStateException("Снимката не може да е страница на самата себе си.");
        }
        if (page.getContinuationOf() != null) {
            throw new StaleDraftException("Тази снимка вече е страница "
                    + page.getPageNo()
                    + " на документ - нищо не е свързано. Документите са показани наново, както са сега.");
        }
        if (AiInvoiceService.unfinished(page)) {
            throw new UnfinishedApprovalException("Одобряването на тази снимка като отделен документ "
                    + "започна и не е завършило - тя не може да стане страница на друг документ, "
                    + "докато не я довършиш с „Одобри отново“ (на каса с по-стара версия - „Одобри“, "
                    + "без да променяш черновата) или не откажеш одобряването ѝ („Откажи“).");
        }
        if (AiInvoiceService.unfinished(head)) {
            throw AiInvoiceService.stillUnfinished("към него не се добавят страници");
        }
        List<AiInvoiceScan> itsOwn = scans.findByContinuationOfOrderByPageNoAsc(page.getId());
        if (!itsOwn.isEmpty()) {
            // The count includes the scan itself: a scan with two attached pages is reported as a
            // document of 3 pages.
            throw new IllegalStateException("Тази снимка е документ с " + (itsOwn.size() + 1)
                    + " страници - първо ги раздели, после я свържи.");
        }
        if (!open(head)) {
            throw new IllegalStateException("Документът вече е приключен - към него не се добавят страници.");
        }
        if (!open(page)) {
            throw new IllegalStateException("Снимката вече е приключена или не е запазена - не може да стане страница.");
        }
    }

    /** Everything the plan rests on - if any of it has changed, the join must not write. */
    record JoinBasis(UUID headId, AiInvoiceService.Snapshot head,
                     UUID pageId, AiInvoiceService.Snapshot page,
                     List<UUID> headPages, int nextPageNo) {
        /**
         * The next page number is one above the highest page number among the head's pages, or 2
         * when there are none or all are null; e.g. pages 2 and 3 give 4. Page ids are sorted so
         * comparing against a later read does not depend on query order.
         */
        static JoinBasis of(AiInvoiceScan head, AiInvoiceScan page, List<AiInvoiceScan> headPages) {
            int next = headPages.stream().map(AiInvoiceScan::getPageNo)
                    .filter(Objects::nonNull).max(Integer::compare).orElse(1) + 1;
            return new JoinBasis(head.getId(), AiInvoiceService.Snapshot.of(head),
                    page.getId(), AiInvoiceService.Snapshot.of(page),
                    headPages.stream().map(AiInvoiceScan::getId).sorted().toList(), next);
        }
    }

    /** Whether head, page and the head's page list are still as planned. */
    private boolean unchanged(JoinBasis basis, AiInvoiceScan head, AiInvoiceScan page) {
        // Equality rests on whatever Snapshot.of captures for each row, plus the sorted id list of
        // the head's current pages; any added, removed or swapped page counts as a change.
        return basis.head().equals(AiInvoiceService.Snapshot.of(head))
                && basis.page().equals(AiInvoiceService.Snapshot.of(page))
                && basis.headPages().equals(
                    scans.findByContinuationOfOrderByPageNoAsc(head.getId()).stream()
                            .map(AiInvoiceScan::getId).sorted().toList());
    }

    private record Held(AiInvoiceScan head, AiInvoiceScan page) {
    }

    /** Locks both rows; fails if either has disappeared since the plan was read. */
    private Held holdBoth(UUID headId, UUID pageId) {
        // Both rows are locked in one call; the results are matched back by id because the
        // returned list order is not relied on.
        List<AiInvoiceScan> rows = scans.lockAll(List.of(headId, pageId));
        AiInvoiceScan head = rows == null ? null
                : rows.stream().filter(r -> headId.equals(r.getId())).findFirst().orElse(null);
        AiInvoiceScan page = rows == null ? null
                : rows.stream().filter(r -> pageId.equals(r.getId())).findFirst().orElse(null);
        // A missing row, or a null result list, means a scan vanished after planning; the
        // exception names the missing id, head first.
        if (head == null || page == null) {
            throw new NoSuchElementException(
                    "Разпознаването не е намерено: " + (head == null ? headId : pageId));
        }
        return new Held(head, page);
    }

    /**
     * The reverse of {@link #join}: cuts one page out of the document, renumbers the
     * remaining pages, rebuilds the draft and records the link as SPLIT.
     */
    @Transactional
    public AiDtos.ScanResponse split(UUID headId, UUID pageId, String by) {
        AiInvoiceService.DocumentRows held = ai.lockDocument(headId);
        AiInvoiceScan head = held.head();
        AiInvoiceScan page = held.pages().stream()
                .filter(candidate -> candidate.getId().equals(pageId))
                .findFirst()
                .orElse(null);
        // The page must be among the locked pages of this very document; a page of another
        // document is refused here.
        if (page == null) {
            throw new IllegalStateException(
                    "Тази снимка не е страница на този документ.");
        }
        if (head.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new IllegalStateException(
                    "Документът вече е приключен - страниците му не се разделят.");
        }
        // While the document's approval is unfinished, only a page that is itself
        // mid-approval may be split off.
        if (AiInvoiceService.unfinished(head) && !AiInvoiceService.unfinished(page)) {
            throw AiInvoiceService.stillUnfinished("страниците му не се разделят");
        }

        // A page without a number becomes MAX_VALUE, so no line matches it and no other page
        // counts as after it.
        int removed = page.getPageNo() == null ? Integer.MAX_VALUE : page.getPageNo();
        List<AiInvoiceScan> remaining = new ArrayList<>(held.pages());
        remaining.removeIf(candidate -> candidate.getId().equals(page.getId()));
        // Pages without a number sort last.
        remaining.sort(Comparator.comparingInt(candidate ->
                candidate.getPageNo() == null ? Integer.MAX_VALUE : candidate.getPageNo()));

        // The removed page's lines go; later pages' lines move up by one.
        AiDtos.InvoiceDraft combined = ai.draftOf(head);
        List<AiDtos.DraftLine> lines = new ArrayList<>();
        int index = 0;
        for (AiDtos.DraftLine l : combined == null || combined.lines() == null
                ? List.<AiDtos.DraftLine>of() : combined.lines()) {
            int on = l.page() == null ? 1 : l.page();
            if (on == removed) {
                continue; 
            }
            lines.add(l.at(index++, remaining.isEmpty() ? null
                    : on > removed ? on - 1 : on));
        }

        // Later pages move up by one.
            for (AiInvoiceScan p : remaining) {
                if (p.getPageNo() != null && p.getPageNo() > removed) {
                  p.setPageNo(p.getPageNo() - 1);
                  scans.save(p);
                }
            }
        // Totals: the head's own reading, unless a remaining page carries totals.
        AiDtos.InvoiceDraft withTotals = readDraft(head.getResultJson());
            // Pages are visited in page order, so the highest-numbered remaining page with totals
            // wins.
            for (AiInvoiceScan p : remaining) {
                AiDtos.InvoiceDraft own = ai.draftOf(p);
                if (own != null && PageContinuation.hasTotals(own)) {
                  withTotals = own;
                }
            }
        // A head with no draft keeps no draft; only page numbers and links change.
        if (combined != null) {
            // The page count is the remaining pages plus the head; joining is false, so a pending
            // invoice attached by hand on a page is not carried over.
            AiDtos.InvoiceDraft rebuilt = assemble(combined, lines, withTotals,
                    remaining.size() + 1, false, null);
            Instant editedAt = head.getEditedAt();
            String editedBy = head.getEditedBy();
            write(head, rebuilt, by);
            if (AiInvoiceService.unfinished(head)) {
                // While approval is unfinished the edit stamp stays as it was.
                head.setEditedAt(editedAt);
                head.setEditedBy(editedBy);
            }
        }

        // The split page becomes a standalone scan again with no page number.
        page.setContinuationOf(null);
        page.setPageNo(null);
        scans.save(page);
        // Without pages the head is a single-page document again.
        if (remaining.isEmpty()) {
          head.setPageNo(null);
        }
        scans.save(head);

        // The JOINED record turns into SPLIT; without one a new SPLIT record is written.
        AiPageLink joined = links.findByHeadScanIdAndPageScanIdOrderByCreatedAtDesc(
                head.getId(), page.getId()).stream()
                .filter(l -> l.getStatus() == AiPageLink.Status.JOINED)
                .findFirst().orElse(null);
        AiPageLink undone = joined != null ? joined : AiPageLink.builder()
                .headScanId(head.getId()).pageScanId(page.getId())
                .pageNo(removed == Integer.MAX_VALUE ? null : removed).build();
        undone.setStatus(AiPageLink.Status.SPLIT);
        undone.setDecidedBy(by);
        undone.setDecidedAt(Instant.now());
        links.save(undone);

        return ai.toResponse(head);
    }

    /**
     * Refuses a page for a document: drops the page's pending suggestions and records
     * REFUSED for the head and, if the head is itself a page, for its document.
     */
    @Transactional
    public AiDtos.ScanResponse refuse(UUID pageId, UUID headId, String by) {
        AiInvoiceScan page = ai.findScan(pageId);
        AiInvoiceScan head = ai.findScan(headId);

        // The criteria of the refused suggestion are kept as evidence.
        String kept = null;
        // Links come newest first, so the kept criteria are those of the newest suggestion that
        // has any.
        for (AiPageLink link : links.findByPageScanIdOrderByCreatedAtDesc(page.getId())) {
            if (link.getStatus() == AiPageLink.Status.SUGGESTED) {
                kept = kept == null ? link.getCriteriaJson() : kept;
                links.delete(link);
            }
        }
        Set<UUID> heads = new HashSet<>();
        heads.add(head.getId());
        if (head.getContinuationOf() != null) {
            heads.add(head.getContinuationOf());
        }
        // Each REFUSED link reuses the same kept criteria JSON, which may be null when no
        // suggestion existed.
        for (UUID h : heads) {
            links.save(AiPageLink.builder()
                    .headScanId(h)
                    .pageScanId(page.getId())
                    .criteriaJson(kept)
                    .status(AiPageLink.Status.REFUSED)
                    .decidedBy(by)
                    .decidedAt(Instant.now())
                    .build());
        }
        return ai.toResponse(page);
    }

    /**
     * Reads a document again with the model (a paid call) and reassembles it with
     * its pages. Only one paid call per document runs at a time.
     */
    public AiDtos.ScanResponse reread(UUID id, String by) {
        // Planned in a transaction of its own.
        AiInvoiceService.RereadPlan plan = inTransaction(() -> ai.planReread(id));
        // A second paid call for the same document is refused while this one runs.
        startPaidCall(id, "четенето наново още не е приключило");
        try {
            // The paid call runs outside any transaction.
            AiInvoiceService.Reread reading = ai.readAgain(plan);
            AiDtos.InvoiceDraft whole = null;
            AiInvoiceService.Reread counted = reading;
            // A single-page document, or a reading with no draft, skips reassembly and passes the
            // reading through as is.
            if (reading.draft() != null && !plan.pageIds().isEmpty()) {
                try {
                    whole = reading.draft();
                    int n = 1;
                    // n starts at 1 for the head, so the first page is combined as page 2.
                    for (AiDtos.InvoiceDraft page : plan.pageDrafts()) {
                        n++;
                        whole = combine(whole, page, n);
                    }
                } catch (RuntimeException e) {
                    // The rereading itself succeeded - that price is paid and it is written
                    // as such.
                    whole = null;
                    // The replacement reading keeps the recognition but carries no draft, and
                    // carries a note naming the assembly error.
                    counted = new AiInvoiceService.Reread(reading.recognition(), null, null,
                            "документът не можа да се сглоби наново (" + e.getMessage() + ")");
                }
            }
            // Decides and writes in one transaction.
            AiInvoiceService.Reread toWrite = counted;
            AiDtos.InvoiceDraft assembled = whole;
            AiInvoiceService.Reapplied done = inTransaction(() ->
                    ai.applyReread(plan, toWrite, assembled, by));
            if (done.refusal() != null) {
                throw new StaleDraftException(done.refusal());
            }
            return done.response();
        } finally {
            // Removed in every case once the call was started, so a failure does not block later
            // paid calls for this document.
            paidCallsRunning.remove(id);
        }
    }

    /** Marks a paid call as running for the document; refuses a second one. */
    private void startPaidCall(UUID document, String what) {
        String running = paidCallsRunning.putIfAbsent(document, what);
        if (running != null) {
            throw new IllegalStateException("За този документ " + running
                    + " - изчакай отговора. Нищо ново не е изпратено към модела, "
                    + "за да не се плати два пъти.");
        }
    }

    /**
     * Visual check of a multi-page document by the model (a paid call): planned in
     * one transaction, the answer recorded in another.
     */
    public AiDtos.VisualCheck verify(UUID headId, String by) {
        // Plans in a transaction of its own and is released before the call.
        Planned plan = inTransaction(() -> plan(headId));
        // A second check must not pay before the first one is done.
        startPaidCall(plan.headId(), "визуалната проверка още не е приключила");
        try {
            InvoiceRecognizer.PagesRecognition answer = recognizer.recognizePages(plan.images());
            // ... and recorded here, in a transaction of its own.
            Recorded recorded = inTransaction(() -> record(plan, answer, by));
            if (recorded.refusal() != null) {
                throw new StaleDraftException(recorded.refusal());
            }
            return recorded.check();
        } finally {
            paidCallsRunning.remove(plan.headId());
        }
    }

    private record Planned(UUID headId, List<UUID> pageIds,
                           List<InvoiceRecognizer.PageImage> images, int cost) {
    }

    /**
     * Resolves a page id to its document head (one level), then refuses single-page, closed or
     * mid-approval documents and an unconfigured recognizer. The limits are checked before any
     * image is prepared or sent. Returns the head id, the ids in head-first page order, prepared
     * images and the cost.
     */
    private Planned plan(UUID headId) {
        // Accepts page IDs as well.
        AiInvoiceScan head = ai.findScan(headId);
        if (head.getContinuationOf() != null) {
            head = ai.findScan(head.getContinuationOf());
        }
        List<AiInvoiceScan> pages = scans.findByContinuationOfOrderByPageNoAsc(head.getId());
        if (pages.isEmpty()) {
            throw new IllegalStateException("Документът е от една страница - няма какво да се сверява.");
        }
        if (head.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new IllegalStateException("Документът вече е приключен.");
        }
        if (AiInvoiceService.unfinished(head)) {
            throw AiInvoiceService.stillUnfinished("не се проверява визуално");
        }
        if (!recognizer.configured()) {
            throw new AiException(ai.status().message(), false);
        }

        List<AiInvoiceScan> all = new ArrayList<>();
        all.add(head);
        all.addAll(pages);
        // Cost is one recognition per page, head included: a head with two pages costs 3.
        int cost = all.size();
        // The recognizer's page limit and the monthly limit are checked before paying.
        int most = AiInvoiceService.pageCheckLimit(recognizer);
        if (most > 0 && cost > most) {
            throw new AiException("Визуалната проверка през AI релето е до "
                    + most + " страници, а документът е от " + cost
                    + " - проверката не е направена и не е платена.", false);
        }
        long used = ai.status().scansThisMonth();
        // Example: limit 100, 98 used, cost 3 gives 101 over 100, so the check is refused with 2
        // remaining; the remaining count never goes below zero.
        if (properties.getMonthlyScanLimit() > 0
                && used + cost > properties.getMonthlyScanLimit()) {
            throw new AiException("Проверката струва " + cost
                    + " разпознавания, а от месечния лимит остават "
                    + Math.max(0, properties.getMonthlyScanLimit() - used) + ".", false);
        }

        // Recognition copies of every page image.
        List<InvoiceRecognizer.PageImage> images = new ArrayList<>();
        int n = 0;
        for (AiInvoiceScan scan : all) {
            // n is the 1-based position in head-first order, so the head is reported as page 1.
            n++;
            if (scan.getImage() == null || scan.getImage().length == 0) {
                // Every page needs its image, or the check would cover only part of
                // the document.
                throw new IllegalStateException("Снимката на страница " + n
                        + " не е запазена - проверката не може да се направи.");
            }
            // The stored image is turned into the copy sent for recognition, with its media type.
            AiInvoiceService.Prepared copy = ai.recognitionCopy(scan.getImage(), scan.getImageMediaType());
            images.add(new InvoiceRecognizer.PageImage(copy.bytes(), copy.mediaType()));
        }

        return new Planned(head.getId(),
                all.stream().map(AiInvoiceScan::getId).toList(), images, cost);
    }

    /**
     * Runs under a lock on the head. Costs and token counts are added first, so every path below
     * saves them. The answer is written only when the document is still RECOGNIZED, not
     * mid-approval and has exactly the pages that were sent, in the same order. Otherwise it
     * returns a refusal message and, for a page change, leaves a warning on the draft.
     */
    private Recorded record(Planned plan, InvoiceRecognizer.PagesRecognition answer, String by) {
        AiInvoiceScan head = ai.lockScan(plan.headId());
        int cost = plan.cost();
        // The call is paid, the meter ticks forward - that does not depend on what we do with the result.
        head.setReadings(head.getReadings() + cost);
        // Token counts add up even when either side is null; see add().
        head.setInputTokens(add(head.getInputTokens(), answer.inputTokens()));
        head.setOutputTokens(add(head.getOutputTokens(), answer.outputTokens()));
        head.setCacheReadTokens(add(head.getCacheReadTokens(), answer.cacheReadTokens()));

        // A missing pages part leaves the verdict unknown, the order empty and the reasons blank,
        // which gives the "no answer" sentence below.
        Boolean same = answer.pages() == null ? null : answer.pages().samePaper();
        List<Integer> order = answer.pages() == null || answer.pages().order() == null
                ? List.of() : answer.pages().order();
        String reasons = answer.pages() == null || answer.pages().reasons() == null
                ? "" : answer.pages().reasons().trim();

        // The stamp uses the injected clock, so a fixed clock gives a fixed sentence.
        String what = "(" + cost + " разпознавания, " + AiInvoiceService.verdictStamp(clock.instant()) + ")";
        // Three forms: no answer, same document, or not the same document with a request to split
        // the wrong page; reasons are appended when present.
        String sentence = same == null
                ? "Визуалната проверка " + what + " не даде отговор"
                + (reasons.isEmpty() ? "." : ": " + reasons)
                : same
                ? "Визуална проверка " + what + ": страниците са от един документ"
                + (reasons.isEmpty() ? "." : " - " + reasons)
                : "Визуална проверка " + what + ": моделът казва, че страниците НЕ са от един документ"
                + (reasons.isEmpty() ? "" : " - " + reasons)
                + ". Провери и раздели грешната страница.";
        // A page order other than 1, 2, 3... is reported as well.
        if (!order.isEmpty() && !inOrder(order)) {
            sentence = sentence + " Редът на страниците според модела: "
                    + String.join(", ", order.stream().map(String::valueOf).toList()) + ".";
        }

        AiDtos.InvoiceDraft current = ai.draftOf(head);

        // Closed meanwhile: the answer is not written, but the cost is counted.
        if (head.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            scans.save(head);
            // The closing status picks the word shown: approved, rejected, or a general closed
            // word for any other status.
            String became = head.getStatus() == AiInvoiceScan.Status.APPROVED ? "въведен"
                    : head.getStatus() == AiInvoiceScan.Status.REJECTED ? "изтрит" : "приключен";
            return new Recorded(null, "Докато моделът гледаше страниците, "
                    + "документът беше " + became + " - отговорът на проверката не е записан. "
                    + "Проверката е платена (" + cost + " разпознавания).");
        }
        if (AiInvoiceService.unfinished(head)) {
            // An approval started meanwhile: the answer is not written, the cost is counted.
            scans.save(head);
            return new Recorded(null, "Докато моделът гледаше страниците, "
                    + "одобряването на документа започна и не е завършило - "
                    + "отговорът на проверката не е записан. "
                    + "Проверката е платена (" + cost + " разпознавания).");
        }

        // The answer fits only the pages that were sent; if they changed, it is not written.
        List<UUID> now = new ArrayList<>();
        now.add(head.getId());
        scans.findByContinuationOfOrderByPageNoAsc(head.getId())
                .forEach(p -> now.add(p.getId()));
        if (!now.equals(plan.pageIds())) {
            String refusal = "Докато моделът гледаше страниците, документът се промени - "
                    + "вече е от " + now.size() + (now.size() == 1 ? " страница"
                    : " страници") + ", а проверени бяха " + cost
                    + ". Отговорът е за други страници и не е записан; проверката е платена ("
                    + cost + " разпознавания). Пусни я отново, ако още е нужна.";
            if (current != null) {
                // The refusal is also left on the draft as a warning, replacing any earlier visual
                // verdict.
                write(head, current.withWarnings(withVerdict(current.warnings(), List.of(
                        "Визуалната проверка " + what + " не е записана: докато моделът гледаше, "
                        + "страниците на документа се промениха."))), by);
            }
            scans.save(head);
            return new Recorded(null, refusal);
        }

        if (current != null) {
            List<String> verdict = new ArrayList<>(List.of(sentence));
            AiDtos.InvoiceDraft checked = current;
            // When the pages are one document, its whole reading fills blank header fields.
            if (Boolean.TRUE.equals(same) && answer.pages().invoice() != null) {
                Filled filled = fillBlanks(checked, answer.pages().invoice());
                checked = filled.draft();
                String line = AiInvoiceService.filledLine(filled.fields());
                // filledLine may return null, e.g. when nothing was filled, and then no extra line
                // is added.
                if (line != null) {
                    verdict.add(line);
                }
            }
            write(head, checked.withWarnings(withVerdict(checked.warnings(), verdict)), by);
        }
        scans.save(head);
        return new Recorded(new AiDtos.VisualCheck(ai.toResponse(head), same, order, reasons, cost, sentence), null);
    }

    /** Replaces any earlier visual verdict with the new one, at the top of the warnings. */
    private static List<String> withVerdict(List<String> warnings, List<String> verdict) {
        List<String> out = new ArrayList<>(warnings == null ? List.of() : warnings);
        out.removeIf(AiInvoiceService::isVisualVerdict);
        out.addAll(0, verdict);
        return out;
    }

    /** Result of recording a visual check: the check, or why it was not written. */
    private record Recorded(AiDtos.VisualCheck check, String refusal) {
    }

    /**
     * The status argument is ignored; a runtime exception from the work makes the template roll
     * back and is rethrown to the caller.
     */
    private <T> T inTransaction(Supplier<T> work) {
        return transactions == null ? work.get() : transactions.execute(status -> work.get());
    }

    /** Runs the work in a read-only transaction. */
    private <T> T reading(Supplier<T> work) {
        if (transactions == null) {
            return work.get();
        }
        // A new template each call shares the manager but carries the read-only flag, leaving the
        // shared template read-write.
        TransactionTemplate readOnly = new TransactionTemplate(transactions.getTransactionManager());
        readOnly.setReadOnly(true);
        return readOnly.execute(status -> work.get());
    }

    /** Attaches the page to the head, writes the combined draft and records the JOINED link. */
    private void attachPage(AiInvoiceScan head, AiInvoiceScan page, String by,
                            List<PageContinuation.Criterion> criteria, double score, String headLabel,
                            String sentence, boolean auto, AiDtos.InvoiceDraft combined, int pageNo) {
        // A head that failed to read becomes recognized once it gets a page.
        if (head.getStatus() == AiInvoiceScan.Status.FAILED) {
            // The reading counter restarts at 0 and the head counts as recognized, since its data
            // now comes from the joined page and manual entry.
            head.setReadings(0);
            head.setStatus(AiInvoiceScan.Status.RECOGNIZED);
        }
        write(head, combined, by);
        head.setPageNo(1);
        page.setContinuationOf(head.getId());
        page.setPageNo(pageNo);
        scans.save(head);
        scans.save(page);

        // If there was a suggestion awaiting, attaching consumes it.
        for (AiPageLink link : links.findByPageScanIdOrderByCreatedAtDesc(page.getId())) {
            if (link.getStatus() == AiPageLink.Status.SUGGESTED) {
                links.delete(link);
            }
        }
        links.save(AiPageLink.builder()
                .headScanId(head.getId())
                .pageScanId(page.getId())
                .pageNo(pageNo)
                .score(score)
                .criteriaJson(evidence(headLabel, sentence, auto, false, criteria))
                .status(AiPageLink.Status.JOINED)
                .decidedBy(by)
                .decidedAt(Instant.now())
                .build());
    }

    /**
     * Appends a page's lines to the head's draft. If only the page names a known
     * supplier, the header is filled from it and the lines are matched again.
     */
    AiDtos.InvoiceDraft combine(AiDtos.InvoiceDraft base, AiDtos.InvoiceDraft page, int pageNo) {
        var supplierFromPage = base.supplierId() == null
                && page != null && page.supplierId() != null;
        AiDtos.InvoiceDraft header = supplierFromPage ? headerFrom(base, page) : base;
        List<AiDtos.DraftLine> lines = new ArrayList<>();
        int index = 0;
        List<AiDtos.DraftLine> baseLines = base.lines() == null ? List.of() : base.lines();
        if (supplierFromPage) {
            baseLines = rematched(baseLines, header);
        }
        for (AiDtos.DraftLine l : baseLines) {
            lines.add(l.at(index++, l.page() == null ? 1 : l.page()));
        }
        for (AiDtos.DraftLine l : rematched(page == null || page.lines() == null
                ? List.<AiDtos.DraftLine>of() : page.lines(), header)) {
            lines.add(l.at(index++, pageNo));
        }

        // Totals come from the page if it has them, otherwise from the head.
        AiDtos.InvoiceDraft withTotals = page != null && PageContinuation.hasTotals(page)
                ? page : base;

        List<String> extra = new ArrayList<>();
        if (page != null && page.warnings() != null) {
            for (String w : page.warnings()) {
                // Small-image warnings from the page are kept, prefixed with the page number; the
                // page's other warnings are not carried over.
                if (w.startsWith("Снимката е малка")) {
                    extra.add("Стр. " + pageNo + ": " + w);
                }
            }
        }
        if (page == null) {
            extra.add("Страница " + pageNo + " не беше прочетена - редовете ѝ се въвеждат на ръка.");
        }

        return assemble(header, lines, withTotals, pageNo, true, page, extra);
    }

    private AiDtos.InvoiceDraft assemble(AiDtos.InvoiceDraft header, List<AiDtos.DraftLine> lines,
                                         AiDtos.InvoiceDraft withTotals, int pageCount, boolean joining,
                                         AiDtos.InvoiceDraft page) {
        return assemble(header, lines, withTotals, pageCount, joining, page, List.of());
    }

    /**
     * Takes the totals from withTotals, brings all lines to one price basis against the total with
     * VAT and rounds the lines' sum to 2 places, half up. It keeps the header's warnings except
     * those listed below, then appends the extra ones and the page count, price basis, unmatched
     * line and sum mismatch notes. It also chooses a pending invoice: hand-attached on the header,
     * hand-attached on a joined page with a compatible supplier, or one looked up by supplier,
     * total and date.
     */
    private AiDtos.InvoiceDraft assemble(AiDtos.InvoiceDraft header, List<AiDtos.DraftLine> lines,
                                         AiDtos.InvoiceDraft withTotals, int pageCount, boolean joining,
                                         AiDtos.InvoiceDraft page, List<String> extra) {
        java.math.BigDecimal totalIncl = withTotals == null ? null : withTotals.totalInclVat();
        java.math.BigDecimal totalExcl = withTotals == null ? null : withTotals.totalExclVat();
        java.math.BigDecimal totalVat = withTotals == null ? null : withTotals.totalVat();
        // One document, one price basis for all its lines.
        AiInvoiceService.PriceBasis basis = AiInvoiceService.reconcilePriceBasis(lines, totalIncl);
        lines = basis.lines();
        java.math.BigDecimal linesTotal = AiInvoiceService.linesTotal(lines)
                .setScale(2, RoundingMode.HALF_UP);
        List<String> warnings = new ArrayList<>();
        for (String w : header.warnings() == null ? List.<String>of() : header.warnings()) {
            // Warnings that are recomputed below are dropped from the head's list.
            if (w.startsWith("Сборът на редовете")) {
                continue;
            }
            if (w.startsWith("Съвпада с изведена сума")) {
                continue;
            }
            if (w.contains("нямат съответстващ артикул")) {
                continue;
            }
            if (w.startsWith("Не са прочетени редове")) {
                continue;
            }
            if (w.startsWith("Документът е събран от")) {
                continue;
            }
            if (w.startsWith("Цените на документа са крайни")) {
                continue;
            }
            // The unreadable-supplier warning is dropped only once a supplier id is known, e.g.
            // after headerFrom took it from the page.
            if (header.supplierId() != null && w.startsWith("Доставчикът не се чете")) {
                continue;
            }
            warnings.add(w);
        }
        warnings.addAll(extra);
        if (pageCount > 1) {
            warnings.add("Документът е събран от " + pageCount + " страници - всеки ред е отбелязан със страницата си.");
        }
        if (basis.note() != null) {
            warnings.add(basis.note());
        }
        long unmatched = lines.stream().filter(l -> l.match() == AiDtos.MatchLevel.NONE).count();
        if (unmatched > 0) {
            warnings.add(unmatched + " реда нямат съответстващ артикул - избери артикул или добави нов, преди да одобриш.");
        }
        // Warns only when the lines sum to more than zero and differ from the total by over 0.05:
        // a total of 120.00 against lines of 119.90 warns, against 119.97 it does not.
        if (totalIncl != null && linesTotal.signum() > 0
                && totalIncl.subtract(linesTotal).abs().compareTo(new java.math.BigDecimal("0.05")) > 0) {
            warnings.add("Сборът на редовете (" + linesTotal.toPlainString()
                    + ") не съвпада с общата сума по документа ("
                    + totalIncl.toPlainString() + ") - провери количествата и цените.");
        }
        // A pending invoice attached by hand wins; otherwise one is looked up.
        java.util.UUID pending = null;
        String hint = null;
        // The header's own attach warning survived the filter above, so its hint is not added to
        // the warnings again here.
        if (header.pendingInvoiceId() != null && byHand(header)) {
            pending = header.pendingInvoiceId();
            hint = header.pendingInvoiceHint();
        } else if (joining && page != null && page.pendingInvoiceId() != null && byHand(page)
                && (header.supplierId() == null || header.supplierId().equals(page.supplierId()))) {
            pending = page.pendingInvoiceId();
            hint = page.pendingInvoiceHint();
            warnings.add(hint);
        } else {
            // The lookup uses the document total, or the lines' sum when no total was read.
            PurchaseInvoice waiting = ai.waitingFor(header.supplierId(),
                    totalIncl != null ? totalIncl : linesTotal, header.invoiceDate());
            if (waiting != null) {
                pending = waiting.getId();
                hint = AiInvoiceService.waitingHint(waiting);
                warnings.add(hint);
            }
        }

        return new AiDtos.InvoiceDraft(
                header.supplierName(), header.supplierEik(), header.supplierVatNumber(),
                header.supplierId(), header.matchedSupplierName(), header.supplierMatch(),
                header.supplierCandidates(),
                header.invoiceNumber(), header.invoiceDate(), header.deliveryDate(), header.currency(),
                lines, totalExcl, totalVat, totalIncl, linesTotal,
                header.confidence(), header.notes(), warnings,
                pending, hint,
                header.documentType(), header.supplierDetails(),
                header.pageNumber(), header.pageCount(),
                header.carriedOver(), header.documentEnds());
    }

    /** Attached to a pending invoice by the operator. */
    private static boolean byHand(AiDtos.InvoiceDraft draft) {
        // A pending invoice counts as attached by hand only when a warning starts with the attach
        // prefix; a null warning list counts as not attached.
        return draft.warnings() != null && draft.warnings().stream()
                .anyMatch(w -> w.startsWith("Прикачено към"));
    }

    /** The head's header, with the page's supplier and the page's values where the head is blank. */
    private static AiDtos.InvoiceDraft headerFrom(AiDtos.InvoiceDraft base,
                                                  AiDtos.InvoiceDraft page) {
        // Text fields keep the head's value unless it is blank, then take the page's trimmed value
        // (see first()); dates and supplier details keep the head's unless null. Supplier id,
        // match and candidates always come from the page; lines, totals, warnings, pending invoice
        // and page markers stay the head's.
        return new AiDtos.InvoiceDraft(
                first(base.supplierName(), page.supplierName()),
                first(base.supplierEik(), page.supplierEik()),
                first(base.supplierVatNumber(), page.supplierVatNumber()),
                page.supplierId(), page.matchedSupplierName(),
                page.supplierMatch(), page.supplierCandidates(),
                first(base.invoiceNumber(), page.invoiceNumber()),
                base.invoiceDate() != null ? base.invoiceDate() : page.invoiceDate(),
                base.deliveryDate() != null ? base.deliveryDate() : page.deliveryDate(),
                first(base.currency(), page.currency()),
                base.lines(), base.totalExclVat(),
                base.totalVat(), base.totalInclVat(),
                base.linesTotalInclVat(), base.confidence(),
                base.notes(), base.warnings(),
                base.pendingInvoiceId(), base.pendingInvoiceHint(),
                first(base.documentType(), page.documentType()),
                base.supplierDetails() != null ? base.supplierDetails() : page.supplierDetails(),
                base.pageNumber(), base.pageCount(),
                base.carriedOver(), base.documentEnds());
    }

    /**
     * Matches the lines again against the header's supplier. Lines already matched
     * exactly to an article stay as they are; the others take the fresh match.
     */
    private List<AiDtos.DraftLine> rematched(List<AiDtos.DraftLine> lines,
                                             AiDtos.InvoiceDraft header) {
        // Empty lists, and lists where every line is already exactly matched to an article, are
        // returned as they are without calling the matcher.
        if (lines.isEmpty()
                || lines.stream().allMatch(l -> l.articleId() != null
                    && l.match() == AiDtos.MatchLevel.EXACT)) {
          // Nothing to match again.
            return lines;
        }
        List<RecognizedInvoice.RecognizedLine> read = new ArrayList<>();
        for (AiDtos.DraftLine line : lines) {
            // Each line is turned back into strings so the matcher gets the same form as a fresh
            // model reading, keeping name, barcode, batch, expiry, place text and line number.
            read.add(new RecognizedInvoice.RecognizedLine(
                    line.name(), line.barcode(),
                    line.quantity() == null ? null : line.quantity().toPlainString(),
                    line.unit(),
                    line.unitPriceExclVat() == null ? null : line.unitPriceExclVat().toPlainString(),
                    line.vatPercent() == null ? null : line.vatPercent().toPlainString(),
                    line.lineTotalInclVat() == null ? null : line.lineTotalInclVat().toPlainString(),
                    line.batchNumber(),
                    line.expiryDate() == null ? null : line.expiryDate().toString(),
                    line.place() == null ? null : line.place().text(),
                    line.lineNo()));
        }
        // Only header identity, invoice date and currency are passed, totals are left null,
        // confidence is given as high and the header's supplier id is passed alongside.
        AiDtos.InvoiceDraft matched = ai.match(
        new RecognizedInvoice(header.supplierName(), header.supplierEik(),
                header.supplierVatNumber(), header.invoiceNumber(),
                header.invoiceDate() == null ? null : header.invoiceDate().toString(),
                null, header.currency(), read, null, null, null, null, "high"),
        header.supplierId());
        List<AiDtos.DraftLine> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            AiDtos.DraftLine before = lines.get(i);
            // Fresh matches are paired with the original lines by position; if the matcher returns
            // fewer lines, the rest keep their old match.
            AiDtos.DraftLine fresh = i < matched.lines().size()
                    ? matched.lines().get(i) : null;
            boolean sure = before.articleId() != null
                    && before.match() == AiDtos.MatchLevel.EXACT;
            // A fresh match takes the original line's page and line number, so renumbering in
            // combine still sees the right page.
            out.add((sure || fresh == null) ? before
                    : fresh.numbered(before.page(), before.lineNo()));
        }
        return out;
    }

    /** The filled draft and the fields that were filled. */
    record Filled(AiDtos.InvoiceDraft draft, Set<AiInvoiceService.Filled> fields) {
    }

    /** Fills the draft's blank header fields from the whole document's reading. */
    static Filled fillBlanks(AiDtos.InvoiceDraft d, RecognizedInvoice whole) {
        Set<AiInvoiceService.Filled> filled = EnumSet.noneOf(AiInvoiceService.Filled.class);
        String supplierName = filledText(d.supplierName(), whole.supplierName(),
                AiInvoiceService.Filled.SUPPLIER, filled);
        String eik = filledText(d.supplierEik(), whole.supplierEik(),
                AiInvoiceService.Filled.EIK, filled);
        String vatNumber = filledText(d.supplierVatNumber(), whole.supplierVatNumber(),
                AiInvoiceService.Filled.VAT_NUMBER, filled);
        String number = filledText(d.invoiceNumber(), whole.invoiceNumber(),
                AiInvoiceService.Filled.NUMBER, filled);
        LocalDate invoiceDate = filledValue(d.invoiceDate(),
                AiInvoiceService.date(whole.invoiceDate()),
                AiInvoiceService.Filled.INVOICE_DATE, filled);
        LocalDate deliveryDate = filledValue(d.deliveryDate(),
                AiInvoiceService.date(whole.deliveryDate()),
                AiInvoiceService.Filled.DELIVERY_DATE, filled);
        String currency = filledText(d.currency(), whole.currency(),
                AiInvoiceService.Filled.CURRENCY, filled);
        BigDecimal totalExcl = filledValue(d.totalExclVat(),
                AiInvoiceService.money(whole.totalExclVat()),
                AiInvoiceService.Filled.TOTAL_EXCL_VAT, filled);
        BigDecimal totalVat = filledValue(d.totalVat(),
                AiInvoiceService.money(whole.totalVat()),
                AiInvoiceService.Filled.TOTAL_VAT, filled);
        BigDecimal totalIncl = filledValue(d.totalInclVat(),
                AiInvoiceService.money(whole.totalInclVat()),
                AiInvoiceService.Filled.TOTAL_INCL_VAT, filled);
        return new Filled(new AiDtos.InvoiceDraft(
                supplierName, eik, vatNumber, d.supplierId(), d.matchedSupplierName(),
                d.supplierMatch(), d.supplierCandidates(), number, invoiceDate,
                deliveryDate, currency,
                d.lines(), totalExcl, totalVat, totalIncl,
                d.linesTotalInclVat(), d.confidence(), d.notes(), d.warnings(),
                d.pendingInvoiceId(), d.pendingInvoiceHint(),
                d.documentType(), d.supplierDetails(), d.pageNumber(),
                d.pageCount(), d.carriedOver(), d.documentEnds()), filled);
    }

    /**
     * A blank own value is replaced by the trimmed whole value; e.g. own "  " with whole " 123 "
     * gives "123" and flags the field. When both are blank the own value is returned and nothing
     * is flagged.
     */
    private static String filledText(String mine, String whole,
                                     AiInvoiceService.Filled field, Set<AiInvoiceService.Filled> filled) {
        String out = first(mine, whole);
        if ((mine == null || mine.isBlank()) && out != null && !out.isBlank()) {
            filled.add(field);
        }
        return out;
    }

    /**
     * Unlike text, only null counts as missing; a present own value is kept even if the whole
     * reading differs.
     */
    private static <T> T filledValue(T mine, T whole,
                                     AiInvoiceService.Filled field, Set<AiInvoiceService.Filled> filled) {
        if (mine != null) {
            return mine;
        }
        if (whole != null) {
            filled.add(field);
        }
        return whole;
    }

    // ---------- helpers: data, snapshots, verdict ----------

    PageContinuation.Page page(AiInvoiceScan scan) {
        // A missing batch index becomes 0, an image counts as present only when it has bytes, and
        // the look is parsed from the stored JSON.
        return new PageContinuation.Page(
                scan.getId(),
                scan.getBatchIndex() == null ? 0 : scan.getBatchIndex(),
                scan.getStatus(),
                scan.getImage() != null && scan.getImage().length > 0,
                scan.getSource() == AiInvoiceScan.Source.PHONE,
                ai.draftOf(scan),
                PageLook.fromJson(scan.getLookJson()),
                scan.getContinuationOf(),
                scan.getPageNo(),
                scan.getOriginalName());
    }

    // Supplier goods and known line names, cached for one check.
    private PageContinuation.SupplierGoods goods() {
        var delivered = new HashMap<UUID, Set<UUID>>();
        var spelt = new HashMap<String, Boolean>();
        return new PageContinuation.SupplierGoods() {
            @Override
            public Set<UUID> delivered(UUID supplierId) {
                // A failed lookup stores an empty set, so the failure is cached for the rest of
                // this instance and not retried.
                return delivered.computeIfAbsent(supplierId, id -> {
                    try {
                        Set<UUID> articles = new HashSet<>();
                        for (var a : invoiceLines.findDistinctArticlesBySupplierId(id)) {
                            articles.add(a.getArticleId());
                        }
                        return articles;
                    } catch (RuntimeException unavailable) {
                        return Set.of();
                    }
                });
            }

            @Override
            public boolean spelt(UUID supplierId, String lineName) {
                // The key joins supplier id and line name with a bar; a null supplier gives a key
                // starting with "null".
                return spelt.computeIfAbsent(supplierId + "|" + lineName, key -> {
                    try {
                        var known = products.byDocumentName(lineName, supplierId);
                        // Only an exact or unscored known name counts.
                        return known != null && known.articleId() != null
                                && (known.similarity() <= 0.0 || known.similarity() >= 0.999);
                    } catch (RuntimeException unavailable) {
                        // The supplier is a hint, never a wall.
                        return false;
                    }
                });
            }
        };
    }

    /**
     * Only updates the entity's fields; callers save the row. A serialization error becomes
     * IllegalStateException, so inside a transaction template the whole write rolls back.
     */
    private void write(AiInvoiceScan head, AiDtos.InvoiceDraft draft, String by) {
        try {
            head.setEditedJson(objectMapper.writeValueAsString(draft));
        } catch (IOException e) {
            throw new IllegalStateException("Документът не можа да се запише: " + e.getMessage(), e);
        }
        head.setEditedBy(by);
        head.setEditedAt(Instant.now());
    }

    /**
     * Null JSON and unparsable JSON both give null; split then keeps the head draft's totals
     * absent unless a page supplies them.
     */
    private AiDtos.InvoiceDraft readDraft(String json) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, AiDtos.InvoiceDraft.class);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stands in for a head with no reading: no supplier, EUR, no lines, zero lines' sum, and a
     * note that page 1 has to be entered by hand.
     */
    private static AiDtos.InvoiceDraft emptyDraft() {
        return new AiDtos.InvoiceDraft(null, null, null, null, null,
                AiDtos.MatchLevel.NONE, List.of(), null, null, null, "EUR", List.of(),
                null, null, null, java.math.BigDecimal.ZERO, null,
                "Страница 1 не беше прочетена - данните ѝ се въвеждат на ръка.", List.of());
    }

    /** Open for joining: recognized and not mid-approval, or failed but with a stored image. */
    static boolean open(AiInvoiceScan scan) {
        // A failed scan stays joinable only with a stored image, so the operator can still enter
        // its data by hand after the join.
        return (scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                    && !AiInvoiceService.unfinished(scan))
                || (scan.getStatus() == AiInvoiceScan.Status.FAILED
                    && scan.getImage() != null && scan.getImage().length > 0);
    }

    private static boolean inOrder(List<Integer> order) {
        for (int i = 0; i < order.size(); i++) {
            // Positions are compared to 1, 2, 3 and so on: [1, 3, 2] fails at the second position
            // and any null entry fails.
            if (order.get(i) == null || order.get(i) != i + 1) {
                return false;
            }
        }
        return true;
    }

    private static Integer add(Integer a, Integer b) {
        // Either side null gives the other; both null gives null, so an unknown count is not
        // turned into 0.
        return a == null ? b : b == null ? a : Integer.valueOf(a + b);
    }

    private static String first(String a, String b) {
        // Returns a when non-blank, else the trimmed b when non-blank, else a itself, which may be
        // null or blank: first(" ", null) gives " ".
        return a != null && !a.isBlank() ? a : (b == null || b.isBlank() ? a : b.trim());
    }

    private static PageContinuation.Verdict verdict(String text) {
        try {
            // A null or unknown name makes valueOf throw, which is caught here.
            return PageContinuation.Verdict.valueOf(text);
        } catch (RuntimeException e) {
            // Unknown value - the safest is "it does not support", not "it confirms".
            return PageContinuation.Verdict.UNKNOWN;
        }
    }

    // ---------- the proposal, JSON ----------

    /** Evidence of a page-link decision, stored as JSON on the link. */
    public record Evidence(String headLabel, String sentence, boolean auto, boolean tie,
                           List<AiDtos.PageCriterion> criteria) {
    }

    private String evidence(String headLabel, String sentence, boolean auto, boolean tie,
                            List<PageContinuation.Criterion> criteria) {
        try {
            // Verdicts are stored by enum name, which suggestion() returns as is and planJoin
            // reads back through verdict().
            return objectMapper.writeValueAsString(new Evidence(headLabel, sentence, auto, tie,
                    criteria == null ? List.of() : criteria.stream()
                            .map(c -> new AiDtos.PageCriterion(c.code(), c.verdict().name(), c.sentence()))
                            .toList()));
        } catch (IOException e) {
            // A serialization failure stores the link with null evidence instead of failing the
            // join or suggestion.
            return null;
        }
    }

    private static AiDtos.PageSuggestion suggestionOf(PageContinuation.Decision d, boolean auto) {
        // Converts a decision for the response; auto tells whether it was joined at once or only
        // suggested.
        return new AiDtos.PageSuggestion(d.headId(), d.headLabel(), d.pageId(), d.pageNo(), d.score(),
                auto, d.tie(),
                d.criteria().stream()
                        .map(c -> new AiDtos.PageCriterion(c.code(), c.verdict().name(), c.sentence()))
                        .toList(),
                d.sentence());
    }

    /**
     * Turns a stored SUGGESTED link into the response form; any other status gives null. Missing
     * or unparsable evidence falls back to a generic head label, no criteria and a generic
     * sentence; a missing page number becomes 2 and a missing score 0. auto is always false, since
     * automatic joins leave no SUGGESTED link.
     */
    static AiDtos.PageSuggestion suggestion(AiPageLink link, ObjectMapper mapper) {
        if (link == null || link.getStatus() != AiPageLink.Status.SUGGESTED) {
            return null;
        }
        Evidence evidence = null;
        try {
            evidence = link.getCriteriaJson() == null ? null
                    : mapper.readValue(link.getCriteriaJson(), Evidence.class);
        } catch (IOException ignored) {
        }
        return new AiDtos.PageSuggestion(link.getHeadScanId(),
                evidence == null ? "друг документ" : evidence.headLabel(),
                link.getPageScanId(),
                link.getPageNo() == null ? 2 : link.getPageNo(),
                link.getScore() == null ? 0 : link.getScore(),
                false,
                evidence != null && evidence.tie(),
                evidence == null || evidence.criteria() == null ? List.of() : evidence.criteria(),
                evidence == null
                        ? "Вероятно страница на друг документ."
                        : evidence.sentence());
    }
}
