/*
 * Builds the yearly leave report for each employee and carries unused leave into the next year as
 * transfer rows, one per origin year. The methods year(), transfer() and cancel() load all leave
 * records once. For each employee they compute a balance through LeaveBalances from the regime's
 * yearly days and the employee's leave-year rows. view() turns that balance into a response that
 * says whether a transfer or a cancellation is allowed. Rows are never deleted: cancelling stamps
 * cancelledBy and cancelledAt, and a later transfer reuses the same row id. Each transfer or
 * cancellation sends an audit event to the sales service, and a failure there is only logged.
 */
package bg.market.purchase.staff;

import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.domain.Employee;
import bg.market.purchase.domain.StaffLeave;
import bg.market.purchase.domain.StaffLeaveTransfer;
import bg.market.purchase.domain.StaffRegime;
import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.repository.EmployeeRepository;
import bg.market.purchase.repository.StaffLeaveRepository;
import bg.market.purchase.repository.StaffLeaveTransferRepository;
import bg.market.purchase.repository.StaffLeaveYearRepository;
import bg.market.purchase.repository.StaffRegimeRepository;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Годишен отчет за отпуска и прехвърляне на остатъка в следващата година.
 * <p>
 * Прехвърлената част се пази в собствени редове ({@code StaffLeaveTransfer}),
 * по един за всяка година на произход.
 * Прехвърлянето се отменя само ако от прехвърления отпуск нищо не е ползвано.
 */
@Service
public class LeaveYearService {

    private static final Logger log = LoggerFactory.getLogger(LeaveYearService.class);

    /**
     * Event type sent with every audit event from this service, for both transfers and
     * cancellations.
     */
    static final String AUDIT_TYPE = "LEAVE_TRANSFERRED";

    /**
     * Formats expiry dates in the transfer audit text as day, month and four-digit year.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final EmployeeRepository employees;
    private final StaffRegimeRepository regimes;
    private final StaffLeaveRepository leaves;
    private final StaffLeaveYearRepository leaveYears;
    private final StaffLeaveTransferRepository transfers;
    private final SalesServiceClient sales;
    /**
     * Every "today" and every created or cancelled timestamp comes from this clock; the
     * package-private constructor accepts a fixed one.
     */
    private final Clock clock;

    @Autowired
    public LeaveYearService(EmployeeRepository employees, StaffRegimeRepository regimes,
                            StaffLeaveRepository leaves, StaffLeaveYearRepository leaveYears,
                            StaffLeaveTransferRepository transfers, SalesServiceClient sales) {
        // The public constructor uses the system clock in the StaffService.SOFIA zone, so the
        // December 1 check follows that zone's calendar.
        this(employees, regimes, leaves, leaveYears, transfers, sales, Clock.system(StaffService.SOFIA));
    }

    LeaveYearService(EmployeeRepository employees, StaffRegimeRepository regimes,
                     StaffLeaveRepository leaves, StaffLeaveYearRepository leaveYears,
                     StaffLeaveTransferRepository transfers, SalesServiceClient sales, Clock clock) {
        this.employees = employees;
        this.regimes = regimes;
        this.leaves = leaves;
        this.leaveYears = leaveYears;
        this.transfers = transfers;
        this.sales = sales;
        this.clock = clock;
    }

    /** Отчетът за година - активните служители и неактивните, които имат отпуск. */
    public List<StaffDtos.LeaveYearResponse> year(int year) {
        // All leave records for all employees are loaded once, and balance() filters them per
        // employee.
        List<StaffLeave> all = leaves.findAllByOrderByFromDayAsc();
        // An inactive employee is listed only if they have at least one leave record in any year.
        Set<UUID> withLeave = all.stream().map(StaffLeave::getEmployeeId).collect(Collectors.toSet());
        // Fetches transfers carried into this year (from year - 1) and out of it (from year) in
        // one query; view() splits them per employee.
        List<StaffLeaveTransfer> near = transfers.findByFromYearBetween(year - 1, year);
        List<StaffDtos.LeaveYearResponse> rows = new ArrayList<>();
        for (Employee e : employees.findAllByOrderByFullNameAsc()) {
            if (!e.isActive() && !withLeave.contains(e.getId())) continue;
            rows.add(view(e, year, all, near));
        }
        return rows;
    }

    /**
     * Прехвърля остатъка от {@code year} в следващата година - на един служител
     * или на всички активни. Служител, за когото вече има прехвърляне от тази
     * година, се пропуска.
     */
    @Transactional
    public List<StaffDtos.LeaveYearResponse> transfer(int year, UUID employeeId, String who) {
        LocalDate today = LocalDate.now(clock);
        if (!mayTransfer(year, today)) {
            throw new IllegalArgumentException("Остатъкът от " + year + " се прехвърля от 1 декември " + year + ".");
        }
        List<StaffLeave> all = leaves.findAllByOrderByFromDayAsc();
        // With an id, only that employee is processed, even if inactive. Without one, only active
        // employees are. An unknown id throws NoSuchElementException.
        List<Employee> whom = employeeId != null
                ? List.of(employee(employeeId))
                : employees.findAllByOrderByFullNameAsc().stream().filter(Employee::isActive).toList();

        for (Employee e : whom) {
            // Any non-cancelled transfer from this year skips the employee, so repeating the call
            // does not add days twice. Cancelled rows are ignored here, so a cancelled transfer
            // can be made again.
            if (!active(transfers.findByEmployeeIdAndFromYear(e.getId(), year)).isEmpty()) continue;

            // The balance is taken through today's year, not through the requested year.
            LeaveBalances.Balance b = balance(e.getId(), all, today);
            List<LeaveBalances.Part> parts = LeaveBalances.transferable(b, year);
            // When nothing is transferable, no rows are written and no audit event is sent.
            if (parts.isEmpty()) continue;

            write(e, year, parts, who);
        }
        // Rereads transfers so the newly written rows show in the response; the all-employees case
        // reuses year(), which reloads everything.
        return employeeId != null
                ? List.of(view(employee(employeeId), year, all, transfers.findByFromYearBetween(year - 1, year)))
                : year(year);
    }

    /**
     * Отменя прехвърлянето на отпуска от {@code year}, но само ако от него не е
     * ползван нито ден.
     */
    @Transactional
    public StaffDtos.LeaveYearResponse cancel(int year, UUID employeeId, String who) {
        // Cancellation always works on one named employee, never on all at once.
        if (employeeId == null) {
            throw new IllegalArgumentException("Посочи служителя.");
        }
        Employee e = employee(employeeId);
        List<StaffLeaveTransfer> made = active(transfers.findByEmployeeIdAndFromYear(employeeId, year));
        if (made.isEmpty()) {
            throw new NoSuchElementException("Няма прехвърлен отпуск от " + year + " за " + e.getFullName() + ".");
        }
        List<StaffLeave> all = leaves.findAllByOrderByFromDayAsc();
        LeaveBalances.Balance b = balance(employeeId, all, LocalDate.now(clock));

        // usedAfter receives the origin years of the active transferred parts; any day already
        // taken from them blocks the cancellation.
        int used = LeaveBalances.usedAfter(b, year, origins(made));
        if (used > 0) {
            throw new IllegalStateException("От прехвърления отпуск вече са ползвани "
                    + used + " " + StaffService.days(used)
                    + " - прехвърлянето не може да се отмени.");
        }
        // Every cancelled part gets the same timestamp.
        Instant now = clock.instant();
        for (StaffLeaveTransfer t : made) {
            t.setCancelledBy(who);
            t.setCancelledAt(now);
            transfers.save(t);
        }
        // The audit text gives the sum of days over all cancelled parts, e.g. parts of 3 and 5
        // days report 8.
        audit("Отменено прехвърляне на отпуск: " + e.getFullName()
                + " - " + total(made) + " " + StaffService.days(total(made)) + " от " + year + " в " + (year + 1));
        return view(e, year, all, transfers.findByFromYearBetween(year - 1, year));
    }

    /** Прехвърля се от 1 декември на годината. */
    static boolean mayTransfer(int year, LocalDate today) {
        // For year Y, a today of November 30 of Y gives false, while December 1 of Y or any later
        // day gives true.
        return !today.isBefore(LocalDate.of(year, 12, 1));
    }

    /** Записва по един ред за всяка част и отбелязва прехвърлянето в контролния дневник. */
    private void write(Employee e, int year, List<LeaveBalances.Part> parts, String who) {
        Instant now = clock.instant();
        for (LeaveBalances.Part part : parts) {
            // idFor derives a fixed id from employee, year and origin year, so an earlier
            // cancelled row with the same key is found and reused instead of adding a second row.
            UUID id = StaffLeaveTransfer.idFor(e.getId(), year, part.originYear());
            StaffLeaveTransfer row = transfers.findById(id).orElseGet(() -> StaffLeaveTransfer.builder()
                    .id(id)
                    .employeeId(e.getId())
                    .fromYear(year)
                    .originYear(part.originYear())
                    .build());
            row.setDays(part.days());
            row.setExpires(part.expires());
            row.setCreatedBy(who);
            row.setCreatedAt(now);
            // Clearing the cancellation fields makes a reused row active again.
            row.setCancelledBy(null);
            row.setCancelledAt(null);
            transfers.save(row);
        }
        // The total adds up all parts, e.g. 3 days for one origin year and 5 for the next give 8.
        int days = parts.stream().mapToInt(LeaveBalances.Part::days).sum();
        audit("Прехвърлен отпуск: " + e.getFullName()
                + " - " + days + " " + StaffService.days(days) + " от " + year + " в " + (year + 1)
                + " (" + parts.stream()
                .map(p -> p.days() + " за " + p.originYear() + ", изтичат на " + DAY.format(p.expires()))
                .collect(Collectors.joining("; ")) + ")");
    }

    private StaffDtos.LeaveYearResponse view(Employee e, int year, List<StaffLeave> all, List<StaffLeaveTransfer> near) {
        LocalDate today = LocalDate.now(clock);
        // This balance runs through the report year, while transfer() and cancel() use today's
        // year.
        LeaveBalances.Balance b = balance(e.getId(), all, today, year);
        LeaveBalances.YearView v = LeaveBalances.year(b, year, today);
        List<StaffLeaveTransfer> mine = near.stream()
                .filter(t -> t.getEmployeeId().equals(e.getId()))
                .toList();
        // Rows from year - 1 are the leave carried into this year; rows from this year are the
        // leave carried out of it.
        List<StaffLeaveTransfer> in = active(mine.stream().filter(t -> t.getFromYear() == year - 1).toList());
        List<StaffLeaveTransfer> out = active(mine.stream().filter(t -> t.getFromYear() == year).toList());

        // Checks the same three conditions as the transfer loop: no active outgoing transfer, the
        // December 1 window, and something transferable.
        boolean canTransfer = out.isEmpty()
                && mayTransfer(year, today)
                && !LeaveBalances.transferable(b, year).isEmpty();
        // Cancelling is offered only while no day from the transferred origin years has been used.
        boolean canCancel = !out.isEmpty() && LeaveBalances.usedAfter(b, year, origins(out)) == 0;
        // Creator and time come from the first outgoing row by origin year; write() gives every
        // part the same who and timestamp.
        StaffLeaveTransfer made = out.isEmpty() ? null : out.get(0);
        return new StaffDtos.LeaveYearResponse(e.getId(), e.getFullName(),
                year,
                v.entitled(), v.fromEarlier(), v.taken(), v.planned(), v.remaining(), v.over(),
                v.expiringAtYearEnd(),
                parts(in), parts(out),
                made == null ? null : made.getCreatedBy(),
                made == null ? null : made.getCreatedAt(),
                canTransfer, canCancel);
    }

    /** Остатъкът към {@code today}. */
    private LeaveBalances.Balance balance(UUID employeeId, List<StaffLeave> all, LocalDate today) {
        return balance(employeeId, all, today, today.getYear());
    }

    /**
     * Остатъкът до {@code throughYear}. Без записан режим се приемат 20 дни годишно.
     */
    private LeaveBalances.Balance balance(UUID employeeId, List<StaffLeave> all, LocalDate today, int throughYear) {
        // Yearly days come from the employee's regime when one is recorded.
        int defaultDays = regimes.findByEmployeeId(employeeId)
                .map(StaffRegime::getLeaveDaysPerYear)
                .orElse(20);
        List<StaffLeave> mine = all.stream()
                .filter(l -> l.getEmployeeId().equals(employeeId))
                .toList();
        return LeaveBalances.of(defaultDays,
                leaveYears.findByEmployeeIdOrderByYearAsc(employeeId), mine, today, throughYear);
    }

    /**
     * Drops cancelled rows and sorts the rest by origin year, so part lists and out.get(0) are
     * ordered oldest first.
     */
    private static List<StaffLeaveTransfer> active(List<StaffLeaveTransfer> rows) {
        return rows.stream()
                .filter(t -> !t.isCancelled())
                .sorted(Comparator.comparingInt(StaffLeaveTransfer::getOriginYear))
                .toList();
    }

    private static List<StaffDtos.TransferPart> parts(List<StaffLeaveTransfer> rows) {
        return rows.stream()
                .map(t -> new StaffDtos.TransferPart(t.getOriginYear(), t.getDays(), t.getExpires()))
                .toList();
    }

    /**
     * Collects origin years into a set, so duplicate origins collapse into one entry.
     */
    private static Set<Integer> origins(List<StaffLeaveTransfer> rows) {
        Set<Integer> years = new HashSet<>();
        rows.forEach(t -> years.add(t.getOriginYear()));
        return years;
    }

    private static int total(List<StaffLeaveTransfer> rows) {
        return rows.stream().mapToInt(StaffLeaveTransfer::getDays).sum();
    }

    /**
     * An unknown id throws NoSuchElementException, which inside a transactional method ends the
     * call before anything is saved.
     */
    private Employee employee(UUID id) {
        return employees.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв служител."));
    }

    private void audit(String details) {
        // A RuntimeException from the audit call is logged and swallowed, so the transfer rows
        // stay saved even when the audit event is lost.
        try {
            sales.recordAuditEvent(new SalesServiceClient.AuditEventRequest(AUDIT_TYPE, null, details));
        } catch (RuntimeException e) {
            log.warn("Leave transfer written, but the control log did not take the event: {}", e.getMessage());
        }
    }
}
