package bg.market.purchase.service;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");
    private final PurchaseInvoiceService purchaseInvoiceService;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    @PersistenceContext
    private EntityManager entityManager;

    static UnfinishedApprovalException stillUnfinished(String what) {
        return new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0430 \u0442\u043e\u0437\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u0437\u0430\u043f\u043e\u0447\u043d\u0430 \u0438 \u043d\u0435 \u0435 \u0437\u0430\u0432\u044a\u0440\u0448\u0438\u043b\u043e - "
                + what
                + ", \u0434\u043e\u043a\u0430\u0442\u043e \u043d\u0435 \u0433\u043e \u0434\u043e\u0432\u044a\u0440\u0448\u0438\u0448 \u0441 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430) \u0438\u043b\u0438 \u043d\u0435 \u043e\u0442\u043a\u0430\u0436\u0435\u0448 \u043e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e (\u201e\u041e\u0442\u043a\u0430\u0436\u0438\u201c, \u043a\u043e\u0433\u0430\u0442\u043e \u043d\u0438\u0449\u043e \u043e\u0442 \u0441\u0442\u043e\u043a\u0430\u0442\u0430 \u043d\u0435 \u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0435\u043d\u043e).");
    }

    /** The delivery of an approval that started but did not finish, locked; null if there is none. */
    private PurchaseInvoice unfinishedApproval(AiInvoiceScan scan) {
        if (!unfinished(scan)) {
            return null;
        }
        return lockDelivery(scan.getPurchaseInvoiceId());
    }

    /** Locks the delivery row and reloads it, so that a cached copy is not acted upon. */
    private PurchaseInvoice lockDelivery(UUID invoiceId) {
        PurchaseInvoice invoice = purchaseInvoiceRepository.lockById(invoiceId).orElse(null);
        if (invoice != null && entityManager != null && entityManager.contains(invoice)) {
            entityManager.refresh(invoice);
        }
        return invoice;
    }

    /**
     * Detaches the scan from its unfinished approval, undoing the delivery where nothing of it
     * has been booked yet; refuses while the delivery is resolved, settling or partly booked.
     */
    private void letGo(AiInvoiceScan owner, Integer page) {
        PurchaseInvoice unfinished = unfinishedApproval(owner);
        String whose = page == null ? "\u0442\u043e\u0437\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442"
                : "\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 " + page
                + " \u043d\u0430 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430";
        if (unfinished != null) {
            if (unfinished.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
                throw new UnfinishedApprovalException("\u0414\u043e\u0441\u0442\u0430\u0432\u043a\u0430\u0442\u0430 \u043f\u043e "
                        + whose
                        + " \u0432\u0435\u0447\u0435 \u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0435\u043d\u0430 (\u043e\u0442 \u041e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u2192 \u0414\u043e\u0441\u0442\u0430\u0432\u043a\u0438) - \u043e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043e\u0442\u043a\u0430\u0436\u0435, \u043d\u0438\u0442\u043e \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044a\u0442 \u0434\u0430 \u0441\u0435 \u0438\u0437\u0442\u0440\u0438\u0435. \u041d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430), \u0437\u0430 \u0434\u0430 \u0441\u0435 \u043e\u0442\u0431\u0435\u043b\u0435\u0436\u0438 \u043a\u0430\u0442\u043e \u0432\u044a\u0432\u0435\u0434\u0435\u043d"
                        + (page == null ? "."
                        : " (\u043f\u044a\u0440\u0432\u043e \u0440\u0430\u0437\u0434\u0435\u043b\u0438 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\u0442\u0430 - \u2702)."));
            }
            refuseWhileSettling(owner);
            if (purchaseInvoiceService.lotsOf(unfinished).any()) {
                throw new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0430 "
                        + whose
                        + " \u0437\u0430\u043f\u043e\u0447\u043d\u0430 \u0438 \u0447\u0430\u0441\u0442 \u043e\u0442 \u0441\u0442\u043e\u043a\u0430\u0442\u0430 \u0432\u0435\u0447\u0435 \u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0435\u043d\u0430 \u0432 \u0441\u043a\u043b\u0430\u0434\u0430 - \u0437\u0430\u0442\u043e\u0432\u0430 \u043e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043e\u0442\u043a\u0430\u0436\u0435, \u043d\u0438\u0442\u043e \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044a\u0442 \u0434\u0430 \u0441\u0435 \u0438\u0437\u0442\u0440\u0438\u0435. "
                        + (page == null
                        ? "\u0414\u043e\u0432\u044a\u0440\u0448\u0438 \u0433\u043e \u0441 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430)"
                        : "\u0420\u0430\u0437\u0434\u0435\u043b\u0438 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\u0442\u0430 (\u2702) \u0438 \u044f \u0434\u043e\u0432\u044a\u0440\u0448\u0438 \u0441 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c")
                        + ": \u043d\u0438\u0449\u043e \u043d\u044f\u043c\u0430 \u0434\u0430 \u0441\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0438 \u0432\u0442\u043e\u0440\u0438 \u043f\u044a\u0442.");
            }
            abandon(unfinished);
        }
        owner.setPurchaseInvoiceId(null);
        owner.setApprovalStartedAt(null);
        owner.setApprovalStartedBy(null);
        owner.setApprovalFailedAt(null);
        owner.setApprovalFailure(null);
        owner.setApprovalFailedLineId(null);
        owner.setApprovalSettlesAt(null);
        owner.setApprovalBookingSince(null);
    }

    private ApprovalInFlight inFlight = new ApprovalInFlight();
    static final String REREAD_NOT_WRITTEN = "\u0427\u0435\u0442\u0435\u043d\u0435\u0442\u043e \u043d\u0430\u043d\u043e\u0432\u043e (\u043f\u043b\u0430\u0442\u0435\u043d\u043e, 1 \u0440\u0430\u0437\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0435) \u043d\u0435 \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e";
    private SalesServiceClient salesServiceClient;

    @Autowired(required = false)
    public void setInFlight(ApprovalInFlight inFlight) {
        this.inFlight = inFlight;
    }

    void setSettleAfterFailure(Duration settleAfterFailure) {
        inFlight.setSettle(settleAfterFailure);
    }

    ApprovalInFlight inFlight() {
        return inFlight;
    }

    /** Until when the warehouse may still be booking this scan's delivery; null if not at all. */
    private Instant holdOf(AiInvoiceScan owner) {
        return inFlight.until(owner.getId(), owner.getApprovalSettlesAt(), owner.getApprovalBookingSince());
    }

    /** Whole seconds left until {@code until}, rounded up; 0 once it has passed. */
    private static long secondsUntil(Instant until) {
        Instant now = Instant.now();
        return until != null && until.isAfter(now) ? Math.max(1L, Duration.between(now, until).getSeconds() + 1L) : 0L;
    }

    /** Seconds as text; above a minute, as minutes rounded up. */
    private static String inAWhile(long seconds) {
        return seconds > 60L ? (seconds + 59L) / 60L + " \u043c\u0438\u043d." : seconds + " \u0441\u0435\u043a.";
    }

    private void refuseWhileSettling(AiInvoiceScan owner) {
        Instant until = holdOf(owner);
        if (until != null) {
            throw new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u0441\u043f\u0440\u044f, \u0434\u043e\u043a\u0430\u0442\u043e \u0441\u043a\u043b\u0430\u0434\u044a\u0442 \u043e\u0449\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u0448\u0435 (\u0432\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0441 \u043d\u0435\u0433\u043e \u043f\u0440\u0435\u043a\u044a\u0441\u043d\u0430 \u0438\u043b\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0430\u0442\u0430 \u0441\u043f\u0440\u044f), \u0438 \u0442\u043e\u0439 \u043c\u043e\u0436\u0435 \u043e\u0449\u0435 \u0434\u0430 \u0434\u043e\u0432\u044a\u0440\u0448\u0438 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u043d\u0435\u0442\u043e - \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430\u0442\u0430 \u043d\u0435 \u0441\u0435 \u043f\u0443\u0441\u043a\u0430, \u0437\u0430 \u0434\u0430 \u043d\u0435 \u043e\u0441\u0442\u0430\u043d\u0435 \u0441\u0442\u043e\u043a\u0430 \u0431\u0435\u0437 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442. \u041e\u043f\u0438\u0442\u0430\u0439 \u043f\u0430\u043a \u0441\u043b\u0435\u0434 "
                    + inAWhile(secondsUntil(until))
                    + " \u0418\u043b\u0438 \u043d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430) - \u043d\u0438\u0449\u043e \u043d\u044f\u043c\u0430 \u0434\u0430 \u0441\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0438 \u0432\u0442\u043e\u0440\u0438 \u043f\u044a\u0442.");
        }
    }

    /** While the warehouse may still be booking, refuses any approval that differs from what was saved. */
    private static void refuseChangeWhileSettling(Instant holdUntil, boolean again, List<String> differs) {
        if (holdUntil != null && !differs.isEmpty()) {
            long seconds = secondsUntil(holdUntil);
            throw new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u0441\u043f\u0440\u044f, \u0434\u043e\u043a\u0430\u0442\u043e \u0441\u043a\u043b\u0430\u0434\u044a\u0442 \u043e\u0449\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u0448\u0435 (\u0432\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0441 \u043d\u0435\u0433\u043e \u043f\u0440\u0435\u043a\u044a\u0441\u043d\u0430 \u0438\u043b\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0430\u0442\u0430 \u0441\u043f\u0440\u044f), \u0438 \u0442\u043e\u0439 \u043c\u043e\u0436\u0435 \u043e\u0449\u0435 \u0434\u0430 \u0434\u043e\u0432\u044a\u0440\u0448\u0438 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0430 \u0440\u0435\u0434 \u043e\u0442 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430\u0442\u0430. \u0414\u043e\u043a\u0430\u0442\u043e \u0442\u043e\u0432\u0430 \u0432\u0440\u0435\u043c\u0435 \u043d\u0435 \u043c\u0438\u043d\u0435 (\u0434\u043e "
                    + DateTimeFormatter.ofPattern("HH:mm:ss").format(holdUntil.atZone(STORE_ZONE))
                    + "), \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044a\u0442 \u0441\u0435 \u0434\u043e\u0432\u044a\u0440\u0448\u0432\u0430 \u0441\u0430\u043c\u043e \u0442\u043e\u0447\u043d\u043e \u0442\u0430\u043a\u0430, \u043a\u0430\u043a\u0442\u043e \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d, \u0430 \u043e\u0434\u043e\u0431\u0440\u0435\u043d\u043e\u0442\u043e \u0441\u0435\u0433\u0430 \u0441\u0435 \u0440\u0430\u0437\u043b\u0438\u0447\u0430\u0432\u0430:\n \u2013 "
                    + String.join(";\n \u2013 ", differs)
                    + ".\n\u041d\u0438\u0449\u043e \u043d\u0435 \u0435 \u043f\u0440\u043e\u043c\u0435\u043d\u0435\u043d\u043e. "
                    + (again
                    ? "\u041f\u043e\u043f\u0440\u0430\u0432\u0435\u043d\u043e\u0442\u043e \u0432 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430 \u0441\u0435 \u0432\u0437\u0435\u043c\u0430, \u0449\u043e\u043c \u0442\u043e\u0432\u0430 \u0432\u0440\u0435\u043c\u0435 \u043c\u0438\u043d\u0435 - \u043d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c \u043f\u0430\u043a \u0441\u043b\u0435\u0434 "
                    + inAWhile(seconds) + "."
                    : "\u041d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430) \u0438\u043b\u0438 \u043e\u043f\u0438\u0442\u0430\u0439 \u0441 \u043f\u0440\u043e\u043c\u0435\u043d\u0438\u0442\u0435 \u0441\u043b\u0435\u0434 "
                    + inAWhile(seconds) + "."));
        }
    }

    /**
     * Deletes the delivery when nothing was withdrawn against it; otherwise strips it down to
     * the withdrawn amount and drops the document data.
     */
    private void abandon(PurchaseInvoice invoice) {
        if (purchaseInvoiceRepository.withdrawalsFor(invoice.getId()) == 0L) {
            purchaseInvoiceRepository.delete(invoice);
            return;
        }
        invoice.getLines().clear();
        invoice.setAmount(purchaseInvoiceRepository.withdrawnFor(invoice.getId()));
        if (invoice.getCreatedAt() != null) {
            invoice.setInvoiceDate(invoice.getCreatedAt().atZone(STORE_ZONE).toLocalDate());
        }
        invoice.setInvoiceNumber(null);
        invoice.setDeliveryDate(null);
        invoice.setDocumentFile(null);
        invoice.setDocumentType(null);
        String previousMethod = invoice.getPaymentMethod();
        invoice.setPaymentMethod(null);
        purchaseInvoiceRepository.save(invoice);
        purchaseInvoiceService.syncBankPayment(invoice, null, null, previousMethod);
    }

    /** The supplier's IBAN read from the scan's draft, or null when there is none. */
    private String readIban(AiInvoiceScan scan) {
        AiDtos.InvoiceDraft draft = draftOf(scan);
        return draft != null && draft.supplierDetails() != null ? blankToNull(draft.supplierDetails().iban()) : null;
    }
}
