package bg.market.purchase.controller;

import bg.market.purchase.dto.TraceabilityDtos;
import bg.market.purchase.pdf.TraceabilityPdfGenerator;
import bg.market.purchase.service.TraceabilityService;

import feign.FeignException;

import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Traceability of articles and lots, built from what the warehouse reports,
 * and the traceability register, as data and as PDF.
 *
 * <p>Failed warehouse calls are turned into a readable message by
 * {@link #downstreamFailed}.
 */
@RestController
@RequestMapping("/api/traceability")
public class TraceabilityController {

    private final TraceabilityService service;
    private final TraceabilityPdfGenerator pdf;

    public TraceabilityController(TraceabilityService service, TraceabilityPdfGenerator pdf) {
        this.service = service;
        this.pdf = pdf;
    }

    /**
     * The trace of one article.
     */
    @GetMapping("/articles/{articleId}")
    public TraceabilityDtos.ArticleTrace article(@PathVariable("articleId") UUID articleId) {
        return service.articleTrace(articleId);
    }

    /**
     * One lot's events, a page at a time, optionally narrowed to one article.
     */
    @GetMapping("/lots/{batchId}")
    public TraceabilityDtos.LotEvents lot(@PathVariable("batchId") UUID batchId,
                                          @RequestParam(value = "articleId", required = false) UUID articleId,
                                          @RequestParam(value = "page", defaultValue = "0") int page,
                                          @RequestParam(value = "size", defaultValue = "100") int size) {
        // Pages count from 0 and default to 100 events. Page and size reach the service unchecked.
        return service.lotEvents(batchId, articleId, page, size);
    }

    /**
     * The article trace as a PDF.
     */
    @GetMapping(value = "/articles/{articleId}/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> articlePdf(@PathVariable("articleId") UUID articleId) {
        // The PDF uses the same trace as the article endpoint and downloads as
        // traceability-<articleId>.pdf.
        byte[] bytes = pdf.article(service.articleTrace(articleId));
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=traceability-" + articleId + ".pdf")
                .contentType(MediaType.APPLICATION_PDF)
                .body(bytes);
    }

    // ---- The traceability register ----------------------------------------------------------------------

    /**
     * The traceability register for the given dates; both ends are optional.
     */
    @GetMapping("/register")
    public TraceabilityDtos.Register register(@RequestParam(value = "from", required = false)
                                              @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                              @RequestParam(value = "to", required = false)
                                              @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        return service.register(from, to);
    }

    /**
     * The register as a PDF, built from the same data as {@link #register}.
     */
    @GetMapping(value = "/register/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> registerPdf(@RequestParam(value = "from", required = false)
                                              @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                              @RequestParam(value = "to", required = false)
                                              @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // The file name takes its dates from the returned register, not the query. An omitted end
        // therefore shows whatever the service put in the register.
        TraceabilityDtos.Register register = service.register(from, to);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=traceability-register-"
                        + register.from() + "-" + register.to() + ".pdf")
                .contentType(MediaType.APPLICATION_PDF)
                .body(pdf.register(register));
    }

    /**
     * A failed warehouse call: 404 when the warehouse does not know the lot or
     * article, 502 for anything else.
     */
    @ExceptionHandler(FeignException.class)
    public ResponseEntity<Map<String, Object>> downstreamFailed(FeignException ex) {
        // LinkedHashMap keeps "timestamp" ahead of "message" in the JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", Instant.now().toString());
        // Only 404 means the lot or article is unknown. Any other status ends in the "no answer"
        // text with the status appended when positive, e.g. 503 gives " (503)". Nothing is
        // appended when no HTTP status came back.
        body.put("message", ex.status() == 404
                ? "Складът не познава тази партида или артикул (или още не е обновен за проследимост)."
                : "Складът не отговори - проследимостта не може да се състави сега."
                        + (ex.status() > 0 ? " (" + ex.status() + ")" : ""));
        // As a controller-level handler, this catches FeignException only from this controller's
        // endpoints. Everything other than 404 becomes 502 Bad Gateway.
        return ResponseEntity.status(ex.status() == 404 ? HttpStatus.NOT_FOUND : HttpStatus.BAD_GATEWAY).body(body);
    }
}
