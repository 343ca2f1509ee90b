package bg.market.purchase.controller;

import bg.market.purchase.domain.BankPaymentStatus;
import bg.market.purchase.dto.BankPaymentDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.BankPaymentService;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bank-payments")
public class BankPaymentController {

    private final BankPaymentService bankPaymentService;

    public BankPaymentController(BankPaymentService bankPaymentService) {
        this.bankPaymentService = bankPaymentService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public List<BankPaymentDtos.BankPaymentResponse> list(
            @RequestParam(value = "status", defaultValue = "OPEN") String status
    ) {
        // The status is trimmed and upper-cased, so matching ignores case and surrounding spaces.
        String wanted = status.trim().toUpperCase();
        // OPEN is answered by open() rather than by list() with an OPEN-only set. It therefore
        // follows the service's own query for open payments.
        if ("OPEN".equals(wanted)) {
            return bankPaymentService.open();
        }
        Set<BankPaymentStatus> allowed = switch (wanted) {
            // WAITING is an alias covering both OPEN and NO_IBAN.
            case "WAITING" -> EnumSet.of(BankPaymentStatus.OPEN, BankPaymentStatus.NO_IBAN);
            case "ALL" -> EnumSet.allOf(BankPaymentStatus.class);
            // Any other value must be the exact name of a BankPaymentStatus constant. The error
            // message lists the accepted values literally, so a new status must be added there as
            // well.
            default -> {
                try {
                    yield EnumSet.of(BankPaymentStatus.valueOf(wanted));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Непознато състояние „" + status
                            + "“ - OPEN, NO_IBAN, PAID, DECLINED, CANCELLED, WAITING или ALL.");
                }
            }
        };
        return bankPaymentService.list(allowed);
    }

    @GetMapping("/by-invoice/{invoiceId}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<BankPaymentDtos.BankPaymentResponse> byInvoice(@PathVariable("invoiceId") UUID invoiceId) {
        // Answers 404 when no payment exists for the invoice.
        return bankPaymentService.byInvoice(invoiceId)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping("/{id}/handoff")
    @PreAuthorize("hasRole('ADMIN')")
    public BankPaymentDtos.HandoffResponse handoff(@PathVariable("id") UUID id) {
        return bankPaymentService.handoff(id);
    }

    @GetMapping(value = "/{id}/qr.png", produces = MediaType.IMAGE_PNG_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<byte[]> qr(@PathVariable("id") UUID id,
                                     @RequestParam(value = "v", required = false) Integer version) {
        // no-store keeps the QR image out of caches, so each request fetches it fresh. The
        // optional version "v" is passed to the service as given.
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_PNG)
                .cacheControl(CacheControl.noStore())
                .body(bankPaymentService.qrPng(id, version));
    }

    @PostMapping("/{id}/paid")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public BankPaymentDtos.BankPaymentResponse paid(@PathVariable("id") UUID id,
                                                    @RequestParam(value = "version", required = false) Integer version,
                                                    @RequestParam(value = "via", required = false) String via,
                                                    @AuthenticationPrincipal AuthenticatedUser user) {
        // Only via=phone, in any case, sets the phone flag; any other value or none gives false.
        // The version is optional and forwarded as null when absent.
        return bankPaymentService.markPaid(id, user.fullName(), version, "phone".equalsIgnoreCase(via));
    }

    @PostMapping("/{id}/decline")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public BankPaymentDtos.BankPaymentResponse decline(@PathVariable("id") UUID id,
                                                       @AuthenticationPrincipal AuthenticatedUser user) {
        return bankPaymentService.decline(id, user.fullName());
    }

    @PostMapping("/{id}/reopen")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public BankPaymentDtos.BankPaymentResponse reopen(@PathVariable("id") UUID id,
                                                      @AuthenticationPrincipal AuthenticatedUser user) {
        return bankPaymentService.reopen(id, user.fullName());
    }
}
