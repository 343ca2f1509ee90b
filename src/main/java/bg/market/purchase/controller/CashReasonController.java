/*
 * Exposes REST endpoints under /api/cash-reasons that list, create, update and delete cash
 * reasons, each handing straight off to CashReasonService. Listing takes a required direction and
 * an optional includeInactive flag. Create, update and delete require the ADMIN role through
 * method security. Create records the caller's full name, and update forwards SentFields.current()
 * along with the body.
 */
package bg.market.purchase.controller;

import bg.market.purchase.domain.CashReasonDirection;
import bg.market.purchase.dto.CashReasonResponse;
import bg.market.purchase.dto.CreateCashReasonRequest;
import bg.market.purchase.dto.UpdateCashReasonRequest;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.CashReasonService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cash-reasons")
public class CashReasonController {

    private final CashReasonService cashReasonService;

    public CashReasonController(CashReasonService cashReasonService) {
        this.cashReasonService = cashReasonService;
    }

    /**
     * A request without direction fails binding before the service is reached, and a missing
     * includeInactive binds to false, so the call becomes list(direction, false).
     */
    @GetMapping
    public List<CashReasonResponse> list(
            @RequestParam("direction") CashReasonDirection direction,
            @RequestParam(value = "includeInactive", defaultValue = "false") boolean includeInactive) {
        return cashReasonService.list(direction, includeInactive);
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<CashReasonResponse> create(@Valid @RequestBody CreateCashReasonRequest request,
                                                     @AuthenticationPrincipal AuthenticatedUser user) {
        // The author passed on is the principal's full name, not its id, and the service's result
        // comes back as the body of a 201 Created.
        CashReasonResponse created = cashReasonService.create(request, user.fullName());
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public CashReasonResponse update(@PathVariable("id") UUID id,
                                     @KeepsUnsent @Valid @RequestBody UpdateCashReasonRequest request) {
        // The body is validated and marked @KeepsUnsent, and SentFields.current() is handed over
        // with it, so the service gets this request's record of sent fields next to the parsed
        // values.
        return cashReasonService.update(id, request, SentFields.current());
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> delete(@PathVariable("id") UUID id) {
        // Answers 204 with no body only once the service call returns, because any exception it
        // throws skips the response.
        cashReasonService.delete(id);
        return ResponseEntity.noContent().build();
    }
}
