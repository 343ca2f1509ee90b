package bg.market.purchase.service;
import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiInvoiceService {

    /** В регистъра на чакащите. */
    private static final List<AiInvoiceScan.Status> WAITING = List.of(AiInvoiceScan.Status.RECOGNIZED,
            AiInvoiceScan.Status.FAILED);
    /** За историята. */
    private static final List<AiInvoiceScan.Status> KEPT = List.of(AiInvoiceScan.Status.RECOGNIZED,
            AiInvoiceScan.Status.APPROVED, AiInvoiceScan.Status.FAILED);

    private final AiInvoiceScanRepository scanRepository;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;

    /** Одобрявания, които в момента записват. */
    private ApprovalInFlight inFlight = new ApprovalInFlight();

    /** Регистърът на чакащите. */
    @Transactional(readOnly = true)
    public List<AiDtos.ScanResponse> pending() {
        List<AiInvoiceScan> waiting = new ArrayList<>(scanRepository
                .findByStatusInOrderByScannedAtDesc(WAITING).stream()
                // Неуспешно разпознаване без снимка не се показва.
                .filter(scan -> scan.getStatus() != AiInvoiceScan.Status.FAILED
                        || (scan.getImage() != null && scan.getImage().length > 0))
                // Следваща страница се показва под своя head - никога не е на първо място
                // от само себе си.
                .filter(scan -> scan.getContinuationOf() == null)
                .toList());

        // Заведените през последните 7 дни също се показват.
        List<AiInvoiceScan> filed = scanRepository
                .findByFiledAsIsNotNullAndApprovedAtGreaterThanEqualOrderByScannedAtDesc(
                        Instant.now().minus(Duration.ofDays(7)));
        if (filed != null && !filed.isEmpty()) {
            waiting.addAll(filed);
            waiting.sort(Comparator.comparing(AiInvoiceScan::getScannedAt,
                    Comparator.nullsLast(Comparator.reverseOrder())));
        }

        return toResponses(waiting);
    }

    /** Последните 100 разпознавания. */
    @Transactional(readOnly = true)
    public List<AiDtos.ScanResponse> history() {
        return toResponses(scanRepository.findTop100ByStatusInOrderByScannedAtDesc(KEPT));
    }

    @Transactional(readOnly = true)
    public AiDtos.ScanResponse get(UUID id) {
        AiInvoiceScan scan = findScan(id);
        AiDtos.ScanResponse response = toResponse(scan);
        return unfinished(scan)
                ? response.withUnfinished(unfinishedState(scan, true, joinedOf(scan, null)))
                : response;
    }

    @Transactional(readOnly = true)
    public AiInvoiceScan imageOf(UUID id) {
        AiInvoiceScan scan = findScan(id);
        if (scan.getImage() == null) {
            throw new NoSuchElementException(
                    "Снимката на това разпознаване не е запазена.");
        }
        return scan;
    }

    /**
     * Одобрява разпознаването и го въвежда като доставка.
     */
    public AiDtos.ScanResponse approve(UUID id, AiDtos.ApproveRequest request, String approvedBy) {
        return approve(id, request, List.of(), approvedBy);
    }

    /**
     * Записът става в отделна транзакция; докато тече, одобряването е отбелязано като текущо.
     */
    private AiDtos.ScanResponse approve(UUID id, AiDtos.ApproveRequest request, List<UUID> withoutLines,
                                        String approvedBy) {
        Opened opened = inTransaction(() -> openApproval(id, request, withoutLines, approvedBy));
        inFlight.begin(id);
        boolean written = false;
        AiDtos.ScanResponse entered;
        try {
            entered = inTransaction(() -> finishApproval(id, opened, approvedBy));
            written = true;
        } catch (RuntimeException e) {
            written = noteFailure(id, opened.invoiceId(), e);
            throw stoppedInTheMiddle(e);
        } finally {
            inFlight.end(id, written);
        }
        return completeFromRegisters(id, opened, entered);
    }

    /**
     * Одобрява отново без нова заявка; редовете от withoutLines се пропускат.
     */
    public AiDtos.ScanResponse approveAgain(UUID id, String approvedBy) {
        return approveAgain(id, List.of(), approvedBy);
    }

    public AiDtos.ScanResponse approveAgain(UUID id, List<UUID> withoutLines, String approvedBy) {
        return approve(id, null, withoutLines == null ? List.of() : withoutLines, approvedBy);
    }

    /**
     * Строи заявката за одобряване наново от вече записаната доставка и партидите в склада.
     */
    private AiDtos.ApproveRequest requestFrom(AiInvoiceScan scan, PurchaseInvoice invoice,
                                              Map<UUID, InventoryServiceClient.LotView> asBooked,
                                              boolean keepBatches) {
        AiDtos.InvoiceDraft draft = draftOf(scan);

        String written = invoice.getInvoiceNumber() == null ? "" : invoice.getInvoiceNumber().trim();
        // Редакция на черновата след започване на одобряването има предимство пред записаното.
        boolean corrected = draft != null
                && scan.getEditedAt() != null
                && scan.getApprovalStartedAt() != null
                && scan.getEditedAt().isAfter(scan.getApprovalStartedAt());
        String number = corrected && draft.invoiceNumber() != null && !draft.invoiceNumber().isBlank()
                ? draft.invoiceNumber().trim() : written;
        LocalDate invoiceDate = corrected && draft.invoiceDate() != null
                ? draft.invoiceDate() : invoice.getInvoiceDate();
        LocalDate deliveryDate = corrected && draft.deliveryDate() != null
                ? draft.deliveryDate() : invoice.getDeliveryDate();
        if (number.isBlank()) {
            throw new IllegalStateException(
                    "Доставката, която одобряването записа, няма номер - въведи го в Операции → "
                    + "Доставки и натисни „Одобри отново“ (на каса с по-стара версия - „Одобри“, "
                    + "без да променяш черновата), или откажи одобряването (когато нищо от стоката "
                    + "не е заприходено) и одобри документа наново.");
        }

        // Редовете от черновата дават страница и номер на реда.
        List<AiDtos.DraftLine> onPaper = new ArrayList<>(
                draft != null && draft.lines() != null ? draft.lines() : List.of());

        List<AiDtos.ApproveLine> lines = new ArrayList<>();
        for (PurchaseInvoiceLine l :
                PurchaseInvoiceService.ordered(invoice.getLines())) {
            // Когато редът е заприходен, стойностите от склада имат предимство.
            InventoryServiceClient.LotView lot = asBooked.get(l.getId());
            UUID article = lot != null ? lot.articleId() : l.getArticleId();
            BigDecimal quantity = lot != null && lot.receivedQuantity() != null
                    ? lot.receivedQuantity() : l.getQuantity();
            BigDecimal price = lot != null && lot.purchasePrice() != null
                    ? lot.purchasePrice().setScale(2, RoundingMode.HALF_UP)
                    : l.getUnitPriceExclVat();
            String batch = lot != null && lot.batchNumber() != null
                    ? lot.batchNumber() : l.getBatchNumber();
            LocalDate expiry = lot != null ? lot.expiryDate() : l.getExpiryDate();

            // Партидата „Ф-“ + номера на фактурата не се пренася, освен ако keepBatches.
            if (!keepBatches && lot == null && batch != null
                    && batch.equals("Ф-" + written)) {
                batch = null;
            }

            AiDtos.DraftLine from = onPaper.stream()
                    .filter(d -> Objects.equals(d.articleId(), l.getArticleId()))
                    .findFirst().orElse(null);
            onPaper.remove(from);

            lines.add(new AiDtos.ApproveLine(article, quantity, price, batch, expiry,
                    from == null ? null : from.page(), from == null ? null : from.lineNo()));
        }
        if (lines.isEmpty()) {
            throw new IllegalStateException(
                    "Доставката, която одобряването записа, няма редове - откажи одобряването и одобри "
                    + "документа наново.");
        }

        boolean paid = purchaseInvoiceRepository.withdrawalsFor(invoice.getId()) > 0;
        return new AiDtos.ApproveRequest(invoice.getSupplierId(), number, invoiceDate, deliveryDate,
                lines, scan.getNote(), paid ? invoice.getId() : null, true,
                invoice.getDocumentType(), invoice.getPaymentMethod(), invoice.getLocationId(), null);
    }

    /**
     * Отказва недовършено одобряване.
     */
    public AiDtos.ScanResponse cancelApproval(UUID id, String by) {
        return inTransaction(() -> {
            AiInvoiceScan scan = lockDocument(id).head();
            if (scan.getContinuationOf() != null) {
                throw new IllegalStateException(
                        "Това е страница "
                        + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                        + "на друг документ - одобряването се отказва в документа от страница 1"
                        + (unfinished(scan)
                                ? "; нейното собствено недовършено одобряване - след като я разделиш "
                                  + "от документа (✂)."
                                : "."));
            }
            refuseFiled(scan, "няма одобряване, което да се откаже");

            if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
                throw new IllegalStateException(
                        "Това разпознаване вече е одобрено и въведено като фактура - "
                        + "одобряването не може да се откаже.");
            }
            if (!unfinished(scan)) {
                return toResponse(scan);
            }

            letGo(scan, null);
            scan.setNote(clip("Одобряването е отказано от "
                    + (by == null ? "оператора" : by) + ".", 500));
            return toResponse(scanRepository.save(scan));
        });
    }

    /**
     * Състоянието след отваряне на одобряването.
     */
    record Opened(UUID invoiceId, java.util.List<UUID> pageIds,
                  Map<UUID, UUID> booked, boolean resolved, String notice,
                  AiDtos.ApproveRequest request, String cardNotice,
                  boolean lookupDue, String cardName) {

        Opened(UUID invoiceId, java.util.List<UUID> pageIds,
                   Map<UUID, UUID> booked, boolean resolved, String notice,
                   AiDtos.ApproveRequest request) {
            this(invoiceId, pageIds, booked, resolved, notice, request, null, false, null);
        }
    }

    Opened openApproval(UUID id, AiDtos.ApproveRequest asked, String approvedBy) {
        return openApproval(id, asked, List.of(), approvedBy);
    }

}
