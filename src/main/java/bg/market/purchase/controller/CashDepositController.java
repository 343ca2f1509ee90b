/*
 * Handles cash deposits: cashiers and admins create them, and any caller can fetch one by id or
 * list them by a single date or a from/to range, since those two endpoints carry no role
 * annotation. Creation passes the caller's full name to the service and answers 201 Created.
 * Listing first hands the user and all three dates to CashierCash.checkPeriod, and only then
 * queries the service.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.CashDepositResponse;
import bg.market.purchase.dto.CreateCashDepositRequest;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.CashDepositService;
import bg.market.purchase.service.CashierCash;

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
@RequestMapping("/api/cash-deposits")
public class CashDepositController {

    private final CashDepositService cashDepositService;

    public CashDepositController(CashDepositService cashDepositService) {
        this.cashDepositService = cashDepositService;
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<CashDepositResponse> create(
            @Valid @RequestBody CreateCashDepositRequest request,
            @AuthenticationPrincipal AuthenticatedUser user
    ) {
        // hasAnyRole already demands an authenticated caller, so user.fullName() is read directly.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(cashDepositService.create(request, user.fullName()));
    }

    @GetMapping("/{id}")
    public CashDepositResponse getById(@PathVariable("id") UUID id) {
        return cashDepositService.getById(id);
    }

    @GetMapping
    public List<CashDepositResponse> list(
            @RequestParam(value = "date", required = false) LocalDate date,
            @RequestParam(value = "from", required = false) LocalDate from,
            @RequestParam(value = "to", required = false) LocalDate to,
            @AuthenticationPrincipal AuthenticatedUser user
    ) {
        // Runs before the query, so if the period check throws for this user, no deposits are
        // read.
        CashierCash.checkPeriod(user, date, from, to);
        return cashDepositService.list(date, from, to);
    }
}
