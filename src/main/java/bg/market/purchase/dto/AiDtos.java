/*
 * Defines the immutable records the AI invoice reader exchanges with its page: feature status and
 * usage cost, barcode search results, the recognized invoice draft with its lines and page signs,
 * the scan response with its pages, batch and approval state, and the operator's save, approve and
 * reject requests. Most records carry extra constructors for callers that omit trailing
 * components; these fill the omitted ones with null, false, zero or an empty list and usually
 * delegate in a chain down to the full canonical constructor. Changes are made by copy methods
 * (with..., at, numbered) that build a new record, replace only the named components and pass
 * every other one through, so lists and nested records are shared with the original rather than
 * copied. Place converts between a four-number box and its text form through Places. The Jakarta
 * validation annotations on the request records are enforced only when a Bean Validation validator
 * checks an instance, not by the constructors themselves.
 */
package bg.market.purchase.dto;

import bg.market.purchase.domain.AiInvoiceScan;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * The wire shapes of the AI invoice reader.
 */
public final class AiDtos {
    /**
     * No instances: the class only groups the nested records and the enum.
     */
    private AiDtos() {
    }

    /** Feature state for the page: which engine would read, and the running monthly meter. */
    public record AiStatus(String mode, boolean configured, String model, long scansThisMonth,
                           int monthlyScanLimit, String message, int pageCheckLimit) {
        /**
         * Form for callers that have no page check limit; pageCheckLimit is filled with the int
         * default 0.
         */
        public AiStatus(String mode, boolean configured, String model, long scansThisMonth,
                        int monthlyScanLimit, String message) {
            this(mode, configured, model, scansThisMonth, monthlyScanLimit, message, 0);
        }
    }

    /** One row of the price list the cost estimate is computed from (USD per million tokens). */
    public record ModelPrice(String model, double inputPerMillion, double outputPerMillion,
                             double cacheReadPerMillion) {
    }

    /** One engine reading as it is costed. */
    public record UsageLine(java.util.UUID scanId, Instant scannedAt, String scannedBy, bg.market.purchase.domain.AiInvoiceScan.Status status, String label,
            String model, int readings, int inputTokens, int outputTokens, int cacheReadTokens,
            java.math.BigDecimal costUsd) {
    }

    /** The AI usage report: what scanning cost, per month. */
    public record UsageReport(String month, java.util.List<String> months, long readings, long deleted,
                              long inputTokens, long outputTokens, long cacheReadTokens,
                              java.math.BigDecimal costUsd, java.util.List<ModelPrice> prices, java.util.List<UsageLine> lines) {
    }

    /** One place on the web the barcode is known by. */
    public record BarcodeCandidate(String code, String name, String brand, String quantity, String shop,
                                   String url, String certainty) {
    }

    /** The result of a barcode search, with the running monthly meter. */
    public record BarcodeCandidates(java.util.UUID searchId, String query, String brand,
                                    java.util.List<BarcodeCandidate> candidates, String note, String model,
                                    long scansThisMonth, int monthlyScanLimit) {
    }

    // ---- the draft the AI returns and the page shows --------------------------------

    public enum MatchLevel {EXACT, LIKELY, SUGGESTED, NONE}

    /** An existing-catalog candidate for a line or supplier, with its match score. */
    public record Candidate(UUID id, String name, String detail, double score) {
    }

    /** One recognized invoice line beside the matched article's registered price, VAT and warnings. */
    public record DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                            BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                            UUID articleId, String articleName, MatchLevel match,
                            BigDecimal registeredPurchasePrice, BigDecimal articleVatPercent,
                            java.util.List<Candidate> candidates, java.util.List<String> warnings,
                            String batchNumber, LocalDate expiryDate, Place place, Integer page, String lineNo) {

        /**
         * Form without page and printed line number, which both end up null. The BigDecimal
         * arguments quantity, unitPriceExclVat, vatPercent and lineTotalInclVat share a type, so
         * swapping two of them here or in any delegation below still compiles but silently mixes
         * up the values.
         */
        public DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                         BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                         UUID articleId, String articleName, MatchLevel match,
                         BigDecimal registeredPurchasePrice, BigDecimal articleVatPercent,
                         java.util.List<Candidate> candidates, java.util.List<String> warnings,
                         String batchNumber, LocalDate expiryDate, Place place) {
            // Delegates straight to the canonical constructor, appending null for page and lineNo.
            this(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat,
                    articleId, articleName, match, registeredPurchasePrice, articleVatPercent, candidates,
                    warnings, batchNumber, expiryDate, place, null, null);
        }

        /**
         * Form without a place; place, page and lineNo all end up null.
         */
        public DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                         BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                         UUID articleId, String articleName, MatchLevel match,
                         BigDecimal registeredPurchasePrice, BigDecimal articleVatPercent,
                         java.util.List<Candidate> candidates, java.util.List<String> warnings,
                         String batchNumber, LocalDate expiryDate) {
            // Three trailing nulls: place, page and lineNo, in canonical order.
            this(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat,
                    articleId, articleName, match, registeredPurchasePrice, articleVatPercent, candidates,
                    warnings, batchNumber, expiryDate, null, null, null);
        }

        /**
         * Form carrying only the recognized values and the match data; batchNumber, expiryDate,
         * place, page and lineNo all end up null.
         */
        public DraftLine(int index, String name, String barcode, BigDecimal quantity, String unit,
                         BigDecimal unitPriceExclVat, BigDecimal vatPercent, BigDecimal lineTotalInclVat,
                         UUID articleId, String articleName, MatchLevel match,
                         BigDecimal registeredPurchasePrice, BigDecimal articleVatPercent,
                         java.util.List<Candidate> candidates, java.util.List<String> warnings) {
            // Five trailing nulls fill batchNumber, expiryDate, place, page and lineNo, again
            // going directly to the canonical constructor.
            this(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent, lineTotalInclVat,
                    articleId, articleName, match, registeredPurchasePrice, articleVatPercent, candidates,
                    warnings, null, null, null, null, null);
        }

        /** A copy with a new index, placed on the given page. */
        public DraftLine at(int newIndex, Integer newPage) {
            // Replaces index and page and keeps lineNo and every other component; the candidates
            // and warnings lists are the same instances as in this line. Example: a line with
            // index 3 and page null, after at(0, 2), has index 0, page 2 and its old lineNo.
            return new DraftLine(newIndex, name, barcode, quantity, unit, unitPriceExclVat, vatPercent,
                    lineTotalInclVat, articleId, articleName, match, registeredPurchasePrice,
                    articleVatPercent, candidates, warnings, batchNumber, expiryDate, place, newPage, lineNo);
        }

        /** A copy carrying the page and the printed line number. */
        public DraftLine numbered(Integer newPage, String newLineNo) {
            // Keeps index and replaces both page and lineNo, so passing null for either clears it.
            // Example: a line with index 4, after numbered(2, "7"), keeps index 4 and gets page 2
            // and lineNo "7".
            return new DraftLine(index, name, barcode, quantity, unit, unitPriceExclVat, vatPercent,
                    lineTotalInclVat, articleId, articleName, match, registeredPurchasePrice,
                    articleVatPercent, candidates, warnings, batchNumber, expiryDate, place, newPage, newLineNo);
        }
    }

    /** Where a line was read: a four-number box. The text format lives in
        {@link bg.market.ai.Places}; this record is its typed view. */
    public record Place(double left, double top, double right, double bottom) {
        /**
         * Returns null whenever Places.parse returns null, so callers must check the result before
         * using it.
         */
        public static Place of(String text) {
            double[] box = bg.market.ai.Places.parse(text);
            // Array positions 0 to 3 map to left, top, right and bottom; text() writes them back
            // in the same order.
            return box == null ? null : new Place(box[0], box[1], box[2], box[3]);
        }

        /**
         * Builds the text form from the four numbers in box order; the exact text layout is
         * decided by Places.format.
         */
        public String text() {
            return bg.market.ai.Places.format(new double[]{left, top, right, bottom});
        }
    }

    /** Everything recognized — fields and lines, still unsaved. {@code pageNumber}/{@code pageCount}/
     *  {@code carriedOver}/{@code documentEnds} — where the paper stands in its document. */
    public record InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber,
                               UUID supplierId, String matchedSupplierName, MatchLevel supplierMatch,
                               java.util.List<Candidate> supplierCandidates,
                               String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                               String currency, java.util.List<DraftLine> lines,
                               BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                               BigDecimal linesTotalInclVat,
                               String confidence, String notes, java.util.List<String> warnings,
                               UUID pendingInvoiceId, String pendingInvoiceHint, String documentType,
                               bg.market.ai.RecognizedInvoice.SupplierDetails supplierDetails,
                               Integer pageNumber, Integer pageCount,
                               BigDecimal carriedOver, Boolean documentEnds, PestControlProtocol pestControl) {

        /**
         * Form without the pest-control reading, which ends up null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber,
                            UUID supplierId, String matchedSupplierName, MatchLevel supplierMatch,
                            java.util.List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                            String currency, java.util.List<DraftLine> lines,
                            BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat,
                            String confidence, String notes, java.util.List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint, String documentType,
                            bg.market.ai.RecognizedInvoice.SupplierDetails supplierDetails,
                            Integer pageNumber, Integer pageCount,
                            BigDecimal carriedOver, Boolean documentEnds) {
            // Appends null for pestControl and goes to the canonical constructor.
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, documentType, supplierDetails, pageNumber, pageCount, carriedOver,
                    documentEnds, null);
        }

        /**
         * Form without page signs; pageNumber, pageCount, carriedOver, documentEnds and
         * pestControl all end up null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber,
                            UUID supplierId, String matchedSupplierName, MatchLevel supplierMatch,
                            java.util.List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                            String currency, java.util.List<DraftLine> lines,
                            BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat,
                            String confidence, String notes, java.util.List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint, String documentType,
                            bg.market.ai.RecognizedInvoice.SupplierDetails supplierDetails) {
            // Five trailing nulls fill the four page signs and pestControl, reaching the canonical
            // constructor directly.
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, documentType, supplierDetails, null, null, null, null, null);
        }

        /**
         * Form without supplierDetails; it and every later component end up null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber,
                            UUID supplierId, String matchedSupplierName, MatchLevel supplierMatch,
                            java.util.List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                            String currency, java.util.List<DraftLine> lines,
                            BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat,
                            String confidence, String notes, java.util.List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint, String documentType) {
            // Five nulls make 27 arguments, which resolves to the constructor without pestControl,
            // and that one adds the final null.
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, documentType, null, null, null, null, null);
        }

        /**
         * Form without documentType; it and every later component end up null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber,
                            UUID supplierId, String matchedSupplierName, MatchLevel supplierMatch,
                            java.util.List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                            String currency, java.util.List<DraftLine> lines,
                            BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat,
                            String confidence, String notes, java.util.List<String> warnings,
                            UUID pendingInvoiceId, String pendingInvoiceHint) {
            // Six nulls again make 27 arguments, so this also goes through the constructor without
            // pestControl.
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, pendingInvoiceId,
                    pendingInvoiceHint, null, null, null, null, null, null);
        }

        /**
         * Shortest form: pendingInvoiceId, pendingInvoiceHint, documentType, supplierDetails, the
         * four page signs and pestControl all end up null.
         */
        public InvoiceDraft(String supplierName, String supplierEik, String supplierVatNumber,
                            UUID supplierId, String matchedSupplierName, MatchLevel supplierMatch,
                            java.util.List<Candidate> supplierCandidates,
                            String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                            String currency, java.util.List<DraftLine> lines,
                            BigDecimal totalExclVat, BigDecimal totalVat, BigDecimal totalInclVat,
                            BigDecimal linesTotalInclVat,
                            String confidence, String notes, java.util.List<String> warnings) {
            // Eight nulls make 27 arguments, reaching the canonical constructor through the form
            // without pestControl.
            this(supplierName, supplierEik, supplierVatNumber, supplierId, matchedSupplierName, supplierMatch,
                    supplierCandidates, invoiceNumber, invoiceDate, deliveryDate, currency, lines, totalExclVat,
                    totalVat, totalInclVat, linesTotalInclVat, confidence, notes, warnings, null, null, null,
                    null, null, null, null, null);
        }

        /** A copy with the given warnings. */
        public InvoiceDraft withWarnings(java.util.List<String> newWarnings) {
            // Every component except warnings is passed through, so the new draft shares lines,
            // candidates and supplierDetails with this one, and this draft keeps its old warnings.
            return new InvoiceDraft(supplierName, supplierEik, supplierVatNumber, supplierId,
                    matchedSupplierName, supplierMatch, supplierCandidates, invoiceNumber, invoiceDate,
                    deliveryDate, currency, lines, totalExclVat, totalVat, totalInclVat, linesTotalInclVat,
                    confidence, notes, newWarnings, pendingInvoiceId, pendingInvoiceHint, documentType,
                    supplierDetails, pageNumber, pageCount, carriedOver, documentEnds, pestControl);
        }

        /** A copy taking the page signs of {@code from}; a null {@code from} leaves this draft as it is. */
        public InvoiceDraft withPageSigns(InvoiceDraft from) {
            // Returns this same instance, not a copy, when there is nothing to take from.
            if (from == null) {
                return this;
            }
            // Only pageNumber, pageCount, carriedOver and documentEnds come from the other draft;
            // lines, totals, supplier and pestControl stay this draft's. Example: this draft with
            // null page signs and a draft marked page 2 of 3 give a copy with this draft's lines
            // marked page 2 of 3.
            return new InvoiceDraft(supplierName, supplierEik, supplierVatNumber, supplierId,
                    matchedSupplierName, supplierMatch, supplierCandidates, invoiceNumber, invoiceDate,
                    deliveryDate, currency, lines, totalExclVat, totalVat, totalInclVat, linesTotalInclVat,
                    confidence, notes, warnings, pendingInvoiceId, pendingInvoiceHint, documentType,
                    supplierDetails, from.pageNumber(), from.pageCount(), from.carriedOver(), from.documentEnds(),
                    pestControl);
        }
    }

    /** One scan as the page sees it: the reading, its draft, and where the document stands. */
    public record ScanResponse(UUID id, Instant scannedAt, String scannedBy, AiInvoiceScan.Source source,
                               AiInvoiceScan.Status status, String provider, String model,
                               Integer inputTokens, Integer outputTokens, Integer cacheReadTokens,
                               InvoiceDraft draft, String error, UUID purchaseInvoiceId, String approvedBy,
                               Instant approvedAt, String note, boolean edited, String editedBy,
                               Instant editedAt, String documentFile, StartedDocument alreadyStarted,
                               UUID batchId, Integer batchIndex, String originalName, UUID continuationOf,
                               Integer pageNo, List<PageRef> pages, PageSuggestion pageSuggestion,
                               UnfinishedApproval unfinishedApproval, JournalFiling filed) {

        /**
         * Form without the journal filing, which ends up null.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, AiInvoiceScan.Source source,
                            AiInvoiceScan.Status status, String provider, String model,
                            Integer inputTokens, Integer outputTokens, Integer cacheReadTokens,
                            InvoiceDraft draft, String error, UUID purchaseInvoiceId, String approvedBy,
                            Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile, StartedDocument alreadyStarted,
                            UUID batchId, Integer batchIndex, String originalName, UUID continuationOf,
                            Integer pageNo, List<PageRef> pages, PageSuggestion pageSuggestion,
                            UnfinishedApproval unfinishedApproval) {
            // Appends null for filed and goes to the canonical constructor.
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited,
                    editedBy, editedAt, documentFile, alreadyStarted, batchId, batchIndex, originalName,
                    continuationOf, pageNo, pages, pageSuggestion, unfinishedApproval, null);
        }

        /**
         * Form without the unfinished approval, which ends up null. Pages are passed as given, so
         * a null here stays null, unlike the shorter forms below that substitute an empty list.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, AiInvoiceScan.Source source,
                            AiInvoiceScan.Status status, String provider, String model,
                            Integer inputTokens, Integer outputTokens, Integer cacheReadTokens,
                            InvoiceDraft draft, String error, UUID purchaseInvoiceId, String approvedBy,
                            Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile, StartedDocument alreadyStarted,
                            UUID batchId, Integer batchIndex, String originalName, UUID continuationOf,
                            Integer pageNo, List<PageRef> pages, PageSuggestion pageSuggestion) {
            // Appends null for unfinishedApproval and continues through the form without filed.
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited,
                    editedBy, editedAt, documentFile, alreadyStarted, batchId, batchIndex, originalName,
                    continuationOf, pageNo, pages, pageSuggestion, null);
        }

        /**
         * Form ending at alreadyStarted: batchId, batchIndex, originalName, continuationOf, pageNo
         * and pageSuggestion end up null, and pages becomes an empty list.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, AiInvoiceScan.Source source,
                            AiInvoiceScan.Status status, String provider, String model,
                            Integer inputTokens, Integer outputTokens, Integer cacheReadTokens,
                            InvoiceDraft draft, String error, UUID purchaseInvoiceId, String approvedBy,
                            Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile, StartedDocument alreadyStarted) {
            // The 28 arguments resolve to the form with pageSuggestion, which adds null
            // unfinishedApproval and then null filed; the List.of() means callers using this form
            // never see null pages.
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited,
                    editedBy, editedAt, documentFile, alreadyStarted, null, null, null, null, null, List.of(),
                    null);
        }

        /**
         * Shortest form: edited is false, and editedBy, editedAt, documentFile and every later
         * component are absent.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, AiInvoiceScan.Source source,
                            AiInvoiceScan.Status status, String provider, String model,
                            Integer inputTokens, Integer outputTokens, Integer cacheReadTokens,
                            InvoiceDraft draft, String error, UUID purchaseInvoiceId, String approvedBy,
                            Instant approvedAt, String note) {
            // Twenty arguments resolve to the form ending at documentFile, so the chain continues
            // through the alreadyStarted form and pages also ends up an empty list.
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, false,
                    null, null, null);
        }

        /**
         * Form ending at documentFile; alreadyStarted ends up null.
         */
        public ScanResponse(UUID id, Instant scannedAt, String scannedBy, AiInvoiceScan.Source source,
                            AiInvoiceScan.Status status, String provider, String model,
                            Integer inputTokens, Integer outputTokens, Integer cacheReadTokens,
                            InvoiceDraft draft, String error, UUID purchaseInvoiceId, String approvedBy,
                            Instant approvedAt, String note, boolean edited, String editedBy,
                            Instant editedAt, String documentFile) {
            // Appends null for alreadyStarted and continues through the form that substitutes an
            // empty pages list.
            this(id, scannedAt, scannedBy, source, status, provider, model, inputTokens, outputTokens,
                    cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt, note, edited,
                    editedBy, editedAt, documentFile, null);
        }

        /**
         * Replaces only alreadyStarted and passes every other component through; passing null
         * clears the flag's evidence.
         */
        public ScanResponse with(StartedDocument started) {
            return new ScanResponse(id, scannedAt, scannedBy, source, status, provider, model, inputTokens,
                    outputTokens, cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt,
                    note, edited, editedBy, editedAt, documentFile, started, batchId, batchIndex, originalName,
                    continuationOf, pageNo, pages, pageSuggestion, unfinishedApproval, filed);
        }

        /** A copy with the given pages (none when null) and page suggestion. */
        public ScanResponse withPages(List<PageRef> newPages, PageSuggestion suggestion) {
            // A null newPages becomes List.of(), so the copy's pages is never null; suggestion is
            // taken as given, so null clears any earlier suggestion.
            return new ScanResponse(id, scannedAt, scannedBy, source, status, provider, model, inputTokens,
                    outputTokens, cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt,
                    note, edited, editedBy, editedAt, documentFile, alreadyStarted, batchId, batchIndex,
                    originalName, continuationOf, pageNo, newPages == null ? List.of() : newPages, suggestion,
                    unfinishedApproval, filed);
        }

        /**
         * Replaces only unfinishedApproval; null clears it, and the draft and pages are shared
         * with this response.
         */
        public ScanResponse withUnfinished(UnfinishedApproval state) {
            return new ScanResponse(id, scannedAt, scannedBy, source, status, provider, model, inputTokens,
                    outputTokens, cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt,
                    note, edited, editedBy, editedAt, documentFile, alreadyStarted, batchId, batchIndex,
                    originalName, continuationOf, pageNo, pages, pageSuggestion, state, filed);
        }

        /**
         * Replaces only the filing, leaving the draft, pages and approval state shared with this
         * response.
         */
        public ScanResponse withFiled(JournalFiling filing) {
            return new ScanResponse(id, scannedAt, scannedBy, source, status, provider, model, inputTokens,
                    outputTokens, cacheReadTokens, draft, error, purchaseInvoiceId, approvedBy, approvedAt,
                    note, edited, editedBy, editedAt, documentFile, alreadyStarted, batchId, batchIndex,
                    originalName, continuationOf, pageNo, pages, pageSuggestion, unfinishedApproval, filing);
        }
    }

    /** The parser's reading of a pest-control paper. */
    public record PestControlProtocol(String kind, LocalDate date, String contractorName, String contractorEik,
                                      String treatmentType, String protocolNumber,
                                      String treatedAreas, String preparations, LocalDate nextVisitDate,
                                      String notes) {
    }

    /** Where a paper was filed in a journal. */
    public record JournalFiling(String kind, java.util.UUID journalId, java.util.UUID entryId, String sentence,
                                boolean duplicate) {
        /**
         * Form for callers that do not report duplication; duplicate is false.
         */
        public JournalFiling(String kind, java.util.UUID journalId, java.util.UUID entryId, String sentence) {
            this(kind, journalId, entryId, sentence, false);
        }

    }

    /** An approval that did not complete, with what is known about the invoice it was writing. */
    public record UnfinishedApproval(java.util.UUID invoiceId, Instant startedAt, String startedBy, Instant failedAt, String failure,
                                     Boolean booked, boolean resolved, boolean cancellable, String invoiceNumber,
                                     int lines, java.math.BigDecimal amount, String sentence, Instant settlesAt,
                                     java.util.UUID failedLineId, String failedLine, boolean leaveOut,
                                     java.util.List<java.util.UUID> pagesOnTheirOwn) {
        /**
         * Form without details of the failing line: failedLineId and failedLine are null, leaveOut
         * is false and pagesOnTheirOwn is an empty list rather than null.
         */
        public UnfinishedApproval(java.util.UUID invoiceId, Instant startedAt, String startedBy, Instant failedAt, String failure,
                                  Boolean booked, boolean resolved, boolean cancellable, String invoiceNumber,
                                  int lines, java.math.BigDecimal amount, String sentence, Instant settlesAt) {
            // The filled values follow canonical order: failedLineId, failedLine, leaveOut,
            // pagesOnTheirOwn.
            this(invoiceId, startedAt, startedBy, failedAt, failure, booked, resolved, cancellable,
                    invoiceNumber, lines, amount, sentence, settlesAt, null, null, false, java.util.List.of());
        }
    }

    /** Repeats an approval, leaving out the given lines. */
    public record ApproveAgainRequest(java.util.List<java.util.UUID> withoutLines) {
    }

    /** The "already started" flag's evidence: the scan that already produced a draft for the same document. */
    public record StartedDocument(UUID scanId, Instant scannedAt, String editedBy, String supplierName,
                                  String invoiceNumber, LocalDate invoiceDate, BigDecimal totalInclVat,
                                  String reason, boolean approved, UUID purchaseInvoiceId,
                                  boolean certain, String sentence) {
    }

    /** One of a document's pages. */
    public record PageRef(UUID scanId, int pageNo, String originalName, boolean hasImage) {
    }

    /** One rubric line of the page check. */
    public record PageCriterion(String code, String verdict, String sentence) {
    }

    /** A suggestion to join a page to a document, with the criteria it was scored by. */
    public record PageSuggestion(UUID headScanId, String headLabel, UUID pageScanId, int pageNo, double score,
                                 boolean auto, boolean tie, java.util.List<PageCriterion> criteria, String sentence) {
    }

    /** A whole batch checked: the pages joined into documents and the joins still suggested;
     *  failure carries what went wrong, if anything. */
    public record BatchCheck(UUID batchId, int pages, java.util.List<PageSuggestion> joined,
                             java.util.List<PageSuggestion> suggested, String sentence, String failure) {
        /**
         * Form for a check that went through; failure is null, which the canonical component
         * treats as nothing having gone wrong.
         */
        public BatchCheck(UUID batchId, int pages, java.util.List<PageSuggestion> joined,
                          java.util.List<PageSuggestion> suggested, String sentence) {
            this(batchId, pages, joined, suggested, sentence, null);
        }
    }

    /** Visual verification's answer: the reread document, whether its papers belong together, the order
     *  of the papers and the reasons. */
    public record VisualCheck(ScanResponse document, Boolean samePaper, java.util.List<Integer> order,
                              String reasons, int readings, String sentence) {
    }

    // ---- operator saves a corrected draft ----

    public record SaveDraftRequest(InvoiceDraft draft,
                                   @jakarta.validation.constraints.Size(max = 500) String documentFile,
                                   Integer pages) {

        /**
         * Form without a page count; pages ends up null. The 500-character limit on documentFile
         * applies only on the canonical component and only when the request is validated.
         */
        public SaveDraftRequest(InvoiceDraft draft, String documentFile) {
            this(draft, documentFile, null);
        }

    }

    // ---- approval -----------------

    public record ApproveRequest(@jakarta.validation.constraints.NotNull UUID supplierId,
                                 @jakarta.validation.constraints.NotBlank @jakarta.validation.constraints.Size(max = 100) String invoiceNumber,
                                 LocalDate invoiceDate, LocalDate deliveryDate,
                                 @jakarta.validation.constraints.NotEmpty java.util.List<@jakarta.validation.Valid ApproveLine> lines,
                                 @jakarta.validation.constraints.Size(max = 500) String note,
                                 UUID pendingInvoiceId, boolean confirmDuplicate,
                                 @jakarta.validation.constraints.Size(max = 30) String documentType,
                                 @jakarta.validation.constraints.Size(max = 20) String paymentMethod,
                                 UUID locationId, Integer pages) {

        /**
         * Form without a page count; pages ends up null.
         */
        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate,
                              LocalDate deliveryDate, java.util.List<ApproveLine> lines, String note,
                              UUID pendingInvoiceId, boolean confirmDuplicate, String documentType,
                              String paymentMethod, UUID locationId) {
            // Appends null for pages, reaching the canonical constructor, where the validation
            // annotations sit.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId,
                    confirmDuplicate, documentType, paymentMethod, locationId, null);
        }

        /**
         * Form without a location; locationId ends up null.
         */
        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate,
                              LocalDate deliveryDate, java.util.List<ApproveLine> lines, String note,
                              UUID pendingInvoiceId, boolean confirmDuplicate, String documentType,
                              String paymentMethod) {
            // Appends null for locationId and continues through the form without pages.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId,
                    confirmDuplicate, documentType, paymentMethod, null);
        }

        /**
         * Form without payment method and location; both end up null.
         */
        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate,
                              LocalDate deliveryDate, java.util.List<ApproveLine> lines, String note,
                              UUID pendingInvoiceId, boolean confirmDuplicate, String documentType) {
            // Eleven arguments resolve to the form without pages, which adds the last null.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId,
                    confirmDuplicate, documentType, null, null);
        }

        /**
         * Shortest form: pendingInvoiceId is null, confirmDuplicate is false, and documentType,
         * paymentMethod and locationId are null.
         */
        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate,
                              LocalDate deliveryDate, java.util.List<ApproveLine> lines, String note) {
            // Eleven arguments resolve to the form without pages, so this goes two steps to the
            // canonical constructor.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, null, false, null, null, null);
        }

        /**
         * Form naming a pending invoice; confirmDuplicate is false and documentType, paymentMethod
         * and locationId are null.
         */
        public ApproveRequest(UUID supplierId, String invoiceNumber, LocalDate invoiceDate,
                              LocalDate deliveryDate, java.util.List<ApproveLine> lines, String note,
                              UUID pendingInvoiceId) {
            // Ten arguments resolve to the form without a location, then to the form without
            // pages, then to the canonical constructor.
            this(supplierId, invoiceNumber, invoiceDate, deliveryDate, lines, note, pendingInvoiceId, false, null, null);
        }

    }

    public record ApproveLine(@jakarta.validation.constraints.NotNull UUID articleId,
                              @jakarta.validation.constraints.NotNull @jakarta.validation.constraints.Positive BigDecimal quantity,
                              @jakarta.validation.constraints.NotNull @jakarta.validation.constraints.Positive BigDecimal unitPriceExclVat,
                              @jakarta.validation.constraints.Size(max = 100) String batchNumber,
                              LocalDate expiryDate, Integer page, String lineNo) {

        /**
         * Form without page and printed line number; both end up null.
         */
        public ApproveLine(UUID articleId, BigDecimal quantity, BigDecimal unitPriceExclVat,
                           String batchNumber, LocalDate expiryDate) {
            // Appends null for page and lineNo in canonical order.
            this(articleId, quantity, unitPriceExclVat, batchNumber, expiryDate, null, null);
        }

    }

    /**
     * The reason is optional: with only a size constraint, null or blank passes validation and
     * only text over 500 characters is rejected.
     */
    public record RejectRequest(@jakarta.validation.constraints.Size(max = 500) String reason) {
    }
}
