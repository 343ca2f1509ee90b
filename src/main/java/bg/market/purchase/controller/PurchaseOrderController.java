/*
 * Exposes purchase orders under /api/purchase-orders: creating, listing, editing lines, sending,
 * cancelling and closing go through PurchaseOrderService. It also serves two downloads, a PDF from
 * PurchaseOrderPdfGenerator and a CSV assembled here. Changes need the WAREHOUSE or ADMIN role,
 * while reads and both downloads have no role check. The CSV is semicolon-separated, starts with a
 * byte-order mark, ends rows with CRLF and writes decimals with a comma.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.pdf.PurchaseOrderPdfGenerator;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.PurchaseOrderService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Поръчки за доставка (заявки).
 */
@RestController
@RequestMapping("/api/purchase-orders")
public class PurchaseOrderController {

	/**
	 * Handles all order reads and changes, and supplies the data for both documents.
	 */
	private final PurchaseOrderService purchaseOrderService;
	/**
	 * Used only by the PDF download.
	 */
	private final PurchaseOrderPdfGenerator pdfGenerator;

	public PurchaseOrderController(PurchaseOrderService purchaseOrderService,
			PurchaseOrderPdfGenerator pdfGenerator) {
		this.purchaseOrderService = purchaseOrderService;
		this.pdfGenerator = pdfGenerator;
	}

	/** Създава нова поръчка. */
	@PostMapping
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public ResponseEntity<PurchaseOrderDtos.Response> create(
			@Valid @RequestBody PurchaseOrderDtos.CreateRequest request,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// Answers 201 Created, with the created order as the body.
		return ResponseEntity.status(HttpStatus.CREATED)
				.body(purchaseOrderService.create(request, user.fullName()));
	}

	/** Списъкът с поръчки; при зададен доставчик — отворените му поръчки. */
	@GetMapping
	public List<PurchaseOrderDtos.Response> list(
			@RequestParam(value = "openOnly", defaultValue = "false") boolean openOnly,
			@RequestParam(value = "supplierId", required = false) UUID supplierId) {
		// A supplierId takes precedence and openOnly is then ignored. For example,
		// ?openOnly=false&supplierId=X still returns only X's open orders.
		return supplierId != null
				? purchaseOrderService.openForSupplier(supplierId)
				: purchaseOrderService.list(openOnly);
	}

	@GetMapping("/{id}")
	public PurchaseOrderDtos.Response getById(@PathVariable("id") UUID id) {
		return purchaseOrderService.getById(id);
	}

	/** Обновява редовете на поръчката. */
	@PutMapping("/{id}/lines")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseOrderDtos.Response updateLines(@PathVariable("id") UUID id,
			@KeepsUnsent @Valid @RequestBody PurchaseOrderDtos.UpdateLinesRequest request) {
		// Replaces the lines with the @KeepsUnsent body plus SentFields.current(). No user name is
		// passed here, unlike send, cancel and close.
		return purchaseOrderService.updateLines(id, request, SentFields.current());
	}

	@PostMapping("/{id}/send")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseOrderDtos.Response send(@PathVariable("id") UUID id,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// The user's full name goes with the id, as in cancel and close below.
		return purchaseOrderService.send(id, user.fullName());
	}

	@PostMapping("/{id}/cancel")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseOrderDtos.Response cancel(@PathVariable("id") UUID id,
			@AuthenticationPrincipal AuthenticatedUser user) {
		return purchaseOrderService.cancel(id, user.fullName());
	}

	/** Ръчно затваряне на поръчката. */
	@PostMapping("/{id}/close")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseOrderDtos.Response close(@PathVariable("id") UUID id,
			@AuthenticationPrincipal AuthenticatedUser user) {
		return purchaseOrderService.close(id, user.fullName());
	}

	/**
	 * PDF документ на поръчката.
	 */
	@GetMapping(value = "/{id}/document/pdf", produces = "application/pdf")
	public ResponseEntity<byte[]> documentPdf(@PathVariable("id") UUID id) {
		// The PDF data comes from findForDocument, while the CSV below uses getById. The whole
		// file is built in memory as a byte array.
		byte[] pdf = pdfGenerator.generate(purchaseOrderService.findForDocument(id));
		// The order's UUID appears in the download filename, e.g. purchase-order-<uuid>.pdf.
		return ResponseEntity.ok()
				.header("Content-Disposition",
						"attachment; filename=purchase-order-" + id + ".pdf")
				.contentType(MediaType.APPLICATION_PDF)
				.body(pdf);
	}

	/**
	 * CSV (разделен с ;) документ на поръчката с UTF-8 BOM; количеството е без излишни нули след десетичната запетая.
	 */
	@GetMapping(value = "/{id}/document/csv", produces = "text/csv")
	public ResponseEntity<byte[]> documentCsv(@PathVariable("id") UUID id) {
		// Every CSV field is taken from the same response the JSON getById endpoint returns.
		PurchaseOrderDtos.Response order = purchaseOrderService.getById(id);
		StringBuilder sb = new StringBuilder();
		// Encoded as UTF-8, this char becomes the three-byte BOM at the start of the file.
		sb.append('\ufeff'); // UTF-8 BOM
		// Title row. The order number is written as is, and only the supplier name goes through
		// csv().
		sb.append("Заявка;").append(order.orderNumber()).append(";Доставчик;")
				.append(csv(order.supplierName())).append("\r\n");
		// Header with seven columns, matching the seven fields written per line below.
		sb.append("№;Артикул;PLU;Баркод;Мярка;Количество;")
				.append("Ед. цена без ДДС").append("\r\n");
		// Row numbers start at 1 and count only order lines.
		int number = 1;
		for (PurchaseOrderDtos.LineResponse line : order.lines()) {
			// Quantity drops trailing zeros and switches to a decimal comma: 12.500 becomes
			// "12,5". toPlainString keeps 100, which is 1E+2 after stripping, as "100". Price
			// keeps its scale (3.50 becomes "3,50") and is empty when null, as is a null PLU.
			sb.append(number++).append(';')
					.append(csv(line.articleName())).append(';')
					.append(line.pluCode() == null ? "" : line.pluCode()).append(';')
					.append(csv(line.barcode())).append(';')
					.append(csv(line.unit())).append(';')
					.append(line.orderedQuantity().stripTrailingZeros()
							.toPlainString().replace('.', ',')).append(';')
					.append(line.unitPriceExclVat() == null ? "" : line.unitPriceExclVat()
							.toPlainString().replace('.', ',')).append("\r\n");
		}
		// The content type states charset UTF-8, matching the bytes encoded below.
		return ResponseEntity.ok()
				.header("Content-Disposition",
						"attachment; filename=purchase-order-" + id + ".csv")
				.contentType(new MediaType("text", "csv", StandardCharsets.UTF_8))
				.body(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Екранира стойност за CSV — ако съдържа ; или кавичка, я пуска в "". */
	private static String csv(String value) {
		// A null value becomes an empty field.
		if (value == null) {
			return "";
		}
		// Each quote is doubled, then the value is wrapped in quotes if it holds ; or ". For
		// example, a;b"c becomes "a;b""c".
		String escaped = value.replace("\"", "\"\"");
		return (escaped.contains(";") || escaped.contains("\"")) ? "\"" + escaped + "\"" : escaped;
	}
}
