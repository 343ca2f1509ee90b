/*
 * Manages supplier return protocols, from draft to confirmed or cancelled. create checks that the
 * partner is a supplier and can tie the return to a purchase invoice from that same supplier. It
 * builds lines priced from the request or from the article's purchase price, with batch numbers
 * taken from the article's active batches. confirm works only on a non-empty draft: it picks a
 * free protocol number for the shop-zone day and writes off every line in the inventory service,
 * and only then sets the status, confirmer and credit amount. toResponse recomputes line and
 * document totals from the stored lines using the shared rounding helpers.
 */
package bg.market.purchase.service;

import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.SupplierReturn;
import bg.market.purchase.domain.SupplierReturnLine;
import bg.market.purchase.domain.SupplierReturnStatus;
import bg.market.purchase.dto.SupplierReturnDtos;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.purchase.repository.SupplierReturnRepository;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Протоколи за връщане към доставчик.
 */
@Service
public class SupplierReturnService {

    private final SupplierReturnRepository supplierReturnRepository;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final PartnerServiceClient partnerServiceClient;
    private final ProductServiceClient productServiceClient;
    private final InventoryServiceClient inventoryServiceClient;

    public SupplierReturnService(SupplierReturnRepository supplierReturnRepository,
                                 PurchaseInvoiceRepository purchaseInvoiceRepository,
                                 PartnerServiceClient partnerServiceClient,
                                 ProductServiceClient productServiceClient,
                                 InventoryServiceClient inventoryServiceClient) {
        this.supplierReturnRepository = supplierReturnRepository;
        this.purchaseInvoiceRepository = purchaseInvoiceRepository;
        this.partnerServiceClient = partnerServiceClient;
        this.productServiceClient = productServiceClient;
        this.inventoryServiceClient = inventoryServiceClient;
    }

    /**
     * Builds and saves a draft return. Supplier, invoice, article and batch checks all run before
     * the save, so any failed check throws and nothing is stored.
     */
    @Transactional
    public SupplierReturnDtos.Response create(SupplierReturnDtos.CreateRequest req, String createdBy) {
        // Throws NoSuchElementException for an unknown partner and IllegalArgumentException for a
        // partner not flagged as supplier.
        PartnerServiceClient.PartnerView supplier = fetchSupplier(req.supplierId());

        // Supplier name and EIK are copied onto the return as they are now. Reason and note are
        // trimmed and cut to 255 and 500 characters, and blank text becomes null.
        SupplierReturn ret = SupplierReturn.builder()
                .supplierId(supplier.id())
                .supplierName(supplier.name())
                .supplierEik(supplier.eik())
                .reason(clip(req.reason(), 255))
                .note(clip(req.note(), 500))
                .createdBy(createdBy)
                .build();

        // The invoice link is optional. When it is given, the invoice must belong to the same
        // supplier id, otherwise the call is rejected with that invoice's supplier name.
        if (req.purchaseInvoiceId() != null) {
            PurchaseInvoice invoice = purchaseInvoiceRepository.findById(req.purchaseInvoiceId())
                    .orElseThrow(() -> new java.util.NoSuchElementException(
                            "Документът не е намерен: " + req.purchaseInvoiceId()));
            if (!invoice.getSupplierId().equals(supplier.id())) {
                throw new IllegalArgumentException("Доставката е от друг доставчик - "
                        + invoice.getSupplierName() + ".");
            }
            ret.setPurchaseInvoiceId(invoice.getId());
            ret.setInvoiceNumber(invoice.getInvoiceNumber());
        }

        // Цена по ред: изричната, иначе доставната цена от артикула.
        for (SupplierReturnDtos.LineRequest line : req.lines()) {
            ProductServiceClient.ProductView article = fetchArticle(line.articleId());
            // An explicit line price wins even if the article has one. With no explicit price and
            // a null purchase price, the line is rejected.
            BigDecimal price = line.unitPriceExclVat() != null
                    ? line.unitPriceExclVat()
                    : article.purchasePrice();
            if (price == null) {
                throw new IllegalArgumentException("„" + article.name()
                        + "“ няма доставна цена - въведи я на реда.");
            }
            // Stays null when the line names no batch, so the write-off is then requested without
            // a batch.
            String batchNumber = null;
            if (line.batchId() != null) {
                // The batch id must be among the article's current active batches. Only its batch
                // number is kept on the line.
                batchNumber = inventoryServiceClient.getStockLevel(article.id()).activeBatches().stream()
                        .filter(b -> b.id().equals(line.batchId()))
                        .map(InventoryServiceClient.BatchLevelView::batchNumber)
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Партида "
                                + line.batchId() + " не е активна партида на „"
                                + article.name() + "“."));
            }
            // The price is rounded to 2 decimals HALF_UP, so 1.005 becomes 1.01. A missing article
            // VAT is stored as zero so the total helpers never meet null.
            ret.getLines().add(SupplierReturnLine.builder()
                    .supplierReturn(ret)
                    .articleId(article.id())
                    .articleName(article.name())
                    .batchId(line.batchId())
                    .batchNumber(batchNumber)
                    .quantity(line.quantity())
                    .unitPriceExclVat(price.setScale(2, RoundingMode.HALF_UP))
                    .vatPercent(article.vatPercent() == null ? BigDecimal.ZERO : article.vatPercent())
                    .reason(clip(line.reason(), 255))
                    .build());
        }

        return toResponse(supplierReturnRepository.save(ret));
    }

    /**
     * Потвърждава чернова: избира номер на протокола за деня, сваля склада
     * по всеки ред и записва кредитната сума.
     */
    @Transactional
    public SupplierReturnDtos.Response confirm(UUID id, String confirmedBy) {
        // Only a draft with at least one line can be confirmed. Otherwise the current status label
        // goes into the message.
        SupplierReturn sr = findOrThrow(id);
        if (sr.getStatus() != SupplierReturnStatus.DRAFT) {
            throw new IllegalStateException("Протоколът вече е "
                    + sr.getStatus().label().toLowerCase() + ".");
        }
        if (sr.getLines().isEmpty()) {
            throw new IllegalStateException("Протоколът няма редове.");
        }

        // Свободен номер сред вече заетите със същия префикс.
        LocalDate day = LocalDate.now(DocumentCodes.SHOP_ZONE);
        // The taken numbers are those already stored whose first six characters match the
        // candidate for this day and id. ProtocolNumbers.free chooses one not in that set.
        String protocolNumber = ProtocolNumbers.free(day, sr.getId(), Set.copyOf(
                supplierReturnRepository.findProtocolNumbersStartingWith(
                        ProtocolNumbers.of(day, sr.getId()).substring(0, 6))));
        String shownAs = "ПВ-" + protocolNumber;

        // Стоката се сваля от мястото на свързаната доставка, ако има такава.
        UUID locationId = sr.getPurchaseInvoiceId() == null ? null
                : purchaseInvoiceRepository.findById(sr.getPurchaseInvoiceId())
                        .map(PurchaseInvoice::getLocationId)
                        .orElse(null);

        // Each line is written off separately as RETURNED_TO_SUPPLIER, with a reason of at most
        // 255 characters naming the supplier, the "ПВ-" protocol label and the line's own reason
        // when present.
        for (SupplierReturnLine l : sr.getLines()) {
            try {
            inventoryServiceClient.writeOff(new InventoryServiceClient.WriteOffRequest(
                    l.getArticleId(),
                    l.getBatchId(),
                    l.getQuantity(),
                    "RETURNED_TO_SUPPLIER",
                    clip("Върнато на " + sr.getSupplierName() + ", протокол " + shownAs
                            + (l.getReason() == null ? "" : ": " + l.getReason()), 255),
                    locationId,
                    shownAs,
                    "RETURNED_TO_SUPPLIER"));
            } catch (FeignException refused) {
                // Wraps the inventory refusal with the article name and the warehouse's message.
                // The unchecked exception rolls back this transaction, so the return keeps its
                // draft state.
                throw new IllegalStateException("Складът не свали ред „" + l.getArticleName() + "“: "
                        + PurchaseInvoiceService.warehouseSays(refused), refused);
            }
        }

        // These fields are set only after every write-off has succeeded.
        sr.setProtocolNumber(protocolNumber);
        sr.setStatus(SupplierReturnStatus.CONFIRMED);
        sr.setConfirmedBy(confirmedBy);
        sr.setConfirmedAt(Instant.now());
        // The credit amount is the VAT-inclusive total fixed at confirmation. Later responses
        // still recompute their live totals separately.
        sr.setCreditAmount(totalInclVat(sr));
        return toResponse(supplierReturnRepository.save(sr));
    }

    @Transactional
    public SupplierReturnDtos.Response cancel(UUID id) {
        // A confirmed return has already removed stock, so only drafts can be cancelled.
        // Cancelling a draft changes only its status.
        SupplierReturn sr = findOrThrow(id);
        if (sr.getStatus() != SupplierReturnStatus.DRAFT) {
            throw new IllegalStateException("Само чернова може да се откаже - "
                    + "потвърденият протокол вече е извадил стоката от склада.");
        }
        sr.setStatus(SupplierReturnStatus.CANCELLED);
        return toResponse(supplierReturnRepository.save(sr));
    }

    @Transactional(readOnly = true)
    public SupplierReturnDtos.Response getById(UUID id) {
        return toResponse(findOrThrow(id));
    }

    @Transactional(readOnly = true)
    public List<SupplierReturnDtos.Response> list() {
        // Newest first. Each entry is converted with its lines and recomputed totals.
        return supplierReturnRepository.findAllByOrderByCreatedAtDesc().stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /** Връща протокола със заредени редове. */
    @Transactional(readOnly = true)
    public SupplierReturn findForDocument(UUID id) {
        SupplierReturn sr = findOrThrow(id);
        // Reading the collection size loads the lines while the read-only transaction is still
        // open, so the caller can use them afterwards.
        sr.getLines().size();
        return sr;
    }

    private SupplierReturn findOrThrow(UUID id) {
        return supplierReturnRepository.findById(id)
                .orElseThrow(() -> new java.util.NoSuchElementException(
                        "Протоколът не е намерен: " + id));
    }

    /**
     * A 404 from the partner service becomes NoSuchElementException. Other Feign errors pass
     * through unchanged.
     */
    private PartnerServiceClient.PartnerView fetchSupplier(UUID supplierId) {
        PartnerServiceClient.PartnerView partner;
        try {
            partner = partnerServiceClient.getById(supplierId);
        } catch (FeignException.NotFound ex) {
            throw new java.util.NoSuchElementException(
                    "Контрагент с ID " + supplierId + " не съществува.");
        }
        // A partner that exists but is not a supplier is rejected here, so it never reaches a
        // return.
        if (!partner.supplier()) {
            throw new IllegalArgumentException("Контрагент '" + partner.name()
                    + "' не е маркиран като доставчик.");
        }
        return partner;
    }

    /**
     * A 404 for the article becomes NoSuchElementException. Other Feign errors pass through.
     */
    private ProductServiceClient.ProductView fetchArticle(UUID articleId) {
        try {
            return productServiceClient.getById(articleId);
        } catch (FeignException.NotFound ex) {
            throw new java.util.NoSuchElementException("Артикул с ID " + articleId + " не съществува.");
        }
    }

    /**
     * Null or blank gives null. Otherwise the text is trimmed and then cut, so "  abcdef " with
     * max 3 gives "abc".
     */
    private static String clip(String value, int max) {
        if (value == null || value.isBlank()) return null;
        String trimmed = value.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    public static BigDecimal lineTotalExclVat(SupplierReturnLine l) {
        // Unit price times quantity, rounded to 2 decimals HALF_UP. For example, 3.33 × 3 gives
        // 9.99.
        return l.getUnitPriceExclVat().multiply(l.getQuantity()).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal lineTotalInclVat(SupplierReturnLine l) {
        // The VAT percent becomes a 6-decimal fraction plus one. For example, 20 gives 1.200000,
        // and 10.00 × 3 excluding VAT becomes 36.00 including VAT.
        BigDecimal multiplier = BigDecimal.ONE.add(
                l.getVatPercent().divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
        return lineTotalExclVat(l).multiply(multiplier).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal totalInclVat(SupplierReturn ret) {
        // Adds the already rounded line totals, so the document total equals the sum of the
        // printed lines. Zero lines give zero.
        return ret.getLines().stream()
                .map(SupplierReturnService::lineTotalInclVat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Totals are recomputed from the stored lines on every call. creditAmount stays null until
     * confirmation.
     */
    SupplierReturnDtos.Response toResponse(SupplierReturn r) {
        List<SupplierReturnDtos.LineResponse> lines = r.getLines().stream()
                .map(l -> new SupplierReturnDtos.LineResponse(
                        l.getId(), l.getArticleId(), l.getArticleName(),
                        l.getBatchId(), l.getBatchNumber(), l.getQuantity(),
                        l.getUnitPriceExclVat(), l.getVatPercent(),
                        lineTotalExclVat(l), lineTotalInclVat(l), l.getReason()))
                .collect(Collectors.toList());
        // Both sums add per-line rounded values rather than rounding one grand total, matching
        // what totalInclVat stores as credit.
        BigDecimal totalExclVat = lines.stream()
                .map(SupplierReturnDtos.LineResponse::lineTotalExclVat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalInclVat = lines.stream()
                .map(SupplierReturnDtos.LineResponse::lineTotalInclVat)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return new SupplierReturnDtos.Response(
                r.getId(),
                r.getProtocolNumber(),
                r.getSupplierId(), r.getSupplierName(), r.getSupplierEik(),
                r.getPurchaseInvoiceId(), r.getInvoiceNumber(),
                r.getStatus(), r.getStatus().label(),
                r.getReason(), r.getNote(),
                totalExclVat, totalInclVat, r.getCreditAmount(),
                r.getCreatedBy(), r.getCreatedAt(), r.getConfirmedBy(), r.getConfirmedAt(),
                lines);
    }
}
