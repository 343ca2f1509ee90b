/*
 * Keeps employee work regimes, month schedules and leave records, and derives counts and balances
 * from them. A regime (a work/rest cycle or fixed weekdays) plus hand-written shifts and the
 * rest-day calendar give each day's WORK or REST through ScheduleDays; month() builds the grid
 * from these and approve() turns that grid into stored shifts. Approving a month locks setShift
 * and clearShift for it until reopen(). Leave day counts come from LeaveCounter, and balances per
 * year come from LeaveBalances, fed with the year rows, the employee's leaves and today() from the
 * injected clock. Partial updates rely on a set of sent field names, which is used only when the
 * row already exists.
 */
package bg.market.purchase.staff;

import bg.market.purchase.domain.Employee;
import bg.market.purchase.domain.StaffLeave;
import bg.market.purchase.domain.StaffLeaveYear;
import bg.market.purchase.domain.StaffMonth;
import bg.market.purchase.domain.StaffRegime;
import bg.market.purchase.domain.StaffShift;
import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.ordering.BulgarianCalendar;
import bg.market.purchase.ordering.CalendarService;
import bg.market.purchase.repository.EmployeeRepository;
import bg.market.purchase.repository.StaffLeaveRepository;
import bg.market.purchase.repository.StaffLeaveYearRepository;
import bg.market.purchase.repository.StaffMonthRepository;
import bg.market.purchase.repository.StaffRegimeRepository;
import bg.market.purchase.repository.StaffShiftRepository;
import bg.market.replication.KeptValues;
import bg.market.replication.SentFields;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Графика и отпуски на служителите.
 */
@Service
public class StaffService {

    /**
     * Zone of the default clock, so "today" follows local date boundaries rather than the server's
     * zone.
     */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /**
     * Locale for Bulgarian weekday and month names in regime texts and error messages.
     */
    static final Locale BG = Locale.forLanguageTag("bg");

    /** Знакът за отпуск в графика, когато видът му не се показва. */
    public static final String ABSENT = "ABSENT";

    /**
     * Regime kinds that saveRegime knows how to validate; a stored kind outside this list is kept
     * only when the request repeats it unchanged.
     */
    static final List<String> REGIME_KINDS = List.of("CYCLE", "WEEKDAYS");

    /**
     * Weekday codes accepted by KeptValues when merging the requested weekdays with stored ones.
     */
    static final List<String> DAYS = List.of("1", "2", "3", "4", "5", "6", "7");

    private final EmployeeRepository employees;
    private final StaffRegimeRepository regimes;
    private final StaffShiftRepository shifts;
    private final StaffMonthRepository months;
    private final StaffLeaveRepository leaves;
    private final StaffLeaveYearRepository leaveYears;
    private final CalendarService calendars;
    private final Clock clock;

    /**
     * Production constructor; delegates with a system clock in the Sofia zone.
     */
    @Autowired
    public StaffService(EmployeeRepository employees,
                        StaffRegimeRepository regimes,
                        StaffShiftRepository shifts,
                        StaffMonthRepository months,
                        StaffLeaveRepository leaves,
                        StaffLeaveYearRepository leaveYears,
                        CalendarService calendars) {
        this(employees, regimes, shifts, months, leaves, leaveYears, calendars,
                Clock.system(SOFIA));
    }

    /** Часовникът се подава отвън, за да може „днес" да се подмени. */
    StaffService(EmployeeRepository employees,
                 StaffRegimeRepository regimes,
                 StaffShiftRepository shifts,
                 StaffMonthRepository months,
                 StaffLeaveRepository leaves,
                 StaffLeaveYearRepository leaveYears,
                 CalendarService calendars,
                 Clock clock) {
        this.employees = employees;
        this.regimes = regimes;
        this.shifts = shifts;
        this.months = months;
        this.leaves = leaves;
        this.leaveYears = leaveYears;
        this.calendars = calendars;
        this.clock = clock;
    }

    /**
     * Single source of the current date, used for balances and for the upper year bound in
     * setYear.
     */
    LocalDate today() {
        return LocalDate.now(clock);
    }

    // ======================================================================
    // режим
    // ======================================================================

    public StaffDtos.RegimeResponse regime(UUID employeeId) {
        // Called only for its check: an unknown employee raises NoSuchElementException, while a
        // known one with no regime gets null.
        employee(employeeId);
        return regimes.findByEmployeeId(employeeId)
                .map(StaffService::regimeResponse)
                .orElse(null);
    }

    @Transactional
    public StaffDtos.RegimeResponse saveRegime(UUID employeeId,
                                               StaffDtos.RegimeRequest request,
                                               String who) {
        // Delegates with a null set of sent fields.
        return saveRegime(employeeId, request, who, null);
    }

    @Transactional
    public StaffDtos.RegimeResponse saveRegime(UUID employeeId,
                                               StaffDtos.RegimeRequest request,
                                               String who,
                                               Set<String> sent) {
        // Rejects an unknown employee before anything is read or built.
        employee(employeeId);
        // Normalised so that, for example, " cycle " matches CYCLE.
        String kind = request.kind().trim().toUpperCase(Locale.ROOT);

        // The found/not-found state decides both whether sent keys apply and whether a fresh
        // regime must be built.
        Optional<StaffRegime> found = regimes.findByEmployeeId(employeeId);
        // Нов режим се записва изцяло.
        Set<String> keys = found.isPresent() ? sent : null;

        StaffRegime regime = found
                .orElseGet(() -> StaffRegime.builder().employeeId(employeeId).build());

        // При смяна на вида подполетата на стария вид се изчистват.
        String stored = regime.getKind() == null
                ? null : regime.getKind().trim().toUpperCase(Locale.ROOT);
        // Empty branch on purpose: the kind and its subfields stay as stored, but the optional
        // fields below are still applied and the row is saved.
        if (stored != null && !REGIME_KINDS.contains(stored) && stored.equals(kind)) {
            // Същият непознат вид - остава както е записан.
        } else if ("CYCLE".equals(kind)) {
            regime.setKind(kind);
            // workDays must be at least 1, while restDays only has to be present, so a zero-day
            // rest is accepted.
            if (request.workDays() == null || request.workDays() < 1
                    || request.restDays() == null || request.cycleStart() == null) {
                throw new IllegalArgumentException(
                        "За режим „работи / почива“ кажете колко дни работи, колко "
                                + "почива и от кой ден започва първата работна смяна.");
            }
            regime.setWorkDays(request.workDays());
            regime.setRestDays(request.restDays());
            regime.setCycleStart(request.cycleStart());
            // Clears the weekday subfield so a switch from WEEKDAYS leaves no stale days.
            regime.setWeekdays(null);
        } else if ("WEEKDAYS".equals(kind)) {
            // Пазените дни се вземат само ако досегашният вид е WEEKDAYS.
            String days = KeptValues.codes(
                    "WEEKDAYS".equals(stored) ? regime.getWeekdays() : null,
                    request.weekdays(), DAYS);
            // Rejects a missing result and one with neither a known weekday nor any unknown kept
            // code, so a value made only of codes kept from another version still passes.
            if (days == null
                    || ScheduleDays.weekdays(days).isEmpty()
                            && KeptValues.unknown(days, DAYS).isEmpty()) {
                throw new IllegalArgumentException(
                        "Изберете поне един работен ден от седмицата.");
            }
            // Дните са най-много 20 знака.
            if (days.length() > 20) {
                throw new IllegalArgumentException(
                        "Дните не се побират в 20 знака заедно с пазените от "
                                + "по-нова версия - махнете отметка.");
            }
            // The CYCLE subfields are nulled here so that only the WEEKDAYS data describes this
            // regime.
            regime.setKind(kind);
            regime.setWeekdays(days);
            regime.setWorkDays(null);
            regime.setRestDays(null);
            regime.setCycleStart(null);
        } else {
            // Reached for any kind other than CYCLE or WEEKDAYS, except a stored unknown kind that
            // is repeated unchanged.
            throw new IllegalArgumentException("Непознат режим: " + request.kind());
        }

        // Останалите полета се записват само ако са изпратени.
        if (SentFields.sent(keys, "holidaysOff")) {
            // A null holidaysOff counts as true, so days off on holidays is the default.
            regime.setHolidaysOff(request.holidaysOff() == null || request.holidaysOff());
        }
        if (SentFields.sent(keys, "shiftStart")) {
            regime.setShiftStart(request.shiftStart());
        }
        if (SentFields.sent(keys, "shiftEnd")) {
            regime.setShiftEnd(request.shiftEnd());
        }
        if (SentFields.sent(keys, "summed")) {
            regime.setSummed(request.summed());
        }
        if (SentFields.sent(keys, "leaveDaysPerYear")) {
            // A missing yearly entitlement falls back to 20 days, the same default balance() uses
            // when no regime exists.
            regime.setLeaveDaysPerYear(
                    request.leaveDaysPerYear() == null ? 20 : request.leaveDaysPerYear());
        }
        // Stamped on every save, even when only the kind branch changed.
        regime.setUpdatedBy(who);

        return regimeResponse(regimes.save(regime));
    }

    /**
     * Flattens the entity into the response and adds the human-readable text from regimeText.
     */
    static StaffDtos.RegimeResponse regimeResponse(StaffRegime r) {
        return new StaffDtos.RegimeResponse(r.getEmployeeId(), r.getKind(), r.getWorkDays(),
                r.getRestDays(), r.getCycleStart(), r.getWeekdays(), r.isHolidaysOff(),
                r.getShiftStart(), r.getShiftEnd(), r.isSummed(), r.getLeaveDaysPerYear(),
                regimeText(r), r.getUpdatedBy(), r.getUpdatedAt());
    }

    /** „работи / почива, начало-край" на човешки. */
    static String regimeText(StaffRegime r) {
        // The schedule passes null for employees with no regime.
        if (r == null) {
            return "без режим";
        }
        StringBuilder s = new StringBuilder();
        // Cycle text is work/rest, for example workDays 4 and restDays 3 give "4/3".
        if ("CYCLE".equals(r.getKind())) {
            s.append(r.getWorkDays()).append('/').append(r.getRestDays());
        } else if ("WEEKDAYS".equals(r.getKind())) {
            List<String> names = new ArrayList<>();
            // Weekdays are sorted before naming, so the text follows weekday order and not the
            // stored order.
            ScheduleDays.weekdays(r.getWeekdays()).stream()
                    .sorted()
                    .forEach(d -> names.add(d.getDisplayName(TextStyle.SHORT, BG)));
            s.append(String.join(", ", names));
        } else {
            s.append(r.getKind());                // непознат вид - както е записан
        }
        // Shift hours are shown only when both ends are set; otherwise nothing is appended.
        if (r.getShiftStart() != null && r.getShiftEnd() != null) {
            s.append(", ").append(r.getShiftStart()).append('-').append(r.getShiftEnd());
        }
        if (r.isSummed()) {
            s.append(", сумирано");
        }
        return s.toString();
    }

    // ======================================================================
    // графика
    // ======================================================================

    /**
     * График на месеца. Ред има всеки активен служител и всеки неактивен,
     * който има записана смяна или отпуск в месеца.
     *
     * @param seeKinds дали да се връща видът отпуск; иначе отпускът е {@link #ABSENT}.
     */
    public StaffDtos.MonthSchedule month(YearMonth month, boolean seeKinds) {
        // Fetched once and reused for both holiday names and every day's WORK/REST decision.
        BulgarianCalendar calendar = calendars.calendar();
        LocalDate first = month.atDay(1);
        LocalDate last = month.atEndOfMonth();

        List<LocalDate> days = new ArrayList<>();
        Map<LocalDate, String> holidays = new LinkedHashMap<>();
        // Inclusive of the last day, so a 30-day month yields 30 entries in days.
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            days.add(d);
            String name = calendar.restDayName(d);
            if (name != null) {
                // Only days the calendar names as rest days are added, in date order.
                holidays.put(d, name);
            }
        }

        // Hand-written shifts grouped by employee, then by day, for quick lookup in the cell loop.
        Map<UUID, Map<LocalDate, StaffShift>> written = new HashMap<>();
        for (StaffShift s : shifts.findByDayBetweenOrderByDayAsc(first, last)) {
            written.computeIfAbsent(s.getEmployeeId(), k -> new HashMap<>())
                    .put(s.getDay(), s);
        }
        // Leaves overlapping the month are loaded once, and leaveOn scans this list for every
        // employee and day.
        List<StaffLeave> touching = leaves.findActiveTouching(first, last);
        Map<UUID, StaffRegime> regimeOf = new HashMap<>();
        // All regimes are loaded, keyed by employee; an employee missing from the map gets null
        // and a "без режим" text.
        regimes.findAll().forEach(r -> regimeOf.put(r.getEmployeeId(), r));

        List<StaffDtos.Row> rows = new ArrayList<>();
        // Per-day counter of people working, indexed in step with days.
        int[] working = new int[days.size()];

        // The employees written or on leave this month are passed so that inactive ones with data
        // still get a row.
        for (Employee e : people(first, last, written.keySet(), touching)) {
            StaffRegime regime = regimeOf.get(e.getId());
            // Map.of() stands in for an employee with no written shifts, so mine.get(d) returns
            // null.
            Map<LocalDate, StaffShift> mine = written.getOrDefault(e.getId(), Map.of());

            List<StaffDtos.Cell> cells = new ArrayList<>();
            int workDays = 0;
            int leaveDays = 0;
            long minutes = 0;
            for (int i = 0; i < days.size(); i++) {
                LocalDate d = days.get(i);
                // WORK or REST, the hours and the minutes for the day come from the regime, the
                // written shift for the date and the calendar.
                ScheduleDays.Day day = ScheduleDays.of(regime, mine.get(d), d, calendar);
                StaffLeave leave = leaveOn(touching, e.getId(), d);
                // With seeKinds false every leave shows as ABSENT, which hides its kind.
                String leaveKind = leave == null ? null
                        : (seeKinds ? leave.getKind() : ABSENT);

                StaffShift shift = mine.get(d);
                cells.add(new StaffDtos.Cell(d, day.work() ? "WORK" : "REST", day.starts(),
                        day.ends(), leaveKind, day.written(),
                        shift == null ? null : shift.getNote()));

                // A work day with no leave adds to work days, minutes and the day total; a work
                // day covered by leave counts only as a leave day, and rest days count nowhere, so
                // leave over a weekend adds nothing.
                if (day.work() && leave == null) {
                    workDays++;
                    minutes += day.minutes();
                    working[i]++;
                } else if (day.work()) {
                    leaveDays++;          // работен ден в отпуск
                }
            }
            rows.add(new StaffDtos.Row(e.getId(), e.getFullName(), regime != null,
                    regimeText(regime), cells, workDays, minutes, leaveDays));
        }

        // Copies the primitive counters into a list for the DTO.
        List<Integer> perDay = new ArrayList<>();
        for (int n : working) {
            perDay.add(n);
        }
        // Month rows are keyed by YearMonth.toString(), the yyyy-MM form; a row's presence is what
        // marks the month as approved.
        StaffMonth approved = months.findByMonth(month.toString()).orElse(null);
        return new StaffDtos.MonthSchedule(month.toString(), approved != null,
                approved == null ? null : approved.getApprovedBy(),
                approved == null ? null : approved.getApprovedAt(),
                days, holidays, rows, perDay);
    }

    /** Активните служители и неактивните със смяна или отпуск в месеца. */
    private List<Employee> people(LocalDate first, LocalDate last,
                                  Set<UUID> written, List<StaffLeave> touching) {
        // Starts with the employees who have written shifts and adds those on leave; a linked set
        // keeps insertion order.
        Set<UUID> needed = new LinkedHashSet<>(written);
        touching.forEach(l -> needed.add(l.getEmployeeId()));
        List<Employee> result = new ArrayList<>();
        // The result keeps the repository's name order, not the order of needed.
        for (Employee e : employees.findAllByOrderByFullNameAsc()) {
            // Active employees always get a row, inactive ones only when listed in needed.
            if (e.isActive() || needed.contains(e.getId())) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Returns the leave covering the day for this employee, or null.
     */
    private static StaffLeave leaveOn(List<StaffLeave> touching, UUID employeeId, LocalDate day) {
        StaffLeave found = null;
        for (StaffLeave l : touching) {
            // Both ends of a leave are inclusive; among overlapping leaves the one with the later
            // createdAt wins, and with equal times the first one in list order stays.
            if (l.getEmployeeId().equals(employeeId) && !day.isBefore(l.getFromDay())
                    && !day.isAfter(l.getToDay())
                    && (found == null
                    || l.getCreatedAt().isAfter(found.getCreatedAt()))) {
                // при застъпване печели по-новият
                found = l;
            }
        }
        return found;
    }

    /** Записва ръчно смяна. Не може ден от ОДОБРЕН месец - отварят го първо. */
    @Transactional
    public void setShift(UUID employeeId, LocalDate day, StaffDtos.ShiftRequest request,
                         String who) {
        // Delegates with a null set of sent fields.
        setShift(employeeId, day, request, who, null);
    }

    @Transactional
    public void setShift(UUID employeeId, LocalDate day, StaffDtos.ShiftRequest request,
                         String who, Set<String> sent) {
        // Checks the employee, then the month lock; either failure stops the change before
        // anything is read.
        employee(employeeId);
        notApproved(YearMonth.from(day));

        String kind = request.kind().trim().toUpperCase(Locale.ROOT);
        // Only WORK and REST are accepted after trimming and upper-casing.
        if (!"WORK".equals(kind) && !"REST".equals(kind)) {
            throw new IllegalArgumentException(
                    "Денят е работен (WORK) или почивен (REST), не „" + request.kind() + "“.");
        }
        // One shift per employee and day, found by the id that StaffShift.idFor derives from the
        // pair; a missing one is built new.
        StaffShift shift = shifts.findById(StaffShift.idFor(employeeId, day))
                .orElseGet(() -> StaffShift.builder()
                        .employeeId(employeeId).day(day).build());
        shift.setKind(kind);
        // При WORK часовете се сменят само ако са изпратени; при REST се изчистват.
        if (!"WORK".equals(kind) || SentFields.sent(sent, "starts")) {
            shift.setStarts("WORK".equals(kind) ? request.starts() : null);
        }
        if (!"WORK".equals(kind) || SentFields.sent(sent, "ends")) {
            shift.setEnds("WORK".equals(kind) ? request.ends() : null);
        }
        if (SentFields.sent(sent, "note")) {
            // Blank notes are stored as null.
            shift.setNote(blankToNull(request.note()));
        }
        shift.setUpdatedBy(who);
        shifts.save(shift);
    }

    /** Изтрива ръчния запис за деня, така че денят пак следва режима. */
    @Transactional
    public void clearShift(UUID employeeId, LocalDate day) {
        // The lock check comes first, so an approved month refuses even when no shift exists;
        // deleting a missing shift is a no-op.
        notApproved(YearMonth.from(day));
        shifts.findById(StaffShift.idFor(employeeId, day)).ifPresent(shifts::delete);
    }

    /**
     * Одобрява месеца: записва видимия график като смени на служителите с режим
     * и заключва месеца. Вече одобрен месец се връща без промяна.
     */
    @Transactional
    public StaffDtos.MonthSchedule approve(YearMonth month, String who) {
        // Already approved: nothing is written and the current schedule is returned with kinds
        // visible.
        if (months.findByMonth(month.toString()).isPresent()) {
            return month(month, true);
        }
        calendars.calendar();
        // The grid is computed with kinds so the cells reflect regime and written shifts before
        // they are frozen.
        StaffDtos.MonthSchedule schedule = month(month, true);
        for (StaffDtos.Row row : schedule.rows()) {
            // Rows without a regime are not filled in, so their days stay unwritten after
            // approval.
            if (!row.hasRegime()) {
                continue;               // без режим няма какво да се запише
            }
            for (StaffDtos.Cell cell : row.cells()) {
                // Days that already have a written shift are left alone, so notes and hand-set
                // hours survive.
                if (cell.written()) {
                    continue;           // записаното си е на място
                }
                // Each remaining cell is saved with its WORK/REST kind and hours; leave is not
                // part of the shift, so a work day under leave is stored as WORK.
                shifts.save(StaffShift.builder()
                        .employeeId(row.employeeId()).day(cell.day()).kind(cell.kind())
                        .starts(cell.starts()).ends(cell.ends())
                        .updatedBy(who).build());
            }
        }
        // Saving the month row is what makes notApproved reject later shift changes.
        months.save(StaffMonth.builder().month(month.toString()).approvedBy(who).build());
        // Recomputed after the writes, so the response shows the approval and the stored shifts.
        return month(month, true);
    }

    /**
     * Отключва месеца за промяна. Записаните при одобряването смени остават.
     */
    @Transactional
    public StaffDtos.MonthSchedule reopen(YearMonth month) {
        // Removing the month row lifts the lock; a month that is not approved is simply returned.
        months.findByMonth(month.toString()).ifPresent(months::delete);
        return month(month, true);
    }

    private void notApproved(YearMonth month) {
        // Shared guard for setShift and clearShift; it fails with the Bulgarian month name and
        // year in the message.
        if (months.findByMonth(month.toString()).isPresent()) {
            throw new IllegalStateException("Графикът за " + monthName(month) + " е утвърден - "
                    + "отворете го отново, за да го промените.");
        }
    }

    static String monthName(YearMonth month) {
        // Stand-alone full month name plus the year, separated by a space.
        return month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, BG)
                + " " + month.getYear();
    }

    // ======================================================================
    // отпуски
    // ======================================================================

    public StaffDtos.LeaveCount count(UUID employeeId, LocalDate from, LocalDate to) {
        employee(employeeId);
        // Rejects a bad period before counting.
        checkPeriod(from, to);
        LeaveCounter.Count count = countFor(employeeId, from, to);
        // A null leave list makes balanceOf load all of this employee's leaves.
        int available = balanceOf(employeeId, null).available();
        return new StaffDtos.LeaveCount(count.days(), count.countedDays(), count.rule(),
                available, count.unplannedDays());
    }

    /**
     * Брои дните отпуск по текущия режим, записаните смени и календара.
     */
    LeaveCounter.Count countFor(UUID employeeId, LocalDate from, LocalDate to) {
        // Written shifts in the range are keyed by day for LeaveCounter.
        Map<LocalDate, StaffShift> written = new HashMap<>();
        shifts.findByEmployeeIdAndDayBetweenOrderByDayAsc(employeeId, from, to)
                .forEach(s -> written.put(s.getDay(), s));
        // A missing regime is passed as null; LeaveCounter decides how to count without one.
        StaffRegime regime = regimes.findByEmployeeId(employeeId).orElse(null);
        return LeaveCounter.count(regime, written, calendars.calendar(), from, to);
    }

    public List<StaffDtos.LeaveResponse> leaves(UUID employeeId, Integer year) {
        // A null employeeId lists everyone's leaves.
        List<StaffLeave> rows = employeeId == null
                ? leaves.findAllByOrderByFromDayAsc()
                : leaves.findByEmployeeIdOrderByFromDayAsc(employeeId);
        Map<UUID, String> names = names();

        // Ползването се смята за целия човек, не за отделния ред.
        Map<UUID, LeaveBalances.Use> uses = new HashMap<>();
        // Balances are built once per distinct employee over the already loaded rows, and each use
        // is indexed by leave id.
        for (UUID person : rows.stream().map(StaffLeave::getEmployeeId).distinct().toList()) {
            balanceOf(person, rows).uses().forEach(u -> uses.put(u.leaveId(), u));
        }

        // The year filter runs after the balances, so uses still account for every year; a leave
        // from late December into January is listed under both years.
        return rows.stream()
                .filter(l -> year == null
                        || l.getFromDay().getYear() <= year && l.getToDay().getYear() >= year)
                .map(l -> leaveResponse(l, names.get(l.getEmployeeId()), uses.get(l.getId())))
                .toList();
    }

    public StaffDtos.LeaveResponse leave(UUID id) {
        // The balance is computed over all of the employee's leaves so the use matches the whole
        // person.
        StaffLeave leave = leaves.findById(id).orElseThrow(
                () -> new NoSuchElementException("Няма такъв отпуск."));
        LeaveBalances.Use use = balanceOf(leave.getEmployeeId(), null).uses().stream()
                .filter(u -> u.leaveId().equals(id)).findFirst().orElse(null);
        return leaveResponse(leave, names().get(leave.getEmployeeId()), use);
    }

    @Transactional
    public StaffDtos.LeaveSaved saveLeave(UUID id, StaffDtos.LeaveRequest request, String who) {
        // Delegates with a null set of sent fields.
        return saveLeave(id, request, who, null);
    }

    /**
     * Записва отпуск. Връща и ПРЕДУПРЕЖДЕНИЯТА: застъпване с друг отпуск,
     * ползван отвъд остатъка, платен отпуск без работни дни.
     * Нито едно не спира записа.
     */
    @Transactional
    public StaffDtos.LeaveSaved saveLeave(UUID id, StaffDtos.LeaveRequest request, String who,
                                          Set<String> sent) {
        // Employee, kind and period are all validated before anything is loaded or changed.
        employee(request.employeeId());
        String kind = request.kind().trim().toUpperCase(Locale.ROOT);
        if (!StaffLeave.KINDS.contains(kind)) {
            throw new IllegalArgumentException("Непознат вид отпуск: " + request.kind());
        }
        checkPeriod(request.from(), request.to());

        StaffLeave leave;
        // A new leave records its creator once; edits keep the original creator and creation time.
        if (id == null) {
            leave = StaffLeave.builder().employeeId(request.employeeId()).createdBy(who).build();
        } else {
            leave = leaves.findById(id).orElseThrow(
                    () -> new NoSuchElementException("Няма такъв отпуск."));
            // Cancelled leaves are final; a change needs a new record.
            if (leave.isCancelled()) {
                throw new IllegalStateException("Отпускът е отменен - въведете нов.");
            }
            // The employee may change on edit, and counting and warnings below use the requested
            // employee.
            leave.setEmployeeId(request.employeeId());
        }

        // Ръчно въведеният брой се различава от автоматичния и се запазва.
        Set<String> keys = id == null ? null : sent;
        // Must be computed before countedAuto is overwritten below; for example, auto 5 and stored
        // 3 mark a hand count, so a new period with auto 7 still keeps 3 unless countedDays is
        // sent.
        boolean handCount = id != null && leave.getCountedDays() != leave.getCountedAuto();

        LeaveCounter.Count count = countFor(request.employeeId(), request.from(), request.to());
        leave.setKind(kind);
        leave.setFromDay(request.from());
        leave.setToDay(request.to());
        leave.setCountedAuto(count.days());
        // A sent but null countedDays resets the count to the automatic value.
        if (SentFields.sent(keys, "countedDays")) {
            leave.setCountedDays(request.countedDays() == null
                    ? count.days() : request.countedDays());
        } else if (!handCount) {
            leave.setCountedDays(count.days());
        }
        if (SentFields.sent(keys, "orderNo")) {
            leave.setOrderNo(blankToNull(request.orderNo()));
        }
        if (SentFields.sent(keys, "note")) {
            leave.setNote(blankToNull(request.note()));
        }
        // Saved before the warnings so the leave has an id and is included in the balance that is
        // reloaded below.
        leave = leaves.save(leave);

        List<String> warnings = new ArrayList<>();
        UUID savedId = leave.getId();
        for (StaffLeave other : leaves.findActiveTouching(request.from(), request.to())) {
            // Only this employee's other leaves count as overlaps; the saved one is excluded by
            // id.
            if (other.getEmployeeId().equals(request.employeeId())
                    && !other.getId().equals(savedId)) {
                warnings.add("В тези дни има и друг отпуск: " + kindName(other.getKind())
                        + " от " + other.getFromDay() + " до " + other.getToDay() + ".");
            }
        }

        // Reloaded from the repository so it reflects the leave just saved.
        LeaveBalances.Balance balance = balanceOf(request.employeeId(), null);
        LeaveBalances.Use use = balance.uses().stream()
                .filter(u -> u.leaveId().equals(savedId)).findFirst().orElse(null);
        if (use != null && use.over() > 0) {
            // The day word agrees with the number: 1 gives "ден", any other value "дни".
            warnings.add("Платеният отпуск надвишава остатъка с "
                    + use.over() + " " + days(use.over()) + ".");
        }
        // Paid leave over days with no work days deducts nothing, which is only warned about.
        if ("PAID".equals(kind) && count.days() == 0) {
            warnings.add("В тези дни няма работни дни - отпускът не взима нищо от годишния.");
        }
        return new StaffDtos.LeaveSaved(
                leaveResponse(leave, names().get(leave.getEmployeeId()), use), warnings);
    }

    /**
     * Отменя отпуск; записът остава, отбелязан като отменен.
     */
    @Transactional
    public StaffDtos.LeaveResponse cancelLeave(UUID id, String who) {
        StaffLeave leave = leaves.findById(id).orElseThrow(
                () -> new NoSuchElementException("Няма такъв отпуск."));
        // Repeat calls change nothing, so the first canceller and time are kept.
        if (!leave.isCancelled()) {
            leave.setCancelledBy(who);
            leave.setCancelledAt(Instant.now(clock));
            leave = leaves.save(leave);
        }
        // No use is passed, so the response shows an empty per-year map and 0 over.
        return leaveResponse(leave, names().get(leave.getEmployeeId()), null);
    }

    private static void checkPeriod(LocalDate from, LocalDate to) {
        // A single-day leave has from equal to to.
        if (from == null || to == null || to.isBefore(from)) {
            throw new IllegalArgumentException(
                    "Отпускът трябва да е от ден до същия или по-късен ден.");
        }
        // Measured as the days between the ends: a gap of 366 passes and 367 fails.
        if (ChronoUnit.DAYS.between(from, to) > 366) {
            throw new IllegalArgumentException(
                    "Един отпуск е най-много една година - въведете го на части.");
        }
    }

    static StaffDtos.LeaveResponse leaveResponse(StaffLeave l, String name, LeaveBalances.Use use) {
        // Without a use the per-year usage is an empty map and the over count is 0.
        return new StaffDtos.LeaveResponse(l.getId(), l.getEmployeeId(), name, l.getKind(),
                l.getFromDay(), l.getToDay(), l.getCountedDays(), l.getCountedAuto(),
                l.getOrderNo(), l.getNote(), l.getCreatedBy(), l.getCreatedAt(),
                l.isCancelled(), l.getCancelledBy(), l.getCancelledAt(),
                use == null ? Map.of() : use.byYear(), use == null ? 0 : use.over());
    }

    /** Видът отпуск с думи. */
    public static String kindName(String kind) {
        // Unknown codes are returned as given; null goes to the default branch through the
        // empty-string switch.
        return switch (kind == null ? "" : kind) {
            case "PAID" -> "платен годишен отпуск";
            case "UNPAID" -> "неплатен отпуск";
            case "SICK" -> "болничен";
            case "PARENTAL" -> "майчинство / бащинство";
            case "TRAINING" -> "обучение / служебен";
            case "OTHER" -> "друг отпуск";
            default -> String.valueOf(kind);
        };
    }

    static String days(int n) {
        // Singular only for exactly 1, so 0 and 2 both take the plural.
        return n == 1 ? "ден" : "дни";
    }

    // ======================================================================
    // сметката
    // ======================================================================

    public List<StaffDtos.BalanceResponse> balances() {
        // All leaves, cancelled ones included, decide which inactive employees are listed.
        List<StaffLeave> all = leaves.findAllByOrderByFromDayAsc();
        Set<UUID> withLeave = new LinkedHashSet<>();
        all.forEach(l -> withLeave.add(l.getEmployeeId()));
        List<StaffDtos.BalanceResponse> result = new ArrayList<>();
        for (Employee e : employees.findAllByOrderByFullNameAsc()) {
            // Same rule as the schedule: active always, inactive only when any leave exists.
            if (e.isActive() || withLeave.contains(e.getId())) {
                result.add(balance(e, all));
            }
        }
        return result;
    }

    public StaffDtos.BalanceResponse balance(UUID employeeId) {
        Employee e = employee(employeeId);
        return balance(e, leaves.findByEmployeeIdOrderByFromDayAsc(employeeId));
    }

    /**
     * Builds the full balance response from the employee's year rows and leaves as of today.
     */
    private StaffDtos.BalanceResponse balance(Employee e, List<StaffLeave> all) {
        LocalDate today = today();
        // Falls back to 20 both without a regime and when the regime's yearly days are null, since
        // map gives an empty Optional for a null result.
        int defaultDays = regimes.findByEmployeeId(e.getId())
                .map(StaffRegime::getLeaveDaysPerYear).orElse(20);
        List<StaffLeaveYear> years = leaveYears.findByEmployeeIdOrderByYearAsc(e.getId());
        LeaveBalances.Balance b = LeaveBalances.of(defaultDays, years,
                mine(all, e.getId()), today);

        // Записаните години по номер - за бележката и отметката за ръчен запис.
        Map<Integer, StaffLeaveYear> written = new HashMap<>();
        years.forEach(y -> written.put(y.getYear(), y));

        List<StaffDtos.PoolResponse> pools = b.pools().stream()
                .sorted(Comparator.comparingInt(LeaveBalances.Pool::year))
                .map(p -> {
                    // A carried pool takes its row from the next year, where the carried-in days
                    // are stored; only non-carried pools flag a manual row.
                    StaffLeaveYear row = written.get(
                            p.carried() ? p.year() + 1 : p.year());
                    return new StaffDtos.PoolResponse(p.year(), p.carried(), p.days(), p.used(),
                            p.remaining(), p.expires(), row != null && !p.carried(),
                            row == null ? null : row.getNote());
                }).toList();
        return new StaffDtos.BalanceResponse(e.getId(), e.getFullName(), defaultDays, pools,
                b.available(), b.expiringBy(today, LocalDate.of(today.getYear(), 12, 31)),
                b.expired(), b.over());
    }

    /**
     * With a null list the employee's leaves are loaded; otherwise the given list is filtered to
     * them.
     */
    private LeaveBalances.Balance balanceOf(UUID employeeId, List<StaffLeave> all) {
        int defaultDays = regimes.findByEmployeeId(employeeId)
                .map(StaffRegime::getLeaveDaysPerYear).orElse(20);
        List<StaffLeave> mine = all == null
                ? leaves.findByEmployeeIdOrderByFromDayAsc(employeeId) : mine(all, employeeId);
        return LeaveBalances.of(defaultDays,
                leaveYears.findByEmployeeIdOrderByYearAsc(employeeId), mine, today());
    }

    /**
     * Filters by employee id and keeps the incoming order.
     */
    private static List<StaffLeave> mine(List<StaffLeave> all, UUID employeeId) {
        return all.stream().filter(l -> l.getEmployeeId().equals(employeeId)).toList();
    }

    /**
     * Записва полагаемите и прехвърлените дни за година от сметката на един
     * човек. Годината е от 2000 до следващата.
     */
    @Transactional
    public StaffDtos.BalanceResponse setYear(UUID employeeId, int year,
                                             StaffDtos.YearRequest request, String who) {
        // Delegates with a null set of sent fields.
        return setYear(employeeId, year, request, who, null);
    }

    @Transactional
    public StaffDtos.BalanceResponse setYear(UUID employeeId, int year,
                                             StaffDtos.YearRequest request, String who,
                                             Set<String> sent) {
        Employee e = employee(employeeId);
        // Allowed years run from 2000 to the year after the current one; if today falls in year Y,
        // Y+1 is the highest.
        if (year < 2000 || year > today().getYear() + 1) {
            throw new IllegalArgumentException("Годината трябва да е до следващата.");
        }
        Optional<StaffLeaveYear> found = leaveYears.findById(
                StaffLeaveYear.idFor(employeeId, year));
        // Sent keys apply only to an existing row; a new row goes through with null keys.
        Set<String> keys = found.isPresent() ? sent : null;
        StaffLeaveYear row = found.orElseGet(() -> StaffLeaveYear.builder()
                .employeeId(employeeId).year(year).build());
        if (SentFields.sent(keys, "entitledDays")) {
            row.setEntitledDays(request.entitledDays());
        }
        if (SentFields.sent(keys, "carriedInDays")) {
            row.setCarriedInDays(request.carriedInDays());
        }
        if (SentFields.sent(keys, "note")) {
            row.setNote(blankToNull(request.note()));
        }
        row.setUpdatedBy(who);
        leaveYears.save(row);
        // Returns the recomputed balance so the caller sees the effect of the new row.
        return balance(e, leaves.findByEmployeeIdOrderByFromDayAsc(employeeId));
    }

    // ======================================================================

    private Employee employee(UUID id) {
        // Shared existence check; every caller stops with NoSuchElementException for an unknown
        // id.
        return employees.findById(id).orElseThrow(
                () -> new NoSuchElementException("Няма такъв служител."));
    }

    /**
     * Names of all employees, inactive ones included, so every leave row finds its name.
     */
    private Map<UUID, String> names() {
        Map<UUID, String> names = new HashMap<>();
        employees.findAll().forEach(e -> names.put(e.getId(), e.getFullName()));
        return names;
    }

    private static String blankToNull(String text) {
        // Blank or null gives null, and other text is stored trimmed.
        return text == null || text.isBlank() ? null : text.trim();
    }
}
