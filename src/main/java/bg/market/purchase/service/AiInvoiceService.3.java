package bg.market.purchase.service;
import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.AddInvoiceLineRequest;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.dto.CreatePendingInvoiceRequest;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.dto.UpdateDocumentDetailsRequest;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    private final AiInvoiceScanRepository scanRepository;
    private final PurchaseInvoiceService purchaseInvoiceService;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;

    /**
     * What opening an approval produced: the invoice, the document's pages,
     * the lots already booked per line, whether the delivery was already
     * resolved, a notice for the operator, the request that was used, and
     * what approval did to the supplier's card.
     */
    record Opened(UUID invoiceId, List<UUID> pageIds,
                  Map<UUID, UUID> booked, boolean resolved, String notice,
                  AiDtos.ApproveRequest request,
                  String cardNotice, boolean lookupDue, String cardName) {
        Opened(UUID invoiceId, List<UUID> pageIds, Map<UUID, UUID> booked,
               boolean resolved, String notice, AiDtos.ApproveRequest request) {
            this(invoiceId, pageIds, booked, resolved, notice, request, null, false, null);
        }
    }

    private ApprovalInFlight inFlight = new ApprovalInFlight();

    /** What approving a document did to the supplier's card. */
    record CardDone(String notice, boolean lookupDue, String cardName) {}

    /** What opening found: the head row, locked, and all of that document's pages. */
    record DocumentRows(AiInvoiceScan head, List<AiInvoiceScan> pages) {
        List<UUID> pageIds() {
            return pages.stream().map(AiInvoiceScan::getId).toList();
        }
    }

    Opened openApproval(UUID id, AiDtos.ApproveRequest asked, List<UUID> withoutLines,
                        String approvedBy) {
        DocumentRows rows = lockDocument(id);
        AiInvoiceScan scan = rows.head();
        refuseApproval(scan);
        if (asked == null && !unfinished(scan)) {
            throw new IllegalStateException(
                    "Одобряването на този документ не е започвало (или вече е отказано) - одобри го с „Одобри“.");
        }
        PurchaseInvoice unfinished = unfinishedApproval(scan);
        if (asked == null && unfinished == null) {
            throw new IllegalStateException(
                    "Доставката, която одобряването записа, вече я няма - откажи одобряването и одобри документа наново.");
        }
        refusePagesStartedOnTheirOwn(rows.pages());
        Instant holdUntil = inFlight.until(scan.getId(), scan.getApprovalSettlesAt(),
                scan.getApprovalBookingSince());

        List<UUID> pageIds = rows.pageIds();
        Instant now = Instant.now();
        if (scan.getApprovalStartedAt() == null || scan.getPurchaseInvoiceId() == null) {
            scan.setApprovalStartedAt(now);
            scan.setApprovalStartedBy(approvedBy);
        }
        /* A new attempt clears the failure left by the previous one. */
        scan.setApprovalFailedAt(null);
        scan.setApprovalFailure(null);
        scan.setApprovalFailedLineId(null);
        scan.setApprovalSettlesAt(holdUntil);
        scan.setApprovalBookingSince(now);

        AiDtos.ApproveRequest request = asked;
        String notice = null;
        PurchaseInvoiceService.DeliveryLots known = null;
        PurchaseInvoice invoice = null;
        if (unfinished != null) {
            boolean paidByWithdrawal = purchaseInvoiceRepository.withdrawalsFor(unfinished.getId()) > 0;
            /* Already resolved elsewhere: the document is marked as entered
               with that delivery as it stands, and any difference is only
               reported. */
            if (unfinished.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
                if (request == null) {
                    request = requestFrom(scan, unfinished, Map.of(), true);
                }
                refuseStaleApproval(scan, request.pages());
                List<String> differs = differences(scan, unfinished, request, paidByWithdrawal, Map.of());
                scan.setApprovalBookingSince(null);
                scanRepository.save(scan);
                return new Opened(unfinished.getId(), pageIds, Map.of(), true,
                        differs.isEmpty() ? null : "Доставката беше заприходена от Операции → "
                                + "Доставки, преди одобряването да завърши - документът е отбелязан като въведен "
                                + "с нея, както е там. Одобреното се различаваше от нея: "
                                + String.join("; ", differs) + ".",
                        request);
            }
            known = purchaseInvoiceService.lotsOf(unfinished);
            dropLines(unfinished, withoutLines, known, holdUntil);

            /* Stock was already booked for this delivery: the lines are brought
               in line with what the warehouse holds instead of being rewritten. */
            if (known.any()) {
                PurchaseInvoiceService.OrphanPairing orphans = known.pairOrphans(unfinished);
                if (!orphans.unmatched().isEmpty()) {
                    throw new UnfinishedApprovalException(
                            orphansWithoutALine(orphans.unmatched(), unfinished, scan));
                }
                Map<UUID, InventoryServiceClient.LotView> asBooked = known.differing(unfinished);
                if (request == null) {
                    request = requestFrom(scan, unfinished, asBooked, true);
                    notice = correctedNotice(unfinished, request);
                }
                refuseStaleApproval(scan, request.pages());
                List<String> differs = goodsDifferences(scan, unfinished, request, paidByWithdrawal, asBooked);
                if (!differs.isEmpty()) {
                    throw new UnfinishedApprovalException(bookedDiffers(differs));
                }
                List<String> entered = new ArrayList<>();
                for (PurchaseInvoiceLine line : PurchaseInvoiceService.ordered(unfinished.getLines())) {
                    InventoryServiceClient.LotView lot = asBooked.get(line.getId());
                    if (lot != null) {
                        String before = "„" + line.getArticleName() + "“ "
                                + goods(line.getQuantity(), line.getUnitPriceExclVat(),
                                line.getBatchNumber(), line.getExpiryDate());
                        purchaseInvoiceService.enterAsBooked(line, lot);
                        entered.add("ред " + before + " е въведен така, както е заприходен в склада: „"
                                + line.getArticleName() + "“ "
                                + goods(line.getQuantity(), line.getUnitPriceExclVat(),
                                        line.getBatchNumber(), line.getExpiryDate()));
                    }
                }
                if (!entered.isEmpty()) {
                    notice = join(notice, "Част от стоката беше заприходена в склада, преди "
                            + "редът ѝ да бъде променен - " + String.join("; ", entered) + ".");
                }
                applyHeader(unfinished, request, approvedBy);
                String previousMethod = unfinished.getPaymentMethod();
                unfinished.setPaymentMethod(request.paymentMethod());
                unfinished.setDocumentType(request.documentType());
                unfinished.setAmount(sumLinesInclVat(unfinished));
                purchaseInvoiceRepository.save(unfinished);
                purchaseInvoiceService.syncBankPayment(unfinished, approvedBy,
                        readIban(scan), previousMethod);
                scanRepository.save(scan);

                Map<UUID, UUID> booked = new LinkedHashMap<>();
                known.unrecorded(unfinished).forEach((boughtLine, boughtLot)
                        -> booked.put(boughtLine, boughtLot.batchId()));
                booked.putAll(orphans.paired());
                return new Opened(unfinished.getId(), pageIds, booked, false, notice, request);
            }
            if (request == null) {
                request = requestFrom(scan, unfinished, Map.of(), false);
                notice = correctedNotice(unfinished, request);
            }
            refuseStaleApproval(scan, request.pages());

            /* A delivery paid by withdrawal keeps its invoice only while the
               request still names it and its supplier; otherwise it stays
               unless another waiting invoice would take its place. */
            boolean stays = paidByWithdrawal
                    ? unfinished.getId().equals(request.pendingInvoiceId())
                            && Objects.equals(unfinished.getSupplierId(), request.supplierId())
                    : waitingInvoice(request) == null;
            if (holdUntil != null) {
                refuseChangeWhileSettling(holdUntil, asked == null,
                        stays ? settlingDifferences(scan, unfinished, request, paidByWithdrawal)
                              : List.of("доставката би се сменила с друга"));
            }
            if (stays) {
                invoice = unfinished;
            } else {
                abandon(unfinished);
                scan.setPurchaseInvoiceId(null);
                known = null;
            }
        } else {
            refuseStaleApproval(scan, request.pages());
        }

        /* Checked after the choice above: which invoice approval keeps decides
           whether it would meet itself here. A match on the number is always
           refused, any other match needs confirmation. */
        DuplicateDelivery.Match twin = duplicateOf(request,
                invoice == null ? null : invoice.getId());
        if (twin != null && (twin.sameNumber() || !request.confirmDuplicate())) {
            throw new DuplicateDeliveryException(DuplicateDelivery.sentence(twin)
                    + (twin.sameNumber()
                    ? " Ако документът е различен, поправи номера му." : ""), twin);
        }

        AiDtos.ApproveRequest approved = request;
        List<AddInvoiceLineRequest> wanted = approved.lines().stream()
                .map(approvedLine -> lineRequest(approvedLine, approved))
                .toList();
        if (invoice != null) {
            if (!Objects.equals(invoice.getSupplierId(), request.supplierId())) {
                PartnerServiceClient.PartnerView firm = purchaseInvoiceService
                        .fetchSupplier(request.supplierId());
                invoice.setSupplierId(firm.id());
                invoice.setSupplierName(firm.name());
                invoice.setSupplierEik(firm.eik());
            }
            /* The location only moves while nothing has been withdrawn. */
            if (purchaseInvoiceRepository.withdrawalsFor(invoice.getId()) == 0) {
                invoice.setLocationId(request.locationId());
            }
            if (request.invoiceDate() != null) {
                invoice.setInvoiceDate(request.invoiceDate());
            }
            purchaseInvoiceRepository.save(invoice);
            purchaseInvoiceService.updateDocumentDetails(invoice.getId(),
                    new UpdateDocumentDetailsRequest(request.invoiceNumber().trim(),
                            request.deliveryDate(), null, null),
                    approvedBy, PurchaseInvoiceService.NUMBER_AND_DATE);
            purchaseInvoiceService.setLines(invoice.getId(), wanted, approvedBy, known);
        } else {
            invoice = waitingInvoice(request);
            if (invoice == null) {
                PurchaseInvoiceResponse created = purchaseInvoiceService.createPendingInvoice(
                        new CreatePendingInvoiceRequest(request.supplierId(),
                                BigDecimal.ONE, request.locationId()),
                        approvedBy);
                invoice = purchaseInvoiceService.findOrThrow(created.id());
            }
            if (request.invoiceDate() != null) {
                invoice.setInvoiceDate(request.invoiceDate());
            }
            purchaseInvoiceService.updateDocumentDetails(invoice.getId(),
                    new UpdateDocumentDetailsRequest(request.invoiceNumber().trim(),
                            request.deliveryDate(), null, null),
                    approvedBy, PurchaseInvoiceService.NUMBER_AND_DATE);
            for (AddInvoiceLineRequest line : wanted) {
                purchaseInvoiceService.addLine(invoice.getId(), line, approvedBy);
            }
        }
        /* Names are remembered under the firm the document actually settles to:
           the one on file may have just been replaced by this very approval. */
        rememberSupplierNames(scan, request, invoice.getSupplierName(), approvedBy);
        CardDone card = enrichSupplier(scan, request);
        rememberSupplierSpelling(scan, request, approvedBy);
        PurchaseInvoice withLines = purchaseInvoiceService.findOrThrow(invoice.getId());
        withLines.setDocumentFile(scan.getDocumentFile());
        withLines.setDocumentType(request.documentType());
        String previousMethod = withLines.getPaymentMethod();
        withLines.setPaymentMethod(request.paymentMethod());
        withLines.setAmount(sumLinesInclVat(withLines));
        purchaseInvoiceRepository.save(withLines);
        purchaseInvoiceService.syncBankPayment(withLines, approvedBy,
                readIban(scan), previousMethod);
        scan.setPurchaseInvoiceId(withLines.getId());
        scanRepository.save(scan);
        return new Opened(withLines.getId(), pageIds, Map.of(), false, notice, request,
                card.notice(), card.lookupDue(), card.cardName());
    }

    /** Joins two notices, either of which may be null. */
    private static String join(String first, String second) {
        return first == null ? second : second == null ? first : first + " " + second;
    }

    /** Carries the request's number and dates onto the invoice being adopted. */
    private void applyHeader(PurchaseInvoice invoice, AiDtos.ApproveRequest request, String approvedBy) {
        String number = request.invoiceNumber() != null && !request.invoiceNumber().isBlank()
                ? request.invoiceNumber().trim()
                /* A request without a number keeps the one already there. */
                : invoice.getInvoiceNumber();
        if (request.invoiceDate() != null) {
            invoice.setInvoiceDate(request.invoiceDate());
        }
        /* Number and delivery date are rewritten only when they actually change. */
        if (!Objects.equals(number, invoice.getInvoiceNumber())
                || !Objects.equals(request.deliveryDate(), invoice.getDeliveryDate())) {
            purchaseInvoiceRepository.save(invoice);

            purchaseInvoiceService.updateDocumentDetails(invoice.getId(),
                    new UpdateDocumentDetailsRequest(number, request.deliveryDate(),
                            invoice.getTransportType(), invoice.getRegistrationNumber()),
                    approvedBy);
        }
    }

    /** Tells which header fields were taken from the draft as corrected after approval began. */
    private static String correctedNotice(PurchaseInvoice invoice, AiDtos.ApproveRequest request) {
        List<String> taken = headerDifferences(invoice, request);
        return taken.isEmpty() ? null
                : "Взето е поправеното в черновата след започването на одобряването: "
                + String.join("; ", taken) + ".";
    }

    /**
     * Removes the lines the operator left out, refusing while stock may still
     * be booking for the delivery or when the line is already in stock.
     */
    private void dropLines(PurchaseInvoice invoice, List<UUID> withoutLines, PurchaseInvoiceService.DeliveryLots lots,
            Instant holdUntil) {
        if (withoutLines != null && !withoutLines.isEmpty()) {
            boolean dropped = false;
            for (UUID lineId : withoutLines) {
                PurchaseInvoiceLine line = invoice.getLines().stream()
                        .filter(candidate -> lineId.equals(candidate.getId())).findFirst().orElse(null);
                if (line == null) {
                    continue;
                }
                String name = line.getArticleName() == null ? "артикул"
                        : line.getArticleName();
                if (holdUntil != null) {
                    throw new UnfinishedApprovalException("Ред „" + name
                            + "“ не може да се махне сега: складът може още да довършва заприхождаване, което одобряването беше започнало, и до "
                            + DateTimeFormatter.ofPattern("HH:mm:ss").format(holdUntil.atZone(STORE_ZONE))
                            + " доставката остава точно както е записана. Опитай пак след "
                            + inAWhile(secondsUntil(holdUntil)));
                }
                if (lots.booked(line)) {
                    throw new UnfinishedApprovalException("Ред „" + name
                            + "“ вече е заприходен в склада - не може да се махне: стоката му е в склада. Натисни „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата), без да го махаш - нищо няма да се заприходи втори път.");
                }
                invoice.getLines().remove(line);
                dropped = true;
            }
            if (dropped) {
                purchaseInvoiceRepository.save(invoice);
            }
        }
    }

    /** Turns an approved line into an invoice line, the price rounded to cents. */
    private static AddInvoiceLineRequest lineRequest(AiDtos.ApproveLine line,
                                                     AiDtos.ApproveRequest request) {
        return new AddInvoiceLineRequest(line.articleId(), batchOf(line, request),
                line.quantity(), line.unitPriceExclVat().setScale(2, RoundingMode.HALF_UP),
                null, true, line.expiryDate(), null, null, null);
    }

}
