package bg.market.purchase.service;

import bg.market.ai.RecognizedInvoice;
import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AiDtos;

import feign.FeignException;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The pest-control (ДДД) side of invoice scanning: a scanned ДДД протокол is filed
 * in the Дневници БАБХ / ДДД journal instead of being received as a delivery.
 * Pure and stateless: no Spring wiring, so the rules are tested without Spring.
 */
final class PestControlProtocols {

    /** The classification marking a scanned document as a pest-control protocol. */
    static final String FILED_AS = "PEST_CONTROL";

    /** Opening clause of the notice for a filed protocol. */
    static final String FILED_SENTENCE =
            "ДДД протокол - записан в Дневници БАБХ / ДДД";

    /** Warning when the document is a ДДД protocol but the БАБХ journal couldn't take it. */
    static final String NOT_FILED_WARNING = "Документът е протокол за ДДД, но не може "
            + "да се запише в Дневници БАБХ";

    /** Opening clause of the notice for a protocol that is already in the journal. */
    static final String DUPLICATE_SENTENCE =
            "Този ДДД протокол вече е записан в Дневници БАБХ / ДДД";

    /** For how many days a scanned protocol stays shown in the scanned-documents queue. */
    static final int SHOWN_IN_QUEUE_DAYS = 7;

    /**
     * Scan times and fallback days are shown in the store's local time, so the note and the file
     * name match the day the worker saw.
     */
    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private PestControlProtocols() {
    }

    /**
     * Shapes a recognition result into the pest-control protocol it carries — read
     * through the {@link RecognizedInvoice.DocumentClassification} of a
     * {@code PEST_CONTROL_PROTOCOL} document, falling back to the shared read-level
     * fields the AI still fills. Null unless the read is such a protocol.
     */
    static AiDtos.PestControlProtocol protocolOf(RecognizedInvoice read) {
        // Null for anything else, so callers can treat a null result as "not a ДДД protocol".
        if (read == null || !read.isPestControlProtocol()) {
            return null;
        }
        RecognizedInvoice.DocumentClassification c = read.classification();
        // Classification fields win; the read-level supplier and invoice fields are only fallbacks
        // when the classification leaves one blank.
        String contractor = firstOf(c.contractorName(), read.supplierName());
        // Only the digits are kept, so a prefixed or spaced ЕИК compares equal to the bare number
        // in sameFirm.
        String eik = digits(firstOf(c.contractorEik(), read.supplierEik()));
        return new AiDtos.PestControlProtocol("PEST_CONTROL_PROTOCOL",
                date(firstOf(c.date(), read.invoiceDate())), contractor, eik,
                blankToNull(c.treatmentType()), firstOf(c.protocolNumber(), read.invoiceNumber()),
                blankToNull(c.treatedAreas()), blankToNull(c.preparations()),
                date(c.nextVisitDate()), blankToNull(c.notes()));
    }

    /**
     * The filing request that makes a protocol a БАБХ journal entry. The notes
     * prepend the scan line (when/who) to the AI's own notes, so the entry records who
     * scanned it. The original photo rides along.
     */
    static SalesServiceClient.PestControlFilingRequest filingRequest(UUID scanId,
            AiDtos.PestControlProtocol protocol, byte[] image, String mediaType,
            Instant scannedAt, String scannedBy) {
        // With no scan time, the time of building the request stands in for it in the note and the
        // file name.
        Instant when = scannedAt == null ? Instant.now() : scannedAt;
        String scanned = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .format(when.atZone(STORE_ZONE));
        // Optional parts are simply left out, so the note never holds empty parentheses or a
        // dangling separator.
        String note = "Записано от AI четене на снимка на " + scanned
                + (scannedBy == null || scannedBy.isBlank() ? "" : " (" + scannedBy.trim() + ")")
                + (protocol.contractorEik() == null ? "" : " · ЕИК на фирмата " + protocol.contractorEik())
                + (protocol.notes() == null ? "" : " · " + protocol.notes());
        // Only a media type containing "png" gets .png. Anything else, including null, is named
        // .jpg.
        String extension = mediaType != null && mediaType.toLowerCase().contains("png") ? ".png" : ".jpg";
        // The protocol's own date names the file, in ISO form. Without one, the scan's day in the
        // store zone is used, so the name always carries a day.
        String fileName = "ddd-protokol-"
                + (protocol.date() == null ? when.atZone(STORE_ZONE).toLocalDate() : protocol.date())
                + extension;
        return new SalesServiceClient.PestControlFilingRequest(scanId,
                protocol.date() == null ? null : protocol.date().toString(),
                protocol.treatmentType(), protocol.contractorName(), protocol.contractorEik(),
                protocol.protocolNumber(), protocol.treatedAreas(), protocol.preparations(),
                protocol.nextVisitDate() == null ? null : protocol.nextVisitDate().toString(),
                protocol.notes(), note, fileName, image);
    }

    /**
     * The notice for a protocol filed in the journal, naming the treatment, firm,
     * day and number. entryDate, when given, is named instead of the treatment
     * date. owed lists the fields missing at filing, which a person who read the
     * protocol fills in afterwards. journalName is not part of the text.
     */
    static String note(AiDtos.PestControlProtocol protocol, String journalName, LocalDate entryDate,
            List<String> owed) {
        StringBuilder s = new StringBuilder(FILED_SENTENCE);
        List<String> what = new ArrayList<>();
        if (protocol.treatmentType() != null) what.add(protocol.treatmentType());
        if (protocol.contractorName() != null) what.add("от " + protocol.contractorName());
        // The journal entry's day replaces the treatment date, so only one day is ever named.
        if (entryDate != null) what.add("на " + DAY.format(entryDate));
        else if (protocol.date() != null) what.add("на " + DAY.format(protocol.date()));
        if (protocol.protocolNumber() != null) what.add("протокол № " + protocol.protocolNumber());
        if (!what.isEmpty()) {
            s.append(": ").append(String.join(", ", what));
        }
        s.append('.');
        // Bulgarian verb forms differ for one field and several, hence the singular and plural
        // branches.
        if (owed != null && !owed.isEmpty()) {
            boolean one = owed.size() == 1;
            s.append(" При запис ")
                    .append(one ? "липсваше " : "липсваха ")
                    .append(String.join(", ", owed.stream().map(f -> "„" + f + "“").toList()))
                    .append(one ? " - попълва се" : " - попълват се")
                    .append(" от човек, прочел протокола: Дневници БАБХ → Днес, „Попълни“,"
                            + " докато записът чака там.");
        }
        // Always appended, even when nothing else was added after the opening sentence.
        s.append(" Нищо не е заприходено - това не е доставка.");
        return s.toString();
    }

    /**
     * The notice for a protocol already in the journal: names the first scan
     * (when/who) when firstScannedAt is known, otherwise the entry's day, followed
     * by the firm, number and date of the protocol.
     */
    static String duplicateNote(AiDtos.PestControlProtocol protocol, Instant firstScannedAt,
            String firstScannedBy, LocalDate entryDate) {
        StringBuilder s = new StringBuilder(DUPLICATE_SENTENCE);
        // The first scan's time and person are preferred; the entry day is used only when no scan
        // time is known.
        if (firstScannedAt != null) {
            s.append(" - от снимката на ")
                    .append(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                            .format(firstScannedAt.atZone(STORE_ZONE)))
                    .append(firstScannedBy == null || firstScannedBy.isBlank()
                            ? "" : " (" + firstScannedBy.trim() + ")");
        } else if (entryDate != null) {
            s.append(" - записът от ").append(DAY.format(entryDate));
        }
        List<String> what = new ArrayList<>();
        if (protocol.contractorName() != null) what.add(protocol.contractorName());
        if (protocol.protocolNumber() != null) what.add("протокол № " + protocol.protocolNumber());
        if (protocol.date() != null) what.add("от " + DAY.format(protocol.date()));
        if (!what.isEmpty()) {
            s.append(": ").append(String.join(", ", what));
        }
        // Fixed tail: no second journal event, and the read still counted as one paid recognition.
        s.append(". Второ събитие в дневника не е направено. Четенето е платено (1 разпознаване).");
        return s.toString();
    }

    /**
     * The identity of a protocol in the БАБХ journal: the protocol number (stripped
     * of №, spaces and a leading "No"/"N") plus the date, capped at 300 characters.
     * Null when the protocol is too sparse to key.
     */
    static String key(AiDtos.PestControlProtocol protocol) {
        if (protocol == null) return null;
        // Upper-cased first so "no"/"n" match. For example, "№ 12" and "No.12" both become "12".
        // The lookahead needs a digit right after, so a number such as "NA5" keeps its letters.
        String number = protocol.protocolNumber() == null ? ""
                : protocol.protocolNumber().toUpperCase(java.util.Locale.ROOT)
                        .replaceAll("[\\s№]", "")
                        .replaceFirst("^(NO|N)\\.?(?=\\d)", "");
        // With neither a number nor a date there is nothing to match on, so no key.
        if (number.isEmpty() && protocol.date() == null) return null;
        // Either half may be empty: "12|" for a number without a date, or "|" plus the ISO date
        // for a date without a number.
        String key = number + "|" + (protocol.date() == null ? "" : protocol.date());
        // Longer keys are cut to their first 300 characters, so two long numbers sharing that
        // start get the same key.
        return key.length() > 300 ? key.substring(0, 300) : key;
    }

    /**
     * Whether two protocols come from the same firm — by ЕИК when both carry one,
     * else by a legal-form-insensitive name. When neither carries a name, they count
     * as the same firm only if both carry a protocol number.
     */
    static boolean sameFirm(AiDtos.PestControlProtocol a, AiDtos.PestControlProtocol b) {
        if (a == null || b == null) return false;
        // When both sides have an ЕИК it alone decides, even if the names differ.
        if (a.contractorEik() != null && b.contractorEik() != null) {
            return a.contractorEik().equals(b.contractorEik());
        }
        String one = firm(a.contractorName());
        String other = firm(b.contractorName());
        if (!one.isEmpty() && !other.isEmpty()) return one.equals(other);
        // When only one side has a name, the result is false.
        return one.isEmpty() && other.isEmpty()
                && a.protocolNumber() != null && b.protocolNumber() != null;
    }

    /** A firm's name stripped of legal form and punctuation, for cross-form comparison. */
    static String firm(String name) {
        if (name == null) return "";
        // Runs of punctuation become single spaces, so the legal-form words below match as whole
        // words.
        String words = name.toUpperCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        // The form word must stand alone, and all spaces are dropped afterwards. A name compares
        // equal with or without a trailing "ЕООД", but a word merely containing "АД" is kept.
        return words.replaceAll("(^|\\s)(ЕООД|ООД|ЕАД|АД|ЕТ|СД|КД|КДА|ДЗЗД|LTD|EOOD|OOD|EAD|AD)(?=\\s|$)",
                " ").replaceAll("\\s+", "");
    }

    /** The refusal for a sheet that is a ДДД protocol already in the journal, naming why. */
    static String refusal(String what) {
        return "Този лист е протокол за ДДД и е записан в Дневници БАБХ / ДДД - " + what
                + ". Ако протоколът е прочетен грешно, поправи или изтрий записа в Дневници"
                + " БАБХ → ДДД.";
    }

    /** A recognized pest-control protocol that could not be journaled: the draft gets a
     *  leading warning that names the reason and tells the worker to file it by hand. */
    static AiDtos.InvoiceDraft notFiled(AiDtos.InvoiceDraft draft, String why) {
        List<String> warnings = new ArrayList<>();
        // The warning goes first and the draft's own warnings follow, in their order.
        warnings.add("Документът е протокол за ДДД, но не може да се запише в Дневници БАБХ: "
                + trimDot(why) + ". Запиши го на ръка в Дневници БАБХ → ДДД (\u201e+ Нов протокол\u201c,"
                + " прикачи снимката) и изтрий това четене - не го одобрявай като доставка.");
        if (draft.warnings() != null) {
            warnings.addAll(draft.warnings());
        }
        return draft.withWarnings(warnings);
    }

    /** The plain cause behind a failed journal write, shown to the worker. The message
     *  from the service's JSON body is used when there is one; an unreachable service
     *  (status 0 or below), a 404 and any other status each get their own text. */
    static String reasonOf(RuntimeException failure) {
        if (failure instanceof FeignException feign) {
            // No HTTP status means the service never answered, so there is no body to read.
            if (feign.status() <= 0) {
                return "няма връзка с услугата на дневниците";
            }
            // An absent body reads as empty, which leads to the status-based texts below.
            String body = feign.responseBody()
                    .map(b -> StandardCharsets.UTF_8.decode(b).toString())
                    .orElse("");
            String message = messageOf(body);
            if (message != null) {
                return message;
            }
            // A 404 without a message is read as a service too old for this endpoint.
            return feign.status() == 404
                    ? "услугата на дневниците е по-стара версия и не приема протоколи от четене"
                    : "услугата на дневниците отговори с грешка " + feign.status();
        }
        // For failures other than Feign, the exception's message is used, or its class name when
        // it is blank.
        String message = failure.getMessage();
        return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message.trim();
    }

    /** The string value of the {@code "message"} property of a JSON body, with simple
     *  unescaping. Null when no such property sits in the body or it is blank. */
    private static String messageOf(String body) {
        // This is a plain text scan, not a JSON parse: the first "message" found anywhere in the
        // body is used.
        int at = body.indexOf("\"message\"");
        if (at < 0) {
            return null;
        }
        int open = body.indexOf('"', body.indexOf(':', at) + 1);
        if (open < 0) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (int i = open + 1; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '\\' && i + 1 < body.length()) {
                char next = body.charAt(++i);
                s.append(next == 'n' ? ' '
                        : next == 'u' && i + 4 < body.length()
                                ? (char) Integer.parseInt(body.substring(i + 1, i + 5), 16) : next);
                if (next == 'u') {
                    i += 4;
                }
            } else if (ch == '"') {
                // An unescaped quote closes the value; with no closing quote, the rest of the body
                // is taken.
                break;
            } else {
                s.append(ch);
            }
        }
        String message = s.toString().trim();
        return message.isEmpty() ? null : message;
    }

    /** Reads a protocol date the model wrote as ISO or d.M.yyyy, tolerating garbage to null. */
    static LocalDate date(String text) {
        // ISO is tried first, then d.M.yyyy, which also accepts single-digit days and months.
        // Anything else becomes null rather than an error.
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return null;
        try {
            return LocalDate.parse(t);
        } catch (DateTimeParseException ignored) {
            // fall through to d.M.yyyy
        }
        try {
            return LocalDate.parse(t, DateTimeFormatter.ofPattern("d.M.yyyy"));
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /** The first non-blank of two (nullable) values, trimmed, or null when both are blank. */
    private static String firstOf(String a, String b) {
        String first = blankToNull(a);
        return first != null ? first : blankToNull(b);
    }

    /** The digits of an ЕИК, or null when blank / without any. */
    private static String digits(String s) {
        if (s == null) {
            return null;
        }
        // Any non-digit is dropped, letters included.
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? null : d;
    }

    /** The value trimmed, or null when blank. */
    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** A reason without its own final point — the sentence adds its own. */
    private static String trimDot(String s) {
        String t = s == null ? "" : s.trim();
        // Only one final dot is removed.
        return t.endsWith(".") ? t.substring(0, t.length() - 1) : t;
    }
}
