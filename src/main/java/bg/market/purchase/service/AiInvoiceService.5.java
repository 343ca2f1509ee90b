package bg.market.purchase.service;
import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.dto.AddInvoiceLineRequest;
import bg.market.purchase.dto.AiDtos;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AiInvoiceService {
    private final PartnerServiceClient partnerServiceClient;
    private final ProductServiceClient productServiceClient;

    private String orphansWithoutALine(List<InventoryServiceClient.LotView> unmatched, PurchaseInvoice invoice,
                                       AiInvoiceScan scan) {
        List<String> said = new ArrayList<>();
        for (InventoryServiceClient.LotView lot : unmatched) {
            said.add("„" + articleName(lot.articleId(), invoice, scan) + "“ "
                    + goods(lot.receivedQuantity(), lot.purchasePrice(), lot.batchNumber(), lot.expiryDate()));
        }
        return "Част от стоката по тази доставка е заприходена в склада за ред, който в доставката вече го няма:\n – "
                + String.join(";\n – ", said)
                + ".\nНищо не е заприходено. Такава стока не може да се въведе отново като нов ред - щеше да влезе втори път. "
                + "Добави в доставката ред с точно тази стока и количество (Операции → Доставки) - той поема партидата, "
                + "без да се заприходи отново - и натисни „Одобри отново“ (на каса с по-стара версия - „Одобри“, "
                + "без да променяш черновата).";
    }

    private List<String> goodsDifferences(AiInvoiceScan scan, PurchaseInvoice invoice, AiDtos.ApproveRequest request,
                                          boolean paidByWithdrawal, Map<UUID, InventoryServiceClient.LotView> asBooked) {
        List<String> out = new ArrayList<>();
        if (!Objects.equals(invoice.getSupplierId(), request.supplierId())) {
            out.add("доставчик: в доставката „" + invoice.getSupplierName()
                    + "“, в одобрението „" + supplierName(request.supplierId(), scan) + "“");
        }
        if (!paidByWithdrawal && !Objects.equals(invoice.getLocationId(), request.locationId())) {
            out.add("обект: одобрението е за друг обект, не за този на доставката");
        }
        String written = invoice.getInvoiceNumber() == null ? "" : invoice.getInvoiceNumber().trim();
        List<PurchaseInvoiceLine> left = new ArrayList<>();
        for (PurchaseInvoiceLine line : PurchaseInvoiceService.ordered(invoice.getLines())) {
            InventoryServiceClient.LotView lot = asBooked.get(line.getId());
            left.add(lot == null ? line : asTheWarehouseHolds(line, lot));
        }
        List<AiDtos.ApproveLine> extra = new ArrayList<>();
        for (AiDtos.ApproveLine want : request.lines() == null ? List.<AiDtos.ApproveLine>of() : request.lines()) {
            AddInvoiceLineRequest asked = lineRequest(want, request);
            // without an own batch the line may also sit in the delivery under the invoice-number batch
            AddInvoiceLineRequest asWritten = want.batchNumber() != null && !want.batchNumber().isBlank() ? null
                    : new AddInvoiceLineRequest(asked.articleId(), "Ф-" + written, asked.quantity(),
                    asked.unitPriceExclVat(), null, true, asked.expiryDate(), null, null, null);
            PurchaseInvoiceLine same = left.stream()
                    .filter(candidate -> PurchaseInvoiceService.sameGoods(candidate, asked)
                            || asWritten != null && PurchaseInvoiceService.sameGoods(candidate, asWritten))
                    .findFirst().orElse(null);
            if (same != null) {
                left.remove(same);
                continue;
            }
            extra.add(want);
        }
        for (PurchaseInvoiceLine line : left) {
            boolean booked = asBooked.containsKey(line.getId());
            out.add("ред „"
                    + (booked ? articleName(line.getArticleId(), invoice, scan) : line.getArticleName()) + "“ "
                    + goods(line.getQuantity(), line.getUnitPriceExclVat(), line.getBatchNumber(), line.getExpiryDate())
                    + (booked
                    ? " е заприходен така в склада (редът в доставката беше променен след това)"
                    : " е в доставката")
                    + ", а в одобрението го няма така");
        }
        for (AiDtos.ApproveLine line : extra) {
            out.add("ред „" + articleName(line.articleId(), invoice, scan) + "“ "
                    + goods(line.quantity(), line.unitPriceExclVat(), batchOf(line, request), line.expiryDate())
                    + " е в одобрението, а в доставката го няма така");
        }
        return out;
    }

    private static PurchaseInvoiceLine asTheWarehouseHolds(PurchaseInvoiceLine line, InventoryServiceClient.LotView lot) {
        return PurchaseInvoiceLine.builder()
                .id(line.getId())
                .articleId(lot.articleId())
                .articleName(line.getArticleName())
                .quantity(lot.receivedQuantity() != null ? lot.receivedQuantity() : line.getQuantity())
                .unitPriceExclVat(lot.purchasePrice() != null
                        ? lot.purchasePrice().setScale(2, RoundingMode.HALF_UP) : line.getUnitPriceExclVat())
                .batchNumber(lot.batchNumber() != null ? lot.batchNumber() : line.getBatchNumber())
                .expiryDate(lot.expiryDate())
                .vatPercent(line.getVatPercent())
                .build();
    }

    private static List<String> headerDifferences(PurchaseInvoice invoice, AiDtos.ApproveRequest request) {
        List<String> out = new ArrayList<>();
        String number = request.invoiceNumber() == null ? "" : request.invoiceNumber().trim();
        String written = invoice.getInvoiceNumber() == null ? "" : invoice.getInvoiceNumber().trim();
        if (!number.equals(written)) {
            out.add("номер: в доставката „" + written + "“, в одобрението „" + number + "“");
        }
        if (request.invoiceDate() != null && !request.invoiceDate().equals(invoice.getInvoiceDate())) {
            out.add("дата: в доставката " + day(invoice.getInvoiceDate()) + ", в одобрението " + day(request.invoiceDate()));
        }
        if (!Objects.equals(invoice.getDeliveryDate(), request.deliveryDate())) {
            out.add("дата на доставка: в доставката " + day(invoice.getDeliveryDate()) + ", в одобрението " + day(request.deliveryDate()));
        }
        return out;
    }

    private List<String> differences(AiInvoiceScan scan, PurchaseInvoice invoice, AiDtos.ApproveRequest request,
                                     boolean paidByWithdrawal, Map<UUID, InventoryServiceClient.LotView> asBooked) {
        List<String> out = new ArrayList<>(goodsDifferences(scan, invoice, request, paidByWithdrawal, asBooked));
        out.addAll(headerDifferences(invoice, request));
        return out;
    }

    private List<String> settlingDifferences(AiInvoiceScan scan, PurchaseInvoice invoice, AiDtos.ApproveRequest request,
                                             boolean paidByWithdrawal) {
        List<String> out = new ArrayList<>(goodsDifferences(scan, invoice, request, paidByWithdrawal, Map.of()));
        headerDifferences(invoice, request).stream().filter(line -> line.startsWith("номер:")).forEach(out::add);
        return out;
    }

    private static String goods(BigDecimal quantity, BigDecimal price, String batch, LocalDate expiry) {
        return (quantity == null ? "?" : quantity.stripTrailingZeros().toPlainString())
                + " × "
                + (price == null ? "?" : price.setScale(2, RoundingMode.HALF_UP).toPlainString())
                + " € без ДДС"
                + (batch == null || batch.isBlank() ? "" : ", партида " + batch.trim())
                + (expiry == null ? "" : ", срок " + day(expiry));
    }

    private static String day(LocalDate date) {
        return date == null ? "няма" : date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    private String supplierName(UUID supplierId, AiInvoiceScan scan) {
        AiDtos.InvoiceDraft draft = draftOf(scan);
        if (draft != null && Objects.equals(draft.supplierId(), supplierId) && draft.matchedSupplierName() != null) {
            return draft.matchedSupplierName();
        }
        try {
            PartnerServiceClient.PartnerView card = partnerServiceClient.getById(supplierId);
            return card != null && card.name() != null ? card.name() : "друг доставчик";
        } catch (RuntimeException unreadable) {
            return "друг доставчик";
        }
    }

    private String articleName(UUID articleId, PurchaseInvoice invoice, AiInvoiceScan scan) {
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            if (Objects.equals(line.getArticleId(), articleId) && line.getArticleName() != null) {
                return line.getArticleName();
            }
        }
        AiDtos.InvoiceDraft draft = draftOf(scan);
        for (AiDtos.DraftLine line : draft == null || draft.lines() == null ? List.<AiDtos.DraftLine>of() : draft.lines()) {
            if (Objects.equals(line.articleId(), articleId)) {
                return line.articleName() != null ? line.articleName() : line.name();
            }
        }
        try {
            ProductServiceClient.ProductView card = articleId == null ? null : productServiceClient.getById(articleId);
            if (card == null || card.name() == null) {
                return "артикул";
            }
            return card.name();
        } catch (RuntimeException e) {
            return "артикул";
        }
    }

    private static void refuseApproval(AiInvoiceScan scan) {
        refuseFiled(scan, "не е доставка и не се одобрява");
        if (scan.getContinuationOf() != null) {
            throw new IllegalStateException("Това е страница "
                    + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                    + "на друг документ - одобрява се документът от страница 1.");
        }
        if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException("Това разпознаване вече е одобрено и въведено като фактура.");
        }
        if (scan.getStatus() == AiInvoiceScan.Status.FAILED) {
            throw new IllegalStateException("Това разпознаване не е успяло - няма какво да се одобри.");
        }
    }

    private static void refusePagesStartedOnTheirOwn(List<AiInvoiceScan> pages) {
        for (AiInvoiceScan page : pages) {
            if (unfinished(page)) {
                throw new UnfinishedApprovalException("Страница "
                        + (page.getPageNo() == null ? "" : page.getPageNo() + " ")
                        + "на документа има свое одобряване, което не е завършило (доставката ѝ чака в Операции → Доставки). "
                        + "Раздели страницата (✂) - тя става отделен документ със свои „Одобри отново“ и „Откажи“ "
                        + "- и тогава одобри този документ. Ако редовете на страницата са и в доставката на този документ, "
                        + "откажи одобряването на страницата (когато нищо от нея не е заприходено) и я изтрий, за да не "
                        + "влезе стоката два пъти.");
            }
        }
    }

    private static String batchOf(AiDtos.ApproveLine line, AiDtos.ApproveRequest request) {
        return line.batchNumber() != null && !line.batchNumber().isBlank()
                ? line.batchNumber().trim()
                : "Ф-" + request.invoiceNumber().trim();
    }

    static boolean unfinished(AiInvoiceScan scan) {
        return scan != null
                && scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                && scan.getPurchaseInvoiceId() != null;
    }
}
