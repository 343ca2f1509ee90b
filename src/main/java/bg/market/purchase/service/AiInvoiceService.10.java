package bg.market.purchase.service;

import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.ai.TextSimilarity;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceStatus;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;
import bg.market.purchase.repository.PurchaseInvoiceRepository;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

/**
 * Разпознава документ (фактура или стокова разписка).
 */
@Service
public class AiInvoiceService {

    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    private final AiInvoiceScanRepository scanRepository;
    private final ProductServiceClient productServiceClient;
    private final PurchaseInvoiceRepository purchaseInvoiceRepository;

    /** Записът в дневниците - само когато документът вече е подведен. */
    private static AiDtos.JournalFiling filingOf(AiInvoiceScan scan) {
        if (scan.getFiledAs() == null) {
            return null;
        }
        return new AiDtos.JournalFiling(
                scan.getFiledAs(),
                scan.getJournalId(),
                scan.getJournalEntryId(),
                scan.getNote() == null
                        ? "ДДД протокол - записан в Дневници БАБХ / ДДД."
                        : scan.getNote(),
                scan.isFiledDuplicate());
    }

    /** Отказва действието, ако документът вече е подведен. */
    private static void refuseFiled(AiInvoiceScan scan, String what) {
        if (scan.getFiledAs() != null) {
            throw new IllegalStateException(PestControlProtocols.refusal(what));
        }
    }

    /**
     * Дали същият документ вече е започнат в друго сканиране сред последните сто.
     */
    private AiDtos.StartedDocument startedAlready(
            AiDtos.InvoiceDraft draft, String imageSha256, UUID exceptScanId, UUID batchId) {
        return StartedDocuments.find(
                scanRepository.findTop100ByOrderByScannedAtDesc(),
                this::draftOf,
                draft,
                imageSha256,
                exceptScanId,
                false,
                batchId);
    }

    /**
     * Търси вече въведена доставка от същия доставчик през последните десет дни
     * със същия номер, сума с ДДС или количества.
     */
    private DuplicateDelivery.Match duplicateOf(AiDtos.ApproveRequest request, UUID unfinished) {
        Map<UUID, BigDecimal> quantities = new LinkedHashMap<>();
        for (AiDtos.ApproveLine line : request.lines()) {
            quantities.merge(line.articleId(), line.quantity(), BigDecimal::add);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (AiDtos.ApproveLine line : request.lines()) {
            total = total.add(line.unitPriceExclVat().multiply(line.quantity()));
        }
        LocalDate date = request.invoiceDate() == null ? LocalDate.now(STORE_ZONE) : request.invoiceDate();

        List<PurchaseInvoice> recent = new ArrayList<>(
                purchaseInvoiceRepository.findBySupplierIdAndInvoiceDateGreaterThanEqualOrderByInvoiceDateDesc(
                        request.supplierId(), date.minusDays(10)));
        // Чакащата сметка, в която се одобрява, не е друг документ.
        recent.removeIf(invoice -> invoice.getId().equals(request.pendingInvoiceId()));
        // Нито недовършената сметка на същия документ.
        recent.removeIf(invoice -> invoice.getId().equals(unfinished));
        BigDecimal withVat = total.multiply(new BigDecimal("1.20")).setScale(2, RoundingMode.HALF_UP);

        return DuplicateDelivery.find(recent, request.invoiceNumber(), date, withVat, quantities);
    }

    /**
     * Чакащата сметка, посочена в заявката - само ако е на същия доставчик и още няма редове.
     */
    private PurchaseInvoice waitingInvoice(AiDtos.ApproveRequest request) {
        if (request.pendingInvoiceId() == null) {
            return null;
        }
        PurchaseInvoice invoice = purchaseInvoiceRepository.findById(request.pendingInvoiceId()).orElse(null);
        if (invoice == null || invoice.getStatus() != PurchaseInvoiceStatus.PENDING) {
            return null;
        }
        if (!request.supplierId().equals(invoice.getSupplierId())) {
            return null;
        }
        // Сметка, която вече носи редове, не чака документ.
        return invoice.getLines().isEmpty() ? invoice : null;
    }

    /**
     * Кратко съобщение за чакащата сума от касата.
     */
    static String waitingHint(PurchaseInvoice waiting) {
        return "Съвпада с изведена сума от касата: "
                + waiting.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString() + " € за "
                + waiting.getSupplierName()
                + (waiting.getCreatedAt() == null ? "" : " от " + waiting.getCreatedAt().atZone(STORE_ZONE).toLocalDate())
                + ". При одобрение ще се въведе в нея.";
    }

    /**
     * Чакащата сума от касата за доставчика, с която сумата на документа съвпада.
     */
    PurchaseInvoice waitingFor(UUID supplierId, BigDecimal documentTotal, LocalDate documentDate) {
        if (supplierId == null || documentTotal == null || documentTotal.signum() <= 0) {
            return null;
        }
        return reading(() -> waitingForNow(supplierId, documentTotal, documentDate));
    }

    private PurchaseInvoice waitingForNow(UUID supplierId, BigDecimal documentTotal, LocalDate documentDate) {
        PurchaseInvoice best = null;
        long bestGap = Long.MAX_VALUE;
        for (PurchaseInvoice invoice : purchaseInvoiceRepository.findByStatusOrderByCreatedAtAsc(
                PurchaseInvoiceStatus.PENDING)) {
            if (!supplierId.equals(invoice.getSupplierId())) {
                continue;
            }
            // Само сметка без редове чака документ.
            if (!invoice.getLines().isEmpty()) {
                continue;
            }
            BigDecimal paid = invoice.getAmount() == null ? BigDecimal.ZERO : invoice.getAmount();
            if (paid.subtract(documentTotal).abs().compareTo(new BigDecimal("0.05")) > 0) {
                continue;
            }
            LocalDate paidOn = invoice.getInvoiceDate() != null
                    ? invoice.getInvoiceDate()
                    : invoice.getCreatedAt().atZone(STORE_ZONE).toLocalDate();
            // Предпочита най-близката дата след документа, при равенство - по-ранната сметка.
            long gap = documentDate == null ? 0 : ChronoUnit.DAYS.between(documentDate, paidOn);
            if (gap < 0) {
                // Сума, изведена преди датата на документа, не е за него.
                continue;
            }
            if (best == null || gap < bestGap
                    || gap == bestGap && invoice.getCreatedAt().isBefore(best.getCreatedAt())) {
                best = invoice;
                bestGap = gap;
            }
        }
        return best;
    }

    /**
     * Видът на документа - от посочения вид, а ако няма такъв, от бележките.
     */
    static String documentType(RecognizedInvoice read) {
        String said = read.documentType() == null ? "" : read.documentType().trim().toLowerCase(Locale.ROOT);
        if (!said.isBlank()) {
            return said.startsWith("фактур") ? "фактура" : said.startsWith("стокова") || said.contains("експедиц") || said.contains("товарител") ? "стокова"
                    : said.startsWith("проформа") ? "проформа" : said.startsWith("кредит") ? "кредитно"
                    : said.startsWith("дебит") ? "дебитно" : said.startsWith("протокол") ? "протокол" : said;
        }
        String notes = read.notes() == null ? "" : read.notes().toLowerCase(Locale.ROOT);
        if (notes.contains("стокова") || notes.contains("експедиц") || notes.contains("товарителниц")) {
            return "стокова";
        }
        if (notes.contains("протокол")) {
            return "протокол";
        }
        if (notes.contains("фактур")) {
            return "фактура";
        }
        return null;
    }

    private record SupplierMatch(UUID id, String name, AiDtos.MatchLevel level,
                                 List<AiDtos.Candidate> candidates) {
    }

    private SupplierMatch matchSupplier(RecognizedInvoice read,
                                        List<PartnerServiceClient.PartnerView> suppliers) {
        // 0. Запомнено изписване на името.
        if (!blank(read.supplierName())) {
            SupplierMatch remembered = rememberedSupplier(read.supplierName(), suppliers);
            if (remembered != null) {
                return remembered;
            }
        }

        // 1. ЕИК/ДДС номер; при няколко съвпадения решава името.
        String eik = TextSimilarity.digits(read.supplierEik());
        String vat = TextSimilarity.digits(read.supplierVatNumber());
        PartnerServiceClient.PartnerView byNumber = null;
        double nearest = -1;
        for (PartnerServiceClient.PartnerView s : suppliers) {
            String theirs = TextSimilarity.digits(s.eik());
            if (theirs.isEmpty()) {
                continue;
            }
            if (theirs.equals(eik) || theirs.equals(vat)) {
                double score = blank(read.supplierName()) ? 0
                        : TextSimilarity.score(read.supplierName(), s.name());
                if (byNumber == null || score > nearest) {
                    byNumber = s;
                    nearest = score;
                }
            }
        }
        if (byNumber != null) {
            return new SupplierMatch(byNumber.id(), byNumber.name(), AiDtos.MatchLevel.EXACT,
                    List.of(new AiDtos.Candidate(byNumber.id(), byNumber.name(),
                            "ЕИК " + byNumber.eik(), 1.0)));
        }
        if (blank(read.supplierName())) {
            return new SupplierMatch(null, null, AiDtos.MatchLevel.NONE, List.of());
        }

        // 2. По име - до трима кандидати над прага.
        List<AiDtos.Candidate> candidates = suppliers.stream()
                .map(s -> new AiDtos.Candidate(s.id(), s.name(),
                        s.eik() == null ? "" : "ЕИК " + s.eik(),
                        TextSimilarity.score(read.supplierName(), s.name())))
                .filter(c -> c.score() >= 0.45)
                .sorted(java.util.Comparator.comparingDouble(AiDtos.Candidate::score).reversed())
                .limit(3)
                .collect(Collectors.toList());

        if (candidates.isEmpty()) {
            return new SupplierMatch(null, null, AiDtos.MatchLevel.NONE, List.of());
        }

        AiDtos.Candidate best = candidates.get(0);
        AiDtos.MatchLevel level = best.score() >= 0.85
                ? AiDtos.MatchLevel.LIKELY
                : AiDtos.MatchLevel.SUGGESTED;
        return new SupplierMatch(best.id(), best.name(), level, candidates);
    }


    /** Претеглен кандидат: точки, брой различни признаци и причините за тях. */
    private record WeighedSupplier(PartnerServiceClient.PartnerView card, int score, int kinds,
                                   List<String> reasons) {
    }

    /**
     * Претегля признаците от листа срещу картоните на доставчиците. Връща доставчик само
     * ако има поне 5 точки от поне два вида признаци и ясно води пред следващия.
     */
    private SupplierMatch weighSupplierEvidence(RecognizedInvoice read,
                                                List<PartnerServiceClient.PartnerView> suppliers,
                                                BigDecimal paperTotal) {
        String readEik = TextSimilarity.digits(read.supplierEik());
        String readName = read.supplierName() == null ? "" : read.supplierName().trim();
        RecognizedInvoice.SupplierDetails printed = read.supplierDetails();
        String paperIban = printed == null ? "" : alnum(printed.iban());
        String paperPhone = printed == null ? "" : phoneKey(printed.phone());
        String paperPhone2 = printed == null ? "" : phoneKey(printed.phoneSecond());
        if (readEik.isEmpty() && readName.isEmpty() && paperIban.isEmpty()
                && paperPhone.isEmpty() && paperPhone2.isEmpty()) {
            return null; // върху хартията няма какво да се сравнява
        }
        List<PurchaseInvoice> waiting;
        try {
            waiting = reading(() -> purchaseInvoiceRepository
                    .findByStatusOrderByCreatedAtAsc(PurchaseInvoiceStatus.PENDING).stream()
                    .filter(invoice -> invoice.getLines().isEmpty())
                    .toList());
        } catch (RuntimeException unavailable) {
            // Без чакащите сметки - един признак по-малко.
            waiting = List.of();
        }
        List<WeighedSupplier> weighed = new ArrayList<>();
        for (PartnerServiceClient.PartnerView card : suppliers) {
            int score = 0;
            int kinds = 0;
            List<String> reasons = new ArrayList<>();

            // ЕИК, различаващ се с 1 до 3 знака.
            String cardEik = TextSimilarity.digits(card.eik());
            if (!readEik.isEmpty() && !cardEik.isEmpty()) {
                if (Math.abs(readEik.length() - cardEik.length()) <= 1) {
                    int apart = TextSimilarity.editDistance(readEik, cardEik);
                    if (apart >= 1 && apart <= 3) {
                        score += 4 - apart;
                        kinds++;
                        reasons.add("ЕИК " + readEik + " се различава с " + apart
                                + (apart == 1 ? " знак" : " знака") + " от " + cardEik);
                    }
                }
            }

            // Близост на името.
            if (!readName.isEmpty() && card.name() != null) {
                double alike = Math.max(TextSimilarity.score(readName, card.name()),
                        TextSimilarity.letterSimilarity(readName, card.name()));
                int apart = TextSimilarity.editDistance(
                        TextSimilarity.letters(readName),
                        TextSimilarity.letters(card.name()));
                if (alike >= 0.85) {
                    score += 3;
                    kinds++;
                    reasons.add(apart == 0 ? "името съвпада"
                                             : "името е почти същото");
                } else if (alike >= 0.6) {
                    score += 2;
                    kinds++;
                    reasons.add("името е близко (" + apart
                            + (apart == 1 ? " различен знак" : " различни знака") + ")");
                } else if (alike >= 0.45) {
                    score += 1;
                    kinds++;
                    reasons.add("името прилича");
                }
            }

            // IBAN и телефони от листа.
            if (paperIban.length() >= 15 && paperIban.equals(alnum(card.bankAccount()))) {
                score += 3;
                kinds++;
                reasons.add("IBAN-ът на листа е на тази фирма");
            }
            String cardPhone = phoneKey(card.phone());
            String cardPhone2 = phoneKey(card.phoneSecond());
            if ((!paperPhone.isEmpty() && (paperPhone.equals(cardPhone) || paperPhone.equals(cardPhone2)))
                    || (!paperPhone2.isEmpty() && (paperPhone2.equals(cardPhone)
                            || paperPhone2.equals(cardPhone2)))) {
                score += 2;
                kinds++;
                reasons.add("телефонът на листа е на тази фирма");
            }
            if (score == 0) {
                continue;
            }

            // Редове, чието изписване е запомнено за тази фирма.
            int spelt = linesSpeltFor(read, card.id());
            if (spelt > 0) {
                score += 3; kinds++;
                reasons.add(spelt == 1
                        ? "1 ред е с изписване, запомнено за тази фирма"
                        : spelt + " реда са с изписвания, запомнени за тази фирма");
            }

            // Чакаща сума от касата за фирмата.
            boolean waitsForPaper = false;
            boolean waitsForThisSum = false;
            for (PurchaseInvoice invoice : waiting) {
                if (card.id().equals(invoice.getSupplierId()) && invoice.getLines().isEmpty()) {
                    waitsForPaper = true;
                    if (paperTotal != null && invoice.getAmount() != null
                            && invoice.getAmount().subtract(paperTotal).abs()
                                    .compareTo(new BigDecimal("0.05")) <= 0) {
                        waitsForThisSum = true;
                    }
                }
            }
            if (waitsForThisSum) {
                score += 3; kinds++;
                reasons.add("от касата е изведена точно тази сума за фирмата и чака документ");
            } else if (waitsForPaper) {
                score += 2; kinds++;
                reasons.add("от касата е изведена сума за фирмата, която чака документ");
            }

            if (hasDelivered(card.id())) {
                score += 1; kinds++;
                reasons.add("има предишни доставки");
            }
            weighed.add(new WeighedSupplier(card, score, kinds, reasons));
        }
        weighed.sort(java.util.Comparator.comparingInt(WeighedSupplier::score).reversed());
        if (weighed.isEmpty()) {
            return null;
        }
        WeighedSupplier best = weighed.get(0);
        // Нужни са поне 5 точки от поне два вида признаци.
        if (best.score() < 5 || best.kinds() < 2) {
            return null;
        }
        // Вторият е твърде близо - няма ясен доставчик.
        if (weighed.size() > 1 && weighed.get(1).score() >= best.score() - 1) {
            return null;
        }

        AiDtos.MatchLevel level = best.score() >= 8
                ? AiDtos.MatchLevel.EXACT
                : AiDtos.MatchLevel.LIKELY;
        List<AiDtos.Candidate> candidates = new ArrayList<>();
        candidates.add(new AiDtos.Candidate(best.card().id(), best.card().name(),
                "по признаци: " + String.join("; ", best.reasons()),
                Math.min(1.0, best.score() / 10.0)));
        for (WeighedSupplier other : weighed.subList(1, Math.min(3, weighed.size()))) {
            candidates.add(new AiDtos.Candidate(other.card().id(), other.card().name(),
                    String.join("; ", other.reasons()),
                    Math.min(1.0, other.score() / 10.0)));
        }
        return new SupplierMatch(best.card().id(), best.card().name(), level, candidates);
    }

    static String alnum(String text) {
        return text == null ? "" : text.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Ключ за телефона: само цифрите, с международния код 359 заменен с водеща нула.
     */
    static String phoneKey(String text) {
        String digits = TextSimilarity.digits(text);
        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }
        if (digits.startsWith("359") && digits.length() >= 11) {
            digits = "0" + digits.substring(3);
        }
        // Под 6 цифри не е надежден ключ.
        return digits.length() < 6 ? "" : digits;
    }

    /** Колко от първите осем реда с име имат точно запомнено изписване за доставчика. */
    private int linesSpeltFor(RecognizedInvoice read, UUID supplierId) {
        int spelt = 0;
        int looked = 0;
        for (RecognizedInvoice.RecognizedLine line
                : read.lines() == null ? List.<RecognizedInvoice.RecognizedLine>of() : read.lines()) {
            if (blank(line.name())) {
                continue;
            }
            if (looked++ >= 8) {
                break;
            }
            try {
                ProductServiceClient.SupplierNameView known = productServiceClient.byDocumentName(
                        line.name(), supplierId);
                if (known != null && known.articleId() != null
                        && (known.similarity() <= 0 || known.similarity() >= 0.999)) {
                    spelt++;
                }
            } catch (RuntimeException unavailable) {
                // Редът просто не се брои.
            }
        }
        return spelt;
    }

    private boolean hasDelivered(UUID supplierId) {
        try {
            return purchaseInvoiceRepository.findBySupplierIdAndInvoiceDateGreaterThanEqualOrderByInvoiceDateDesc(
                    supplierId, LocalDate.of(2000, 1, 1)).stream()
                    .anyMatch(i -> i.getStatus() != PurchaseInvoiceStatus.PENDING);
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

}
