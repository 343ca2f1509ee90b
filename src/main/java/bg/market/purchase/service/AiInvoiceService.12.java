package bg.market.purchase.service;
import bg.market.purchase.client.PartnerServiceClient;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;
import bg.market.purchase.repository.AiInvoiceScanRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.Request;
import feign.RetryableException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AiInvoiceService {

    private static final Logger log = LoggerFactory.getLogger(AiInvoiceService.class);
    private final AiInvoiceScanRepository scanRepository;
    private final PartnerServiceClient partnerServiceClient;
    private final ObjectMapper objectMapper;

    record Opened(UUID invoiceId, List<UUID> pageIds, Map<UUID, UUID> booked, boolean resolved, String notice,
            AiDtos.ApproveRequest request, String cardNotice, boolean lookupDue, String cardName) {
        Opened(UUID invoiceId, List<UUID> pageIds, Map<UUID, UUID> booked, boolean resolved, String notice,
                AiDtos.ApproveRequest request) {
            this(invoiceId, pageIds, booked, resolved, notice, request, null, false, null);
        }
    }

    // Short timeouts for the register lookup, so approval is not held up by a slow partner-service.
    static final Request.Options LOOKUP_OPTIONS = new Request.Options(2L, TimeUnit.SECONDS, 12L, TimeUnit.SECONDS, true);

    AiDtos.ScanResponse completeFromRegisters(UUID id, Opened opened, AiDtos.ScanResponse entered) {
        AiDtos.ApproveRequest request = opened.request();
        if (!opened.lookupDue() || request == null || request.supplierId() == null) return entered;
        String notice = registerNotice(request.supplierId(), opened.cardName());
        if (notice == null) return entered;
        try {
            return inTransaction(() -> {
                AiInvoiceScan scan = lockScan(id);
                if (scan.getStatus() != AiInvoiceScan.Status.APPROVED) return toResponse(scan);
                try {
                    if (scan.getResultJson() != null) {
                        AiDtos.InvoiceDraft draft = objectMapper.readValue(scan.getResultJson(), AiDtos.InvoiceDraft.class);
                        scan.setResultJson(objectMapper.writeValueAsString(draft.withWarnings(withNotice(draft.warnings(), notice))));
                    }
                    if (scan.getEditedJson() != null) {
                        AiDtos.InvoiceDraft edited = objectMapper.readValue(scan.getEditedJson(), AiDtos.InvoiceDraft.class);
                        scan.setEditedJson(objectMapper.writeValueAsString(edited.withWarnings(withNotice(edited.warnings(), notice))));
                    }
                } catch (IOException e) {
                    return toResponse(scan);
                }
                return toResponse(scanRepository.save(scan));
            });
        } catch (RuntimeException e) {
            log.warn("Казаното за справката по регистрите не се записа към разпознаване {}: {}",
                    id, e.toString());
            return entered;
        }
    }

    // Inserts the notice right after the last existing card notice, or first if there is none.
    private static List<String> withNotice(List<String> warnings, String notice) {
        List<String> out = new ArrayList<>(warnings == null ? List.of() : warnings);
        int at = 0;
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) == null) continue;
            if (out.get(i).startsWith("\u041a\u0430\u0440\u0442\u0430\u0442\u0430 \u043d\u0430")
                    || out.get(i).startsWith("\u26A0 \u041a\u0430\u0440\u0442\u0430\u0442\u0430 \u043d\u0430")) {
                at = i + 1;
            }
        }
        out.add(at, notice);
        return out;
    }

    String registerNotice(UUID supplierId, String fallbackName) {
        List<String> filled = new ArrayList<>();
        List<String> candidates = new ArrayList<>();
        List<String> infos = new ArrayList<>();
        List<String> verdicts = new ArrayList<>();
        String name = fallbackName;
        try {
            PartnerServiceClient.EnrichView enrich = partnerServiceClient.applyLookup(supplierId, true, LOOKUP_OPTIONS);
            if (enrich == null) return null;
            if (enrich.partner() != null && enrich.partner().name() != null) name = enrich.partner().name();
            if (enrich.filled() != null) filled.addAll(enrich.filled());
            if (enrich.candidates() != null) candidates.addAll(enrich.candidates());
            if (enrich.notes() != null) infos.addAll(enrich.notes());
            if (enrich.verdicts() != null) verdicts.addAll(enrich.verdicts());
        } catch (FeignException.NotFound e) {
            return null;
        } catch (FeignException.Forbidden e) {
            log.info("Регистрите не са попитани за картата на {}: partner-service отказа на ролята на одобряващия.", name);
            return null;
        } catch (RetryableException e) {
            log.info("Справката по регистрите за картата на {} не отговори навреме: {}", name, e.getMessage());
            return null;
        } catch (FeignException e) {
            if (e.status() == 503) {
                return "Картата на \u201E" + name + "\u201C не е проверена в регистрите - не отговориха (няма интернет?). "
                        + "Ще се опита пак при следваща доставка; или \u201EПопълни по ЕИК\u201C в Доставчици.";
            }
            log.warn("Справката по регистрите за картата на {} се провали: {}", name, e.toString());
            return "\u26A0 Картата на \u201E" + name + "\u201C не можа да се допълни по регистър: "
                    + partnerFailureText(e) + (partnerFailureText(e).endsWith(".") ? "" : ".");
        } catch (RuntimeException e) {
            log.warn("Справката по регистрите за картата на {} се провали: {}", name, e.toString());
            return "\u26A0 Картата на \u201E" + name + "\u201C не можа да се допълни по регистър: "
                    + partnerFailureText(e) + (partnerFailureText(e).endsWith(".") ? "" : ".");
        }
        String fill = cardNotice(name, filled, candidates, List.of(), infos, "по регистрите");
        String verdict = registerVerdict(verdicts);
        if (fill == null) return verdict == null ? null : "Картата на \u201E" + name + "\u201C: " + verdict;
        return verdict == null ? fill : fill + " " + verdict;
    }

    static String registerVerdict(List<String> verdicts) {
        if (verdicts.isEmpty()) return null;
        List<String> registry = verdicts.stream().filter(v -> v != null && !v.startsWith("ДДС:"))
                .collect(Collectors.toList());
        List<String> vat = verdicts.stream().filter(v -> v != null && v.startsWith("ДДС:"))
                .collect(Collectors.toList());
        List<String> parts = new ArrayList<>();
        if (!registry.isEmpty()) parts.add("Регистър: " + String.join("; ", registry));
        parts.addAll(vat);
        return parts.isEmpty() ? null : String.join("; ", parts) + ".";
    }

    static String cardNotice(String name, List<String> filled, List<String> candidates, List<String> problems) {
        return cardNotice(name, filled, candidates, problems, List.of());
    }

    static String cardNotice(String name, List<String> filled, List<String> candidates, List<String> problems,
                              List<String> infos) {
        return cardNotice(name, filled, candidates, problems, infos, null);
    }

    static String cardNotice(String name, List<String> filled, List<String> candidates, List<String> problems,
                              List<String> infos, String source) {
        if (filled.isEmpty() && candidates.isEmpty() && problems.isEmpty()
                && infos.stream().allMatch(i -> i == null || i.isBlank())) return null;
        StringBuilder s = new StringBuilder();
        if (!filled.isEmpty()) {
            String f = String.join(", ", filled);
            s.append("Картата на").append(" \u201E").append(name).append("\u201C е допълнена")
                    .append(source == null ? "" : " " + source).append(" ").append(with(f)).append(" ").append(f).append(".");
        }
        if (!candidates.isEmpty()) {
            s.append(s.length() == 0 ? "Картата на \u201E" + name + "\u201C: " : " ")
                    .append("Различно от картата, чака \u201EПриеми\u201C в Доставчици: ").append(String.join(", ", candidates)).append(".");
        }
        if (!problems.isEmpty()) {
            String why = String.join("; ", problems);
            s.append(s.length() == 0 ? "" : " ")
                    .append("\u26A0 Картата на").append(" \u201E").append(name)
                    .append("\u201C не можа да се допълни ")
                    .append(why).append(why.endsWith(".") ? "" : ".");
        }
        for (String info : infos) {
            if (info == null || info.isBlank()) continue;
            s.append(s.length() == 0 ? "Картата на \u201E" + name + "\u201C: " : " ")
                    .append(info.trim());
        }
        return s.toString();
    }

    // Picks the Bulgarian preposition "с" or "със" depending on the first letter of the following text.
    static String with(String text) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("с") || t.startsWith("з") ? "със" : "с";
    }

    // Pulls the "message" value out of a partner-service error body, or falls back to the status.
    private static String partnerFailureText(RuntimeException e) {
        if (e instanceof FeignException fe) {
            String body = fe.contentUTF8();
            if (body != null && body.contains("\"message\"")) {
                int at = body.indexOf("\"message\"");
                int from = body.indexOf('"', body.indexOf(':', at) + 1);
                int to = from < 0 ? -1 : body.indexOf('"', from + 1);
                if (from >= 0 && to > from) return body.substring(from + 1, to);
            }
            return "partner-service отговори с " + fe.status();
        }
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    private static String blankToNull(String s) {
        return s != null && !s.isBlank() ? s.trim() : null;
    }

    record Prepared(byte[] bytes, String mediaType) {}

    record PriceBasis(List<AiDtos.DraftLine> lines, String note) {}

    private static java.math.BigDecimal vatOf(AiDtos.DraftLine line) {
        return line.vatPercent() != null ? line.vatPercent()
                : line.articleVatPercent() != null ? line.articleVatPercent()
                : java.math.BigDecimal.valueOf(20);
    }

    private static java.math.BigDecimal vatMultiplier(AiDtos.DraftLine line) {
        return java.math.BigDecimal.ONE.add(vatOf(line)
                .divide(java.math.BigDecimal.valueOf(100), 6, java.math.RoundingMode.HALF_UP));
    }

    static java.math.BigDecimal linesTotal(List<AiDtos.DraftLine> lines) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (AiDtos.DraftLine line : lines) {
            if (line.lineTotalInclVat() != null) {
                sum = sum.add(line.lineTotalInclVat());
            } else if (line.quantity() != null && line.unitPriceExclVat() != null) {
                sum = sum.add(line.unitPriceExclVat().multiply(line.quantity())
                        .multiply(vatMultiplier(line))
                        .setScale(2, java.math.RoundingMode.HALF_UP));
            }
        }
        return sum;
    }

    // When the printed prices already add up to the document total and no VAT is shown,
    // they are taken as final prices and the net price of each line is derived from them.
    static PriceBasis reconcilePriceBasis(List<AiDtos.DraftLine> draftLines, java.math.BigDecimal documentTotal) {
        java.math.BigDecimal total = documentTotal;
        if (total == null || total.signum() <= 0 || draftLines.isEmpty()) return new PriceBasis(draftLines, null);
        java.math.BigDecimal asPrinted = java.math.BigDecimal.ZERO;
        java.math.BigDecimal plusVat = java.math.BigDecimal.ZERO;
        boolean vatOnLines = false;
        for (AiDtos.DraftLine line : draftLines) {
            if (line.quantity() == null || line.unitPriceExclVat() == null) return new PriceBasis(draftLines, null);
            vatOnLines |= line.vatPercent() != null;
            java.math.BigDecimal printed = line.unitPriceExclVat().multiply(line.quantity())
                    .setScale(2, java.math.RoundingMode.HALF_UP);
            asPrinted = asPrinted.add(printed);
            plusVat = plusVat.add(line.unitPriceExclVat()
                    .multiply(line.quantity()).multiply(vatMultiplier(line))
                    .setScale(2, java.math.RoundingMode.HALF_UP));
        }
        java.math.BigDecimal slack = total.multiply(new java.math.BigDecimal("0.005"))
                .max(new java.math.BigDecimal("0.05"));
        boolean netIsFinal = asPrinted.subtract(total).abs().compareTo(slack) <= 0;
        boolean vatAdds = plusVat.subtract(total).abs().compareTo(slack) <= 0;
        if (!vatOnLines && netIsFinal && !vatAdds) {
            List<AiDtos.DraftLine> gross = new ArrayList<>();
            for (AiDtos.DraftLine l : draftLines) {
                java.math.BigDecimal exclVat = l.unitPriceExclVat().divide(vatMultiplier(l),
                        4, java.math.RoundingMode.HALF_UP);
                java.math.BigDecimal lineSum = l.unitPriceExclVat().multiply(l.quantity())
                        .setScale(2, java.math.RoundingMode.HALF_UP);
                List<String> w = new ArrayList<>();
                for (String old : (l.warnings() == null ? List.<String>of() : l.warnings())) {
                    if (old.startsWith("Цената по документа (")) continue;
                    w.add(old);
                }
                java.math.BigDecimal reg = l.registeredPurchasePrice();
                if (reg != null
                        && reg.setScale(2, java.math.RoundingMode.HALF_UP)
                        .compareTo(exclVat.setScale(2, java.math.RoundingMode.HALF_UP)) != 0) {
                    w.add(0, "Цената по документа ("
                            + exclVat.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                            + " без ДДС) е различна от регистрираната ("
                            + reg.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                            + ") - при одобрение регистрираната се обновява.");
                }
                gross.add(new AiDtos.DraftLine(l.index(), l.name(), l.barcode(),
                        l.quantity(), l.unit(), exclVat, vatOf(l), lineSum,
                        l.articleId(), l.articleName(), l.match(), l.registeredPurchasePrice(),
                        l.articleVatPercent(), l.candidates(), w,
                        l.batchNumber(), l.expiryDate(), l.place(), l.page(), l.lineNo()));
            }
            return new PriceBasis(gross, "Цените на документа са крайни (с ДДС): сборът им по количествата е "
                    + "точно общата сума " + total.toPlainString() + " €, а документът не посочва ДДС. "
                    + "Цената без ДДС на всеки ред е изчислена по ставката на артикула.");
        }
        return new PriceBasis(draftLines, null);
    }
}
