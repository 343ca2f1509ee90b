package bg.market.purchase.service;

import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.ai.BatchText;
import bg.market.purchase.ai.ProductAttributes;
import bg.market.purchase.ai.TextSimilarity;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.client.ProductServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;

import feign.FeignException;
import feign.Request;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private static final Logger log = LoggerFactory.getLogger(AiInvoiceService.class);

    private final PartnerServiceClient partnerServiceClient;

    private final ProductServiceClient productServiceClient;

    private record SupplierMatch(UUID id, String name, AiDtos.MatchLevel level,
            List<AiDtos.Candidate> candidates) {}

    private SupplierMatch rememberedSupplier(String spelling, List<PartnerServiceClient.PartnerView> suppliers) {
        try {
            PartnerServiceClient.PartnerView known = partnerServiceClient.byDocumentName(spelling.trim());
            if (known == null || known.id() == null
                    || suppliers.stream().noneMatch(s -> known.id().equals(s.id()))) {
                return null;
            }
            return new SupplierMatch(known.id(), known.name(), AiDtos.MatchLevel.EXACT,
                    List.of(new AiDtos.Candidate(known.id(), known.name(),
                            "запомнено изписване: „" + spelling.trim() + "“", 1d)));
        } catch (FeignException.NotFound nobodyYet) {
            return null;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private AiDtos.DraftLine matchLine(int index, RecognizedInvoice.RecognizedLine line, UUID supplierId) {
        List<String> warnings = new ArrayList<>();
        BigDecimal quantity = money3(line.quantity());
        BigDecimal price = money(line.unitPriceExclVat());
        BigDecimal vat = money(line.vatPercent());
        BigDecimal total = money(line.lineTotalInclVat());
        if (quantity == null || quantity.signum() <= 0) warnings.add("Количеството не се чете.");
        if (price == null || price.signum() <= 0) warnings.add("Цената без ДДС не се чете.");

        // 1) Exact barcode match.
        ProductServiceClient.ProductView exact = null;
        String barcode = TextSimilarity.digits(line.barcode());
        if (barcode.length() >= 8) {
            try {
                exact = productServiceClient.findByBarcode(barcode);
            } catch (FeignException.NotFound not) {
                // no such barcode in the catalogue
            } catch (RuntimeException serviceDown) {
                warnings.add("Артикулите не можаха да се проверят по баркод.");
            }
        }

        // 2) A name remembered from an earlier invoice of this supplier.
        //    A merely similar remembered name counts only when no size/flavour attribute differs.
        List<AiDtos.Candidate> candidates = new ArrayList<>();
        ProductServiceClient.ProductView chosen = exact;
        AiDtos.MatchLevel level = exact != null ? AiDtos.MatchLevel.EXACT : AiDtos.MatchLevel.NONE;
        String remembered = null;
        double rememberedScore = 1d;
        if (exact == null && !blank(line.name())) {
            try {
                ProductServiceClient.SupplierNameView known =
                        productServiceClient.byDocumentName(line.name(), supplierId);
                double similarity = known == null || known.similarity() <= 0d || known.similarity() >= 0.999d
                        ? 1d : known.similarity();
                if (known != null && known.articleId() != null
                        && (similarity == 1d
                            || ProductAttributes.differences(line.name(), known.documentName()).isEmpty())) {
                    exact = productServiceClient.getById(known.articleId());
                    chosen = exact;
                    remembered = known.documentName();
                    rememberedScore = similarity;
                    level = similarity < 1d ? AiDtos.MatchLevel.LIKELY : AiDtos.MatchLevel.EXACT;
                }
            } catch (FeignException.NotFound none) {
                // never seen this line for this supplier
            } catch (RuntimeException e) {
                warnings.add("Запомнените имена от фактури не можаха да се проверят.");
            }
        }
        if (exact != null && remembered != null) {
            candidates.add(new AiDtos.Candidate(exact.id(), exact.fullName(),
                    (rememberedScore < 1d ? "прилика на запомненото от предишна фактура: " : "запомнено от предишна фактура: ")
                            + remembered, rememberedScore));
        } else if (exact != null) {
            candidates.add(new AiDtos.Candidate(exact.id(), exact.fullName(), "баркод " + barcode, 1d));
        } else if (!blank(line.name())) {
            // 3) No match yet: search the catalogue by the name's terms and rank the hits by similarity.
            Map<UUID, ProductServiceClient.ProductView> found = new LinkedHashMap<>();
            for (String term : searchTerms(line.name())) {
                try {
                    for (ProductServiceClient.ProductView p : productServiceClient.search(term)) {
                        found.putIfAbsent(p.id(), p);
                    }
                } catch (RuntimeException e) {
                    // one failed search is not fatal - the other terms may still find the article
                }
                // enough articles collected
                if (found.size() >= 30) break;
            }
            List<AiDtos.Candidate> sameProduct = new ArrayList<>();
            List<AiDtos.Candidate> differentProduct = new ArrayList<>();
            for (ProductServiceClient.ProductView p : found.values()) {
                String article = p.fullName();
                // Both names count: a bare "Югурт" must still match "Activia Югурт ...".
                double score = Math.max(TextSimilarity.score(line.name(), article),
                        TextSimilarity.score(line.name(), p.name()));
                if (score < 0.4d) continue;
                // A name close enough is still a different article when its size or flavour differs.
                // Never hide one: show it below, badged exactly why it was not accepted.
                List<String> differences = ProductAttributes.differences(line.name(), article);
                String detail = (p.firstBarcode() == null ? "" : p.firstBarcode() + " · ")
                        + "доставна " + (p.purchasePrice() == null ? "-"
                                : p.purchasePrice().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()) + " €";
                if (differences.isEmpty()) {
                    sameProduct.add(new AiDtos.Candidate(p.id(), article, detail, score));
                } else {
                    differentProduct.add(new AiDtos.Candidate(p.id(), article,
                            "НЕ Е СЪЩИЯТ - " + differences.get(0), score));
                }
            }
            sameProduct.sort(java.util.Comparator
                    .comparingDouble(AiDtos.Candidate::score).reversed());
            differentProduct.sort(java.util.Comparator
                    .comparingDouble(AiDtos.Candidate::score).reversed());
            // The same product earns the longer list and always leads it.
            // A different size or flavour survives only as a flagged postscript.
            candidates = new ArrayList<>(sameProduct.subList(0, Math.min(5, sameProduct.size())));
            candidates.addAll(differentProduct.subList(0, Math.min(3, differentProduct.size())));
            if (!sameProduct.isEmpty()) {
                AiDtos.Candidate best = sameProduct.get(0);
                chosen = found.get(best.id());
                // quality-of-match tiers: a strong hit is LIKELY, a weak one merely SUGGESTED
                level = best.score() >= 0.8d ? AiDtos.MatchLevel.LIKELY : AiDtos.MatchLevel.SUGGESTED;
            } else if (!differentProduct.isEmpty()) {
                // Found articles, none of them the product: chosen stays null and the warning says why.
                AiDtos.Candidate near = differentProduct.get(0);
                warnings.add("Има подобен артикул „" + near.name() + "“, но "
                        + near.detail().replace("НЕ Е СЪЩИЯТ - ", "")
                        + " - това е друг артикул. Създай нов или избери ръчно.");
            }
        }
        // registered price and VAT of the chosen article
        BigDecimal registered = chosen != null && chosen.purchasePrice() != null
                ? chosen.purchasePrice().setScale(2, java.math.RoundingMode.HALF_UP) : null;
        BigDecimal articleVat = chosen == null ? null : chosen.vatPercent();
        // The registered price is updated on approval, so a differing document price is worth a warning.
        if (chosen != null && price != null && registered != null && registered.compareTo(price) != 0) {
            warnings.add("Цената по документа (" + price.toPlainString() + ") е различна от регистрираната ("
                    + registered.toPlainString() + ") - при одобрение регистрираната се обновява.");
        }
        if (chosen != null && vat != null && articleVat != null && vat.compareTo(articleVat) != 0) {
            warnings.add("ДДС по документа е " + vat.stripTrailingZeros().toPlainString()
                    + " %, а артикулът е в група с " + articleVat.stripTrailingZeros().toPlainString()
                    + " % - провери данъчната група.");
        }
        if (level == AiDtos.MatchLevel.SUGGESTED || level == AiDtos.MatchLevel.LIKELY) {
            // A good-looking name is not a barcode.
            warnings.add("Артикулът е познат по име, не по баркод - потвърди, че е същият.");
        }
        LocalDate expiry = date(line.expiryDate());
        String batch = BatchText.batchOf(nz(line.batchNumber()));
        if (expiry == null) {
            // The model may leave the date inside the batch text.
            expiry = BatchText.expiryOf(nz(line.batchNumber()));
        }
        if (expiry != null && expiry.isBefore(LocalDate.now())) {
            warnings.add("Срокът на годност (" + expiry + ") вече е минал - провери го на документа.");
        }
        return new AiDtos.DraftLine(index, nz(line.name()),
                barcode.isEmpty() ? null : barcode, quantity, nz(line.unit()),
                price, vat, total, chosen == null ? null : chosen.id(),
                chosen == null ? null : chosen.fullName(), level, registered,
                articleVat, candidates, warnings,
                batch, expiry, AiDtos.Place.of(line.place()), null, nz(line.lineNumber()));
    }

    /**
     * Catalogue search terms for a line's name: the whole normalized name first, then its longest
     * words (at least four characters, not plain numbers), four terms at most.
     */
    static List<String> searchTerms(String name) {
        String normalized = TextSimilarity.normalize(name);
        List<String> terms = new ArrayList<>();
        if (normalized.length() >= 3) terms.add(normalized);
        String[] words = normalized.split(" ");
        java.util.Arrays.sort(words, java.util.Comparator.comparingInt(String::length).reversed());
        for (String w : words) {
            if (w.length() >= 4 && !w.matches("\\d+") && terms.size() < 4 && !terms.contains(w)) {
                terms.add(w);
            }
        }
        return terms;
    }

    /** What happened to the partner card. */
    record CardDone(String notice, boolean lookupDue, String cardName) {}

    static final Request.Options LOOKUP_OPTIONS = new Request.Options(2L, TimeUnit.SECONDS, 12L, TimeUnit.SECONDS, true);

    static final String FILL_BY_EIK = "Попълни по ЕИК";

    static final String CARD_COMPLETED = "Картата на";

    static final String CARD_NOT_COMPLETED = "⚠ Картата на";

    static final int SMALL_PICTURE_SIDE = 800;

    static final String VERDICT_FILLED = "Визуална проверка - попълнено от прочетеното на целия документ: ";

    private CardDone enrichSupplier(AiInvoiceScan scan, AiDtos.ApproveRequest request) {
        AiDtos.InvoiceDraft read = draftOf(scan);
        if (request.supplierId() == null) return new CardDone(null, false, null);
        String cardName = null;
        try {
            PartnerServiceClient.PartnerView card = partnerServiceClient.getById(request.supplierId());
            cardName = card.name();
            String cardEik = TextSimilarity.digits(nz(card.eik()));
            // a registry lookup is due when the card has an EIK not checked in the last 30 days
            boolean lookupDue = !cardEik.isEmpty() && (card.registryCheckedAt() == null
                    || card.registryCheckedAt().isBefore(Instant.now().minus(30, java.time.temporal.ChronoUnit.DAYS)));
            // Without a read document only the lookup obligation is reported.
            if (read == null) return new CardDone(null, lookupDue, cardName);
            String printedName = read.supplierName() == null ? "" : read.supplierName().trim();
            String printedEik = TextSimilarity.digits(nz(read.supplierEik()));
            // the printed name and EIK are compared with the card
            boolean similarName = !printedName.isEmpty() && card.name() != null
                    && TextSimilarity.score(card.name(), printedName) >= 0.6d;
            boolean sameFirm = !printedEik.isEmpty() && printedEik.equals(cardEik);
            // Missing EIK can be completed; a different printed EIK is different legal identity.
            List<String> filled = new ArrayList<>();
            List<String> waiting = new ArrayList<>();
            List<String> problems = new ArrayList<>();
            if (sameFirm || (cardEik.isEmpty() && similarName)) {
                // A matching EIK proves identity, so a differing similar printed name is taken over,
                // unless the recognition confidence is low.
                String corrected = sameFirm && similarName
                        && !printedName.equalsIgnoreCase(card.name().trim())
                        && !"low".equalsIgnoreCase(read.confidence()) ? printedName : null;
                RecognizedInvoice.SupplierDetails d = read.supplierDetails();
                String source = "документ"
                        + (blank(request.invoiceNumber()) ? ""
                                : " № " + request.invoiceNumber().trim())
                        + (request.invoiceDate() == null ? ""
                                : " от " + request.invoiceDate().format(
                                        java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                PartnerServiceClient.EnrichRequest body = new PartnerServiceClient.EnrichRequest(
                        corrected, printedEik.isEmpty() ? null : printedEik,
                        blankToNull(read.supplierVatNumber()),
                        d == null ? null : blankToNull(d.address()),
                        d == null ? null : blankToNull(d.city()),
                        d == null ? null : blankToNull(d.mol()),
                        d == null ? null : blankToNull(d.iban()),
                        d == null ? null : blankToNull(d.phone()),
                        d == null ? null : blankToNull(d.email()),
                        d == null ? null : blankToNull(d.registeredAddress()),
                        d == null ? null : blankToNull(d.foodAgencyNumber()),
                        d == null ? null : blankToNull(d.phoneSecond()),
                        d == null ? null : blankToNull(d.contactPerson()),
                        d == null ? null : blankToNull(d.bankName()),
                        d == null ? null : blankToNull(d.bic()),
                        d == null ? null : blankToNull(d.website()),
                        source);
                try {
                    PartnerServiceClient.EnrichView done = partnerServiceClient.enrich(request.supplierId(), body);
                    if (done != null) {
                        if (done.filled() != null) filled.addAll(done.filled());
                        if (done.candidates() != null) waiting.addAll(done.candidates());
                        if (done.partner() != null && done.partner().name() != null) {
                            cardName = done.partner().name();
                        }
                    }
                } catch (feign.FeignException.Forbidden refused) {
                    // The partner service refused the approver's role: the card stays as it is,
                    // the approval goes on and only a log line is written.
                    log.info("Картата на {} не е допълнена по документа: partner-service отказа на ролята на одобряващия ({}).",
                            cardName, refused.status());
                } catch (RuntimeException e) {
                    problems.add("по документа: " + partnerFailureText(e));
                }
            }
            return new CardDone(cardNotice(cardName, filled, waiting, problems), lookupDue, cardName);
        } catch (RuntimeException e) {
            return new CardDone("⚠ Картата на „"
                    + (cardName == null ? request.supplierId() : cardName)
                    + "“ не може да се допълни: " + partnerFailureText(e), false, cardName);
        }
    }
}
