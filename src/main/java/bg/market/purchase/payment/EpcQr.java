package bg.market.purchase.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the EPC069-12 "EPC QR Code" payload for a SEPA credit transfer.
 *
 * <p>Format: up to 12 newline-separated lines starting with the {@code BCD} service tag,
 * an SCT credit transfer in EUR. Amount &gt; 0 with an {@code EUR} prefix; structured
 * reference and free-text remittance mutually exclusive. Trailing empty lines are dropped.
 */
public final class EpcQr {
    /** Maximum UTF-8 bytes for an EPC QR payload. */
    public static final int MAX_BYTES = 331;
    /** Creditor-name limit. */
    static final int MAX_NAME = 70;
    /** Free-text remittance limit. */
    static final int MAX_REMITTANCE = 140;
    /** Beneficiary-information limit. */
    static final int MAX_INFO = 70;
    /** Creditor-reference limit. */
    static final int MAX_REFERENCE = 35;

    private EpcQr() {
    }

    /**
     * Build a version-002 payload for a payment request.
     *
     * @param creditorIban the creditor IBAN
     * @param amount the payable EUR amount; must be non-null and positive
     */
    public static String payload(String bic, String creditorName, String creditorIban, BigDecimal amount,
            String remittance) {
        if (amount == null || amount.signum() <= 0) {
            throw new IllegalArgumentException("Сумата за плащане трябва да е положителна.");
        }
        // Rounds to two decimals before the checks below, so 12.345 becomes 12.35. An amount such
        // as 0.004 rounds to 0.00 and is then rejected as not positive.
        return payload("002", bic, creditorName, creditorIban, amount.setScale(2, RoundingMode.HALF_UP), null,
                null, remittance, null);
    }

    /** Build the payload for EPC QR version 001 or 002. */
    public static String payload(String version, String bic, String creditorName, String creditorIban,
            BigDecimal amount, String purpose, String creditorReference, String remittance, String beneficiaryInfo) {
        if (!"001".equals(version) && !"002".equals(version)) {
            throw new IllegalArgumentException("Версията на EPC QR е 001 или 002.");
        }
        if ("001".equals(version) && (bic == null || bic.isBlank())) {
            throw new IllegalArgumentException("Версия 001 на EPC QR иска BIC.");
        }
        if (creditorIban == null || creditorIban.isBlank()) {
            throw new IllegalArgumentException("Няма IBAN за плащането.");
        }
        // This overload never rounds: 1.005 (scale 3) is rejected rather than rounded, so callers
        // must pass at most two decimals.
        if (amount == null || amount.signum() <= 0 || amount.scale() > 2
                || amount.compareTo(new BigDecimal("999999999.99")) > 0) {
            throw new IllegalArgumentException("Сумата за плащане трябва да е между 0,01 и 999 999 999,99 €.");
        }
        String reference = oneLine(creditorReference);
        String reason = oneLine(remittance);
        // Both fields are reduced to one line before this test, so a value of only whitespace
        // counts as empty.
        if (!reference.isEmpty() && !reason.isEmpty()) {
            throw new IllegalArgumentException("EPC QR носи или структурирано основание, или свободен текст - не двете.");
        }
        // The line order is fixed by position. An empty BIC stays as an empty line so the later
        // fields keep their places. Spaces inside the IBAN are removed.
        List<String> lines = new ArrayList<>(List.of("BCD", version, "1", "SCT", bic == null ? "" : bic.trim(),
                cut(oneLine(creditorName), MAX_NAME), creditorIban.replaceAll("\\s+", ""),
                "EUR" + amount.toPlainString(), cut(oneLine(purpose), 4), cut(reference, MAX_REFERENCE),
                cut(reason, MAX_REMITTANCE), cut(oneLine(beneficiaryInfo), MAX_INFO)));
        // This always stops, because the first line "BCD" is never empty.
        while (lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        // Shorten the trailing optional lines until the payload fits the byte limit.
        while (bytes(lines) > MAX_BYTES && lines.size() > 10) {
            int last = lines.size() - 1;
            String text = lines.get(last);
            if (text.isEmpty()) {
                lines.remove(last);
            } else {
                lines.set(last, text.substring(0, text.length() - 1));
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Counts the joining newlines too, so 12 lines add 11 bytes. Non-ASCII characters count more
     * than one byte each.
     */
    private static int bytes(List<String> lines) {
        return String.join("\n", lines).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Line breaks and tabs become spaces so that no value can add lines and shift the fields after
     * it. Null becomes "".
     */
    private static String oneLine(String s) {
        return s == null ? "" : s.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    /**
     * Trims after cutting, so the result can be shorter than max.
     */
    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max).trim();
    }
}
