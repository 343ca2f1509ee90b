package bg.market.purchase.service;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.repository.AiInvoiceScanRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.RetryableException;
import jakarta.persistence.LockTimeoutException;
import jakarta.persistence.PessimisticLockException;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Service;

/**
 * AI scanning of supplier invoices into editable drafts and their approval into deliveries.
 */
@Service
public class AiInvoiceService {

    private final AiInvoiceScanRepository scanRepository;
    private final PurchaseInvoiceService purchaseInvoiceService;
    private final ObjectMapper objectMapper;

    /**
     * What opening an approval produced: the delivery and the page ids the draft was built from,
     * the lines booked so far, and the notices to carry into the approved draft.
     *
     * @param resolved whether the delivery was already resolved when the approval was opened
     * @param cardNotice a notice from the supplier card lookup, null when there is none
     * @param lookupDue whether a supplier card lookup is still due
     * @param cardName the supplier name from the card lookup, null when there is none
     */
    record Opened(
            UUID invoiceId,
            List<UUID> pageIds,
            Map<UUID, UUID> booked,
            boolean resolved,
            String notice,
            AiDtos.ApproveRequest request,
            String cardNotice,
            boolean lookupDue,
            String cardName) {
        /** An opening without any supplier card result. */
        Opened(
                UUID invoiceId,
                List<UUID> pageIds,
                Map<UUID, UUID> booked,
                boolean resolved,
                String notice,
                AiDtos.ApproveRequest request) {
            this(invoiceId, pageIds, booked, resolved, notice, request, null, false, null);
        }
    }

    /** Supplies how long an unanswered booking attempt is given to settle. */
    private ApprovalInFlight inFlight = new ApprovalInFlight();

    /** A document's head scan and its continuation pages. */
    record DocumentRows(AiInvoiceScan head, List<AiInvoiceScan> pages) {
        List<UUID> pageIds() {
            return pages.stream().map(AiInvoiceScan::getId).toList();
        }
    }

    /**
     * Completes an opened approval: re-locks the document, checks that it is unchanged since the
     * approval was opened, books the delivery (or adopts it when it is already resolved) and marks
     * the head and every page approved. Throws StaleDraftException when the document or its
     * delivery changed in the meantime.
     */
    AiDtos.ScanResponse finishApproval(UUID id, Opened opened, String approvedBy) {
        AiDtos.ApproveRequest request = opened.request();
        DocumentRows rows = lockDocument(id);
        AiInvoiceScan scan = rows.head();
        List<AiInvoiceScan> pages = rows.pages();
        if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException("Това разпознаване вече е одобрено и въведено като фактура.");
        }
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new StaleDraftException(
                    "Докато се одобряваше, документът беше "
                            + (scan.getStatus() == AiInvoiceScan.Status.REJECTED ? "изтрит" : "променен")
                            + " на друго място. Нищо не е заприходено; документът е показан наново, както е сега.");
        }
        // Only the head of the document, still tied to the opened delivery, may be finished.
        if (scan.getContinuationOf() != null || !opened.invoiceId().equals(scan.getPurchaseInvoiceId())) {
            throw new StaleDraftException(
                    "Докато се одобряваше, документът беше "
                            + (scan.getStatus() == AiInvoiceScan.Status.REJECTED ? "изтрит" : "променен")
                            + " на друго място. Нищо не е заприходено; документът е показан наново, както е сега.");
        }
        // The pages must be exactly the ones the approval was opened with.
        if (!new HashSet<>(rows.pageIds()).equals(new HashSet<>(opened.pageIds()))) {
            throw new StaleDraftException("Докато се одобряваше, страниците на документа се промениха - вече е от "
                    + (pages.size() + 1) + (pages.isEmpty() ? " страница" : " страници")
                    + ". Нищо не е заприходено; документът е показан наново, както е сега - провери редовете и одобри отново.");
        }
        PurchaseInvoice invoice = lockDelivery(opened.invoiceId());
        if (invoice == null) {
            throw new StaleDraftException("Доставката, която одобряването записа, вече я няма. Нищо не е заприходено; документът е показан наново - одобри го отново.");
        }
        // A delivery resolved elsewhere meanwhile is taken as it is instead of being booked again.
        String notice = opened.notice();
        PurchaseInvoiceResponse completed;
        if (invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
            completed = purchaseInvoiceService.toResponse(invoice);
            if (notice == null && !opened.resolved()) {
                notice = "Доставката беше заприходена от Операции → Доставки, докато документът се одобряваше - "
                        + "отбелязан е като въведен с нея, както е там.";
            }
        } else {
            completed = purchaseInvoiceService.completeProcessing(opened.invoiceId(), approvedBy, opened.booked());
        }
        scan.setStatus(AiInvoiceScan.Status.APPROVED);
        scan.setApprovedBy(approvedBy);
        scan.setApprovedAt(Instant.now());
        scan.setPurchaseInvoiceId(completed.id());
        // Clear any marker left by an earlier failed attempt.
        scan.setApprovalFailedAt(null);
        scan.setApprovalFailure(null);
        scan.setApprovalFailedLineId(null);
        scan.setApprovalSettlesAt(null);
        scan.setApprovalBookingSince(null);
        scan.setNote(clip(request.note(), 500));
        for (AiInvoiceScan page : pages) {
            // A page that failed to read is not counted as a reading.
            if (page.getStatus() == AiInvoiceScan.Status.FAILED) {
                page.setReadings(0);
            }
            page.setStatus(AiInvoiceScan.Status.APPROVED);
            page.setApprovedBy(approvedBy);
            page.setApprovedAt(Instant.now());
            page.setPurchaseInvoiceId(completed.id());
            scanRepository.save(page);
        }
        dropSuggestions(scan.getId());
        try {
            // Store the approved draft and carry the notices into the drafts' warnings.
            AiDtos.InvoiceDraft before = scan.getResultJson() == null ? null
                    : objectMapper.readValue(scan.getResultJson(), AiDtos.InvoiceDraft.class);
            List<String> said = new ArrayList<>();
            if (notice != null) {
                said.add(notice);
            }
            if (opened.cardNotice() != null) {
                said.add(opened.cardNotice());
            }
            if (before != null) {
                scan.setResultJson(objectMapper.writeValueAsString(approvedDraft(before, request, completed, said)));
            }
            if (!said.isEmpty() && scan.getEditedJson() != null) {
                AiDtos.InvoiceDraft edited = objectMapper.readValue(scan.getEditedJson(), AiDtos.InvoiceDraft.class);
                List<String> warnings = new ArrayList<>(edited.warnings() == null ? List.of() : edited.warnings());
                warnings.addAll(0, said);
                scan.setEditedJson(objectMapper.writeValueAsString(edited.withWarnings(warnings)));
            }
        } catch (IOException ignored) {
            // Drafts that cannot be read or written are left as they are.
        }
        return toResponse(scanRepository.save(scan));
    }

    /**
     * Turns a lock conflict that struck during booking into an UnfinishedApprovalException; any
     * other failure is returned unchanged.
     */
    private static RuntimeException stoppedInTheMiddle(RuntimeException failure) {
        return lockConflict(failure)
                ? new UnfinishedApprovalException(
                        "Документът се променяше в същия момент и на друго място, докато стоката му се заприхождаваше - одобряването спря по средата. "
                                + "Каквото от стоката вече е заприходено, остава в склада и не се заприхождава втори път. "
                                + "Документът е показан наново - довърши го с „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата).",
                        failure,
                        true)
                : failure;
    }

    /**
     * True when the cause chain holds a lock or concurrency failure. A cause that refers to itself
     * ends the walk.
     */
    static boolean lockConflict(Throwable failure) {
        for (Throwable t = failure; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            if (t instanceof ConcurrencyFailureException
                    || t instanceof PessimisticLockException
                    || t instanceof LockTimeoutException
                    || t instanceof LockAcquisitionException
                    || t instanceof org.hibernate.PessimisticLockException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a failed approval attempt on the head scan while it is still the recognized draft of
     * that delivery. Returns false when the record could not be written.
     */
    private boolean noteFailure(UUID id, UUID invoiceId, RuntimeException failure) {
        try {
            inTransaction(
                    () -> {
                        AiInvoiceScan scan = lockScan(id);
                        if (scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                                && invoiceId.equals(scan.getPurchaseInvoiceId())) {
                            Instant now = Instant.now();
                            scan.setApprovalFailedAt(now);
                            scan.setApprovalFailure(clip(failureText(failure), 1000));
                            LineBookingException line = lineOf(failure);
                            scan.setApprovalFailedLineId(line == null ? null : line.lineId());
                            if (unanswered(failure)) {
                                // The booking may still have gone through; keep the latest settle time.
                                Instant settles = now.plus(inFlight.settle());
                                if (scan.getApprovalSettlesAt() == null
                                        || settles.isAfter(scan.getApprovalSettlesAt())) {
                                    scan.setApprovalSettlesAt(settles);
                                }
                            }
                            scan.setApprovalBookingSince(null);
                            scanRepository.save(scan);
                        }
                        return null;
                    });
            return true;
        } catch (RuntimeException unwritten) {
            // The caller only learns that the failure was not recorded.
            return false;
        }
    }

    /** The first LineBookingException in the cause chain, or null when there is none. */
    static LineBookingException lineOf(Throwable failure) {
        for (Throwable t = failure; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            if (t instanceof LineBookingException line) {
                return line;
            }
        }
        return null;
    }

    /**
     * True when a retryable transport failure or an IO error appears in the cause chain before any
     * Feign exception that carries an HTTP status.
     */
    static boolean unanswered(Throwable failure) {
        for (Throwable t = failure; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            if (t instanceof RetryableException || t instanceof IOException) {
                return true;
            }
            if (t instanceof FeignException fe && fe.status() > 0) {
                return false;
            }
        }
        return false;
    }

    /** A lock conflict reads as one; anything else keeps its message or, without one, its class name. */
    static String failureText(Throwable failure) {
        return lockConflict(failure)
                ? "документът се променяше в същия момент и на друго място"
                : (failure.getMessage() != null && !failure.getMessage().isBlank()
                        ? failure.getMessage().trim()
                        : failure.getClass().getSimpleName());
    }

    /**
     * The message for an approval that differs from what was already booked when part of the
     * stock is in the warehouse, listing the differences.
     */
    static String bookedDiffers(List<String> differs) {
        return "Одобряването на този документ започна и част от стоката вече е заприходена в склада - "
                + "затова стоката му се довършва само точно така, както е в склада и в доставката (номерът и датите "
                + "могат да се поправят). Одобреното сега се различава:\n – "
                + String.join(";\n – ", differs)
                + ".\nНищо не е променено. Натисни „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата) - документът се довършва така и нищо не се заприхожда втори път. "
                + "Незаприходен ред с грешка може да се поправи или махне в Операции → Доставки преди това; грешка в заприходеното се поправя с инвентаризация след това.";
    }

}
