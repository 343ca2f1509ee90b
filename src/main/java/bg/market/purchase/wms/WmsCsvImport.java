package bg.market.purchase.wms;

import bg.market.purchase.domain.PurchaseInvoice;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports the boxes of a delivery from the WMS: a CSV whose rows are
 * {@code lineId;sscc} (a comma also separates; a header row is skipped). The
 * whole file is refused when a row is wrong, so nothing is half-imported.
 */
@Service
public class WmsCsvImport {

    private final WmsReceiptService receipts;
    private final WmsReceiptLineRepository marks;

    public WmsCsvImport(WmsReceiptService receipts, WmsReceiptLineRepository marks) {
        this.receipts = receipts;
        this.marks = marks;
    }

    /** How many lines got a box, and the distinct boxes. */
    public record Result(int lines, int boxes) {
    }

    @Transactional
    public Result importCsv(UUID invoiceId, byte[] csv, String by) {
        PurchaseInvoice invoice = receipts.findInvoice(invoiceId);
        String[] rows = new String(csv, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\R");
        // a line named twice keeps its last box
        Map<UUID, WmsReceiptLine> read = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i].trim();
            if (row.isEmpty() || i == 0 && row.toLowerCase().startsWith("line")) continue;
            String[] cells = row.split("[;,]");
            String sscc = cells.length == 2 ? cells[1].trim() : "";
            if (!sscc.matches("\\d{18}")) {
                throw new IllegalArgumentException("Ред " + (i + 1) + ": очаква се „ред;SSCC“ с SSCC от 18 цифри.");
            }
            UUID lineId;
            try {
                lineId = UUID.fromString(cells[0].trim());
                WmsReceiptService.lineOf(invoice, lineId);
            } catch (IllegalArgumentException | NoSuchElementException wrong) {
                throw new IllegalArgumentException("Ред " + (i + 1) + ": документът няма ред „" + cells[0].trim() + "“.");
            }
            read.put(lineId, new WmsReceiptLine(lineId, invoiceId, sscc, by, Instant.now()));
        }
        marks.saveAll(read.values());
        Set<String> boxes = new LinkedHashSet<>();
        read.values().forEach(mark -> boxes.add(mark.getSscc()));
        return new Result(read.size(), boxes.size());
    }
}
