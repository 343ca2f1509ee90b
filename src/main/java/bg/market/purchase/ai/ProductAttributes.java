/*
 * Extracts the fat or alcohol percentage and the package size from a free-text product name, then
 * compares these between a document line and a catalogue article. of() runs two regular
 * expressions over the name. It keeps the first percentage, and the first weight and first volume
 * after scaling them to grams and millilitres. differences() builds attributes for both names and
 * reports a readable message for each attribute present on both sides with unequal values.
 * differentProducts() reduces that list to a boolean. hasSize() and hasPercent() test one parsed
 * instance against a known value.
 */
package bg.market.purchase.ai;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Извлича посочените в наименованието характеристики — процент (5,2 %)
 * и фасовка (0,9 кг, 330 мл) — и ги сравнява между документен ред и артикул от каталога.
 */
public final class ProductAttributes {

    /** Кандидати за процент: {@code 5,2 %}, {@code 5.2%}. */
    private static final Pattern PERCENT =
            Pattern.compile("(?<![\\p{L}\\p{Nd}])(\\d{1,2}(?:[.,]\\d{1,2})?)\\s*%");

    /** Фасовка: число + единица. */
    private static final Pattern SIZE =
            Pattern.compile("(?iu)(?<![\\p{L}\\p{Nd}&&[^xXхХ×]])(?<!\\d[.,])(\\d+(?:[.,]\\d+)?)\\s*(кг|kg|г|гр|g|мл|ml|л|l)\\.?(?![\\p{L}\\p{Nd}])");

    /**
     * Null when the name has no percentage; only the first match is kept.
     */
    private final BigDecimal percent;
    /** Фасовка, намалена до грамове: {@code 0,9 кг} → 900, {@code 1 кг} → 1000. */
    private final BigDecimal grams;
    /** Фасовка, намалена до милилитри: {@code 0,33 л} → 330. */
    private final BigDecimal millilitres;

    private ProductAttributes(BigDecimal percent, BigDecimal grams, BigDecimal millilitres) {
        this.percent = percent;
        this.grams = grams;
        this.millilitres = millilitres;
    }

    public static ProductAttributes of(String name) {
        // A null name is treated as empty, so every attribute stays null and no comparison can
        // report a difference.
        String text = name == null ? "" : name;
        BigDecimal percent = null;
        Matcher pm = PERCENT.matcher(text);
        if (pm.find()) {
            percent = number(pm.group(1));
        }

        // Запазва се първата намерена фасовка за тегло и за обем.
        BigDecimal grams = null;
        BigDecimal millilitres = null;
        // The lookbehind lets the number follow x, X, Cyrillic х/Х or ×, so "2x330 мл" still
        // yields 330 мл. It also refuses a start right after "digit plus separator", so the tail
        // of "0,33 л" is never read as "33 л". Trying "г" before "гр" is harmless, because the
        // trailing letter check forces backtracking to "гр".
        Matcher sm = SIZE.matcher(text);
        while (sm.find()) {
            BigDecimal value = number(sm.group(1));
            // A match whose number does not parse is skipped and the loop moves on to the next
            // size.
            if (value == null) {
                continue;
            }
            switch (sm.group(2).toLowerCase(Locale.ROOT)) {
                // Scaling keeps the scale, so 0,9 кг becomes 900.0; every comparison therefore
                // uses compareTo, which treats 900.0 and 900 as equal.
                case "кг", "kg" -> grams = grams != null ? grams : value.multiply(BigDecimal.valueOf(1000));
                case "г", "гр", "g" -> grams = grams != null ? grams : value;
                case "л", "l" -> millilitres = millilitres != null ? millilitres : value.multiply(BigDecimal.valueOf(1000));
                case "мл", "ml" -> millilitres = millilitres != null ? millilitres : value;
                default -> { }
            }
        }
        return new ProductAttributes(percent, grams, millilitres);
    }

    /**
     * Разминаванията между документен ред и артикул - празен списък означава, че няма
     * разлика в посочените характеристики.
     */
    public static List<String> differences(String documentName, String articleName) {
        ProductAttributes a = of(documentName);
        ProductAttributes b = of(articleName);
        List<String> differences = new ArrayList<>();

        // An attribute missing on either side is never a difference; only values present on both
        // sides and numerically unequal are reported, e.g. 5,2 % against 3 %.
        if (a.percent != null && b.percent != null && a.percent.compareTo(b.percent) != 0) {
            differences.add("процентът е различен (" + trim(a.percent) + " % по документа срещу "
                    + trim(b.percent) + " % на артикула)");
        }
        if (a.grams != null && b.grams != null && a.grams.compareTo(b.grams) != 0) {
            differences.add("разфасовката е различна (" + size(a.grams, "г") + " по документа срещу "
                    + size(b.grams, "г") + " на артикула)");
        }
        // Weight and volume are checked independently, so one pair of names can produce two size
        // messages.
        if (a.millilitres != null && b.millilitres != null && a.millilitres.compareTo(b.millilitres) != 0) {
            differences.add("разфасовката е различна (" + size(a.millilitres, "мл") + " по документа срещу "
                    + size(b.millilitres, "мл") + " на артикула)");
        }
        return differences;
    }

    /** Съвпада ли извлечената фасовка с даденото количество в дадената единица. */
    public boolean hasSize(BigDecimal amount, String unit) {
        if (amount == null || unit == null) {
            return false;
        }
        // The unit names are matched exactly and case-sensitively; any other string gives false.
        // KILOGRAM and LITER scale the amount by 1000, so 0,9 KILOGRAM matches a stored 900 грама.
        return switch (unit) {
            case "GRAM" -> grams != null && grams.compareTo(amount) == 0;
            case "KILOGRAM" -> grams != null && grams.compareTo(amount.multiply(BigDecimal.valueOf(1000))) == 0;
            case "MILLILITER" -> millilitres != null && millilitres.compareTo(amount) == 0;
            case "LITER" -> millilitres != null && millilitres.compareTo(amount.multiply(BigDecimal.valueOf(1000))) == 0;
            default -> false;
        };
    }

    /** Съвпада ли извлеченият процент с дадената стойност. */
    public boolean hasPercent(BigDecimal value) {
        return value != null && percent != null && percent.compareTo(value) == 0;
    }

    public static boolean differentProducts(String documentName, String articleName) {
        return !differences(documentName, articleName).isEmpty();
    }

    private static BigDecimal number(String text) {
        try {
            // Accepts both "5,2" and "5.2", since the comma is turned into a dot before parsing.
            return new BigDecimal(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String size(BigDecimal amount, String base) {
        BigDecimal thousand = BigDecimal.valueOf(1000);
        // Only whole multiples of 1000 are shown in the larger unit: 2000 г prints as "2 кг",
        // while 1500 г stays "1500 г". Division is exact here because the remainder is zero.
        if (amount.compareTo(thousand) >= 0 && amount.remainder(thousand).signum() == 0) {
            return trim(amount.divide(thousand)) + " " + ("г".equals(base) ? "кг" : "л");
        }
        return trim(amount) + " " + base;
    }

    /** Числото без излишни нули и със запетая като десетичен разделител. */
    private static String trim(BigDecimal value) {
        // toPlainString is needed after stripTrailingZeros, which turns 900 into 9E+2; the result
        // is printed as "900", and 5.20 as "5,2".
        return value.stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
