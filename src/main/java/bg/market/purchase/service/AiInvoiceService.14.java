package bg.market.purchase.service;
import bg.market.purchase.ai.PageLook;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.AiPageLink;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.AiPageLinkRepository;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiInvoiceService {

    private final AiInvoiceScanRepository scanRepository;
    private final ObjectMapper objectMapper;

    /** Store local time, used for the timestamps shown in the sentences below. */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    /** Pending page-to-document suggestions; may be absent. */
    private AiPageLinkRepository pageLinks;

    /**
     * Builds the Bulgarian explanation for a document whose approval started but did not finish:
     * when and by whom, why it stopped, and what "approve again" and "reject" can still do.
     */
    static String unfinishedSentence(AiInvoiceScan scan, PurchaseInvoice invoice, Boolean booked,
                                     boolean resolved, Instant settlesAt, PurchaseInvoiceLine failed,
                                     boolean leaveOut, List<Integer> ownPageNos) {
        StringBuilder s = new StringBuilder("Одобряването на този документ започна");
        if (scan.getApprovalStartedAt() != null) {
            s.append(" на ").append(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                    .format(scan.getApprovalStartedAt().atZone(STORE_ZONE)));
        }
        if (scan.getApprovalStartedBy() != null && !scan.getApprovalStartedBy().isBlank()) {
            s.append(" (").append(scan.getApprovalStartedBy().trim()).append(")");
        }
        String failure = scan.getApprovalFailure() == null ? ""
                : scan.getApprovalFailure().trim().replaceAll("[.\\s]+$", "");
        if (failure.isEmpty() && scan.getApprovalBookingSince() != null) {
            failure = "програмата спря, докато стоката се заприхождаваше";
        }
        s.append(", но не завърши").append(failure.isEmpty() ? "" : ": " + failure).append(". ");

        if (invoice == null) {
            s.append("Доставката, която то записа, вече я няма - „Откажи“ освобождава документа, за да се одобри наново.");
        } else {
            String number = invoice.getInvoiceNumber() == null || invoice.getInvoiceNumber().isBlank()
                    ? "" : " № " + invoice.getInvoiceNumber().trim();
            s.append("Доставката").append(number)
                    .append(" е записана в Операции → Доставки и чака.");
            if (resolved) {
                s.append(" Междувременно е заприходена оттам - „Одобри отново“ само отбелязва документа като въведен; отказ не е възможен.");
            } else if (Boolean.TRUE.equals(booked)) {
                s.append(" Част от стоката ѝ вече е заприходена в склада - документът може само да се довърши („Одобри отново“), точно както е записан: нищо няма да се заприходи втори път. Отказ не е възможен.");
            } else if (Boolean.FALSE.equals(booked)) {
                s.append(" Нищо от стоката не е заприходено. „Одобри отново“ я довършва точно както е записана; „Откажи“ отменя недовършената доставка (изведена сума за нея отново чака документа си) и документът се връща за поправка.");
            } else {
                s.append(" „Одобри отново“ я довършва точно както е записана - нищо не се заприхожда втори път; „Откажи“ я отменя само ако нищо от стоката не е заприходено (складът се пита).");
            }
            if (failed != null && !resolved) {
                s.append(" Спира на ред „").append(failed.getArticleName() == null ? "артикул"
                                : failed.getArticleName().trim())
                        .append("“ - докато складът не го приема, „Одобри отново“ пак ще спре на него. Изход: ")
                        .append(leaveOut ? "„Одобри без този ред“ (махнат от доставката, останалото довършено) или " : "")
                        .append("поправи или махни реда в Операции → Доставки (доставка")
                        .append(number).append(" - там могат да се поправят или махат само редовете, от които нищо не е заприходено), после ")
                        .append("„Одобри отново“.");
            }
            if (!resolved && !Boolean.TRUE.equals(booked) && settlesAt != null) {
                s.append(" Складът може още да довършва заприхождаване, което одобряването беше започнало (връзката с него прекъсна или програмата спря) - до ")
                        .append(DateTimeFormatter.ofPattern("HH:mm:ss").format(settlesAt.atZone(STORE_ZONE)))
                        .append(" „Откажи“ и промени по доставката не са възможни; „Одобри отново“ е възможно и сега.");
            }
        }
        if (ownPageNos != null && !ownPageNos.isEmpty()) {
            s.append(" Страница ")
                    .append(ownPageNos.stream().map(n -> n == null ? "?" : String.valueOf(n))
                            .collect(Collectors.joining(", ")))
                    .append(" има свое недовършено одобряване - раздели я (✂): тя става отделен документ със свои „Одобри отново“ и „Откажи“; този документ се довършва след това.");
        }
        s.append(" Докато одобряването не завърши, документът не се свързва с други страници, не се разделя, не се чете наново и стоките му не се променят.");
        return s.toString();
    }

    /** The purchase invoice an approved scan was entered as, otherwise null. */
    static UUID enteredAs(AiInvoiceScan scan) {
        return scan.getStatus() == AiInvoiceScan.Status.APPROVED ? scan.getPurchaseInvoiceId() : null;
    }

    /**
     * Maps scans to responses, loading the continuation pages of the listed scans and their pending
     * page-link suggestions in batches rather than per row.
     */
    private List<AiDtos.ScanResponse> toResponses(List<AiInvoiceScan> scans) {
        if (scans.isEmpty()) return new ArrayList<>();
        List<java.util.UUID> ids = scans.stream().map(AiInvoiceScan::getId).toList();
        Map<java.util.UUID, List<AiInvoiceScan>> pagesByHead = new HashMap<>();
        for (AiInvoiceScan page : scanRepository.findByContinuationOfIn(ids)) {
            pagesByHead.computeIfAbsent(page.getContinuationOf(), k -> new ArrayList<>()).add(page);
        }
        Map<java.util.UUID, AiPageLink> suggestions = new HashMap<>();
        if (pageLinks != null) {
            Map<java.util.UUID, Boolean> open = new HashMap<>();
            for (AiPageLink link : pageLinks.findByPageScanIdInAndStatus(ids, AiPageLink.Status.SUGGESTED)) {
                // Only suggestions pointing at a head that is still open are shown.
                if (!open.computeIfAbsent(link.getHeadScanId(), this::headOpen)) continue;
                // Per page, the newest suggestion wins.
                suggestions.merge(link.getPageScanId(), link,
                        (a, b) -> a.getCreatedAt() != null && b.getCreatedAt() != null
                                && b.getCreatedAt().isAfter(a.getCreatedAt()) ? b : a);
            }
        }
        List<AiDtos.ScanResponse> out = new ArrayList<>();
        for (AiInvoiceScan scan : scans) {
            out.add(toResponse(scan, pagesByHead, suggestions));
        }
        return out;
    }

    private boolean headOpen(java.util.UUID headId) {
        return headId != null && scanRepository.findById(headId).map(AiPagesService::open).orElse(false);
    }

    /** Measures the page layout of a picture as JSON; any failure answers null. */
    private static String lookOf(byte[] picture) {
        try {
            PageLook look = PageLook.measure(picture);
            return look == null ? null : look.toJson();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The edited draft if it reads, else the recognized result; null when neither reads. */
    AiDtos.InvoiceDraft draftOf(AiInvoiceScan scan) {
        for (String json : new String[]{scan.getEditedJson(), scan.getResultJson()}) {
            if (json == null) continue;
            try {
                return objectMapper.readValue(json, AiDtos.InvoiceDraft.class);
            } catch (IOException ignored) {
                // try the other one, then give up quietly
            }
        }
        return null;
    }

    /**
     * Saves the edited draft and/or the document file name of a recognized scan. The scan is locked
     * for the write.
     */
    @Transactional
    public AiDtos.ScanResponse saveDraft(UUID id, AiDtos.InvoiceDraft draft, String documentFile, String editedBy) {
        return saveDraft(id, draft, documentFile, null, editedBy);
    }

    /** {@code pages} is passed on to the stale-copy check. */
    @Transactional
    public AiDtos.ScanResponse saveDraft(UUID id, AiDtos.InvoiceDraft draft, String documentFile, Integer pages,
                                         String editedBy) {
        AiInvoiceScan scan = lockScan(id);
        refuseFiled(scan, "няма чернова, която да се променя");
        if (scan.getStatus() != AiInvoiceScan.Status.RECOGNIZED) {
            throw new IllegalStateException("Това разпознаване вече е приключено - не може да се променя.");
        }
        if (draft != null) {
            refuseStaleCopy(scan, draft, pages);
            refuseOtherGoods(scan, draft);
            // The stored visual verdict is carried over into the saved draft.
            try {
                scan.setEditedJson(objectMapper.writeValueAsString(keepVisualVerdict(draftOf(scan), draft)));
            } catch (IOException e) {
                throw new IllegalStateException("Черновата не можа да се запише: " + e.getMessage(), e);
            }
            scan.setEditedBy(editedBy);
            scan.setEditedAt(Instant.now());
        }
        if (documentFile != null && !documentFile.isBlank()) {
            scan.setDocumentFile(documentFile.trim());
        }
        return toResponse(scanRepository.save(scan));
    }

}
