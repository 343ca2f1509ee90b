package bg.market.purchase.service;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private final PartnerServiceClient partnerServiceClient;
    private final ProductServiceClient productServiceClient;
    private final ObjectMapper objectMapper;

    private void rememberSupplierNames(AiInvoiceScan scan,
                                       AiDtos.ApproveRequest request,
                                       String supplierName,
                                       String approvedBy) {
        // По точка „артикулно име“: това, с което доставчикът ни описва
        // артикула във фактурата, се запомня към крайния ни избор (SKU).
        AiDtos.InvoiceDraft draft = draftOf(scan);
        if (draft == null || draft.lines() == null) return;

        for (AiDtos.ApproveLine line : request.lines()) {
            if (line.articleId() == null) continue;
            draft.lines().stream()
                    .filter(d -> d.articleId() != null
                            && d.articleId().equals(line.articleId()))
                    .map(AiDtos.DraftLine::name)
                    .filter(n -> n != null && !n.isBlank())
                    .findFirst()
                    .ifPresent(documentName -> {
                        try {
                            productServiceClient.rememberName(line.articleId(),
                                    new ProductServiceClient.RememberNameRequest(
                                            documentName, request.supplierId(), nz(supplierName)));
                        } catch (RuntimeException ignored) {
                            // best-effort
                        }
                    });
        }
    }

    private void rememberSupplierSpelling(AiInvoiceScan scan, AiDtos.ApproveRequest request, String approvedBy) {
        // Запомня името на доставчика от фактурата само ако съвпадението не е било
        // EXACT или човекът е избрал друг доставчик.
        try {
            if (request.supplierId() == null || scan.getResultJson() == null) return;
            AiDtos.InvoiceDraft read = objectMapper.readValue(scan.getResultJson(), AiDtos.InvoiceDraft.class);
            if (blank(read.supplierName())) return;

            boolean personDecided = read.supplierMatch() != AiDtos.MatchLevel.EXACT
                    || !request.supplierId().equals(read.supplierId());

            if (!personDecided) return; // автоматично съвпадение => нищо ново за запомняне

            partnerServiceClient.rememberDocumentName(
                    request.supplierId(),
                    new PartnerServiceClient.RememberDocumentNameRequest(
                            read.supplierName().trim(), approvedBy));
        } catch (IOException | RuntimeException ignored) {
            // best-effort
        }
    }

    private static String clip(String s, int max) {
        if (s == null) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }
}
