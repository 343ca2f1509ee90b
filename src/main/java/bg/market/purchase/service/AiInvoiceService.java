package bg.market.purchase.service;

import bg.market.ai.AiException;
import bg.market.ai.InvoiceRecognizer;
import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiBarcodeSearchRepository;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.AiPageLinkRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class AiInvoiceService {

    /** A picture ready to be stored or read, with its media type. */
    record Prepared(byte[] bytes, String mediaType) {}

    private static final Logger log = LoggerFactory.getLogger(AiInvoiceService.class);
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

    private static final List<AiInvoiceScan.Status> WAITING =
            List.of(AiInvoiceScan.Status.RECOGNIZED, AiInvoiceScan.Status.FAILED);

    private static final List<AiInvoiceScan.Status> KEPT =
            List.of(AiInvoiceScan.Status.RECOGNIZED, AiInvoiceScan.Status.APPROVED,
                    AiInvoiceScan.Status.FAILED);

    private final AiInvoiceScanRepository scanRepository;
    private final InvoiceRecognizer recognizer;
    private final AiProperties properties;
    private final PartnerServiceClient partnerServiceClient;
    private final ProductServiceClient productServiceClient;
    private final PurchaseInvoiceService purchaseInvoiceService;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final ObjectMapper objectMapper;
    // optional: set only when such a bean exists
    private AiBarcodeSearchRepository searches;
    private AiPageLinkRepository pageLinks;
    // optional as well: without a transaction manager the work runs as-is
    private TransactionTemplate transactions;
    @PersistenceContext
    private EntityManager entityManager;

    static final String ENTERED_FROM_DELIVERIES = "Доставката беше заприходена от Операции → Доставки";
    static final String AGAIN = "„Одобри отново“ (на каса с по-стара версия - „Одобри“, без да променяш черновата)";
    static final String SECOND_STEP_CONFLICT = "Документът се променяше в същия момент и на друго място, "
            + "докато стоката му се заприхождаваше - одобряването спря по средата. Каквото от стоката "
            + "вече е заприходено, остава в склада и не се заприхождава втори път. Документът е показан "
            + "наново - довърши го с „Одобри отново“ (на каса с по-стара версия - „Одобри“, без да "
            + "променяш черновата).";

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

    @Autowired(required = false)
    public void setSearches(AiBarcodeSearchRepository searches) {
        this.searches = searches;
    }

    @Autowired(required = false)
    public void setPageLinks(AiPageLinkRepository pageLinks) {
        this.pageLinks = pageLinks;
    }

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
        return searches == null ? 0
                : searches.countBySearchedAtGreaterThanEqualAndErrorIsNull(monthStart());
    }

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
        return new AiDtos.AiStatus(properties.getMode().name().toLowerCase(), recognizer.configured(),
                recognizer.model(), thisMonth, properties.getMonthlyScanLimit(), message,
                pageCheckLimit(recognizer));
    }

    /** How many pages may be checked: 10 through the relay, none otherwise. */
    static int pageCheckLimit(InvoiceRecognizer recognizer) {
        return "RELAY".equals(recognizer.provider()) ? 10 : 0;
    }

    /** Reads one invoice picture. */
    @Transactional
    public AiDtos.ScanResponse scan(byte[] original, String mediaType,
                                    String scannedBy, AiInvoiceScan.Source source) {
        return scan(original, mediaType, scannedBy, source, null);
    }

    /** The same, with the pending invoice the reading is attached to. */
    @Transactional
    public AiDtos.ScanResponse scan(byte[] original, String mediaType,
                                    String scannedBy, AiInvoiceScan.Source source,
                                    UUID forPendingInvoiceId) {
        return scan(original, mediaType, scannedBy, source, forPendingInvoiceId, null);
    }

    /** The same, with the picture's place in a batch. */
    @Transactional
    public AiDtos.ScanResponse scan(byte[] original, String mediaType,
                                    String scannedBy, AiInvoiceScan.Source source,
                                    UUID forPendingInvoiceId, Batch batch) {
        if (original == null || original.length == 0) {
            throw new IllegalArgumentException("Няма снимка - избери или снимай фактурата.");
        }
        if (original.length > properties.getMaxImageBytes()) {
            throw new IllegalArgumentException("Снимката е над "
                    + properties.getMaxImageBytes() / (1024 * 1024)
                    + " MB - смали я или снимай отново.");
        }
        if (!recognizer.configured()) {
            throw new AiException(status().message(), false);
        }

        // prepare the picture before it is hashed and stored
        Prepared prepared = prepare(original, mediaType);
        String hash = sha256(prepared.bytes());

        Instant now = Instant.now();
        Instant since = now.minus(Duration.ofMinutes(Math.max(1, properties.getDedupeMinutes())));
        // the same picture read a short while ago: return that reading instead of reading
        // again, but only while its result can still be used
        Optional<AiInvoiceScan> earlier =
                scanRepository.findFirstByImageSha256AndScannedAtGreaterThanEqualAndStatusInOrderByScannedAtDesc(
                        hash, since, REUSABLE);
        if (earlier.isPresent()) {
            AiInvoiceScan same = earlier.get();
            // a continuation page: answer with the reading it continues
            if (same.getContinuationOf() != null) {
                same = scanRepository.findById(same.getContinuationOf()).orElse(same);
            }
            return toResponse(same).with(StartedDocuments.samePicture(same, draftOf(same)));
        }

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

        try {
            // the model reads a separate copy of the picture
            Prepared forModel = recognitionCopy(prepared.bytes(), prepared.mediaType());
            InvoiceRecognizer.Recognition recognition = recognizer.recognize(
                    forModel.bytes(), forModel.mediaType());
            AiDtos.InvoiceDraft draft = attachTo(
                    match(keepUpright(scan, recognition.invoice())), forPendingInvoiceId);
            // the stored picture changed while reading: refresh its look
            if (scan.getImage() != prepared.bytes()) {
                scan.setLookJson(lookOf(scan.getImage()));
            }
            draft = warnIfSmall(draft, prepared.bytes());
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
            return toResponse(scanRepository.save(scan)).with(started);
        } catch (AiException e) { // keep the scan with its error
            scan.setError(clip(e.getMessage(), 1000));
            scanRepository.save(scan);
            throw e;
        } catch (IOException e) { // the draft could not be written as JSON
            scan.setError(clip("Прочетеното не можа да се запише: " + e.getMessage(), 1000));
            scanRepository.save(scan);
            throw new AiException("Прочетеното не можа да се запише: " + e.getMessage(), true, e);
        }
    }

}
