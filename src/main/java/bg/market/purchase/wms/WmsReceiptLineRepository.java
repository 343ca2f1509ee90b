/*
 * Box records keyed by invoice line, looked up by invoice for receipts and by SSCC for boxes.
 */
package bg.market.purchase.wms;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmsReceiptLineRepository extends JpaRepository<WmsReceiptLine, UUID> {

    List<WmsReceiptLine> findByInvoiceId(UUID invoiceId);

    List<WmsReceiptLine> findBySscc(String sscc);
}
