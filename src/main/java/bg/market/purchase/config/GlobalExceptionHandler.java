package bg.market.purchase.config;

import bg.market.ai.AiException;
import bg.market.purchase.ai.RelayTimeoutException;
import bg.market.purchase.ordering.StaleProposalException;
import bg.market.purchase.service.BankPaymentService;
import bg.market.purchase.service.CashierCash;
import bg.market.purchase.service.DeliveryCashRefusedException;
import bg.market.purchase.service.DuplicateDeliveryException;
import bg.market.purchase.service.PurchaseOrderNotDraftException;
import bg.market.purchase.service.StaleDraftException;
import bg.market.purchase.service.UnfinishedApprovalException;

import jakarta.persistence.LockTimeoutException;
import jakarta.persistence.PessimisticLockException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Converts domain/business exceptions into JSON payloads for the on-screen
 * toast. Uses the project's error contract
 * {@code { "timestamp", "message" }}, with extra flags where the frontend
 * needs them.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /** 400: the client can fix the input and retry. */
    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<Object> handleBadRequest(RuntimeException ex) {
        // IllegalStateException also lands here, so any such exception thrown inside the service
        // reaches the client as a 400 carrying its own message.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body(ex.getMessage()));
    }

    /** Missing/stale row (e.g. invoice line deleted). */
    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<Object> handleNotFound(NoSuchElementException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(body(ex.getMessage()));
    }

    /** The same delivery was already recorded. Carries metadata the
     *  frontend uses to show the existing document and, where allowed,
     *  offer an override. */
    @ExceptionHandler(DuplicateDeliveryException.class)
    public ResponseEntity<Object> handleDuplicate(DuplicateDeliveryException ex) {
        Map<String, Object> body = body(ex.getMessage());
        body.put("duplicate", true);
        // The hard stop is a document-number match; everything else is
        // overridable.
        body.put("overridable", ex.existing() == null || !ex.existing().sameNumber());
        // The existing-document keys are present only when metadata is attached, so the client
        // must handle their absence.
        if (ex.existing() != null) {
            body.put("existingInvoiceId", ex.existing().invoiceId());
            body.put("existingInvoiceNumber", ex.existing().invoiceNumber());
            body.put("existingInvoiceDate", ex.existing().invoiceDate());
            body.put("existingAmount", ex.existing().amount());
            body.put("reason", ex.existing().reason());
        }
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** Cash delivery refused; the frontend reads {@code code} to decide
     *  how to react. 409. */
    @ExceptionHandler(DeliveryCashRefusedException.class)
    public ResponseEntity<Object> handleDeliveryCashRefused(
            DeliveryCashRefusedException ex) {
        Map<String, Object> body = body(ex.getMessage());
        body.put("code", ex.code());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** The draft changed state mid-request. 409 = re-read and retry. */
    @ExceptionHandler(StaleDraftException.class)
    public ResponseEntity<Object> handleStaleDraft(StaleDraftException ex) {
        Map<String, Object> body = body(ex.getMessage());
        body.put("staleDraft", true);
        // UnfinishedApprovalException is handled as a StaleDraftException. It adds its flags on
        // top of staleDraft, and retry only when the exception asks for it.
        if (ex instanceof UnfinishedApprovalException unfinished) {
            // An approval is still in progress: wait, then re-read.
            body.put("unfinishedApproval", true);
            if (unfinished.retry()) {
                body.put("retry", true);
            }
        }
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** Lock conflict with a concurrent writer: nothing was committed, so
     *  this surfaces like a stale draft with the {@code retry} marker. */
    @ExceptionHandler({
            // Spring's translated lock exceptions and the raw JPA and Hibernate ones are all
            // listed, so a lock failure maps the same way whether or not it was translated.
            // ConcurrencyFailureException also covers Spring's optimistic-locking failures.
            PessimisticLockingFailureException.class,
            CannotAcquireLockException.class,
            ConcurrencyFailureException.class,
            PessimisticLockException.class,
            LockTimeoutException.class,
            LockAcquisitionException.class,
            org.hibernate.PessimisticLockException.class
    })
    public ResponseEntity<Object> handleLockConflict(RuntimeException ex) {
        // A fixed text replaces the exception message, so lock internals never reach the toast.
        // The staleDraft and retry flags match handleStaleDraft, so the client re-reads the same
        // way in both cases.
        Map<String, Object> body = body(LOCK_CONFLICT);
        body.put("staleDraft", true);
        body.put("retry", true);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    public static final String LOCK_CONFLICT =
            "Документът се променяше в същия момент и на друго място (друга каса "
            + "или друго действие) - нищо не е записано. Документът е показан "
            + "наново, както е сега; опитай пак.";

    /** Stale browser card. 409: fetch the current read model and retry. */
    @ExceptionHandler(BankPaymentService.StaleCardException.class)
    public ResponseEntity<Object> handleStaleCard(RuntimeException ex) {
        Map<String, Object> body = body(ex.getMessage());
        body.put("staleCard", true);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** Stale batch proposal. 409: fetch the current read model and retry. */
    @ExceptionHandler(StaleProposalException.class)
    public ResponseEntity<Object> handleStaleProposal(RuntimeException ex) {
        Map<String, Object> body = body(ex.getMessage());
        body.put("staleProposal", true);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** Refused cashier cash operation. Business refusal, 403. */
    @ExceptionHandler(CashierCash.Refused.class)
    public ResponseEntity<Object> handleCashierCash(RuntimeException ex) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(body(ex.getMessage()));
    }

    /** Edit/delete on a non-draft document. 409, distinct from the 400 of
     *  a bad payload. */
    @ExceptionHandler(PurchaseOrderNotDraftException.class)
    public ResponseEntity<Object> handleNotDraft(RuntimeException ex) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /** AI extraction failed. Transient failures are 503 so the UI can
     *  retry; everything else is 502. */
    @ExceptionHandler(AiException.class)
    public ResponseEntity<Object> handleAi(AiException ex) {
        // Only isTransientFailure decides between 503 and 502; the message passes through
        // unchanged.
        return ResponseEntity.status(ex.isTransientFailure()
                        ? HttpStatus.SERVICE_UNAVAILABLE
                        : HttpStatus.BAD_GATEWAY)
                .body(body(ex.getMessage()));
    }

    /** Relay wait timed out: 503 with the {@code timedOut} flag. */
    @ExceptionHandler(RelayTimeoutException.class)
    public ResponseEntity<Object> handleRelayTimeout(RelayTimeoutException ex) {
        Map<String, Object> body = body(ex.getMessage());
        body.put("timedOut", true);
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(body);
    }

    /** Upload above the multipart limit: tell the user why instead of a 500. */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public ResponseEntity<Object> handleTooLarge(MaxUploadSizeExceededException ex) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(body("Снимката е твърде голяма - смали я или снимай отново."));
    }

    /** Access denied: one consistent message instead of a stack trace. */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<Object> handleAccessDenied(AccessDeniedException ex) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(body("Нямаш права за това действие."));
    }

    /** Failed @Valid on a request body. Lists the offending fields. */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Object> handleValidation(MethodArgumentNotValidException ex) {
        // Only field errors are listed. Object-level errors are left out, so details can be empty.
        // Example: "quantity: must be positive; date: must not be null".
        String details = ex.getBindingResult().getFieldErrors().stream()
                .map(fe -> fe.getField() + ": " + fe.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(body("Невалидни данни в заявката: " + details));
    }

    /** Body didn't parse. Explain it in plain language, with the root
     *  cause for the developer. */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Object> handleMalformedJson(HttpMessageNotReadableException ex) {
        // If the root cause has no message, string concatenation puts the text "null" after the
        // detail label.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(body("Невалиден формат на данните в тялото на заявката - "
                        + "провери UUID/дати. Детайл: " + rootCauseMessage(ex)));
    }

    /**
     * Constraint violation on save. A known case (unique client request on
     * invoice lines) gets a specific message; otherwise a 409 with the
     * root-cause message.
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<Object> handleDataIntegrityViolation(DataIntegrityViolationException ex) {
        String cause = rootCauseMessage(ex);
        // This matches on the constraint name inside the driver's message text. If the constraint
        // is renamed in the schema, those cases fall through to the generic 409.
        if (cause != null && cause.contains("uq_purchase_invoice_lines_client_request")) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(body("Ред със същия номер на заявка се записва в момента - "
                            + "това не е записано. Опитай пак."));
        }
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(body("Записът нарушава ограничение в базата данни. Детайл: "
                        + rootCauseMessage(ex)));
    }

    /** Deepest message in the cause chain. */
    private String rootCauseMessage(Throwable ex) {
        Throwable cause = ex;
        // Throwable.getCause() returns null once no further cause is set, so the loop ends at the
        // innermost exception. That exception's message may be null.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    private Map<String, Object> body(String message) {
        // LinkedHashMap keeps timestamp and message as the first JSON keys, with handler-specific
        // flags after them. Instant.toString() gives ISO-8601 UTC text.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", Instant.now().toString());
        map.put("message", message);
        return map;
    }
}
