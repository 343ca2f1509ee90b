package bg.market.purchase.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Една промяна по прогнозната система. Стойностите на {@code kind} са константите по-долу; {@code subject} е това, за което
 * се отнася промяната.
 *
 * <p>{@code id} е детерминиран: {@code nameUUIDFromBytes("forecast-change|"+kind+"|"+subject+"|"+at-micros)}; мигът се
 * изрязва до микросекунда, за да дава един и същи {@code id} при еднакви kind, subject и миг.
 */
@Replicated("forecast_change")
@Entity
@Table(name = "forecast_changes")
@Getter @Setter @Builder @NoArgsConstructor @AllArgsConstructor
public class ForecastChange {

    public static final String RULE = "RULE";
    public static final String MOVED_DAY = "MOVED_DAY";
    public static final String SWITCH = "SWITCH";
    public static final String ACCURACY = "ACCURACY";
    public static final String HISTORY = "HISTORY";
    public static final String WEATHER = "WEATHER";
    public static final String MODEL = "MODEL";
    public static final String POSTMORTEM = "POSTMORTEM";
    public static final String PROPOSAL = "PROPOSAL";
    public static final String LEARNED = "LEARNED";
    public static final String LESSON = "LESSON";
    public static final String HOLIDAY_ANSWER = "HOLIDAY_ANSWER";

    @Id
    private UUID id;
    @Column(name = "changed_at", nullable = false)
    private Instant changedAt;
    /**
     * Every kind constant above fits this 20-character limit; the longest, HOLIDAY_ANSWER, has 14.
     */
    @Column(name = "kind", nullable = false, length = 20)
    private String kind;
    @Column(name = "subject")
    private String subject;
    @Column(name = "article_id")
    private UUID articleId;
    @Column(name = "text", nullable = false, length = 500)
    private String text;
    @Column(name = "changed_by")
    private String changedBy;

    /** Сглобява промяна по правилото: детерминиран {@code id}, миг до микросекунда и текст, изрязан на 500 знака. */
    public static ForecastChange of(String kind, String subject, Instant at,
                                    String text, String by) {
        // Drops sub-microsecond digits, so 12:00:00.123456789Z becomes 12:00:00.123456Z. The same
        // truncated instant is stored in changedAt and hashed into id. A null at throws
        // NullPointerException here.
        Instant moment = at.truncatedTo(ChronoUnit.MICROS);
        // Any change to the prefix, the separators or the field order changes every id. A null
        // subject is hashed as the text "null". Two changes with the same kind, subject and
        // microsecond get the same id.
        UUID id = UUID.nameUUIDFromBytes(("forecast-change|" + kind + "|" + subject
                + "|" + moment).getBytes(StandardCharsets.UTF_8));
        // The text column is non-null with length 500, so a null text becomes empty and longer
        // text is cut to its first 500 characters.
        String clean = text == null ? "" : text.length() > 500 ? text.substring(0, 500) : text;
        return ForecastChange.builder().id(id).kind(kind).subject(subject)
                .changedAt(moment).text(clean).changedBy(by).build();
    }
}
