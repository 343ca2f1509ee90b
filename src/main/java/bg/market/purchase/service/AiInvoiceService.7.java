package bg.market.purchase.service;

import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.domain.AiBarcodeSearch;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiBarcodeSearchRepository;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.AiPageLinkRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiInvoiceService {

    /** Time zone that bounds the calendar months of the usage report. */
    private static final java.time.ZoneId STORE_ZONE = java.time.ZoneId.of("Europe/Sofia");

    /** Scan statuses whose readings and tokens the usage report counts. */
    private static final List<bg.market.purchase.domain.AiInvoiceScan.Status> PAID = List.of(
            bg.market.purchase.domain.AiInvoiceScan.Status.RECOGNIZED,
            bg.market.purchase.domain.AiInvoiceScan.Status.APPROVED,
            bg.market.purchase.domain.AiInvoiceScan.Status.REJECTED);

    private final AiInvoiceScanRepository scanRepository;
    private final AiProperties properties;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final ObjectMapper objectMapper;
    private AiBarcodeSearchRepository searches;
    private AiPageLinkRepository pageLinks;

    /** The paper: the head itself plus every page of it. */
    record DocumentRows(
            bg.market.purchase.domain.AiInvoiceScan head,
            java.util.List<bg.market.purchase.domain.AiInvoiceScan> pages) {
        List<UUID> pageIds() {
            return pages.stream().map(bg.market.purchase.domain.AiInvoiceScan::getId).toList();
        }
    }

    /**
     * Rejects a whole paper: the head and every page of it are marked rejected and their stored
     * content is dropped, while the rows themselves stay for the usage report.
     */
    @Transactional
    public AiDtos.ScanResponse reject(UUID id, String reason, String by) {
        DocumentRows rows = lockDocument(id);
        var scan = rows.head();
        var pages = rows.pages();
        refuseFiled(scan, "разпознаването му не се изтрива оттук");
        if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException(
                    "Това разпознаване вече е въведено като фактура - не може да се изтрие.");
        }
        // A page of another document has to be split off first.
        if (scan.getContinuationOf() != null) {
            throw new IllegalStateException("Това е страница "
                    + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                    + "на документ - първо я раздели от документа („Раздели“), после я изтрий.");
        }
        // Release the reads that are still unfinished before the rows are rejected.
        if (unfinished(scan)) {
            letGo(scan, null);
        }
        for (var page : pages) {
            if (unfinished(page)) {
                letGo(page, page.getPageNo() == null ? 2 : page.getPageNo());
            }
        }
        // A failed page counts no readings; every page gets its own note.
        for (var page : pages) {
            if (page.getStatus() == bg.market.purchase.domain.AiInvoiceScan.Status.FAILED) {
                page.setReadings(0);
            }
            page.setNote(clip("Изтрито с документа, чиято страница " + page.getPageNo()
                    + " беше.", 500));
            forget(page, by);
            scanRepository.save(page);
        }
        dropSuggestions(scan.getId());
        String paper = paperOf(scan);
        scan.setNote(clip("Изтрито" + (paper.isBlank() ? "" : " (" + paper + ")")
                + (reason == null || reason.isBlank() ? "" : ": " + reason), 500));
        forget(scan, by);
        return toResponse(scanRepository.save(scan));
    }

    /**
     * Refuses an approval made against a different page count than the document has now.
     */
    private void refuseStaleApproval(AiInvoiceScan head, Integer pages) {
        if (pages == null) {
            return; // no page count was sent, nothing to compare
        }
        int now = pageCount(head);
        if (pages != now) {
            throw new StaleDraftException("Документът междувременно се промени - вече е от "
                    + now + (now == 1 ? " страница" : " страници") + ", а одобреното копие беше от "
                    + pages + (pages == 1 ? " страница" : " страници") + ". Нищо не е въведено; "
                    + "документът е показан наново, както е сега - провери редовете и одобри отново.");
        }
    }

    /**
     * Deletes the page-link suggestions in which this scan is the page or the head. Only links that
     * are still suggestions go; links in any other status stay.
     */
    private void dropSuggestions(UUID scanId) {
        if (pageLinks == null) {
            return; // no page-link repository available
        }
        for (var link : pageLinks.findByPageScanIdInOrHeadScanIdIn(List.of(scanId), List.of(scanId))) {
            if (link.getStatus() == bg.market.purchase.domain.AiPageLink.Status.SUGGESTED) {
                pageLinks.delete(link);
            }
        }
    }

    /**
     * What the operator can identify the paper by: the supplier's name and the invoice number.
     */
    private String paperOf(AiInvoiceScan scan) {
        AiDtos.InvoiceDraft draft = draftOf(scan);
        if (draft == null) {
            return "";
        }
        String firm = draft.matchedSupplierName() != null && !draft.matchedSupplierName().isBlank()
                ? draft.matchedSupplierName()
                : (draft.supplierName() == null ? "" : draft.supplierName());
        String number = draft.invoiceNumber() == null || draft.invoiceNumber().isBlank()
                ? "" : "№ " + draft.invoiceNumber().trim();
        return (firm.trim() + " " + number).trim();
    }

    private static Integer sum(Integer a, Integer b) {
        return a == null ? b : (b == null ? a : a + b);
    }

    /**
     * Readings, tokens and cost of one month (the current one when none is given), with one line
     * per scan and per barcode search and the months that can be picked.
     */
    @Transactional(readOnly = true)
    public AiDtos.UsageReport usage(String month) {
        YearMonth wanted = month == null || month.isBlank()
                ? YearMonth.now(STORE_ZONE) : YearMonth.parse(month.trim());
        Instant from = wanted.atDay(1).atStartOfDay(STORE_ZONE).toInstant();
        Instant to = wanted.plusMonths(1).atDay(1).atStartOfDay(STORE_ZONE).toInstant();
        List<AiDtos.UsageLine> lines = new ArrayList<>();
        Map<String, AiProperties.ModelPrice> tariff = new LinkedHashMap<>();
        long readings = 0;
        long deleted = 0;
        long in = 0;
        long out = 0;
        long cache = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (AiInvoiceScan scan : scanRepository
                .findByScannedAtGreaterThanEqualAndScannedAtLessThanAndStatusInOrderByScannedAtDesc(
                        from, to, PAID)) {
            String model = scan.getModel() == null || scan.getModel().isBlank() ? "?" : scan.getModel();
            AiProperties.ModelPrice price = properties.getPrices().forModel(model);
            tariff.putIfAbsent(model, price);
            int inTokens = scan.getInputTokens() == null ? 0 : scan.getInputTokens();
            int outTokens = scan.getOutputTokens() == null ? 0 : scan.getOutputTokens();
            int cacheTokens = scan.getCacheReadTokens() == null ? 0 : scan.getCacheReadTokens();
            BigDecimal cost = costOf(inTokens, outTokens, cacheTokens, price);
            String label = scan.getStatus() == AiInvoiceScan.Status.REJECTED
                    ? (scan.getNote() == null || scan.getNote().isBlank() ? "Изтрито" : scan.getNote())
                    : paperOf(scan);
            lines.add(new AiDtos.UsageLine(scan.getId(), scan.getScannedAt(), scan.getScannedBy(), scan.getStatus(),
                    label.isBlank() ? "-" : label, model, scan.getReadings(), inTokens, outTokens, cacheTokens,
                    cost));
            readings += scan.getReadings();
            if (scan.getStatus() == AiInvoiceScan.Status.REJECTED) {
                deleted += scan.getReadings();
            }
            in += inTokens;
            out += outTokens;
            cache += cacheTokens;
            total = total.add(cost);
        }
        // Barcode searches are billed too, each priced under the model that ran it.
        if (searches != null) {
            for (AiBarcodeSearch search : searches
                    .findBySearchedAtGreaterThanEqualAndSearchedAtLessThanAndErrorIsNullOrderBySearchedAtDesc(from, to)) {
                String model = search.getModel() == null || search.getModel().isBlank() ? "?" : search.getModel();
                AiProperties.ModelPrice price = properties.getPrices().forModel(model);
                tariff.putIfAbsent(model, price);
                int inTokens = search.getInputTokens() == null ? 0 : search.getInputTokens();
                int outTokens = search.getOutputTokens() == null ? 0 : search.getOutputTokens();
                int cacheTokens = search.getCacheReadTokens() == null ? 0 : search.getCacheReadTokens();
                BigDecimal cost = costOf(inTokens, outTokens, cacheTokens, price);
                lines.add(new AiDtos.UsageLine(search.getId(), search.getSearchedAt(), search.getSearchedBy(), null,
                        "Търсене на баркод: „"
                                + (search.getBrand() == null ? "" : search.getBrand() + " ") + search.getQuery()
                                + "“ - " + (search.getFound() == 0 ? "нищо" : search.getFound() + " намерени"),
                        model, 1, inTokens, outTokens, cacheTokens, cost));
                readings += 1;
                in += inTokens;
                out += outTokens;
                cache += cacheTokens;
                total = total.add(cost);
            }
            // newest first across scans and searches
            lines.sort(Comparator.comparing(AiDtos.UsageLine::scannedAt,
                    Comparator.nullsLast(Comparator.reverseOrder())));
        }
        // The selectable months run from now back to the first billed scan, at most 36 of them.
        List<String> months = new ArrayList<>();
        YearMonth first = scanRepository.firstScannedAt(PAID)
                .map(at -> YearMonth.from(at.atZone(STORE_ZONE))).orElse(wanted);
        YearMonth now = YearMonth.now(STORE_ZONE);
        for (YearMonth m = now; !m.isBefore(first) && months.size() < 36; m = m.minusMonths(1)) {
            months.add(m.toString());
        }
        if (!months.contains(wanted.toString())) {
            months.add(wanted.toString());
        }
        List<AiDtos.ModelPrice> prices = tariff.entrySet().stream()
                .map(e -> new AiDtos.ModelPrice(e.getKey(), e.getValue().getInput(),
                        e.getValue().getOutput(), e.getValue().getCacheRead()))
                .collect(Collectors.toList());
        return new AiDtos.UsageReport(wanted.toString(), months, readings, deleted, in, out, cache,
                total.setScale(4, RoundingMode.HALF_UP), prices, lines);
    }

    /**
     * One read's cost at one model's prices per million tokens — the single formula the whole
     * report shares.
     */
    static BigDecimal costOf(
            int inputTokens, int outputTokens, int cacheReadTokens, AiProperties.ModelPrice price) {
        BigDecimal million = BigDecimal.valueOf(1_000_000L);
        return BigDecimal.valueOf(inputTokens).multiply(BigDecimal.valueOf(price.getInput()))
                .add(BigDecimal.valueOf(outputTokens).multiply(BigDecimal.valueOf(price.getOutput())))
                .add(BigDecimal.valueOf(cacheReadTokens).multiply(BigDecimal.valueOf(price.getCacheRead())))
                .divide(million, 4, RoundingMode.HALF_UP);
    }

    /**
     * Marks the scan rejected and drops its image, drafts and document file; the row with its
     * readings and tokens stays.
     */
    private static void forget(AiInvoiceScan scan, String by) {
        scan.setStatus(AiInvoiceScan.Status.REJECTED);
        scan.setApprovedBy(by);
        scan.setApprovedAt(java.time.Instant.now());
        scan.setImage(null);
        scan.setResultJson(null);
        scan.setEditedJson(null);
        scan.setEditedBy(null);
        scan.setEditedAt(null);
        scan.setDocumentFile(null);
    }

    /**
     * Ties a pending supplier invoice that has no lines yet to the draft, taking its supplier when
     * the draft has none matched.
     */
    private AiDtos.InvoiceDraft attachTo(AiDtos.InvoiceDraft draft, java.util.UUID pendingInvoiceId) {
        if (pendingInvoiceId == null || draft == null) {
            return draft;
        }
        var waiting = purchaseInvoiceRepository.findById(pendingInvoiceId).orElse(null);
        if (waiting == null
                || waiting.getStatus() != bg.market.purchase.domain.PurchaseInvoiceStatus.PENDING
                || !waiting.getLines().isEmpty()) {
            return draft; // missing, no longer pending, or already has lines
        }
        java.util.List<String> warnings = new java.util.ArrayList<>(
                draft.warnings() == null ? java.util.List.of() : draft.warnings());
        String hint = "Прикачено към изведената сума " + waiting.getAmount()
                .setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                + " € за " + waiting.getSupplierName() + " - при одобрение ще се въведе в нея.";
        if (warnings.stream().noneMatch(w -> w.startsWith("Прикачено към"))) {
            warnings.add(hint);
        }
        java.util.UUID supplierId = draft.supplierId() != null ? draft.supplierId() : waiting.getSupplierId();
        String supplierName = draft.supplierId() != null ? draft.matchedSupplierName() : waiting.getSupplierName();
        return new AiDtos.InvoiceDraft(
                draft.supplierName(), draft.supplierEik(), draft.supplierVatNumber(), supplierId, supplierName,
                draft.supplierId() != null ? draft.supplierMatch() : AiDtos.MatchLevel.LIKELY,
                draft.supplierCandidates(),
                draft.invoiceNumber(), draft.invoiceDate(), draft.deliveryDate(), draft.currency(),
                draft.lines(), draft.totalExclVat(), draft.totalVat(), draft.totalInclVat(),
                draft.linesTotalInclVat(), draft.confidence(), draft.notes(), warnings,
                waiting.getId(), hint, draft.documentType(), draft.supplierDetails()).withPageSigns(draft);
    }

    /**
     * Attaches a recognized or failed scan to a pending invoice chosen by hand, or detaches it
     * when no invoice is given.
     */
    @Transactional
    public AiDtos.ScanResponse attach(java.util.UUID scanId, java.util.UUID pendingInvoiceId, String by) {
        var scan = lockScan(scanId);
        // Only the document itself (page 1) can be attached, not one of its pages.
        if (scan.getContinuationOf() != null) {
            throw new IllegalStateException(
                    "Това е страница на документ - прикачи самия документ (страница 1).");
        }
        refuseFiled(scan, "не се прикачва към изведена сума");
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED
                && scan.getStatus() != AiInvoiceScan.Status.FAILED) {
            throw new IllegalStateException("Това разпознаване вече е приключено - не може да се прикачва.");
        }
        if (unfinished(scan)) {
            throw stillUnfinished("не може да се прикачва към друга изведена сума");
        }
        AiDtos.InvoiceDraft draft = draftOf(scan);
        // A failed read has no draft; it can still be attached, starting from an empty draft.
        if (draft == null) {
            if (pendingInvoiceId == null) {
                throw new IllegalStateException("Разпознаването няма чернова, към която да се прикачи.");
            }
            draft = unreadDraft(scan);
        }
        // Drop earlier attach warnings and the old binding before binding anew.
        java.util.List<String> warnings = new java.util.ArrayList<>(
                draft.warnings() == null ? java.util.List.of() : draft.warnings());
        warnings.removeIf(w -> w.startsWith("Прикачено към")
                || w.startsWith("Съвпада с изведена сума")
                || w.startsWith("Прочетен като"));
        AiDtos.InvoiceDraft cleared = new AiDtos.InvoiceDraft(
                draft.supplierName(), draft.supplierEik(), draft.supplierVatNumber(), draft.supplierId(),
                draft.matchedSupplierName(), draft.supplierMatch(), draft.supplierCandidates(),
                draft.invoiceNumber(), draft.invoiceDate(), draft.deliveryDate(), draft.currency(),
                draft.lines(), draft.totalExclVat(), draft.totalVat(), draft.totalInclVat(),
                draft.linesTotalInclVat(), draft.confidence(), draft.notes(), warnings,
                null, null, draft.documentType(), draft.supplierDetails()).withPageSigns(draft);
        AiDtos.InvoiceDraft result = cleared;
        if (pendingInvoiceId != null) {
            result = attachByHand(cleared, pendingInvoiceId);
            if (result.pendingInvoiceId() == null) {
                throw new IllegalStateException("Тази изведена сума вече не чака документ.");
            }
        }
        // A failed scan gets the draft as its result and becomes recognized, with no readings counted.
        if (scan.getStatus() == bg.market.purchase.domain.AiInvoiceScan.Status.FAILED) {
            try {
                scan.setResultJson(objectMapper.writeValueAsString(result));
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Черновата не можа да се запише: " + e.getMessage(), e);
            }
            scan.setReadings(0);
            scan.setStatus(AiInvoiceScan.Status.RECOGNIZED);
            scanRepository.save(scan);
        }
        return saveDraft(scanId, result, null, by);
    }

}
