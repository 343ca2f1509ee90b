package bg.market.purchase.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * How alike two names or numbers are, for matching what was read from a paper against suppliers and articles.
 * Works for Cyrillic and Latin alike: {@link #score} compares the words of both names after transliterating
 * Cyrillic to Latin, so "Кока Кола" and "Koka Kola" are the same words.
 */
public final class TextSimilarity {

    /** Legal forms that say nothing about which firm it is. */
    private static final Set<String> LEGAL_FORMS = Set.of("еоод", "оод", "ет", "ад", "еад", "кд", "сд", "кда",
            "eood", "ood", "et", "ad", "ead", "ltd", "llc", "gmbh");

    private static final Map<Character, String> LATIN = Map.ofEntries(
            Map.entry('а', "a"), Map.entry('б', "b"), Map.entry('в', "v"), Map.entry('г', "g"), Map.entry('д', "d"),
            Map.entry('е', "e"), Map.entry('ж', "zh"), Map.entry('з', "z"), Map.entry('и', "i"), Map.entry('й', "y"),
            Map.entry('к', "k"), Map.entry('л', "l"), Map.entry('м', "m"), Map.entry('н', "n"), Map.entry('о', "o"),
            Map.entry('п', "p"), Map.entry('р', "r"), Map.entry('с', "s"), Map.entry('т', "t"), Map.entry('у', "u"),
            Map.entry('ф', "f"), Map.entry('х', "h"), Map.entry('ц', "ts"), Map.entry('ч', "ch"), Map.entry('ш', "sh"),
            Map.entry('щ', "sht"), Map.entry('ъ', "a"), Map.entry('ь', "y"), Map.entry('ю', "yu"), Map.entry('я', "ya"),
            Map.entry('ѝ', "i"), Map.entry('ё', "yo"), Map.entry('ы', "y"), Map.entry('э', "e"));

    private TextSimilarity() {
    }

    /** Lower case, every run of other than letters and digits one space ("1,5" and "1.5" stay "1.5"); never null. */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("(?<=\\d)[.,](?=\\d)", "\u0000")
                .replaceAll("[^\\p{L}\\p{N}\u0000]+", " ")
                .replace('\u0000', '.')
                .strip();
    }

    /** Only the digits; "" for null. */
    public static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** Only the letters and digits, in lower case; "" for null. */
    public static String letters(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * How alike two names are, 0..1, by their words (legal forms left out, Cyrillic transliterated). Each word of
     * the name with fewer words finds its best partner in the other (equal 1; one the other's beginning, from 3
     * letters, 0.8; a typo or two, 1 - edits/length when at least 0.75); the score weighs how much of the shorter
     * name is found (0.6) and how much of the longer one that covers (0.4). So a short name inside a longer
     * article name ("Йогурт" in "Activia йогурт 140 г") still scores 0.6 and more.
     */
    public static double score(String a, String b) {
        List<String> x = words(a);
        List<String> y = words(b);
        if (x.isEmpty() || y.isEmpty()) {
            return 0;
        }
        if (x.equals(y)) {
            return 1;
        }
        List<String> shorter = x.size() <= y.size() ? x : y;
        List<String> longer = shorter == x ? y : x;
        List<String> free = new ArrayList<>(longer);
        double found = 0;
        for (String word : shorter) {
            double best = 0;
            String partner = null;
            for (String other : free) {
                double alike = wordAlike(word, other);
                if (alike > best) {
                    best = alike;
                    partner = other;
                }
            }
            if (partner != null) {
                free.remove(partner);
                found += best;
            }
        }
        return 0.6 * found / shorter.size() + 0.4 * found / longer.size();
    }

    /** How alike the letters and digits of two texts are, 0..1: 1 - edits / longer length; 0 when either is empty. */
    public static double letterSimilarity(String a, String b) {
        String x = letters(a);
        String y = letters(b);
        if (x.isEmpty() || y.isEmpty()) {
            return 0;
        }
        return 1 - (double) editDistance(x, y) / Math.max(x.length(), y.length());
    }

    /** The Levenshtein distance (insertions, deletions, substitutions); null counts as "". */
    public static int editDistance(String a, String b) {
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        int[] previous = new int[y.length() + 1];
        int[] current = new int[y.length() + 1];
        for (int j = 0; j <= y.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= x.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= y.length(); j++) {
                int change = x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + change);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[y.length()];
    }

    private static double wordAlike(String a, String b) {
        if (a.equals(b)) {
            return 1;
        }
        String shorter = a.length() <= b.length() ? a : b;
        String longer = shorter == a ? b : a;
        if (shorter.length() >= 3 && longer.startsWith(shorter)) {
            return 0.8;
        }
        double alike = 1 - (double) editDistance(a, b) / longer.length();
        return alike >= 0.75 ? alike : 0;
    }

    /**
     * The words of a normalised, transliterated name (numbers apart from units), without legal forms (unless
     * nothing else is left).
     */
    private static List<String> words(String text) {
        // "0.5л" is the two words "0.5" and "л"
        String normalized = normalize(text).replaceAll("(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=\\d)", " ");
        if (normalized.isEmpty()) {
            return List.of();
        }
        List<String> all = new ArrayList<>();
        List<String> named = new ArrayList<>();
        for (String word : normalized.split(" ")) {
            String latin = latin(word);
            all.add(latin);
            if (!LEGAL_FORMS.contains(word)) {
                named.add(latin);
            }
        }
        return named.isEmpty() ? all : named;
    }

    private static String latin(String word) {
        StringBuilder out = new StringBuilder(word.length());
        for (char c : word.toCharArray()) {
            String latin = LATIN.get(c);
            out.append(latin == null ? String.valueOf(c) : latin);
        }
        return out.toString();
    }
}
