package bg.market.purchase.service;

import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.BankPaymentAnswer;
import bg.market.purchase.domain.BankPaymentRequest;
import bg.market.purchase.domain.BankPaymentStatus;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.dto.BankPaymentDtos.BankPaymentResponse;
import bg.market.purchase.dto.BankPaymentDtos.HandoffResponse;
import bg.market.purchase.payment.EpcQr;
import bg.market.purchase.payment.Iban;
import bg.market.purchase.payment.PaymentInitiator;
import bg.market.purchase.payment.QrImage;
import bg.market.purchase.repository.BankPaymentAnswerRepository;
import bg.market.purchase.repository.BankPaymentRequestRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bank transfer cards for purchase invoices.
 *
 * <p>A card follows its invoice ({@link #sync}), collects answers
 * ({@link BankPaymentAnswer}: paid or declined) and hands the transfer out as
 * a QR code or bank link. The status a card shows is not the bare column but
 * what {@link #effective} makes of the column and the answers.
 */
@Service
public class BankPaymentService {

    private static final Logger log = LoggerFactory.getLogger(BankPaymentService.class);

    /** Payment method value for bank transfers. */
    static final String BANK = "BANK";

    /** Full names starting with this come from a phone; the rest is the device name. */
    static final String PHONE_PREFIX = "Телефон: ";

    private final BankPaymentRequestRepository requests;
    private final BankPaymentAnswerRepository answers;
    private final PartnerServiceClient partners;
    private final PaymentInitiator initiator;
    private final SalesServiceClient sales;
    /** Optional - needed to find a card's supplier and to reopen a card. */
    private PurchaseInvoiceRepository invoices;

    /**
     * The invoice repository is not a constructor argument; it arrives through setInvoices and may
     * stay null.
     */
    public BankPaymentService(BankPaymentRequestRepository requests,
                              BankPaymentAnswerRepository answers,
                              PartnerServiceClient partners,
                              PaymentInitiator initiator,
                              SalesServiceClient sales) {
        this.requests = requests;
        this.answers = answers;
        this.partners = partners;
        this.initiator = initiator;
        this.sales = sales;
    }

    /**
     * The status the card shows. Any PAID answer wins (the earliest one), then a
     * PAID column, then the latest DECLINED answer of the current generation,
     * then the stored column. Pure - takes the card and its answers, touches no clock.
     */
    static State effective(BankPaymentRequest r, List<BankPaymentAnswer> given) {
        List<BankPaymentAnswer> list = given == null ? List.of() : given;

        Optional<BankPaymentAnswer> paid = list.stream()
                .filter(a -> a.getAnswer() == BankPaymentAnswer.Kind.PAID)
                .min(Comparator.comparing(BankPaymentAnswer::getAnsweredAt,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        if (paid.isPresent()) {
            return new State(BankPaymentStatus.PAID,
                    paid.get().getAnsweredAt(), paid.get().getAnsweredBy(), paid.get().getDevice());
        }
        if (r.getStatus() == BankPaymentStatus.PAID) {
            return new State(BankPaymentStatus.PAID,
                    r.getPaidAt(), r.getPaidBy(), r.getPaidFromDevice());
        }

        // Declines from an earlier generation no longer count.
        Optional<BankPaymentAnswer> declined = list.stream()
                .filter(a -> a.getAnswer() == BankPaymentAnswer.Kind.DECLINED
                        && a.getGeneration() >= r.getGeneration())
                .max(Comparator.comparing(BankPaymentAnswer::getAnsweredAt,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
        if (declined.isPresent()) {
            return new State(BankPaymentStatus.DECLINED,
                    declined.get().getAnsweredAt(), declined.get().getAnsweredBy(), null);
        }
        if (r.getStatus() == BankPaymentStatus.DECLINED
                || r.getStatus() == BankPaymentStatus.CANCELLED) {
            // Reached for a DECLINED column with no current-generation decline answer, or for
            // CANCELLED; both read the cancelled-at and cancelled-by columns.
            return new State(r.getStatus(), r.getCancelledAt(), r.getCancelledBy(), null);
        }
        return new State(r.getStatus(), null, null, null);
    }

    /** Effective status and who answered, when and from which device. */
    record State(BankPaymentStatus status, Instant answeredAt, String answeredBy,
                 String paidFromDevice) {}

    private List<BankPaymentAnswer> answersOf(UUID requestId) {
        return answersOf(List.of(requestId)).getOrDefault(requestId, List.of());
    }

    private Map<UUID, List<BankPaymentAnswer>> answersOf(Collection<UUID> requestIds) {
        Map<UUID, List<BankPaymentAnswer>> out = new HashMap<>();
        // With no answer repository every card has no answers and effective falls back to the
        // column.
        if (answers == null || requestIds.isEmpty()) return out;
        for (BankPaymentAnswer a : answers.findByRequestIdIn(requestIds)) {
            out.computeIfAbsent(a.getRequestId(), k -> new ArrayList<>()).add(a);
        }
        return out;
    }

    // ── Synchronisation with the invoice ──────────────────────────────────

    /**
     * Reconcile the card with its invoice.
     *
     * @param methodChangedToBank the payment method was just changed to bank.
     * @param readIban the IBAN read for this invoice, or {@code null}.
     */
    @Transactional
    public Optional<BankPaymentRequest> sync(PurchaseInvoice invoice, String by,
                                             String readIban, boolean methodChangedToBank) {
        // The card shares its invoice's id (see the builder below), so the invoice id finds it
        // directly.
        Optional<BankPaymentRequest> found = invoice.getId() == null
                ? Optional.empty()
                : requests.findById(invoice.getId());

        // The amount is rounded to cents before any comparison, e.g. 10.005 becomes 10.01. A zero
        // or negative amount is not a transfer.
        BigDecimal amount = invoice.getAmount() == null ? null
                : invoice.getAmount().setScale(2, RoundingMode.HALF_UP);
        boolean byBank = "BANK".equalsIgnoreCase(invoice.getPaymentMethod())
                && amount != null && amount.signum() > 0;

        // state is null only when no card was found; the isPresent check below runs first.
        State state = found.map(r -> effective(r, answersOf(r.getId()))).orElse(null);

        if (!byBank) {
            // No longer a transfer: cancel a card that is still waiting.
            if (found.isPresent() && state.status().waiting()) {
                BankPaymentRequest r = found.get();
                r.setStatus(BankPaymentStatus.CANCELLED);
                r.setCancelledAt(Instant.now());
                r.setCancelledBy(by);
                return Optional.of(requests.save(r));
            }
            return found;
        }

        BankPaymentRequest r;
        if (found.isEmpty()) {
            // A card is only created when the method was changed to bank.
            if (!methodChangedToBank) {
                return Optional.empty();
            }
            r = BankPaymentRequest.builder()
                    .id(invoice.getId())
                    .invoiceId(invoice.getId())
                    .createdBy(by)
                    .build();
        } else {
            r = found.get();
            // The switch uses the effective status, not the column, so a card whose column reads
            // OPEN but that has a PAID answer is left alone.
            switch (state.status()) {
                case PAID:
                case DECLINED:
                    // A sent transfer is never unsent; what was declined
                    // stays declined. Change nothing.
                    return Optional.of(r);
                case CANCELLED:
                    // Changed back to bank: start over with a fresh card.
                    if (!methodChangedToBank) return Optional.of(r);
                    startOver(r);
                    // Passing true forces a version bump, so a card shown before the cancellation
                    // is refused as stale.
                    fill(r, invoice, amount, supplierIban(invoice.getSupplierId()), true);
                    return Optional.of(requests.save(r));
                default:
                    break;
            }
        }
        // A blank read keeps the IBAN read earlier. The CANCELLED path above returns before this
        // and never stores a read.
        if (readIban != null && !readIban.isBlank()) {
            r.setReadIban(Iban.normalise(readIban));
        }
        fill(r, invoice, amount, supplierIban(invoice.getSupplierId()), false);
        return Optional.of(requests.save(r));
    }

    /** Start a new generation: clear the cancellation and open the card again. */
    private static void startOver(BankPaymentRequest r) {
        // The new generation is what makes earlier declines stop counting in effective.
        r.setGeneration(r.getGeneration() + 1);
        r.setCancelledAt(null);
        r.setCancelledBy(null);
        r.setStatus(BankPaymentStatus.OPEN);
    }

    /**
     * Write the invoice's payment data onto the card.
     *
     * <p>The card <b>version</b> goes up when an existing card changes (or a
     * new card is forced), so a stale card shown earlier can be refused.
     */
    private void fill(BankPaymentRequest r, PurchaseInvoice invoice, BigDecimal amount,
                      String iban, boolean versionAfterSettlement) {
        String remittance = remittanceFor(invoice);
        // The status follows the IBAN alone; callers only reach fill with a waiting card or one
        // just restarted.
        BankPaymentStatus status =
                iban == null ? BankPaymentStatus.NO_IBAN : BankPaymentStatus.OPEN;

        // A new card (amount still null) keeps its starting version; only a change to an existing
        // card bumps it. compareTo ignores scale, so 10.0 against 10.00 is no change. A status
        // move, e.g. NO_IBAN to OPEN, counts as a change.
        boolean changed = r.getAmount() != null && (
                versionAfterSettlement
                        || r.getAmount().compareTo(amount) != 0
                        || !Objects.equals(r.getCreditorName(), invoice.getSupplierName())
                        || !Objects.equals(r.getCreditorIban(), iban)
                        || !Objects.equals(r.getRemittance(), remittance)
                        || r.getStatus() != status);
        if (changed) {
            r.setCardVersion(r.getCardVersion() + 1);
        }

        r.setAmount(amount);
        r.setCurrency("EUR");
        r.setCreditorName(invoice.getSupplierName());
        r.setCreditorIban(iban);
        r.setInvoiceNumber(invoice.getInvoiceNumber());
        r.setInvoiceDate(invoice.getInvoiceDate());
        r.setRemittance(remittance);
        r.setStatus(status);
        r.setInitiator(initiator.id());
    }

    /**
     * The transfer's remittance text: document type, number and date,
     * cut to 140 characters.
     */
    static String remittanceFor(PurchaseInvoice invoice) {
        String kind;
        if (invoice.getDocumentType() == null) {
            kind = "Фактура";
        } else {
            // toLowerCase() uses the default locale. Example: " Стокова " becomes "Стокова
            // разписка"; any unknown type becomes "Фактура".
            kind = switch (invoice.getDocumentType().trim().toLowerCase()) {
                case "стокова" -> "Стокова разписка";
                case "протокол" -> "Протокол";
                default -> "Фактура";
            };
        }
        String number = invoice.getInvoiceNumber() != null && !invoice.getInvoiceNumber().isBlank()
                ? invoice.getInvoiceNumber().trim()
                : "без номер";
        // Example without a date: "Фактура № 123".
        String text = kind + " № " + number
                + (invoice.getInvoiceDate() == null ? ""
                : " от " + DAY.format(invoice.getInvoiceDate()));
        // The limit counts UTF-16 chars.
        return text.length() <= 140 ? text : text.substring(0, 140);
    }

    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private String supplierIban(UUID supplierId) {
        if (supplierId == null) return null;
        try {
            // Any runtime failure of the partner lookup counts as no IBAN, so the card becomes
            // NO_IBAN instead of failing the sync.
            return Iban.validOrNull(partners.getById(supplierId).bankAccount());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ── The inbox ─────────────────────────────────────────────────────────

    /**
     * The cards whose effective status is one of {@code statuses}.
     *
     * <p>Cards without an IBAN look up the supplier's IBAN again; when one is
     * found the card is opened and saved.
     *
     * @param statuses the effective statuses the caller wants to see
     */
    @Transactional
    public List<BankPaymentResponse> list(Set<BankPaymentStatus> statuses) {
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, so callers must pass at least one status.
        Set<BankPaymentStatus> rows = EnumSet.copyOf(statuses);
        // NO_IBAN rows are fetched for the OPEN inbox because the IBAN retry below may turn them
        // OPEN.
        if (statuses.contains(BankPaymentStatus.OPEN)) {
            rows.add(BankPaymentStatus.NO_IBAN);
        }
        // Answers can make a card PAID or DECLINED while its column still reads otherwise.
        if (statuses.contains(BankPaymentStatus.PAID) || statuses.contains(BankPaymentStatus.DECLINED)) {
            rows.addAll(EnumSet.of(BankPaymentStatus.OPEN,
                    BankPaymentStatus.NO_IBAN, BankPaymentStatus.CANCELLED));
        }

        List<BankPaymentRequest> found = requests.findByStatusInOrderByCreatedAtAsc(rows);
        Map<UUID, List<BankPaymentAnswer>> given =
                answersOf(found.stream().map(BankPaymentRequest::getId).toList());
        Map<UUID, Optional<String>> ibans = new HashMap<>();
        List<BankPaymentResponse> out = new ArrayList<>();
        for (BankPaymentRequest r : found) {
            // given.get returns null for a card with no answers; effective treats null as an empty
            // list.
            State state = effective(r, given.get(r.getId()));
            // Unlike view, the inbox saves the opened card. The ibans map means one partner lookup
            // per supplier for the whole list.
            if (state.status() == BankPaymentStatus.NO_IBAN && retryIban(r, ibans)) {
                r = requests.save(r);
                state = effective(r, given.get(r.getId()));
            }
            // The filter runs on the effective status after the retry, so the extra rows fetched
            // above drop out unless they end in a wanted status.
            if (statuses.contains(state.status())) {
                out.add(toResponse(r, state));
            }
        }
        return out;
    }

    /** The OPEN inbox. */
    @Transactional
    public List<BankPaymentResponse> open() {
        return list(EnumSet.of(BankPaymentStatus.OPEN));
    }

    /** The cards for the given invoices, keyed by invoice id. */
    @Transactional(readOnly = true)
    public Map<UUID, BankPaymentResponse> byInvoices(Collection<UUID> invoiceIds) {
        Map<UUID, BankPaymentResponse> out = new LinkedHashMap<>();
        if (invoiceIds == null || invoiceIds.isEmpty()) return out;
        List<BankPaymentRequest> found = requests.findByInvoiceIdIn(invoiceIds);
        Map<UUID, List<BankPaymentAnswer>> given =
                answersOf(found.stream().map(BankPaymentRequest::getId).toList());
        Map<UUID, Optional<String>> ibans = new HashMap<>();
        for (BankPaymentRequest r : found) {
            out.put(r.getInvoiceId(), view(r, given.get(r.getId()), ibans));
        }
        return out;
    }

    /** The card of one invoice. */
    @Transactional(readOnly = true)
    public Optional<BankPaymentResponse> byInvoice(UUID invoiceId) {
        return Optional.ofNullable(byInvoices(List.of(invoiceId)).get(invoiceId));
    }

    /** A card as shown, with the IBAN retried on a copy; nothing is saved. */
    private BankPaymentResponse view(BankPaymentRequest r, List<BankPaymentAnswer> given,
                                     Map<UUID, Optional<String>> ibans) {
        State state = effective(r, given);
        if (state.status() != BankPaymentStatus.NO_IBAN) {
            return toResponse(r, state);
        }
        // The retry works on a copy because this runs read-only and nothing may be saved. The
        // copy's version is one above the stored one, and markPaid reaches the same number when
        // its own retry saves.
        BankPaymentRequest copy = copyOf(r);
        if (!retryIban(copy, ibans)) {
            return toResponse(r, state);
        }
        return toResponse(copy, effective(copy, given));
    }

    /**
     * Looks up a missing IBAN again and, when found, opens the card in place.
     * Lookups are cached per supplier in {@code ibans}.
     */
    private boolean retryIban(BankPaymentRequest r, Map<UUID, Optional<String>> ibans) {
        // This checks the stored column, not the effective status. Callers only call it once the
        // effective status is NO_IBAN.
        if (r.getStatus() != BankPaymentStatus.NO_IBAN) return false;
        UUID supplierId = supplierOf(r);
        // Without the invoice repository the supplier is unknown and no retry happens.
        if (supplierId == null) return false;

        String iban = ibans.computeIfAbsent(supplierId,
                id -> Optional.ofNullable(supplierIban(id))).orElse(null);
        if (iban == null) return false;

        // A real card change even though the amount stands still: the account
        // behind it did.
        r.setCreditorIban(iban);
        r.setStatus(BankPaymentStatus.OPEN);
        r.setCardVersion(r.getCardVersion() + 1);
        return true;
    }

    /**
     * Every field must be copied. One left out would read as null or default in the shown view.
     */
    private static BankPaymentRequest copyOf(BankPaymentRequest r) {
        return BankPaymentRequest.builder()
                .id(r.getId())
                .invoiceId(r.getInvoiceId())
                .amount(r.getAmount())
                .currency(r.getCurrency())
                .creditorName(r.getCreditorName())
                .creditorIban(r.getCreditorIban())
                .readIban(r.getReadIban())
                .invoiceNumber(r.getInvoiceNumber())
                .invoiceDate(r.getInvoiceDate())
                .remittance(r.getRemittance())
                .status(r.getStatus())
                .cardVersion(r.getCardVersion())
                .generation(r.getGeneration())
                .initiator(r.getInitiator())
                .providerRef(r.getProviderRef())
                .createdAt(r.getCreatedAt())
                .createdBy(r.getCreatedBy())
                .paidAt(r.getPaidAt())
                .paidBy(r.getPaidBy())
                .paidFromDevice(r.getPaidFromDevice())
                .cancelledAt(r.getCancelledAt())
                .cancelledBy(r.getCancelledBy())
                .build();
    }

    /** The supplier of the card's invoice, or {@code null} when unknown. */
    private UUID supplierOf(BankPaymentRequest r) {
        return invoices == null ? null
                : invoices.findById(r.getInvoiceId())
                .map(PurchaseInvoice::getSupplierId)
                .orElse(null);
    }

    /** Optional; wired after construction. */
    @Autowired(required = false)
    public void setInvoices(PurchaseInvoiceRepository invoices) {
        this.invoices = invoices;
    }

    // ── The answers ───────────────────────────────────────────────────────

    /**
     * Mark PAID - the transfer was made.
     *
     * @param cardVersion if set and no longer the current card version, the
     *                    answer is refused with a {@link StaleCardException}
     * @param viaPhone    the answer came from the phone, for the control log
     */
    @Transactional
    public BankPaymentResponse markPaid(UUID id, String by, Integer cardVersion,
                                        boolean viaPhone) {
        BankPaymentRequest r = findOrThrow(id);
        List<BankPaymentAnswer> given = answersOf(r.getId());
        State state = effective(r, given);

        // The retry runs before the status switch, so a card whose supplier got an IBAN since it
        // was shown can be paid at once. It bumps the version by one, the same bump view gives its
        // unsaved copy, so the version a NO_IBAN card was shown with matches here.
        if (state.status() == BankPaymentStatus.NO_IBAN && retryIban(r, new HashMap<>())) {
            r = requests.save(r);
            state = effective(r, given);
        }

        switch (state.status()) {
            // A paid card returns before the version check, so repeating Paid with an old version
            // does not fail.
            case PAID:
                // already paid; idempotent
                return toResponse(r, state);
            case DECLINED:
                throw new IllegalStateException("Заявката за плащане е отказана - „Отвори пак“"
                        + " в Доставки я връща.");
            case CANCELLED:
                throw new IllegalStateException("Заявката за плащане е отменена - документът "
                        + "вече не е по банка.");
            case NO_IBAN:
                throw new IllegalStateException("Доставчикът няма IBAN - попълни го в Операции "
                        + "→ Доставчици, после отбележи плащането.");
            case OPEN:
                break;
            default:
                throw new IllegalStateException("Неизвестно състояние на заявката.");
        }

        // A null version skips the check. The check comes after the status switch, so a closed
        // card reports its status rather than a stale version.
        if (cardVersion != null && cardVersion != r.getCardVersion()) {
            throw new StaleCardException("Картата е променена, откакто е показана: сега е "
                    + money(r.getAmount()) + " € на "
                    + (r.getCreditorName() == null ? "доставчика" : r.getCreditorName())
                    + (r.getCreditorIban() == null ? ""
                    : " (" + Iban.grouped(r.getCreditorIban()) + ")")
                    + ". Провери новата карта и натисни „Платено“ отново.");
        }

        String device = deviceOf(by);
        BankPaymentAnswer answer = BankPaymentAnswer.builder()
                .requestId(r.getId())
                .answer(BankPaymentAnswer.Kind.PAID)
                .generation(r.getGeneration())
                .cardVersion(r.getCardVersion())
                .answeredAt(Instant.now())
                .answeredBy(by)
                .device(device)
                .build();
        // Without an answer repository only the column is written; effective still reads PAID from
        // it.
        if (answers != null) {
            answers.save(answer);
        }

        r.setStatus(BankPaymentStatus.PAID);
        r.setPaidAt(answer.getAnsweredAt());
        r.setPaidBy(by);
        r.setPaidFromDevice(device);
        BankPaymentRequest saved = requests.save(r);

        audit(saved, viaPhone);
        // There were no earlier PAID answers, or the state would already be PAID, so the new
        // answer alone gives the same state.
        return toResponse(saved, effective(saved, List.of(answer)));
    }

    /**
     * Decline the payment.
     *
     * <p>Declining an already declined or cancelled card returns it unchanged;
     * declining a paid one is refused.
     */
    @Transactional
    public BankPaymentResponse decline(UUID id, String by) {
        BankPaymentRequest r = findOrThrow(id);
        State state = effective(r, answersOf(r.getId()));

        // OPEN and NO_IBAN cards can both be declined.
        switch (state.status()) {
            case PAID:
                throw new IllegalStateException("Плащането вече е отбелязано като направено"
                        + (state.answeredBy() == null ? "" : " от " + state.answeredBy())
                        + " - не може да се откаже оттук.");
            case DECLINED:
            case CANCELLED:
                return toResponse(r, state);
            default:
                break;
        }

        BankPaymentAnswer answer = BankPaymentAnswer.builder()
                .requestId(r.getId())
                .answer(BankPaymentAnswer.Kind.DECLINED)
                .generation(r.getGeneration())
                .cardVersion(r.getCardVersion())
                .answeredAt(Instant.now())
                .answeredBy(by)
                .build();
        if (answers != null) {
            answers.save(answer);
        }

        r.setStatus(BankPaymentStatus.DECLINED);
        // A decline reuses the cancelled-at and cancelled-by columns; effective reads them for
        // both DECLINED and CANCELLED.
        r.setCancelledAt(answer.getAnsweredAt());
        r.setCancelledBy(by);
        BankPaymentRequest saved = requests.save(r);
        return toResponse(saved, effective(saved, List.of(answer)));
    }

    /**
     * Reopen a declined or cancelled card as a new generation, with the payment
     * data taken again from its invoice.
     *
     * @throws IllegalStateException the card is paid, or the invoice is no
     *                               longer paid by bank
     * @throws NoSuchElementException the card or its invoice is not found
     */
    @Transactional
    public BankPaymentResponse reopen(UUID id, String by) {
        BankPaymentRequest r = findOrThrow(id);
        State state = effective(r, answersOf(r.getId()));

        if (state.status() == BankPaymentStatus.PAID) {
            throw new IllegalStateException("Плащането вече е отбелязано като направено - "
                    + "няма какво да се отваря.");
        }
        // A waiting card is returned as it is; nothing is restarted.
        if (state.status().waiting()) {
            return toResponse(r, state);   // already waiting; idempotent
        }

        PurchaseInvoice invoice = invoices == null ? null
                : invoices.findById(r.getInvoiceId()).orElse(null);
        if (invoice == null) {
            throw new NoSuchElementException(
                    "Документът на заявката не е намерен.");
        }
        BigDecimal amount = invoice.getAmount() == null ? null
                : invoice.getAmount().setScale(2, RoundingMode.HALF_UP);
        // The same bank rule as sync: the method must be bank and the rounded amount above zero.
        if (!"BANK".equalsIgnoreCase(invoice.getPaymentMethod())
                || amount == null || amount.signum() <= 0) {
            throw new IllegalStateException("Документът вече не е по банка - смени начина на "
                    + "плащане на „по банка“ в Доставки.");
        }

        startOver(r);
        // true forces a version bump, so a card shown before the decline is refused.
        fill(r, invoice, amount, supplierIban(invoice.getSupplierId()), true);
        BankPaymentRequest saved = requests.save(r);
        log.info("Bank payment {} reopened by {} (generation {})",
                saved.getId(), by, saved.getGeneration());
        return toResponse(saved, effective(saved, answersOf(saved.getId())));
    }

    // ── The phone ─────────────────────────────────────────────────────────

    /** The device name from a phone user's full name, or {@code null}. */
    static String deviceOf(String fullName) {
        // Example: "Телефон: склад" gives "склад"; a prefix followed only by spaces gives null.
        if (fullName != null && fullName.startsWith(PHONE_PREFIX)) {
            String device = fullName.substring(PHONE_PREFIX.length()).trim();
            return device.isEmpty() ? null : device;
        }
        return null;
    }

    /** The control-log line of a bank payment. */
    static String auditDetails(BankPaymentRequest r, boolean viaPhone) {
        // The device wins, then the phone flag, then Доставки; a blank payer is left out.
        String who = r.getPaidFromDevice() != null
                ? "от телефон: " + r.getPaidFromDevice()
                : viaPhone
                ? "от телефона" + (r.getPaidBy() == null || r.getPaidBy().isBlank()
                ? "" : " на " + r.getPaidBy())
                : r.getPaidBy() == null || r.getPaidBy().isBlank()
                ? "в Доставки"
                : "от " + r.getPaidBy() + " (Доставки)";
        // The amount must be set; a paid card always went through fill.
        return "Платено по банка " + who
                + " - " + r.getRemittance()
                + ", " + r.getAmount().toPlainString() + " € на " + r.getCreditorName()
                + (r.getCreditorIban() == null ? "" : " (" + Iban.grouped(r.getCreditorIban()) + ")");
    }

    /**
     * Records the payment in the control log; a log failure is only logged
     * and never turns a PAID into an error.
     */
    private void audit(BankPaymentRequest r, boolean viaPhone) {
        // With no sales client nothing is recorded.
        if (sales == null) return;
        try {
            sales.recordAuditEvent(new SalesServiceClient.AuditEventRequest(
                    AUDIT_TYPE, null,
                    auditDetails(r, viaPhone)));
        } catch (RuntimeException e) {
            log.warn("Bank payment {} marked paid, but the control log did not take the event: {}",
                    r.getId(), e.getMessage());
        }
    }

    /** Control-log event type. */
    static final String AUDIT_TYPE = "BANK_PAYMENT_MARKED";

    private static String money(BigDecimal amount) {
        // A null amount shows as "0,00"; 1234.5 becomes "1234,50".
        return amount == null ? "0,00"
                : amount.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    // ── Carrying the transfer out ─────────────────────────────────────────

    /**
     * The initiator's handoff for an open card; a QR copy also gets the link
     * to the card's PNG. Pure read.
     */
    @Transactional(readOnly = true)
    public HandoffResponse handoff(UUID id) {
        BankPaymentRequest r = openOrThrow(id);
        PaymentInitiator.Handoff h = initiator.prepare(r);
        // The version in the QR link makes qrPng refuse the image once the card changes, and gives
        // each version its own URL.
        return new HandoffResponse(h.kind(), h.epc(), h.fields(), h.url(),
                h.kind() == PaymentInitiator.Kind.QR_COPY
                        ? "/api/bank-payments/" + r.getId() + "/qr.png?v=" + r.getCardVersion()
                        : null,
                r.getCardVersion());
    }

    /**
     * The open card's EPC QR code as a PNG.
     *
     * <p>A given version other than the card's is refused with a
     * {@link StaleCardException}; no version gets the card as it stands.
     */
    @Transactional(readOnly = true)
    public byte[] qrPng(UUID id, Integer version) {
        BankPaymentRequest r = openOrThrow(id);
        if (version != null && version != r.getCardVersion()) {
            throw new StaleCardException("Картата е променена, откакто е показана: сега е "
                    + money(r.getAmount()) + " € на "
                    + (r.getCreditorName() == null ? "доставчика" : r.getCreditorName())
                    + (r.getCreditorIban() == null ? ""
                    : " (" + Iban.grouped(r.getCreditorIban()) + ")")
                    + ". Провери новата карта.");
        }

        PaymentInitiator.Handoff h = initiator.prepare(r);
        // When the initiator gives no EPC payload, one is built from the card itself.
        String epc = h.epc() != null ? h.epc()
                : EpcQr.payload(null, r.getCreditorName(), r.getCreditorIban(),
                r.getAmount(), r.getRemittance());
        return QrImage.png(epc, QR_SIZE);
    }

    /** The QR PNG's edge, pixels. */
    private static final int QR_SIZE = 320;

    private BankPaymentRequest openOrThrow(UUID id) {
        BankPaymentRequest r = findOrThrow(id);
        State state = effective(r, answersOf(r.getId()));
        // Only OPEN passes; NO_IBAN is refused too, since the card has no IBAN to hand out.
        if (state.status() != BankPaymentStatus.OPEN) {
            throw new IllegalStateException("Заявката не чака плащане ("
                    + state.status().label() + ").");
        }
        return r;
    }

    private BankPaymentRequest findOrThrow(UUID id) {
        return requests.findById(id)
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма такава заявка за плащане."));
    }

    BankPaymentResponse toResponse(BankPaymentRequest r) {
        return toResponse(r, effective(r, answersOf(r.getId())));
    }

    private BankPaymentResponse toResponse(BankPaymentRequest r, State state) {
        String hint = null;
        // The hint shows only for NO_IBAN and mentions the read IBAN when there is one.
        if (state.status() == BankPaymentStatus.NO_IBAN) {
            hint = "Доставчикът няма IBAN - попълни го в Операции → Доставчици"
                    + (r.getReadIban() == null ? "."
                    : "; прочитът показва " + Iban.grouped(r.getReadIban()) + ".");
        }
        // The paid fields are filled only when paid, the dropped fields only when declined or
        // cancelled; both come from the same State fields.
        boolean paid = state.status() == BankPaymentStatus.PAID;
        boolean dropped = state.status() == BankPaymentStatus.DECLINED
                || state.status() == BankPaymentStatus.CANCELLED;
        return new BankPaymentResponse(
                r.getId(), r.getInvoiceId(),
                state.status(),
                state.status().label(),
                r.getAmount(), r.getCurrency(),
                r.getCreditorName(), r.getCreditorIban(), Iban.grouped(r.getCreditorIban()),
                r.getInvoiceNumber(), r.getInvoiceDate(), r.getRemittance(),
                r.getInitiator(),
                r.getCreatedAt(),
                paid ? state.answeredAt() : null,
                paid ? state.answeredBy() : null,
                paid ? state.paidFromDevice() : null,
                hint,
                r.getReadIban(),
                r.getCardVersion(),
                dropped ? state.answeredAt() : null,
                dropped ? state.answeredBy() : null);
    }

    // ── Errors ────────────────────────────────────────────────────────────

    /** The card changed since it was shown. */
    public static class StaleCardException extends IllegalStateException {
        public StaleCardException(String message) {
            super(message);
        }
    }
}
