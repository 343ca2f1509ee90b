/*
 * Turns pictures of supplier documents into editable drafts and approves them into purchase
 * deliveries. scan prepares and hashes the picture, reuses a recent reading with the same hash,
 * enforces the monthly limit, has the recognizer read a possibly smaller copy, and match resolves
 * the supplier and articles before the draft is stored as JSON on the scan row. Approval runs as
 * two transactions: openApproval locks the document, reconciles any delivery left by an unfinished
 * attempt with the warehouse and writes the invoice; finishApproval re-locks, checks that nothing
 * changed and books. Marks kept on the head let cancel, reject, reread and edits refuse while
 * stock may still be booking.
 */
package bg.market.purchase.service;

import bg.market.ai.AiException;
import bg.market.ai.ImageOrientation;
import bg.market.ai.InvoiceRecognizer;
import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.ai.BatchText;
import bg.market.purchase.ai.PageLook;
import bg.market.purchase.ai.ProductAttributes;
import bg.market.purchase.ai.RelayInvoiceRecognizer;
import bg.market.purchase.ai.TextSimilarity;
import bg.market.purchase.client.InventoryServiceClient;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.AiBarcodeSearch;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.AiPageLink;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.AddInvoiceLineRequest;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.dto.CreatePendingInvoiceRequest;
import bg.market.purchase.dto.PurchaseInvoiceLineResponse;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.dto.UpdateDocumentDetailsRequest;
import bg.market.purchase.repository.AiBarcodeSearchRepository;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.AiPageLinkRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.Request;
import feign.RetryableException;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockTimeoutException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PessimisticLockException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import org.hibernate.exception.LockAcquisitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * AI scanning of supplier invoices into editable drafts and their approval into deliveries.
 * Разпознава документ (фактура или стокова разписка).
 */
@Service
public class AiInvoiceService {

    /** A picture ready to be stored or read, with its media type. */
    record Prepared(byte[] bytes, String mediaType) {}

    private static final Logger log = LoggerFactory.getLogger(AiInvoiceService.class);
    /**
     * Zone for every month boundary, calendar day and clock time this class derives or prints.
     * That covers the start of the month for the scan limit, the usage report's ranges, the
     * hold-until times in refusal messages, verdict stamps, and invoice dates taken from
     * createdAt. Changing it moves all of these together.
     */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    /** Statuses that have been paid for a model reading - they count toward the monthly limit. */
    private static final List<AiInvoiceScan.Status> PAID =
            List.of(AiInvoiceScan.Status.RECOGNIZED, AiInvoiceScan.Status.APPROVED,
                    AiInvoiceScan.Status.REJECTED);

    /**
     * Statuses whose result can still be used: only such an earlier reading of the same
     * picture is returned instead of reading it again.
     */
    private static final List<AiInvoiceScan.Status> REUSABLE =
            List.of(AiInvoiceScan.Status.RECOGNIZED, AiInvoiceScan.Status.APPROVED);

    /** В регистъра на чакащите. */
    private static final List<AiInvoiceScan.Status> WAITING =
            List.of(AiInvoiceScan.Status.RECOGNIZED, AiInvoiceScan.Status.FAILED);

    /** За историята. */
    private static final List<AiInvoiceScan.Status> KEPT =
            List.of(AiInvoiceScan.Status.RECOGNIZED, AiInvoiceScan.Status.APPROVED,
                    AiInvoiceScan.Status.FAILED);

    /**
     * Required collaborators, each set once by the constructor and never replaced afterwards.
     */
    private final AiInvoiceScanRepository scanRepository;
    /**
     * Reads pictures into a RecognizedInvoice with token counts. Its configured(), provider() and
     * model() also choose the status message, decide the page-check limit, and fill the provider
     * and model columns of every new scan row.
     */
    private final InvoiceRecognizer recognizer;
    /**
     * Supplies the mode, the monthly scan limit (zero or less disables it), the dedupe window in
     * minutes, the byte and side limits for pictures, the side of the copy sent for recognition,
     * and the per-model token prices used by the usage report.
     */
    private final AiProperties properties;
    /**
     * Loads the supplier list for matching, reads single supplier cards, resolves remembered
     * spellings, and enriches or looks up cards during approval.
     */
    private final PartnerServiceClient partnerServiceClient;
    /**
     * Looks articles up by barcode, id, name search and remembered document names, and remembers
     * names after approval.
     */
    private final ProductServiceClient productServiceClient;
    /**
     * Does the delivery work this class orchestrates: creating pending invoices, setting or adding
     * lines, reading warehouse lots, completing processing and keeping bank payments in step with
     * the payment method.
     */
    private final PurchaseInvoiceService purchaseInvoiceService;
    /**
     * Direct access to purchase invoices, including row locks, withdrawal counts and the withdrawn
     * sum that openApproval and abandon depend on.
     */
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    /**
     * Writes drafts into the resultJson and editedJson columns and reads them back; draftOf treats
     * a draft that fails to parse as absent instead of failing.
     */
    private final ObjectMapper objectMapper;
    // optional: set only when such a bean exists
    private AiBarcodeSearchRepository searches;
    /**
     * Optional; when no such bean exists, page-link suggestions are neither shown in responses nor
     * deleted on approval and reject.
     */
    private AiPageLinkRepository pageLinks;
    /**
     * Optional; without it fileInJournal cannot file pest control protocols and returns the draft
     * with a not-filed reason.
     */
    private SalesServiceClient salesServiceClient;
    // optional as well: without a transaction manager the work runs as-is
    private TransactionTemplate transactions;
    /**
     * Used only by lockDelivery to refresh a locked invoice that is already managed, so the locked
     * row's current values replace any cached copy.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /** Supplies how long an unanswered booking attempt is given to settle. */
    private ApprovalInFlight inFlight = new ApprovalInFlight();

    static final String ENTERED_FROM_DELIVERIES = "Доставката беше заприходена от Операции → Доставки";
    static final String AGAIN = "„Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата)";
    static final String SECOND_STEP_CONFLICT = "Документът се променяше в същия момент и на друго място, "
            + "докато стоката му се заприхождаваше - одобряването спря по средата. Каквото от стоката "
            + "вече е заприходено, остава в склада и не се заприхождава втори път. Документът е показан "
            + "наново - довърши го с „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да "
            + "променяш черновата).";

    /**
     * Only the required collaborators come through the constructor. The barcode-search and
     * page-link repositories, the sales client, the transaction manager and the in-flight tracker
     * arrive through setters marked required = false, so each may stay null, except inFlight,
     * which keeps its default instance.
     */
    public AiInvoiceService(AiInvoiceScanRepository scanRepository, InvoiceRecognizer recognizer,
                            AiProperties properties, PartnerServiceClient partnerServiceClient,
                            ProductServiceClient productServiceClient,
                            PurchaseInvoiceService purchaseInvoiceService,
                            PurchaseInvoiceRepository purchaseInvoiceRepository,
                            ObjectMapper objectMapper) {
        this.scanRepository = scanRepository;
        this.recognizer = recognizer;
        this.properties = properties;
        this.partnerServiceClient = partnerServiceClient;
        this.productServiceClient = productServiceClient;
        this.purchaseInvoiceService = purchaseInvoiceService;
        this.purchaseInvoiceRepository = purchaseInvoiceRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * Without this repository, barcode searches count as zero in status() and are left out of the
     * usage report.
     */
    @Autowired(required = false)
    public void setSearches(AiBarcodeSearchRepository searches) {
        this.searches = searches;
    }

    @Autowired(required = false)
    public void setPageLinks(AiPageLinkRepository pageLinks) {
        this.pageLinks = pageLinks;
    }

    /**
     * A TransactionTemplate built this way has default settings, including REQUIRED propagation,
     * so a call made while a transaction is already active joins that transaction rather than
     * opening a new one.
     */
    @Autowired(required = false)
    public void setTransactionManager(PlatformTransactionManager tm) {
        this.transactions = tm == null ? null
                : new TransactionTemplate(tm);
    }

    /**
     * Runs work in a transaction of its own when a transaction manager is set, otherwise
     * as-is.
     */
    private <T> T inTransaction(Supplier<T> work) {
        // approve carries no @Transactional of its own, so unless its caller opened a transaction,
        // each inTransaction call there commits on return. The opening of an approval is then
        // durable before booking starts, and a failing finish rolls back only its own work.
        return transactions == null ? work.get() : transactions.execute(status -> work.get());
    }

    /**
     * Runs work in a read-only transaction when a transaction manager is set, otherwise
     * as-is.
     */
    private <T> T reading(Supplier<T> work) {
        if (transactions == null) {
            return work.get();
        }
        // A fresh read-only template is built from the shared manager on every call, so the shared
        // template keeps its read-write setting. reading serves lookups made outside an approval,
        // such as rematch's first load, waitingFor and the waiting-cash list in
        // weighSupplierEvidence.
        var readOnly = new TransactionTemplate(
                transactions.getTransactionManager());
        readOnly.setReadOnly(true);
        return readOnly.execute(status -> work.get());
    }

    /** The position of one picture in a batch. */
    public record Batch(UUID id, Integer index, Integer size,
                        String kind, String originalName) {}

    /** Barcode searches this month that ended without an error; zero without the repository. */
    private long searchesThisMonth() {
        // status() adds this count to the scans' summed readings when it reports usage against the
        // monthly limit. A search that ended with an error is left out here, as it is in the usage
        // report.
        return searches == null ? 0
                : searches.countBySearchedAtGreaterThanEqualAndErrorIsNull(monthStart());
    }

    /**
     * Reports the mode, whether the recognizer is configured, its model, readings used this month,
     * the limit, the page-check limit and at most one message. The branches are tried in order, so
     * an unconfigured recognizer hides every demo and limit message, and the limit message appears
     * only when the recognizer really reads. Example: limit 100 with 80 paid readings and 20
     * successful barcode searches gives thisMonth 100, which reaches the limit.
     */
    @Transactional(readOnly = true)
    public AiDtos.AiStatus status() {
        long thisMonth = scanRepository.sumReadings(monthStart(), PAID) + searchesThisMonth();
        String message = null;
        if (!recognizer.configured()) {
            message = "AI не е настроен на този сървър. За истинско четене: ключ за Claude "
                    + "(ANTHROPIC_API_KEY, ai.mode=anthropic) или лиценз за AI релето "
                    + "(ai.mode=relay). За проба на екрана: ai.mode=demo.";
        } else if ("DEMO".equals(recognizer.provider()) && properties.getMode() == AiProperties.Mode.AUTO) {
            message = "ДЕМО режим: касата още няма лиценз, затова снимката не се чете - връща "
                    + "се примерна фактура. Въведи лицензния ключ в Настройки → Лиценз и сървър "
                    + "и AI започва да чете истински фактури.";
        } else if ("DEMO".equals(recognizer.provider())) {
            message = "ДЕМО режим: снимката не се чете, връща се примерна фактура. "
                    + "Включи ключ или лиценз за истинско разпознаване.";
        } else if (recognizer.model() != null && recognizer.model().startsWith("демо")) {
            message = "AI релето е в ДЕМО режим: снимката не се чете, връща се примерна "
                    + "фактура. Не одобрявай такива проекти - доставчикът на софтуера трябва да "
                    + "включи ключа за Claude на релето.";
        } else if (properties.getMonthlyScanLimit() > 0 && thisMonth >= properties.getMonthlyScanLimit()) {
            message = "Месечният лимит от " + properties.getMonthlyScanLimit()
                    + " разпознавания е изчерпан.";
        }
        // The message of this response is also the AiException text that scan and planReread throw
        // when the recognizer is not configured.
        return new AiDtos.AiStatus(properties.getMode().name().toLowerCase(), recognizer.configured(),
                recognizer.model(), thisMonth, properties.getMonthlyScanLimit(), message,
                pageCheckLimit(recognizer));
    }

    /** How many pages may be checked: 10 through the relay, none otherwise. */
    static int pageCheckLimit(InvoiceRecognizer recognizer) {
        // Only the relay provider allows page checks, and its count is the relay's MAX_PAGES;
        // every other provider yields zero.
        return "RELAY".equals(recognizer.provider()) ? RelayInvoiceRecognizer.MAX_PAGES : 0;
    }

    /** Reads one invoice picture. */
    @Transactional(noRollbackFor = AiException.class)
    public AiDtos.ScanResponse scan(byte[] original, String mediaType,
                                    String scannedBy, AiInvoiceScan.Source source) {
        // Delegates with no pending invoice and no batch. Because AiException does not roll back,
        // a failed reading is kept through this overload too.
        return scan(original, mediaType, scannedBy, source, null);
    }

    /** The same, with the pending invoice the reading is attached to. */
    @Transactional(noRollbackFor = AiException.class)
    public AiDtos.ScanResponse scan(byte[] original, String mediaType,
                                    String scannedBy, AiInvoiceScan.Source source,
                                    UUID forPendingInvoiceId) {
        return scan(original, mediaType, scannedBy, source, forPendingInvoiceId, null);
    }

    /** The same, with the picture's place in a batch. */
    @Transactional(noRollbackFor = AiException.class) // a failed reading is kept with its error
    public AiDtos.ScanResponse scan(byte[] original, String mediaType,
                                    String scannedBy, AiInvoiceScan.Source source,
                                    UUID forPendingInvoiceId, Batch batch) {
        // Cheap checks come first, so an empty or oversized upload, or a server with no
        // recognizer, fails before any decoding, hashing or database access.
        if (original == null || original.length == 0) {
            throw new IllegalArgumentException("Няма снимка - избери или снимай фактурата.");
        }
        // The size limit applies to the original upload. The message shows the limit in whole
        // megabytes, rounded down: a limit of 10485760 bytes shows as 10 MB, and 1500000 bytes
        // shows as 1 MB.
        if (original.length > properties.getMaxImageBytes()) {
            throw new IllegalArgumentException("Снимката е над "
                    + properties.getMaxImageBytes() / (1024 * 1024)
                    + " MB - смали я или снимай отново.");
        }
        // status().message() is non-null here, because its first branch always applies when
        // configured() is false.
        if (!recognizer.configured()) {
            throw new AiException(status().message(), false);
        }

        // prepare the picture before it is hashed and stored
        Prepared prepared = prepare(original, mediaType);
        // The hash is of the prepared bytes, the ones that are stored, so the dedupe lookup
        // compares stored pictures rather than raw uploads.
        String hash = sha256(prepared.bytes());

        Instant now = Instant.now();
        // The dedupe window is at least one minute even when dedupeMinutes is zero or negative;
        // for example dedupeMinutes 0 or -5 both give since = now minus one minute, and 10 gives
        // now minus ten minutes.
        Instant since = now.minus(Duration.ofMinutes(Math.max(1, properties.getDedupeMinutes())));
        // the same picture read a short while ago: return that reading instead of reading
        // again, but only while its result can still be used
        Optional<AiInvoiceScan> earlier =
                scanRepository.findFirstByImageSha256AndScannedAtGreaterThanEqualAndStatusInOrderByScannedAtDesc(
                        hash, since, REUSABLE);
        // Reusing a reading costs nothing: no row is saved and the monthly limit is not even
        // checked. FAILED and REJECTED scans are not in REUSABLE, so a picture that failed or was
        // deleted is read again.
        if (earlier.isPresent()) {
            AiInvoiceScan same = earlier.get();
            // a continuation page: answer with the reading it continues
            if (same.getContinuationOf() != null) {
                // A continuation page answers with its head; if the head row no longer exists, the
                // page itself is used.
                same = scanRepository.findById(same.getContinuationOf()).orElse(same);
            }
            // The response is flagged with a StartedDocuments note built from the reused scan and
            // its current draft.
            return toResponse(same).with(StartedDocuments.samePicture(same, draftOf(same)));
        }

        // The limit is checked only after the dedupe lookup, so a reused reading is returned even
        // when the limit is used up. Unlike status(), only scan readings are summed here, not
        // barcode searches.
        if (properties.getMonthlyScanLimit() > 0
                && scanRepository.sumReadings(monthStart(), PAID) >= properties.getMonthlyScanLimit()) {
            throw new AiException("Месечният лимит от " + properties.getMonthlyScanLimit()
                    + " разпознавания е изчерпан - вдигни ai.monthly-scan-limit или изчакай "
                    + "следващия месец.", false);
        }

        // the scan starts as FAILED and is saved with the error if the reading fails
        AiInvoiceScan scan = AiInvoiceScan.builder()
                .scannedBy(scannedBy)
                .source(source == null ? AiInvoiceScan.Source.TILL : source)
                .imageSha256(hash)
                .imageBytes(prepared.bytes().length)
                .imageMediaType(prepared.mediaType())
                .image(prepared.bytes())
                .provider(recognizer.provider())
                .model(recognizer.model())
                .status(AiInvoiceScan.Status.FAILED)
                .batchId(batch == null ? null : batch.id())
                .batchIndex(batch == null ? null : batch.index())
                .batchSize(batch == null ? null : batch.size())
                .batchKind(batch == null || batch.kind() == null ? null
                        : clip(batch.kind().trim().toUpperCase(Locale.ROOT), 20))
                .originalName(batch == null ? null
                        : clip(blankToNull(batch.originalName()), 255))
                .lookJson(lookOf(prepared.bytes()))
                .build();

        // The row is built but not yet saved when the model is called. The batch kind is trimmed,
        // upper-cased and cut to 20 characters, the original name blanked to null and cut to 255,
        // and lookJson is measured from the prepared picture. The success paths and both catch
        // blocks below save it.
        try {
            // the model reads a separate copy of the picture
            Prepared forModel = recognitionCopy(prepared.bytes(), prepared.mediaType());
            InvoiceRecognizer.Recognition recognition = recognizer.recognize(
                    forModel.bytes(), forModel.mediaType());
            // keepUpright may replace scan.image with a turned JPEG and returns the read adjusted
            // to that turn; match then resolves supplier and lines, and attachTo binds the draft
            // to the pending invoice only while that invoice is still pending and has no lines.
            AiDtos.InvoiceDraft draft = attachTo(
                    match(keepUpright(scan, recognition.invoice())), forPendingInvoiceId);
            // the stored picture changed while reading: refresh its look
            if (scan.getImage() != prepared.bytes()) {
                scan.setLookJson(lookOf(scan.getImage()));
            }
            // The small-picture warning is judged on the prepared bytes and goes in front of the
            // draft's own warnings.
            draft = warnIfSmall(draft, prepared.bytes());
            // The recognition may name the model that actually answered; the recognizer's
            // configured model is the fallback when it does not.
            scan.setModel(recognition.model() == null ? recognizer.model() : recognition.model());
            scan.setInputTokens(recognition.inputTokens());
            scan.setOutputTokens(recognition.outputTokens());
            scan.setCacheReadTokens(recognition.cacheReadTokens());
            scan.setStatus(AiInvoiceScan.Status.RECOGNIZED);

            // a pest control draft is filed in the journal right away
            if (draft.pestControl() != null) {
                scan.setResultJson(objectMapper.writeValueAsString(draft));
                AiInvoiceScan kept = scanRepository.save(scan);
                draft = fileInJournal(kept, draft, scannedBy);
                kept.setResultJson(objectMapper.writeValueAsString(draft));
                return toResponse(scanRepository.save(kept));
            }
            scan.setResultJson(objectMapper.writeValueAsString(draft));

            // a document certainly read before: forget this reading and answer with the earlier one
            AiDtos.StartedDocument started = startedAlready(draft, hash, null, scan.getBatchId());
            if (started != null && started.certain()) {
                scan.setNote(clip("Второ четене на същия документ. " + started.sentence(), 500));
                forget(scan, scannedBy);
                scanRepository.save(scan);
                return toResponse(findScan(started.scanId())).with(started);
            }
            // An uncertain match is only attached to the response as a hint; the new reading is
            // saved as RECOGNIZED.
            return toResponse(scanRepository.save(scan)).with(started);
        } catch (AiException e) { // keep the scan with its error
            // When the model call fails the status is still FAILED from the builder, so the saved
            // row records the error; noRollbackFor keeps the insert while the exception is
            // rethrown to the caller.
            scan.setError(clip(e.getMessage(), 1000));
            scanRepository.save(scan);
            throw e;
        } catch (IOException e) { // the draft could not be written as JSON
            // The only IOException in this block comes from writeValueAsString, since Jackson's
            // processing exceptions extend IOException. Status is reset to FAILED because it was
            // already set to RECOGNIZED, and the error is rethrown as an AiException so the FAILED
            // row is kept.
            scan.setStatus(AiInvoiceScan.Status.FAILED);
            scan.setError(clip("Прочетеното не можа да се запише: " + e.getMessage(), 1000));
            scanRepository.save(scan);
            throw new AiException("Прочетеното не можа да се запише: " + e.getMessage(), true, e);
        }
    }

    /** Регистърът на чакащите. */
    @Transactional(readOnly = true)
    public List<AiDtos.ScanResponse> pending() {
        // A mutable copy is needed because filed protocols are appended below and the merged list
        // is sorted again.
        List<AiInvoiceScan> waiting = new ArrayList<>(scanRepository
                .findByStatusInOrderByScannedAtDesc(WAITING).stream()
                // Неуспешно разпознаване без снимка не се показва.
                .filter(scan -> scan.getStatus() != AiInvoiceScan.Status.FAILED
                        || (scan.getImage() != null && scan.getImage().length > 0))
                // Следваща страница се показва под своя head - никога не е на първо място
                // от само себе си.
                .filter(scan -> scan.getContinuationOf() == null)
                .toList());

        // Заведените през последните 7 дни също се показват.
        List<AiInvoiceScan> filed = scanRepository
                .findByFiledAsIsNotNullAndApprovedAtGreaterThanEqualOrderByScannedAtDesc(
                        Instant.now().minus(Duration.ofDays(PestControlProtocols.SHOWN_IN_QUEUE_DAYS)));
        // Each query already returns newest first, so sorting is needed only after a merge; scans
        // without a time go last.
        if (filed != null && !filed.isEmpty()) {
            waiting.addAll(filed);
            waiting.sort(Comparator.comparing(AiInvoiceScan::getScannedAt,
                    Comparator.nullsLast(Comparator.reverseOrder())));
        }

        return toResponses(waiting);
    }

    /** Последните 100 разпознавания. */
    @Transactional(readOnly = true)
    public List<AiDtos.ScanResponse> history() {
        // KEPT leaves out REJECTED rows, so deleted documents and forgotten second readings never
        // show here. Unlike pending(), continuation pages are not filtered out.
        return toResponses(scanRepository.findTop100ByStatusInOrderByScannedAtDesc(KEPT));
    }

    /**
     * Only the single-scan view asks the warehouse about booked lots (askWarehouse true),
     * replacing the unfinished state toResponse already attached; list responses pass false, so
     * their booked flag may stay unknown.
     */
    @Transactional(readOnly = true)
    public AiDtos.ScanResponse get(UUID id) {
        AiInvoiceScan scan = findScan(id);
        AiDtos.ScanResponse response = toResponse(scan);
        return unfinished(scan)
                ? response.withUnfinished(unfinishedState(scan, true, joinedOf(scan, null)))
                : response;
    }

    /**
     * The entity is returned rather than the bytes, so the caller also has the media type. A scan
     * whose image forget dropped fails here with NoSuchElementException.
     */
    @Transactional(readOnly = true)
    public AiInvoiceScan imageOf(UUID id) {
        AiInvoiceScan scan = findScan(id);
        if (scan.getImage() == null) {
            throw new NoSuchElementException(
                    "Снимката на това разпознаване не е запазена.");
        }
        return scan;
    }

    /**
     * Одобрява разпознаването и го въвежда като доставка.
     */
    public AiDtos.ScanResponse approve(UUID id, AiDtos.ApproveRequest request, String approvedBy) {
        // The public approval always starts from an operator request and leaves no lines out.
        return approve(id, request, List.of(), approvedBy);
    }

    /**
     * Записът става в отделна транзакция; докато тече, одобряването е отбелязано като текущо.
     */
    private AiDtos.ScanResponse approve(UUID id, AiDtos.ApproveRequest request, List<UUID> withoutLines,
                                        String approvedBy) {
        // Step one commits on its own: the invoice and the start marks exist before any stock is
        // booked, so if the process stops later, get() shows an unfinished approval and
        // approveAgain can complete it.
        Opened opened = inTransaction(() -> openApproval(id, request, withoutLines, approvedBy));
        // begin and end bracket only the booking step for this id; end learns whether the outcome
        // of the attempt was written.
        inFlight.begin(id);
        boolean written = false;
        AiDtos.ScanResponse entered;
        try {
            // finishApproval re-checks the locked rows and books the stock; running in its own
            // transaction means a failure rolls back its writes but not the opening.
            entered = inTransaction(() -> finishApproval(id, opened, approvedBy));
            written = true;
        } catch (RuntimeException e) {
            // noteFailure records the failure in yet another transaction; its boolean, whether the
            // record could be written, is what end receives.
            written = noteFailure(id, opened.invoiceId(), e);
            // A lock conflict becomes an UnfinishedApprovalException telling the operator to
            // approve again; any other failure propagates unchanged.
            throw stoppedInTheMiddle(e);
        } finally {
            inFlight.end(id, written);
        }
        // The register lookup runs only after the booking committed and outside it, with short
        // timeouts, so a slow partner service cannot undo or hold up the approval itself.
        return completeFromRegisters(id, opened, entered);
    }

    /**
     * Одобрява отново без нова заявка; редовете от withoutLines се пропускат.
     */
    public AiDtos.ScanResponse approveAgain(UUID id, String approvedBy) {
        return approveAgain(id, List.of(), approvedBy);
    }

    /**
     * A null request makes openApproval rebuild the request from the saved delivery through
     * requestFrom; a null withoutLines is turned into an empty list.
     */
    public AiDtos.ScanResponse approveAgain(UUID id, List<UUID> withoutLines, String approvedBy) {
        return approve(id, null, withoutLines == null ? List.of() : withoutLines, approvedBy);
    }

    /**
     * Строи заявката за одобряване наново от вече записаната доставка и партидите в склада.
     */
    private AiDtos.ApproveRequest requestFrom(AiInvoiceScan scan, PurchaseInvoice invoice,
                                              Map<UUID, InventoryServiceClient.LotView> asBooked,
                                              boolean keepBatches) {
        // Rebuilds the approval for approve-again from what the first attempt wrote, so a retry
        // books the same goods rather than a possibly newer draft; only header fields edited after
        // the approval began are taken from the draft.
        AiDtos.InvoiceDraft draft = draftOf(scan);

        // written is the number on the saved delivery: the default number, and the key for
        // recognising the automatic batch below.
        String written = invoice.getInvoiceNumber() == null ? "" : invoice.getInvoiceNumber().trim();
        // Редакция на черновата след започване на одобряването има предимство пред записаното.
        boolean corrected = draft != null
                && scan.getEditedAt() != null
                && scan.getApprovalStartedAt() != null
                && scan.getEditedAt().isAfter(scan.getApprovalStartedAt());
        // Example: approval began at 10:00 and the draft was edited at 10:05 with number 123, so
        // number is 123; an edit made at 09:55, or a blank draft number, keeps the delivery's
        // number.
        String number = corrected && draft.invoiceNumber() != null && !draft.invoiceNumber().isBlank()
                ? draft.invoiceNumber().trim() : written;
        LocalDate invoiceDate = corrected && draft.invoiceDate() != null
                ? draft.invoiceDate() : invoice.getInvoiceDate();
        LocalDate deliveryDate = corrected && draft.deliveryDate() != null
                ? draft.deliveryDate() : invoice.getDeliveryDate();
        // A delivery saved without a number cannot be re-approved, because batchOf and the request
        // both need one; the message points to entering it or cancelling.
        if (number.isBlank()) {
            throw new IllegalStateException(
                    "Доставката, която одобряването записа, няма номер - въведи го в Операции → "
                    + "Доставки и натисни „Одобри отново“ (на каса с по-стара версия - „Одобри“, "
                    + "без да променяш черновата), или откажи одобряването (когато нищо от стоката "
                    + "не е заприходено) и одобри документа наново.");
        }

        // Редовете от черновата дават страница и номер на реда.
        List<AiDtos.DraftLine> onPaper = new ArrayList<>(
                draft != null && draft.lines() != null ? draft.lines() : List.of());

        // Lines follow PurchaseInvoiceService.ordered. asBooked holds, per line id, the warehouse
        // lot whose values differ from the line, and such a lot's values win over the line's.
        List<AiDtos.ApproveLine> lines = new ArrayList<>();
        for (PurchaseInvoiceLine l :
                PurchaseInvoiceService.ordered(invoice.getLines())) {
            // Когато редът е заприходен, стойностите от склада имат предимство.
            InventoryServiceClient.LotView lot = asBooked.get(l.getId());
            UUID article = lot != null ? lot.articleId() : l.getArticleId();
            BigDecimal quantity = lot != null && lot.receivedQuantity() != null
                    ? lot.receivedQuantity() : l.getQuantity();
            // A booked price is rounded to cents, the same rounding lineRequest applies, so later
            // comparisons see equal values; for example 1.2345 becomes 1.23.
            BigDecimal price = lot != null && lot.purchasePrice() != null
                    ? lot.purchasePrice().setScale(2, RoundingMode.HALF_UP)
                    : l.getUnitPriceExclVat();
            String batch = lot != null && lot.batchNumber() != null
                    ? lot.batchNumber() : l.getBatchNumber();
            LocalDate expiry = lot != null ? lot.expiryDate() : l.getExpiryDate();

            // Партидата „Ф-“ + номера на фактурата не се пренася, освен ако keepBatches.
            if (!keepBatches && lot == null && batch != null
                    && batch.equals("Ф-" + written)) {
                // A line whose batch is exactly "Ф-" plus the saved number carries the automatic
                // batch; it is cleared unless keepBatches, so batchOf regenerates it from the
                // possibly corrected number. Example: number 123, batch "Ф-123" becomes null and
                // later "Ф-" plus the new number.
                batch = null;
            }

            // Page and line number come from the first draft line with the same article id as the
            // saved line, not the lot's article. Each draft line is used at most once because it
            // is removed from onPaper; remove(null) on no match changes nothing.
            AiDtos.DraftLine from = onPaper.stream()
                    .filter(d -> Objects.equals(d.articleId(), l.getArticleId()))
                    .findFirst().orElse(null);
            onPaper.remove(from);

            lines.add(new AiDtos.ApproveLine(article, quantity, price, batch, expiry,
                    from == null ? null : from.page(), from == null ? null : from.lineNo()));
        }
        // Every saved line yields one approve line, so an empty result means the delivery has no
        // lines at all.
        if (lines.isEmpty()) {
            throw new IllegalStateException(
                    "Доставката, която одобряването записа, няма редове - откажи одобряването и одобри "
                    + "документа наново.");
        }

        // When anything was withdrawn against the delivery, the rebuilt request names the delivery
        // as its pending invoice, which is what lets openApproval keep a delivery paid by
        // withdrawal.
        boolean paid = purchaseInvoiceRepository.withdrawalsFor(invoice.getId()) > 0;
        return new AiDtos.ApproveRequest(invoice.getSupplierId(), number, invoiceDate, deliveryDate,
                lines, scan.getNote(), paid ? invoice.getId() : null, true,
                invoice.getDocumentType(), invoice.getPaymentMethod(), invoice.getLocationId(), null);
    }

    /**
     * Отказва недовършено одобряване.
     */
    public AiDtos.ScanResponse cancelApproval(UUID id, String by) {
        // One transaction: the whole document is locked, continuation pages, filed protocols and
        // approved scans are refused, and a scan with nothing unfinished is returned unchanged.
        // Otherwise letGo undoes the delivery, or refuses when it is resolved, still settling or
        // partly booked, and the note records who cancelled, using a generic word when by is null.
        return inTransaction(() -> {
            AiInvoiceScan scan = lockDocument(id).head();
            // The page's message differs depending on whether the page has its own unfinished
            // approval, which can only be cancelled after it is split off.
            if (scan.getContinuationOf() != null) {
                throw new IllegalStateException(
                        "Това е страница "
                        + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                        + "на друг документ - одобряването се отказва в документа от страница 1"
                        + (unfinished(scan)
                                ? "; нейното собствено недовършено одобряване - след като я разделиш "
                                  + "от документа (✂)."
                                : "."));
            }
            refuseFiled(scan, "няма одобряване, което да се откаже");

            if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
                throw new IllegalStateException(
                        "Това разпознаване вече е одобрено и въведено като фактура - "
                        + "одобряването не може да се откаже.");
            }
            // A second cancel finds nothing unfinished and just returns the scan.
            if (!unfinished(scan)) {
                return toResponse(scan);
            }

            letGo(scan, null);
            scan.setNote(clip("Одобряването е отказано от "
                    + (by == null ? "оператора" : by) + ".", 500));
            return toResponse(scanRepository.save(scan));
        });
    }

    /**
     * Overload that leaves no lines out.
     */
    Opened openApproval(UUID id, AiDtos.ApproveRequest asked, String approvedBy) {
        return openApproval(id, asked, List.of(), approvedBy);
    }

    /** What approving a document did to the supplier's card. */
    record CardDone(String notice, boolean lookupDue, String cardName) {}

    /**
     * First approval transaction: locks head and pages, refuses what cannot be approved, stamps
     * the start and clears the previous failure, then either takes over the delivery left by an
     * unfinished attempt or writes a new or waiting invoice from the request. The returned Opened
     * is what finishApproval checks and books; asked is null only for approve-again.
     */
    Opened openApproval(UUID id, AiDtos.ApproveRequest asked, List<UUID> withoutLines,
                        String approvedBy) {
        DocumentRows rows = lockDocument(id);
        AiInvoiceScan scan = rows.head();
        refuseApproval(scan);
        // approve-again needs an unfinished approval; with a request present, a scan that is not
        // unfinished simply starts a fresh approval.
        if (asked == null && !unfinished(scan)) {
            throw new IllegalStateException(
                    "Одобряването на този документ не е започвало (или вече е отказано) - одобри го с „Одобри“.");
        }
        // unfinishedApproval locks and refreshes the delivery row, so the delivery read below is
        // current for this transaction.
        PurchaseInvoice unfinished = unfinishedApproval(scan);
        // approve-again cannot rebuild a request when the delivery it wrote was deleted, so it
        // refuses.
        if (asked == null && unfinished == null) {
            throw new IllegalStateException(
                    "Доставката, която одобряването записа, вече я няма - откажи одобряването и одобри документа наново.");
        }
        // A page with its own pending approval would otherwise have its goods entered twice, so
        // the whole document waits until that page is split off.
        refusePagesStartedOnTheirOwn(rows.pages());
        // holdUntil is non-null while the warehouse may still be booking from an earlier attempt.
        // It is taken from the settle and booking-since marks the last attempt left, before they
        // are overwritten below.
        Instant holdUntil = inFlight.until(scan.getId(), scan.getApprovalSettlesAt(),
                scan.getApprovalBookingSince());

        List<UUID> pageIds = rows.pageIds();
        Instant now = Instant.now();
        // The start is kept across retries and renewed only when there is no start or no delivery
        // yet, so requestFrom's edited-after-start test refers to the first attempt.
        if (scan.getApprovalStartedAt() == null || scan.getPurchaseInvoiceId() == null) {
            scan.setApprovalStartedAt(now);
            scan.setApprovalStartedBy(approvedBy);
        }
        /* A new attempt clears the failure left by the previous one. */
        scan.setApprovalFailedAt(null);
        scan.setApprovalFailure(null);
        scan.setApprovalFailedLineId(null);
        // The hold found above is stored so it survives, and bookingSince marks this attempt as
        // running until finishApproval or noteFailure clears it.
        scan.setApprovalSettlesAt(holdUntil);
        scan.setApprovalBookingSince(now);

        AiDtos.ApproveRequest request = asked;
        String notice = null;
        PurchaseInvoiceService.DeliveryLots known = null;
        PurchaseInvoice invoice = null;
        if (unfinished != null) {
            // withdrawalsFor counts what was withdrawn against the delivery; that decides whether
            // the invoice may stay, whether its location may move, and how abandon treats it.
            boolean paidByWithdrawal = purchaseInvoiceRepository.withdrawalsFor(unfinished.getId()) > 0;
            /* Already resolved elsewhere: the document is marked as entered
               with that delivery as it stands, and any difference is only
               reported. */
            if (unfinished.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
                // A delivery resolved elsewhere is accepted as it stands: nothing is booked,
                // differences in goods and header are only put into the notice, and
                // Opened.resolved tells finishApproval not to add a notice of its own.
                if (request == null) {
                    request = requestFrom(scan, unfinished, Map.of(), true);
                }
                refuseStaleApproval(scan, request.pages());
                List<String> differs = differences(scan, unfinished, request, paidByWithdrawal, Map.of());
                // Nothing will be booked for a resolved delivery, so this attempt is not marked as
                // booking.
                scan.setApprovalBookingSince(null);
                scanRepository.save(scan);
                return new Opened(unfinished.getId(), pageIds, Map.of(), true,
                        differs.isEmpty() ? null : "Доставката беше заприходена от Операции → "
                                + "Доставки, преди одобряването да завърши - документът е отбелязан като въведен "
                                + "с нея, както е там. Одобреното се различаваше от нея: "
                                + String.join("; ", differs) + ".",
                        request);
            }
            // lotsOf asks the warehouse which lots exist for this delivery; dropLines then removes
            // the lines the operator left out, refusing a booked line or any line while a hold is
            // active.
            known = purchaseInvoiceService.lotsOf(unfinished);
            dropLines(unfinished, withoutLines, known, holdUntil);

            /* Stock was already booked for this delivery: the lines are brought
               in line with what the warehouse holds instead of being rewritten. */
            if (known.any()) {
                PurchaseInvoiceService.OrphanPairing orphans = known.pairOrphans(unfinished);
                // A lot whose line is gone cannot be entered as a new line without booking it
                // twice, so the approval stops and lists those lots.
                if (!orphans.unmatched().isEmpty()) {
                    throw new UnfinishedApprovalException(
                            orphansWithoutALine(orphans.unmatched(), unfinished, scan));
                }
                Map<UUID, InventoryServiceClient.LotView> asBooked = known.differing(unfinished);
                if (request == null) {
                    // keepBatches true keeps even the automatic batch of lines not yet booked, so
                    // the rebuilt request matches the delivery as written.
                    request = requestFrom(scan, unfinished, asBooked, true);
                    notice = correctedNotice(unfinished, request);
                }
                refuseStaleApproval(scan, request.pages());
                // Only header fields may change now: any difference in supplier, location or
                // goods, compared with each booked line replaced by its lot, stops the approval
                // with nothing changed. Location is not compared when something was withdrawn.
                List<String> differs = goodsDifferences(scan, unfinished, request, paidByWithdrawal, asBooked);
                if (!differs.isEmpty()) {
                    throw new UnfinishedApprovalException(bookedDiffers(differs));
                }
                List<String> entered = new ArrayList<>();
                // Each line whose lot differs is rewritten to the lot's values by enterAsBooked,
                // and the notice records it before and after, for example 5 × 1.20 becoming 4 ×
                // 1.20.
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
                // applyHeader writes number and dates only when they change; payment method and
                // document type follow the request, the amount is recomputed from the lines, and
                // syncBankPayment gets the previous method so it can adjust a bank payment.
                applyHeader(unfinished, request, approvedBy);
                String previousMethod = unfinished.getPaymentMethod();
                unfinished.setPaymentMethod(request.paymentMethod());
                unfinished.setDocumentType(request.documentType());
                unfinished.setAmount(sumLinesInclVat(unfinished));
                purchaseInvoiceRepository.save(unfinished);
                purchaseInvoiceService.syncBankPayment(unfinished, approvedBy,
                        readIban(scan), previousMethod);
                scanRepository.save(scan);

                // booked maps line id to warehouse batch id: lots the warehouse holds that the
                // lines do not record yet, plus orphans paired to a line. It reaches
                // completeProcessing through Opened.booked.
                Map<UUID, UUID> booked = new LinkedHashMap<>();
                known.unrecorded(unfinished).forEach((lineId, lot)
                        -> booked.put(lineId, lot.batchId()));
                booked.putAll(orphans.paired());
                return new Opened(unfinished.getId(), pageIds, booked, false, notice, request);
            }
            // Nothing booked yet: approve-again rebuilds the request without the automatic batch,
            // so batchOf regenerates it from the current number.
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
            // While a hold is active, an approval that keeps the delivery may not differ in goods
            // or number, though dates may change; one that would swap the delivery for another is
            // always refused.
            if (holdUntil != null) {
                refuseChangeWhileSettling(holdUntil, asked == null,
                        stays ? settlingDifferences(scan, unfinished, request, paidByWithdrawal)
                              : List.of("доставката би се сменила с друга"));
            }
            // With withdrawals the delivery stays only if the request still names it and its
            // supplier; without them it stays unless the request points to another waiting
            // invoice. A delivery that does not stay is abandoned: deleted, or stripped down to
            // the withdrawn amount.
            if (stays) {
                invoice = unfinished;
            } else {
                abandon(unfinished);
                scan.setPurchaseInvoiceId(null);
                // The lots belonged to the abandoned delivery, so they are forgotten.
                known = null;
            }
        } else {
            // First approval with no earlier delivery: request is the operator's here, because
            // approve-again without a delivery already refused, and only the page-count check
            // applies.
            refuseStaleApproval(scan, request.pages());
        }

        /* Checked after the choice above: which invoice approval keeps decides
           whether it would meet itself here. A match on the number is always
           refused, any other match needs confirmation. */
        DuplicateDelivery.Match twin = duplicateOf(request,
                invoice == null ? null : invoice.getId());
        // A recent delivery of the same supplier with the same number is refused even when the
        // operator confirmed; a match on total or quantities passes once confirmDuplicate is set.
        if (twin != null && (twin.sameNumber() || !request.confirmDuplicate())) {
            throw new DuplicateDeliveryException(DuplicateDelivery.sentence(twin)
                    + (twin.sameNumber()
                    ? " Ако документът е различен, поправи номера му." : ""), twin);
        }

        // approved copies request into an effectively final variable for the lambda; each line
        // becomes an AddInvoiceLineRequest with its price rounded to cents and batchOf's batch.
        AiDtos.ApproveRequest approved = request;
        List<AddInvoiceLineRequest> wanted = approved.lines().stream()
                .map(approvedLine -> lineRequest(approvedLine, approved))
                .toList();
        // Kept delivery: the supplier's identity is fetched again only when it changes, the
        // location moves only while nothing was withdrawn, and setLines replaces the lines as a
        // whole, given the known lots.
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
            // New delivery: a waiting invoice of the same supplier with no lines is filled;
            // otherwise a pending invoice is created with amount ONE, and the real amount is set
            // from the lines further down.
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
        // enrichSupplier may push printed details onto the supplier card; its notice and whether a
        // register lookup is due travel in Opened to finishApproval and completeFromRegisters.
        CardDone card = enrichSupplier(scan, request);
        rememberSupplierSpelling(scan, request, approvedBy);
        // The invoice is loaded again so its lines include the ones just set or added; then the
        // document file, type, payment method and amount are written from the scan and the
        // request.
        PurchaseInvoice withLines = purchaseInvoiceService.findOrThrow(invoice.getId());
        withLines.setDocumentFile(scan.getDocumentFile());
        withLines.setDocumentType(request.documentType());
        String previousMethod = withLines.getPaymentMethod();
        withLines.setPaymentMethod(request.paymentMethod());
        withLines.setAmount(sumLinesInclVat(withLines));
        purchaseInvoiceRepository.save(withLines);
        purchaseInvoiceService.syncBankPayment(withLines, approvedBy,
                readIban(scan), previousMethod);
        // Tying the scan to the invoice is what makes unfinished() true if the second step fails.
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
        // A blank or null request number keeps the number the invoice already has.
        String number = request.invoiceNumber() != null && !request.invoiceNumber().isBlank()
                ? request.invoiceNumber().trim()
                /* A request without a number keeps the one already there. */
                : invoice.getInvoiceNumber();
        // The invoice date is set on the entity here; when number and delivery date are unchanged
        // it is persisted by the save openApproval makes right after this call.
        if (request.invoiceDate() != null) {
            invoice.setInvoiceDate(request.invoiceDate());
        }
        /* Number and delivery date are rewritten only when they actually change. */
        if (!Objects.equals(number, invoice.getInvoiceNumber())
                || !Objects.equals(request.deliveryDate(), invoice.getDeliveryDate())) {
            purchaseInvoiceRepository.save(invoice);

            // This call passes the invoice's own transport type and registration number, so those
            // details survive the rewrite.
            purchaseInvoiceService.updateDocumentDetails(invoice.getId(),
                    new UpdateDocumentDetailsRequest(number, request.deliveryDate(),
                            invoice.getTransportType(), invoice.getRegistrationNumber()),
                    approvedBy);
        }
    }

    /** Tells which header fields were taken from the draft as corrected after approval began. */
    private static String correctedNotice(PurchaseInvoice invoice, AiDtos.ApproveRequest request) {
        // Used only when approve-again rebuilt the request, so every header difference it lists
        // came from a draft edit made after approval began.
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
        // Left-out ids that are not lines of this delivery are skipped. The hold check comes
        // first, so while settling even an unbooked line cannot be removed, and a booked line can
        // never be removed.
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
                // The refusal names the hold's clock time in the store zone and the wait; for
                // example 75 seconds left reads as 2 minutes.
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
                // Lines are removed in memory and the invoice is saved once, only when at least
                // one was removed.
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
        // The other request fields are fixed; goodsDifferences and sameGoods build their
        // comparison lines the same way. HALF_UP rounding turns 1.235 into 1.24 and 1.234 into
        // 1.23.
        return new AddInvoiceLineRequest(line.articleId(), batchOf(line, request),
                line.quantity(), line.unitPriceExclVat().setScale(2, RoundingMode.HALF_UP),
                null, true, line.expiryDate(), null, null, null);
    }

    /**
     * What opening an approval produced: the delivery and the page ids the draft was built from,
     * the lines booked so far, and the notices to carry into the approved draft.
     *
     * @param resolved whether the delivery was already resolved when the approval was opened
     * @param cardNotice a notice from the supplier card lookup, null when there is none
     * @param lookupDue whether a supplier card lookup is still due
     * @param cardName the supplier name from the card lookup, null when there is none
     */
    record Opened(
            UUID invoiceId,
            List<UUID> pageIds,
            Map<UUID, UUID> booked,
            boolean resolved,
            String notice,
            AiDtos.ApproveRequest request,
            String cardNotice,
            boolean lookupDue,
            String cardName) {
        /** An opening without any supplier card result. */
        Opened(
                UUID invoiceId,
                List<UUID> pageIds,
                Map<UUID, UUID> booked,
                boolean resolved,
                String notice,
                AiDtos.ApproveRequest request) {
            // The short form is used for both early returns of openApproval; only its final return
            // carries the supplier card results.
            this(invoiceId, pageIds, booked, resolved, notice, request, null, false, null);
        }
    }

    /**
     * Completes an opened approval: re-locks the document, checks that it is unchanged since the
     * approval was opened, books the delivery (or adopts it when it is already resolved) and marks
     * the head and every page approved. Throws StaleDraftException when the document or its
     * delivery changed in the meantime.
     */
    AiDtos.ScanResponse finishApproval(UUID id, Opened opened, String approvedBy) {
        // Second approval transaction, run after openApproval committed. Everything checked here
        // can have changed between the two transactions, so each check that fails reports a stale
        // draft and nothing is booked.
        AiDtos.ApproveRequest request = opened.request();
        DocumentRows rows = lockDocument(id);
        AiInvoiceScan scan = rows.head();
        List<AiInvoiceScan> pages = rows.pages();
        // An approved head is an error; any other non-recognized status means a reject or change
        // ran between the two steps, reported as stale so the client reloads.
        if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException("Това разпознаване вече е одобрено и въведено като фактура.");
        }
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new StaleDraftException(
                    "Докато се одобряваше, документът беше "
                            + (scan.getStatus() == AiInvoiceScan.Status.REJECTED ? "изтрит" : "променен")
                            + " на друго място. Нищо не е заприходено; документът е показан наново, както е сега.");
        }
        // Only the head of the document, still tied to the opened delivery, may be finished.
        if (scan.getContinuationOf() != null || !opened.invoiceId().equals(scan.getPurchaseInvoiceId())) {
            // A head that became a page, or that is now tied to another delivery, for example
            // after a cancel and a new approval in between, is stale as well.
            throw new StaleDraftException(
                    "Докато се одобряваше, документът беше "
                            + (scan.getStatus() == AiInvoiceScan.Status.REJECTED ? "изтрит" : "променен")
                            + " на друго място. Нищо не е заприходено; документът е показан наново, както е сега.");
        }
        // The pages must be exactly the ones the approval was opened with.
        if (!new HashSet<>(rows.pageIds()).equals(new HashSet<>(opened.pageIds()))) {
            // Page sets are compared as sets, order aside; for example two pages opened and three
            // now is refused with a count of four pages in the message.
            throw new StaleDraftException("Докато се одобряваше, страниците на документа се промениха - вече е от "
                    + (pages.size() + 1) + (pages.isEmpty() ? " страница" : " страници")
                    + ". Нищо не е заприходено; документът е показан наново, както е сега - провери редовете и одобри отново.");
        }
        // The delivery is locked and refreshed again; a missing one means a cancel or delete ran
        // in between.
        PurchaseInvoice invoice = lockDelivery(opened.invoiceId());
        if (invoice == null) {
            throw new StaleDraftException("Доставката, която одобряването записа, вече я няма. Нищо не е заприходено; документът е показан наново - одобри го отново.");
        }
        // A delivery resolved elsewhere meanwhile is taken as it is instead of being booked again.
        String notice = opened.notice();
        PurchaseInvoiceResponse completed;
        // A delivery resolved between the two steps is adopted without booking; the notice is
        // added only when openApproval wrote none and did not already know it was resolved.
        if (invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
            completed = purchaseInvoiceService.toResponse(invoice);
            if (notice == null && !opened.resolved()) {
                notice = "Доставката беше заприходена от Операции → Доставки, докато документът се одобряваше - "
                        + "отбелязан е като въведен с нея, както е там.";
            }
        } else {
            // completeProcessing books the stock; opened.booked tells it which lines already have
            // a warehouse batch.
            completed = purchaseInvoiceService.completeProcessing(opened.invoiceId(), approvedBy, opened.booked());
        }
        scan.setStatus(AiInvoiceScan.Status.APPROVED);
        scan.setApprovedBy(approvedBy);
        scan.setApprovedAt(Instant.now());
        scan.setPurchaseInvoiceId(completed.id());
        // Clear any marker left by an earlier failed attempt.
        scan.setApprovalFailedAt(null);
        scan.setApprovalFailure(null);
        scan.setApprovalFailedLineId(null);
        scan.setApprovalSettlesAt(null);
        scan.setApprovalBookingSince(null);
        // The note becomes the request's note, cut to 500 characters.
        scan.setNote(clip(request.note(), 500));
        for (AiInvoiceScan page : pages) {
            // A page that failed to read is not counted as a reading.
            if (page.getStatus() == AiInvoiceScan.Status.FAILED) {
                page.setReadings(0);
            }
            // Pages are approved with the head and tied to the same delivery, so none of them
            // stays open on its own.
            page.setStatus(AiInvoiceScan.Status.APPROVED);
            page.setApprovedBy(approvedBy);
            page.setApprovedAt(Instant.now());
            page.setPurchaseInvoiceId(completed.id());
            scanRepository.save(page);
        }
        // Suggested page links with the head on either side are deleted; links in any other status
        // stay.
        dropSuggestions(scan.getId());
        try {
            // Store the approved draft and carry the notices into the drafts' warnings.
            AiDtos.InvoiceDraft before = scan.getResultJson() == null ? null
                    : objectMapper.readValue(scan.getResultJson(), AiDtos.InvoiceDraft.class);
            List<String> said = new ArrayList<>();
            if (notice != null) {
                said.add(notice);
            }
            if (opened.cardNotice() != null) {
                said.add(opened.cardNotice());
            }
            if (before != null) {
                // resultJson becomes the draft as actually booked, with the notices as its only
                // warnings.
                scan.setResultJson(objectMapper.writeValueAsString(approvedDraft(before, request, completed, said)));
            }
            // The edited draft keeps its lines but gets the notices in front, so whichever draft
            // draftOf returns shows them.
            if (!said.isEmpty() && scan.getEditedJson() != null) {
                AiDtos.InvoiceDraft edited = objectMapper.readValue(scan.getEditedJson(), AiDtos.InvoiceDraft.class);
                List<String> warnings = new ArrayList<>(edited.warnings() == null ? List.of() : edited.warnings());
                warnings.addAll(0, said);
                scan.setEditedJson(objectMapper.writeValueAsString(edited.withWarnings(warnings)));
            }
        } catch (IOException ignored) {
            // Drafts that cannot be read or written are left as they are.
        }
        return toResponse(scanRepository.save(scan));
    }

    /**
     * Turns a lock conflict that struck during booking into an UnfinishedApprovalException; any
     * other failure is returned unchanged.
     */
    private static RuntimeException stoppedInTheMiddle(RuntimeException failure) {
        // Only lock conflicts are rewritten; the original failure is kept as the cause.
        return lockConflict(failure)
                ? new UnfinishedApprovalException(
                        "Документът се променяше в същия момент и на друго място, докато стоката му се заприхождаваше - одобряването спря по средата. "
                                + "Каквото от стоката вече е заприходено, остава в склада и не се заприхождава втори път. "
                                + "Документът е показан наново - довърши го с „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата).",
                        failure,
                        true)
                : failure;
    }

    /**
     * True when the cause chain holds a lock or concurrency failure. A cause that refers to itself
     * ends the walk.
     */
    static boolean lockConflict(Throwable failure) {
        // Example: a Spring exception wrapping a PessimisticLockException is found one level down.
        // A cause that is the exception itself ends the walk.
        for (Throwable t = failure; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            if (t instanceof ConcurrencyFailureException
                    || t instanceof PessimisticLockException
                    || t instanceof LockTimeoutException
                    || t instanceof LockAcquisitionException
                    || t instanceof org.hibernate.PessimisticLockException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a failed approval attempt on the head scan while it is still the recognized draft of
     * that delivery. Returns false when the record could not be written.
     */
    private boolean noteFailure(UUID id, UUID invoiceId, RuntimeException failure) {
        try {
            inTransaction(
                    () -> {
                        // Written only while the head is still recognized and tied to this
                        // delivery; when a concurrent cancel or approval changed that, nothing is
                        // recorded, yet the method still returns true.
                        AiInvoiceScan scan = lockScan(id);
                        if (scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                                && invoiceId.equals(scan.getPurchaseInvoiceId())) {
                            Instant now = Instant.now();
                            scan.setApprovalFailedAt(now);
                            scan.setApprovalFailure(clip(failureText(failure), 1000));
                            // The failing line, when the cause chain names one, lets
                            // unfinishedState offer leaving it out.
                            LineBookingException line = lineOf(failure);
                            scan.setApprovalFailedLineId(line == null ? null : line.lineId());
                            // Example: settle of two minutes and a failure at 10:00 gives 10:02; a
                            // stored settle time of 10:05 is kept because it is later.
                            if (unanswered(failure)) {
                                // The booking may still have gone through; keep the latest settle time.
                                Instant settles = now.plus(inFlight.settle());
                                if (scan.getApprovalSettlesAt() == null
                                        || settles.isAfter(scan.getApprovalSettlesAt())) {
                                    scan.setApprovalSettlesAt(settles);
                                }
                            }
                            // The attempt is over, so the unfinished sentence no longer reports
                            // that the program stopped mid-booking.
                            scan.setApprovalBookingSince(null);
                            scanRepository.save(scan);
                        }
                        return null;
                    });
            // true means the transaction committed, whether or not a record was needed.
            return true;
        } catch (RuntimeException unwritten) {
            // The caller only learns that the failure was not recorded.
            return false;
        }
    }

    /** The first LineBookingException in the cause chain, or null when there is none. */
    static LineBookingException lineOf(Throwable failure) {
        for (Throwable t = failure; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            if (t instanceof LineBookingException line) {
                return line;
            }
        }
        return null;
    }

    /**
     * True when a retryable transport failure or an IO error appears in the cause chain before any
     * Feign exception that carries an HTTP status.
     */
    static boolean unanswered(Throwable failure) {
        // Example: a RetryableException, which has no HTTP response, gives true; a FeignException
        // with status 500 gives false even when it wraps an IOException, because the walk meets it
        // first.
        for (Throwable t = failure; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            if (t instanceof RetryableException || t instanceof IOException) {
                return true;
            }
            if (t instanceof FeignException fe && fe.status() > 0) {
                return false;
            }
        }
        return false;
    }

    /** A lock conflict reads as one; anything else keeps its message or, without one, its class name. */
    static String failureText(Throwable failure) {
        // Example: a message of "  boom " becomes "boom"; a null or blank message gives the simple
        // class name.
        return lockConflict(failure)
                ? "документът се променяше в същия момент и на друго място"
                : (failure.getMessage() != null && !failure.getMessage().isBlank()
                        ? failure.getMessage().trim()
                        : failure.getClass().getSimpleName());
    }

    /**
     * The message for an approval that differs from what was already booked when part of the
     * stock is in the warehouse, listing the differences.
     */
    static String bookedDiffers(List<String> differs) {
        // The differences are joined as a dash list, one per line, between a fixed opening and a
        // fixed ending.
        return "Одобряването на този документ започна и част от стоката вече е заприходена в склада - "
                + "затова стоката му се довършва само точно така, както е в склада и в доставката (номерът и датите "
                + "могат да се поправят). Одобреното сега се различава:\n – "
                + String.join(";\n – ", differs)
                + ".\nНищо не е променено. Натисни „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата) - документът се довършва така и нищо не се заприхожда втори път. "
                + "Незаприходен ред с грешка може да се поправи или махне в Операции → Доставки преди това; грешка в заприходеното се поправя с инвентаризация след това.";
    }

    /**
     * Each unmatched lot is described with its article name, taken from the delivery, the draft or
     * the catalogue in that order, and its quantity, price, batch and expiry.
     */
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

    /**
     * Compares supplier, location and the goods as a multiset. Each request line is built as
     * lineRequest would and paired with the first equal delivery line, where booked lines are
     * replaced by their lots; whatever stays unpaired on either side is reported.
     */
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
            // Each delivery line is paired at most once; for example two request lines of 5 × 1.20
            // against one such delivery line leave one request line extra.
            if (same != null) {
                left.remove(same);
                continue;
            }
            extra.add(want);
        }
        // Unpaired delivery lines are reported; a booked one names its article from the lot's
        // article id, since the line may have been changed after booking.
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
        // Unpaired request lines are reported with the batch batchOf would give them.
        for (AiDtos.ApproveLine line : extra) {
            out.add("ред „" + articleName(line.articleId(), invoice, scan) + "“ "
                    + goods(line.quantity(), line.unitPriceExclVat(), batchOf(line, request), line.expiryDate())
                    + " е в одобрението, а в доставката го няма така");
        }
        return out;
    }

    /**
     * A detached copy, so comparing never alters the delivery; the lot's quantity, price and batch
     * win where present, and the expiry always comes from the lot.
     */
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

    /**
     * A null request invoice date means no change and is not reported, but a null delivery date
     * differs from a set one. Numbers are compared trimmed, with null read as empty.
     */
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

    /**
     * Goods differences followed by header differences; used for a delivery already resolved,
     * where they are only reported.
     */
    private List<String> differences(AiInvoiceScan scan, PurchaseInvoice invoice, AiDtos.ApproveRequest request,
                                     boolean paidByWithdrawal, Map<UUID, InventoryServiceClient.LotView> asBooked) {
        List<String> out = new ArrayList<>(goodsDifferences(scan, invoice, request, paidByWithdrawal, asBooked));
        out.addAll(headerDifferences(invoice, request));
        return out;
    }

    /**
     * Goods differences with no lots considered, plus a number difference; date differences are
     * left out here.
     */
    private List<String> settlingDifferences(AiInvoiceScan scan, PurchaseInvoice invoice, AiDtos.ApproveRequest request,
                                             boolean paidByWithdrawal) {
        List<String> out = new ArrayList<>(goodsDifferences(scan, invoice, request, paidByWithdrawal, Map.of()));
        headerDifferences(invoice, request).stream().filter(line -> line.startsWith("номер:")).forEach(out::add);
        return out;
    }

    /**
     * Example: 4.500 and 1.2 give "4.5 × 1.20 € без ДДС"; a blank batch and a null expiry add
     * nothing, and a null quantity or price shows "?".
     */
    private static String goods(BigDecimal quantity, BigDecimal price, String batch, LocalDate expiry) {
        return (quantity == null ? "?" : quantity.stripTrailingZeros().toPlainString())
                + " × "
                + (price == null ? "?" : price.setScale(2, RoundingMode.HALF_UP).toPlainString())
                + " € без ДДС"
                + (batch == null || batch.isBlank() ? "" : ", партида " + batch.trim())
                + (expiry == null ? "" : ", срок " + day(expiry));
    }

    /**
     * A null date prints as a fixed word, so messages never show "null".
     */
    private static String day(LocalDate date) {
        return date == null ? "няма" : date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    /**
     * Prefers the draft's matched name when the draft is for that supplier, which avoids a service
     * call; a missing card, missing name or any failure gives a generic label.
     */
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

    /**
     * Looks in three places, cheapest first: the delivery's lines, the draft's lines (matched
     * name, else printed name), then the product service; any miss or error ends in a generic
     * word.
     */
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

    /**
     * Checks, in order, filed protocols, continuation pages, approved and failed scans, each with
     * its own message.
     */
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

    /**
     * Throws on the first page whose own approval is unfinished.
     */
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

    /**
     * Example: no batch and invoice number " 123 " give "Ф-123". The request's number must not be
     * null.
     */
    private static String batchOf(AiDtos.ApproveLine line, AiDtos.ApproveRequest request) {
        return line.batchNumber() != null && !line.batchNumber().isBlank()
                ? line.batchNumber().trim()
                : "Ф-" + request.invoiceNumber().trim();
    }

    /**
     * The single test for an unfinished approval: still RECOGNIZED but already tied to a delivery.
     * finishApproval ends it by setting APPROVED, letGo by clearing the delivery id.
     */
    static boolean unfinished(AiInvoiceScan scan) {
        return scan != null
                && scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                && scan.getPurchaseInvoiceId() != null;
    }

    /**
     * Places what between a fixed opening and a fixed ending, so callers pass only the refused
     * action.
     */
    static UnfinishedApprovalException stillUnfinished(String what) {
        return new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0430 \u0442\u043e\u0437\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u0437\u0430\u043f\u043e\u0447\u043d\u0430 \u0438 \u043d\u0435 \u0435 \u0437\u0430\u0432\u044a\u0440\u0448\u0438\u043b\u043e - "
                + what
                + ", \u0434\u043e\u043a\u0430\u0442\u043e \u043d\u0435 \u0433\u043e \u0434\u043e\u0432\u044a\u0440\u0448\u0438\u0448 \u0441 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430) \u0438\u043b\u0438 \u043d\u0435 \u043e\u0442\u043a\u0430\u0436\u0435\u0448 \u043e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e (\u201e\u041e\u0442\u043a\u0430\u0436\u0438\u201c, \u043a\u043e\u0433\u0430\u0442\u043e \u043d\u0438\u0449\u043e \u043e\u0442 \u0441\u0442\u043e\u043a\u0430\u0442\u0430 \u043d\u0435 \u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0435\u043d\u043e).");
    }

    /** The delivery of an approval that started but did not finish, locked; null if there is none. */
    private PurchaseInvoice unfinishedApproval(AiInvoiceScan scan) {
        if (!unfinished(scan)) {
            return null;
        }
        return lockDelivery(scan.getPurchaseInvoiceId());
    }

    /** Locks the delivery row and reloads it, so that a cached copy is not acted upon. */
    private PurchaseInvoice lockDelivery(UUID invoiceId) {
        // refresh runs only for a managed entity, as refreshing a detached one is an error in JPA;
        // without an entity manager the locked result is used as it came.
        PurchaseInvoice invoice = purchaseInvoiceRepository.lockById(invoiceId).orElse(null);
        if (invoice != null && entityManager != null && entityManager.contains(invoice)) {
            entityManager.refresh(invoice);
        }
        return invoice;
    }

    /**
     * Detaches the scan from its unfinished approval, undoing the delivery where nothing of it
     * has been booked yet; refuses while the delivery is resolved, settling or partly booked.
     */
    private void letGo(AiInvoiceScan owner, Integer page) {
        // Refusals come in order: resolved, settling, partly booked; only after all pass is the
        // delivery abandoned. page changes only the wording. The approval marks on the owner are
        // cleared afterwards in every case that does not throw, including when the delivery no
        // longer exists.
        PurchaseInvoice unfinished = unfinishedApproval(owner);
        String whose = page == null ? "\u0442\u043e\u0437\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442"
                : "\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 " + page
                + " \u043d\u0430 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430";
        if (unfinished != null) {
            if (unfinished.getStatus() == PurchaseInvoiceStatus.RESOLVED) {
                throw new UnfinishedApprovalException("\u0414\u043e\u0441\u0442\u0430\u0432\u043a\u0430\u0442\u0430 \u043f\u043e "
                        + whose
                        + " \u0432\u0435\u0447\u0435 \u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0435\u043d\u0430 (\u043e\u0442 \u041e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u2192 \u0414\u043e\u0441\u0442\u0430\u0432\u043a\u0438) - \u043e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043e\u0442\u043a\u0430\u0436\u0435, \u043d\u0438\u0442\u043e \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044a\u0442 \u0434\u0430 \u0441\u0435 \u0438\u0437\u0442\u0440\u0438\u0435. \u041d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430), \u0437\u0430 \u0434\u0430 \u0441\u0435 \u043e\u0442\u0431\u0435\u043b\u0435\u0436\u0438 \u043a\u0430\u0442\u043e \u0432\u044a\u0432\u0435\u0434\u0435\u043d"
                        + (page == null ? "."
                        : " (\u043f\u044a\u0440\u0432\u043e \u0440\u0430\u0437\u0434\u0435\u043b\u0438 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\u0442\u0430 - \u2702)."));
            }
            refuseWhileSettling(owner);
            // This asks the warehouse; a failure of that call propagates and stops the cancel or
            // reject.
            if (purchaseInvoiceService.lotsOf(unfinished).any()) {
                throw new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0430 "
                        + whose
                        + " \u0437\u0430\u043f\u043e\u0447\u043d\u0430 \u0438 \u0447\u0430\u0441\u0442 \u043e\u0442 \u0441\u0442\u043e\u043a\u0430\u0442\u0430 \u0432\u0435\u0447\u0435 \u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0435\u043d\u0430 \u0432 \u0441\u043a\u043b\u0430\u0434\u0430 - \u0437\u0430\u0442\u043e\u0432\u0430 \u043e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043e\u0442\u043a\u0430\u0436\u0435, \u043d\u0438\u0442\u043e \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044a\u0442 \u0434\u0430 \u0441\u0435 \u0438\u0437\u0442\u0440\u0438\u0435. "
                        + (page == null
                        ? "\u0414\u043e\u0432\u044a\u0440\u0448\u0438 \u0433\u043e \u0441 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430)"
                        : "\u0420\u0430\u0437\u0434\u0435\u043b\u0438 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\u0442\u0430 (\u2702) \u0438 \u044f \u0434\u043e\u0432\u044a\u0440\u0448\u0438 \u0441 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c")
                        + ": \u043d\u0438\u0449\u043e \u043d\u044f\u043c\u0430 \u0434\u0430 \u0441\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0438 \u0432\u0442\u043e\u0440\u0438 \u043f\u044a\u0442.");
            }
            abandon(unfinished);
        }
        owner.setPurchaseInvoiceId(null);
        owner.setApprovalStartedAt(null);
        owner.setApprovalStartedBy(null);
        owner.setApprovalFailedAt(null);
        owner.setApprovalFailure(null);
        owner.setApprovalFailedLineId(null);
        owner.setApprovalSettlesAt(null);
        owner.setApprovalBookingSince(null);
    }
    static final String REREAD_NOT_WRITTEN = "\u0427\u0435\u0442\u0435\u043d\u0435\u0442\u043e \u043d\u0430\u043d\u043e\u0432\u043e (\u043f\u043b\u0430\u0442\u0435\u043d\u043e, 1 \u0440\u0430\u0437\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0435) \u043d\u0435 \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e";

    /**
     * Replaces the default tracker when a shared bean exists.
     */
    @Autowired(required = false)
    public void setInFlight(ApprovalInFlight inFlight) {
        this.inFlight = inFlight;
    }

    /**
     * Applies to the tracker held now; a later setInFlight replaces the tracker along with this
     * setting.
     */
    void setSettleAfterFailure(Duration settleAfterFailure) {
        inFlight.setSettle(settleAfterFailure);
    }

    ApprovalInFlight inFlight() {
        return inFlight;
    }

    /** Until when the warehouse may still be booking this scan's delivery; null if not at all. */
    private Instant holdOf(AiInvoiceScan owner) {
        return inFlight.until(owner.getId(), owner.getApprovalSettlesAt(), owner.getApprovalBookingSince());
    }

    /** Whole seconds left until {@code until}, rounded up; 0 once it has passed. */
    private static long secondsUntil(Instant until) {
        Instant now = Instant.now();
        // Example: 2.3 seconds left gives 2 + 1 = 3; exactly 5.0 gives 6; a moment left gives at
        // least 1; null or a past instant gives 0.
        return until != null && until.isAfter(now) ? Math.max(1L, Duration.between(now, until).getSeconds() + 1L) : 0L;
    }

    /** Seconds as text; above a minute, as minutes rounded up. */
    private static String inAWhile(long seconds) {
        // Example: 60 stays seconds; 61 becomes 2 minutes because minutes round up.
        return seconds > 60L ? (seconds + 59L) / 60L + " \u043c\u0438\u043d." : seconds + " \u0441\u0435\u043a.";
    }

    /**
     * Used by letGo: while a hold is active, cancel and delete are refused outright, whereas
     * openApproval only refuses approvals that differ from what was saved.
     */
    private void refuseWhileSettling(AiInvoiceScan owner) {
        Instant until = holdOf(owner);
        if (until != null) {
            throw new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u0441\u043f\u0440\u044f, \u0434\u043e\u043a\u0430\u0442\u043e \u0441\u043a\u043b\u0430\u0434\u044a\u0442 \u043e\u0449\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u0448\u0435 (\u0432\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0441 \u043d\u0435\u0433\u043e \u043f\u0440\u0435\u043a\u044a\u0441\u043d\u0430 \u0438\u043b\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0430\u0442\u0430 \u0441\u043f\u0440\u044f), \u0438 \u0442\u043e\u0439 \u043c\u043e\u0436\u0435 \u043e\u0449\u0435 \u0434\u0430 \u0434\u043e\u0432\u044a\u0440\u0448\u0438 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u043d\u0435\u0442\u043e - \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430\u0442\u0430 \u043d\u0435 \u0441\u0435 \u043f\u0443\u0441\u043a\u0430, \u0437\u0430 \u0434\u0430 \u043d\u0435 \u043e\u0441\u0442\u0430\u043d\u0435 \u0441\u0442\u043e\u043a\u0430 \u0431\u0435\u0437 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442. \u041e\u043f\u0438\u0442\u0430\u0439 \u043f\u0430\u043a \u0441\u043b\u0435\u0434 "
                    + inAWhile(secondsUntil(until))
                    + " \u0418\u043b\u0438 \u043d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430) - \u043d\u0438\u0449\u043e \u043d\u044f\u043c\u0430 \u0434\u0430 \u0441\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0434\u0438 \u0432\u0442\u043e\u0440\u0438 \u043f\u044a\u0442.");
        }
    }

    /** While the warehouse may still be booking, refuses any approval that differs from what was saved. */
    private static void refuseChangeWhileSettling(Instant holdUntil, boolean again, List<String> differs) {
        // again picks one of two endings; both name the wait from inAWhile, and the message shows
        // the hold's clock time in the store zone.
        if (holdUntil != null && !differs.isEmpty()) {
            long seconds = secondsUntil(holdUntil);
            throw new UnfinishedApprovalException("\u041e\u0434\u043e\u0431\u0440\u044f\u0432\u0430\u043d\u0435\u0442\u043e \u0441\u043f\u0440\u044f, \u0434\u043e\u043a\u0430\u0442\u043e \u0441\u043a\u043b\u0430\u0434\u044a\u0442 \u043e\u0449\u0435 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u0448\u0435 (\u0432\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0441 \u043d\u0435\u0433\u043e \u043f\u0440\u0435\u043a\u044a\u0441\u043d\u0430 \u0438\u043b\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0430\u0442\u0430 \u0441\u043f\u0440\u044f), \u0438 \u0442\u043e\u0439 \u043c\u043e\u0436\u0435 \u043e\u0449\u0435 \u0434\u0430 \u0434\u043e\u0432\u044a\u0440\u0448\u0438 \u0437\u0430\u043f\u0440\u0438\u0445\u043e\u0436\u0434\u0430\u0432\u0430\u043d\u0435\u0442\u043e \u043d\u0430 \u0440\u0435\u0434 \u043e\u0442 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430\u0442\u0430. \u0414\u043e\u043a\u0430\u0442\u043e \u0442\u043e\u0432\u0430 \u0432\u0440\u0435\u043c\u0435 \u043d\u0435 \u043c\u0438\u043d\u0435 (\u0434\u043e "
                    + DateTimeFormatter.ofPattern("HH:mm:ss").format(holdUntil.atZone(STORE_ZONE))
                    + "), \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044a\u0442 \u0441\u0435 \u0434\u043e\u0432\u044a\u0440\u0448\u0432\u0430 \u0441\u0430\u043c\u043e \u0442\u043e\u0447\u043d\u043e \u0442\u0430\u043a\u0430, \u043a\u0430\u043a\u0442\u043e \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d, \u0430 \u043e\u0434\u043e\u0431\u0440\u0435\u043d\u043e\u0442\u043e \u0441\u0435\u0433\u0430 \u0441\u0435 \u0440\u0430\u0437\u043b\u0438\u0447\u0430\u0432\u0430:\n \u2013 "
                    + String.join(";\n \u2013 ", differs)
                    + ".\n\u041d\u0438\u0449\u043e \u043d\u0435 \u0435 \u043f\u0440\u043e\u043c\u0435\u043d\u0435\u043d\u043e. "
                    + (again
                    ? "\u041f\u043e\u043f\u0440\u0430\u0432\u0435\u043d\u043e\u0442\u043e \u0432 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430 \u0441\u0435 \u0432\u0437\u0435\u043c\u0430, \u0449\u043e\u043c \u0442\u043e\u0432\u0430 \u0432\u0440\u0435\u043c\u0435 \u043c\u0438\u043d\u0435 - \u043d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c \u043f\u0430\u043a \u0441\u043b\u0435\u0434 "
                    + inAWhile(seconds) + "."
                    : "\u041d\u0430\u0442\u0438\u0441\u043d\u0438 \u201e\u041e\u0434\u043e\u0431\u0440\u0438 \u043e\u0442\u043d\u043e\u0432\u043e\u201c (\u043d\u0430 \u043a\u0430\u0441\u0430 \u0441 \u043f\u043e-\u0441\u0442\u0430\u0440\u0430 \u0432\u0435\u0440\u0441\u0438\u044f - \u201e\u041e\u0434\u043e\u0431\u0440\u0438\u201c, \u0431\u0435\u0437 \u0434\u0430 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0448 \u0447\u0435\u0440\u043d\u043e\u0432\u0430\u0442\u0430) \u0438\u043b\u0438 \u043e\u043f\u0438\u0442\u0430\u0439 \u0441 \u043f\u0440\u043e\u043c\u0435\u043d\u0438\u0442\u0435 \u0441\u043b\u0435\u0434 "
                    + inAWhile(seconds) + "."));
        }
    }

    /**
     * Deletes the delivery when nothing was withdrawn against it; otherwise strips it down to
     * the withdrawn amount and drops the document data.
     */
    private void abandon(PurchaseInvoice invoice) {
        // Example: a delivery with withdrawals keeps only the withdrawn amount, its invoice date
        // becomes its creation day in the store zone, number, delivery date, file, type and
        // payment method are cleared, and syncBankPayment gets the old method.
        if (purchaseInvoiceRepository.withdrawalsFor(invoice.getId()) == 0L) {
            purchaseInvoiceRepository.delete(invoice);
            return;
        }
        invoice.getLines().clear();
        invoice.setAmount(purchaseInvoiceRepository.withdrawnFor(invoice.getId()));
        if (invoice.getCreatedAt() != null) {
            invoice.setInvoiceDate(invoice.getCreatedAt().atZone(STORE_ZONE).toLocalDate());
        }
        invoice.setInvoiceNumber(null);
        invoice.setDeliveryDate(null);
        invoice.setDocumentFile(null);
        invoice.setDocumentType(null);
        String previousMethod = invoice.getPaymentMethod();
        invoice.setPaymentMethod(null);
        purchaseInvoiceRepository.save(invoice);
        purchaseInvoiceService.syncBankPayment(invoice, null, null, previousMethod);
    }

    /** The supplier's IBAN read from the scan's draft, or null when there is none. */
    private String readIban(AiInvoiceScan scan) {
        AiDtos.InvoiceDraft draft = draftOf(scan);
        return draft != null && draft.supplierDetails() != null ? blankToNull(draft.supplierDetails().iban()) : null;
    }

    /**
     * Rejects a whole paper: the head and every page of it are marked rejected and their stored
     * content is dropped, while the rows themselves stay for the usage report.
     */
    @Transactional
    public AiDtos.ScanResponse reject(UUID id, String reason, String by) {
        // Locks the document's rows together. Unfinished approvals are let go first, the head's
        // then each page's, so their deliveries are undone or the reject refused; the method is
        // transactional, so a refusal there rolls back every earlier change.
        DocumentRows rows = lockDocument(id);
        var scan = rows.head();
        var pages = rows.pages();
        refuseFiled(scan, "разпознаването му не се изтрива оттук");
        if (scan.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException(
                    "Това разпознаване вече е въведено като фактура - не може да се изтрие.");
        }
        // A page of another document has to be split off first.
        if (scan.getContinuationOf() != null) {
            throw new IllegalStateException("Това е страница "
                    + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                    + "на документ - първо я раздели от документа („Раздели“), после я изтрий.");
        }
        // Release the reads that are still unfinished before the rows are rejected.
        if (unfinished(scan)) {
            letGo(scan, null);
        }
        for (var page : pages) {
            if (unfinished(page)) {
                // A page without a number is worded as page 2 in letGo's messages.
                letGo(page, page.getPageNo() == null ? 2 : page.getPageNo());
            }
        }
        // A failed page counts no readings; every page gets its own note.
        for (var page : pages) {
            // As in finishApproval, a failed page counts no readings in the usage report.
            if (page.getStatus() == bg.market.purchase.domain.AiInvoiceScan.Status.FAILED) {
                page.setReadings(0);
            }
            page.setNote(clip("Изтрито с документа, чиято страница " + page.getPageNo()
                    + " беше.", 500));
            forget(page, by);
            scanRepository.save(page);
        }
        dropSuggestions(scan.getId());
        // The supplier and number are read from the draft before forget drops it, so the note
        // still identifies what was deleted.
        String paper = paperOf(scan);
        scan.setNote(clip("Изтрито" + (paper.isBlank() ? "" : " (" + paper + ")")
                + (reason == null || reason.isBlank() ? "" : ": " + reason), 500));
        forget(scan, by);
        return toResponse(scanRepository.save(scan));
    }

    /**
     * Refuses an approval made against a different page count than the document has now.
     */
    private void refuseStaleApproval(AiInvoiceScan head, Integer pages) {
        // pages is the page count the client approved; for example approving with 2 pages while
        // the document now has 3 is refused.
        if (pages == null) {
            return; // no page count was sent, nothing to compare
        }
        int now = pageCount(head);
        if (pages != now) {
            throw new StaleDraftException("Документът междувременно се промени - вече е от "
                    + now + (now == 1 ? " страница" : " страници") + ", а одобреното копие беше от "
                    + pages + (pages == 1 ? " страница" : " страници") + ". Нищо не е въведено; "
                    + "документът е показан наново, както е сега - провери редовете и одобри отново.");
        }
    }

    /**
     * Deletes the page-link suggestions in which this scan is the page or the head. Only links that
     * are still suggestions go; links in any other status stay.
     */
    private void dropSuggestions(UUID scanId) {
        if (pageLinks == null) {
            return; // no page-link repository available
        }
        // The same id is passed for both sides, so links where the scan is page or head come back
        // from one query.
        for (var link : pageLinks.findByPageScanIdInOrHeadScanIdIn(List.of(scanId), List.of(scanId))) {
            if (link.getStatus() == bg.market.purchase.domain.AiPageLink.Status.SUGGESTED) {
                pageLinks.delete(link);
            }
        }
    }

    /**
     * What the operator can identify the paper by: the supplier's name and the invoice number.
     */
    private String paperOf(AiInvoiceScan scan) {
        // Example: matched name "X" and number " 45 " give "X № 45"; with neither an empty string,
        // which callers treat as nothing to show.
        AiDtos.InvoiceDraft draft = draftOf(scan);
        if (draft == null) {
            return "";
        }
        String firm = draft.matchedSupplierName() != null && !draft.matchedSupplierName().isBlank()
                ? draft.matchedSupplierName()
                : (draft.supplierName() == null ? "" : draft.supplierName());
        String number = draft.invoiceNumber() == null || draft.invoiceNumber().isBlank()
                ? "" : "№ " + draft.invoiceNumber().trim();
        return (firm.trim() + " " + number).trim();
    }

    private static Integer sum(Integer a, Integer b) {
        // null means unknown, so a known count is kept rather than lost; for example null plus 120
        // gives 120.
        return a == null ? b : (b == null ? a : a + b);
    }

    /**
     * Readings, tokens and cost of one month (the current one when none is given), with one line
     * per scan and per barcode search and the months that can be picked.
     */
    @Transactional(readOnly = true)
    public AiDtos.UsageReport usage(String month) {
        // A blank month means the current one in the store zone; a malformed one throws
        // DateTimeParseException from YearMonth.parse.
        YearMonth wanted = month == null || month.isBlank()
                ? YearMonth.now(STORE_ZONE) : YearMonth.parse(month.trim());
        // The range is half-open: from midnight on the first day of the month up to midnight on
        // the first day of the next, both in the store zone.
        Instant from = wanted.atDay(1).atStartOfDay(STORE_ZONE).toInstant();
        Instant to = wanted.plusMonths(1).atDay(1).atStartOfDay(STORE_ZONE).toInstant();
        List<AiDtos.UsageLine> lines = new ArrayList<>();
        Map<String, AiProperties.ModelPrice> tariff = new LinkedHashMap<>();
        long readings = 0;
        long deleted = 0;
        long in = 0;
        long out = 0;
        long cache = 0;
        BigDecimal total = BigDecimal.ZERO;
        // Each paid scan becomes one line. A rejected scan shows its note, or a generic word,
        // because its draft is gone; the others show supplier and number.
        for (AiInvoiceScan scan : scanRepository
                .findByScannedAtGreaterThanEqualAndScannedAtLessThanAndStatusInOrderByScannedAtDesc(
                        from, to, PAID)) {
            String model = scan.getModel() == null || scan.getModel().isBlank() ? "?" : scan.getModel();
            AiProperties.ModelPrice price = properties.getPrices().forModel(model);
            tariff.putIfAbsent(model, price);
            int inTokens = scan.getInputTokens() == null ? 0 : scan.getInputTokens();
            int outTokens = scan.getOutputTokens() == null ? 0 : scan.getOutputTokens();
            int cacheTokens = scan.getCacheReadTokens() == null ? 0 : scan.getCacheReadTokens();
            BigDecimal cost = costOf(inTokens, outTokens, cacheTokens, price);
            String label = scan.getStatus() == AiInvoiceScan.Status.REJECTED
                    ? (scan.getNote() == null || scan.getNote().isBlank() ? "Изтрито" : scan.getNote())
                    : paperOf(scan);
            lines.add(new AiDtos.UsageLine(scan.getId(), scan.getScannedAt(), scan.getScannedBy(), scan.getStatus(),
                    label.isBlank() ? "-" : label, model, scan.getReadings(), inTokens, outTokens, cacheTokens,
                    cost));
            // Readings are summed per row, so a scan read twice counts 2; rejected rows also add
            // to deleted.
            readings += scan.getReadings();
            if (scan.getStatus() == AiInvoiceScan.Status.REJECTED) {
                deleted += scan.getReadings();
            }
            in += inTokens;
            out += outTokens;
            cache += cacheTokens;
            total = total.add(cost);
        }
        // Barcode searches are billed too, each priced under the model that ran it.
        if (searches != null) {
            // Each successful search counts as one reading and is priced by the model that ran it.
            for (AiBarcodeSearch search : searches
                    .findBySearchedAtGreaterThanEqualAndSearchedAtLessThanAndErrorIsNullOrderBySearchedAtDesc(from, to)) {
                String model = search.getModel() == null || search.getModel().isBlank() ? "?" : search.getModel();
                AiProperties.ModelPrice price = properties.getPrices().forModel(model);
                tariff.putIfAbsent(model, price);
                int inTokens = search.getInputTokens() == null ? 0 : search.getInputTokens();
                int outTokens = search.getOutputTokens() == null ? 0 : search.getOutputTokens();
                int cacheTokens = search.getCacheReadTokens() == null ? 0 : search.getCacheReadTokens();
                BigDecimal cost = costOf(inTokens, outTokens, cacheTokens, price);
                lines.add(new AiDtos.UsageLine(search.getId(), search.getSearchedAt(), search.getSearchedBy(), null,
                        "Търсене на баркод: „"
                                + (search.getBrand() == null ? "" : search.getBrand() + " ") + search.getQuery()
                                + "“ - " + (search.getFound() == 0 ? "нищо" : search.getFound() + " намерени"),
                        model, 1, inTokens, outTokens, cacheTokens, cost));
                readings += 1;
                in += inTokens;
                out += outTokens;
                cache += cacheTokens;
                total = total.add(cost);
            }
            // newest first across scans and searches
            lines.sort(Comparator.comparing(AiDtos.UsageLine::scannedAt,
                    Comparator.nullsLast(Comparator.reverseOrder())));
        }
        // The selectable months run from now back to the first billed scan, at most 36 of them.
        List<String> months = new ArrayList<>();
        // Example: the first billed scan three months ago gives four months, newest first; a
        // wanted month outside that list is appended so the picker always contains it. With no
        // billed scan, the list runs from now back to the wanted month.
        YearMonth first = scanRepository.firstScannedAt(PAID)
                .map(at -> YearMonth.from(at.atZone(STORE_ZONE))).orElse(wanted);
        YearMonth now = YearMonth.now(STORE_ZONE);
        for (YearMonth m = now; !m.isBefore(first) && months.size() < 36; m = m.minusMonths(1)) {
            months.add(m.toString());
        }
        if (!months.contains(wanted.toString())) {
            months.add(wanted.toString());
        }
        // One entry per model seen this month, in first-seen order.
        List<AiDtos.ModelPrice> prices = tariff.entrySet().stream()
                .map(e -> new AiDtos.ModelPrice(e.getKey(), e.getValue().getInput(),
                        e.getValue().getOutput(), e.getValue().getCacheRead()))
                .collect(Collectors.toList());
        // The total is rounded to 4 decimals, the scale costOf uses.
        return new AiDtos.UsageReport(wanted.toString(), months, readings, deleted, in, out, cache,
                total.setScale(4, RoundingMode.HALF_UP), prices, lines);
    }

    /**
     * One read's cost at one model's prices per million tokens — the single formula the whole
     * report shares.
     */
    static BigDecimal costOf(
            int inputTokens, int outputTokens, int cacheReadTokens, AiProperties.ModelPrice price) {
        // Example: 1000 input tokens at 3, 500 output at 15 and no cache reads: 3000 + 7500 =
        // 10500, divided by one million gives 0.0105.
        BigDecimal million = BigDecimal.valueOf(1_000_000L);
        return BigDecimal.valueOf(inputTokens).multiply(BigDecimal.valueOf(price.getInput()))
                .add(BigDecimal.valueOf(outputTokens).multiply(BigDecimal.valueOf(price.getOutput())))
                .add(BigDecimal.valueOf(cacheReadTokens).multiply(BigDecimal.valueOf(price.getCacheRead())))
                .divide(million, 4, RoundingMode.HALF_UP);
    }

    /**
     * Marks the scan rejected and drops its image, drafts and document file; the row with its
     * readings and tokens stays.
     */
    private static void forget(AiInvoiceScan scan, String by) {
        // approvedBy and approvedAt record who deleted the scan and when.
        scan.setStatus(AiInvoiceScan.Status.REJECTED);
        scan.setApprovedBy(by);
        scan.setApprovedAt(java.time.Instant.now());
        scan.setImage(null);
        scan.setResultJson(null);
        scan.setEditedJson(null);
        scan.setEditedBy(null);
        scan.setEditedAt(null);
        scan.setDocumentFile(null);
    }

    /**
     * Ties a pending supplier invoice that has no lines yet to the draft, taking its supplier when
     * the draft has none matched.
     */
    private AiDtos.InvoiceDraft attachTo(AiDtos.InvoiceDraft draft, java.util.UUID pendingInvoiceId) {
        // Used when scanning for a chosen pending invoice and by attachByHand. The hint is added
        // only once, and a draft without a matched supplier takes the invoice's supplier at LIKELY
        // level.
        if (pendingInvoiceId == null || draft == null) {
            return draft;
        }
        var waiting = purchaseInvoiceRepository.findById(pendingInvoiceId).orElse(null);
        if (waiting == null
                || waiting.getStatus() != bg.market.purchase.domain.PurchaseInvoiceStatus.PENDING
                || !waiting.getLines().isEmpty()) {
            return draft; // missing, no longer pending, or already has lines
        }
        java.util.List<String> warnings = new java.util.ArrayList<>(
                draft.warnings() == null ? java.util.List.of() : draft.warnings());
        // Example: a waiting amount of 12.5 shows as 12.50.
        String hint = "Прикачено към изведената сума " + waiting.getAmount()
                .setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                + " € за " + waiting.getSupplierName() + " - при одобрение ще се въведе в нея.";
        if (warnings.stream().noneMatch(w -> w.startsWith("Прикачено към"))) {
            warnings.add(hint);
        }
        java.util.UUID supplierId = draft.supplierId() != null ? draft.supplierId() : waiting.getSupplierId();
        String supplierName = draft.supplierId() != null ? draft.matchedSupplierName() : waiting.getSupplierName();
        // The rebuilt draft keeps the original's page signs through withPageSigns.
        return new AiDtos.InvoiceDraft(
                draft.supplierName(), draft.supplierEik(), draft.supplierVatNumber(), supplierId, supplierName,
                draft.supplierId() != null ? draft.supplierMatch() : AiDtos.MatchLevel.LIKELY,
                draft.supplierCandidates(),
                draft.invoiceNumber(), draft.invoiceDate(), draft.deliveryDate(), draft.currency(),
                draft.lines(), draft.totalExclVat(), draft.totalVat(), draft.totalInclVat(),
                draft.linesTotalInclVat(), draft.confidence(), draft.notes(), warnings,
                waiting.getId(), hint, draft.documentType(), draft.supplierDetails()).withPageSigns(draft);
    }

    /**
     * Attaches a recognized or failed scan to a pending invoice chosen by hand, or detaches it
     * when no invoice is given.
     */
    @Transactional
    public AiDtos.ScanResponse attach(java.util.UUID scanId, java.util.UUID pendingInvoiceId, String by) {
        // Locks only this row; detaching is passing a null pendingInvoiceId.
        var scan = lockScan(scanId);
        // Only the document itself (page 1) can be attached, not one of its pages.
        if (scan.getContinuationOf() != null) {
            throw new IllegalStateException(
                    "Това е страница на документ - прикачи самия документ (страница 1).");
        }
        refuseFiled(scan, "не се прикачва към изведена сума");
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED
                && scan.getStatus() != AiInvoiceScan.Status.FAILED) {
            throw new IllegalStateException("Това разпознаване вече е приключено - не може да се прикачва.");
        }
        // Attaching is refused while an approval is unfinished.
        if (unfinished(scan)) {
            throw stillUnfinished("не може да се прикачва към друга изведена сума");
        }
        AiDtos.InvoiceDraft draft = draftOf(scan);
        // A failed read has no draft; it can still be attached, starting from an empty draft.
        if (draft == null) {
            // A scan without a draft has nothing to detach, so detaching refuses.
            if (pendingInvoiceId == null) {
                throw new IllegalStateException("Разпознаването няма чернова, към която да се прикачи.");
            }
            // unreadDraft starts empty, with the reading's error in its notes.
            draft = unreadDraft(scan);
        }
        // Drop earlier attach warnings and the old binding before binding anew.
        java.util.List<String> warnings = new java.util.ArrayList<>(
                draft.warnings() == null ? java.util.List.of() : draft.warnings());
        // Warnings from earlier attaching, matching and the manual-attach note are removed before
        // binding again, so repeated attaches do not stack them.
        warnings.removeIf(w -> w.startsWith("Прикачено към")
                || w.startsWith("Съвпада с изведена сума")
                || w.startsWith("Прочетен като"));
        AiDtos.InvoiceDraft cleared = new AiDtos.InvoiceDraft(
                draft.supplierName(), draft.supplierEik(), draft.supplierVatNumber(), draft.supplierId(),
                draft.matchedSupplierName(), draft.supplierMatch(), draft.supplierCandidates(),
                draft.invoiceNumber(), draft.invoiceDate(), draft.deliveryDate(), draft.currency(),
                draft.lines(), draft.totalExclVat(), draft.totalVat(), draft.totalInclVat(),
                draft.linesTotalInclVat(), draft.confidence(), draft.notes(), warnings,
                null, null, draft.documentType(), draft.supplierDetails()).withPageSigns(draft);
        AiDtos.InvoiceDraft result = cleared;
        if (pendingInvoiceId != null) {
            // attachByHand returns the draft unbound when the invoice is no longer pending or
            // already has lines, which is refused here.
            result = attachByHand(cleared, pendingInvoiceId);
            if (result.pendingInvoiceId() == null) {
                throw new IllegalStateException("Тази изведена сума вече не чака документ.");
            }
        }
        // A failed scan gets the draft as its result and becomes recognized, with no readings counted.
        if (scan.getStatus() == bg.market.purchase.domain.AiInvoiceScan.Status.FAILED) {
            // The status changes before saveDraft, because saveDraft accepts only RECOGNIZED
            // scans; readings 0 keeps this unread picture out of the paid count.
            try {
                scan.setResultJson(objectMapper.writeValueAsString(result));
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Черновата не можа да се запише: " + e.getMessage(), e);
            }
            scan.setReadings(0);
            scan.setStatus(AiInvoiceScan.Status.RECOGNIZED);
            scanRepository.save(scan);
        }
        // saveDraft locks the same row again in the same transaction and stores the draft as the
        // edited one; its stale-copy check gets pages as null.
        return saveDraft(scanId, result, null, by);
    }

    /** Полетата, по които се разбира дали сканирането е променено между четенето и записа. */
    record Snapshot(AiInvoiceScan.Status status, UUID continuationOf, Integer pageNo,
                    String editedJson, String resultJson) {
        /**
         * rematch compares these fields from its unlocked read with the locked row; an edit,
         * reread, status change or page move in between makes them differ.
         */
        static Snapshot of(AiInvoiceScan s) {
            return new Snapshot(s.getStatus(), s.getContinuationOf(), s.getPageNo(),
                    s.getEditedJson(), s.getResultJson());
        }
    }

    /** Празна чернова за снимка, която не е прочетена; редовете се въвеждат ръчно. */
    private static AiDtos.InvoiceDraft unreadDraft(AiInvoiceScan pending) {
        String why = pending.getError() == null || pending.getError().isBlank()
                ? "" : " (" + pending.getError() + ")";
        // Currency defaults to EUR, the match level is NONE, and there are no lines or warnings.
        return new AiDtos.InvoiceDraft(null, null, null, null, null,
                AiDtos.MatchLevel.NONE, List.of(), null, null, null,
                "EUR", List.of(), null, null, null, null, null,
                "Снимката не беше прочетена" + why
                        + " - документът е прикачен на ръка и редовете се въвеждат ръчно.",
                List.of());
    }

    /**
     * Прикачва черновата към избраната чакаща фактура. Ако доставчикът или сумата не съвпадат
     * сигурно, доставчикът се взема от чакащата фактура, а липсващата сума — от нейната.
     */
    private AiDtos.InvoiceDraft attachByHand(AiDtos.InvoiceDraft draft, UUID pending) {
        // Keeps the draft as it is only when its supplier is the invoice's, the match is EXACT and
        // a total was read. Otherwise the invoice's supplier becomes an EXACT match and a missing
        // total takes the invoice amount. Example: a draft matched to supplier A and an invoice
        // for B gives B, with a warning naming A as read.
        AiDtos.InvoiceDraft base = attachTo(draft, pending);
        if (base.pendingInvoiceId() == null) {
            return base;
        }
        PurchaseInvoice pi = purchaseInvoiceRepository.findById(pending).orElseThrow();

        boolean sameBusiness = Objects.equals(pi.getSupplierId(), base.supplierId());
        boolean noTotal = base.totalInclVat() == null;
        if (sameBusiness && !noTotal && base.supplierMatch() == AiDtos.MatchLevel.EXACT) {
            return base;
        }

        List<String> warnings = new ArrayList<>(base.warnings() == null ? List.of() : base.warnings());
        if (!sameBusiness && draft.supplierId() != null) {
            String named = (draft.matchedSupplierName() != null
                    ? draft.matchedSupplierName() : draft.supplierName());
            warnings.add("Прочетен като „" + named
                    + "“ - прикачен на ръка към изведената сума за " + pi.getSupplierName() + ".");
        }
        return new AiDtos.InvoiceDraft(base.supplierName(), base.supplierEik(),
                base.supplierVatNumber(),
                pi.getSupplierId(), pi.getSupplierName(), AiDtos.MatchLevel.EXACT,
                base.supplierCandidates(), base.invoiceNumber(),
                base.invoiceDate(), base.deliveryDate(), base.currency(),
                base.lines(), base.totalExclVat(), base.totalVat(),
                noTotal ? pi.getAmount() : base.totalInclVat(),
                base.linesTotalInclVat(), base.confidence(), base.notes(), warnings,
                base.pendingInvoiceId(), base.pendingInvoiceHint(), base.documentType(),
                base.supplierDetails()).withPageSigns(base);
    }

    /** Каквото е нужно за повторното четене: снимката и страниците на документа към момента на плана. */
    public record RereadPlan(UUID id, byte[] image, String mediaType,
                             List<UUID> pageIds, List<AiDtos.InvoiceDraft> pageDrafts) {}

    /** Резултатът от повторното четене; при неуспешна подготовка черновата е null, а причината е във failure. */
    public record Reread(InvoiceRecognizer.Recognition recognition, AiDtos.InvoiceDraft draft,
                         byte[] upright, String failure) {}

    /**
     * refusal is null when the reading was written; otherwise the response shows the scan as it
     * stands.
     */
    public record Reapplied(AiDtos.ScanResponse response, String refusal) {}

    /** Проверява дали сканирането може да се прочете наново и събира нужното за четенето. */
    RereadPlan planReread(UUID id) {
        // The checks follow scan's: page, filed, approved, unfinished, stored image, configured
        // recognizer, limit. Page ids and drafts are captured so applyReread can tell whether the
        // pages changed while the model read.
        AiInvoiceScan pending = findScan(id);
        if (pending.getContinuationOf() != null) {
            throw new IllegalStateException("Това е страница "
                    + pending.getPageNo() + " на документ - прочети наново документа "
                    + "(страница 1) или първо раздели страницата.");
        }
        refuseFiled(pending, "не се чете наново");
        if (pending.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException(
                    "Тази фактура вече е въведена - не се чете наново.");
        }
        if (unfinished(pending)) {
            throw stillUnfinished("не се чете наново");
        }

        if (pending.getImage() == null || pending.getImage().length == 0) {
            throw new IllegalStateException(
                    "Снимката вече не е запазена при това разпознаване.");
        }
        if (!recognizer.configured()) {
            throw new AiException(status().message(), false);
        }
        if (properties.getMonthlyScanLimit() > 0
                && scanRepository.sumReadings(monthStart(), PAID) >= properties.getMonthlyScanLimit()) {
            throw new AiException("Месечният лимит от " + properties.getMonthlyScanLimit()
                    + " разпознавания е изчерпан.", false);
        }
        List<AiInvoiceScan> pages = scanRepository.findByContinuationOfOrderByPageNoAsc(id);
        List<AiDtos.InvoiceDraft> pageDrafts = new ArrayList<>();
        pages.forEach(p -> pageDrafts.add(draftOf(p)));
        return new RereadPlan(id, pending.getImage(), pending.getImageMediaType(),
                pages.stream().map(AiInvoiceScan::getId).toList(), pageDrafts);
    }

    /** Чете снимката отново с модела; грешка при подготовката на прочетеното се връща като причина. */
    Reread readAgain(RereadPlan plan) {
        // Makes the paid model call with no lock held; a failure in recognize propagates, while a
        // failure turning or matching is kept as text so the paid reading can still be recorded.
        Prepared forModel = recognitionCopy(plan.image(), plan.mediaType());
        InvoiceRecognizer.Recognition recognition = recognizer.recognize(forModel.bytes(), forModel.mediaType());
        try {
            // upright turns the stored image by the rotation the model reported and adjusts the
            // read to it.
            Upright upright = upright(plan.image(), recognition.invoice());
            return new Reread(recognition, match(upright.read()), upright.image(), null);
        } catch (RuntimeException failure) {
            return new Reread(recognition, null, null, "прочетеното не можа да се подготви ("
                    + failure.getMessage() + ")");
        }
    }

    /** Записва новото четене; разпознаването се отчита и когато четенето не се запише. */
    Reapplied applyReread(RereadPlan plan, Reread reading, AiDtos.InvoiceDraft whole, String by) {
        // Tokens and readings are added before anything is decided, so a refused or unwritable
        // reread is still billed. Example: readings 1 becomes 2; a FAILED scan restarts at 1.
        AiInvoiceScan pending = lockScan(plan.id());
        InvoiceRecognizer.Recognition rec = reading.recognition();
        pending.setModel(rec.model() == null ? recognizer.model() : rec.model());
        pending.setInputTokens(sum(pending.getInputTokens(), rec.inputTokens()));
        pending.setOutputTokens(sum(pending.getOutputTokens(), rec.outputTokens()));
        pending.setCacheReadTokens(sum(pending.getCacheReadTokens(), rec.cacheReadTokens()));
        // След провалено сканиране броенето на четенията започва отначало.
        pending.setReadings(pending.getStatus() == AiInvoiceScan.Status.FAILED
                ? 1 : pending.getReadings() + 1);

        String refusal = rereadRefusal(pending, plan, reading);
        if (refusal != null) {
            // Разпознатият документ получава предупреждение, че платеното четене не е записано.
            AiDtos.InvoiceDraft current = pending.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                    && pending.getContinuationOf() == null ? draftOf(pending) : null;
            // Only a recognized head gets the warning in its edited draft; writeEdited leaves the
            // draft as it was if serialization fails.
            if (current != null) {
                List<String> warnings = new ArrayList<>(
                        current.warnings() == null ? List.of() : current.warnings());
                // Старото предупреждение от същия вид се заменя с новото.
                warnings.removeIf(w -> w.startsWith("Четенето наново (платено, 1 разпознаване) не е записано"));
                warnings.add(0, "Четенето наново (платено, 1 разпознаване) не е записано: " + refusal);
                writeEdited(pending, current.withWarnings(warnings), by);
            }
            scanRepository.save(pending);
            return new Reapplied(toResponse(pending), "Новото четене не е записано: " + refusal
                    + " Четенето е платено (1 разпознаване).");
        }

        // Протоколът се вписва в дневника; за него редакция не се пази.
        boolean protocol = reading.draft().pestControl() != null;
        // reading.draft() is non-null here, since rereadRefusal refuses a null draft.
        AiDtos.InvoiceDraft fresh = reading.draft();
        try {
            // A turned image replaces the stored one as JPEG.
            if (reading.upright() != null) {
                pending.setImage(reading.upright());
                pending.setImageBytes(reading.upright().length);
                pending.setImageMediaType("image/jpeg");
            }
            pending.setStatus(AiInvoiceScan.Status.RECOGNIZED);
            if (protocol) {
                fresh = fileInJournal(pending, fresh, by);
            }
            pending.setResultJson(objectMapper.writeValueAsString(fresh));
            // whole, when given, becomes the edited draft, except for a protocol, where no edited
            // draft is kept.
            pending.setEditedJson(whole == null || protocol ? null
                    : objectMapper.writeValueAsString(whole));
        } catch (IOException e) {
            // Отчетеното разпознаване се записва и когато прочетеното не може да се запише.
            scanRepository.save(pending);
            return new Reapplied(toResponse(pending),
                    "Прочетеното не можа да се запише: " + e.getMessage()
                            + " Четенето е платено (1 разпознаване).");
        }
        pending.setEditedBy(by);
        pending.setEditedAt(Instant.now());
        pending.setError(null);
        return new Reapplied(toResponse(scanRepository.save(pending)), null);
    }

    /** Причината новото четене да не се запише, или null, ако може да се запише. */
    private String rereadRefusal(AiInvoiceScan pending, RereadPlan plan, Reread reading) {
        // Checks what could have changed while the model read without locks: a final status, the
        // scan becoming a page, an approval starting, and the page list, compared as ordered lists
        // so a reorder also refuses.
        if (pending.getStatus() == AiInvoiceScan.Status.APPROVED
                || pending.getStatus() == AiInvoiceScan.Status.REJECTED) {
            return "докато моделът четеше, документът беше "
                    + (pending.getStatus() == AiInvoiceScan.Status.APPROVED ? "въведен" : "изтрит") + '.';
        }
        if (pending.getContinuationOf() != null) {
            return "докато моделът четеше, снимката стана страница на друг документ.";
        }
        if (unfinished(pending)) {
            return "докато моделът четеше, одобряването на документа започна и не е завършило - одобри го отново "
                    + "или откажи одобряването, и тогава го прочети наново, ако още е нужно.";
        }
        List<UUID> pagesNow = scanRepository.findByContinuationOfOrderByPageNoAsc(pending.getId()).stream()
                .map(AiInvoiceScan::getId).toList();
        if (!pagesNow.equals(plan.pageIds())) {
            return "докато моделът четеше, страниците на документа се промениха (вече е от "
                    + (pagesNow.size() + 1) + (pagesNow.isEmpty() ? " страница" : " страници")
                    + "). Пусни го отново, ако още е нужно.";
        }
        if (reading.draft() == null) {
            return reading.failure() + '.';
        }
        return null;
    }

    /** Записва редактираната чернова; ако тя не може да се сериализира, не променя нищо. */
    private void writeEdited(AiInvoiceScan scan, AiDtos.InvoiceDraft draft, String by) {
        try {
            scan.setEditedJson(objectMapper.writeValueAsString(draft));
        } catch (IOException e) {
            return;
        }
        scan.setEditedBy(by);
        scan.setEditedAt(Instant.now());
    }

    /**
     * Проверява артикулите на черновата наново. Проверката върви извън транзакция, а резултатът се
     * записва само ако документът междувременно не е променен; иначе се опитва още веднъж.
     */
    public AiDtos.ScanResponse rematch(UUID id, String by) {
        // Optimistic loop: load and check read-only, compute the new matching outside any
        // transaction, then lock and write only if the Snapshot is unchanged. A changed snapshot
        // tries once more; a second mismatch throws StaleDraftException.
        for (int attempt = 1; ; attempt++) {
            AiInvoiceScan pending = reading(() -> findScan(id));
            refuseRematch(pending);
            Snapshot before = Snapshot.of(pending);
            // draftOf prefers the edited draft, so the operator's corrections are the input to the
            // new matching.
            AiDtos.InvoiceDraft next = rematched(draftOf(pending));

            AiDtos.ScanResponse result = inTransaction(() -> {
                AiInvoiceScan locked = lockScan(id);
                // Checked again under the lock, since status or page membership may have changed
                // meanwhile.
                refuseRematch(locked);
                if (!Snapshot.of(locked).equals(before)) {
                    return null;
                }
                try {
                    locked.setEditedJson(objectMapper.writeValueAsString(next));
                } catch (IOException e) {
                    throw new IllegalStateException("Проверката не можа да се запише: " + e.getMessage(), e);
                }
                locked.setEditedBy(by);
                locked.setEditedAt(Instant.now());
                return toResponse(scanRepository.save(locked));
            });
            if (result != null) {
                return result;
            }
            if (attempt >= 2) {
                throw new StaleDraftException("Докато артикулите се проверяваха, документът "
                        + "беше променен на друго място - проверката не е записана. Документът "
                        + "е показан наново, както е сега; провери артикулите отново.");
            }
        }
    }

    /**
     * The lines after their prices were reconciled against the paper's total.
     *
     * @param note the warning to show the operator, or {@code null} when there is none.
     */
    record PriceBasis(List<AiDtos.DraftLine> lines, String note) {
    }

    /**
     * Throws when the scan's articles can no longer be checked again.
     */
    private void refuseRematch(AiInvoiceScan scan) {
        // A continuation page throws StaleDraftException rather than IllegalStateException, and
        // the message says the whole document reopens.
        refuseFiled(scan, "няма артикули за проверка");
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new IllegalStateException(
                    "Това разпознаване вече е приключено - няма какво да се проверява.");
        }
        if (scan.getContinuationOf() != null) {
            // A continuation page is checked as part of its whole document.
            throw new StaleDraftException(
                    "Тази снимка вече е страница " + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                            + "на друг документ - артикулите се проверяват в целия документ, който се отваря наново.");
        }
        if (unfinished(scan)) {
            throw stillUnfinished("артикулите му не се проверяват наново");
        }
        if (draftOf(scan) == null) {
            throw new IllegalStateException("Това разпознаване няма проект, който да се провери.");
        }
    }

    /**
     * Runs the matching again over an existing draft against the current suppliers and articles.
     * The chosen supplier, the invoice number and dates, and lines already matched exactly are kept.
     */
    private AiDtos.InvoiceDraft rematched(AiDtos.InvoiceDraft before) {
        // Turns the draft back into a RecognizedInvoice of strings and runs match with the current
        // supplier as preferred, so the supplier is not decided again.
        List<RecognizedInvoice.RecognizedLine> lines = new ArrayList<>();
        for (AiDtos.DraftLine line : before.lines() == null ? List.<AiDtos.DraftLine>of() : before.lines()) {
            // place keeps only its text; the page is not part of RecognizedLine and is restored
            // below.
            lines.add(new RecognizedInvoice.RecognizedLine(
                    line.name(), line.barcode(),
                    line.quantity() == null ? null : line.quantity().toPlainString(), line.unit(),
                    line.unitPriceExclVat() == null ? null : line.unitPriceExclVat().toPlainString(),
                    line.vatPercent() == null ? null : line.vatPercent().toPlainString(),
                    line.lineTotalInclVat() == null ? null : line.lineTotalInclVat().toPlainString(),
                    line.batchNumber(), line.expiryDate() == null ? null : line.expiryDate().toString(),
                    line.place() == null ? null : line.place().text(), line.lineNo()));
        }
        AiDtos.InvoiceDraft again = match(new RecognizedInvoice(
                before.supplierName(), before.supplierEik(), before.supplierVatNumber(),
                before.invoiceNumber(),
                before.invoiceDate() == null ? null : before.invoiceDate().toString(),
                before.deliveryDate() == null ? null : before.deliveryDate().toString(),
                before.currency(), lines,
                before.totalExclVat() == null ? null : before.totalExclVat().toPlainString(),
                before.totalVat() == null ? null : before.totalVat().toPlainString(),
                before.totalInclVat() == null ? null : before.totalInclVat().toPlainString(),
                before.notes(), before.confidence()), before.supplierId());
        // A line that was already matched exactly keeps its article and everything else,
        // taking only the prices of the fresh match.
        List<AiDtos.DraftLine> mergedLines = new ArrayList<>();
        // Lines are paired by position, which holds because match makes one draft line per
        // recognized line, in order.
        for (int i = 0; i < again.lines().size(); i++) {
            AiDtos.DraftLine earlier = before.lines() != null && i < before.lines().size()
                    ? before.lines().get(i) : null;
            AiDtos.DraftLine fresh = again.lines().get(i);
            if (earlier != null && earlier.articleId() != null
                    && earlier.match() == AiDtos.MatchLevel.EXACT) {
                mergedLines.add(new AiDtos.DraftLine(earlier.index(), earlier.name(), earlier.barcode(),
                        earlier.quantity(), earlier.unit(),
                        fresh.unitPriceExclVat(), earlier.vatPercent(), fresh.lineTotalInclVat(),
                        earlier.articleId(), earlier.articleName(), earlier.match(),
                        earlier.registeredPurchasePrice(), earlier.articleVatPercent(),
                        earlier.candidates(), earlier.warnings(),
                        earlier.batchNumber(), earlier.expiryDate(), earlier.place(),
                        earlier.page(), earlier.lineNo()));
            } else {
                // Other lines take the fresh match but keep the earlier page number.
                mergedLines.add(earlier == null ? fresh : fresh.numbered(earlier.page(), fresh.lineNo()));
            }
        }
        // Supplier fields come from before when a supplier was set; number and dates are kept; the
        // earlier draft's verdict lines go in front of the fresh warnings.
        return new AiDtos.InvoiceDraft(
                again.supplierName(), again.supplierEik(), again.supplierVatNumber(),
                before.supplierId() != null ? before.supplierId() : again.supplierId(),
                before.supplierId() != null ? before.matchedSupplierName() : again.matchedSupplierName(),
                before.supplierId() != null ? before.supplierMatch() : again.supplierMatch(),
                again.supplierCandidates(),
                before.invoiceNumber(), before.invoiceDate(), before.deliveryDate(), again.currency(),
                mergedLines,
                again.totalExclVat(), again.totalVat(), again.totalInclVat(), again.linesTotalInclVat(),
                again.confidence(), again.notes(), withVerdictsOf(before, again.warnings()),
                again.pendingInvoiceId(), again.pendingInvoiceHint(), again.documentType(),
                again.supplierDetails()).withPageSigns(before);
    }

    /**
     * Matches the read's supplier and lines without a supplier picked by the operator.
     *
     * @see #match(RecognizedInvoice, UUID)
     */
    AiDtos.InvoiceDraft match(RecognizedInvoice read) {
        return match(read, null);
    }

    /**
     * @param preferredSupplierId the supplier chosen by the operator; when set it is taken as the
     *                            exact supplier match.
     */
    AiDtos.InvoiceDraft match(RecognizedInvoice read, UUID preferredSupplierId) {
        // Builds a full draft: supplier from a remembered spelling, EIK or VAT number, name
        // similarity, then weighed evidence; lines matched one by one; prices reconciled against
        // the printed total; and warnings for each thing the operator should check.
        List<String> warnings = new ArrayList<>();
        if (read == null) {
            // A null read gives an empty draft with NONE match and low confidence instead of
            // throwing.
            return new AiDtos.InvoiceDraft(null, null, null, null, null, AiDtos.MatchLevel.NONE,
                    List.of(), null, null, null, null, List.of(), null, null, null, BigDecimal.ZERO,
                    "low", "Моделът не върна нищо.", List.of("Нищо не беше прочетено."));
        }

        List<PartnerServiceClient.PartnerView> suppliers;
        try {
            suppliers = partnerServiceClient.suppliers();
        } catch (RuntimeException unavailable) {
            // Without the supplier list the lines are still matched; the operator picks the supplier.
            suppliers = List.of();
            warnings.add("Доставчиците не можаха да се заредят - избери доставчика на ръка.");
        }

        SupplierMatch supplier = matchSupplier(read, suppliers);
        // No exact supplier: fall back to weighing the evidence
        if (supplier.level() != AiDtos.MatchLevel.EXACT && preferredSupplierId == null) {
            // Weighing runs only when the plain match is not EXACT and no supplier was preferred,
            // and replaces it only when it finds a clear winner.
            SupplierMatch weighed = weighSupplierEvidence(read, suppliers, money(read.totalInclVat()));
            if (weighed != null) {
                supplier = weighed;
            }
        }
        if (preferredSupplierId != null) {
            // A preferred supplier missing from the loaded list, for example when the list failed
            // to load, still becomes the EXACT supplier, keeping the earlier candidates.
            supplier = suppliers.stream().filter(s -> preferredSupplierId.equals(s.id())).findFirst()
                    .map(s -> new SupplierMatch(s.id(), s.name(), AiDtos.MatchLevel.EXACT,
                            List.of(new AiDtos.Candidate(s.id(), s.name(), "избран от оператора", 1.0))))
                    .orElse(new SupplierMatch(preferredSupplierId, supplier.name(), AiDtos.MatchLevel.EXACT,
                            supplier.candidates()));
        }
        // Exactly one supplier warning is added, chosen by the level and by whether anything about
        // the supplier was printed.
        if (supplier.level() == AiDtos.MatchLevel.NONE && blank(read.supplierName()) && blank(read.supplierEik())) {
            warnings.add("Доставчикът не се чете от снимката - избери го на ръка.");
        } else if (supplier.level() == AiDtos.MatchLevel.NONE) {
            warnings.add("Доставчик „" + read.supplierName()
                    + "“ няма сред партньорите - добави го в Операции → Доставчици или избери друг.");
        } else if (supplier.level() == AiDtos.MatchLevel.SUGGESTED) {
            warnings.add("Доставчикът е предположен по име - провери го.");
        }

        List<AiDtos.DraftLine> lines = new ArrayList<>();
        int index = 0;
        // Lines are numbered from 0, and each lookup uses the chosen supplier, so remembered names
        // are per supplier.
        for (RecognizedInvoice.RecognizedLine line : read.lines() == null ? List.<RecognizedInvoice.RecognizedLine>of() : read.lines()) {
            lines.add(matchLine(index++, line, supplier.id()));
        }

        // The line prices reconciled against the paper's own total.
        PriceBasis basis = reconcilePriceBasis(lines, money(read.totalInclVat()));
        // basis.lines may carry net prices derived from gross ones.
        lines = basis.lines();
        if (basis.note() != null) {
            warnings.add(basis.note());
        }

        // linesTotal is taken after reconciliation, so gross-priced lines add up by their printed
        // sums.
        BigDecimal linesTotal = linesTotal(lines);
        if (lines.isEmpty()) {
            warnings.add("Не са прочетени редове със стоки.");
        }
        long unmatched = lines.stream().filter(l -> l.match() == AiDtos.MatchLevel.NONE).count();
        if (unmatched > 0) {
            warnings.add(unmatched + " реда нямат съответстващ артикул - избери артикул или добави нов, преди да одобриш.");
        }
        // Tolerance is inclusive
        BigDecimal totalIncl = money(read.totalInclVat());
        if (totalIncl != null && linesTotal.signum() > 0
                && totalIncl.subtract(linesTotal).abs().compareTo(new BigDecimal("0.05")) > 0) {
            warnings.add("Сборът на редовете (" + linesTotal.toPlainString()
                    + ") не съвпада с общата сума по документа (" + totalIncl.toPlainString()
                    + ") - провери количествата и цените.");
        }
        if ("low".equalsIgnoreCase(read.confidence())) {
            warnings.add("Моделът не е сигурен в прочетеното - провери всичко ред по ред.");
        }
        // Leva are only flagged; any conversion is left to the operator.
        if (read.currency() != null && read.currency().equalsIgnoreCase("BGN")) {
            warnings.add("Документът е в лева - цените тук се водят в евро; провери дали трябва да се преизчислят.");
        }
        // The waiting-cash lookup uses the printed total, else the lines total, and the invoice
        // date.
        PurchaseInvoice waiting = waitingFor(supplier.id(),
                totalIncl != null ? totalIncl : linesTotal, date(read.invoiceDate()));
        String waitingHint = null;
        if (waiting != null) {
            waitingHint = waitingHint(waiting);
            warnings.add(waitingHint);
        }

        // Page number and count are kept only when positive; the protocol comes from
        // PestControlProtocols.protocolOf.
        return new AiDtos.InvoiceDraft(
                blankToNull(read.supplierName()), blankToNull(read.supplierEik()), blankToNull(read.supplierVatNumber()),
                supplier.id(), supplier.name(), supplier.level(), supplier.candidates(),
                blankToNull(read.invoiceNumber()), date(read.invoiceDate()), date(read.deliveryDate()),
                blankToNull(read.currency()), lines, money(read.totalExclVat()), money(read.totalVat()),
                totalIncl, linesTotal.setScale(2, RoundingMode.HALF_UP),
                blankToNull(read.confidence()), blankToNull(read.notes()), warnings,
                waiting == null ? null : waiting.getId(), waitingHint, documentType(read),
                read.supplierDetails(),
                read.pageNumber() != null && read.pageNumber() > 0 ? read.pageNumber() : null,
                read.pageCount() != null && read.pageCount() > 0 ? read.pageCount() : null,
                money(read.carriedOver()), read.documentEnds(), PestControlProtocols.protocolOf(read));
    }

    @Autowired(required = false)
    public void setSalesServiceClient(SalesServiceClient salesServiceClient) {
        this.salesServiceClient = salesServiceClient;
    }

    /**
     * Files a pest control protocol into its journal and marks the scan as filed. Best effort: when
     * filing fails, the returned draft carries the reason.
     */
    AiDtos.InvoiceDraft fileInJournal(AiInvoiceScan scan, AiDtos.InvoiceDraft draft, String by) {
        // A protocol already filed under the same key for the same firm marks this scan a
        // duplicate without calling the service; otherwise the sales client files it and its
        // answer marks the scan. Only markFiled changes the scan; failures return the draft with a
        // not-filed reason and leave the scan's status as it was.
        AiDtos.PestControlProtocol protocol = draft.pestControl();
        if (protocol == null) {
            return draft;
        }
        String key = PestControlProtocols.key(protocol);
        // An earlier filing of the same protocol marks this scan as a duplicate of it.
        AiInvoiceScan first = filedBefore(scan, protocol, key);
        if (first != null) {
            markFiled(scan, first.getJournalId(), first.getJournalEntryId(), key, true, by,
                    PestControlProtocols.duplicateNote(protocol, first.getScannedAt(),
                            first.getScannedBy(), null));
            return draft;
        }

        if (salesServiceClient == null) {
            return PestControlProtocols.notFiled(draft, "връзката с дневниците не е настроена на този сървър");
        }
        SalesServiceClient.PestControlFilingView filed;
        try {
            filed = salesServiceClient.filePestControlProtocol(
                    PestControlProtocols.filingRequest(scan.getId(), protocol,
                            scan.getImage(), scan.getImageMediaType(),
                            scan.getScannedAt(), by));
        } catch (RuntimeException refused) {
            return PestControlProtocols.notFiled(draft, PestControlProtocols.reasonOf(refused));
        }
        if (filed == null || filed.entryId() == null) {
            return PestControlProtocols.notFiled(draft, "услугата на дневниците не върна запис");
        }

        LocalDate entryDate = PestControlProtocols.date(filed.entryDate());
        // The service may itself report the protocol as already filed, which marks this scan a
        // duplicate as well.
        boolean already = Boolean.TRUE.equals(filed.alreadyFiled());
        markFiled(scan, filed.journalId(), filed.entryId(), key, already, by,
                already
                        ? PestControlProtocols.duplicateNote(protocol, null, null, entryDate)
                        : PestControlProtocols.note(protocol, filed.journalName(), entryDate, filed.owed()));
        return draft;
    }

    // Records a filing in the journal on the scan.
    private static void markFiled(AiInvoiceScan scan, UUID journalId, UUID entryId, String key,
                                  boolean duplicate, String by, String note) {
        // Filing sets APPROVED and detaches any delivery; from now on filedAs being set makes
        // refuseFiled block later draft actions.
        scan.setStatus(AiInvoiceScan.Status.APPROVED);
        scan.setFiledAs("PEST_CONTROL");
        scan.setJournalId(journalId);
        scan.setJournalEntryId(entryId);
        scan.setFiledKey(key);
        scan.setFiledDuplicate(duplicate);
        scan.setApprovedBy(by);
        scan.setApprovedAt(Instant.now());
        scan.setPurchaseInvoiceId(null);
        scan.setNote(clip(note, 500));
    }

    /**
     * Another scan already filed under the same key for the same firm; an original filing is
     * preferred over one that was itself a duplicate.
     */
    private AiInvoiceScan filedBefore(AiInvoiceScan scan, AiDtos.PestControlProtocol protocol, String key) {
        // Candidates come oldest first; the first original filing is returned, otherwise the
        // oldest duplicate. The scan itself and rows without an id are skipped.
        if (key == null) {
            return null;
        }
        List<AiInvoiceScan> same = scanRepository.findByFiledKeyAndFiledAsIsNotNullOrderByScannedAtAsc(key);
        if (same == null || same.isEmpty()) {
            return null;
        }
        AiInvoiceScan copy = null;
        for (AiInvoiceScan earlier : same) {
            if (earlier.getId() == null || earlier.getId().equals(scan.getId())) {
                continue;
            }
            AiDtos.InvoiceDraft read = draftOf(earlier);
            if (!PestControlProtocols.sameFirm(protocol, read == null ? null : read.pestControl())) {
                continue;
            }
            if (!earlier.isFiledDuplicate()) {
                // an original filing wins
                return earlier;
            }
            copy = copy == null ? earlier : copy;
        }
        return copy;
    }

    /** Записът в дневниците - само когато документът вече е подведен. */
    private static AiDtos.JournalFiling filingOf(AiInvoiceScan scan) {
        // The scan's note doubles as the filing text, with a fixed text when there is none.
        if (scan.getFiledAs() == null) {
            return null;
        }
        return new AiDtos.JournalFiling(
                scan.getFiledAs(),
                scan.getJournalId(),
                scan.getJournalEntryId(),
                scan.getNote() == null
                        ? "ДДД протокол - записан в Дневници БАБХ / ДДД."
                        : scan.getNote(),
                scan.isFiledDuplicate());
    }

    /** Отказва действието, ако документът вече е подведен. */
    private static void refuseFiled(AiInvoiceScan scan, String what) {
        // what names the refused action in the message.
        if (scan.getFiledAs() != null) {
            throw new IllegalStateException(PestControlProtocols.refusal(what));
        }
    }

    /**
     * Дали същият документ вече е започнат в друго сканиране сред последните сто.
     */
    private AiDtos.StartedDocument startedAlready(
            AiDtos.InvoiceDraft draft, String imageSha256, UUID exceptScanId, UUID batchId) {
        // Searches the hundred newest scans of any status, reading each one's current draft
        // through draftOf.
        return StartedDocuments.find(
                scanRepository.findTop100ByOrderByScannedAtDesc(),
                this::draftOf,
                draft,
                imageSha256,
                exceptScanId,
                false,
                batchId);
    }

    /**
     * Търси вече въведена доставка от същия доставчик през последните десет дни
     * със същия номер, сума с ДДС или количества.
     */
    private DuplicateDelivery.Match duplicateOf(AiDtos.ApproveRequest request, UUID unfinished) {
        // Builds what DuplicateDelivery compares: quantity per article summed over lines, a net
        // total, and a window starting ten days before the invoice date, or today when there is
        // none.
        Map<UUID, BigDecimal> quantities = new LinkedHashMap<>();
        for (AiDtos.ApproveLine line : request.lines()) {
            quantities.merge(line.articleId(), line.quantity(), BigDecimal::add);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (AiDtos.ApproveLine line : request.lines()) {
            total = total.add(line.unitPriceExclVat().multiply(line.quantity()));
        }
        LocalDate date = request.invoiceDate() == null ? LocalDate.now(STORE_ZONE) : request.invoiceDate();

        List<PurchaseInvoice> recent = new ArrayList<>(
                purchaseInvoiceRepository.findBySupplierIdAndInvoiceDateGreaterThanEqualOrderByInvoiceDateDesc(
                        request.supplierId(), date.minusDays(10)));
        // Чакащата сметка, в която се одобрява, не е друг документ.
        recent.removeIf(invoice -> invoice.getId().equals(request.pendingInvoiceId()));
        // Нито недовършената сметка на същия документ.
        recent.removeIf(invoice -> invoice.getId().equals(unfinished));
        // The gross total applies 20 % VAT to every line; for example net 100.00 becomes 120.00.
        BigDecimal withVat = total.multiply(new BigDecimal("1.20")).setScale(2, RoundingMode.HALF_UP);

        return DuplicateDelivery.find(recent, request.invoiceNumber(), date, withVat, quantities);
    }

    /**
     * Чакащата сметка, посочена в заявката - само ако е на същия доставчик и още няма редове.
     */
    private PurchaseInvoice waitingInvoice(AiDtos.ApproveRequest request) {
        // Only a PENDING invoice of the request's supplier with no lines qualifies; otherwise
        // null, which makes openApproval create a new pending invoice.
        if (request.pendingInvoiceId() == null) {
            return null;
        }
        PurchaseInvoice invoice = purchaseInvoiceRepository.findById(request.pendingInvoiceId()).orElse(null);
        if (invoice == null || invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            return null;
        }
        if (!request.supplierId().equals(invoice.getSupplierId())) {
            return null;
        }
        // Сметка, която вече носи редове, не чака документ.
        return invoice.getLines().isEmpty() ? invoice : null;
    }

    /**
     * Кратко съобщение за чакащата сума от касата.
     */
    static String waitingHint(PurchaseInvoice waiting) {
        // The date is the creation day in the store zone; an invoice without createdAt leaves it
        // out.
        return "Съвпада с изведена сума от касата: "
                + waiting.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString() + " € за "
                + waiting.getSupplierName()
                + (waiting.getCreatedAt() == null ? "" : " от " + waiting.getCreatedAt().atZone(STORE_ZONE).toLocalDate())
                + ". При одобрение ще се въведе в нея.";
    }

    /**
     * Чакащата сума от касата за доставчика, с която сумата на документа съвпада.
     */
    PurchaseInvoice waitingFor(UUID supplierId, BigDecimal documentTotal, LocalDate documentDate) {
        // No supplier, no total, or a total of zero or less means nothing to match.
        if (supplierId == null || documentTotal == null || documentTotal.signum() <= 0) {
            return null;
        }
        return reading(() -> waitingForNow(supplierId, documentTotal, documentDate));
    }

    private PurchaseInvoice waitingForNow(UUID supplierId, BigDecimal documentTotal, LocalDate documentDate) {
        // Example: a document dated day 10 and two waiting amounts within 0.05, one from day 12
        // and one from day 11: day 11 wins with gap 1, and one from day 9 is skipped. Without a
        // document date every gap is 0, so the oldest created wins.
        PurchaseInvoice best = null;
        long bestGap = Long.MAX_VALUE;
        for (PurchaseInvoice invoice : purchaseInvoiceRepository.findByStatusOrderByCreatedAtAsc(
                PurchaseInvoiceStatus.PENDING)) {
            if (!supplierId.equals(invoice.getSupplierId())) {
                continue;
            }
            // Само сметка без редове чака документ.
            if (!invoice.getLines().isEmpty()) {
                continue;
            }
            BigDecimal paid = invoice.getAmount() == null ? BigDecimal.ZERO : invoice.getAmount();
            if (paid.subtract(documentTotal).abs().compareTo(new BigDecimal("0.05")) > 0) {
                continue;
            }
            // The paid day is the invoice date, else the creation day in the store zone.
            LocalDate paidOn = invoice.getInvoiceDate() != null
                    ? invoice.getInvoiceDate()
                    : invoice.getCreatedAt().atZone(STORE_ZONE).toLocalDate();
            // Предпочита най-близката дата след документа, при равенство - по-ранната сметка.
            long gap = documentDate == null ? 0 : ChronoUnit.DAYS.between(documentDate, paidOn);
            if (gap < 0) {
                // Сума, изведена преди датата на документа, не е за него.
                continue;
            }
            if (best == null || gap < bestGap
                    || gap == bestGap && invoice.getCreatedAt().isBefore(best.getCreatedAt())) {
                best = invoice;
                bestGap = gap;
            }
        }
        return best;
    }

    /**
     * Видът на документа - от посочения вид, а ако няма такъв, от бележките.
     */
    static String documentType(RecognizedInvoice read) {
        // Example: "Фактура № 5" gives "фактура"; "товарителница" gives "стокова"; an unknown
        // stated type is returned lower-cased as given. In the notes, goods-note words are checked
        // before protocol and invoice words.
        String said = read.documentType() == null ? "" : read.documentType().trim().toLowerCase(Locale.ROOT);
        if (!said.isBlank()) {
            return said.startsWith("фактур") ? "фактура" : said.startsWith("стокова") || said.contains("експедиц") || said.contains("товарител") ? "стокова"
                    : said.startsWith("проформа") ? "проформа" : said.startsWith("кредит") ? "кредитно"
                    : said.startsWith("дебит") ? "дебитно" : said.startsWith("протокол") ? "протокол" : said;
        }
        String notes = read.notes() == null ? "" : read.notes().toLowerCase(Locale.ROOT);
        if (notes.contains("стокова") || notes.contains("експедиц") || notes.contains("товарителниц")) {
            return "стокова";
        }
        if (notes.contains("протокол")) {
            return "протокол";
        }
        if (notes.contains("фактур")) {
            return "фактура";
        }
        return null;
    }

    /**
     * id and name are null when the level is NONE and nothing was found.
     */
    private record SupplierMatch(UUID id, String name, AiDtos.MatchLevel level,
                                 List<AiDtos.Candidate> candidates) {
    }

    /**
     * Returns the first hit of three steps: remembered spelling, identity number, name similarity.
     * When several suppliers share the number, the one whose name scores highest wins, or the
     * first when no name was read.
     */
    private SupplierMatch matchSupplier(RecognizedInvoice read,
                                        List<PartnerServiceClient.PartnerView> suppliers) {
        // 0. Запомнено изписване на името.
        if (!blank(read.supplierName())) {
            SupplierMatch remembered = rememberedSupplier(read.supplierName(), suppliers);
            if (remembered != null) {
                return remembered;
            }
        }

        // 1. ЕИК/ДДС номер; при няколко съвпадения решава името.
        String eik = TextSimilarity.digits(read.supplierEik());
        String vat = TextSimilarity.digits(read.supplierVatNumber());
        PartnerServiceClient.PartnerView byNumber = null;
        double nearest = -1;
        for (PartnerServiceClient.PartnerView s : suppliers) {
            String theirs = TextSimilarity.digits(s.eik());
            if (theirs.isEmpty()) {
                continue;
            }
            // Either the read EIK or the read VAT digits may equal the card's EIK digits; a card
            // without an EIK is skipped.
            if (theirs.equals(eik) || theirs.equals(vat)) {
                double score = blank(read.supplierName()) ? 0
                        : TextSimilarity.score(read.supplierName(), s.name());
                if (byNumber == null || score > nearest) {
                    byNumber = s;
                    nearest = score;
                }
            }
        }
        if (byNumber != null) {
            return new SupplierMatch(byNumber.id(), byNumber.name(), AiDtos.MatchLevel.EXACT,
                    List.of(new AiDtos.Candidate(byNumber.id(), byNumber.name(),
                            "ЕИК " + byNumber.eik(), 1.0)));
        }
        if (blank(read.supplierName())) {
            return new SupplierMatch(null, null, AiDtos.MatchLevel.NONE, List.of());
        }

        // 2. По име - до трима кандидати над прага.
        List<AiDtos.Candidate> candidates = suppliers.stream()
                .map(s -> new AiDtos.Candidate(s.id(), s.name(),
                        s.eik() == null ? "" : "ЕИК " + s.eik(),
                        TextSimilarity.score(read.supplierName(), s.name())))
                .filter(c -> c.score() >= 0.45)
                .sorted(java.util.Comparator.comparingDouble(AiDtos.Candidate::score).reversed())
                .limit(3)
                .collect(Collectors.toList());

        if (candidates.isEmpty()) {
            return new SupplierMatch(null, null, AiDtos.MatchLevel.NONE, List.of());
        }

        // Example: scores 0.9, 0.5 and 0.44 give two candidates with the best at LIKELY; a best of
        // 0.7 gives SUGGESTED; nothing at 0.45 or above gives NONE.
        AiDtos.Candidate best = candidates.get(0);
        AiDtos.MatchLevel level = best.score() >= 0.85
                ? AiDtos.MatchLevel.LIKELY
                : AiDtos.MatchLevel.SUGGESTED;
        return new SupplierMatch(best.id(), best.name(), level, candidates);
    }


    /** Претеглен кандидат: точки, брой различни признаци и причините за тях. */
    private record WeighedSupplier(PartnerServiceClient.PartnerView card, int score, int kinds,
                                   List<String> reasons) {
    }

    /**
     * Претегля признаците от листа срещу картоните на доставчиците. Връща доставчик само
     * ако има поне 5 точки от поне два вида признаци и ясно води пред следващия.
     */
    private SupplierMatch weighSupplierEvidence(RecognizedInvoice read,
                                                List<PartnerServiceClient.PartnerView> suppliers,
                                                BigDecimal paperTotal) {
        // Points per card: EIK one to three characters apart gives 3, 2 or 1; name similarity 3, 2
        // or 1; same IBAN 3; same phone 2. Cards without any of these are dropped before the
        // costlier checks: remembered line spellings 3, waiting cash 3 or 2, earlier deliveries 1.
        String readEik = TextSimilarity.digits(read.supplierEik());
        String readName = read.supplierName() == null ? "" : read.supplierName().trim();
        RecognizedInvoice.SupplierDetails printed = read.supplierDetails();
        String paperIban = printed == null ? "" : alnum(printed.iban());
        String paperPhone = printed == null ? "" : phoneKey(printed.phone());
        String paperPhone2 = printed == null ? "" : phoneKey(printed.phoneSecond());
        if (readEik.isEmpty() && readName.isEmpty() && paperIban.isEmpty()
                && paperPhone.isEmpty() && paperPhone2.isEmpty()) {
            return null; // върху хартията няма какво да се сравнява
        }
        List<PurchaseInvoice> waiting;
        try {
            waiting = reading(() -> purchaseInvoiceRepository
                    .findByStatusOrderByCreatedAtAsc(PurchaseInvoiceStatus.PENDING).stream()
                    .filter(invoice -> invoice.getLines().isEmpty())
                    .toList());
        } catch (RuntimeException unavailable) {
            // Без чакащите сметки - един признак по-малко.
            waiting = List.of();
        }
        List<WeighedSupplier> weighed = new ArrayList<>();
        for (PartnerServiceClient.PartnerView card : suppliers) {
            int score = 0;
            int kinds = 0;
            List<String> reasons = new ArrayList<>();

            // ЕИК, различаващ се с 1 до 3 знака.
            String cardEik = TextSimilarity.digits(card.eik());
            if (!readEik.isEmpty() && !cardEik.isEmpty()) {
                // Example: read 121234567 against card 121234568 is one apart, 3 points. An equal
                // EIK is 0 apart and scores nothing here, as matchSupplier has already matched it
                // exactly.
                if (Math.abs(readEik.length() - cardEik.length()) <= 1) {
                    int apart = TextSimilarity.editDistance(readEik, cardEik);
                    if (apart >= 1 && apart <= 3) {
                        score += 4 - apart;
                        kinds++;
                        reasons.add("ЕИК " + readEik + " се различава с " + apart
                                + (apart == 1 ? " знак" : " знака") + " от " + cardEik);
                    }
                }
            }

            // Близост на името.
            if (!readName.isEmpty() && card.name() != null) {
                double alike = Math.max(TextSimilarity.score(readName, card.name()),
                        TextSimilarity.letterSimilarity(readName, card.name()));
                int apart = TextSimilarity.editDistance(
                        TextSimilarity.letters(readName),
                        TextSimilarity.letters(card.name()));
                if (alike >= 0.85) {
                    score += 3;
                    kinds++;
                    reasons.add(apart == 0 ? "името съвпада"
                                             : "името е почти същото");
                } else if (alike >= 0.6) {
                    score += 2;
                    kinds++;
                    reasons.add("името е близко (" + apart
                            + (apart == 1 ? " различен знак" : " различни знака") + ")");
                } else if (alike >= 0.45) {
                    score += 1;
                    kinds++;
                    reasons.add("името прилича");
                }
            }

            // IBAN и телефони от листа.
            if (paperIban.length() >= 15 && paperIban.equals(alnum(card.bankAccount()))) {
                // An IBAN shorter than 15 characters after stripping is not compared.
                score += 3;
                kinds++;
                reasons.add("IBAN-ът на листа е на тази фирма");
            }
            String cardPhone = phoneKey(card.phone());
            String cardPhone2 = phoneKey(card.phoneSecond());
            if ((!paperPhone.isEmpty() && (paperPhone.equals(cardPhone) || paperPhone.equals(cardPhone2)))
                    || (!paperPhone2.isEmpty() && (paperPhone2.equals(cardPhone)
                            || paperPhone2.equals(cardPhone2)))) {
                score += 2;
                kinds++;
                reasons.add("телефонът на листа е на тази фирма");
            }
            // A score of 0 means no identity evidence; such cards are not weighed further, so the
            // remembered-spelling and delivery-history calls are made only for plausible cards.
            if (score == 0) {
                continue;
            }

            // Редове, чието изписване е запомнено за тази фирма.
            int spelt = linesSpeltFor(read, card.id());
            if (spelt > 0) {
                score += 3; kinds++;
                reasons.add(spelt == 1
                        ? "1 ред е с изписване, запомнено за тази фирма"
                        : spelt + " реда са с изписвания, запомнени за тази фирма");
            }

            // Чакаща сума от касата за фирмата.
            boolean waitsForPaper = false;
            boolean waitsForThisSum = false;
            for (PurchaseInvoice invoice : waiting) {
                if (card.id().equals(invoice.getSupplierId()) && invoice.getLines().isEmpty()) {
                    waitsForPaper = true;
                    if (paperTotal != null && invoice.getAmount() != null
                            && invoice.getAmount().subtract(paperTotal).abs()
                                    .compareTo(new BigDecimal("0.05")) <= 0) {
                        waitsForThisSum = true;
                    }
                }
            }
            if (waitsForThisSum) {
                score += 3; kinds++;
                reasons.add("от касата е изведена точно тази сума за фирмата и чака документ");
            } else if (waitsForPaper) {
                score += 2; kinds++;
                reasons.add("от касата е изведена сума за фирмата, която чака документ");
            }

            if (hasDelivered(card.id())) {
                score += 1; kinds++;
                reasons.add("има предишни доставки");
            }
            weighed.add(new WeighedSupplier(card, score, kinds, reasons));
        }
        weighed.sort(java.util.Comparator.comparingInt(WeighedSupplier::score).reversed());
        if (weighed.isEmpty()) {
            return null;
        }
        // Example: best of 6 from EIK 2, name 3 and history 1 with a runner-up of 4 is chosen at
        // LIKELY; a runner-up of 5 is too close and gives null; 8 points or more gives EXACT.
        WeighedSupplier best = weighed.get(0);
        // Нужни са поне 5 точки от поне два вида признаци.
        if (best.score() < 5 || best.kinds() < 2) {
            return null;
        }
        // Вторият е твърде близо - няма ясен доставчик.
        if (weighed.size() > 1 && weighed.get(1).score() >= best.score() - 1) {
            return null;
        }

        AiDtos.MatchLevel level = best.score() >= 8
                ? AiDtos.MatchLevel.EXACT
                : AiDtos.MatchLevel.LIKELY;
        List<AiDtos.Candidate> candidates = new ArrayList<>();
        candidates.add(new AiDtos.Candidate(best.card().id(), best.card().name(),
                "по признаци: " + String.join("; ", best.reasons()),
                Math.min(1.0, best.score() / 10.0)));
        // Scores show out of ten, capped at 1.0, and at most two runners-up are listed.
        for (WeighedSupplier other : weighed.subList(1, Math.min(3, weighed.size()))) {
            candidates.add(new AiDtos.Candidate(other.card().id(), other.card().name(),
                    String.join("; ", other.reasons()),
                    Math.min(1.0, other.score() / 10.0)));
        }
        return new SupplierMatch(best.card().id(), best.card().name(), level, candidates);
    }

    static String alnum(String text) {
        // Example: "ab-12 c" becomes "AB12C".
        return text == null ? "" : text.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Ключ за телефона: само цифрите, с международния код 359 заменен с водеща нула.
     */
    static String phoneKey(String text) {
        // Example: "+359 12 345 678" has digits 35912345678 and becomes "012345678"; a leading
        // "00" is dropped first. Fewer than six digits gives an empty key, which callers treat as
        // absent.
        String digits = TextSimilarity.digits(text);
        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }
        if (digits.startsWith("359") && digits.length() >= 11) {
            digits = "0" + digits.substring(3);
        }
        // Под 6 цифри не е надежден ключ.
        return digits.length() < 6 ? "" : digits;
    }

    /** Колко от първите осем реда с име имат точно запомнено изписване за доставчика. */
    private int linesSpeltFor(RecognizedInvoice read, UUID supplierId) {
        // Lines without a name are skipped and do not count toward the eight. A similarity of 0 or
        // less, or at least 0.999, counts as an exact remembered spelling.
        int spelt = 0;
        int looked = 0;
        for (RecognizedInvoice.RecognizedLine line
                : read.lines() == null ? List.<RecognizedInvoice.RecognizedLine>of() : read.lines()) {
            if (blank(line.name())) {
                continue;
            }
            if (looked++ >= 8) {
                break;
            }
            try {
                ProductServiceClient.SupplierNameView known = productServiceClient.byDocumentName(
                        line.name(), supplierId);
                if (known != null && known.articleId() != null
                        && (known.similarity() <= 0 || known.similarity() >= 0.999)) {
                    spelt++;
                }
            } catch (RuntimeException unavailable) {
                // Редът просто не се брои.
            }
        }
        return spelt;
    }

    private boolean hasDelivered(UUID supplierId) {
        // Any non-pending invoice of the supplier since a fixed early date counts; an error counts
        // as no history.
        try {
            return purchaseInvoiceRepository.findBySupplierIdAndInvoiceDateGreaterThanEqualOrderByInvoiceDateDesc(
                    supplierId, LocalDate.of(2000, 1, 1)).stream()
                    .anyMatch(i -> i.getStatus() != PurchaseInvoiceStatus.PENDING);
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    private SupplierMatch rememberedSupplier(String spelling, List<PartnerServiceClient.PartnerView> suppliers) {
        // A remembered spelling counts only when its supplier is among the loaded suppliers; not
        // found and any other failure both mean no remembered match.
        try {
            PartnerServiceClient.PartnerView known = partnerServiceClient.byDocumentName(spelling.trim());
            if (known == null || known.id() == null
                    || suppliers.stream().noneMatch(s -> known.id().equals(s.id()))) {
                return null;
            }
            return new SupplierMatch(known.id(), known.name(), AiDtos.MatchLevel.EXACT,
                    List.of(new AiDtos.Candidate(known.id(), known.name(),
                            "запомнено изписване: „" + spelling.trim() + "“", 1d)));
        } catch (FeignException.NotFound nobodyYet) {
            return null;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Tries, in order, an exact barcode of eight or more digits, a spelling remembered for this
     * supplier, then a catalogue search by name. Warns about an unreadable quantity or price,
     * price or VAT differing from the chosen article, a name-only match and a past expiry.
     */
    private AiDtos.DraftLine matchLine(int index, RecognizedInvoice.RecognizedLine line, UUID supplierId) {
        List<String> warnings = new ArrayList<>();
        // Quantity keeps three decimals, money two.
        BigDecimal quantity = money3(line.quantity());
        BigDecimal price = money(line.unitPriceExclVat());
        BigDecimal vat = money(line.vatPercent());
        BigDecimal total = money(line.lineTotalInclVat());
        if (quantity == null || quantity.signum() <= 0) warnings.add("Количеството не се чете.");
        if (price == null || price.signum() <= 0) warnings.add("Цената без ДДС не се чете.");

        // 1) Exact barcode match.
        ProductServiceClient.ProductView exact = null;
        String barcode = TextSimilarity.digits(line.barcode());
        if (barcode.length() >= 8) {
            try {
                exact = productServiceClient.findByBarcode(barcode);
            } catch (FeignException.NotFound not) {
                // no such barcode in the catalogue
            } catch (RuntimeException serviceDown) {
                warnings.add("Артикулите не можаха да се проверят по баркод.");
            }
        }

        // 2) A name remembered from an earlier invoice of this supplier.
        //    A merely similar remembered name counts only when no size/flavour attribute differs.
        List<AiDtos.Candidate> candidates = new ArrayList<>();
        ProductServiceClient.ProductView chosen = exact;
        AiDtos.MatchLevel level = exact != null ? AiDtos.MatchLevel.EXACT : AiDtos.MatchLevel.NONE;
        String remembered = null;
        double rememberedScore = 1d;
        if (exact == null && !blank(line.name())) {
            try {
                ProductServiceClient.SupplierNameView known =
                        productServiceClient.byDocumentName(line.name(), supplierId);
                // Example: a remembered similarity of 0.92 counts only when ProductAttributes
                // finds no size or flavour difference, and then gives LIKELY; a similarity of 0 or
                // 0.999 and above is treated as exact.
                double similarity = known == null || known.similarity() <= 0d || known.similarity() >= 0.999d
                        ? 1d : known.similarity();
                if (known != null && known.articleId() != null
                        && (similarity == 1d
                            || ProductAttributes.differences(line.name(), known.documentName()).isEmpty())) {
                    exact = productServiceClient.getById(known.articleId());
                    chosen = exact;
                    remembered = known.documentName();
                    rememberedScore = similarity;
                    level = similarity < 1d ? AiDtos.MatchLevel.LIKELY : AiDtos.MatchLevel.EXACT;
                }
            } catch (FeignException.NotFound none) {
                // never seen this line for this supplier
            } catch (RuntimeException e) {
                warnings.add("Запомнените имена от фактури не можаха да се проверят.");
            }
        }
        if (exact != null && remembered != null) {
            candidates.add(new AiDtos.Candidate(exact.id(), exact.fullName(),
                    (rememberedScore < 1d ? "прилика на запомненото от предишна фактура: " : "запомнено от предишна фактура: ")
                            + remembered, rememberedScore));
        } else if (exact != null) {
            candidates.add(new AiDtos.Candidate(exact.id(), exact.fullName(), "баркод " + barcode, 1d));
        } else if (!blank(line.name())) {
            // 3) No match yet: search the catalogue by the name's terms and rank the hits by similarity.
            Map<UUID, ProductServiceClient.ProductView> found = new LinkedHashMap<>();
            // Search terms are tried until 30 distinct articles are collected; the first hit per
            // article id is kept.
            for (String term : searchTerms(line.name())) {
                try {
                    for (ProductServiceClient.ProductView p : productServiceClient.search(term)) {
                        found.putIfAbsent(p.id(), p);
                    }
                } catch (RuntimeException e) {
                    // one failed search is not fatal - the other terms may still find the article
                }
                // enough articles collected
                if (found.size() >= 30) break;
            }
            List<AiDtos.Candidate> sameProduct = new ArrayList<>();
            List<AiDtos.Candidate> differentProduct = new ArrayList<>();
            for (ProductServiceClient.ProductView p : found.values()) {
                String article = p.fullName();
                // Both names count: a bare "Югурт" must still match "Activia Югурт ...".
                double score = Math.max(TextSimilarity.score(line.name(), article),
                        TextSimilarity.score(line.name(), p.name()));
                // Example: a name scoring 0.85 with no attribute difference becomes the best at
                // LIKELY; 0.6 gives SUGGESTED; a 0.9 hit differing in size is listed among at most
                // three flagged candidates but never chosen; below 0.4 is dropped.
                if (score < 0.4d) continue;
                // A name close enough is still a different article when its size or flavour differs.
                // Never hide one: show it below, badged exactly why it was not accepted.
                List<String> differences = ProductAttributes.differences(line.name(), article);
                String detail = (p.firstBarcode() == null ? "" : p.firstBarcode() + " · ")
                        + "доставна " + (p.purchasePrice() == null ? "-"
                                : p.purchasePrice().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()) + " €";
                if (differences.isEmpty()) {
                    sameProduct.add(new AiDtos.Candidate(p.id(), article, detail, score));
                } else {
                    differentProduct.add(new AiDtos.Candidate(p.id(), article,
                            "НЕ Е СЪЩИЯТ - " + differences.get(0), score));
                }
            }
            sameProduct.sort(java.util.Comparator
                    .comparingDouble(AiDtos.Candidate::score).reversed());
            differentProduct.sort(java.util.Comparator
                    .comparingDouble(AiDtos.Candidate::score).reversed());
            // The same product earns the longer list and always leads it.
            // A different size or flavour survives only as a flagged postscript.
            candidates = new ArrayList<>(sameProduct.subList(0, Math.min(5, sameProduct.size())));
            candidates.addAll(differentProduct.subList(0, Math.min(3, differentProduct.size())));
            if (!sameProduct.isEmpty()) {
                AiDtos.Candidate best = sameProduct.get(0);
                chosen = found.get(best.id());
                // quality-of-match tiers: a strong hit is LIKELY, a weak one merely SUGGESTED
                level = best.score() >= 0.8d ? AiDtos.MatchLevel.LIKELY : AiDtos.MatchLevel.SUGGESTED;
            } else if (!differentProduct.isEmpty()) {
                // Found articles, none of them the product: chosen stays null and the warning says why.
                AiDtos.Candidate near = differentProduct.get(0);
                warnings.add("Има подобен артикул „" + near.name() + "“, но "
                        + near.detail().replace("НЕ Е СЪЩИЯТ - ", "")
                        + " - това е друг артикул. Създай нов или избери ръчно.");
            }
        }
        // registered price and VAT of the chosen article
        BigDecimal registered = chosen != null && chosen.purchasePrice() != null
                ? chosen.purchasePrice().setScale(2, java.math.RoundingMode.HALF_UP) : null;
        // The VAT warning compares numerically, so 20 and 20.00 are equal.
        BigDecimal articleVat = chosen == null ? null : chosen.vatPercent();
        // The registered price is updated on approval, so a differing document price is worth a warning.
        if (chosen != null && price != null && registered != null && registered.compareTo(price) != 0) {
            warnings.add("Цената по документа (" + price.toPlainString() + ") е различна от регистрираната ("
                    + registered.toPlainString() + ") - при одобрение регистрираната се обновява.");
        }
        if (chosen != null && vat != null && articleVat != null && vat.compareTo(articleVat) != 0) {
            warnings.add("ДДС по документа е " + vat.stripTrailingZeros().toPlainString()
                    + " %, а артикулът е в група с " + articleVat.stripTrailingZeros().toPlainString()
                    + " % - провери данъчната група.");
        }
        if (level == AiDtos.MatchLevel.SUGGESTED || level == AiDtos.MatchLevel.LIKELY) {
            // A good-looking name is not a barcode.
            warnings.add("Артикулът е познат по име, не по баркод - потвърди, че е същият.");
        }
        LocalDate expiry = date(line.expiryDate());
        // The batch text may also carry the expiry; BatchText separates the two when the model
        // gave no separate date.
        String batch = BatchText.batchOf(blankToNull(line.batchNumber()));
        if (expiry == null) {
            // The model may leave the date inside the batch text.
            expiry = BatchText.expiryOf(blankToNull(line.batchNumber()));
        }
        if (expiry != null && expiry.isBefore(LocalDate.now())) {
            warnings.add("Срокът на годност (" + expiry + ") вече е минал - провери го на документа.");
        }
        // The line's page is null here; Place is converted from the read's place text.
        return new AiDtos.DraftLine(index, blankToNull(line.name()),
                barcode.isEmpty() ? null : barcode, quantity, blankToNull(line.unit()),
                price, vat, total, chosen == null ? null : chosen.id(),
                chosen == null ? null : chosen.fullName(), level, registered,
                articleVat, candidates, warnings,
                batch, expiry, AiDtos.Place.of(line.place()), null, blankToNull(line.lineNumber()));
    }

    /**
     * Catalogue search terms for a line's name: the whole normalized name first, then its longest
     * words (at least four characters, not plain numbers), four terms at most.
     */
    static List<String> searchTerms(String name) {
        // Example: a normalized name of three words gives the whole name first, then its longest
        // words of four or more characters; a word of five digits is skipped as a plain number; at
        // most four terms.
        String normalized = TextSimilarity.normalize(name);
        List<String> terms = new ArrayList<>();
        if (normalized.length() >= 3) terms.add(normalized);
        String[] words = normalized.split(" ");
        java.util.Arrays.sort(words, java.util.Comparator.comparingInt(String::length).reversed());
        for (String w : words) {
            if (w.length() >= 4 && !w.matches("\\d+") && terms.size() < 4 && !terms.contains(w)) {
                terms.add(w);
            }
        }
        return terms;
    }

    static final String FILL_BY_EIK = "Попълни по ЕИК";

    static final String CARD_COMPLETED = "Картата на";

    static final String CARD_NOT_COMPLETED = "⚠ Картата на";

    /**
     * Long-side threshold in pixels used by warnIfSmall.
     */
    static final int SMALL_PICTURE_SIDE = 800;

    static final String VERDICT_FILLED = "Визуална проверка - попълнено от прочетеното на целия документ: ";

    /**
     * Pushes printed supplier details onto the card only when it is clearly the same firm: same
     * EIK, or no EIK on the card and a similar name (score at least 0.6). A differing printed name
     * replaces the card's only with a matching EIK and non-low confidence. A refusal by role is
     * only logged; other errors become a warning.
     */
    private CardDone enrichSupplier(AiInvoiceScan scan, AiDtos.ApproveRequest request) {
        AiDtos.InvoiceDraft read = draftOf(scan);
        if (request.supplierId() == null) return new CardDone(null, false, null);
        String cardName = null;
        try {
            PartnerServiceClient.PartnerView card = partnerServiceClient.getById(request.supplierId());
            cardName = card.name();
            String cardEik = TextSimilarity.digits(blankToNull(card.eik()));
            // a registry lookup is due when the card has an EIK not checked in the last 30 days
            boolean lookupDue = !cardEik.isEmpty() && (card.registryCheckedAt() == null
                    || card.registryCheckedAt().isBefore(Instant.now().minus(30, java.time.temporal.ChronoUnit.DAYS)));
            // Without a read document only the lookup obligation is reported.
            if (read == null) return new CardDone(null, lookupDue, cardName);
            String printedName = read.supplierName() == null ? "" : read.supplierName().trim();
            String printedEik = TextSimilarity.digits(blankToNull(read.supplierEik()));
            // the printed name and EIK are compared with the card
            boolean similarName = !printedName.isEmpty() && card.name() != null
                    && TextSimilarity.score(card.name(), printedName) >= 0.6d;
            boolean sameFirm = !printedEik.isEmpty() && printedEik.equals(cardEik);
            // Missing EIK can be completed; a different printed EIK is different legal identity.
            List<String> filled = new ArrayList<>();
            List<String> waiting = new ArrayList<>();
            List<String> problems = new ArrayList<>();
            if (sameFirm || (cardEik.isEmpty() && similarName)) {
                // A matching EIK proves identity, so a differing similar printed name is taken over,
                // unless the recognition confidence is low.
                String corrected = sameFirm && similarName
                        && !printedName.equalsIgnoreCase(card.name().trim())
                        && !"low".equalsIgnoreCase(read.confidence()) ? printedName : null;
                RecognizedInvoice.SupplierDetails d = read.supplierDetails();
                // source names the document by number and date as dd.MM.yyyy, each only when
                // present, so the card records where its data came from.
                String source = "документ"
                        + (blank(request.invoiceNumber()) ? ""
                                : " № " + request.invoiceNumber().trim())
                        + (request.invoiceDate() == null ? ""
                                : " от " + request.invoiceDate().format(
                                        java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                PartnerServiceClient.EnrichRequest body = new PartnerServiceClient.EnrichRequest(
                        corrected, printedEik.isEmpty() ? null : printedEik,
                        blankToNull(read.supplierVatNumber()),
                        d == null ? null : blankToNull(d.address()),
                        d == null ? null : blankToNull(d.city()),
                        d == null ? null : blankToNull(d.mol()),
                        d == null ? null : blankToNull(d.iban()),
                        d == null ? null : blankToNull(d.phone()),
                        d == null ? null : blankToNull(d.email()),
                        d == null ? null : blankToNull(d.registeredAddress()),
                        d == null ? null : blankToNull(d.foodAgencyNumber()),
                        d == null ? null : blankToNull(d.phoneSecond()),
                        d == null ? null : blankToNull(d.contactPerson()),
                        d == null ? null : blankToNull(d.bankName()),
                        d == null ? null : blankToNull(d.bic()),
                        d == null ? null : blankToNull(d.website()),
                        source);
                try {
                    PartnerServiceClient.EnrichView done = partnerServiceClient.enrich(request.supplierId(), body);
                    if (done != null) {
                        if (done.filled() != null) filled.addAll(done.filled());
                        if (done.candidates() != null) waiting.addAll(done.candidates());
                        if (done.partner() != null && done.partner().name() != null) {
                            cardName = done.partner().name();
                        }
                    }
                } catch (feign.FeignException.Forbidden refused) {
                    // The partner service refused the approver's role: the card stays as it is,
                    // the approval goes on and only a log line is written.
                    log.info("Картата на {} не е допълнена по документа: partner-service отказа на ролята на одобряващия ({}).",
                            cardName, refused.status());
                } catch (RuntimeException e) {
                    problems.add("по документа: " + partnerFailureText(e));
                }
            }
            return new CardDone(cardNotice(cardName, filled, waiting, problems), lookupDue, cardName);
        } catch (RuntimeException e) {
            // A failure reading the card itself gives a warning naming the supplier id when the
            // name is still unknown, and no lookup is due.
            return new CardDone("⚠ Картата на „"
                    + (cardName == null ? request.supplierId() : cardName)
                    + "“ не може да се допълни: " + partnerFailureText(e), false, cardName);
        }
    }

    // Short timeouts for the register lookup, so approval is not held up by a slow partner-service.
    static final Request.Options LOOKUP_OPTIONS = new Request.Options(2L, TimeUnit.SECONDS, 12L, TimeUnit.SECONDS, true);

    /**
     * Runs after the booking committed and only when a lookup was due. The register answer is
     * added to both drafts of a still approved scan in a new short transaction; any failure there
     * is logged and the response already approved is returned.
     */
    AiDtos.ScanResponse completeFromRegisters(UUID id, Opened opened, AiDtos.ScanResponse entered) {
        AiDtos.ApproveRequest request = opened.request();
        if (!opened.lookupDue() || request == null || request.supplierId() == null) return entered;
        String notice = registerNotice(request.supplierId(), opened.cardName());
        if (notice == null) return entered;
        try {
            return inTransaction(() -> {
                AiInvoiceScan scan = lockScan(id);
                // A scan that is no longer approved is returned untouched.
                if (scan.getStatus() != AiInvoiceScan.Status.APPROVED) return toResponse(scan);
                try {
                    if (scan.getResultJson() != null) {
                        AiDtos.InvoiceDraft draft = objectMapper.readValue(scan.getResultJson(), AiDtos.InvoiceDraft.class);
                        scan.setResultJson(objectMapper.writeValueAsString(draft.withWarnings(withNotice(draft.warnings(), notice))));
                    }
                    if (scan.getEditedJson() != null) {
                        AiDtos.InvoiceDraft edited = objectMapper.readValue(scan.getEditedJson(), AiDtos.InvoiceDraft.class);
                        scan.setEditedJson(objectMapper.writeValueAsString(edited.withWarnings(withNotice(edited.warnings(), notice))));
                    }
                } catch (IOException e) {
                    return toResponse(scan);
                }
                return toResponse(scanRepository.save(scan));
            });
        } catch (RuntimeException e) {
            log.warn("Казаното за справката по регистрите не се записа към разпознаване {}: {}",
                    id, e.toString());
            return entered;
        }
    }

    // Inserts the notice right after the last existing card notice, or first if there is none.
    private static List<String> withNotice(List<String> warnings, String notice) {
        // Example: with card notices at positions 0 and 2, the notice goes to position 3; with
        // none it goes first. Null entries are skipped.
        List<String> out = new ArrayList<>(warnings == null ? List.of() : warnings);
        int at = 0;
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) == null) continue;
            if (out.get(i).startsWith("\u041a\u0430\u0440\u0442\u0430\u0442\u0430 \u043d\u0430")
                    || out.get(i).startsWith("\u26A0 \u041a\u0430\u0440\u0442\u0430\u0442\u0430 \u043d\u0430")) {
                at = i + 1;
            }
        }
        out.add(at, notice);
        return out;
    }

    /**
     * Asks the partner service to apply a register lookup with short timeouts. Not found,
     * forbidden and timeouts stay silent with null; RetryableException is caught before
     * FeignException, which it extends. A 503 gives a notice that the registers did not answer;
     * other failures a warning with the service's message.
     */
    String registerNotice(UUID supplierId, String fallbackName) {
        List<String> filled = new ArrayList<>();
        List<String> candidates = new ArrayList<>();
        List<String> infos = new ArrayList<>();
        List<String> verdicts = new ArrayList<>();
        String name = fallbackName;
        try {
            PartnerServiceClient.EnrichView enrich = partnerServiceClient.applyLookup(supplierId, true, LOOKUP_OPTIONS);
            if (enrich == null) return null;
            if (enrich.partner() != null && enrich.partner().name() != null) name = enrich.partner().name();
            if (enrich.filled() != null) filled.addAll(enrich.filled());
            if (enrich.candidates() != null) candidates.addAll(enrich.candidates());
            if (enrich.notes() != null) infos.addAll(enrich.notes());
            if (enrich.verdicts() != null) verdicts.addAll(enrich.verdicts());
        } catch (FeignException.NotFound e) {
            return null;
        } catch (FeignException.Forbidden e) {
            log.info("Регистрите не са попитани за картата на {}: partner-service отказа на ролята на одобряващия.", name);
            return null;
        } catch (RetryableException e) {
            log.info("Справката по регистрите за картата на {} не отговори навреме: {}", name, e.getMessage());
            return null;
        } catch (FeignException e) {
            if (e.status() == 503) {
                return "Картата на \u201E" + name + "\u201C не е проверена в регистрите - не отговориха (няма интернет?). "
                        + "Ще се опита пак при следваща доставка; или \u201EПопълни по ЕИК\u201C в Доставчици.";
            }
            log.warn("Справката по регистрите за картата на {} се провали: {}", name, e.toString());
            return "\u26A0 Картата на \u201E" + name + "\u201C не можа да се допълни по регистър: "
                    + partnerFailureText(e) + (partnerFailureText(e).endsWith(".") ? "" : ".");
        } catch (RuntimeException e) {
            log.warn("Справката по регистрите за картата на {} се провали: {}", name, e.toString());
            return "\u26A0 Картата на \u201E" + name + "\u201C не можа да се допълни по регистър: "
                    + partnerFailureText(e) + (partnerFailureText(e).endsWith(".") ? "" : ".");
        }
        // Fill and verdict are combined; with only a verdict, the card name goes in front of it.
        String fill = cardNotice(name, filled, candidates, List.of(), infos, "по регистрите");
        String verdict = registerVerdict(verdicts);
        if (fill == null) return verdict == null ? null : "Картата на \u201E" + name + "\u201C: " + verdict;
        return verdict == null ? fill : fill + " " + verdict;
    }

    /**
     * Example: ["A", "ДДС: X"] gives "Регистър: A; ДДС: X."; null entries are dropped.
     */
    static String registerVerdict(List<String> verdicts) {
        if (verdicts.isEmpty()) return null;
        List<String> registry = verdicts.stream().filter(v -> v != null && !v.startsWith("ДДС:"))
                .collect(Collectors.toList());
        List<String> vat = verdicts.stream().filter(v -> v != null && v.startsWith("ДДС:"))
                .collect(Collectors.toList());
        List<String> parts = new ArrayList<>();
        if (!registry.isEmpty()) parts.add("Регистър: " + String.join("; ", registry));
        parts.addAll(vat);
        return parts.isEmpty() ? null : String.join("; ", parts) + ".";
    }

    static String cardNotice(String name, List<String> filled, List<String> candidates, List<String> problems) {
        return cardNotice(name, filled, candidates, problems, List.of());
    }

    static String cardNotice(String name, List<String> filled, List<String> candidates, List<String> problems,
                              List<String> infos) {
        return cardNotice(name, filled, candidates, problems, infos, null);
    }

    /**
     * Example: filled fields give one sentence naming the card and the fields; candidates,
     * problems and infos follow as further sentences. Returns null when there is nothing to say.
     */
    static String cardNotice(String name, List<String> filled, List<String> candidates, List<String> problems,
                              List<String> infos, String source) {
        if (filled.isEmpty() && candidates.isEmpty() && problems.isEmpty()
                && infos.stream().allMatch(i -> i == null || i.isBlank())) return null;
        StringBuilder s = new StringBuilder();
        if (!filled.isEmpty()) {
            String f = String.join(", ", filled);
            s.append("Картата на").append(" \u201E").append(name).append("\u201C е допълнена")
                    .append(source == null ? "" : " " + source).append(" ").append(with(f)).append(" ").append(f).append(".");
        }
        if (!candidates.isEmpty()) {
            s.append(s.length() == 0 ? "Картата на \u201E" + name + "\u201C: " : " ")
                    .append("Различно от картата, чака \u201EПриеми\u201C в Доставчици: ").append(String.join(", ", candidates)).append(".");
        }
        if (!problems.isEmpty()) {
            String why = String.join("; ", problems);
            s.append(s.length() == 0 ? "" : " ")
                    .append("\u26A0 Картата на").append(" \u201E").append(name)
                    .append("\u201C не можа да се допълни ")
                    .append(why).append(why.endsWith(".") ? "" : ".");
        }
        for (String info : infos) {
            if (info == null || info.isBlank()) continue;
            s.append(s.length() == 0 ? "Картата на \u201E" + name + "\u201C: " : " ")
                    .append(info.trim());
        }
        return s.toString();
    }

    // Picks the Bulgarian preposition "с" or "със" depending on the first letter of the following text.
    static String with(String text) {
        // Example: "съдружник" gives "със", "адрес" gives "с".
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("с") || t.startsWith("з") ? "със" : "с";
    }

    // Pulls the "message" value out of a partner-service error body, or falls back to the status.
    private static String partnerFailureText(RuntimeException e) {
        // Takes the text between the quotes after the first "message" key; for example
        // {"message":"No EIK"} gives No EIK. Without it, the HTTP status is named.
        if (e instanceof FeignException fe) {
            String body = fe.contentUTF8();
            if (body != null && body.contains("\"message\"")) {
                int at = body.indexOf("\"message\"");
                int from = body.indexOf('"', body.indexOf(':', at) + 1);
                int to = from < 0 ? -1 : body.indexOf('"', from + 1);
                if (from >= 0 && to > from) return body.substring(from + 1, to);
            }
            return "partner-service отговори с " + fe.status();
        }
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    private static String blankToNull(String s) {
        return s != null && !s.isBlank() ? s.trim() : null;
    }

    /**
     * VAT from the document, else the article's, else 20.
     */
    private static java.math.BigDecimal vatOf(AiDtos.DraftLine line) {
        return line.vatPercent() != null ? line.vatPercent()
                : line.articleVatPercent() != null ? line.articleVatPercent()
                : java.math.BigDecimal.valueOf(20);
    }

    /**
     * Example: 9 % gives 1.090000.
     */
    private static java.math.BigDecimal vatMultiplier(AiDtos.DraftLine line) {
        return java.math.BigDecimal.ONE.add(vatOf(line)
                .divide(java.math.BigDecimal.valueOf(100), 6, java.math.RoundingMode.HALF_UP));
    }

    /**
     * Example: with no line total, 2 × 1.00 at 20 % gives 2.40; a line with neither a total nor
     * quantity and price adds nothing.
     */
    static java.math.BigDecimal linesTotal(List<AiDtos.DraftLine> lines) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (AiDtos.DraftLine line : lines) {
            if (line.lineTotalInclVat() != null) {
                sum = sum.add(line.lineTotalInclVat());
            } else if (line.quantity() != null && line.unitPriceExclVat() != null) {
                sum = sum.add(line.unitPriceExclVat().multiply(line.quantity())
                        .multiply(vatMultiplier(line))
                        .setScale(2, java.math.RoundingMode.HALF_UP));
            }
        }
        return sum;
    }

    // When the printed prices already add up to the document total and no VAT is shown,
    // they are taken as final prices and the net price of each line is derived from them.
    static PriceBasis reconcilePriceBasis(List<AiDtos.DraftLine> draftLines, java.math.BigDecimal total) {
        // Applies only when a positive total was read and every line has quantity and price; any
        // missing value returns the lines unchanged.
        if (total == null || total.signum() <= 0 || draftLines.isEmpty()) return new PriceBasis(draftLines, null);
        java.math.BigDecimal asPrinted = java.math.BigDecimal.ZERO;
        java.math.BigDecimal plusVat = java.math.BigDecimal.ZERO;
        boolean vatOnLines = false;
        for (AiDtos.DraftLine line : draftLines) {
            if (line.quantity() == null || line.unitPriceExclVat() == null) return new PriceBasis(draftLines, null);
            vatOnLines |= line.vatPercent() != null;
            java.math.BigDecimal printed = line.unitPriceExclVat().multiply(line.quantity())
                    .setScale(2, java.math.RoundingMode.HALF_UP);
            asPrinted = asPrinted.add(printed);
            plusVat = plusVat.add(line.unitPriceExclVat()
                    .multiply(line.quantity()).multiply(vatMultiplier(line))
                    .setScale(2, java.math.RoundingMode.HALF_UP));
        }
        // The tolerance is 0.5 % of the total, at least 0.05: a total of 30 gives 0.15, a total of
        // 4 gives 0.05.
        java.math.BigDecimal slack = total.multiply(new java.math.BigDecimal("0.005"))
                .max(new java.math.BigDecimal("0.05"));
        boolean netIsFinal = asPrinted.subtract(total).abs().compareTo(slack) <= 0;
        boolean vatAdds = plusVat.subtract(total).abs().compareTo(slack) <= 0;
        if (!vatOnLines && netIsFinal && !vatAdds) {
            List<AiDtos.DraftLine> gross = new ArrayList<>();
            for (AiDtos.DraftLine l : draftLines) {
                java.math.BigDecimal exclVat = l.unitPriceExclVat().divide(vatMultiplier(l),
                        4, java.math.RoundingMode.HALF_UP);
                java.math.BigDecimal lineSum = l.unitPriceExclVat().multiply(l.quantity())
                        .setScale(2, java.math.RoundingMode.HALF_UP);
                List<String> w = new ArrayList<>();
                for (String old : (l.warnings() == null ? List.<String>of() : l.warnings())) {
                    // The old price-difference warning is replaced by one computed from the
                    // derived net price.
                    if (old.startsWith("Цената по документа (")) continue;
                    w.add(old);
                }
                java.math.BigDecimal reg = l.registeredPurchasePrice();
                if (reg != null
                        && reg.setScale(2, java.math.RoundingMode.HALF_UP)
                        .compareTo(exclVat.setScale(2, java.math.RoundingMode.HALF_UP)) != 0) {
                    w.add(0, "Цената по документа ("
                            + exclVat.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                            + " без ДДС) е различна от регистрираната ("
                            + reg.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                            + ") - при одобрение регистрираната се обновява.");
                }
                gross.add(new AiDtos.DraftLine(l.index(), l.name(), l.barcode(),
                        l.quantity(), l.unit(), exclVat, vatOf(l), lineSum,
                        l.articleId(), l.articleName(), l.match(), l.registeredPurchasePrice(),
                        l.articleVatPercent(), l.candidates(), w,
                        l.batchNumber(), l.expiryDate(), l.place(), l.page(), l.lineNo()));
            }
            return new PriceBasis(gross, "Цените на документа са крайни (с ДДС): сборът им по количествата е "
                    + "точно общата сума " + total.toPlainString() + " €, а документът не посочва ДДС. "
                    + "Цената без ДДС на всеки ред е изчислена по ставката на артикула.");
        }
        return new PriceBasis(draftLines, null);
    }

    /**
     * A photo whose long side is under 800 px gets a warning in front of the draft's
     * own warnings: small letters are easily misread by the model.
     */
    static AiDtos.InvoiceDraft warnIfSmall(AiDtos.InvoiceDraft draft, byte[] picture) {
        // The warning goes first; a picture that cannot be decoded gets none. Example: 640×480
        // warns, 800×600 does not.
        if (draft == null) {
            return null;
        }
        BufferedImage image = decode(picture);
        if (image == null || Math.max(image.getWidth(), image.getHeight()) >= SMALL_PICTURE_SIDE) {
            return draft;
        }
        java.util.List<String> warnings = new java.util.ArrayList<>();
        warnings.add("Снимката е малка (" + image.getWidth() + "×" + image.getHeight()
                + " px) - буквите са на ръба на четимото и моделът може да ги обърка (ШПЕК/ШУНКА, 0/8). "
                + "Провери редовете и номера; следващия път снимай по-отблизо или сканирай на 300 dpi.");
        if (draft.warnings() != null) {
            warnings.addAll(draft.warnings());
        }
        return draft.withWarnings(warnings);
    }

    /**
     * The kept page: turned upright by its EXIF orientation and shrunk to the configured
     * maximum side. An upright JPG or PNG that is small enough is kept as it came.
     */
    Prepared prepare(byte[] original, String mediaType) {
        // Three outcomes: a photo with an EXIF turn is turned and encoded as JPEG, shrunk if
        // needed; an upright JPEG or PNG within the size is kept byte for byte; anything else is
        // shrunk and encoded as JPEG.
        BufferedImage source = decode(original);
        if (source == null) {
            throw new IllegalArgumentException(
                    "Снимката не може да се прочете като изображение - използвай JPG или PNG (не HEIC или PDF).");
        }
        // The maximum side is never below 400; a configured 200 gives 400.
        int maxSide = Math.max(400, properties.getMaxImageSide());
        int orientation = ImageOrientation.exifOrientation(original);
        if (ImageOrientation.needsTurning(orientation)) {
            BufferedImage turned = ImageOrientation.upright(source, orientation);
            return new Prepared(jpeg(Math.max(turned.getWidth(), turned.getHeight()) <= maxSide
                    ? turned : shrunk(turned, maxSide), 0.92f), "image/jpeg");
        }
        String format = formatOf(original);
        if (Math.max(source.getWidth(), source.getHeight()) <= maxSide && format != null) {
            return new Prepared(original, "png".equals(format) ? "image/png" : "image/jpeg");
        }
        return new Prepared(jpeg(shrunk(source, maxSide), 0.92f), "image/jpeg");
    }

    /**
     * Turns the scan's stored image by the rotation the model reported, so the stored
     * image and the read describe the same upright page.
     */
    private RecognizedInvoice keepUpright(AiInvoiceScan scan, RecognizedInvoice read) {
        Upright upright = upright(scan.getImage(), read);
        if (upright.image() != null) {
            scan.setImage(upright.image());
            scan.setImageBytes(upright.image().length);
            scan.setImageMediaType("image/jpeg");
        }
        return upright.read();
    }

    /** The turned image (null when nothing was turned) and the read adjusted to it. */
    record Upright(byte[] image, RecognizedInvoice read) {}

    private Upright upright(byte[] image, RecognizedInvoice read) {
        // The rotation is taken modulo 360, so -360, 0 and 720 all mean unturned; an undecodable
        // image, or a rotate returning the same image, leaves the read as it is.
        Integer rotation = read == null ? null : read.rotation();
        if (rotation == null || ((rotation % 360) + 360) % 360 == 0 || image == null || image.length == 0) {
            return new Upright(null, read);
        }
        BufferedImage source = decode(image);
        if (source == null) {
            return new Upright(null, read);
        }
        BufferedImage turned = ImageOrientation.rotate(source, rotation);
        if (turned == source) {
            return new Upright(null, read);
        }
        return new Upright(jpeg(turned, 0.92f), read.turned(rotation));
    }

    Prepared recognitionCopy(byte[] kept, String mediaType) {
        // A picture within the recognition side, or one that cannot be decoded, is passed through
        // unchanged; a larger one is shrunk and sent as JPEG at quality 0.9.
        int side = Math.max(400, properties.getRecognitionSide());
        BufferedImage source = decode(kept);
        String type = mediaType == null || mediaType.isBlank() ? "image/jpeg" : mediaType;
        if (source == null || Math.max(source.getWidth(), source.getHeight()) <= side) {
            return new Prepared(kept, type);
        }
        return new Prepared(jpeg(shrunk(source, side), 0.9f), "image/jpeg");
    }

    private static BufferedImage decode(byte[] bytes) {
        // ImageIO.read returns null for a format it has no reader for, so null means unreadable
        // either way.
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static String formatOf(byte[] bytes) {
        // Only the first reader's format name counts; anything but JPEG or PNG answers null, which
        // makes prepare encode the picture again.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            String name = readers.next().getFormatName().toLowerCase(Locale.ROOT);
            return name.equals("jpeg") || name.equals("jpg") ? "jpeg" : name.equals("png") ? "png" : null;
        } catch (IOException unreadable) {
            return null;
        }
    }

    /** Shrinks by successive halvings and one final bicubic step, so large text does not alias. */
    static BufferedImage shrunk(BufferedImage source, int maxSide) {
        // Example: 4000×3000 to a maximum of 1000 targets 1000×750; one halving gives 2000×1500,
        // then a final step gives 1000×750. An RGB image already at the target size is returned as
        // is.
        int longEdge = Math.max(source.getWidth(), source.getHeight());
        double scale = Math.min(1.0, maxSide / (double) longEdge);
        int targetW = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int targetH = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage current = source;
        while (current.getWidth() > targetW * 2 || current.getHeight() > targetH * 2) {
            current = resized(current, Math.max(targetW, current.getWidth() / 2),
                    Math.max(targetH, current.getHeight() / 2));
        }
        return current.getWidth() == targetW && current.getHeight() == targetH
                && current.getType() == BufferedImage.TYPE_INT_RGB
                ? current : resized(current, targetW, targetH);
    }

    private static BufferedImage resized(BufferedImage from, int w, int h) {
        // The white background flattens transparency, since TYPE_INT_RGB has no alpha.
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(from, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return target;
    }

    private static byte[] jpeg(BufferedImage image, float quality) {
        try {
            // Uses the first JPEG writer; the writer is disposed even when writing fails.
            BufferedImage rgb = image.getType() == BufferedImage.TYPE_INT_RGB
                    ? image
                    : resized(image, image.getWidth(), image.getHeight()); // flattens alpha onto white
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(rgb, null, null), param);
            } finally {
                writer.dispose();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Снимката не можа да се преобразува: " + e.getMessage(), e);
        }
    }

    AiInvoiceScan findScan(UUID id) {
        return scanRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Разпознаването не е намерено: " + id));
    }

    AiInvoiceScan lockScan(UUID id) {
        // Same lookup as findScan through the repository's locking query; each read-modify-write
        // path in this class locks this way.
        return scanRepository.lockById(id)
                .orElseThrow(() -> new NoSuchElementException("Разпознаването не е намерено: " + id));
    }

    /** A locked document: the head and its continuation pages. */
    record DocumentRows(AiInvoiceScan head, List<AiInvoiceScan> pages) {

        List<UUID> pageIds() {
            return pages.stream().map(AiInvoiceScan::getId).toList();
        }
    }

    /**
     * Locks a document's head and pages together; fails when the set of pages changed
     * elsewhere in the meantime.
     */
    DocumentRows lockDocument(UUID id) {
        // The repository locks head and pages in one query; the separate pageIdsOf query then
        // confirms no page joined or left in between, or StaleDraftException is thrown. Pages are
        // the locked rows whose continuationOf is the id.
        List<AiInvoiceScan> rows = scanRepository.lockDocument(id);
        AiInvoiceScan head = rows == null ? null
                : rows.stream().filter(r -> id.equals(r.getId())).findFirst().orElse(null);
        if (head == null) {
            throw new NoSuchElementException("Разпознаването не е намерено: " + id);
        }
        List<AiInvoiceScan> pages = rows.stream().filter(r -> id.equals(r.getContinuationOf())).toList();
        // The locked pages must be exactly the document's current page ids.
        java.util.Set<UUID> held = new java.util.HashSet<>();
        pages.forEach(p -> held.add(p.getId()));
        List<UUID> now = scanRepository.pageIdsOf(id);
        if (!held.equals(new java.util.HashSet<>(now == null ? List.of() : now))) {
            throw new StaleDraftException("Страниците на документа се промениха в същия момент на друго място - "
                    + "нищо не е направено. Документът е показан наново, както е сега; опитай пак.");
        }
        return new DocumentRows(head, pages);
    }

    /** The pages of a document: the head plus its continuations. */
    int pageCount(AiInvoiceScan head) {
        // Example: a head with two continuation pages gives 3.
        return 1 + scanRepository.findByContinuationOfOrderByPageNoAsc(head.getId()).size();
    }

    AiDtos.ScanResponse toResponse(AiInvoiceScan scan) {
        return toResponse(scan, null, null);
    }

    private AiDtos.ScanResponse toResponse(AiInvoiceScan scan,
                                           java.util.Map<UUID, List<AiInvoiceScan>> pagesByHead,
                                           java.util.Map<UUID, AiPageLink> suggestionByPage) {
        // Builds the client view. With the maps prefetched by toResponses no extra query runs per
        // row; without them pages and the suggestion are queried here.
        AiDtos.InvoiceDraft draft = draftOf(scan);
        AiDtos.ScanResponse response = new AiDtos.ScanResponse(scan.getId(), scan.getScannedAt(),
                scan.getScannedBy(), scan.getSource(), scan.getStatus(), scan.getProvider(), scan.getModel(),
                scan.getInputTokens(), scan.getOutputTokens(), scan.getCacheReadTokens(),
                draft, scan.getError(), enteredAs(scan),
                scan.getApprovedBy(), scan.getApprovedAt(), scan.getNote(),
                scan.getEditedJson() != null, scan.getEditedBy(), scan.getEditedAt(),
                scan.getDocumentFile(), null, scan.getBatchId(), scan.getBatchIndex(),
                scan.getOriginalName(), scan.getContinuationOf(), scan.getPageNo(), List.of(), null);
        // Only a head lists its pages: itself as page 1, then its continuations by page number.
        List<AiDtos.PageRef> pages = List.of();
        if (scan.getContinuationOf() == null) {
            List<AiInvoiceScan> joined = pagesByHead != null
                    ? pagesByHead.getOrDefault(scan.getId(), List.of())
                    : scanRepository.findByContinuationOfOrderByPageNoAsc(scan.getId());
            if (joined != null && !joined.isEmpty()) {
                List<AiDtos.PageRef> refs = new java.util.ArrayList<>();
                // Page 1 is the head; a page without a number takes the next position, so numbers
                // 2 and null give 2 and 3.
                refs.add(new AiDtos.PageRef(scan.getId(), 1, scan.getOriginalName(), scan.getImage() != null));
                joined.stream()
                        .sorted(java.util.Comparator.comparingInt(p -> p.getPageNo() == null
                                ? Integer.MAX_VALUE : p.getPageNo()))
                        .forEach(p -> refs.add(new AiDtos.PageRef(p.getId(),
                                p.getPageNo() == null ? refs.size() + 1 : p.getPageNo(),
                                p.getOriginalName(), p.getImage() != null)));
                pages = refs;
            }
        }
        AiDtos.PageSuggestion suggestion = null;
        // A page suggestion is shown only for a recognized or failed, finished, single-page head;
        // a prefetched map is used when given, otherwise the open suggestion is looked up.
        boolean waiting = scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                || scan.getStatus() == AiInvoiceScan.Status.FAILED;
        // A page suggestion is looked up only while page links exist and for an open, single-page
        // head.
        if (pageLinks != null && waiting && !unfinished(scan)
                && scan.getContinuationOf() == null && pages.isEmpty()) {
            AiPageLink link = suggestionByPage != null
                    ? suggestionByPage.get(scan.getId())
                    : pageLinks.findByPageScanIdOrderByCreatedAtDesc(scan.getId()).stream()
                    .filter(l -> l.getStatus() == AiPageLink.Status.SUGGESTED)
                    .filter(l -> headOpen(l.getHeadScanId()))
                    .findFirst().orElse(null);
            suggestion = AiPagesService.suggestion(link, objectMapper);
        }
        // The unfinished state here never asks the warehouse; get() replaces it with one that
        // does.
        return response.withPages(pages, suggestion)
                .withUnfinished(unfinishedState(scan, false, joinedOf(scan, pagesByHead)))
                .withFiled(filingOf(scan));
    }

    private List<AiInvoiceScan> joinedOf(AiInvoiceScan scan, java.util.Map<UUID, List<AiInvoiceScan>> pagesByHead) {
        // Own pages matter only for an unfinished head; otherwise, or when the prefetched map has
        // no entry, the list is empty.
        if (scan.getContinuationOf() != null || !unfinished(scan)) {
            return List.of();
        }
        List<AiInvoiceScan> joined = pagesByHead != null
                ? pagesByHead.get(scan.getId())
                : scanRepository.findByContinuationOfOrderByPageNoAsc(scan.getId());
        return joined == null ? List.of() : joined;
    }

    /**
     * The state of an unfinished approval, read off the record and the invoice.
     *
     * <p>When the warehouse cannot be asked, {@code booked} stays as known from the
     * invoice lines (possibly null), never false.
     */
    private AiDtos.UnfinishedApproval unfinishedState(AiInvoiceScan scan, boolean askWarehouse,
            List<AiInvoiceScan> joined) {
        if (!unfinished(scan)) {
            return null;
        }
        PurchaseInvoice invoice = purchaseInvoiceRepository.findById(scan.getPurchaseInvoiceId()).orElse(null);
        boolean resolved = invoice != null && invoice.getStatus() == PurchaseInvoiceStatus.RESOLVED;
        Boolean booked = null;
        PurchaseInvoiceService.DeliveryLots lots = null;
        if (invoice != null) {
            // A line with an inventory batch id proves booking without asking the warehouse.
            if (resolved || invoice.getLines().stream().anyMatch(l -> l.getInventoryBatchId() != null)) {
                booked = Boolean.TRUE;
            }
            if (askWarehouse && !resolved) {
                try {
                    lots = purchaseInvoiceService.lotsOf(invoice);
                    // Once true, booked stays true; the warehouse can only add evidence.
                    booked = Boolean.TRUE.equals(booked) || lots.any();
                } catch (RuntimeException unanswered) {
                    lots = null; // "не знам" - не се тълкува като "не е оприходено"
                }
            }
        }
        Instant settlesAt = holdOf(scan);
        UUID failedId = scan.getApprovalFailedLineId();
        PurchaseInvoiceLine failed = invoice == null || failedId == null ? null
                : invoice.getLines().stream().filter(l -> failedId.equals(l.getId())).findFirst().orElse(null);
        // The failed line can be left out only when the warehouse answered that it is not booked,
        // nothing holds the invoice, it is not resolved and other lines remain.
        boolean leaveOut = failed != null && lots != null && !lots.booked(failed)
                && settlesAt == null && !resolved && invoice.getLines().size() > 1;
        // The document's own unfinished pages are reported along with it.
        List<UUID> ownPages = new java.util.ArrayList<>();
        // Page numbers may be null and are shown as "?" in the sentence.
        List<Integer> ownPageNos = new java.util.ArrayList<>();
        for (AiInvoiceScan page : joined == null ? List.<AiInvoiceScan>of() : joined) {
            if (unfinished(page)) {
                ownPages.add(page.getId());
                ownPageNos.add(page.getPageNo());
            }
        }
        // The flag after resolved is true only when nothing is known to be booked, the delivery is
        // not resolved and no hold is active.
        return new AiDtos.UnfinishedApproval(scan.getPurchaseInvoiceId(), scan.getApprovalStartedAt(),
                scan.getApprovalStartedBy(), scan.getApprovalFailedAt(), scan.getApprovalFailure(),
                booked, resolved, !resolved && !Boolean.TRUE.equals(booked) && settlesAt == null,
                invoice == null ? null : invoice.getInvoiceNumber(),
                invoice == null ? 0 : invoice.getLines().size(),
                invoice == null ? null : invoice.getAmount(),
                unfinishedSentence(scan, invoice, booked, resolved, settlesAt, failed, leaveOut, ownPageNos),
                settlesAt, failed == null ? null : failed.getId(),
                failed == null ? null : failed.getArticleName(), leaveOut, ownPages);
    }

    /**
     * Builds the Bulgarian explanation for a document whose approval started but did not finish:
     * when and by whom, why it stopped, and what "approve again" and "reject" can still do.
     */
    static String unfinishedSentence(AiInvoiceScan scan, PurchaseInvoice invoice, Boolean booked,
                                     boolean resolved, Instant settlesAt, PurchaseInvoiceLine failed,
                                     boolean leaveOut, List<Integer> ownPageNos) {
        // Built from parts: when and by whom, the recorded failure with trailing dots and spaces
        // stripped, then one branch by delivery state (missing, resolved, partly booked, nothing
        // booked, unknown), then the failing line, the hold time, pages with their own approval,
        // and a closing restriction.
        StringBuilder s = new StringBuilder("Одобряването на този документ започна");
        if (scan.getApprovalStartedAt() != null) {
            s.append(" на ").append(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                    .format(scan.getApprovalStartedAt().atZone(STORE_ZONE)));
        }
        if (scan.getApprovalStartedBy() != null && !scan.getApprovalStartedBy().isBlank()) {
            s.append(" (").append(scan.getApprovalStartedBy().trim()).append(")");
        }
        String failure = scan.getApprovalFailure() == null ? ""
                : scan.getApprovalFailure().trim().replaceAll("[.\\s]+$", "");
        // No failure recorded but bookingSince still set means neither finishApproval nor
        // noteFailure cleared it, so the sentence says the program stopped during booking.
        if (failure.isEmpty() && scan.getApprovalBookingSince() != null) {
            failure = "програмата спря, докато стоката се заприхождаваше";
        }
        s.append(", но не завърши").append(failure.isEmpty() ? "" : ": " + failure).append(". ");

        if (invoice == null) {
            s.append("Доставката, която то записа, вече я няма - „Откажи“ освобождава документа, за да се одобри наново.");
        } else {
            String number = invoice.getInvoiceNumber() == null || invoice.getInvoiceNumber().isBlank()
                    ? "" : " № " + invoice.getInvoiceNumber().trim();
            s.append("Доставката").append(number)
                    .append(" е записана в Операции → Доставки и чака.");
            if (resolved) {
                s.append(" Междувременно е заприходена оттам - „Одобри отново“ само отбелязва документа като въведен; отказ не е възможен.");
            } else if (Boolean.TRUE.equals(booked)) {
                s.append(" Част от стоката ѝ вече е заприходена в склада - документът може само да се довърши („Одобри отново“), точно както е записан: нищо няма да се заприходи втори път. Отказ не е възможен.");
            } else if (Boolean.FALSE.equals(booked)) {
                s.append(" Нищо от стоката не е заприходено. „Одобри отново“ я довършва точно както е записана; „Откажи“ отменя недовършената доставка (изведена сума за нея отново чака документа си) и документът се връща за поправка.");
            } else {
                s.append(" „Одобри отново“ я довършва точно както е записана - нищо не се заприхожда втори път; „Откажи“ я отменя само ако нищо от стоката не е заприходено (складът се пита).");
            }
            if (failed != null && !resolved) {
                s.append(" Спира на ред „").append(failed.getArticleName() == null ? "артикул"
                                : failed.getArticleName().trim())
                        .append("“ - докато складът не го приема, „Одобри отново“ пак ще спре на него. Изход: ")
                        .append(leaveOut ? "„Одобри без този ред“ (махнат от доставката, останалото довършено) или " : "")
                        .append("поправи или махни реда в Операции → Доставки (доставка")
                        .append(number).append(" - там могат да се поправят или махат само редовете, от които нищо не е заприходено), после ")
                        .append("„Одобри отново“.");
            }
            if (!resolved && !Boolean.TRUE.equals(booked) && settlesAt != null) {
                s.append(" Складът може още да довършва заприхождаване, което одобряването беше започнало (връзката с него прекъсна или програмата спря) - до ")
                        .append(DateTimeFormatter.ofPattern("HH:mm:ss").format(settlesAt.atZone(STORE_ZONE)))
                        .append(" „Откажи“ и промени по доставката не са възможни; „Одобри отново“ е възможно и сега.");
            }
        }
        if (ownPageNos != null && !ownPageNos.isEmpty()) {
            s.append(" Страница ")
                    .append(ownPageNos.stream().map(n -> n == null ? "?" : String.valueOf(n))
                            .collect(Collectors.joining(", ")))
                    .append(" има свое недовършено одобряване - раздели я (✂): тя става отделен документ със свои „Одобри отново“ и „Откажи“; този документ се довършва след това.");
        }
        s.append(" Докато одобряването не завърши, документът не се свързва с други страници, не се разделя, не се чете наново и стоките му не се променят.");
        return s.toString();
    }

    /** The purchase invoice an approved scan was entered as, otherwise null. */
    static UUID enteredAs(AiInvoiceScan scan) {
        // Only an approved scan reports its delivery here; an unfinished one's delivery shows in
        // the unfinished state instead.
        return scan.getStatus() == AiInvoiceScan.Status.APPROVED ? scan.getPurchaseInvoiceId() : null;
    }

    /**
     * Maps scans to responses, loading the continuation pages of the listed scans and their pending
     * page-link suggestions in batches rather than per row.
     */
    private List<AiDtos.ScanResponse> toResponses(List<AiInvoiceScan> scans) {
        // Two batched queries replace per-row lookups: the continuation pages of all listed scans,
        // and all suggested links, with head openness cached per head id.
        if (scans.isEmpty()) return new ArrayList<>();
        List<java.util.UUID> ids = scans.stream().map(AiInvoiceScan::getId).toList();
        Map<java.util.UUID, List<AiInvoiceScan>> pagesByHead = new HashMap<>();
        for (AiInvoiceScan page : scanRepository.findByContinuationOfIn(ids)) {
            pagesByHead.computeIfAbsent(page.getContinuationOf(), k -> new ArrayList<>()).add(page);
        }
        Map<java.util.UUID, AiPageLink> suggestions = new HashMap<>();
        if (pageLinks != null) {
            Map<java.util.UUID, Boolean> open = new HashMap<>();
            for (AiPageLink link : pageLinks.findByPageScanIdInAndStatus(ids, AiPageLink.Status.SUGGESTED)) {
                // Only suggestions pointing at a head that is still open are shown.
                if (!open.computeIfAbsent(link.getHeadScanId(), this::headOpen)) continue;
                // Per page, the newest suggestion wins.
                suggestions.merge(link.getPageScanId(), link,
                        (a, b) -> a.getCreatedAt() != null && b.getCreatedAt() != null
                                && b.getCreatedAt().isAfter(a.getCreatedAt()) ? b : a);
            }
        }
        List<AiDtos.ScanResponse> out = new ArrayList<>();
        for (AiInvoiceScan scan : scans) {
            out.add(toResponse(scan, pagesByHead, suggestions));
        }
        return out;
    }

    private boolean headOpen(java.util.UUID headId) {
        // A missing head counts as closed.
        return headId != null && scanRepository.findById(headId).map(AiPagesService::open).orElse(false);
    }

    /** Measures the page layout of a picture as JSON; any failure answers null. */
    private static String lookOf(byte[] picture) {
        // The page look is optional data, so a failure while measuring it gives null instead of
        // stopping the scan.
        try {
            PageLook look = PageLook.measure(picture);
            return look == null ? null : look.toJson();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The edited draft if it reads, else the recognized result; null when neither reads. */
    AiDtos.InvoiceDraft draftOf(AiInvoiceScan scan) {
        // Example: an edited draft that no longer parses falls back to the recognized one.
        for (String json : new String[]{scan.getEditedJson(), scan.getResultJson()}) {
            if (json == null) continue;
            try {
                return objectMapper.readValue(json, AiDtos.InvoiceDraft.class);
            } catch (IOException ignored) {
                // try the other one, then give up quietly
            }
        }
        return null;
    }

    /**
     * Saves the edited draft and/or the document file name of a recognized scan. The scan is locked
     * for the write.
     */
    @Transactional
    public AiDtos.ScanResponse saveDraft(UUID id, AiDtos.InvoiceDraft draft, String documentFile, String editedBy) {
        return saveDraft(id, draft, documentFile, null, editedBy);
    }

    /** {@code pages} is passed on to the stale-copy check. */
    @Transactional
    public AiDtos.ScanResponse saveDraft(UUID id, AiDtos.InvoiceDraft draft, String documentFile, Integer pages,
                                         String editedBy) {
        // Locks the row; drafts are saved only for RECOGNIZED scans. The kept visual verdict is
        // merged into the incoming draft by keepVisualVerdict before it is written.
        AiInvoiceScan scan = lockScan(id);
        refuseFiled(scan, "няма чернова, която да се променя");
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new IllegalStateException("Това разпознаване вече е приключено - не може да се променя.");
        }
        if (draft != null) {
            refuseStaleCopy(scan, draft, pages);
            refuseOtherGoods(scan, draft);
            // The stored visual verdict is carried over into the saved draft.
            try {
                scan.setEditedJson(objectMapper.writeValueAsString(keepVisualVerdict(draftOf(scan), draft)));
            } catch (IOException e) {
                throw new IllegalStateException("Черновата не можа да се запише: " + e.getMessage(), e);
            }
            scan.setEditedBy(editedBy);
            scan.setEditedAt(Instant.now());
        }
        // A blank document file leaves the stored one in place.
        if (documentFile != null && !documentFile.isBlank()) {
            scan.setDocumentFile(documentFile.trim());
        }
        return toResponse(scanRepository.save(scan));
    }

    /**
     * Refuses a correction made on an outdated copy of the document: the scan is already a page of
     * another document, or the document's page count has changed since the client loaded it.
     */
    private void refuseStaleCopy(AiInvoiceScan scan, AiDtos.InvoiceDraft incoming,
                                 Integer pages) {
        // Example: the client sends 2 pages while the document now has 3, which is refused;
        // without a count, a multi-page document refuses only when the incoming draft lacks every
        // line of some page after the first.
        if (scan.getContinuationOf() != null) {
            throw new StaleDraftException("Тази снимка вече е страница "
                    + (scan.getPageNo() == null ? "" : scan.getPageNo() + " ")
                    + "на друг документ - поправките се правят в целия документ, който се отваря наново.");
        }
        int now = pageCount(scan);
        boolean stale = pages != null ? pages != now
                // no page count sent - compare the kept draft with the incoming one
                : now > 1 && dropsAPage(draftOf(scan), incoming);

        if (stale) {
            throw new StaleDraftException("Документът междувременно се промени - вече е от "
                    + now + (now == 1 ? " страница" : " страници") + ". Показан е наново, както е сега; "
                    + "последната поправка не е записана - направи я отново.");
        }
    }

    /**
     * For an unfinished invoice, refuses a correction that changes its supplier or its goods.
     */
    private void refuseOtherGoods(AiInvoiceScan scan, AiDtos.InvoiceDraft incoming) {
        // Only during an unfinished approval; a missing delivery imposes nothing, and a null
        // supplier in the draft is not a change.
        if (!unfinished(scan)) {
            return;
        }
        PurchaseInvoice invoice = purchaseInvoiceRepository.findById(scan.getPurchaseInvoiceId())
                .orElse(null);
        if (invoice == null) {
            return;
        }
        boolean otherFirm = incoming.supplierId() != null && !incoming.supplierId().equals(invoice.getSupplierId());
        if (otherFirm || !sameGoods(invoice, incoming)) {
            throw stillUnfinished((otherFirm ? "доставчикът му" : "стоките му")
                    + " не могат да се променят (поправката не е записана; документът е показан наново, както е)");
        }
    }

    /**
     * Whether the draft's lines are the same goods as the invoice's lines - the same number of
     * lines, each matching a distinct invoice line by article, quantity and price excl. VAT.
     */
    private static boolean sameGoods(PurchaseInvoice invoice, AiDtos.InvoiceDraft draft) {
        // Example: invoice lines A 2×1.00 and B 1×5.00 match draft lines in any order; an extra,
        // missing or incomplete draft line fails. A draft line without a batch is compared with
        // the automatic "Ф-" batch of the invoice's number.
        List<AiDtos.DraftLine> lines = draft.lines() == null ? List.of() : draft.lines();
        List<PurchaseInvoiceLine> left = new ArrayList<>(invoice.getLines());
        if (lines.size() != left.size()) {
            return false;
        }
        for (AiDtos.DraftLine line : lines) {
            if (line.articleId() == null || line.quantity() == null || line.unitPriceExclVat() == null) {
                return false; // an incomplete line cannot be matched
            }
            String batch = line.batchNumber() != null && !line.batchNumber().isBlank()
                    ? line.batchNumber() : "Ф-" + (invoice.getInvoiceNumber() == null ? "" : invoice.getInvoiceNumber().trim());
            AddInvoiceLineRequest asked = new AddInvoiceLineRequest(
                    line.articleId(), batch, line.quantity(),
                    line.unitPriceExclVat().setScale(2, RoundingMode.HALF_UP),
                    null, true, line.expiryDate(), null, null, null);
            PurchaseInvoiceLine same = left.stream()
                    .filter(l -> PurchaseInvoiceService.sameGoods(l, asked))
                    .findFirst().orElse(null);
            if (same == null) {
                return false;
            }
            left.remove(same);
        }
        return true;
    }

    // ─── Visual check verdicts ───────────────────────

    /** Whether the warning is a line of a visual check verdict. */
    static boolean isVisualVerdict(String warning) {
        return warning != null && (warning.startsWith("Визуална проверка")
                || warning.startsWith("Визуалната проверка"));
    }

    /**
     * Keeps the visual check verdict of the kept draft over a re-read one, unless the incoming draft
     * carries the same verdict or a later one. The kept verdict lines go first, followed by the
     * incoming draft's other warnings, and the fields the check filled in are carried over where the
     * incoming draft left them empty.
     */
    static AiDtos.InvoiceDraft keepVisualVerdict(AiDtos.InvoiceDraft kept, AiDtos.InvoiceDraft incoming) {
        // The kept verdict is dropped only when the kept draft has none, no incoming draft exists,
        // or the incoming one already carries it or a later one.
        List<String> verdicts = verdictOf(kept);
        if (verdicts.isEmpty() || incoming == null) {
            return incoming;
        }
        List<String> came = incoming.warnings() == null ? List.of() : incoming.warnings();
        List<String> itsVerdicts = verdictOf(incoming);

        // The same verdict lines on both sides mean the incoming draft already carries it.
        if (itsVerdicts.equals(verdicts)) {
            return incoming;
        }
        // a verdict stamped later than the kept one wins
        LocalDateTime keptAt = checkedAt(verdicts);
        LocalDateTime itsAt = checkedAt(itsVerdicts);
        // Example: kept verdict stamped 10:00 and incoming 10:05, so incoming wins; when either
        // lacks a stamp the kept verdict is put back.
        if (keptAt != null && itsAt != null && itsAt.isAfter(keptAt)) {
            return incoming;
        }

        List<String> warnings = new ArrayList<>(verdicts);
        came.stream().filter(w -> !isVisualVerdict(w)).forEach(warnings::add);
        // A verdict without a filled line: an unstamped one is taken to have filled every field, a
        // stamped one none.
        Set<Filled> filled = filledBy(verdicts);
        if (filled == null) {
            // no list of filled fields: an unstamped verdict is taken to have filled them all
            filled = keptAt == null ? EnumSet.allOf(Filled.class) : EnumSet.noneOf(Filled.class);
        }
        return withFills(incoming, kept, filled).withWarnings(warnings);
    }

    static List<String> verdictOf(AiDtos.InvoiceDraft draft) {
        return draft != null && draft.warnings() != null
                ? draft.warnings().stream().filter(AiInvoiceService::isVisualVerdict).toList() : List.of();
    }

    /**
     * The stamp format written by verdictStamp and parsed back by checkedAt; VERDICT_STAMP finds
     * it anywhere in a line.
     */
    static final DateTimeFormatter VERDICT_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final Pattern VERDICT_STAMP = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}");

    static String verdictStamp(Instant at) {
        return VERDICT_TIME.format(at.atZone(STORE_ZONE));
    }

    /** The time stamped in the first verdict line other than the filled-fields line, or null. */
    static LocalDateTime checkedAt(List<String> verdict) {
        // Only the first verdict line other than the filled line is examined; if it has no stamp
        // the result is null even when later lines have one.
        for (String line : verdict) {
            if (line.startsWith("Визуална проверка - попълнено от прочетеното на целия документ: ")) {
                continue;
            }
            Matcher m = VERDICT_STAMP.matcher(line);
            if (m.find()) {
                try {
                    return LocalDateTime.parse(m.group(), VERDICT_TIME);
                } catch (DateTimeParseException e) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /** The document fields a visual check can fill in, with the words naming them in the verdict. */
    enum Filled {
        /**
         * Declaration order fixes the order in filledLine, since sorted() uses enum order; the
         * words must stay exactly as filledBy compares them.
         */
        SUPPLIER("доставчик"),
        EIK("ЕИК"),
        VAT_NUMBER("ДДС номер"),
        NUMBER("номер"),
        INVOICE_DATE("дата"),
        DELIVERY_DATE("дата на доставка"),
        CURRENCY("валута"),
        TOTAL_EXCL_VAT("сума без ДДС"),
        TOTAL_VAT("ДДС"),
        TOTAL_INCL_VAT("сума с ДДС");

        final String words;

        Filled(String words) {
            this.words = words;
        }
    }

    /**
     * Example: {TOTAL_VAT, EIK} gives the fixed prefix plus "ЕИК, ДДС."; filledBy reads the same
     * line back.
     */
    static String filledLine(Collection<Filled> filled) {
        if (filled == null || filled.isEmpty()) {
            return null;
        }
        return "Визуална проверка - попълнено от прочетеното на целия документ: "
                + filled.stream().sorted().map(f -> f.words).collect(Collectors.joining(", ")) + ".";
    }

    /** The fields listed in the verdict's filled-fields line, or null if there is no such line. */
    static Set<Filled> filledBy(List<String> verdict) {
        // Example: a list "ЕИК, дата" gives {EIK, INVOICE_DATE}; unknown words are ignored, and
        // "дата" differs from "дата на доставка" because whole trimmed words are compared.
        for (String line : verdict) {
            if (!line.startsWith("Визуална проверка - попълнено от прочетеното на целия документ: ")) {
                continue;
            }
            Set<Filled> out = EnumSet.noneOf(Filled.class);
            String list = line.substring("Визуална проверка - попълнено от прочетеното на целия документ: "
                    .length()).replaceAll("\\.$", "");
            for (String words : list.split(",")) {
                for (Filled f : Filled.values()) {
                    if (f.words.equals(words.trim())) {
                        out.add(f);
                    }
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Copies the listed fields from the kept draft where the given draft has them empty.
     */
    static AiDtos.InvoiceDraft withFills(AiDtos.InvoiceDraft d, AiDtos.InvoiceDraft kept, Set<Filled> fields) {
        // Strings are filled when blank, other fields when null. Example: fields {NUMBER},
        // incoming number blank and kept "45" give "45".
        if (fields.isEmpty() || kept == null) {
            return d;
        }
        return new AiDtos.InvoiceDraft(
                fields.contains(Filled.SUPPLIER) ? blankOr(d.supplierName(), kept.supplierName()) : d.supplierName(),
                fields.contains(Filled.EIK) ? blankOr(d.supplierEik(), kept.supplierEik()) : d.supplierEik(),
                fields.contains(Filled.VAT_NUMBER) ? blankOr(d.supplierVatNumber(), kept.supplierVatNumber()) : d.supplierVatNumber(),
                d.supplierId(), d.matchedSupplierName(), d.supplierMatch(), d.supplierCandidates(),
                fields.contains(Filled.NUMBER) ? blankOr(d.invoiceNumber(), kept.invoiceNumber()) : d.invoiceNumber(),
                fields.contains(Filled.INVOICE_DATE) && d.invoiceDate() == null ? kept.invoiceDate() : d.invoiceDate(),
                fields.contains(Filled.DELIVERY_DATE) && d.deliveryDate() == null ? kept.deliveryDate() : d.deliveryDate(),
                fields.contains(Filled.CURRENCY) ? blankOr(d.currency(), kept.currency()) : d.currency(),
                d.lines(),
                fields.contains(Filled.TOTAL_EXCL_VAT) && d.totalExclVat() == null ? kept.totalExclVat() : d.totalExclVat(),
                fields.contains(Filled.TOTAL_VAT) && d.totalVat() == null ? kept.totalVat() : d.totalVat(),
                fields.contains(Filled.TOTAL_INCL_VAT) && d.totalInclVat() == null ? kept.totalInclVat() : d.totalInclVat(),
                d.linesTotalInclVat(), d.confidence(), d.notes(),
                d.warnings(), d.pendingInvoiceId(), d.pendingInvoiceHint(),
                d.documentType(), d.supplierDetails(),
                d.pageNumber(), d.pageCount(), d.carriedOver(), d.documentEnds());
    }

    private static String blankOr(String mine, String kept) {
        return mine == null || mine.isBlank() ? kept : mine;
    }

    /**
     * The fresh warnings with the visual check verdict of the earlier draft in front of them,
     * replacing any verdict lines among the fresh ones.
     */
    static List<String> withVerdictsOf(AiDtos.InvoiceDraft before, List<String> fresh) {
        // Example: before has [V1] and fresh is [W, V2], giving [V1, W].
        List<String> verdicts = before == null || before.warnings() == null
                ? List.of() : before.warnings().stream()
                .filter(AiInvoiceService::isVisualVerdict).toList();
        if (verdicts.isEmpty()) {
            return fresh;
        }
        List<String> out = new ArrayList<>(verdicts);
        for (String w : fresh == null ? List.<String>of() : fresh) {
            if (!isVisualVerdict(w)) {
                out.add(w);
            }
        }
        return out;
    }

    /** Whether the incoming draft has no lines from a page after the first that the kept draft has lines from. */
    private static boolean dropsAPage(AiDtos.InvoiceDraft kept, AiDtos.InvoiceDraft incoming) {
        // Example: kept lines on pages 2 and 3, incoming lines only on page 2, gives true; lines
        // without a page or on page 1 never count.
        Set<Integer> keptPages = new HashSet<>();
        for (AiDtos.DraftLine l : kept != null && kept.lines() != null ? kept.lines() : List.<AiDtos.DraftLine>of()) {
            if (l.page() != null && l.page() > 1) {
                keptPages.add(l.page());
            }
        }
        for (AiDtos.DraftLine l : incoming.lines() == null ? List.<AiDtos.DraftLine>of() : incoming.lines()) {
            keptPages.remove(l.page());
        }
        return !keptPages.isEmpty();
    }

    /**
     * The draft as actually booked: the completed invoice's lines, each taking its page and line
     * number from a matching requested line (same article and quantity, else same article).
     */
    private AiDtos.InvoiceDraft approvedDraft(AiDtos.InvoiceDraft before,
                                              AiDtos.ApproveRequest request,
                                              PurchaseInvoiceResponse completed,
                                              List<String> said) {
        // Pairs each booked line with a requested line: first the same article and equal quantity,
        // else the same article; paired lines are removed, so each request line is used once.
        List<AiDtos.DraftLine> lines = new ArrayList<>();
        List<AiDtos.ApproveLine> asked = new ArrayList<>(request.lines() == null ? List.of() : request.lines());
        int i = 0;
        for (PurchaseInvoiceLineResponse l : completed.lines()) {
            AiDtos.ApproveLine from =
                    asked.stream().filter(a -> Objects.equals(a.articleId(), l.articleId())
                            && a.quantity() != null && l.quantity() != null
                            && a.quantity().compareTo(l.quantity()) == 0)
                            .findFirst()
                            .orElseGet(() -> asked.stream()
                                    .filter(a -> Objects.equals(a.articleId(), l.articleId()))
                                    .findFirst().orElse(null));
            if (from != null) {
                asked.remove(from);
            }
            lines.add(new AiDtos.DraftLine(i++, l.articleName(), null, l.quantity(), null,
                    l.unitPriceExclVat(), l.vatPercent(), l.lineTotalInclVat(),
                    l.articleId(), l.articleName(), AiDtos.MatchLevel.EXACT, null,
                    l.vatPercent(), List.of(), List.of(), null, null, null,
                    from == null ? null : from.page(), from == null ? null : from.lineNo()));
        }
        // Supplier, number, dates and amount come from the completed delivery, the printed fields
        // from the earlier draft, and the warnings are exactly the notices.
        return new AiDtos.InvoiceDraft(
                before.supplierName(), before.supplierEik(), before.supplierVatNumber(),
                completed.supplierId(), completed.supplierName(), AiDtos.MatchLevel.EXACT, List.of(),
                completed.invoiceNumber(), completed.invoiceDate(), completed.deliveryDate(),
                before.currency(), lines,
                before.totalExclVat(), before.totalVat(), before.totalInclVat(),
                completed.amount(), before.confidence(), before.notes(),
                said == null ? List.of() : List.copyOf(said));
    }

    /** Sum of the invoice's lines with VAT, each line rounded to cents. */
    private static BigDecimal sumLinesInclVat(PurchaseInvoice invoice) {
        // Example: 3 × 2.00 at 9 % gives 6.54. Every line needs a VAT percent, price and quantity.
        BigDecimal sum = BigDecimal.ZERO;
        for (PurchaseInvoiceLine l : invoice.getLines()) {
            BigDecimal multiplier = BigDecimal.ONE
                    .add(l.getVatPercent().divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP));
            sum = sum.add(l.getUnitPriceExclVat().multiply(l.getQuantity()).multiply(multiplier)
                    .setScale(2, RoundingMode.HALF_UP));
        }
        return sum;
    }

    private static Instant monthStart() {
        // Midnight on the first day of the current month in the store zone, the start of the
        // limit's counting period.
        return YearMonth.from(LocalDate.now(STORE_ZONE)).atDay(1).atStartOfDay(STORE_ZONE).toInstant();
    }

    static String sha256(byte[] bytes) {
        // Every Java platform must support SHA-256, so the catch is not expected to run.
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // number parsing - tolerant of BG/EN decimal format, currency and spaces

    static BigDecimal money(String text) {
        // Example: "12,50 лв." becomes 12.50.
        BigDecimal parsed = number(text);
        return parsed == null ? null : parsed.setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal money3(String text) {
        BigDecimal parsed = number(text);
        return parsed == null ? null : parsed.setScale(3, RoundingMode.HALF_UP);
    }

    /**
     * Examples: "1.234,56" gives 1234.56; "1,234.56" gives 1234.56; "1234,567" reads the comma as
     * thousands and gives 1234567; "12,345" has only two characters before the comma and gives
     * 12.345.
     */
    static BigDecimal number(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim().replace("€", "").replace("лв", "")
                .replaceAll("[^0-9,.\\-]", "");
        s = s.replaceAll("[.,]+$", ""); // the dot of a trailing "лв." or "€." ends no number
        if (s.isEmpty() || s.equals("-")) {
            return null;
        }
        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            if (comma > dot) {
                s = s.replace(".", "").replace(',', '.');
            } else {
                s = s.replace(",", "");
            }
        } else if (comma >= 0) {
            // a single comma is a thousands separator only when exactly three digits follow it
            // and more than three characters precede it; otherwise it is the decimal separator
            String after = s.substring(comma + 1);
            boolean thousands = after.length() == 3
                    && s.indexOf(',') == comma && comma > 0
                    && s.length() - 1 - comma == 3
                    && s.chars().filter(c -> c == ',').count() == 1
                    && s.substring(0, comma).length() > 3;
            s = thousands ? s.replace(",", "") : s.replace(',', '.');
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A two-digit year gets 2000 added; an impossible day or month gives null; find() ignores text
     * around the date, which is read as day, month, year.
     */
    static LocalDate date(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String s = text.trim();
        try {
            return LocalDate.parse(s); // ISO yyyy-MM-dd
        } catch (DateTimeParseException ignored) {
            // fall back to day.month.year or day/month/year
        }
        Matcher m = Pattern.compile("(\\d{1,2})[./](\\d{1,2})[./](\\d{2,4})").matcher(s);
        if (m.find()) {
            int year = Integer.parseInt(m.group(3));
            if (year < 100) year += 2000;
            try {
                return LocalDate.of(year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
            } catch (DateTimeException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * For each approved article, the first draft line matched to that article gives the document
     * name remembered for it under this supplier and its name; failures are ignored.
     */
    private void rememberSupplierNames(AiInvoiceScan scan,
                                       AiDtos.ApproveRequest request,
                                       String supplierName,
                                       String approvedBy) {
        // Това, с което доставчикът ни описва
        // артикула във фактурата, се запомня към крайния ни избор (SKU).
        AiDtos.InvoiceDraft draft = draftOf(scan);
        if (draft == null || draft.lines() == null) return;

        for (AiDtos.ApproveLine line : request.lines()) {
            if (line.articleId() == null) continue;
            draft.lines().stream()
                    .filter(d -> d.articleId() != null
                            && d.articleId().equals(line.articleId()))
                    .map(AiDtos.DraftLine::name)
                    .filter(n -> n != null && !n.isBlank())
                    .findFirst()
                    .ifPresent(documentName -> {
                        try {
                            productServiceClient.rememberName(line.articleId(),
                                    new ProductServiceClient.RememberNameRequest(
                                            documentName, request.supplierId(), blankToNull(supplierName)));
                        } catch (RuntimeException ignored) {
                            // best-effort
                        }
                    });
        }
    }

    /**
     * Reads resultJson, the draft as recognized, not the edited one, so the comparison is against
     * what the model matched.
     */
    private void rememberSupplierSpelling(AiInvoiceScan scan, AiDtos.ApproveRequest request, String approvedBy) {
        // Запомня името на доставчика от фактурата само ако съвпадението не е било
        // EXACT или човекът е избрал друг доставчик.
        try {
            if (request.supplierId() == null || scan.getResultJson() == null) return;
            AiDtos.InvoiceDraft read = objectMapper.readValue(scan.getResultJson(), AiDtos.InvoiceDraft.class);
            if (blank(read.supplierName())) return;

            boolean personDecided = read.supplierMatch() != AiDtos.MatchLevel.EXACT
                    || !request.supplierId().equals(read.supplierId());

            if (!personDecided) return; // автоматично съвпадение => нищо ново за запомняне

            partnerServiceClient.rememberDocumentName(
                    request.supplierId(),
                    new PartnerServiceClient.RememberDocumentNameRequest(
                            read.supplierName().trim(), approvedBy));
        } catch (IOException | RuntimeException ignored) {
            // best-effort
        }
    }

    private static String clip(String s, int max) {
        // Cuts to at most max characters; for example a 1200-character error is kept as its first
        // 1000.
        if (s == null) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }

}
