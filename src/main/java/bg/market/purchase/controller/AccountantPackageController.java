/*
 * Serves two admin-only endpoints for a monthly accountant package, optionally limited to one
 * location: a JSON summary and a streamed ZIP download. Both parse the month with
 * EmployeeController.parseMonth, have the service collect the package data once, and build the
 * summary from that same data object. The download passes that one collected data object to both
 * the summary and the archive writer, so the two match. If sales could not be read, the download
 * answers 503 with a JSON message instead of sending a package.
 */
package bg.market.purchase.controller;

import bg.market.purchase.accountant.AccountantPackageData;
import bg.market.purchase.accountant.AccountantPackageService;
import bg.market.purchase.dto.AccountantDtos;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.util.UUID;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/api/expenses/accountant-package")
@PreAuthorize("hasRole('ADMIN')")
public class AccountantPackageController {

    private final AccountantPackageService service;

    public AccountantPackageController(AccountantPackageService service) {
        this.service = service;
    }

    @GetMapping("/summary")
    public AccountantDtos.Summary summary(
            @RequestParam(value = "month", required = false) String month,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // No salesAvailable check is made here, so the summary is built from whatever collect
        // returned, even when sales could not be read.
        return service.summary(service.collect(EmployeeController.parseMonth(month), locationId));
    }

    @GetMapping
    public ResponseEntity<StreamingResponseBody> download(
            @RequestParam(value = "month", required = false) String month,
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestHeader("Authorization") String authorization) {

        YearMonth m = EmployeeController.parseMonth(month);
        AccountantPackageData data = service.collect(m, locationId);

        // This is tested before any bytes are streamed, so the client gets a 503 status rather
        // than a ZIP that is missing sales.
        if (!data.salesAvailable()) {
            // The JSON is concatenated by hand; Instant.toString yields an ISO-8601 UTC string
            // with no quotes or backslashes, so it needs no escaping.
            String body = "{\"timestamp\":\"" + Instant.now()
                    + "\",\"message\":\"Продажбите не можаха да се прочетат - пакетът няма"
                    + " да е пълен. Опитайте отново след малко.\"}";
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(out -> out.write(body.getBytes(StandardCharsets.UTF_8)));
        }

        AccountantDtos.Summary summary = service.summary(data);

        // The lambda runs after this method returns, writing to the response stream; it captures
        // data, summary and the raw Authorization header value for writeZip to use then.
        StreamingResponseBody zip = out ->
                service.writeZip(data, summary, authorization, out);

        // Passing a charset to filename makes Spring emit an encoded filename* parameter, so a
        // non-ASCII name from fileName(m) reaches the browser intact.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .header("Content-Disposition", ContentDisposition.attachment()
                        .filename(AccountantPackageService.fileName(m), StandardCharsets.UTF_8)
                        .build().toString())
                .body(zip);
    }
}
