/*
 * Exposes REST endpoints under /api/ai for invoice scans: uploading an image, listing and fetching
 * scans and their images, saving drafts, approving, rejecting, attaching to a pending invoice,
 * rematching, and grouping multi-page scans by joining, splitting, refusing, rereading and
 * verifying pages. It also offers barcode candidate search, a monthly usage report, a status call
 * and an HTML page for mobile use. Each handler passes its arguments, usually with the caller's
 * full name, to one of three services and returns their result unchanged; the controller keeps no
 * state besides those services. Except status and mobile, every endpoint requires the WAREHOUSE or
 * ADMIN role.
 */
package bg.market.purchase.controller;

import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.AiBarcodeSearchService;
import bg.market.purchase.service.AiInvoiceService;
import bg.market.purchase.service.AiPagesService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/ai")
public class AiController {

    private final AiInvoiceService aiInvoiceService;
    private final AiBarcodeSearchService barcodeSearchService;
    private final AiPagesService pagesService;

    public AiController(AiInvoiceService aiInvoiceService,
                        AiBarcodeSearchService barcodeSearchService,
                        AiPagesService pagesService) {
        this.aiInvoiceService = aiInvoiceService;
        this.barcodeSearchService = barcodeSearchService;
        this.pagesService = pagesService;
    }

    @GetMapping("/status")
    public AiDtos.AiStatus status() {
        return aiInvoiceService.status();
    }

    @GetMapping("/barcode-search")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.BarcodeCandidates barcodeSearch(
            @RequestParam("q") String query,
            @RequestParam(value = "brand", required = false) String brand,
            @AuthenticationPrincipal AuthenticatedUser user
    ) {
        // A missing principal is turned into a null name rather than an error; brand is optional
        // and may be null.
        return barcodeSearchService.search(query, brand, user == null ? null : user.fullName());
    }

    @PostMapping(value = "/invoice-scans", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<AiDtos.ScanResponse> scan(
            @RequestParam("image") MultipartFile image,
            @RequestParam(value = "source", required = false) AiInvoiceScan.Source source,
            @RequestParam(value = "pendingInvoiceId", required = false) UUID pendingInvoiceId,
            @RequestParam(value = "batchId", required = false) UUID batchId,
            @RequestParam(value = "batchIndex", required = false) Integer batchIndex,
            @RequestParam(value = "batchSize", required = false) Integer batchSize,
            @RequestParam(value = "batchKind", required = false) String batchKind,
            @RequestParam(value = "originalName", required = false) String originalName,
            @AuthenticationPrincipal AuthenticatedUser user
    ) throws IOException {
        // A Batch is built only when batchId is sent; otherwise index, size, kind and name are
        // ignored even if present. With batchId set, the other four go through as sent and may
        // each be null, e.g. batchIndex 2 with no batchSize gives Batch(id, 2, null, kind, name).
        AiInvoiceService.Batch batch = batchId == null ? null
            : new AiInvoiceService.Batch(batchId, batchIndex, batchSize, batchKind, originalName);
        // The whole upload is read into memory; the client-declared content type may be null.
        // user.fullName() is called without a null check, so a resolved principal is required
        // here.
        var response = aiInvoiceService.scan(image.getBytes(), image.getContentType(), user.fullName(),
            source, pendingInvoiceId, batch);
        // A new scan is reported with 201 Created rather than 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    @PostMapping("/batches/{batchId}/check")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.BatchCheck checkBatch(@PathVariable("batchId") UUID batchId,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // Runs the service's check for one batch of uploaded pages, identified by the batchId used
        // during scanning.
        return pagesService.check(batchId, user == null ? null : user.fullName());
    }

    @PostMapping("/invoice-scans/{headId}/pages")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse joinPage(@PathVariable("headId") UUID headId,
                                        @RequestParam("pageScanId") UUID pageScanId,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // The page scan comes from a request parameter, the head scan from the path; the response
        // describes the scan the service returns.
        return pagesService.join(headId, pageScanId, user == null ? null : user.fullName());
    }

    @DeleteMapping("/invoice-scans/{headId}/pages/{pageScanId}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse splitPage(@PathVariable("headId") UUID headId,
                                         @PathVariable("pageScanId") UUID pageScanId,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // Uses the same head/page pair as joinPage, both taken from the path.
        return pagesService.split(headId, pageScanId, user == null ? null : user.fullName());
    }

    @PostMapping("/invoice-scans/{pageId}/not-a-page")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse notAPage(@PathVariable("pageId") UUID pageId,
                                        @RequestParam("of") UUID headId,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // Here the page id is in the path and the head it is refused from comes from the "of"
        // parameter, the reverse of joinPage's layout.
        return pagesService.refuse(pageId, headId, user == null ? null : user.fullName());
    }

    @PostMapping("/invoice-scans/{headId}/verify-pages")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.VisualCheck verifyPages(@PathVariable("headId") UUID headId,
                                          @AuthenticationPrincipal AuthenticatedUser user) {
        return pagesService.verify(headId, user == null ? null : user.fullName());
    }

    @GetMapping("/invoice-scans")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public List<AiDtos.ScanResponse> list(@RequestParam(value = "all", defaultValue = "false") boolean all) {
        // all=true returns history(); the default false returns pending() only.
        return all ? aiInvoiceService.history() : aiInvoiceService.pending();
    }

    @GetMapping("/invoice-scans/{id}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse get(@PathVariable("id") UUID id) {
        return aiInvoiceService.get(id);
    }

    @GetMapping("/invoice-scans/{id}/image")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<byte[]> image(@PathVariable("id") UUID id) {
        var scan = aiInvoiceService.imageOf(id);
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(scan.getImageMediaType() == null ? "image/jpeg" : scan.getImageMediaType()))
            .body(scan.getImage());
    }

    @PostMapping("/invoice-scans/{id}/approve")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse approve(@PathVariable("id") UUID id,
                                       @Valid @RequestBody AiDtos.ApproveRequest request,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // @Valid runs bean validation on the body first, so an invalid request fails before the
        // service is reached. user.fullName() is called directly here too.
        return aiInvoiceService.approve(id, request, user.fullName());
    }

    @PostMapping("/invoice-scans/{id}/approve-again")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse approveAgain(@PathVariable("id") UUID id,
                                            @RequestBody(required = false) AiDtos.ApproveAgainRequest request,
                                            @AuthenticationPrincipal AuthenticatedUser user) {
        // A missing body or a null withoutLines list becomes List.of(), so the service always gets
        // a non-null list; a body of {"withoutLines": null} behaves like no body at all.
        return aiInvoiceService.approveAgain(id, request != null && request.withoutLines() != null
            ? request.withoutLines() : List.of(), user.fullName());
    }

    @PostMapping("/invoice-scans/{id}/cancel-approval")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse cancelApproval(@PathVariable("id") UUID id,
                                              @AuthenticationPrincipal AuthenticatedUser user) {
        return aiInvoiceService.cancelApproval(id, user == null ? null : user.fullName());
    }

    @PutMapping("/invoice-scans/{id}/draft")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse saveDraft(@PathVariable("id") UUID id,
                                         @Valid @RequestBody AiDtos.SaveDraftRequest request,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // The validated request is unpacked into draft, documentFile and pages before the call.
        return aiInvoiceService.saveDraft(id, request.draft(), request.documentFile(), request.pages(),
            user == null ? null : user.fullName());
    }

    @PostMapping("/invoice-scans/{id}/attach")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse attach(@PathVariable("id") UUID id,
                                      @RequestParam(value = "pendingInvoiceId", required = false) UUID pendingInvoiceId,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // pendingInvoiceId is optional and passed through as null when absent.
        return aiInvoiceService.attach(id, pendingInvoiceId, user == null ? null : user.fullName());
    }

    @PostMapping("/invoice-scans/{id}/rematch")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse rematch(@PathVariable("id") UUID id,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        return aiInvoiceService.rematch(id, user == null ? null : user.fullName());
    }

    @PostMapping("/invoice-scans/{id}/reread")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse reread(@PathVariable("id") UUID id,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        return pagesService.reread(id, user == null ? null : user.fullName());
    }

    @GetMapping("/usage")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.UsageReport usage(@RequestParam(value = "month", required = false) String month) {
        // The month is passed as the raw string, so parsing and the absent case are left to the
        // service.
        return aiInvoiceService.usage(month);
    }

    @PostMapping("/invoice-scans/{id}/reject")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public AiDtos.ScanResponse reject(@PathVariable("id") UUID id,
                                      @RequestBody(required = false) AiDtos.RejectRequest request,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // With no body the reason is null; user.fullName() is called without a null check.
        return aiInvoiceService.reject(id, request == null ? null : request.reason(), user.fullName());
    }

    @GetMapping(value = {"/mobile", "/mobile/"}, produces = "text/html;charset=UTF-8")
    public ResponseEntity<String> mobile() throws IOException {
        // The file is read from the classpath on each request and the stream is closed by
        // try-with-resources; a missing resource surfaces as an IOException.
        try (InputStream in = new ClassPathResource("static/api/ai/mobile/index.html").getInputStream()) {
            return ResponseEntity.ok()
                .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .body(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

}
