package bg.market.purchase.wms;

import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import bg.market.purchase.service.DocumentCodes;
import bg.market.replication.SentFields;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The WMS layer over a delivery: which box (SSCC) each line arrived in.
 */
@Service
public class WmsReceiptService {

    private final PurchaseInvoiceRepository invoices;
    private final WmsReceiptLineRepository marks;

    public WmsReceiptService(PurchaseInvoiceRepository invoices, WmsReceiptLineRepository marks) {
        this.invoices = invoices;
        this.marks = marks;
    }

    /** Sets a line's WMS data; only the fields in {@code sent} change. */
    @Transactional
    public WmsReceiptDtos.LineView setLine(UUID invoiceId, UUID lineId, WmsReceiptDtos.LineRequest request,
                                           Set<String> sent) {
        PurchaseInvoiceLine line = lineOf(findInvoice(invoiceId), lineId);
        WmsReceiptLine mark = marks.findById(lineId).orElseGet(() -> new WmsReceiptLine(lineId, invoiceId, null, null, null));
        if (SentFields.sent(sent, "sscc")) {
            mark.setSscc(request.sscc());
        }
        mark.setUpdatedAt(Instant.now());
        return view(line, marks.save(mark));
    }

    /** The WMS layer of a document: its lines with their boxes. */
    @Transactional(readOnly = true)
    public WmsReceiptDtos.ReceiptView receipt(UUID invoiceId) {
        PurchaseInvoice invoice = findInvoice(invoiceId);
        Map<UUID, WmsReceiptLine> byLine = marks.findByInvoiceId(invoiceId).stream()
                .collect(Collectors.toMap(WmsReceiptLine::getInvoiceLineId, Function.identity()));
        List<WmsReceiptDtos.LineView> lines = new ArrayList<>();
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            lines.add(view(line, byLine.get(line.getId())));
        }
        return new WmsReceiptDtos.ReceiptView(invoice.getId(), invoice.getInvoiceNumber(),
                invoice.getSupplierName(), deliveryDay(invoice), lines);
    }

    /** What a box held on a day: the lines marked with its SSCC on the documents delivered that day. */
    @Transactional(readOnly = true)
    public List<WmsReceiptDtos.BoxLine> box(String sscc, LocalDate date) {
        List<WmsReceiptDtos.BoxLine> out = new ArrayList<>();
        for (WmsReceiptLine mark : marks.findBySscc(sscc)) {
            PurchaseInvoice invoice = invoices.findById(mark.getInvoiceId()).orElse(null);
            if (invoice == null || !date.equals(deliveryDay(invoice))) continue;
            invoice.getLines().stream()
                    .filter(line -> line.getId().equals(mark.getInvoiceLineId()))
                    .findFirst()
                    .ifPresent(line -> out.add(new WmsReceiptDtos.BoxLine(sscc, invoice.getId(),
                            invoice.getInvoiceNumber(), invoice.getSupplierName(), view(line, mark))));
        }
        return out;
    }

    PurchaseInvoice findInvoice(UUID invoiceId) {
        return invoices.findById(invoiceId)
                .orElseThrow(() -> new NoSuchElementException("Доставката не е намерена: " + invoiceId));
    }

    static PurchaseInvoiceLine lineOf(PurchaseInvoice invoice, UUID lineId) {
        return invoice.getLines().stream()
                .filter(line -> line.getId().equals(lineId))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Документът няма ред " + lineId + "."));
    }

    /**
     * The delivery day; without one, the day the goods were booked in (as the lots and the traceability
     * register count it), or the day the document was started while it is still open.
     */
    private static LocalDate deliveryDay(PurchaseInvoice invoice) {
        return invoice.getDeliveryDate() != null ? invoice.getDeliveryDate()
                : LocalDate.ofInstant(invoice.getResolvedAt() != null ? invoice.getResolvedAt() : invoice.getCreatedAt(),
                DocumentCodes.SHOP_ZONE);
    }

    private static WmsReceiptDtos.LineView view(PurchaseInvoiceLine line, WmsReceiptLine mark) {
        return new WmsReceiptDtos.LineView(line.getId(), line.getArticleId(), line.getArticleName(),
                line.getQuantity(), line.getBatchNumber(), line.getExpiryDate(),
                mark == null ? null : mark.getSscc());
    }
}
