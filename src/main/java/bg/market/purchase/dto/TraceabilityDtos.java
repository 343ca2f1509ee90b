package bg.market.purchase.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Traceability API shapes. The dossier answers, per article: where did each lot come
 * from (who delivered it, which document, which batch at the producer), where did it
 * go (every outflow with its recipient and document), and — for businesses — the lots
 * behind every sale document.
 */
public final class TraceabilityDtos {

    /**
     * Holder for the traceability records only; the private constructor keeps it from being
     * instantiated.
     */
    private TraceabilityDtos() {
    }

    // ======================================================================
    // Article dossier
    // ======================================================================

    /**
     * The dossier root. {@code businessSales} are business sales only, each with the
     * lots behind it.
     */
    public record ArticleTrace(
            UUID articleId,
            String articleName,
            String unit,
            Instant generatedAt,
            List<LotTrace> lots,
            /** Per-sale drilldown: one business sale document, its lots. */
            List<BusinessSale> businessSales,
            List<WriteOffLine> writeOffs,
            /** Returns to suppliers. */
            List<ReturnLine> returns,
            /** What cannot be traced, and why. */
            Untraceable untraceable,
            List<String> warnings
    ) {
    }

    // ---------------- lots ----------------

    public record LotTrace(
            UUID batchId,
            String batchNumber,
            String supplierLot,
            UUID locationId,
            String locationName,
            String status,
            String statusLabel,
            String origin,
            String originLabel,
            LocalDate expiryDate,
            Instant deliveryDate,
            BigDecimal unitCost,
            BigDecimal received,
            BigDecimal sold,
            BigDecimal soldToBusinesses,
            BigDecimal writtenOff,
            BigDecimal returnedToSupplier,
            BigDecimal transferredOut,
            BigDecimal consumedInProduction,
            BigDecimal stockTakeSurplus,
            BigDecimal stockTakeShortage,
            BigDecimal remaining,
            /** The delivery that received this lot. */
            Source source,
            /** Transfer lots only: the batch upstream. */
            UUID originBatchId,
            String originBatchNumber,
            String originLocationName,
            String arrivedWith,
            long movementCount,
            Instant lastMovementAt) {
    }

    /** Where a lot came from: the delivery document behind it. */
    public record Source(
            String kind,
            String label,
            UUID purchaseInvoiceId,
            UUID purchaseLineId,
            String documentType,
            String documentNumber,
            LocalDate documentDate,
            LocalDate deliveryDate,
            Instant bookedInAt,
            UUID supplierId,
            String supplierName,
            String supplierEik,
            /** The supplier's registered address. */
            String supplierAddress,
            String supplierFoodAgencyNumber,
            String producerName,
            String producerLocation,
            String countryOfOrigin,
            /** The uploaded document file; null when no file was attached. */
            String documentFile,
            IncomingControl control,
            /** True when the source was matched by the lot's batch number. */
            boolean matchedByBatchNumber) {
    }

    /**
     * packagingOk and labelOk are Boolean rather than boolean, so each has three states: true,
     * false, or null. receivedTemperature may likewise be null.
     */
    public record IncomingControl(
            BigDecimal receivedTemperature,
            Boolean packagingOk,
            Boolean labelOk,
            String accompanyingDocument,
            String note,
            String acceptedBy,
            Instant acceptedAt,
            /** The journal the control evidence came from; null when none. */
            String journal) {

        /** Form without a journal reference. */
        public IncomingControl(BigDecimal receivedTemperature, Boolean packagingOk,
                               Boolean labelOk, String accompanyingDocument, String note,
                               String acceptedBy, Instant acceptedAt) {
            // Delegates to the canonical constructor with journal set to null, matching the "null
            // when none" rule on that field.
            this(receivedTemperature, packagingOk, labelOk, accompanyingDocument, note,
                    acceptedBy, acceptedAt, null);
        }
    }

    // ---------------- business sales ----------------

    public record BusinessSale(
            UUID saleId,
            Instant soldAt,
            String label,
            String status,
            String buyerName,
            String buyerIdNumber,
            String buyerVatNumber,
            String buyerAddress,
            BigDecimal quantity,
            /** The lots behind this sale document. */
            List<LotShare> lots
    ) {
    }

    /**
     * One lot's part of a document quantity. BusinessSale, RegisterOutgoing and AnonymousReturn
     * all reuse this record, so any change here reaches all three.
     */
    public record LotShare(
            UUID batchId,
            String batchNumber,
            String supplierLot,
            LocalDate expiryDate,
            BigDecimal quantity
    ) {
    }

    // ---------------- write-offs ----------------

    public record WriteOffLine(
            UUID id,
            Instant at,
            UUID batchId,
            String batchNumber,
            LocalDate expiryDate,
            BigDecimal quantity,
            String reason,
            String reasonLabel,
            String disposal,
            String disposalLabel,
            String reference,
            String notes,
            String performedBy,
            String locationName
    ) {
    }

    // ---------------- returns to suppliers ----------------

    public record ReturnLine(
            UUID supplierReturnId,
            String protocolNumber,
            Instant confirmedAt,
            String supplierName,
            String supplierEik,
            UUID batchId,
            String batchNumber,
            BigDecimal quantity,
            String reason,
            String invoiceNumber
    ) {
    }

    // ---------------- untraceable ----------------

    public record Untraceable(
            List<BackorderSale> backorderSales,
            List<AnonymousReturn> anonymousReturns
    ) {
    }

    /**
     * Listed under Untraceable. The quantity, settled and open figures are all BigDecimal and kept
     * apart rather than combined here.
     */
    public record BackorderSale(
            UUID batchId,
            String batchNumber,
            String locationName,
            BigDecimal quantity,
            Instant firstAt,
            Instant lastAt,
            BigDecimal settled,
            BigDecimal open
    ) {
    }

    /**
     * candidateLots lists possible lots rather than one, which is why the return sits under
     * Untraceable instead of being booked to a single lot.
     */
    public record AnonymousReturn(
            UUID batchId,
            String batchNumber,
            String locationName,
            BigDecimal quantity,
            Instant returnedAt,
            UUID saleId,
            String saleLabel,
            /** The lots the return may belong to. */
            List<LotShare> candidateLots
    ) {
    }

    // ======================================================================
    // Lot dossier
    // ======================================================================

    /** The events of one lot, paged. */
    public record LotEvents(
            UUID batchId,
            UUID articleId,
            String batchNumber,
            List<LotEvent> events,
            /** True when there are more events beyond this page. */
            boolean hasMore,
            long totalEvents,
            int page
    ) {
    }

    /**
     * One row of LotEvents. Events arrive a page at a time, and hasMore on the page tells the
     * client whether another fetch is needed.
     */
    public record LotEvent(
            Instant at,
            String type,
            String typeLabel,
            BigDecimal quantity,
            String label,
            String reference,
            String performedBy,
            String counterparty,
            UUID saleId,
            String note
    ) {
    }

    // ======================================================================
    // Register
    // ======================================================================

    /**
     * The goods register for a period: incoming and outgoing rows, plus entries carried
     * over from a manual legacy register.
     */
    public record Register(
            LocalDate from,
            LocalDate to,
            Instant generatedAt,
            Company company,
            List<RegisterIncoming> incoming,
            /** What left, to whom, on what document. */
            List<RegisterOutgoing> outgoing,
            /** Rows imported from the shop's pre-system register. */
            List<ManualLegacyEntry> manualLegacyEntries,
            List<String> warnings
    ) {
    }

    /** One row from the shop's pre-system register, kept as text exactly as entered. */
    public record ManualLegacyEntry(
            LocalDate entryDate,
            String goods,
            String batchNumber,
            String supplierName,
            String documentNumber,
            String receivedDate,
            String expiryDate,
            String destination,
            String completedBy
    ) {
    }

    /** Who keeps the register. */
    public record Company(
            String name,
            String eik,
            String address,
            String foodAgencyNumber
    ) {
    }

    /**
     * purchaseInvoiceId and inventoryBatchId tie each row to its invoice and its lot. control
     * reuses IncomingControl, so the register and a lot's Source show the same acceptance check.
     */
    public record RegisterIncoming(
            LocalDate date,
            String documentLabel,
            String documentType,
            String documentNumber,
            LocalDate documentDate,
            /** The invoice the row belongs to. */
            UUID purchaseInvoiceId,
            UUID supplierId,
            String supplierName,
            String supplierEik,
            String supplierAddress,
            String supplierFoodAgencyNumber,
            UUID articleId,
            String articleName,
            BigDecimal quantity,
            String batchNumber,
            String supplierLot,
            LocalDate expiryDate,
            String producerName,
            String countryOfOrigin,
            IncomingControl control,
            /** The lot behind this row. */
            UUID inventoryBatchId
    ) {
    }

    /**
     * One outgoing row — one quantity slice on one document line.
     */
    public record RegisterOutgoing(
            Instant at,
            String kind,
            String kindLabel,
            String document,
            String recipientName,
            String recipientEik,
            String recipientAddress,
            UUID articleId,
            String articleName,
            BigDecimal quantity,
            /** The lots behind this slice. */
            List<LotShare> lots,
            String note
    ) {
    }

}
