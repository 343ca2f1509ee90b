package bg.market.purchase.ordering;

import bg.market.purchase.domain.ForecastDayNote;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.ForecastDayNoteRepository;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Бележки към дните на прогнозата.
 *
 * <p>Една бележка на обект за ден; повторен запис ПРЕЗАПИСВА,
 * празен текст МАХА бележката.
 *
 * <p>Ключът е детерминиран (ForecastDayNote.idFor), та два записа за
 * един и същи ден да са един ред.
 */
@Service
public class DayNoteService {

    /** Най-много дни назад, които списъкът обхваща. */
    static final int MAX_DAYS = 400;

    private final ForecastDayNoteRepository notes;
    /**
     * The default clock is the system zone; setClock swaps it so that both list and save read
     * "today" and "now" from the given Clock.
     */
    private Clock clock = Clock.systemDefaultZone();

    public DayNoteService(ForecastDayNoteRepository notes) {
        this.notes = notes;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Бележките в прозореца между {@code from} и {@code to}. */
    @Transactional(readOnly = true)
    public List<ForecastDtos.DayNote> list(UUID locationId, LocalDate from, LocalDate to) {
        UUID where = where(locationId);
        LocalDate last = to != null ? to : LocalDate.now(clock);
        // The window never reaches more than MAX_DAYS before last. With no bounds it is the 400
        // days up to today, and an older from is raised to last minus 400.
        LocalDate first = from != null && !from.isBefore(last.minusDays(MAX_DAYS))
            ? from : last.minusDays(MAX_DAYS);
        List<ForecastDtos.DayNote> out = new ArrayList<>();
        for (ForecastDayNote note : notes.findByLocationIdAndDayBetweenOrderByDayDesc(
                where, first, last)) {
            out.add(view(note));
        }
        return out;
    }

    /** Записва/презаписва бележката за деня; празен текст я маха. */
    @Transactional
    public ForecastDtos.DayNote save(UUID locationId, LocalDate day, String text, String by) {
        if (day == null) {
            throw new IllegalArgumentException("Денят на бележката липсва.");
        }
        UUID where = where(locationId);
        // The same location and day always give the same id, so a repeated save finds and
        // overwrites the existing row instead of adding one.
        UUID id = ForecastDayNote.idFor(where, day);
        String clean = text == null ? "" : text.strip();
        // Blank or whitespace-only text deletes the row if there is one, and returns null either
        // way.
        if (clean.isEmpty()) {
            notes.findById(id).ifPresent(notes::delete);
            return null;
        }
        // The length limit is checked on the stripped text, so surrounding spaces do not count.
        if (clean.length() > ForecastDayNote.MAX_TEXT) {
            throw new IllegalArgumentException("Бележката е до 1000 знака.");
        }
        // Презаписваме реда, не го множим — един ключ, една бележка.
        ForecastDayNote note = notes.findById(id).orElseGet(() -> ForecastDayNote.builder()
            .id(id).locationId(where).day(day).build());
        note.setText(clean);
        note.setWrittenBy(by);
        note.setWrittenAt(Instant.now(clock));
        return view(notes.save(note));
    }

    /** Изгледът на бележката. */
    static ForecastDtos.DayNote view(ForecastDayNote note) {
        return new ForecastDtos.DayNote(
            note.getDay(), note.getText(), note.getWrittenBy(), note.getWrittenAt());
    }

    private static UUID where(UUID locationId) {
        // A null location means the default location, the same fallback DayOrderService uses.
        return locationId != null ? locationId : OrderPlanningService.DEFAULT_LOCATION;
    }
}
