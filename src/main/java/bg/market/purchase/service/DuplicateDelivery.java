/*
 * Looks for an already entered delivery that matches a new one. find makes two passes over the
 * given list. Any invoice with the same normalised document number wins first, whatever its date
 * or amount. Otherwise it takes the first invoice with lines, dated within ten days, whose goods
 * or total match. The first matching invoice in list order is returned, not the closest one.
 * withSameNumber applies only the number rule, and sentence turns a Match into the user-facing
 * text.
 */
package bg.market.purchase.service;

import bg.market.purchase.domain.PurchaseInvoice;
import bg.market.purchase.domain.PurchaseInvoiceLine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Търси вече въведена доставка: първо по номер на документ, после сред
 * доставките в рамките на {@link #DAYS} дни - по същата стока и/или същата сума.
 */
public final class DuplicateDelivery {

    /**
     * Both ends count: ten days apart still matches, eleven does not.
     */
    private static final int DAYS = 10;

    /** Допустима разлика в сумата. */
    private static final BigDecimal CENT = new BigDecimal("0.01");

    private DuplicateDelivery() {}

    /** Намерената доставка и причината да се смята за дубликат. */
    public record Match(java.util.UUID invoiceId, String invoiceNumber,
                        LocalDate invoiceDate, BigDecimal amount,
                        String reason, boolean sameNumber) {}

    /** Връща първото съвпадение или {@code null}. */
    public static Match find(List<PurchaseInvoice> existing, String number,
                             LocalDate date, BigDecimal total, Map<UUID, BigDecimal> lines) {
        // With no date, today is taken in the JVM default zone.
        LocalDate day = date == null ? LocalDate.now() : date;
        // Matches in this pass are marked sameNumber true. Those from the second pass are marked
        // false by match().
        for (PurchaseInvoice invoice : existing) {
            if (sameNumber(invoice.getInvoiceNumber(), number)) {
                return new Match(invoice.getId(), invoice.getInvoiceNumber(),
                        invoice.getInvoiceDate(), invoice.getAmount(),
                        "същият номер на документ (" + invoice.getInvoiceNumber()
                                + ")" + (invoice.getInvoiceDate() == null
                                ? "" : " от " + invoice.getInvoiceDate())
                                + (invoice.getAmount() == null ? ""
                                : " за " + money(invoice.getAmount()) + " €"),
                        true);
            }
        }
        for (PurchaseInvoice invoice : existing) {
            // Invoices without lines are skipped here even when their total matches. getLines()
            // must not be null for any invoice in the list.
            if (!withinDays(invoice.getInvoiceDate(), day) || invoice.getLines().isEmpty()) {
                continue;
            }
            // Tolerance is one cent: 100.00 against 100.01 matches, 100.02 does not.
            boolean sameTotal = total != null && invoice.getAmount() != null
                    && invoice.getAmount().subtract(total).abs().compareTo(CENT) <= 0;
            boolean sameGoods = sameGoods(invoice, lines);
            // For one invoice, goods plus total is reported first, then goods alone, then total
            // alone.
            if (sameTotal && sameGoods) {
                return match(invoice, "същата стока и същата сума ("
                        + money(invoice.getAmount()) + " €)");
            }
            if (sameGoods) {
                return match(invoice, "същите артикули в същите количества");
            }
            if (sameTotal) {
                return match(invoice, "същата сума ("
                        + money(invoice.getAmount()) + " €) на "
                        + (invoice.getInvoiceDate() == null ? "близка дата"
                        : invoice.getInvoiceDate().toString()));
            }
        }
        return null;
    }

    private static Match match(PurchaseInvoice invoice, String reason) {
        return new Match(invoice.getId(), invoice.getInvoiceNumber(),
                invoice.getInvoiceDate(), invoice.getAmount(), reason, false);
    }

    /** Първата доставка със същия номер на документ или {@code null}. */
    public static PurchaseInvoice withSameNumber(List<PurchaseInvoice> existing, String number) {
        for (PurchaseInvoice invoice : existing) {
            if (sameNumber(invoice.getInvoiceNumber(), number)) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * Only ASCII letters, digits and Cyrillic А-я are kept, lowercased. "0012/A" becomes "0012a",
     * then "12a", and so matches "12a".
     */
    private static boolean sameNumber(String existing, String number) {
        if (existing == null || number == null) {
            return false;
        }
        String one = existing.replaceAll("[^0-9A-Za-zА-Яа-я]", "").toLowerCase(Locale.ROOT);
        String two = number.replaceAll("[^0-9A-Za-zА-Яа-я]", "").toLowerCase(Locale.ROOT);
        // A number with no letters or digits, such as "---", never matches.
        if (one.isBlank() || two.isBlank()) {
            return false;
        }
        // Водещите нули не се броят.
        return one.equals(two) || stripZeros(one).equals(stripZeros(two));
    }

    private static String stripZeros(String text) {
        return text.replaceFirst("^0+", "");
    }

    private static boolean withinDays(LocalDate candidate, LocalDate day) {
        // Доставка без дата винаги се сравнява.
        if (candidate == null) {
            return true;
        }
        // The absolute gap counts, so both earlier and later invoices qualify.
        long gap = Math.abs(ChronoUnit.DAYS.between(candidate, day));
        return gap <= DAYS;
    }

    /** Същите артикули в същите общи количества. */
    private static boolean sameGoods(PurchaseInvoice invoice, Map<UUID, BigDecimal> lines) {
        // With no new lines given, goods never match, so only the total can.
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        Map<UUID, BigDecimal> theirs = new LinkedHashMap<>();
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            // Quantities are summed per article. Lines of 3 and 2 for one article equal a single
            // line of 5.
            theirs.merge(line.getArticleId(), line.getQuantity(), BigDecimal::add);
        }
        // Equal sizes, plus every new key found below, mean both sides hold the same set of
        // articles.
        if (theirs.size() != lines.size()) {
            return false;
        }
        for (Map.Entry<UUID, BigDecimal> entry : lines.entrySet()) {
            BigDecimal other = theirs.get(entry.getKey());
            // Quantities may differ by at most 0.001.
            if (other == null || other.subtract(entry.getValue()).abs().compareTo(new BigDecimal("0.001")) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the cash messages, this format uses a dot and shows "-" for null.
     */
    private static String money(BigDecimal value) {
        return value == null ? "-" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Изречение за потребителя, описващо съвпадението. */
    public static String sentence(Match match) {
        List<String> parts = new ArrayList<>();
        // Example without a date: "Този документ вече е въведен документ № 123 - същият номер на
        // документ (123)."
        parts.add(match.sameNumber() ? "Този документ вече е въведен"
                : "Изглежда, че тази доставка вече е заприходена");
        if (match.invoiceNumber() != null && !match.invoiceNumber().isBlank()) {
            parts.add("документ № " + match.invoiceNumber());
        }
        if (match.invoiceDate() != null) {
            parts.add("от " + match.invoiceDate());
        }
        parts.add("- " + match.reason());
        return String.join(" ", parts) + ".";
    }
}
