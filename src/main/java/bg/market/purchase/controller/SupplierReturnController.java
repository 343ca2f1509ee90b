/*
 * Exposes supplier returns under /api/supplier-returns: it creates, lists, reads, confirms and
 * cancels them through SupplierReturnService, and renders a return's protocol as a PDF through
 * SupplierReturnPdfGenerator. Creation and confirmation pass the principal's full name to the
 * service, while cancellation passes only the id. The state-changing endpoints need the WAREHOUSE
 * or ADMIN role; the reads carry no role check of their own.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.SupplierReturnDtos;
import bg.market.purchase.pdf.SupplierReturnPdfGenerator;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.SupplierReturnService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/supplier-returns")
public class SupplierReturnController {

    private final SupplierReturnService supplierReturnService;
    private final SupplierReturnPdfGenerator pdfGenerator;

    public SupplierReturnController(SupplierReturnService supplierReturnService,
                                    SupplierReturnPdfGenerator pdfGenerator) {
        this.supplierReturnService = supplierReturnService;
        this.pdfGenerator = pdfGenerator;
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<SupplierReturnDtos.Response> create(
            @Valid @RequestBody SupplierReturnDtos.CreateRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 201 Created with the created return.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(supplierReturnService.create(request, user.fullName()));
    }

    @GetMapping
    public List<SupplierReturnDtos.Response> list() {
        return supplierReturnService.list();
    }

    @GetMapping("/{id}")
    public SupplierReturnDtos.Response getById(@PathVariable("id") UUID id) {
        return supplierReturnService.getById(id);
    }

    @PostMapping("/{id}/confirm")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public SupplierReturnDtos.Response confirm(@PathVariable("id") UUID id,
                                               @AuthenticationPrincipal AuthenticatedUser user) {
        // The confirmer's full name is passed as it is, with no fallback to the username.
        return supplierReturnService.confirm(id, user.fullName());
    }

    @PostMapping("/{id}/cancel")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public SupplierReturnDtos.Response cancel(@PathVariable("id") UUID id) {
        // Only the id is passed; no user name goes to the service for a cancellation.
        return supplierReturnService.cancel(id);
    }

    @GetMapping(value = "/{id}/protocol/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> protocolPdf(@PathVariable("id") UUID id) {
        // Loads the return through findForDocument rather than getById, then renders it. The
        // response is an attachment named "supplier-return-" plus the id, so browsers save it
        // rather than display it.
        byte[] pdf = pdfGenerator.generate(supplierReturnService.findForDocument(id));
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=supplier-return-" + id + ".pdf")
                .contentType(MediaType.APPLICATION_PDF)
                .body(pdf);
    }

}
