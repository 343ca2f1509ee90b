/*
 * Manages purchase delivery documents from registration to completion. A document is created open
 * (PENDING) for a supplier fetched from the partner service, and its header and lines are edited
 * while it stays open; line prices are resolved against the product service, which also receives
 * confirmed purchase-price changes. completeProcessing books each line into the inventory service
 * and marks the document RESOLVED. A completion that fails part-way can leave lots in the
 * warehouse, so lotsOf reads them back, edits to lines that own such lots are refused, and a later
 * completion takes them over instead of booking again. Line removal, quantity changes, keyed
 * additions and completion lock and reload the document through lockFresh, and the optional
 * collaborators are used only when present.
 */
package bg.market.purchase.service;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.domain.PurchaseOrder;
import bg.market.purchase.dto.AddInvoiceLineRequest;
import bg.market.purchase.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.purchase.dto.BankPaymentDtos;
import bg.market.purchase.dto.CreateFreeDeliveryRequest;
import bg.market.purchase.dto.CreatePendingInvoiceRequest;
import bg.market.purchase.dto.PagedResponse;
import bg.market.purchase.dto.PurchaseInvoiceLineResponse;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.dto.SetInvoiceNumberRequest;
import bg.market.purchase.dto.SupplierArticleResponse;
import bg.market.purchase.dto.UpdateDocumentDetailsRequest;
import bg.market.purchase.dto.UpdateLineQuantityRequest;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.PurchaseInvoiceLineRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.replication.SentFields;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.RetryableException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most operations that change a document refuse unless its status is PENDING, while completion
 * refuses only a RESOLVED one. Every public operation that returns a document builds the response
 * through toResponse, which also loads the linked order and any bank payment.
 */
@Service
public class PurchaseInvoiceService {

    /**
     * The repositories hold the documents and their lines. New lines are added to the document's
     * list and saved with it. The partner, product and inventory clients are remote calls whose
     * failures arrive as runtime exceptions, some of them FeignException.
     */
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final PurchaseInvoiceLineRepository purchaseInvoiceLineRepository;
    private final PartnerServiceClient partnerServiceClient;
    private final ProductServiceClient productServiceClient;
    private final InventoryServiceClient inventoryServiceClient;
    /**
     * Used to look up and check purchase orders, find a planned order at completion, apply the
     * receipt to it and build the order comparison shown in each response.
     */
    private final PurchaseOrderService purchaseOrderService;
    /** Used by {@link #lockFresh} to reload the locked document. */
    @PersistenceContext
    private EntityManager entityManager;

    public PurchaseInvoiceService(PurchaseInvoiceRepository purchaseInvoiceRepository,
                                  PurchaseInvoiceLineRepository purchaseInvoiceLineRepository,
                                  PartnerServiceClient partnerServiceClient,
                                  ProductServiceClient productServiceClient,
                                  InventoryServiceClient inventoryServiceClient,
                                  PurchaseOrderService purchaseOrderService) {
        this.purchaseInvoiceRepository = purchaseInvoiceRepository;
        this.purchaseInvoiceLineRepository = purchaseInvoiceLineRepository;
        this.partnerServiceClient = partnerServiceClient;
        this.productServiceClient = productServiceClient;
        this.inventoryServiceClient = inventoryServiceClient;
        this.purchaseOrderService = purchaseOrderService;
    }

    /** Time zone of the store - times shown to the operator are in it. */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    /** Null when the AI module is not part of the application. */
    private AiInvoiceScanRepository scans;

    /** Marker for an approval in progress, shared with the approver. */
    private ApprovalInFlight inFlight = new ApprovalInFlight();

    /**
     * Optional injection: without the AI scan repository, refuseWhileAnApprovalMayStillBook and
     * aiSays skip their checks and hints.
     */
    @Autowired(required = false)
    public void setScans(AiInvoiceScanRepository scans) {
        this.scans = scans;
    }

    /**
     * Replaces the marker built in the field initializer when a shared bean exists;
     * refuseWhileAnApprovalMayStillBook asks it until when a stopped approval may still book.
     */
    @Autowired(required = false)
    public void setInFlight(ApprovalInFlight inFlight) {
        this.inFlight = inFlight;
    }

    /**
     * Incoming control notified after the delivery is completed.
     * {@code null} = модулът не е част от приложението.
     */
    private IncomingControlNotifier incomingControl;

    /**
     * When absent, completion sends no incoming-control notification.
     */
    @Autowired(required = false)
    public void setIncomingControl(IncomingControlNotifier incomingControl) {
        this.incomingControl = incomingControl;
    }

    /**
     * Hooks called before and after completing a delivery, in the same transaction.
     * {@code null} = модулът не е част от приложението.
     */
    private DeliveryCompletionHooks completionHooks;

    /**
     * When absent, completion runs with no hook before its checks or after the save.
     */
    @Autowired(required = false)
    public void setCompletionHooks(DeliveryCompletionHooks completionHooks) {
        this.completionHooks = completionHooks;
    }

    /**
     * Links the document to a purchase order. Allowed only while the document is
     * PENDING and the order is open and from the same supplier.
     */
    @Transactional
    public PurchaseInvoiceResponse linkOrder(UUID invoiceId, UUID orderId) {
        // An unknown id raises NoSuchElementException, and the document must still be open before
        // the order is even loaded.
        PurchaseInvoice invoice = findOrThrow(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException(
                    "Документът вече е приключен - заявката не може да се сменя.");
        }
        PurchaseOrder order = purchaseOrderService.findOrThrow(orderId);
        // The message names the order's supplier so the operator sees which supplier it belongs
        // to.
        if (!order.getSupplierId().equals(invoice.getSupplierId())) {
            throw new IllegalArgumentException("Заявка " + order.getOrderNumber()
                    + " е към друг доставчик (" + order.getSupplierName() + ").");
        }
        // The order status decides through open() whether goods may still be received against it;
        // the label is lower-cased only to fit the sentence.
        if (!order.getStatus().open()) {
            throw new IllegalStateException("Заявка " + order.getOrderNumber() + " е "
                    + order.getStatus().label().toLowerCase() + " - по нея не се получава.");
        }
        // Only the id is stored; toResponse loads the order again each time the document is shown.
        invoice.setPurchaseOrderId(order.getId());
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    @Transactional
    public PurchaseInvoiceResponse unlinkOrder(UUID invoiceId) {
        // Same open-document rule as linking. A document left without an order may still get a
        // planned order attached at completion.
        PurchaseInvoice invoice = findOrThrow(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException(
                    "Документът вече е приключен - заявката не може да се сменя.");
        }
        invoice.setPurchaseOrderId(null);
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /**
     * Registers an open (PENDING) delivery with the given amount; lines are added later.
     */
    @Transactional
    public PurchaseInvoiceResponse createPendingInvoice(CreatePendingInvoiceRequest request, String createdBy) {
        // fetchSupplier turns an unknown partner into NoSuchElementException and refuses a partner
        // not flagged as supplier, before anything is built.
        PartnerServiceClient.PartnerView supplier = fetchSupplier(request.supplierId());

        // Name and EIK are copied from the partner at creation. A requested amount of zero makes
        // this document count as free, exactly like one from createFreeInvoice.
        PurchaseInvoice invoice = PurchaseInvoice.builder()
                .supplierId(supplier.id())
                .supplierName(supplier.name())
                .supplierEik(supplier.eik())
                .amount(request.amount())
                .locationId(request.locationId())
                .status(PurchaseInvoiceStatus.PENDING)
                .createdBy(createdBy)
                .build();

        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /**
     * Registers a free delivery: an open document with a zero amount. On completion
     * the amount becomes the sum of its lines.
     */
    @Transactional
    public PurchaseInvoiceResponse createFreeInvoice(CreateFreeDeliveryRequest request, String createdBy) {
        // The same supplier checks as createPendingInvoice apply; only the location is taken from
        // the request.
        PartnerServiceClient.PartnerView supplier = fetchSupplier(request.supplierId());

        PurchaseInvoice invoice = PurchaseInvoice.builder()
                .supplierId(supplier.id())
                .supplierName(supplier.name())
                .supplierEik(supplier.eik())
                // The zero amount is what marks the delivery as free (see isFree).
                .amount(java.math.BigDecimal.ZERO)
                .locationId(request.locationId())
                .status(PurchaseInvoiceStatus.PENDING)
                .createdBy(createdBy)
                .build();

        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /**
     * Deletes an open free delivery that has no lines, no cash withdrawals and is not
     * marked for bank payment.
     */
    @Transactional
    public void deleteEmptyFreeDelivery(UUID invoiceId) {
        // isFree already requires PENDING and a zero amount, so a completed document, one with a
        // non-zero amount and one with cash withdrawn are all refused by this one check.
        PurchaseInvoice invoice = findOrThrow(invoiceId);
        boolean free = isFree(invoice);
        if (!free || purchaseInvoiceRepository.withdrawalsFor(invoiceId) > 0) {
            throw new IllegalStateException("Трие се само свободна доставка, която още е отворена - "
                    + "документ с изведени от касата пари или приключен документ остава.");
        }
        // The lines have to go through removeLine first, which applies the booked-line checks;
        // this deletion refuses rather than dropping lines itself.
        if (!invoice.getLines().isEmpty()) {
            throw new IllegalStateException("Доставката има редове - махни ги първо, после я изтрий.");
        }
        // The comparison ignores case, so "bank" is refused too. The operator switches the method
        // through updateDocumentDetails, which also keeps the bank payment in step.
        if ("BANK".equalsIgnoreCase(invoice.getPaymentMethod())) {
            throw new IllegalStateException("Доставката е отбелязана за плащане по банка - "
                    + "смени плащането на „в брой“ и я запази, после я изтрий.");
        }
        purchaseInvoiceRepository.delete(invoice);
    }

    /**
     * Pays an open delivery in cash. Only allowed while nothing has been withdrawn for it
     * yet; for a free delivery the paid amount becomes its amount.
     */
    @Transactional
    public PurchaseInvoiceResponse payOpenDelivery(UUID invoiceId, UUID supplierId,
                                                   java.math.BigDecimal amount) {
        // Loaded through lockById, the same lookup lockFresh uses, but without the refresh.
        PurchaseInvoice invoice = purchaseInvoiceRepository.lockById(invoiceId).orElseThrow(
                () -> new NoSuchElementException("Доставката не е намерена: " + invoiceId));
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING
                || purchaseInvoiceRepository.withdrawalsFor(invoiceId) > 0) {
            throw new IllegalStateException("В брой се плаща само отворена доставка, за която още няма "
                    + "изведени от касата пари.");
        }
        // A null supplier id skips this check; any other id must equal the document's supplier.
        if (supplierId != null && !supplierId.equals(invoice.getSupplierId())) {
            throw new IllegalArgumentException(
                    "Плащането е към друга фирма, не към доставчика на тази доставка.");
        }
        if ("BANK".equalsIgnoreCase(invoice.getPaymentMethod())) {
            throw new IllegalStateException("Доставката е отбелязана за плащане по банка - "
                    + "смени плащането на „в брой“ и я запази, после я плати.");
        }
        // For a normal document the paid amount is not stored and its amount stays as entered. For
        // a free one the paid amount becomes the amount, so it stops counting as free unless that
        // amount is zero.
        if (isFree(invoice)) {
            invoice.setAmount(amount);
        }
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /** Свободна доставка - отворен документ с нулева сума. */
    public static boolean isFree(PurchaseInvoice invoice) {
        // signum is used instead of equals, so 0 and 0.00 both count. A null amount or any status
        // other than PENDING is never free, so a free delivery stops being free once completed.
        return invoice.getStatus() == PurchaseInvoiceStatus.PENDING
                && invoice.getAmount() != null
                && invoice.getAmount().signum() == 0;
    }

    /**
     * Sets the document number of an open document, refusing a number already used
     * for the same supplier.
     */
    @Transactional
    public PurchaseInvoiceResponse setInvoiceNumber(UUID invoiceId,
                                                    SetInvoiceNumberRequest request,
                                                    String performedBy) {
        // A null or blank number skips the duplicate check in refuseNumberAlreadyUsed and is
        // stored as given.
        PurchaseInvoice invoice = findOrThrow(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException(
                    "Документът вече е приключен - номерът не може да се променя повече.");
        }
        refuseNumberAlreadyUsed(invoice, request.invoiceNumber());
        invoice.setInvoiceNumber(request.invoiceNumber());
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /**
     * These are the names the sent-field checks in updateDocumentDetails use for the number and
     * the delivery date.
     */
    static final Set<String> NUMBER_AND_DATE = Set.of("invoiceNumber", "deliveryDate");

    /**
     * Set through setBankPayments. Every use checks it for null, so without it no bank payment is
     * synced or shown.
     */
    private BankPaymentService bankPayments;

    @Transactional
    public PurchaseInvoiceResponse updateDocumentDetails(UUID invoiceId,
                                                         UpdateDocumentDetailsRequest request,
                                                         String performedBy) {
        // No sent-field set is passed; which fields that touches is decided by SentFields.sent.
        return updateDocumentDetails(invoiceId, request, performedBy, null);
    }

    /**
     * Updates the document header. With {@code sent} given, only the listed fields are
     * touched; the number is always checked for a non-free document.
     */
    @Transactional
    public PurchaseInvoiceResponse updateDocumentDetails(UUID invoiceId,
                                                         UpdateDocumentDetailsRequest request,
                                                         String performedBy, Set<String> sent) {
        // Only an open document's header can change.
        PurchaseInvoice invoice = findOrThrow(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException(
                    "Документът вече е приключен - данните не могат да се променят повече.");
        }
        // A number is required for a normal document; a free delivery may go without one.
        if (SentFields.sent(sent, "invoiceNumber") || !isFree(invoice)) {
            // A number left out of a partial update is the one the document already has.
            String number = SentFields.sent(sent, "invoiceNumber") ? request.invoiceNumber() : invoice.getInvoiceNumber();
            // Blank counts as no number. A normal document with "  " is refused. A free one with
            // no number stores null. A non-blank number is trimmed before storing, so " 123 " is
            // stored as "123", while refuseNumberAlreadyUsed gets the value untrimmed.
            boolean noNumber = number == null || number.isBlank();
            if (noNumber && !isFree(invoice)) {
                throw new IllegalArgumentException("Въведи номера на документа.");
            }
            refuseNumberAlreadyUsed(invoice, number);
            invoice.setInvoiceNumber(noNumber ? null : number.trim());
        }
        // deliveryDate accepts null - the date is cleared then.
        if (SentFields.sent(sent, "deliveryDate")) {
            invoice.setDeliveryDate(request.deliveryDate());
        }
        // A null invoice date is ignored rather than clearing the stored one. checkTyped validates
        // the typed date against today in the shop zone. The entered flag is later passed to
        // InvoiceDates.onCompletion.
        if (SentFields.sent(sent, "invoiceDate") && request.invoiceDate() != null) {
            InvoiceDates.checkTyped(request.invoiceDate(),
                    LocalDate.now(InvoiceDates.SHOP_ZONE));
            invoice.setInvoiceDate(request.invoiceDate());
            invoice.setInvoiceDateEntered(true);
        }
        if (SentFields.sent(sent, "transportType")) {
            invoice.setTransportType(request.transportType());
        }
        if (SentFields.sent(sent, "registrationNumber")) {
            invoice.setRegistrationNumber(request.registrationNumber());
        }
        // Read before the payment method changes, so the sync below can tell a switch to or from
        // BANK.
        boolean wasBank = "BANK".equalsIgnoreCase(invoice.getPaymentMethod());
        // The method changes only when it is both sent and non-null; a blank value clears it to
        // null.
        if (request.paymentMethod() != null && SentFields.sent(sent, "paymentMethod")) {
            invoice.setPaymentMethod(request.paymentMethod().isBlank() ? null : request.paymentMethod().trim());
        }
        PurchaseInvoice saved = purchaseInvoiceRepository.save(invoice);

        // Keep the bank payment in step with the payment method, in the same transaction.
        boolean isBank = "BANK".equalsIgnoreCase(saved.getPaymentMethod());
        // The sync runs when the document was or now is BANK, and its last argument is true only
        // on a switch into BANK. Example: CASH to BANK passes true; BANK to CASH and BANK to BANK
        // pass false; CASH to CASH skips the sync.
        if (bankPayments != null && (wasBank || isBank)) {
            bankPayments.sync(saved, performedBy, null, isBank && !wasBank);
        }
        return toResponse(saved);
    }

    @Autowired(required = false)
    public void setBankPayments(BankPaymentService bankPayments) {
        this.bankPayments = bankPayments;
    }

    /** Refuses a number already used by another document of the same supplier in the last two years. */
    private void refuseNumberAlreadyUsed(PurchaseInvoice invoice, String number) {
        // A missing number has nothing to clash with.
        if (number == null || number.isBlank()) {
            return;
        }
        // Dated documents of the supplier from two years before today onward are collected; older
        // ones may reuse a number.
        List<PurchaseInvoice> others = new java.util.ArrayList<>(
                purchaseInvoiceRepository.findBySupplierIdAndInvoiceDateGreaterThanEqualOrderByInvoiceDateDesc(
                        invoice.getSupplierId(), java.time.LocalDate.now().minusYears(2)));
        // Open documents have no date until completion - their numbers count too.
        others.addAll(purchaseInvoiceRepository.findByStatusOrderByCreatedAtAsc(PurchaseInvoiceStatus.PENDING).stream()
                .filter(o -> o.getInvoiceDate() == null && invoice.getSupplierId().equals(o.getSupplierId())).toList());
        // The document itself is dropped, so saving its own number again is not a duplicate.
        others.removeIf(other -> other.getId().equals(invoice.getId()));
        // DuplicateDelivery.withSameNumber returns the clashing document or null. The message adds
        // its date and its amount rounded to cents when they are present.
        PurchaseInvoice twin = DuplicateDelivery.withSameNumber(others, number);
        if (twin != null) {
            throw new IllegalStateException("Документ № " + twin.getInvoiceNumber()
                    + " от " + invoice.getSupplierName() + " вече е въведен"
                    + (twin.getInvoiceDate() == null ? "" : " на " + twin.getInvoiceDate())
                    + (twin.getAmount() == null ? "" : " за "
                    + twin.getAmount().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + " €")
                    + ". Един документ се завежда веднъж - провери номера или отвори съществуващата доставка.");
        }
    }

    /**
     * Добавя един артикул в работния документ.
     *
     * <p>With a {@code clientRequestId} the call is idempotent: if a line with that key
     * already exists on this document, the document is returned unchanged, provided the
     * request describes the same line.</p>
     */
    @Transactional
    public PurchaseInvoiceResponse addLine(UUID invoiceId, AddInvoiceLineRequest request, String performedBy) {
        // When present, the client request key makes the call idempotent.
        UUID requestId = request.clientRequestId();
        // With a request key the document is locked, so two retries of the same line serialize.
        PurchaseInvoice invoice = requestId == null
                ? findOrThrow(invoiceId) : lockFresh(invoiceId);

        // The lookup by key covers every line, not just this document's, which is why
        // requireSameLine checks the owner. It runs before the status check, so a retry after
        // completion still gets the document back instead of an error.
        if (requestId != null) {
            Optional<PurchaseInvoiceLine> added =
                    purchaseInvoiceLineRepository.findByClientRequestId(requestId);
            if (added.isPresent()) {
                requireSameLine(added.get(), invoice, request);
                return toResponse(invoice);
            }
        }
        // Only open documents take new lines; without a number, only a free delivery may take
        // goods.
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException(
                    "Документът вече е приключен - не могат да се добавят повече редове.");
        }

        // No document number, no goods - except for a free delivery.
        if (!(invoice.getInvoiceNumber() != null && !invoice.getInvoiceNumber().isBlank() || isFree(invoice))) {
            throw new IllegalStateException(
                    "Първо въведи номера на фактурата, преди да добавяш стоки.");
        }

        // newLine resolves the article and may update its purchase price, so every document check
        // above runs before that remote update.
        PurchaseInvoiceLine line = newLine(invoice, request, performedBy);
        // The key, possibly null, is stored so a later retry finds this line.
        line.setClientRequestId(requestId);
        invoice.getLines().add(line);
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /**
     * Checks that a line already stored under the request key is on this document and
     * matches the request in article, quantity and price.
     */
    static void requireSameLine(PurchaseInvoiceLine added, PurchaseInvoice invoice,
                                AddInvoiceLineRequest request) {
        // A line found by key must belong to this document. A key stored on another document, or
        // on a line with no document, is refused instead of being replayed.
        PurchaseInvoice on = added.getPurchaseInvoice();
        if (on != null && Objects.equals(on.getId(), invoice.getId())) {
            if (!Objects.equals(added.getArticleId(), request.articleId())) {
                throw new IllegalArgumentException(
                        alreadyOnThisDocument(added, "за друг артикул"));
            }
            // The quantity match tolerates scale differences, and the price may come either
            // excluding or including VAT.
            if (!sameQuantity(added.getQuantity(), request.quantity())) {
                throw new IllegalArgumentException(
                        alreadyOnThisDocument(added, "с друго количество"));
            }
            if (!samePrice(added, request)) {
                throw new IllegalArgumentException(
                        alreadyOnThisDocument(added, "с друга цена"));
            }
            return;
        }

        throw new IllegalArgumentException(
                "Редът с този номер на заявка вече е записан в друга доставка"
                        + " - това не е записано. Изпрати го като нов ред.");
    }

    /** The message states what was stored, so the operator can compare. */
    static String alreadyOnThisDocument(PurchaseInvoiceLine added, String difference) {
        // Example: stored quantity 2.500 and price 10.5 show as "2.5" and "10.50"; a null on
        // either shows "?".
        String quantity = added.getQuantity() == null
                ? "?" : added.getQuantity().stripTrailingZeros().toPlainString();
        String price = added.getUnitPriceExclVat() == null
                ? "?" : added.getUnitPriceExclVat().setScale(2, RoundingMode.HALF_UP).toPlainString();
        return "Редът с този номер на заявка вече е записан в тази доставка: "
                + "„" + added.getArticleName() + "“, количество " + quantity
                + ", " + price + " € без ДДС - изпратеното сега е " + difference
                + " и не е записано. Провери реда в доставката (може да е поправен след първото"
                + " изпращане), преди да добавиш нов.";
    }

    /** Compared at three decimals, so 2 and 2.0 count as equal. */
    static boolean sameQuantity(BigDecimal stored, BigDecimal sent) {
        // Example: 2 and 2.0 both become 2.000 and match; 2.0004 rounds to 2.000 and matches 2,
        // while 2.0005 rounds to 2.001 and does not. A null on either side never matches.
        return stored != null && sent != null
                && stored.setScale(3, RoundingMode.HALF_UP).compareTo(sent.setScale(3, RoundingMode.HALF_UP)) == 0;
    }

    /** Same price excluding VAT, whichever of the two prices the request gives. */
    private static boolean samePrice(PurchaseInvoiceLine line, AddInvoiceLineRequest request) {
        // Mirrors newLine: a request with both prices or neither can't describe the stored line,
        // so it counts as different, as does a stored line without a price.
        boolean hasExclVat = request.unitPriceExclVat() != null;
        boolean hasInclVat = request.unitPriceInclVat() != null;
        if (hasExclVat == hasInclVat || line.getUnitPriceExclVat() == null) {
            return false;
        }
        BigDecimal resolved;
        if (hasExclVat) {
            resolved = request.unitPriceExclVat().setScale(2, RoundingMode.HALF_UP);
        } else {
            if (line.getVatPercent() == null) {
                return false;
            }
            // An incl-VAT price is turned back into excl VAT with the stored line's rate, at six
            // decimals and then cents, as newLine does. Example: 12.00 at VAT 20 gives 12.00 /
            // 1.200000 = 10.000000, rounded to 10.00.
            resolved = request.unitPriceInclVat()
                    .divide(vatMultiplier(line.getVatPercent()), 6, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP);
        }
        // compareTo ignores scale, so a stored 10.0 equals a resolved 10.00.
        return resolved.compareTo(line.getUnitPriceExclVat()) == 0;
    }

    /** Replaces the document's lines with {@code wanted}. */
    @Transactional
    public PurchaseInvoiceResponse setLines(UUID invoiceId, List<AddInvoiceLineRequest> wanted,
                                            String performedBy) {
        // No known lots are passed, so setLines reads them through lotsOf.
        return setLines(invoiceId, wanted, performedBy, null);
    }

    /**
     * Replaces the document's lines with {@code wanted}, keeping existing lines that pair
     * with a wanted one. Lines already booked in the warehouse may be neither removed nor changed.
     */
    @Transactional
    public PurchaseInvoiceResponse setLines(UUID invoiceId, List<AddInvoiceLineRequest> wanted,
                                            String performedBy, DeliveryLots known) {
        PurchaseInvoice invoice = findOrThrow(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException(
                    "Документът вече е приключен - редовете му не могат да се променят.");
        }
        // The same number-or-free rule as addLine.
        if (!(invoice.getInvoiceNumber() != null && !invoice.getInvoiceNumber().isBlank() || isFree(invoice))) {
            throw new IllegalStateException(
                    "Първо въведи номера на фактурата, преди да добавяш стоки.");
        }

        // A caller that already read the lots passes them to spare a second warehouse call.
        // Otherwise lotsOf reads them and fails the whole call if the warehouse does not answer.
        DeliveryLots lots = known != null ? known : lotsOf(invoice);
        // Sorted so that, when several lines could pair, older lines are chosen first.
        List<PurchaseInvoiceLine> have = ordered(invoice.getLines());
        // Keys are indexes into wanted and values are existing lines; each line is used at most
        // once.
        Map<Integer, PurchaseInvoiceLine> pairs = pair(have, wanted, lots::booked);

        // A booked line left without a partner would be removed, so it is refused before anything
        // changes.
        for (PurchaseInvoiceLine line : have) {
            if (lots.booked(line) && !pairs.containsValue(line)) {
                throw new IllegalStateException("Ред „" + line.getArticleName()
                        + "“ вече е заприходен - не може да се махне.");
            }
        }
        // An unpaired wanted line becomes a new line. A paired line is rewritten only when the
        // goods differ, and a booked line may stay paired but not be changed. Identical pairs are
        // left untouched.
        for (int i = 0; i < wanted.size(); i++) {
            PurchaseInvoiceLine line = pairs.get(i);
            AddInvoiceLineRequest want = wanted.get(i);
            if (line == null) {
                invoice.getLines().add(newLine(invoice, want, performedBy));
            } else if (!sameGoods(line, want)) {
                if (lots.booked(line)) {
                    throw new IllegalStateException("Ред „" + line.getArticleName()
                            + "“ вече е заприходен - не може да се промени.");
                }
                change(line, invoice, want, performedBy);
            }
        }
        // Lines left unpaired are unbooked, as checked above, and are removed.
        for (PurchaseInvoiceLine line : have) {
            if (!pairs.containsValue(line)) {
                invoice.getLines().remove(line);
            }
        }
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /** Lines in the order they were added, lines without a time last. */
    static List<PurchaseInvoiceLine> ordered(List<PurchaseInvoiceLine> lines) {
        // Works on a copy, so the document's own list keeps its order. Ties in time are broken by
        // id, so the order repeats.
        List<PurchaseInvoiceLine> out = new java.util.ArrayList<>(lines);
        out.sort(java.util.Comparator.comparing(PurchaseInvoiceLine::getAddedAt,
                        java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder()))
                .thenComparing(PurchaseInvoiceLine::getId,
                        java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
        return out;
    }

    /**
     * Pairs wanted lines with existing ones in three rounds: first identical goods, then
     * the same article among unbooked lines, then any unbooked line.
     */
    private static Map<Integer, PurchaseInvoiceLine> pair(List<PurchaseInvoiceLine> have,
            List<AddInvoiceLineRequest> wanted, Predicate<PurchaseInvoiceLine> booked) {
        // A LinkedHashMap keeps the pairs in the order they were made.
        Map<Integer, PurchaseInvoiceLine> pairs = new LinkedHashMap<>();
        // Lines still free to pair; a line leaves this list once paired, so it cannot pair twice.
        List<PurchaseInvoiceLine> free = new java.util.ArrayList<>(have);
        // Each round only looks at wanted lines still unpaired, and each wanted line takes the
        // first matching free line in added order.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < wanted.size(); i++) {
                if (pairs.containsKey(i)) {
                    continue;
                }
                AddInvoiceLineRequest want = wanted.get(i);
                for (PurchaseInvoiceLine line : free) {
                    boolean sameGoods;
                    switch (round) {
                        case 0:
                            sameGoods = sameGoods(line, want);
                            break;
                        case 1:
                            // Round 1 pairs the same article even when quantity, price, batch or
                            // expiry differ. Booked lines are excluded, since a pair that differs
                            // would lead to a change setLines refuses.
                            sameGoods = line.getArticleId() != null
                                    && line.getArticleId().equals(want.articleId())
                                    && !booked.test(line);
                            break;
                        default:
                            // Round 2 pairs any unbooked line, which change then rewrites, article
                            // included.
                            sameGoods = !booked.test(line);
                            break;
                    }
                    if (sameGoods) {
                        pairs.put(i, line);
                        // The removal from free is followed at once by break, so iteration never
                        // continues over the changed list.
                        free.remove(line);
                        break;
                    }
                }
            }
        }
        // Example: have a booked A×5 and an unbooked B×3, wanted A×6 and C×1. Round 0 pairs
        // nothing, round 1 skips A because it is booked, and round 2 pairs A×6 with B. C×1 becomes
        // a new line, and booked A is left unpaired, so setLines refuses.
        return pairs;
    }

    /**
     * The same goods - article, quantity, price excluding VAT (to the cent), batch number
     * and expiry date.
     */
    static boolean sameGoods(PurchaseInvoiceLine line, AddInvoiceLineRequest want) {
        // Quantity uses compareTo, so 5 matches 5.000, and price is compared at cents. Batch and
        // expiry must be equal, with null matching only null. Lines built here always get a batch
        // from batchOrDefault, so a wanted line without a batch never matches; neither does one
        // priced only including VAT.
        return line.getArticleId() != null && line.getArticleId().equals(want.articleId())
                && line.getQuantity() != null && want.quantity() != null
                && line.getQuantity().compareTo(want.quantity()) == 0
                && line.getUnitPriceExclVat() != null && want.unitPriceExclVat() != null
                && line.getUnitPriceExclVat().setScale(2, RoundingMode.HALF_UP)
                .compareTo(want.unitPriceExclVat().setScale(2, RoundingMode.HALF_UP)) == 0
                && java.util.Objects.equals(line.getBatchNumber(), want.batchNumber())
                && java.util.Objects.equals(line.getExpiryDate(), want.expiryDate());
    }

    /** Rewrites an existing line to match the wanted one. */
    private void change(PurchaseInvoiceLine line, PurchaseInvoice invoice,
                        AddInvoiceLineRequest want, String performedBy) {
        boolean sameArticle = line.getArticleId() != null && line.getArticleId().equals(want.articleId());
        // The wanted price is rounded to cents before comparing; a wanted line without an excl-VAT
        // price counts as a different price.
        boolean samePrice = want.unitPriceExclVat() != null && line.getUnitPriceExclVat() != null
                && line.getUnitPriceExclVat().compareTo(round2(want.unitPriceExclVat())) == 0;

        if (!sameArticle || !samePrice) {
            // Built as a new line so the article and price checks run again.
            PurchaseInvoiceLine fresh = newLine(invoice, want, performedBy);
            // Only article and price fields are copied from the fresh line, so acceptance and
            // control data stay. newLine needs confirmPriceChange and may update the article's
            // purchase price, just as in addLine.
            line.setArticleId(fresh.getArticleId());
            line.setArticleName(fresh.getArticleName());
            line.setUnitPriceExclVat(fresh.getUnitPriceExclVat());
            line.setVatPercent(fresh.getVatPercent());
            line.setPriceChanged(fresh.isPriceChanged());
            line.setPreviousPurchasePrice(fresh.getPreviousPurchasePrice());
            // Producer data is replaced only when the article changes; with the same article, the
            // line keeps the producer data it has.
            if (!sameArticle) {
                line.setProducerName(fresh.getProducerName());
                line.setProducerLocation(fresh.getProducerLocation());
                line.setCountryOfOrigin(fresh.getCountryOfOrigin());
            }
        }

        // Quantity, batch and expiry are always set; a blank batch falls back to the default for
        // the line's own document.
        line.setQuantity(want.quantity());
        line.setBatchNumber(batchOrDefault(want.batchNumber(), line.getPurchaseInvoice()));
        line.setExpiryDate(want.expiryDate());
    }

    /**
     * The typed batch number, or a default: "Ф-" plus the document number, else "Д-"
     * plus the delivery date (today when none is set).
     */
    static String batchOrDefault(String typed, PurchaseInvoice invoice) {
        // Example: a typed " L7 " gives "L7". Without one, document number " 123 " gives "Ф-123".
        // With no number either, the delivery date (or today in the store zone) is written as day,
        // month and two-digit year, giving "Д-" and six digits. The result is never null.
        if (typed != null && !typed.isBlank()) {
            return typed.trim();
        }
        if (invoice.getInvoiceNumber() != null && !invoice.getInvoiceNumber().isBlank()) {
            return "Ф-" + invoice.getInvoiceNumber().trim();
        }
        LocalDate day = invoice.getDeliveryDate() != null
                ? invoice.getDeliveryDate()
                : LocalDate.now(ZoneId.of("Europe/Sofia"));
        return "Д-" + day.format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy"));
    }

    /**
     * Builds a line for the request but does not attach it; callers add it to the document.
     * Refuses both or neither price, resolves the article (an unknown id gives
     * NoSuchElementException) and derives both prices from the one given.
     */
    private PurchaseInvoiceLine newLine(PurchaseInvoice invoice, AddInvoiceLineRequest request,
            String performedBy) {
        boolean hasExclVat = request.unitPriceExclVat() != null;
        boolean hasInclVat = request.unitPriceInclVat() != null;
        if (hasExclVat == hasInclVat) {
            throw new IllegalArgumentException(
                    "Подай точно една от двете цени - unitPriceExclVat ИЛИ unitPriceInclVat,"
                            + " не и двете, не и нито една.");
        }

        ProductServiceClient.ProductView article = fetchArticle(request.articleId());

        // Example: VAT 20 gives 1 + 0.200000 = 1.200000.
        BigDecimal vatMultiplier = BigDecimal.ONE.add(
                article.vatPercent().divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));

        // The price may come with or without VAT; the line stores it without VAT.
        BigDecimal unitPriceExclVat = hasExclVat
                ? round2(request.unitPriceExclVat())
                : round2(request.unitPriceInclVat().divide(vatMultiplier, 6, RoundingMode.HALF_UP));
        // Example: 12.00 incl VAT gives an excl price of 12.00 / 1.200000 = 10.00; 10.00 excl VAT
        // gives 10.00 × 1.200000 = 12.00. Only the excl price is stored on the line.
        BigDecimal unitPriceInclVat = hasInclVat
                ? round2(request.unitPriceInclVat())
                : round2(unitPriceExclVat.multiply(vatMultiplier));

        // A price differing from the registered one needs confirmation and updates the article.
        boolean priceChanged = false;
        // The registered price is rounded to cents first, so a registered 9.999 and an entered
        // 10.00 count as the same.
        BigDecimal registeredPrice = round2(article.purchasePrice());
        if (registeredPrice.compareTo(unitPriceExclVat) != 0) {
            // Without confirmation the request fails and nothing is stored. With it, the product
            // service price is updated before the line exists, and the reason names the document
            // number when there is one.
            if (!request.confirmPriceChange()) {
                throw new IllegalArgumentException(
                        "Цената на артикула се различава от регистрираната в системата ("
                                + registeredPrice.toPlainString() + " € без ДДС) - въведена"
                                + " е " + unitPriceExclVat.toPlainString() + " € без ДДС."
                                + " Прати confirmPriceChange = true, за да потвърдиш и да се обнови цената."
                );
            }
            productServiceClient.updatePurchasePrice(request.articleId(),
                    new ProductServiceClient.UpdatePurchasePriceRequest(
                            unitPriceExclVat, performedBy,
                            "Промяна от доставка" + (invoice.getInvoiceNumber() == null
                                    ? "" : " по фактура " + invoice.getInvoiceNumber())));
            // The old registered price is kept on the line as previousPurchasePrice.
            priceChanged = true;
        }

        // acceptedBy defaults to the caller and acceptedAt is now. Optional text fields are
        // trimmed to null, so blanks are not stored.
        return PurchaseInvoiceLine.builder()
                .purchaseInvoice(invoice)
                .articleId(request.articleId())
                .articleName(article.name())
                .batchNumber(batchOrDefault(request.batchNumber(), invoice))
                .quantity(request.quantity())
                .unitPriceExclVat(unitPriceExclVat)
                .vatPercent(article.vatPercent())
                .priceChanged(priceChanged)
                .previousPurchasePrice(priceChanged ? registeredPrice : null)
                .expiryDate(request.expiryDate())
                .producerName(request.producerName())
                .producerLocation(request.producerLocation())
                .countryOfOrigin(request.countryOfOrigin())
                .supplierLot(trimToNull(request.supplierLot()))
                .receivedTemperature(request.receivedTemperature())
                .packagingOk(request.packagingOk())
                .labelOk(request.labelOk())
                .accompanyingDocument(trimToNull(request.accompanyingDocument()))
                .controlNote(trimToNull(request.controlNote()))
                .acceptedBy(request.acceptedBy() != null && !request.acceptedBy().isBlank()
                        ? request.acceptedBy().trim() : performedBy)
                .acceptedAt(Instant.now())
                .build();
    }

    // -------------------------------------------------------------------------
    // Editing the document while pending
    // -------------------------------------------------------------------------

    @Transactional
    public PurchaseInvoiceResponse removeLine(UUID invoiceId, UUID lineId, String performedBy) {
        // Locked and reloaded, so a concurrent completion or edit of the same document waits and
        // this call sees its result.
        PurchaseInvoice invoice = lockFresh(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException("Документът вече е приключен - редовете не могат да се трият повече.");
        }
        PurchaseInvoiceLine line = invoice.getLines().stream()
                .filter(l -> l.getId().equals(lineId))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(
                        "Ред с ID " + lineId + " не съществува в този документ."));
        // Throws when the line's goods may already be in the warehouse, which leaves the line in
        // place.
        refuseChangeOfBookedLine(invoice, line, "махне", null);
        invoice.getLines().remove(line);
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    @Transactional
    public PurchaseInvoiceResponse updateLineQuantity(UUID invoiceId, UUID lineId,
            UpdateLineQuantityRequest request, String performedBy) {
        PurchaseInvoice invoice = lockFresh(invoiceId);
        if (invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            throw new IllegalStateException("Документът вече е приключен - редовете не могат да се коригират повече.");
        }
        PurchaseInvoiceLine line = invoice.getLines().stream()
                .filter(l -> l.getId().equals(lineId))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(
                        "Ред с ID " + lineId + " не съществува в този документ."));

        // The booked-line check runs only when the quantity really changes. Sending 5.00 for a
        // stored 5 saves with no check, while a null on either side counts as a change.
        if (line.getQuantity() == null || request.quantity() == null
                || line.getQuantity().compareTo(request.quantity()) != 0) {
            refuseChangeOfBookedLine(invoice, line, "промени", request.quantity());
        }
        line.setQuantity(request.quantity());
        return toResponse(purchaseInvoiceRepository.save(invoice));
    }

    /**
     * Refuses removing or changing a line whose goods are already in the warehouse,
     * either recorded on the line or found among the document's lots. Setting the
     * quantity to exactly what the lot received is allowed.
     */
    private void refuseChangeOfBookedLine(PurchaseInvoice invoice, PurchaseInvoiceLine line,
                                          String what, BigDecimal toQuantity) {
        // While an interrupted AI approval may still be booking, nothing changes, booked or not.
        refuseWhileAnApprovalMayStillBook(invoice);

        String name = line.getArticleName() == null ? "артикул" : line.getArticleName();

        // A recorded batch means the goods are in the warehouse. Such a line is never removed or
        // changed here, not even to the booked quantity.
        if (line.getInventoryBatchId() != null) {
            throw new IllegalStateException("Ред „" + name + "“ вече е заприходен в склада -"
                    + " не може да се " + what + ": стоката му е в склада, и ред, махнат"
                    + " или сменен сега, би се заприходил втори път." + aiSays(invoice));
        }

        // A lot booked for this line by a completion that did not finish.
        InventoryServiceClient.LotView lot = lotsOf(invoice).byLine().get(line.getId());

        // No lot names the line, so it is unbooked and the change goes ahead.
        if (lot == null) {
            return;
        }

        // Only a quantity change can pass: setting exactly the lot's received quantity on a line
        // of the lot's article lets completion take the lot over. removeLine passes no quantity,
        // so a removal is always refused once a lot exists.
        boolean asBooked = toQuantity != null
                && lot.receivedQuantity() != null
                && lot.receivedQuantity().compareTo(toQuantity) == 0
                && java.util.Objects.equals(lot.articleId(), line.getArticleId());
        if (asBooked) {
            return;
        }

        boolean sameArticle = java.util.Objects.equals(lot.articleId(), line.getArticleId());
        boolean sameQuantity = lot.receivedQuantity() != null && line.getQuantity() != null
                && lot.receivedQuantity().compareTo(line.getQuantity()) == 0;
        // The hint chooses the way out. A different article is finished through the AI module, a
        // different quantity is corrected to the lot's, and otherwise the document is completed as
        // it is.
        String wayOut = !sameArticle
                ? " Партидата е с друг артикул, отколкото редът има сега: довърши документа"
                  + " в AI модула („Одобри отново“) - редът се въвежда така, както е заприходен."
                : !sameQuantity
                ? " Количеството на реда може да се поправи само на "
                  + quantity(lot.receivedQuantity())
                  + ", както е в склада; после приключи документа - редът поема партидата,"
                  + " без да се заприходи отново."
                : " Приключи документа така - редът поема партидата, без да се заприходи отново.";

        throw new IllegalStateException("Ред „" + name + "“ вече е заприходен в склада "
                + "(партида " + lot.batchNumber() + ", "
                + quantity(lot.receivedQuantity()) + ")"
                + " при опит за приключване, който не завърши - не може да се "
                + what + ": стоката му е в склада, и ред, махнат или сменен сега,"
                + " би се заприходил втори път." + wayOut
                + " Грешка в заприходеното се поправя с инвентаризация или връщане към доставчика."
                + aiSays(invoice));
    }

    /**
     * Example: 2.500 gives "2.5 бр." and null gives "? бр.".
     */
    private static String quantity(BigDecimal q) {
        return (q == null ? "?" : q.stripTrailingZeros().toPlainString()) + " бр.";
    }

    /** Hint pointing to the AI module when the document waits for an approval there. */
    private String aiSays(PurchaseInvoice invoice) {
        // The hint appears only when the AI scan repository exists and reports holds for the
        // document in status RECOGNIZED; otherwise nothing is appended.
        boolean named = scans != null && invoice.getId() != null
                && !scans.approvalHolds(invoice.getId(), AiInvoiceScan.Status.RECOGNIZED).isEmpty();
        return named
                ? " Документът чака довършване на одобряването в AI модула („Одобри отново“; на"
                  + " по-стара каса „Одобри“) - там се довършва; тук могат да се поправят"
                  + " или махат само редовете, от които нищо не е заприходено."
                : "";
    }

    /** Refuses changes while an interrupted AI approval may still be booking lines. */
    private void refuseWhileAnApprovalMayStillBook(PurchaseInvoice invoice) {
        // Without the AI repository, or for an unsaved document, there are no holds to ask about.
        if (scans == null || invoice.getId() == null) {
            return;
        }
        for (AiInvoiceScanRepository.ApprovalHold hold : scans.approvalHolds(
                invoice.getId(), AiInvoiceScan.Status.RECOGNIZED)) {
            // A non-null instant means this hold's approval may still book until then. The refusal
            // shows that time as HH:mm:ss in the store zone, and the first such hold stops the
            // loop.
            Instant until = inFlight.until(
                    hold.getId(), hold.getApprovalSettlesAt(), hold.getApprovalBookingSince());
            if (until != null) {
                throw new IllegalStateException(
                        "Одобряването на този документ в AI модула спря, докато складът още"
                                + " заприхождаваше (връзката с него прекъсна или програмата спря)," +
                                " и той може още да довърши заприхождаването на ред от доставката"
                                + " - до "
                                + java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")
                                .format(until.atZone(STORE_ZONE))
                                + " редовете ѝ не се махат и не се променят. Опитай пак след това"
                                + " или довърши одобряването в AI модула („Одобри отново“; на"
                                + " по-стара каса „Одобри“) - нищо няма да се заприходи втори път."
                );
            }
        }
    }

    // -------------------------------------------------------------------------
    // Completing processing
    // -------------------------------------------------------------------------

    /**
     * Completes the document: every line is booked into the warehouse and the lines
     * total must match the document amount.
     */
    @Transactional
    public PurchaseInvoiceResponse completeProcessing(UUID invoiceId, String performedBy) {
        // No booked lots are passed, so they are read from the warehouse when needed.
        return completeProcessing(invoiceId, performedBy, null);
    }

    /** Same, with the lots already booked per line known by the caller. */
    @Transactional
    public PurchaseInvoiceResponse completeProcessing(UUID invoiceId, String performedBy,
                                                      Map<UUID, UUID> alreadyBooked) {
        // Locked and reloaded, so two completions of one document run one after the other, and the
        // second finds it RESOLVED.
        PurchaseInvoice invoice = lockFresh(invoiceId);
        if (invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
            throw new IllegalStateException("Документът вече е приключен.");
        }
        if (invoice.getLines().isEmpty()) {
            throw new IllegalStateException(
                    "Не може да приключиш документ без нито един ред - добави поне 1 доставена стока първо.");
        }

        // The before hook runs inside the same transaction, before any lot is taken over or any
        // total is checked, so an exception from it stops completion.
        if (completionHooks != null) completionHooks.beforeComplete(invoice);

        // Lots left in the warehouse by an earlier, unfinished attempt are taken over.
        if (alreadyBooked == null) {
            // When every line already records its batch, the warehouse is not asked. Otherwise
            // takeOver reads the lots and fails the completion if the warehouse does not answer.
            alreadyBooked = invoice.getLines().stream()
                    .allMatch(l -> l.getInventoryBatchId() != null)
                    ? Map.of() : takeOver(invoice);
        }

        // Sum of the per-line totals, each rounded to cents by lineTotalInclVat.
        BigDecimal linesTotalInclVat = sumLinesInclVat(invoice);

        // A free delivery has no amount of its own - it takes the lines total.
        if (isFree(invoice)) {
            invoice.setAmount(linesTotalInclVat);
            // The bank payment is synced with the new amount. The previous method passed is null,
            // so a BANK document gets true as the last sync argument.
            syncBankPayment(invoice, performedBy, null, null);
        }

        if (linesTotalInclVat.compareTo(invoice.getAmount()) != 0) {
            throw new IllegalArgumentException(
                    "Сборът на редовете (" + linesTotalInclVat.toPlainString() + " € с ДДС)"
                            + " не съвпада с изведената сума (" + round2(invoice.getAmount()).toPlainString()
                            + " €) - провери цените на редовете, преди да приключиш документа.");
        }

        // One timestamp serves resolvedAt, the acceptance times and the invoice date decision.
        Instant completedAt = Instant.now();
        // Goods delivered on an earlier day are booked at the start of that day, otherwise at
        // completion time.
        Instant deliveredAt = deliveryInstant(invoice.getDeliveryDate(), completedAt);

        // A line that records a batch is skipped, so a line already booked is not sent again.
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            if (line.getInventoryBatchId() != null) {
                continue;
            }
            // A lot known to be booked for the line is recorded instead of booking the line a
            // second time.
            UUID booked = alreadyBooked != null && line.getId() != null
                    ? alreadyBooked.get(line.getId()) : null;
            if (booked != null) {
                line.setInventoryBatchId(booked);
                if (line.getAcceptedBy() == null) {
                    line.setAcceptedBy(performedBy);
                    line.setAcceptedAt(completedAt);
                }
                continue;
            }
            // Origin is filled before booking, so the warehouse receives producer and country.
            applyArticleOrigin(line);
            if (line.getAcceptedBy() == null) {
                line.setAcceptedBy(performedBy);
                line.setAcceptedAt(completedAt);
            }
            InventoryServiceClient.BatchView batch;
            // Each line is booked in its own remote call with the document and line ids. A failure
            // throws LineBookingException, which rolls this transaction back, but lots booked
            // remotely stay and are found by takeOver on the next attempt.
            try {
                batch = inventoryServiceClient.recordDelivery(
                        new InventoryServiceClient.DeliveryIntakeRequest(
                                line.getArticleId(),
                                line.getBatchNumber(),
                                invoice.getSupplierId(),
                                line.getSupplierLot(),
                                line.getProducerName(), line.getProducerLocation(),
                                line.getCountryOfOrigin(),
                                line.getUnitPriceExclVat(),
                                line.getQuantity(),
                                deliveredAt,
                                line.getExpiryDate(),
                                invoice.getLocationId(),
                                invoice.getId(),
                                invoice.getInvoiceNumber(),
                                line.getId()));
            } catch (RuntimeException refused) {
                throw new LineBookingException(line.getId(), line.getArticleName(),
                        warehouseSays(refused), refused);
            }
            line.setInventoryBatchId(batch.id());
        }

        invoice.setResolvedBy(performedBy);
        invoice.setResolvedAt(completedAt);
        invoice.setStatus(PurchaseInvoiceStatus.RESOLVED);

        // The entered flag, the stored date and the creation and completion times go to
        // InvoiceDates.onCompletion, which gives the final invoice date.
        invoice.setInvoiceDate(InvoiceDates.onCompletion(invoice.isInvoiceDateEntered(),
                invoice.getInvoiceDate(), invoice.getCreatedAt(), completedAt));

        // A document without an order is given the planned order purchaseOrderService finds, if
        // there is one, before the receipt is applied.
        if (invoice.getPurchaseOrderId() == null) {
            purchaseOrderService.plannedOrderFor(invoice)
                    .ifPresent(order -> invoice.setPurchaseOrderId(order.getId()));
        }
        if (invoice.getPurchaseOrderId() != null) {
            purchaseOrderService.applyReceipt(
                    purchaseOrderService.findOrThrow(invoice.getPurchaseOrderId()), invoice);
        }
        // The notification and after hook run after the save, in the same transaction, and receive
        // the saved document.
        PurchaseInvoice saved = purchaseInvoiceRepository.save(invoice);
        if (incomingControl != null) {
            incomingControl.deliveryCompleted(saved);
        }
        if (completionHooks != null) {
            completionHooks.afterComplete(saved);
        }
        return toResponse(saved);
    }

    /** Locks the document and reloads it, so no stale copy from the persistence context is used. */
    public PurchaseInvoice lockFresh(UUID invoiceId) {
        // The lookup locks the row, and refresh reloads its state, because a document already in
        // the persistence context would otherwise keep the state read earlier in this transaction.
        // A missing id gives NoSuchElementException.
        PurchaseInvoice invoice = purchaseInvoiceRepository.lockById(invoiceId).orElseThrow(
                () -> new NoSuchElementException("Документът не е намерен: " + invoiceId));
        if (entityManager != null && entityManager.contains(invoice)) {
            entityManager.refresh(invoice);
        }
        return invoice;
    }

    /** Line id to warehouse batch id for every booked line. */
    public Map<UUID, UUID> bookedLines(PurchaseInvoice invoice) {
        // Where a line records a batch, that batch wins over a lot found in the warehouse.
        return lotsOf(invoice).booked();
    }

    /**
     * Reads the document's lots from the warehouse and sorts them into lots of known
     * lines and orphans not pointed to by any line.
     */
    public DeliveryLots lotsOf(PurchaseInvoice invoice) {
        // recorded maps line id to the batch held on that line, lineIds holds every saved line,
        // and pointed holds batch ids some line already records.
        Map<UUID, UUID> recorded = new java.util.LinkedHashMap<>();
        java.util.Set<UUID> lineIds = new java.util.HashSet<>();
        java.util.Set<UUID> pointed = new java.util.HashSet<>();
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            if (line.getId() != null) {
                lineIds.add(line.getId());
            }
            if (line.getInventoryBatchId() != null) {
                recorded.put(line.getId(), line.getInventoryBatchId());
                pointed.add(line.getInventoryBatchId());
            }
        }
        List<InventoryServiceClient.LotView> lots;
        try {
            // An unsaved document has no lots, so the warehouse is not called. Any failure becomes
            // IllegalStateException, telling the operator nothing was changed.
            lots = invoice.getId() == null
                    ? List.of() : inventoryServiceClient.documentLots(invoice.getId());
        } catch (RuntimeException unreadable) {
            throw new IllegalStateException(
                    "Складът не отговори дали част от стоката на документа вече е заприходена ("
                            + warehouseSays(unreadable) + "). Нищо не е променено -"
                            + " опитай отново след малко.",
                    unreadable);
        }
        Map<UUID, InventoryServiceClient.LotView> byLine = new LinkedHashMap<>();
        List<InventoryServiceClient.LotView> orphans = new java.util.ArrayList<>();
        // A null list from the client counts as empty.
        for (InventoryServiceClient.LotView lot : lots == null ? List.<InventoryServiceClient.LotView>of() : lots) {
            // A lot naming one of this document's lines belongs to that line; only the first lot
            // per line is kept.
            if (lot.sourceLineId() != null && lineIds.contains(lot.sourceLineId())) {
                byLine.putIfAbsent(lot.sourceLineId(), lot);
            } else if (!pointed.contains(lot.batchId())) {
                orphans.add(lot);
            }
        }
        return new DeliveryLots(byLine, orphans, recorded);
    }

    /** What the warehouse holds for a document, compared with its lines. */
    public record DeliveryLots(Map<UUID, InventoryServiceClient.LotView> byLine,
                               List<InventoryServiceClient.LotView> orphans,
                               Map<UUID, UUID> recorded) {

        /**
         * An empty result with no lots, orphans or recorded batches, for which any() is false.
         */
        public static DeliveryLots none() {
            return new DeliveryLots(Map.of(), List.of(), Map.of());
        }

        public boolean any() {
            return !byLine.isEmpty() || !orphans.isEmpty() || !recorded.isEmpty();
        }

        /** Booked lines, recorded on the line or found in the warehouse. */
        public Map<UUID, UUID> booked() {
            // Starts from recorded, so putIfAbsent keeps a line's own batch where both exist.
            Map<UUID, UUID> booked = new LinkedHashMap<>(recorded);
            byLine.forEach((line, lot) -> booked.putIfAbsent(line, lot.batchId()));
            return booked;
        }

        /**
         * Needs no batch id: a recorded batch or any lot naming the line is enough.
         */
        public boolean booked(PurchaseInvoiceLine line) {
            return line.getInventoryBatchId() != null || byLine.containsKey(line.getId());
        }

        /** Lots of lines that do not yet record their batch. */
        public Map<UUID, InventoryServiceClient.LotView> unrecorded(PurchaseInvoice invoice) {
            // Iterates the document's lines, so the result follows their order.
            Map<UUID, InventoryServiceClient.LotView> out = new LinkedHashMap<>();
            for (PurchaseInvoiceLine line : invoice.getLines()) {
                InventoryServiceClient.LotView lot = byLine.get(line.getId());
                if (line.getInventoryBatchId() == null && lot != null) {
                    out.put(line.getId(), lot);
                }
            }
            return out;
        }

        /** Unrecorded lots that no longer match their line. */
        public Map<UUID, InventoryServiceClient.LotView> differing(PurchaseInvoice invoice) {
            Map<UUID, InventoryServiceClient.LotView> out = new LinkedHashMap<>();
            // Each unrecorded lot is compared with its line by article and quantity only; price,
            // batch and expiry are not checked.
            unrecorded(invoice).forEach((lineId, lot) -> {
                PurchaseInvoiceLine line = invoice.getLines().stream()
                        .filter(l -> lineId.equals(l.getId())).findFirst().orElse(null);
                if (line != null && !sameGoods(line, lot)) {
                    out.put(lineId, lot);
                }
            });
            return out;
        }

        /** Pairs orphan lots with unbooked lines of the same article and quantity. */
        public OrphanPairing pairOrphans(PurchaseInvoice invoice) {
            Map<UUID, UUID> paired = new LinkedHashMap<>();
            List<InventoryServiceClient.LotView> unmatched = new java.util.ArrayList<>();
            // An ordered copy, so older lines take orphans first; booked lines cannot take one.
            List<PurchaseInvoiceLine> free = new java.util.ArrayList<>(
                    PurchaseInvoiceService.ordered(invoice.getLines()));
            free.removeIf(this::booked);
            // Each orphan takes the first free line with the same article and quantity, and that
            // line leaves the pool. Example: orphans A×5 and A×5 against lines A×5 and A×5 give
            // one pair each; a third A×5 orphan would be unmatched.
            for (InventoryServiceClient.LotView orphan : orphans) {
                PurchaseInvoiceLine line = free.stream()
                        .filter(l -> sameGoods(l, orphan)).findFirst().orElse(null);
                if (line == null) {
                    unmatched.add(orphan);
                } else {
                    free.remove(line);
                    paired.put(line.getId(), orphan.batchId());
                }
            }
            return new OrphanPairing(paired, unmatched);
        }

        /**
         * Matches a line with a lot by article and quantity. Unlike the outer sameGoods for
         * requests, it ignores price, batch and expiry.
         */
        private static boolean sameGoods(PurchaseInvoiceLine line, InventoryServiceClient.LotView lot) {
            return Objects.equals(line.getArticleId(), lot.articleId())
                    && line.getQuantity() != null && lot.receivedQuantity() != null
                    && line.getQuantity().compareTo(lot.receivedQuantity()) == 0;
        }
    }

    /** The result of pairing orphan lots with lines. */
    public record OrphanPairing(Map<UUID, UUID> paired,
                                List<InventoryServiceClient.LotView> unmatched) {}

    /** Lots already in the warehouse that the lines can take over without booking again. */
    Map<UUID, UUID> takeOver(PurchaseInvoice invoice) {
        // Reads the lots once and fails the completion if the warehouse does not answer.
        DeliveryLots lots = lotsOf(invoice);
        Map<UUID, UUID> taken = new LinkedHashMap<>();
        Map<UUID, InventoryServiceClient.LotView> differing = lots.differing(invoice);
        // Unrecorded lots that still match their line are taken. Differing ones are left out, so
        // those lines get no lot here.
        lots.unrecorded(invoice).forEach((line, lot) -> {
            if (!differing.containsKey(line)) {
                taken.put(line, lot.batchId());
            }
        });
        // Orphans paired with free lines are added. Their line ids never clash with the first set,
        // because pairOrphans only uses unbooked lines and lines with lots count as booked.
        taken.putAll(lots.pairOrphans(invoice).paired());
        return taken;
    }

    /** Rewrites the line as the lot was booked in the warehouse. */
    public void enterAsBooked(PurchaseInvoiceLine line, InventoryServiceClient.LotView lot) {
        // Only a different article replaces the article fields, and then producer data comes from
        // the lot.
        if (!Objects.equals(line.getArticleId(), lot.articleId())) {
            ProductServiceClient.ProductView article;
            // If the article can't be read, the id still comes from the lot, and name and VAT stay
            // as they were.
            try {
                article = productServiceClient.getById(lot.articleId());
            } catch (RuntimeException unreadable) {
                // The article id is still taken from the lot; name and VAT stay as they are.
                article = null;
            }
            line.setArticleId(lot.articleId());
            if (article != null) {
                line.setArticleName(article.name());
                line.setVatPercent(article.vatPercent());
            }
            line.setProducerName(lot.producerName());
            line.setProducerLocation(lot.producerLocation());
            line.setCountryOfOrigin(lot.countryOfOrigin());
        }
        // Quantity, price and batch number are copied only when the lot has them, and the price is
        // rounded to cents.
        if (lot.receivedQuantity() != null) {
            line.setQuantity(lot.receivedQuantity());
        }
        if (lot.purchasePrice() != null) {
            line.setUnitPriceExclVat(round2(lot.purchasePrice()));
        }
        if (lot.batchNumber() != null) {
            line.setBatchNumber(lot.batchNumber());
        }
        // Expiry is always copied, so a lot without one clears the line's.
        line.setExpiryDate(lot.expiryDate());
    }

    /**
     * A readable reason from a failed warehouse call: a timeout, the "message" of the
     * error body, the HTTP status, or the exception message.
     */
    static String warehouseSays(Throwable failure) {
        // Walks the cause chain and stops at a null cause or one that is its own cause.
        for (Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // A retryable Feign error or an I/O error anywhere in the chain is reported as no
            // answer in time, with the outermost failure's message when it has one.
            if (t instanceof RetryableException || t instanceof IOException) {
                return "складът не отговори навреме (" + (failure.getMessage() == null
                        ? t.getClass().getSimpleName() : failure.getMessage().trim()) + ")";
            }
            // The first Feign error with a real HTTP status decides: the textual "message" of its
            // JSON body when present, otherwise the status.
            if (t instanceof FeignException feignError && feignError.status() > 0) {
                try {
                    String body = feignError.contentUTF8();
                    if (body != null && !body.isBlank()) {
                        // Example: a body {"message":" out of stock "} gives "out of stock"; a
                        // non-JSON body or a non-text message falls back to the status.
                        JsonNode message = new ObjectMapper().readTree(body).path("message");
                        if (message.isTextual() && !message.asText().isBlank()) {
                            return message.asText().trim();
                        }
                    }
                } catch (Exception ignored) {
                    // unreadable body - fall back to the status
                }
                return "складът отказа (HTTP " + feignError.status() + ")";
            }
        }
        // When nothing in the chain is recognized, the failure's own trimmed message is used, else
        // its class name.
        final String message = failure.getMessage();
        return message != null && !message.isBlank() ? message.trim()
                : failure.getClass().getSimpleName();
    }

    @Transactional(readOnly = true)
    public PurchaseInvoiceResponse getById(UUID id) {
        return toResponse(findOrThrow(id));
    }

    @Transactional(readOnly = true)
    public List<PurchaseInvoiceResponse> listPending() {
        // Oldest first by creation time.
        return toResponses(purchaseInvoiceRepository.findByStatusOrderByCreatedAtAsc(
                PurchaseInvoiceStatus.PENDING));
    }

    @Transactional(readOnly = true)
    public List<PurchaseInvoiceResponse> listAll() {
        return toResponses(purchaseInvoiceRepository.findAll());
    }

    /** Bank payments for the whole list are fetched in one call. */
    private List<PurchaseInvoiceResponse> toResponses(List<PurchaseInvoice> invoices) {
        // Only saved documents paid by BANK need a payment lookup.
        List<UUID> byBank = invoices.stream()
                .filter(i -> i.getId() != null
                        && "BANK".equalsIgnoreCase(i.getPaymentMethod()))
                .map(PurchaseInvoice::getId)
                .toList();
        // One call covers the whole list; with no such documents, or no bank module, the map is
        // empty.
        Map<UUID, BankPaymentDtos.BankPaymentResponse> payments =
                bankPayments != null && !byBank.isEmpty()
                        ? bankPayments.byInvoices(byBank) : Map.of();
        return invoices.stream().map(i -> toResponse(i, payments)).collect(Collectors.toList());
    }

    /** Delivery history of an article, newest lines first. */
    @Transactional(readOnly = true)
    public PagedResponse<ArticleDeliveryHistoryEntryResponse> getDeliveryHistoryForArticle(
            UUID articleId, int page, int size) {
        // PageRequest.of rejects a negative page or a size below one with
        // IllegalArgumentException.
        Page<PurchaseInvoiceLine> result =
                purchaseInvoiceLineRepository.findByArticleIdOrderByAddedAtDesc(
                        articleId, PageRequest.of(page, size));

        List<ArticleDeliveryHistoryEntryResponse> items = result.getContent().stream()
                .map(this::toDeliveryHistoryEntry)
                .collect(Collectors.toList());

        return new PagedResponse<>(items, result.hasNext(), result.getTotalElements());
    }

    /** Distinct articles ever delivered by the supplier. */
    @Transactional(readOnly = true)
    public List<SupplierArticleResponse> listArticlesForSupplier(UUID supplierId) {
        return purchaseInvoiceLineRepository.findDistinctArticlesBySupplierId(supplierId)
                .stream()
                .map(a -> new SupplierArticleResponse(a.getArticleId(), a.getArticleName()))
                .collect(Collectors.toList());
    }

    private ArticleDeliveryHistoryEntryResponse toDeliveryHistoryEntry(PurchaseInvoiceLine line) {
        PurchaseInvoice invoice = line.getPurchaseInvoice();
        // The incl-VAT unit price is computed as newLine does it: a multiplier at six decimals,
        // then the result rounded to cents.
        BigDecimal multiplier = BigDecimal.ONE.add(
                line.getVatPercent().divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        BigDecimal unitPriceInclVat = round2(line.getUnitPriceExclVat().multiply(multiplier));

        return new ArticleDeliveryHistoryEntryResponse(
                invoice.getId(),
                invoice.getInvoiceNumber(),
                invoice.getSupplierName(),
                invoice.getInvoiceDate(),
                line.getQuantity(),
                line.getUnitPriceExclVat(),
                unitPriceInclVat,
                line.getBatchNumber(),
                line.getExpiryDate(),
                line.getAddedAt(),
                invoice.getStatus(),
                invoice.getDeliveryDate(),
                invoice.getDocumentType(),
                invoice.getSupplierId(),
                invoice.getSupplierEik(),
                line.getInventoryBatchId(),
                invoice.getLocationId(),
                line.getId(), line.getSupplierLot(), line.getProducerName(),
                line.getCountryOfOrigin(), invoice.getResolvedAt(),
                invoice.getDocumentFile());
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * The moment the goods enter the warehouse: the start of an earlier delivery date,
     * otherwise the completion time.
     */
    static Instant deliveryInstant(LocalDate deliveryDate, Instant completedAt) {
        // The same zone as STORE_ZONE, named again.
        ZoneId sofia = ZoneId.of("Europe/Sofia");
        // Example: a delivery date before today's local date gives the start of that day in the
        // store zone. A date equal to today, a later one or none gives the completion time, so
        // goods are never booked in the future.
        if (deliveryDate != null && deliveryDate.isBefore(completedAt.atZone(sofia).toLocalDate())) {
            return deliveryDate.atStartOfDay(sofia).toInstant();
        }
        return completedAt;
    }

    /** Fills a missing producer or country of origin from the article; failures are ignored. */
    private void applyArticleOrigin(PurchaseInvoiceLine line) {
        // Nothing to fill when both are present; the producer location is never filled here.
        if (line.getProducerName() != null && line.getCountryOfOrigin() != null) {
            return;
        }
        try {
            // A failure or a null answer leaves the line unchanged. Only missing fields are
            // filled, and blank values from the article become null.
            ProductServiceClient.ArticleOriginView origin = productServiceClient.origin(line.getArticleId());
            if (origin == null) {
                return;
            }
            if (line.getProducerName() == null) {
                line.setProducerName(trimToNull(origin.manufacturerName()));
            }
            if (line.getCountryOfOrigin() == null) {
                line.setCountryOfOrigin(trimToNull(origin.countryOfOrigin()));
            }
        } catch (RuntimeException e) {
            // origin is optional - the line is booked without it
        }
    }

    private static String trimToNull(String s) {
        return s != null && !s.isBlank() ? s.trim() : null;
    }

    PurchaseInvoice findOrThrow(UUID id) {
        return purchaseInvoiceRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Документът не е намерен: " + id));
    }

    /**
     * Only NotFound becomes NoSuchElementException; other partner service failures propagate.
     */
    PartnerServiceClient.PartnerView fetchSupplier(UUID supplierId) {
        PartnerServiceClient.PartnerView partner;
        try {
            partner = partnerServiceClient.getById(supplierId);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException("Контрагент с ID " + supplierId + " не съществува.");
        }
        if (!partner.supplier()) {
            throw new IllegalArgumentException(
                    "Контрагент '" + partner.name() + "' не е маркиран като доставчик.");
        }
        return partner;
    }

    /**
     * The same NotFound mapping as fetchSupplier, without the supplier flag check.
     */
    private ProductServiceClient.ProductView fetchArticle(UUID articleId) {
        try {
            return productServiceClient.getById(articleId);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException("Артикул с ID " + articleId + " не съществува.");
        }
    }

    private BigDecimal round2(BigDecimal value) {
        // HALF_UP: 10.005 becomes 10.01, 10.004 becomes 10.00.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * A sum of already rounded line totals, which can differ by cents from rounding the whole sum
     * once.
     */
    private BigDecimal sumLinesInclVat(PurchaseInvoice invoice) {
        return invoice.getLines().stream()
                .map(PurchaseInvoiceService::lineTotalInclVat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 1 + {@code vatPercent}/100. */
    static BigDecimal vatMultiplier(BigDecimal vatPercent) {
        // Six decimals: VAT 20 gives 1.200000, VAT 9 gives 1.090000.
        return BigDecimal.ONE.add(vatPercent.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
    }

    /** Line total including VAT, rounded to the cent. */
    static BigDecimal lineTotalInclVat(PurchaseInvoiceLine line) {
        // Example: 10.00 × 3 × 1.200000 = 36.000000, rounded to 36.00.
        return line.getUnitPriceExclVat()
                .multiply(line.getQuantity())
                .multiply(vatMultiplier(line.getVatPercent()))
                .setScale(2, RoundingMode.HALF_UP);
    }

    PurchaseInvoiceResponse toResponse(PurchaseInvoice invoice) {
        // A single document needs one bank lookup when paid by BANK; lists go through toResponses
        // instead.
        Map<UUID, BankPaymentDtos.BankPaymentResponse> payment =
                bankPayments != null && invoice.getId() != null
                        && "BANK".equalsIgnoreCase(invoice.getPaymentMethod())
                        ? bankPayments.byInvoices(List.of(invoice.getId())) : Map.of();
        return toResponse(invoice, payment);
    }

    private PurchaseInvoiceResponse toResponse(PurchaseInvoice invoice,
                                               Map<UUID, BankPaymentDtos.BankPaymentResponse> payments) {
        List<PurchaseInvoiceLineResponse> lines = invoice.getLines().stream().map(l -> {
            // Per-line figures for display. The line total uses lineTotalInclVat, the same
            // function as the completion check, so the response total equals what completion
            // compares.
            BigDecimal unitPriceInclVat = round2(l.getUnitPriceExclVat().multiply(vatMultiplier(l.getVatPercent())));
            BigDecimal lineTotalExclVat = round2(l.getUnitPriceExclVat().multiply(l.getQuantity()));
            BigDecimal lineTotalInclVat = lineTotalInclVat(l);
            return new PurchaseInvoiceLineResponse(
                    l.getId(), l.getArticleId(), l.getArticleName(), l.getBatchNumber(),
                    l.getQuantity(), l.getUnitPriceExclVat(), unitPriceInclVat, l.getVatPercent(),
                    lineTotalExclVat, lineTotalInclVat,
                    l.isPriceChanged(), l.getPreviousPurchasePrice(),
                    l.getExpiryDate(),
                    l.getInventoryBatchId(),
                    l.getAddedAt(),
                    l.getSupplierLot(), l.getReceivedTemperature(),
                    l.getPackagingOk(), l.getLabelOk(),
                    l.getAccompanyingDocument(), l.getControlNote(),
                    l.getAcceptedBy(), l.getAcceptedAt(),
                    l.getProducerName(), l.getProducerLocation(), l.getCountryOfOrigin(),
                    l.getClientRequestId());
        }).collect(Collectors.toList());
        BigDecimal linesTotalInclVat = lines.stream()
                .map(PurchaseInvoiceLineResponse::lineTotalInclVat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        String orderNumber = null;
        List<PurchaseOrderDtos.ComparisonLine> comparison = List.of();
        // A linked order is loaded for its number and for the comparison with the document.
        if (invoice.getPurchaseOrderId() != null) {
            PurchaseOrder order = purchaseOrderService.findOrThrow(invoice.getPurchaseOrderId());
            orderNumber = order.getOrderNumber();
            comparison = purchaseOrderService.compare(order, invoice);
        }

        // The difference is the amount minus the lines total, so a positive value means the lines
        // still fall short.
        return new PurchaseInvoiceResponse(
                invoice.getId(),
                invoice.getSupplierId(),
                invoice.getSupplierName(),
                invoice.getSupplierEik(),
                invoice.getAmount(),
                linesTotalInclVat,
                // A free delivery has no amount to differ from.
                isFree(invoice) ? BigDecimal.ZERO : invoice.getAmount().subtract(linesTotalInclVat),
                invoice.getInvoiceNumber(),
                invoice.getInvoiceDate(),
                invoice.getDeliveryDate(),
                invoice.getTransportType(),
                invoice.getRegistrationNumber(),
                invoice.getStatus(),
                invoice.getCreatedBy(),
                invoice.getCreatedAt(),
                invoice.getResolvedBy(),
                invoice.getResolvedAt(),
                lines,
                invoice.getPurchaseOrderId(),
                orderNumber,
                comparison,
                invoice.getDocumentFile(),
                invoice.getDocumentType(),
                invoice.getPaymentMethod(),
                invoice.getLocationId(),
                invoice.getIncomingJournalState() == null
                        ? null : invoice.getIncomingJournalState().name(),
                invoice.getIncomingJournalNote(),
                invoice.getId() != null
                        && "BANK".equalsIgnoreCase(invoice.getPaymentMethod())
                        ? payments.get(invoice.getId()) : null,
                invoice.isInvoiceDateEntered());
    }

    /** Syncs the bank payment of a document after its payment method may have changed. */
    void syncBankPayment(PurchaseInvoice invoice, String by, String readIban,
                         String previousMethod) {
        // The flag is true only when the document is now BANK and the previous method was not.
        // completeProcessing passes null as previous, so any BANK document counts as newly BANK
        // there.
        if (bankPayments != null) {
            bankPayments.sync(invoice, by, readIban,
                    "BANK".equalsIgnoreCase(invoice.getPaymentMethod())
                            && !"BANK".equalsIgnoreCase(previousMethod));
        }
    }

}
