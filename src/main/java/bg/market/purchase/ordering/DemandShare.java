package bg.market.purchase.ordering;

import java.util.Locale;

/**
 * Общите правила за споделените профили на търсенето: нормализиране на баркод, ключ на категория,
 * ключ на група и логаритмичните кофи на ставката.
 */
public final class DemandShare {

    /** Видовете профили: по баркод и по категория. */
    public static final String BARCODE = "BARCODE";
    public static final String CATEGORY = "CATEGORY";

    /** Минимален брой инсталации. */
    public static final int MIN_INSTALLATIONS = 5;

    private DemandShare() {}

    /**
     * Нормализираният баркод: само структурно правилен EAN-8 или EAN-13 (контролна цифра), иначе
     * {@code null}. UPC-A (12) се допълва с нула отпред; 14-значен с водеща нула губи нулата;
     * EAN-8 с водещи 0/2 и EAN-13 с вътрешни префикси (2…, 02, 04, 05, 98, 99, 0000) отпадат.
     */
    public static String gtin(String raw) {
        if (raw == null) return null;
        String d = raw.replaceAll("\\s+", "");
        if (d.isEmpty() || !d.chars().allMatch(Character::isDigit)) return null;
        // A 14-digit code with a leading zero becomes 13 digits here. It is therefore not padded
        // again by the 12-digit rule.
        if (d.length() == 14 && d.startsWith("0")) d = d.substring(1);
        // A 12-digit UPC-A becomes EAN-13 with a leading zero.
        if (d.length() == 12) d = "0" + d;
        if (d.length() != 8 && d.length() != 13) return null;
        if (!checkDigitOk(d)) return null;
        if (d.length() == 8) {
            char first = d.charAt(0);
            // EAN-8 codes starting with 0 or 2 are dropped.
            return (first == '0' || first == '2') ? null : d;
        }
        if (d.charAt(0) == '2' || d.startsWith("02") || d.startsWith("04") || d.startsWith("05")
                || d.startsWith("98") || d.startsWith("99") || d.startsWith("0000")) return null;
        return d;
    }

    /** Модул-10 GS1 претегляне (отзад напред 3,1,3,1…): вярна контролна цифра. */
    static boolean checkDigitOk(String digits) {
        int sum = 0, n = digits.length();
        int weight = 3;
        // Weights start at 3 on the digit just left of the check digit. Example: for 96385074 the
        // weighted sum is 86, so the check digit is (10 − 6) % 10 = 4.
        for (int i = n - 2; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = (weight == 3) ? 1 : 3;
        }
        int check = (10 - sum % 10) % 10;
        return check == digits.charAt(n - 1) - '0';
    }

    /** Ключ на категория: малки букви, само букви и цифри, до 60 знака; без буква — {@code null}. */
    public static String categoryKey(String raw) {
        if (raw == null) return null;
        String k = raw.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        // The trim after the cut removes a space left at position 60.
        if (k.length() > 60) k = k.substring(0, 60).trim();
        // A key made only of digits is rejected, as is an empty one.
        return k.isEmpty() || !k.matches(".*\\p{L}.*") ? null : k;
    }

    /** Ключ на група: бройните и стоките на кг са отделни — видът е в ключа. */
    public static String groupKey(boolean weighted, String group) {
        String key = categoryKey(group);
        return key == null ? null : (weighted ? "kg|" : "pcs|") + key;
    }

    /** Кофа = 16 + 2·log2(продажби за 1000 бележки), ограничена в [0, MAX_BUCKET]. */
    static final int BUCKET_ZERO = 16;
    public static final int MAX_BUCKET = 40;

    /** Кофата за продажби на 1000 бележки; {@code null} при неположителна или безкрайна стойност. */
    public static Integer bucketOf(double perThousandBills) {
        if (perThousandBills <= 0 || !Double.isFinite(perThousandBills)) return null;
        // Each bucket spans a factor of √2. Example: 1 per 1000 bills gives 16 and 20 per 1000
        // gives 24. Values above 4096 clamp to 40, and tiny positive values clamp to 0.
        int b = (int) Math.floor(2 * (Math.log(perThousandBills) / Math.log(2))) + BUCKET_ZERO;
        return Math.max(0, Math.min(MAX_BUCKET, b));
    }

    /** Средата на кофата (средно геометрична на границите ѝ). */
    public static double bucketValue(int bucket) {
        // Example: bucket 16 gives 2^0.25 ≈ 1.19, the geometric mean of its bounds 1 and √2.
        return Math.pow(2, (bucket - BUCKET_ZERO + 0.5) / 2);
    }
}
