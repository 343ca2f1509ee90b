/*
 * Returns the issued-forecast rows of a date range whose day has been closed, as observation DTOs.
 * closedDays validates the period and loads the rows in a read-only transaction, then the static
 * rows method filters, sorts and maps them, depending only on the list it is given.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.domain.ForecastIssued;
import bg.market.purchase.dto.ForecastDtos;
import bg.market.purchase.repository.ForecastIssuedRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports the per-day observation rows: what the system showed and what actually happened, day by day,
 * closed days only.
 */
@Service
public class ObservationExport {

    /** Longest period one export may cover. */
    static final int MAX_DAYS = 31;

    private final ForecastIssuedRepository issued;

    public ObservationExport(ForecastIssuedRepository issued) {
        this.issued = issued;
    }

    @Transactional(readOnly = true)
    public List<ForecastDtos.ObservedDay> closedDays(LocalDate from, LocalDate to) {
        // Both bounds are inclusive, so from equal to to is a valid one-day period.
        if (from == null || to == null || to.isBefore(from)) {
            throw new IllegalArgumentException("Невалиден период.");
        }
        // Throws only when to lies more than MAX_DAYS after from: from 1 Jan with to 1 Feb passes,
        // since 1 Jan plus 31 days is 1 Feb, which is not before it, giving 32 calendar days.
        if (from.plusDays(MAX_DAYS).isBefore(to)) {
            throw new IllegalArgumentException("Периодът е по-дълъг от " + MAX_DAYS + " дни.");
        }
        return rows(issued.findByClosedOnIsNotNullAndDayBetween(from, to));
    }

    /** Closed rows with something expected, counted or sold; sorted by day, location and article. */
    static List<ForecastDtos.ObservedDay> rows(List<ForecastIssued> closed) {
        // The filter checks closedOn again, so rows from any source are limited to closed days; a
        // row is dropped when expected, actual and soldRaw are all null or not above zero. Ties on
        // day are ordered by the string forms of the location and article ids.
        return closed.stream()
                .filter(f -> f.getClosedOn() != null
                        && (positive(f.getExpected()) || positive(f.getActual()) || positive(f.getSoldRaw())))
                .sorted(Comparator.comparing(ForecastIssued::getDay)
                        .thenComparing(f -> f.getLocationId().toString())
                        .thenComparing(f -> f.getArticleId().toString()))
                .map(f -> new ForecastDtos.ObservedDay(f.getArticleId(), f.getLocationId(), f.getDay(),
                        f.getIssuedOn(), f.getExpected(), f.getActual(), f.getSoldRaw(), f.getDayFlag(),
                        f.getStockOpen(), f.getModel(), f.getChoice(), f.getDayKind(), f.getRuleKeys(),
                        f.getObservedDays(), f.getLevel(), f.getWeekdayFactor(), f.getSameDayRatio(),
                        f.getHolidayFactor(), f.getRuleFactor(), f.getSeasonFactor(), f.getWeatherFactor(),
                        f.getEventFactor(), f.getLearnedFactor(), f.getReboundFactor(), f.getForecastTemp(),
                        f.getForecastRain(), f.getActualTemp(), f.getActualRain(), f.getExpectedHindsight(),
                        f.getZ(), f.isMiss(), f.getCause(), f.getCauseDetail(), f.isLearned(), f.isException()))
                .toList();
    }

    /**
     * Null counts as not positive; signum ignores scale, so 0.00 is not positive either.
     */
    private static boolean positive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }
}
