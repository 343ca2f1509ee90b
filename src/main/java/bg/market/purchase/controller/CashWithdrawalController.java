/*
 * Exposes REST endpoints under /api/cash-withdrawals for recording, pre-checking, cancelling,
 * fetching and listing cash withdrawals. Creation, lookup and listing go to CashWithdrawalService,
 * while the check and cancel endpoints go to DeliveryCashService, so supplier payment checks and
 * cancellations pass through the delivery cash logic. The create, check and cancel endpoints
 * require the CASHIER or ADMIN role. Listing first runs CashierCash.checkPeriod against the caller
 * and the requested dates.
 */
package bg.market.purchase.controller;

import bg.market.purchase.domain.CashWithdrawalCategory;
import bg.market.purchase.dto.CancelCashWithdrawalRequest;
import bg.market.purchase.dto.CashWithdrawalResponse;
import bg.market.purchase.dto.CreateCashWithdrawalRequest;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.CashWithdrawalService;
import bg.market.purchase.service.CashierCash;
import bg.market.purchase.service.DeliveryCashService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cash-withdrawals")
public class CashWithdrawalController {

    private final CashWithdrawalService cashWithdrawalService;
    /**
     * Handles the pre-check of supplier payments and every cancellation this controller accepts.
     */
    private final DeliveryCashService deliveryCash;

    public CashWithdrawalController(CashWithdrawalService cashWithdrawalService,
                                    DeliveryCashService deliveryCash) {
        this.cashWithdrawalService = cashWithdrawalService;
        this.deliveryCash = deliveryCash;
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<CashWithdrawalResponse> create(@Valid @RequestBody CreateCashWithdrawalRequest request,
                                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // Unlike the cash reason controller, the whole principal is passed on, not just its full
        // name.
        CashWithdrawalResponse created = cashWithdrawalService.create(request, user);
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PostMapping("/check")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<Void> check(@Valid @RequestBody CreateCashWithdrawalRequest request) {
        // Only an INVOICE_PAYMENT with a supplier can be checked, so a withdrawal of another
        // category, or an invoice payment with no supplierId, falls through to the
        // IllegalArgumentException below. A passing check answers 204 with no body and creates
        // nothing here.
        if (request.category() == CashWithdrawalCategory.INVOICE_PAYMENT && request.supplierId() != null) {
            deliveryCash.check(request.amount(), request.supplierId(), request.registerId());
            return ResponseEntity.noContent().build();
        }
        throw new IllegalArgumentException("Проверява се само плащане на доставка към доставчик.");
    }

    @PostMapping("/{id}/cancel")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public CashWithdrawalResponse cancel(@PathVariable("id") UUID id,
                                         @KeepsUnsent @RequestBody CancelCashWithdrawalRequest request,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // A request without a "check" field only asks and does not cancel
        boolean onlyAsk = request.check()
                || !SentFields.sent(SentFields.current(), "check");
        // The service always receives a rebuilt request whose check flag is onlyAsk. A body with
        // "check": true, or with no check field at all, yields true. Only an explicit "check":
        // false yields false and lets the cancellation go ahead. The caller's full name is passed
        // as the acting user.
        return deliveryCash.cancel(id,
                new CancelCashWithdrawalRequest(request.registerId(), onlyAsk), user.fullName());
    }

    @GetMapping("/{id}")
    public CashWithdrawalResponse getById(@PathVariable("id") UUID id) {
        return cashWithdrawalService.getById(id);
    }

    @GetMapping
    public List<CashWithdrawalResponse> list(
            @RequestParam(value = "date", required = false) LocalDate date,
            @RequestParam(value = "from", required = false) LocalDate from,
            @RequestParam(value = "to", required = false) LocalDate to,
            @RequestParam(value = "employeeId", required = false) UUID employeeId,
            @RequestParam(value = "category", required = false) CashWithdrawalCategory category,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Runs before the query, so a rejection it raises for this user and date range stops the
        // listing. All filters are optional and are passed on as null when left out.
        CashierCash.checkPeriod(user, date, from, to);
        return cashWithdrawalService.list(date, from, to, employeeId, category);
    }
}
