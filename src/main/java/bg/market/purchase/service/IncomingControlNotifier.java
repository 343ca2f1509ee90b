/*
 * Sends a finished delivery to the incoming-control journal in sales-service and writes the
 * outcome onto the invoice itself. deliveryCompleted builds the request from the invoice and its
 * lines. It then sets the journal state, note and settle time from the answer. A runtime failure
 * from the client is logged and becomes the FAILED state, so the caller never sees an exception
 * from this call. Nothing here saves the invoice; only its fields are set.
 */
package bg.market.purchase.service;

import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.IncomingJournalState;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Записва приключената доставка в дневника за входящ контрол (sales-service)
 * и отбелязва изхода в документа. Не хвърля: стоката вече е заприходена и
 * записът остава, а неуспехът се вижда в бележката на документа.
 */
@Component
public class IncomingControlNotifier {

    private static final Logger log = LoggerFactory.getLogger(IncomingControlNotifier.class);

    private final SalesServiceClient sales;

    public IncomingControlNotifier(SalesServiceClient sales) {
        this.sales = sales;
    }

    public void deliveryCompleted(PurchaseInvoice invoice) {
        try {
            SalesServiceClient.DeliveryJournalView answer = sales.recordDelivery(request(invoice));
            // A negative answer is kept as REFUSED, and the journal's own message becomes the
            // note.
            invoice.setIncomingJournalState(answer.recorded() ? IncomingJournalState.RECORDED : IncomingJournalState.REFUSED);
            invoice.setIncomingJournalNote(clip(answer.message()));
            invoice.setIncomingJournalSettledAt(Instant.now());
        } catch (RuntimeException failure) {
            log.warn("Дневникът за входящ контрол не записа доставка {}: {}", invoice.getId(), failure.getMessage());
            invoice.setIncomingJournalState(IncomingJournalState.FAILED);
            invoice.setIncomingJournalNote("Дневникът за входящ контрол не отговори - доставката не е записана в него.");
        }
    }

    private static SalesServiceClient.DeliveryControlRequest request(PurchaseInvoice invoice) {
        // Joins the non-null parts with ", ", so a type of "truck" and no registration gives
        // "truck". When both are null the empty result is sent as null.
        String transport = Stream.of(invoice.getTransportType(), invoice.getRegistrationNumber())
                .filter(Objects::nonNull).collect(Collectors.joining(", "));
        List<SalesServiceClient.DeliveryLineView> lines = invoice.getLines().stream()
                .map(IncomingControlNotifier::line).toList();
        return new SalesServiceClient.DeliveryControlRequest(invoice.getId(), invoice.getSupplierName(),
                invoice.getSupplierEik(), invoice.getInvoiceNumber(), invoice.getInvoiceDate(),
                invoice.getDeliveryDate(), transport.isEmpty() ? null : transport,
                invoice.getResolvedBy(), invoice.getResolvedAt(), lines);
    }

    private static SalesServiceClient.DeliveryLineView line(PurchaseInvoiceLine line) {
        return new SalesServiceClient.DeliveryLineView(line.getArticleName(), line.getBatchNumber(),
                line.getSupplierLot(), line.getExpiryDate(), line.getQuantity(), line.getReceivedTemperature(),
                line.getPackagingOk(), line.getLabelOk(), line.getAccompanyingDocument(), line.getControlNote(),
                line.getAcceptedBy(), line.getArticleId());
    }

    /**
     * Null passes through unchanged, and a note longer than 500 characters keeps only its first
     * 500.
     */
    private static String clip(String text) {
        return text == null || text.length() <= 500 ? text : text.substring(0, 500);
    }
}
