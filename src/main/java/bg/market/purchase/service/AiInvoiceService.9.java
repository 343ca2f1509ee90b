package bg.market.purchase.service;
import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private final AiInvoiceScanRepository scanRepository;
    private final PartnerServiceClient partnerServiceClient;
    private SalesServiceClient salesServiceClient;

    private record SupplierMatch(UUID id, String name, AiDtos.MatchLevel level,
                                 List<AiDtos.Candidate> candidates) {
    }

    /**
     * The lines after their prices were reconciled against the paper's total.
     *
     * @param note the warning to show the operator, or {@code null} when there is none.
     */
    record PriceBasis(List<AiDtos.DraftLine> lines, String note) {
    }

    /**
     * Throws when the scan's articles can no longer be checked again.
     */
    private void refuseRematch(AiInvoiceScan scan) {
        refuseFiled(scan, "няма артикули за проверка");
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new IllegalStateException(
                    "Това разпознаване вече е приключено - няма какво да се проверява.");
        }
        if (scan.getContinuationOf() != null) {
            // A continuation page is checked as part of its whole document.
            throw new StaleDraftException(
                    "Тази снимка вече е страница " + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                            + "на друг документ - артикулите се проверяват в целия документ, който се отваря наново.");
        }
        if (unfinished(scan)) {
            throw stillUnfinished("артикулите му не се проверяват наново");
        }
        if (draftOf(scan) == null) {
            throw new IllegalStateException("Това разпознаване няма проект, който да се провери.");
        }
    }

    /**
     * Runs the matching again over an existing draft against the current suppliers and articles.
     * The chosen supplier, the invoice number and dates, and lines already matched exactly are kept.
     */
    private AiDtos.InvoiceDraft rematched(AiDtos.InvoiceDraft before) {
        List<RecognizedInvoice.RecognizedLine> lines = new ArrayList<>();
        for (AiDtos.DraftLine line : before.lines() == null ? List.<AiDtos.DraftLine>of() : before.lines()) {
            lines.add(new RecognizedInvoice.RecognizedLine(
                    line.name(), line.barcode(),
                    line.quantity() == null ? null : line.quantity().toPlainString(), line.unit(),
                    line.unitPriceExclVat() == null ? null : line.unitPriceExclVat().toPlainString(),
                    line.vatPercent() == null ? null : line.vatPercent().toPlainString(),
                    line.lineTotalInclVat() == null ? null : line.lineTotalInclVat().toPlainString(),
                    line.batchNumber(), line.expiryDate() == null ? null : line.expiryDate().toString(),
                    line.place() == null ? null : line.place().text(), line.lineNo()));
        }
        AiDtos.InvoiceDraft again = match(new RecognizedInvoice(
                before.supplierName(), before.supplierEik(), before.supplierVatNumber(),
                before.invoiceNumber(),
                before.invoiceDate() == null ? null : before.invoiceDate().toString(),
                before.deliveryDate() == null ? null : before.deliveryDate().toString(),
                before.currency(), lines,
                before.totalExclVat() == null ? null : before.totalExclVat().toPlainString(),
                before.totalVat() == null ? null : before.totalVat().toPlainString(),
                before.totalInclVat() == null ? null : before.totalInclVat().toPlainString(),
                before.notes(), before.confidence()), before.supplierId());
        // A line that was already matched exactly keeps its article and everything else,
        // taking only the prices of the fresh match.
        List<AiDtos.DraftLine> mergedLines = new ArrayList<>();
        for (int i = 0; i < again.lines().size(); i++) {
            AiDtos.DraftLine earlier = before.lines() != null && i < before.lines().size()
                    ? before.lines().get(i) : null;
            AiDtos.DraftLine fresh = again.lines().get(i);
            if (earlier != null && earlier.articleId() != null
                    && earlier.match() == AiDtos.MatchLevel.EXACT) {
                mergedLines.add(new AiDtos.DraftLine(earlier.index(), earlier.name(), earlier.barcode(),
                        earlier.quantity(), earlier.unit(),
                        fresh.unitPriceExclVat(), earlier.vatPercent(), fresh.lineTotalInclVat(),
                        earlier.articleId(), earlier.articleName(), earlier.match(),
                        earlier.registeredPurchasePrice(), earlier.articleVatPercent(),
                        earlier.candidates(), earlier.warnings(),
                        earlier.batchNumber(), earlier.expiryDate(), earlier.place(),
                        earlier.page(), earlier.lineNo()));
            } else {
                mergedLines.add(earlier == null ? fresh : fresh.numbered(earlier.page(), fresh.lineNo()));
            }
        }
        return new AiDtos.InvoiceDraft(
                again.supplierName(), again.supplierEik(), again.supplierVatNumber(),
                before.supplierId() != null ? before.supplierId() : again.supplierId(),
                before.supplierId() != null ? before.matchedSupplierName() : again.matchedSupplierName(),
                before.supplierId() != null ? before.supplierMatch() : again.supplierMatch(),
                again.supplierCandidates(),
                before.invoiceNumber(), before.invoiceDate(), before.deliveryDate(), again.currency(),
                mergedLines,
                again.totalExclVat(), again.totalVat(), again.totalInclVat(), again.linesTotalInclVat(),
                again.confidence(), again.notes(), withVerdictsOf(before, again.warnings()),
                again.pendingInvoiceId(), again.pendingInvoiceHint(), again.documentType(),
                again.supplierDetails()).withPageSigns(before);
    }

    /**
     * The scan's status, page links and draft JSON at one moment.
     */
    record Snapshot(AiInvoiceScan.Status status, UUID continuationOf, Integer pageNo,
                    String editedJson, String resultJson) {
        static Snapshot of(AiInvoiceScan scan) {
            return new Snapshot(scan.getStatus(), scan.getContinuationOf(), scan.getPageNo(),
                    scan.getEditedJson(), scan.getResultJson());
        }
    }

    /**
     * Matches the read's supplier and lines without a supplier picked by the operator.
     *
     * @see #match(RecognizedInvoice, UUID)
     */
    AiDtos.InvoiceDraft match(RecognizedInvoice read) {
        return match(read, null);
    }

    /**
     * @param preferredSupplierId the supplier chosen by the operator; when set it is taken as the
     *                            exact supplier match.
     */
    AiDtos.InvoiceDraft match(RecognizedInvoice read, UUID preferredSupplierId) {
        List<String> warnings = new ArrayList<>();
        if (read == null) {
            return new AiDtos.InvoiceDraft(null, null, null, null, null, AiDtos.MatchLevel.NONE,
                    List.of(), null, null, null, null, List.of(), null, null, null, BigDecimal.ZERO,
                    "low", "Моделът не върна нищо.", List.of("Нищо не беше прочетено."));
        }

        List<PartnerServiceClient.PartnerView> suppliers;
        try {
            suppliers = partnerServiceClient.suppliers();
        } catch (RuntimeException unavailable) {
            // Without the supplier list the lines are still matched; the operator picks the supplier.
            suppliers = List.of();
            warnings.add("Доставчиците не можаха да се заредят - избери доставчика на ръка.");
        }

        SupplierMatch supplier = matchSupplier(read, suppliers);
        // No exact supplier: fall back to weighing the evidence
        if (supplier.level() != AiDtos.MatchLevel.EXACT && preferredSupplierId == null) {
            SupplierMatch weighed = weighSupplierEvidence(read, suppliers, money(read.totalInclVat()));
            if (weighed != null) {
                supplier = weighed;
            }
        }
        if (preferredSupplierId != null) {
            supplier = suppliers.stream().filter(s -> preferredSupplierId.equals(s.id())).findFirst()
                    .map(s -> new SupplierMatch(s.id(), s.name(), AiDtos.MatchLevel.EXACT,
                            List.of(new AiDtos.Candidate(s.id(), s.name(), "избран от оператора", 1.0))))
                    .orElse(new SupplierMatch(preferredSupplierId, supplier.name(), AiDtos.MatchLevel.EXACT,
                            supplier.candidates()));
        }
        if (supplier.level() == AiDtos.MatchLevel.NONE && blank(read.supplierName()) && blank(read.supplierEik())) {
            warnings.add("Доставчикът не се чете от снимката - избери го на ръка.");
        } else if (supplier.level() == AiDtos.MatchLevel.NONE) {
            warnings.add("Доставчик „" + read.supplierName()
                    + "“ няма сред партньорите - добави го в Операции → Доставчици или избери друг.");
        } else if (supplier.level() == AiDtos.MatchLevel.SUGGESTED) {
            warnings.add("Доставчикът е предположен по име - провери го.");
        }

        List<AiDtos.DraftLine> lines = new ArrayList<>();
        int index = 0;
        for (RecognizedInvoice.RecognizedLine line : read.lines() == null ? List.<RecognizedInvoice.RecognizedLine>of() : read.lines()) {
            lines.add(matchLine(index++, line, supplier.id()));
        }

        // The line prices reconciled against the paper's own total.
        PriceBasis basis = reconcilePriceBasis(lines, money(read.totalInclVat()));
        lines = basis.lines();
        if (basis.note() != null) {
            warnings.add(basis.note());
        }

        BigDecimal linesTotal = linesTotal(lines);
        if (lines.isEmpty()) {
            warnings.add("Не са прочетени редове със стоки.");
        }
        long unmatched = lines.stream().filter(l -> l.match() == AiDtos.MatchLevel.NONE).count();
        if (unmatched > 0) {
            warnings.add(unmatched + " реда нямат съответстващ артикул - избери артикул или добави нов, преди да одобриш.");
        }
        // Tolerance is inclusive
        BigDecimal totalIncl = money(read.totalInclVat());
        if (totalIncl != null && linesTotal.signum() > 0
                && totalIncl.subtract(linesTotal).abs().compareTo(new BigDecimal("0.05")) > 0) {
            warnings.add("Сборът на редовете (" + linesTotal.toPlainString()
                    + ") не съвпада с общата сума по документа (" + totalIncl.toPlainString()
                    + ") - провери количествата и цените.");
        }
        if ("low".equalsIgnoreCase(read.confidence())) {
            warnings.add("Моделът не е сигурен в прочетеното - провери всичко ред по ред.");
        }
        // Leva are only flagged; any conversion is left to the operator.
        if (read.currency() != null && read.currency().equalsIgnoreCase("BGN")) {
            warnings.add("Документът е в лева - цените тук се водят в евро; провери дали трябва да се преизчислят.");
        }
        PurchaseInvoice waiting = waitingFor(supplier.id(),
                totalIncl != null ? totalIncl : linesTotal, date(read.invoiceDate()));
        String waitingHint = null;
        if (waiting != null) {
            waitingHint = waitingHint(waiting);
            warnings.add(waitingHint);
        }

        return new AiDtos.InvoiceDraft(
                nz(read.supplierName()), nz(read.supplierEik()), nz(read.supplierVatNumber()),
                supplier.id(), supplier.name(), supplier.level(), supplier.candidates(),
                nz(read.invoiceNumber()), date(read.invoiceDate()), date(read.deliveryDate()),
                nz(read.currency()), lines, money(read.totalExclVat()), money(read.totalVat()),
                totalIncl, linesTotal.setScale(2, RoundingMode.HALF_UP),
                nz(read.confidence()), nz(read.notes()), warnings,
                waiting == null ? null : waiting.getId(), waitingHint, documentType(read),
                read.supplierDetails(),
                read.pageNumber() != null && read.pageNumber() > 0 ? read.pageNumber() : null,
                read.pageCount() != null && read.pageCount() > 0 ? read.pageCount() : null,
                money(read.carriedOver()), read.documentEnds(), PestControlProtocols.protocolOf(read));
    }

    @Autowired(required = false)
    public void setSalesServiceClient(SalesServiceClient salesServiceClient) {
        this.salesServiceClient = salesServiceClient;
    }

    /**
     * Files a pest control protocol into its journal and marks the scan as filed. Best effort: when
     * filing fails, the returned draft carries the reason.
     */
    AiDtos.InvoiceDraft fileInJournal(AiInvoiceScan scan, AiDtos.InvoiceDraft draft, String by) {
        AiDtos.PestControlProtocol protocol = draft.pestControl();
        if (protocol == null) {
            return draft;
        }
        String key = PestControlProtocols.key(protocol);
        // An earlier filing of the same protocol marks this scan as a duplicate of it.
        AiInvoiceScan first = filedBefore(scan, protocol, key);
        if (first != null) {
            markFiled(scan, first.getJournalId(), first.getJournalEntryId(), key, true, by,
                    PestControlProtocols.duplicateNote(protocol, first.getScannedAt(),
                            first.getScannedBy(), null));
            return draft;
        }

        if (salesServiceClient == null) {
            return PestControlProtocols.notFiled(draft, "връзката с дневниците не е настроена на този сървър");
        }
        SalesServiceClient.PestControlFilingView filed;
        try {
            filed = salesServiceClient.filePestControlProtocol(
                    PestControlProtocols.filingRequest(scan.getId(), protocol,
                            scan.getImage(), scan.getImageMediaType(),
                            scan.getScannedAt(), by));
        } catch (RuntimeException refused) {
            return PestControlProtocols.notFiled(draft, PestControlProtocols.reasonOf(refused));
        }
        if (filed == null || filed.entryId() == null) {
            return PestControlProtocols.notFiled(draft, "услугата на дневниците не върна запис");
        }

        LocalDate entryDate = PestControlProtocols.date(filed.entryDate());
        boolean already = Boolean.TRUE.equals(filed.alreadyFiled());
        markFiled(scan, filed.journalId(), filed.entryId(), key, already, by,
                already
                        ? PestControlProtocols.duplicateNote(protocol, null, null, entryDate)
                        : PestControlProtocols.note(protocol, filed.journalName(), entryDate, filed.owed()));
        return draft;
    }

    // Records a filing in the journal on the scan.
    private static void markFiled(AiInvoiceScan scan, UUID journalId, UUID entryId, String key,
                                  boolean duplicate, String by, String note) {
        scan.setStatus(AiInvoiceScan.Status.APPROVED);
        scan.setFiledAs("PEST_CONTROL");
        scan.setJournalId(journalId);
        scan.setJournalEntryId(entryId);
        scan.setFiledKey(key);
        scan.setFiledDuplicate(duplicate);
        scan.setApprovedBy(by);
        scan.setApprovedAt(Instant.now());
        scan.setPurchaseInvoiceId(null);
        scan.setNote(clip(note, 500));
    }

    /**
     * Another scan already filed under the same key for the same firm; an original filing is
     * preferred over one that was itself a duplicate.
     */
    private AiInvoiceScan filedBefore(AiInvoiceScan scan, AiDtos.PestControlProtocol protocol, String key) {
        if (key == null) {
            return null;
        }
        List<AiInvoiceScan> same = scanRepository.findByFiledKeyAndFiledAsIsNotNullOrderByScannedAtAsc(key);
        if (same == null || same.isEmpty()) {
            return null;
        }
        AiInvoiceScan copy = null;
        for (AiInvoiceScan earlier : same) {
            if (earlier.getId() == null || earlier.getId().equals(scan.getId())) {
                continue;
            }
            AiDtos.InvoiceDraft read = draftOf(earlier);
            if (!PestControlProtocols.sameFirm(protocol, read == null ? null : read.pestControl())) {
                continue;
            }
            if (!earlier.isFiledDuplicate()) {
                // an original filing wins
                return earlier;
            }
            copy = copy == null ? earlier : copy;
        }
        return copy;
    }

}
