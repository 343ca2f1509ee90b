/*
 * Carries one purchase invoice as a read-only record: its header fields, its lines as
 * PurchaseInvoiceLineResponse rows, the link to a purchase order and the comparison against it,
 * the attached document, the payment method, the location, the incoming-journal state and a linked
 * bank payment. The shorter constructors form a chain. Each one calls a longer one and passes null
 * for the components it lacks, until the 28-argument form reaches the canonical constructor with
 * invoiceDateEntered set to false. Every call is positional, so the order of components here must
 * match each delegating call exactly.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.PurchaseInvoiceStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * The components are only held, not checked: amount, linesTotalInclVat and remainingToMatch are
 * stored as given, and the reference components can be null, as the delegating constructors show
 * by passing null for them. A new component must go after invoiceDateEntered, or else every
 * this(...) call below must be updated, because each call lists its arguments by position.
 */
public record PurchaseInvoiceResponse(
        UUID id,
        UUID supplierId,
        String supplierName,
        String supplierEik,
        BigDecimal amount,
        BigDecimal linesTotalInclVat,
        BigDecimal remainingToMatch,
        String invoiceNumber,
        LocalDate invoiceDate,
        LocalDate deliveryDate,
        String transportType,
        String registrationNumber,
        PurchaseInvoiceStatus status,
        String createdBy,
        Instant createdAt,
        String resolvedBy,
        Instant resolvedAt,
        List<PurchaseInvoiceLineResponse> lines,
        /** The purchase order this invoice came from, if any. */
        UUID purchaseOrderId,
        String purchaseOrderNumber,
        /** The comparison against the purchase order, if there is one. */
        List<PurchaseOrderDtos.ComparisonLine> orderComparison,
        /** The attached accounting-document file. */
        String documentFile,
        /** The accounting document's type. */
        String documentType,
        String paymentMethod,
        /** Invoice-level location. */
        UUID locationId,
        /** Incoming-journal state. */
        String incomingJournalState,
        /** Written note behind the incoming-journal state. */
        String incomingJournalNote,
        /** The bank payment linked to this invoice, if any. */
        BankPaymentDtos.BankPaymentResponse bankPayment,
        /** Whether the invoice date was entered. */
        boolean invoiceDateEntered) {

    /** Without the invoice-date-entered flag. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik, BigDecimal amount,
                                   BigDecimal linesTotalInclVat, BigDecimal remainingToMatch, String invoiceNumber, LocalDate invoiceDate,
                                   LocalDate deliveryDate, String transportType, String registrationNumber, PurchaseInvoiceStatus status,
                                   String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
                                   List<PurchaseInvoiceLineResponse> lines, UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<PurchaseOrderDtos.ComparisonLine> orderComparison, String documentFile,
                                   String documentType, String paymentMethod, UUID locationId,
                                   String incomingJournalState, String incomingJournalNote, BankPaymentDtos.BankPaymentResponse bankPayment) {
        // Every shorter constructor ends here. A response built through any of them therefore
        // reports invoiceDateEntered as false, and a consumer cannot tell an unentered date from
        // one built without the flag.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, documentType, paymentMethod, locationId, incomingJournalState,
                incomingJournalNote, bankPayment, false);
    }

    /** Without a bank payment. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik, BigDecimal amount,
                                   BigDecimal linesTotalInclVat, BigDecimal remainingToMatch, String invoiceNumber, LocalDate invoiceDate,
                                   LocalDate deliveryDate, String transportType, String registrationNumber, PurchaseInvoiceStatus status,
                                   String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
                                   List<PurchaseInvoiceLineResponse> lines, UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<PurchaseOrderDtos.ComparisonLine> orderComparison, String documentFile,
                                   String documentType, String paymentMethod, UUID locationId,
                                   String incomingJournalState, String incomingJournalNote) {
        // Passes null as bankPayment and reaches the canonical record through the 28-argument
        // form, so invoiceDateEntered is false too. For example, a caller with a journal state but
        // no payment gets bankPayment null and the flag false.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, documentType, paymentMethod, locationId, incomingJournalState,
                incomingJournalNote, null);
    }

    /** Without a location. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik, BigDecimal amount,
                                   BigDecimal linesTotalInclVat, BigDecimal remainingToMatch, String invoiceNumber, LocalDate invoiceDate,
                                   LocalDate deliveryDate, String transportType, String registrationNumber, PurchaseInvoiceStatus status,
                                   String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
                                   List<PurchaseInvoiceLineResponse> lines, UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<PurchaseOrderDtos.ComparisonLine> orderComparison, String documentFile,
                                   String documentType, String paymentMethod) {
        // Passes a single null for locationId into the 25-argument constructor, which adds nulls
        // for the journal state, the journal note and the bank payment. This form therefore yields
        // a record with those four components null and invoiceDateEntered false. Both the form
        // without a payment method and the form without a document pass through here.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, documentType, paymentMethod, null);
    }

    /** Without the incoming-journal state. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik, BigDecimal amount,
                                   BigDecimal linesTotalInclVat, BigDecimal remainingToMatch, String invoiceNumber, LocalDate invoiceDate,
                                   LocalDate deliveryDate, String transportType, String registrationNumber, PurchaseInvoiceStatus status,
                                   String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
                                   List<PurchaseInvoiceLineResponse> lines, UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<PurchaseOrderDtos.ComparisonLine> orderComparison, String documentFile,
                                   String documentType, String paymentMethod, UUID locationId) {
        // Skips the 27-argument form and goes straight to the 28-argument one with three nulls,
        // for incomingJournalState, incomingJournalNote and bankPayment, in that order. The result
        // is the same as chaining one step at a time.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, documentType, paymentMethod, locationId, null, null, null);
    }

    /** Without a payment method. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik, BigDecimal amount,
                                   BigDecimal linesTotalInclVat, BigDecimal remainingToMatch, String invoiceNumber, LocalDate invoiceDate,
                                   LocalDate deliveryDate, String transportType, String registrationNumber, PurchaseInvoiceStatus status,
                                   String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
                                   List<PurchaseInvoiceLineResponse> lines, UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<PurchaseOrderDtos.ComparisonLine> orderComparison, String documentFile, String documentType) {
        // Adds null for paymentMethod and hands off to the 24-argument form. The full path is 23,
        // 24, 25, 28 arguments, then the canonical constructor. It leaves paymentMethod,
        // locationId, both journal fields and bankPayment null.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, documentType, null);
    }

    /** Without a document. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik, BigDecimal amount,
                                   BigDecimal linesTotalInclVat, BigDecimal remainingToMatch, String invoiceNumber, LocalDate invoiceDate,
                                   LocalDate deliveryDate, String transportType, String registrationNumber, PurchaseInvoiceStatus status,
                                   String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
                                   List<PurchaseInvoiceLineResponse> lines, UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<PurchaseOrderDtos.ComparisonLine> orderComparison) {
        // Fills documentFile, documentType and paymentMethod with null in one call to the
        // 24-argument form, rather than stepping through the 23-argument one. From there it
        // follows the same path, so every component after orderComparison ends up null and
        // invoiceDateEntered ends up false.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, null, null, null);
    }
}
