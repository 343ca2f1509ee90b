/*
 * Serves warehouse and admin users the WMS layer over purchase invoices. It reads a document's WMS
 * view, sets one line's WMS data, lists the contents of an SSCC box for a date, and imports a CSV
 * onto a document. Each method delegates to WmsReceiptService or WmsCsvImport. All four paths
 * match the licence filter's pattern, so without the licence they answer 403 before reaching this
 * class.
 */
package bg.market.purchase.wms;

import bg.market.purchase.security.AuthenticatedUser;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.util.unit.DataSize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Warehouse-specific HTTP surface over purchase invoices, guarded by the
 * WMS licence filter.
 */
@RestController
@RequestMapping("/api/purchase-invoices")
@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
public class WmsReceiptController {

    private final WmsReceiptService receipts;
    private final WmsCsvImport csvImport;
    /**
     * Comes from wms.import.max-file-size and defaults to 5MB. DataSize counts that in binary
     * units: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private final DataSize maxFileSize;

    public WmsReceiptController(WmsReceiptService receipts,
                                WmsCsvImport csvImport,
                                @Value("${wms.import.max-file-size:5MB}") DataSize maxFileSize) {
        this.receipts = receipts;
        this.csvImport = csvImport;
        this.maxFileSize = maxFileSize;
    }

    /** Set the line's WMS data. */
    @PutMapping("/{id}/lines/{lineId}/wms")
    public WmsReceiptDtos.LineView setLine(@PathVariable("id") UUID id,
                                           @PathVariable("lineId") UUID lineId,
                                           @KeepsUnsent @Valid @RequestBody WmsReceiptDtos.LineRequest request) {
        // @Valid rejects an invalid body before the service is reached.
        return receipts.setLine(id, lineId, request, SentFields.current());
    }

    /** The WMS layer over a document. */
    @GetMapping("/{id}/wms")
    public WmsReceiptDtos.ReceiptView receipt(@PathVariable("id") UUID id) {
        return receipts.receipt(id);
    }

    /** Contents of the box with the given SSCC for a date. */
    @GetMapping("/wms/sscc/{code}")
    public List<WmsReceiptDtos.BoxLine> box(@PathVariable("code") String code,
                                            @RequestParam("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // A missing date, or one not in yyyy-MM-dd form, fails binding before the service is
        // called.
        return receipts.box(code, date);
    }

    /**
     * Import a CSV onto a document. Files above the configured size limit are
     * refused before being read.
     */
    @PostMapping(value = "/{id}/wms-import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public WmsCsvImport.Result importCsv(@PathVariable("id") UUID id,
                                         @RequestParam("file") MultipartFile file,
                                         @AuthenticationPrincipal AuthenticatedUser user) throws IOException {
        // The check uses the size reported for the upload and runs before getBytes, so an
        // oversized file is never loaded. A file exactly at the limit passes. Example with the
        // default: a 6,000,000-byte file exceeds 5,242,880 and is reported as 5859 KB against 5120
        // KB.
        if (file.getSize() > maxFileSize.toBytes()) {
            throw new WmsFileTooLargeException("Файлът е " + file.getSize() / 1024
                    + " KB - за внос на редове се приема до " + maxFileSize.toKilobytes()
                    + " KB. Раздели го на по-малки.");
        }
        // The whole file is read into memory, within the limit checked above. The caller's full
        // name is passed to the import.
        return csvImport.importCsv(id, file.getBytes(), user.fullName());
    }
}
