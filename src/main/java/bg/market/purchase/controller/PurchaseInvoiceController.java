/*
 * Exposes the purchase-invoice (delivery receipt) REST API under /api/purchase-invoices and hands
 * every call straight to PurchaseInvoiceService, returning its result unchanged. Endpoints that
 * change data require the WAREHOUSE or ADMIN role. The GET endpoints carry no @PreAuthorize, so
 * any caller admitted by the wider security setup can read. Most changes also pass the
 * authenticated user's full name to the service. The document-details update is the only endpoint
 * here that also passes SentFields.current().
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.AddInvoiceLineRequest;
import bg.market.purchase.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.purchase.dto.CreateFreeDeliveryRequest;
import bg.market.purchase.dto.PagedResponse;
import bg.market.purchase.dto.PurchaseInvoiceResponse;
import bg.market.purchase.dto.PurchaseOrderDtos;
import bg.market.purchase.dto.SetInvoiceNumberRequest;
import bg.market.purchase.dto.SupplierArticleResponse;
import bg.market.purchase.dto.UpdateDocumentDetailsRequest;
import bg.market.purchase.dto.UpdateLineQuantityRequest;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.PurchaseInvoiceService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/purchase-invoices")
public class PurchaseInvoiceController {

	/**
	 * Sole collaborator. Responses are built by the service, not by this controller.
	 */
	private final PurchaseInvoiceService purchaseInvoiceService;

	public PurchaseInvoiceController(PurchaseInvoiceService purchaseInvoiceService) {
		// Constructor injection, so the field can stay final.
		this.purchaseInvoiceService = purchaseInvoiceService;
	}

	@PostMapping("/free")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse createFree(@Valid @RequestBody CreateFreeDeliveryRequest request,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// @Valid rejects a bad body with a 400 before this line runs. The creating user's full
		// name goes to the service with the request.
		return purchaseInvoiceService.createFreeInvoice(request, user.fullName());
	}

	@DeleteMapping("/{id}")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteEmptyFreeDelivery(@PathVariable("id") UUID invoiceId) {
		// Returns 204 with no body. Any rule about which invoices may be deleted is left to the
		// service.
		purchaseInvoiceService.deleteEmptyFreeDelivery(invoiceId);
	}

	@PostMapping("/{id}/invoice-number")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse setInvoiceNumber(@PathVariable("id") UUID invoiceId,
			@Valid @RequestBody SetInvoiceNumberRequest request,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// Returns the whole updated invoice, so the client can refresh its view from this
		// response.
		return purchaseInvoiceService.setInvoiceNumber(invoiceId, request, user.fullName());
	}

	@PostMapping("/{id}/document-details")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse updateDocumentDetails(@PathVariable("id") UUID invoiceId,
			@KeepsUnsent @Valid @RequestBody UpdateDocumentDetailsRequest request,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// The body is marked @KeepsUnsent, and whatever SentFields.current() holds at this point
		// in the request is handed to the service with it. PurchaseOrderController.updateLines
		// uses the same pairing.
		return purchaseInvoiceService.updateDocumentDetails(invoiceId, request, user.fullName(),
				SentFields.current());
	}

	@PostMapping("/{id}/lines")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse addLine(@PathVariable("id") UUID invoiceId,
			@Valid @RequestBody AddInvoiceLineRequest request,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// Adds a line and returns the updated invoice, not just the new line.
		return purchaseInvoiceService.addLine(invoiceId, request, user.fullName());
	}

	@DeleteMapping("/{id}/lines/{lineId}")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse removeLine(@PathVariable("id") UUID invoiceId,
			@PathVariable("lineId") UUID lineId,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// Unlike deleting a whole invoice, removing a line returns the updated invoice instead of
		// 204.
		return purchaseInvoiceService.removeLine(invoiceId, lineId, user.fullName());
	}

	/**
	 * Коригира количеството по ред в приемателница.
	 */
	@PatchMapping("/{id}/lines/{lineId}")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse updateLineQuantity(@PathVariable("id") UUID invoiceId,
			@PathVariable("lineId") UUID lineId,
			@Valid @RequestBody UpdateLineQuantityRequest request,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// Both the invoice id and the line id go to the service, which decides whether the line
		// belongs to that invoice.
		return purchaseInvoiceService.updateLineQuantity(invoiceId, lineId, request, user.fullName());
	}

	@PostMapping("/{id}/order")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse linkOrder(@PathVariable("id") UUID invoiceId,
			@Valid @RequestBody PurchaseOrderDtos.LinkRequest request) {
		// Only purchaseOrderId is taken from the LinkRequest, and no user name is passed, unlike
		// most other changes here.
		return purchaseInvoiceService.linkOrder(invoiceId, request.purchaseOrderId());
	}

	@DeleteMapping("/{id}/order")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse unlinkOrder(@PathVariable("id") UUID invoiceId) {
		// Takes no body and no user, only the invoice id.
		return purchaseInvoiceService.unlinkOrder(invoiceId);
	}

	@PostMapping("/{id}/complete")
	@PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
	public PurchaseInvoiceResponse completeProcessing(@PathVariable("id") UUID invoiceId,
			@AuthenticationPrincipal AuthenticatedUser user) {
		// Called once the lines are entered. The user's name goes to the service with the id.
		return purchaseInvoiceService.completeProcessing(invoiceId, user.fullName());
	}

	@GetMapping("/{id}")
	public PurchaseInvoiceResponse getById(@PathVariable("id") UUID invoiceId) {
		// Read-only, no role check.
		return purchaseInvoiceService.getById(invoiceId);
	}

	@GetMapping("/pending")
	public List<PurchaseInvoiceResponse> listPending() {
		// Subset of listAll as chosen by the service.
		return purchaseInvoiceService.listPending();
	}

	@GetMapping
	public List<PurchaseInvoiceResponse> listAll() {
		// Returns the full list with no paging. The article history endpoint below is the only
		// paged one.
		return purchaseInvoiceService.listAll();
	}

	/** История на доставки за артикул, по страници. */
	@GetMapping("/by-article/{articleId}")
	public PagedResponse<ArticleDeliveryHistoryEntryResponse> deliveryHistoryByArticle(
			@PathVariable("articleId") UUID articleId,
			@RequestParam(value = "page", defaultValue = "0") int page,
			@RequestParam(value = "size", defaultValue = "20") int size) {
		// page defaults to 0 and size to 20 and reach the service unchecked. For example, ?page=2
		// asks for page 2 with 20 entries per page.
		return purchaseInvoiceService.getDeliveryHistoryForArticle(articleId, page, size);
	}

	/** Артикулите на доставчика. */
	@GetMapping("/by-supplier/{supplierId}/articles")
	public List<SupplierArticleResponse> articlesForSupplier(@PathVariable("supplierId") UUID supplierId) {
		// Gets the articles for this supplier from the service, e.g. to pick from when adding
		// lines.
		return purchaseInvoiceService.listArticlesForSupplier(supplierId);
	}
}
