package bg.market.purchase.service;

import bg.market.purchase.ai.TextSimilarity;
import bg.market.purchase.domain.AiInvoiceScan;
import bg.market.purchase.dto.AiDtos;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/**
 * Whether a document just read was already started in another scan: the same picture, or the
 * same supplier's paper with the same number, sum or lines. A certain match means the new
 * reading repeats a document the shop already has; a likely one is only shown as a warning.
 *
 * <p>The comparisons ({@link #sameSupplier}, {@link #sameNumber}, {@link #sameLines}) are also
 * what the page-continuation rules use to tell a further page from a second copy.
 *
 * <p>Input is value records and scans already loaded; nothing here touches a table.
 */
public final class StartedDocuments {

    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy 'в' HH:mm");

    /** Allowed difference between two sums or prices read from paper. */
    private static final BigDecimal CENT = new BigDecimal("0.01");

    /** Allowed difference between two quantities. */
    private static final BigDecimal QUANTITY = new BigDecimal("0.001");

    /** Legal forms that say nothing about which firm it is. */
    private static final List<String> LEGAL_FORMS = List.of("еоод", "ооод", "оод", "еад", "ад", "ет",
            "сд", "кд", "кда", "ltd", "llc", "gmbh", "eood", "ood", "ead");

    private StartedDocuments() {}

    /**
     * The same picture read a short while ago: its earlier reading, which is answered instead of
     * reading the picture again. {@code draft} is the earlier reading's draft and may be null.
     */
    public static AiDtos.StartedDocument samePicture(AiInvoiceScan earlier, AiDtos.InvoiceDraft draft) {
        if (earlier == null) {
            return null;
        }
        return started(earlier, draft, "същата снимка", true);
    }

    /**
     * The scan among {@code recent} (newest first) that already started the document of
     * {@code draft}, or null when there is none.
     *
     * <p>Only readings that still stand count (recognized or approved, not a further page of
     * another document). A certain match is the same picture, or the same supplier and number
     * on a compatible date with the same sum or the same lines; the same supplier with the same
     * number, or with the same sum and date, or with the same lines is a likely one. Scans of the
     * same upload ({@code batchId}) are never certain, and there only a copy counts: the pages of
     * one document repeat its supplier and number with other lines.
     *
     * @param draftOf       reads a scan's current draft (null when it has none)
     * @param imageSha256   the new picture's hash, or null
     * @param exceptScanId  a scan to leave out (the new one itself), or null
     * @param certainOnly   true to answer only a certain match
     * @param batchId       the upload the new picture belongs to, or null
     */
    public static AiDtos.StartedDocument find(List<AiInvoiceScan> recent,
                                              Function<AiInvoiceScan, AiDtos.InvoiceDraft> draftOf,
                                              AiDtos.InvoiceDraft draft, String imageSha256,
                                              UUID exceptScanId, boolean certainOnly, UUID batchId) {
        if (recent == null || (draft == null && imageSha256 == null)) {
            return null;
        }
        AiDtos.StartedDocument likely = null;
        for (AiInvoiceScan earlier : recent) {
            if (earlier == null || !stillStands(earlier)
                    || (exceptScanId != null && exceptScanId.equals(earlier.getId()))) {
                continue;
            }
            boolean samePicture = imageSha256 != null && imageSha256.equals(earlier.getImageSha256());
            AiDtos.InvoiceDraft before = draftOf(draftOf, earlier);
            boolean sameUpload = batchId != null && batchId.equals(earlier.getBatchId());

            String reason = null;
            boolean certain = false;
            if (samePicture) {
                reason = "същата снимка";
                certain = true;
            } else if (draft != null && before != null && sameSupplier(draft, before)) {
                boolean number = sameNumber(draft.invoiceNumber(), before.invoiceNumber());
                boolean datesAgree = draft.invoiceDate() == null || before.invoiceDate() == null
                        || draft.invoiceDate().equals(before.invoiceDate());
                boolean sameDate = draft.invoiceDate() != null && draft.invoiceDate().equals(before.invoiceDate());
                boolean sum = close(draft.totalInclVat(), before.totalInclVat());
                boolean lines = sameLines(draft.lines(), before.lines());
                if (number && datesAgree && sum) {
                    reason = "същият доставчик, номер и сума";
                    certain = true;
                } else if (number && datesAgree && lines) {
                    reason = "същият доставчик, номер и редове";
                    certain = true;
                } else if (number) {
                    reason = "същият доставчик и номер";
                } else if (sum && sameDate) {
                    reason = "същият доставчик, сума и дата";
                } else if (lines) {
                    reason = "същият доставчик и същите редове";
                }
                // Pages of one upload repeat the supplier and number: there only a copy counts.
                if (sameUpload && !lines) {
                    reason = null;
                }
            }
            if (reason == null) {
                continue;
            }
            if (sameUpload) {
                certain = false;
            }
            if (certain) {
                return started(earlier, before, reason, true);
            }
            if (likely == null) {
                likely = started(earlier, before, reason, false);
            }
        }
        return certainOnly ? null : likely;
    }

    /**
     * Whether two drafts name the same supplier: by the EIK when both carry one, else by the
     * matched supplier, else by the VAT number, else by the name without its legal form.
     */
    public static boolean sameSupplier(AiDtos.InvoiceDraft one, AiDtos.InvoiceDraft two) {
        if (one == null || two == null) {
            return false;
        }
        String eikOne = TextSimilarity.digits(one.supplierEik());
        String eikTwo = TextSimilarity.digits(two.supplierEik());
        if (eikOne.length() >= 9 && eikTwo.length() >= 9) {
            return eikOne.equals(eikTwo);
        }
        if (one.supplierId() != null && two.supplierId() != null) {
            return one.supplierId().equals(two.supplierId());
        }
        String vatOne = TextSimilarity.letters(one.supplierVatNumber());
        String vatTwo = TextSimilarity.letters(two.supplierVatNumber());
        if (vatOne.length() >= 9 && vatTwo.length() >= 9) {
            return vatOne.equals(vatTwo);
        }
        String nameOne = firmName(one);
        String nameTwo = firmName(two);
        return !nameOne.isEmpty() && nameOne.equals(nameTwo);
    }

    /**
     * Whether two document numbers are the same: only letters and digits count, case and leading
     * zeros do not. False when either is missing or blank.
     */
    public static boolean sameNumber(String one, String two) {
        String a = TextSimilarity.letters(one);
        String b = TextSimilarity.letters(two);
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        String shortA = a.replaceFirst("^0+", "");
        String shortB = b.replaceFirst("^0+", "");
        return !shortA.isEmpty() && shortA.equals(shortB);
    }

    /**
     * Whether two lists hold the same lines in any order: the same goods (article, else barcode,
     * else name) in the same quantity at the same price. False when either list is empty.
     */
    public static boolean sameLines(List<AiDtos.DraftLine> one, List<AiDtos.DraftLine> two) {
        if (one == null || two == null || one.isEmpty() || one.size() != two.size()) {
            return false;
        }
        List<AiDtos.DraftLine> left = new ArrayList<>(two);
        for (AiDtos.DraftLine line : one) {
            AiDtos.DraftLine same = null;
            for (AiDtos.DraftLine other : left) {
                if (sameLine(line, other)) {
                    same = other;
                    break;
                }
            }
            if (same == null) {
                return false;
            }
            left.remove(same);
        }
        return true;
    }

    // ----------------------------------------------------------------------------- helpers

    /** Recognized or approved, and not a further page of another document. */
    private static boolean stillStands(AiInvoiceScan scan) {
        return (scan.getStatus() == AiInvoiceScan.Status.RECOGNIZED
                || scan.getStatus() == AiInvoiceScan.Status.APPROVED)
                && scan.getContinuationOf() == null;
    }

    private static AiDtos.InvoiceDraft draftOf(Function<AiInvoiceScan, AiDtos.InvoiceDraft> draftOf,
                                               AiInvoiceScan scan) {
        if (draftOf == null) {
            return null;
        }
        try {
            return draftOf.apply(scan);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static boolean sameLine(AiDtos.DraftLine one, AiDtos.DraftLine two) {
        if (one == null || two == null) {
            return false;
        }
        boolean sameGoods;
        if (one.articleId() != null && two.articleId() != null) {
            sameGoods = one.articleId().equals(two.articleId());
        } else if (!TextSimilarity.digits(one.barcode()).isEmpty() && !TextSimilarity.digits(two.barcode()).isEmpty()) {
            sameGoods = TextSimilarity.digits(one.barcode()).equals(TextSimilarity.digits(two.barcode()));
        } else {
            String a = TextSimilarity.letters(one.name());
            sameGoods = !a.isEmpty() && a.equals(TextSimilarity.letters(two.name()));
        }
        return sameGoods
                && sameAmount(one.quantity(), two.quantity(), QUANTITY)
                && sameAmount(one.unitPriceExclVat(), two.unitPriceExclVat(), CENT)
                && sameAmount(one.lineTotalInclVat(), two.lineTotalInclVat(), CENT);
    }

    /** Equal within the tolerance when both are known; a missing one does not tell them apart. */
    private static boolean sameAmount(BigDecimal one, BigDecimal two, BigDecimal tolerance) {
        return one == null || two == null || one.subtract(two).abs().compareTo(tolerance) <= 0;
    }

    /** Both known, positive and equal within a cent. */
    private static boolean close(BigDecimal one, BigDecimal two) {
        return one != null && two != null && one.signum() > 0
                && one.subtract(two).abs().compareTo(CENT) <= 0;
    }

    private static AiDtos.StartedDocument started(AiInvoiceScan earlier, AiDtos.InvoiceDraft draft,
                                                  String reason, boolean certain) {
        boolean approved = earlier.getStatus() == AiInvoiceScan.Status.APPROVED;
        return new AiDtos.StartedDocument(earlier.getId(), earlier.getScannedAt(), earlier.getEditedBy(),
                draft == null ? null : supplierOf(draft),
                draft == null ? null : blankToNull(draft.invoiceNumber()),
                draft == null ? null : draft.invoiceDate(),
                draft == null ? null : draft.totalInclVat(),
                reason, approved, earlier.getPurchaseInvoiceId(), certain,
                sentence(earlier, draft, reason, certain, approved));
    }

    /** The sentence shown to the operator. */
    private static String sentence(AiInvoiceScan earlier, AiDtos.InvoiceDraft draft, String reason,
                                   boolean certain, boolean approved) {
        String by = blankToNull(earlier.getScannedBy());
        String paper = paperOf(draft);
        String when = when(earlier.getScannedAt());
        String where = approved
                ? "вече е въведен като доставка"
                : earlier.getPurchaseInvoiceId() != null
                        ? "одобряването му е започнало"
                        : "чака в регистъра за одобрение";
        String scanned = "сканиран" + (when == null ? "" : " на " + when) + (by == null ? "" : " от " + by);
        if ("същата снимка".equals(reason)) {
            return "Същата снимка вече е прочетена" + (when == null ? "" : " на " + when)
                    + (by == null ? "" : " от " + by)
                    + (paper.isEmpty() ? "" : " (" + paper + ")")
                    + " и документът " + where + " - показано е това четене.";
        }
        if (certain) {
            return "Документът" + (paper.isEmpty() ? "" : " (" + paper + ")") + " вече е " + scanned
                    + " и " + where + " - " + reason + ". Показано е по-ранното четене.";
        }
        return "Възможно е документът вече да е " + scanned
                + (paper.isEmpty() ? "" : " (" + paper + ")") + " - " + reason + "; той " + where
                + ". Провери, преди да го одобриш.";
    }

    /** What the operator can identify the paper by: supplier, number and date. */
    private static String paperOf(AiDtos.InvoiceDraft draft) {
        if (draft == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        String firm = supplierOf(draft);
        if (firm != null) {
            parts.add(firm);
        }
        if (blankToNull(draft.invoiceNumber()) != null) {
            parts.add("№ " + draft.invoiceNumber().trim());
        }
        if (draft.invoiceDate() != null) {
            parts.add("от " + draft.invoiceDate().format(DAY));
        }
        return String.join(" ", parts);
    }

    private static String supplierOf(AiDtos.InvoiceDraft draft) {
        String matched = blankToNull(draft.matchedSupplierName());
        return matched != null ? matched : blankToNull(draft.supplierName());
    }

    private static String when(Instant at) {
        return at == null ? null : TIME.format(at.atZone(STORE_ZONE));
    }

    /** The supplier's name in lower case, without punctuation, quotes and its legal form. */
    private static String firmName(AiDtos.InvoiceDraft draft) {
        String name = draft.supplierName() != null && !draft.supplierName().isBlank()
                ? draft.supplierName() : draft.matchedSupplierName();
        List<String> kept = new ArrayList<>();
        for (String word : words(name).split(" ")) {
            if (!word.isEmpty() && !LEGAL_FORMS.contains(word)) {
                kept.add(word);
            }
        }
        return String.join(" ", kept);
    }

    /** Lower-case letters and digits, single-spaced; never null. */
    private static String words(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
