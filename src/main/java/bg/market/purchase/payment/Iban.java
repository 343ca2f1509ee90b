package bg.market.purchase.payment;

import java.math.BigInteger;
import java.util.Locale;

/** IBAN helpers: the plain form, the check digits (mod 97) and the grouped form for reading. */
public final class Iban {

    private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

    private Iban() {
    }

    /** Without spaces, in capitals; null for null. */
    public static String normalise(String iban) {
        return iban == null ? null : iban.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /** The normalised IBAN when its form and check digits are right, else null. */
    public static String validOrNull(String iban) {
        String plain = normalise(iban);
        if (plain == null || !plain.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) return null;
        String moved = plain.substring(4) + plain.substring(0, 4);
        StringBuilder digits = new StringBuilder();
        for (char c : moved.toCharArray()) {
            digits.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
        }
        return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue() == 1 ? plain : null;
    }

    /** In groups of four ("BG80 BNBG 9661 ..."); null for null. */
    public static String grouped(String iban) {
        String plain = normalise(iban);
        if (plain == null) return null;
        return plain.replaceAll("(.{4})(?!$)", "$1 ");
    }
}
