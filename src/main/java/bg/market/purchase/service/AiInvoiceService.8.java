package bg.market.purchase.service;

import bg.market.ai.AiException;
import bg.market.ai.InvoiceRecognizer;
import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.ai.AiProperties;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    /** Статусите, които таксуват разпознаване — броят се и за лимита. */
    private static final List<AiInvoiceScan.Status> PAID = List.of(AiInvoiceScan.Status.RECOGNIZED,
            AiInvoiceScan.Status.APPROVED, AiInvoiceScan.Status.REJECTED);

    private final AiInvoiceScanRepository scanRepository;
    private final InvoiceRecognizer recognizer;
    private final AiProperties properties;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;
    private final ObjectMapper objectMapper;

    /** Полетата, по които се разбира дали сканирането е променено между четенето и записа. */
    record Snapshot(AiInvoiceScan.Status status, UUID continuationOf, Integer pageNo,
                    String editedJson, String resultJson) {
        static Snapshot of(AiInvoiceScan s) {
            return new Snapshot(s.getStatus(), s.getContinuationOf(), s.getPageNo(),
                    s.getEditedJson(), s.getResultJson());
        }
    }

    /** Копието, което се праща за разпознаване, и неговият тип. */
    record Prepared(byte[] bytes, String mediaType) {}

    /** Фактурата, препозната на изправения кадър. */
    record Upright(byte[] image, RecognizedInvoice read) {}

    /** Празна чернова за снимка, която не е прочетена; редовете се въвеждат ръчно. */
    private static AiDtos.InvoiceDraft unreadDraft(AiInvoiceScan pending) {
        String why = pending.getError() == null || pending.getError().isBlank()
                ? "" : " (" + pending.getError() + ")";
        return new AiDtos.InvoiceDraft(null, null, null, null, null,
                AiDtos.MatchLevel.NONE, List.of(), null, null, null,
                "EUR", List.of(), null, null, null, null, null,
                "Снимката не беше прочетена" + why
                        + " - документът е прикачен на ръка и редовете се въвеждат ръчно.",
                List.of());
    }

    /**
     * Прикачва черновата към избраната чакаща фактура. Ако доставчикът или сумата не съвпадат
     * сигурно, доставчикът се взема от чакащата фактура, а липсващата сума — от нейната.
     */
    private AiDtos.InvoiceDraft attachByHand(AiDtos.InvoiceDraft draft, UUID pending) {
        AiDtos.InvoiceDraft base = attachTo(draft, pending);
        if (base.pendingInvoiceId() == null) {
            return base;
        }
        PurchaseInvoice pi = purchaseInvoiceRepository.findById(pending).orElseThrow();

        boolean sameBusiness = Objects.equals(pi.getSupplierId(), base.supplierId());
        boolean noTotal = base.totalInclVat() == null;
        if (sameBusiness && !noTotal && base.supplierMatch() == AiDtos.MatchLevel.EXACT) {
            return base;
        }

        List<String> warnings = new ArrayList<>(base.warnings() == null ? List.of() : base.warnings());
        if (!sameBusiness && draft.supplierId() != null) {
            String named = (draft.matchedSupplierName() != null
                    ? draft.matchedSupplierName() : draft.supplierName());
            warnings.add("Прочетен като „" + named
                    + "“ - прикачен на ръка към изведената сума за " + pi.getSupplierName() + ".");
        }
        return new AiDtos.InvoiceDraft(base.supplierName(), base.supplierEik(),
                base.supplierVatNumber(),
                pi.getSupplierId(), pi.getSupplierName(), AiDtos.MatchLevel.EXACT,
                base.supplierCandidates(), base.invoiceNumber(),
                base.invoiceDate(), base.deliveryDate(), base.currency(),
                base.lines(), base.totalExclVat(), base.totalVat(),
                noTotal ? pi.getAmount() : base.totalInclVat(),
                base.linesTotalInclVat(), base.confidence(), base.notes(), warnings,
                base.pendingInvoiceId(), base.pendingInvoiceHint(), base.documentType(),
                base.supplierDetails()).withPageSigns(base);
    }

    /** Каквото е нужно за повторното четене: снимката и страниците на документа към момента на плана. */
    public record RereadPlan(UUID id, byte[] image, String mediaType,
                             List<UUID> pageIds, List<AiDtos.InvoiceDraft> pageDrafts) {}

    /** Резултатът от повторното четене; при неуспешна подготовка черновата е null, а причината е във failure. */
    public record Reread(InvoiceRecognizer.Recognition recognition, AiDtos.InvoiceDraft draft,
                         byte[] upright, String failure) {}

    public record Reapplied(AiDtos.ScanResponse response, String refusal) {}

    /** Проверява дали сканирането може да се прочете наново и събира нужното за четенето. */
    RereadPlan planReread(UUID id) {
        AiInvoiceScan pending = findScan(id);
        if (pending.getContinuationOf() != null) {
            throw new IllegalStateException("Това е страница "
                    + pending.getPageNo() + " на документ - прочети наново документа "
                    + "(страница 1) или първо раздели страницата.");
        }
        refuseFiled(pending, "не се чете наново");
        if (pending.getStatus() == AiInvoiceScan.Status.APPROVED) {
            throw new IllegalStateException(
                    "Тази фактура вече е въведена - не се чете наново.");
        }
        if (unfinished(pending)) {
            throw stillUnfinished("не се чете наново");
        }

        if (pending.getImage() == null || pending.getImage().length == 0) {
            throw new IllegalStateException(
                    "Снимката вече не е запазена при това разпознаване.");
        }
        if (!recognizer.configured()) {
            throw new AiException(status().message(), false);
        }
        if (properties.getMonthlyScanLimit() > 0
                && scanRepository.sumReadings(monthStart(), PAID) >= properties.getMonthlyScanLimit()) {
            throw new AiException("Месечният лимит от " + properties.getMonthlyScanLimit()
                    + " разпознавания е изчерпан.", false);
        }
        List<AiInvoiceScan> pages = scanRepository.findByContinuationOfOrderByPageNoAsc(id);
        List<AiDtos.InvoiceDraft> pageDrafts = new ArrayList<>();
        pages.forEach(p -> pageDrafts.add(draftOf(p)));
        return new RereadPlan(id, pending.getImage(), pending.getImageMediaType(),
                pages.stream().map(AiInvoiceScan::getId).toList(), pageDrafts);
    }

    /** Чете снимката отново с модела; грешка при подготовката на прочетеното се връща като причина. */
    Reread readAgain(RereadPlan plan) {
        Prepared forModel = recognitionCopy(plan.image(), plan.mediaType());
        InvoiceRecognizer.Recognition recognition = recognizer.recognize(forModel.bytes(), forModel.mediaType());
        try {
            Upright upright = upright(plan.image(), recognition.invoice());
            return new Reread(recognition, match(upright.read()), upright.image(), null);
        } catch (RuntimeException failure) {
            return new Reread(recognition, null, null, "прочетеното не можа да се подготви ("
                    + failure.getMessage() + ")");
        }
    }

    /** Записва новото четене; разпознаването се отчита и когато четенето не се запише. */
    Reapplied applyReread(RereadPlan plan, Reread reading, AiDtos.InvoiceDraft whole, String by) {
        AiInvoiceScan pending = lockScan(plan.id());
        InvoiceRecognizer.Recognition rec = reading.recognition();
        pending.setModel(rec.model() == null ? recognizer.model() : rec.model());
        pending.setInputTokens(sum(pending.getInputTokens(), rec.inputTokens()));
        pending.setOutputTokens(sum(pending.getOutputTokens(), rec.outputTokens()));
        pending.setCacheReadTokens(sum(pending.getCacheReadTokens(), rec.cacheReadTokens()));
        // След провалено сканиране броенето на четенията започва отначало.
        pending.setReadings(pending.getStatus() == AiInvoiceScan.Status.FAILED
                ? 1 : pending.getReadings() + 1);

        String refusal = rereadRefusal(pending, plan, reading);
        if (refusal != null) {
            // Разпознатият документ получава предупреждение, че платеното четене не е записано.
            AiDtos.InvoiceDraft current = pending.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                    && pending.getContinuationOf() == null ? draftOf(pending) : null;
            if (current != null) {
                List<String> warnings = new ArrayList<>(
                        current.warnings() == null ? List.of() : current.warnings());
                // Старото предупреждение от същия вид се заменя с новото.
                warnings.removeIf(w -> w.startsWith("Четенето наново (платено, 1 разпознаване) не е записано"));
                warnings.add(0, "Четенето наново (платено, 1 разпознаване) не е записано: " + refusal);
                writeEdited(pending, current.withWarnings(warnings), by);
            }
            scanRepository.save(pending);
            return new Reapplied(toResponse(pending), "Новото четене не е записано: " + refusal
                    + " Четенето е платено (1 разпознаване).");
        }

        // Протоколът се вписва в дневника; за него редакция не се пази.
        boolean protocol = reading.draft().pestControl() != null;
        AiDtos.InvoiceDraft fresh = reading.draft();
        try {
            if (reading.upright() != null) {
                pending.setImage(reading.upright());
                pending.setImageBytes(reading.upright().length);
                pending.setImageMediaType("image/jpeg");
            }
            pending.setStatus(AiInvoiceScan.Status.RECOGNIZED);
            if (protocol) {
                fresh = fileInJournal(pending, fresh, by);
            }
            pending.setResultJson(objectMapper.writeValueAsString(fresh));
            pending.setEditedJson(whole == null || protocol ? null
                    : objectMapper.writeValueAsString(whole));
        } catch (IOException e) {
            // Отчетеното разпознаване се записва и когато прочетеното не може да се запише.
            scanRepository.save(pending);
            return new Reapplied(toResponse(pending),
                    "Прочетеното не можа да се запише: " + e.getMessage()
                            + " Четенето е платено (1 разпознаване).");
        }
        pending.setEditedBy(by);
        pending.setEditedAt(Instant.now());
        pending.setError(null);
        return new Reapplied(toResponse(scanRepository.save(pending)), null);
    }

    /** Причината новото четене да не се запише, или null, ако може да се запише. */
    private String rereadRefusal(AiInvoiceScan pending, RereadPlan plan, Reread reading) {
        if (pending.getStatus() == AiInvoiceScan.Status.APPROVED
                || pending.getStatus() == AiInvoiceScan.Status.REJECTED) {
            return "докато моделът четеше, документът беше "
                    + (pending.getStatus() == AiInvoiceScan.Status.APPROVED ? "въведен" : "изтрит") + '.';
        }
        if (pending.getContinuationOf() != null) {
            return "докато моделът четеше, снимката стана страница на друг документ.";
        }
        if (unfinished(pending)) {
            return "докато моделът четеше, одобряването на документа започна и не е завършило - одобри го отново "
                    + "или откажи одобряването, и тогава го прочети наново, ако още е нужно.";
        }
        List<UUID> pagesNow = scanRepository.findByContinuationOfOrderByPageNoAsc(pending.getId()).stream()
                .map(AiInvoiceScan::getId).toList();
        if (!pagesNow.equals(plan.pageIds())) {
            return "докато моделът четеше, страниците на документа се промениха (вече е от "
                    + (pagesNow.size() + 1) + (pagesNow.isEmpty() ? " страница" : " страници")
                    + "). Пусни го отново, ако още е нужно.";
        }
        if (reading.draft() == null) {
            return reading.failure() + '.';
        }
        return null;
    }

    /** Записва редактираната чернова; ако тя не може да се сериализира, не променя нищо. */
    private void writeEdited(AiInvoiceScan scan, AiDtos.InvoiceDraft draft, String by) {
        try {
            scan.setEditedJson(objectMapper.writeValueAsString(draft));
        } catch (IOException e) {
            return;
        }
        scan.setEditedBy(by);
        scan.setEditedAt(Instant.now());
    }

    /**
     * Проверява артикулите на черновата наново. Проверката върви извън транзакция, а резултатът се
     * записва само ако документът междувременно не е променен; иначе се опитва още веднъж.
     */
    public AiDtos.ScanResponse rematch(UUID id, String by) {
        for (int attempt = 1; ; attempt++) {
            AiInvoiceScan pending = reading(() -> findScan(id));
            refuseRematch(pending);
            Snapshot before = Snapshot.of(pending);
            AiDtos.InvoiceDraft next = rematched(draftOf(pending));

            AiDtos.ScanResponse result = inTransaction(() -> {
                AiInvoiceScan locked = lockScan(id);
                refuseRematch(locked);
                if (!Snapshot.of(locked).equals(before)) {
                    return null;
                }
                try {
                    locked.setEditedJson(objectMapper.writeValueAsString(next));
                } catch (IOException e) {
                    throw new IllegalStateException("Проверката не можа да се запише: " + e.getMessage(), e);
                }
                locked.setEditedBy(by);
                locked.setEditedAt(Instant.now());
                return toResponse(scanRepository.save(locked));
            });
            if (result != null) {
                return result;
            }
            if (attempt >= 2) {
                throw new StaleDraftException("Докато артикулите се проверяваха, документът "
                        + "беше променен на друго място - проверката не е записана. Документът "
                        + "е показан наново, както е сега; провери артикулите отново.");
            }
        }
    }

}
