package bg.market.purchase.staff;

import bg.market.purchase.domain.Employee;
import bg.market.purchase.domain.StaffLeave;
import bg.market.purchase.domain.StaffLeaveRequest;
import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.repository.EmployeeRepository;
import bg.market.purchase.repository.StaffLeaveRepository;
import bg.market.purchase.repository.StaffLeaveRequestRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Leave requests from employees and their approval by management. An employee
 * asks for days from their own screen; management approves or rejects them.
 *
 * Approving writes the leave through {@link StaffService#saveLeave} and links
 * the request to the leave it produced.
 *
 * The matching to an employee is by the linked user id, otherwise by display
 * name when exactly one active employee carries it.
 */
@Service
public class LeaveRequestService {

    private final StaffService staff;
    private final StaffLeaveRequestRepository requests;
    private final StaffLeaveRepository leaves;
    private final EmployeeRepository employees;

    public LeaveRequestService(StaffService staff, StaffLeaveRequestRepository requests,
                               StaffLeaveRepository leaves, EmployeeRepository employees) {
        this.staff = staff;
        this.requests = requests;
        this.leaves = leaves;
        this.employees = employees;
    }

    // ------- employee view ---------------------------------------------------

    /** The employee's own month (just their row), their leave balance and recent requests. */
    public StaffDtos.Me me(UUID userId, String fullName, YearMonth month) {
        Employee employee = employeeOf(userId, fullName);
        if (employee == null) {
            // An unmatched caller still gets an answer, with no id, no schedule, zero balance and
            // no requests, instead of an error.
            return new StaffDtos.Me(null, fullName, null, 0, List.of(), List.of());
        }
        StaffDtos.MonthSchedule whole = staff.month(month, true);
        // Same month data as management sees, with the rows cut down to this employee's own.
        StaffDtos.MonthSchedule own = new StaffDtos.MonthSchedule(whole.month(), whole.approved(), whole.approvedBy(),
                whole.approvedAt(), whole.days(), whole.holidays(),
                whole.rows().stream().filter(row -> row.employeeId().equals(employee.getId())).toList(),
                whole.workingPerDay());
        StaffDtos.BalanceResponse balance = staff.balance(employee.getId());
        List<StaffDtos.LeaveRequestResponse> mine = requests.findByEmployeeIdOrderByRequestedAtDesc(employee.getId())
                .stream().limit(20).map(r -> response(r, employee.getFullName(), balance.available(), List.of()))
                .toList();
        return new StaffDtos.Me(employee.getId(), employee.getFullName(), own, balance.available(),
                balance.pools(), mine);
    }

    /** How many days a prospective request covers. */
    public StaffDtos.LeaveCount count(UUID userId, String fullName, LocalDate from, LocalDate to) {
        Employee employee = requireEmployee(userId, fullName);
        return staff.count(employee.getId(), from, to);
    }

    /**
     * Files a request. Refused when the days overlap an active leave or an open
     * request of the same employee. Paid days over the balance are accepted but
     * flagged, and management decides knowing the number.
     */
    @Transactional
    public StaffDtos.LeaveRequestResponse ask(UUID userId, String fullName, StaffDtos.LeaveRequestCreate f) {
        Employee employee = requireEmployee(userId, fullName);
        // Kinds are compared in upper case with Locale.ROOT so that "paid" or " Paid " is accepted
        // the same in any default locale.
        String kind = f.kind().trim().toUpperCase(Locale.ROOT);
        if (!REQUESTABLE.contains(kind)) {
            throw new IllegalArgumentException("От касата се заявява платен, неплатен, за обучение или друг отпуск; "
                    + "болничният се дава на управителя с документа от лекаря.");
        }
        LocalDate today = staff.today();
        // Today comes from the staff service, so the cut-off matches the calendar the rest of the
        // staff code uses.
        if (f.from().isBefore(today)) {
            throw new IllegalArgumentException("Отпуск се заявява от днес нататък.");
        }
        if (f.to().isBefore(f.from())) {
            throw new IllegalArgumentException("Последният ден е преди първия.");
        }
        // ChronoUnit.DAYS.between does not count the last day, so a single request can cover up to
        // 367 calendar days. For example, 1 March to 1 March of the next year is 365 and passes.
        if (ChronoUnit.DAYS.between(f.from(), f.to()) > 366) {
            throw new IllegalArgumentException("Една заявка е най-много за година.");
        }
        // Already on leave in those days.
        for (StaffLeave existing : leaves.findActiveTouching(f.from(), f.to())) {
            // findActiveTouching returns every employee's leave in the span, so the result is
            // narrowed to this employee here.
            if (existing.getEmployeeId().equals(employee.getId())) {
                throw new IllegalArgumentException("В тези дни вече имате отпуск ("
                        + StaffService.kindName(existing.getKind()) + " от "
                        + existing.getFromDay() + " до " + existing.getToDay() + ").");
            }
        }
        // An open request over the same days must not be filed twice.
        for (StaffLeaveRequest open : requests.findByEmployeeIdOrderByRequestedAtDesc(employee.getId())) {
            // Both spans include their end days, so they overlap when each starts no later than
            // the other ends. An open 3–5 and a new 5–7 collide on the 5th. Only PENDING requests
            // block; decided or withdrawn ones are ignored.
            if ("PENDING".equals(open.getStatus())
                    && !open.getFromDay().isAfter(f.to()) && !open.getToDay().isBefore(f.from())) {
                throw new IllegalArgumentException("За тези дни вече чака ваша заявка - "
                        + "оттеглете я, ако искате друга.");
            }
        }

        LeaveCounter.Count counted = staff.countFor(employee.getId(), f.from(), f.to());
        // The balance is taken once, before saving, and used both for the over-balance note and in
        // the response.
        int available = staff.balance(employee.getId()).available();
        StaffLeaveRequest saved = requests.save(StaffLeaveRequest.builder()
                .employeeId(employee.getId())
                .kind(kind)
                .fromDay(f.from())
                .toDay(f.to())
                .countedDays(counted.days())
                .note(blankToNull(f.note()))
                .status("PENDING")
                .requestedBy(fullName)
                .requestedUserId(userId)
                .build());

        List<String> notes = new ArrayList<>();
        // Only paid leave is measured against the balance. Other kinds never get this note.
        if ("PAID".equals(kind) && counted.days() > available) {
            notes.add("Заявката е за " + counted.days() + " дни, а остатъкът е " + available
                    + " - управителят ще реши.");
        }
        if (counted.days() == 0) {
            notes.add("В тези дни не сте на работа по графика.");
        }
        notes.addAll(unplanned(counted, f.from(), f.to()));

        // The freshly filed request has no decision history.
        return response(saved, employee.getFullName(), available, notes);
    }

    /** The employee takes their own request back while it is still open. */
    @Transactional
    public StaffDtos.LeaveRequestResponse withdraw(UUID requestId, UUID userId) {
        StaffLeaveRequest request = request(requestId);
        // Requests filed without a user id can never be withdrawn, because only an exact user id
        // match passes. This check runs before the status check, so a stranger gets this refusal
        // even for a decided request.
        if (request.getRequestedUserId() == null || !request.getRequestedUserId().equals(userId)) {
            throw new IllegalArgumentException("Заявката може да оттегли само този, който я е подал.");
        }
        pending(request);
        request.setStatus("WITHDRAWN");
        request.setDecidedAt(Instant.now());
        String name = employees.findById(request.getEmployeeId()).map(Employee::getFullName).orElse(null);
        return response(requests.save(request), name, staff.balance(request.getEmployeeId()).available(), List.of());
    }

    // ------- management view -------------------------------------------------

    public List<StaffDtos.LeaveRequestResponse> list(boolean pendingOnly) {
        List<StaffLeaveRequest> found = pendingOnly
                ? requests.findByStatusOrderByRequestedAtAsc("PENDING")
                : requests.findAllByOrderByRequestedAtDesc();
        Map<UUID, String> names = new HashMap<>();
        // An employee missing from this map leaves the name null in the response rather than
        // failing.
        employees.findAll().forEach(e -> names.put(e.getId(), e.getFullName()));
        // One balance per employee serves all of their rows.
        Map<UUID, Integer> remaining = new HashMap<>();
        List<StaffDtos.LeaveRequestResponse> out = new ArrayList<>();
        for (StaffLeaveRequest r : found) {
            // Each employee's balance is fetched once and reused for all of their rows in this
            // list.
            int left = remaining.computeIfAbsent(r.getEmployeeId(), id -> staff.balance(id).available());
            // An open request warns about unplanned days so management decides
            // knowing the working days are not on the calendar yet.
            List<String> notes = "PENDING".equals(r.getStatus())
                    ? unplanned(staff.countFor(r.getEmployeeId(), r.getFromDay(), r.getToDay()), r.getFromDay(), r.getToDay())
                    : List.of();
            out.add(response(r, names.get(r.getEmployeeId()), left, notes));
        }
        return out;
    }

    public long pendingCount() {
        return requests.countByStatus("PENDING");
    }

    /**
     * Approves a request: writes the leave through the staff service, then links
     * the two. Management may override the counted days and add an order number
     * and a note.
     */
    @Transactional
    public StaffDtos.DecisionResult approve(UUID requestId, StaffDtos.Decision decision, String decidedBy) {
        StaffLeaveRequest request = request(requestId);
        pending(request);
        // The leave note is the manager's note when one is given, otherwise the employee's
        // original note. The request's decisionNote below keeps only the manager's own.
        String note = decision == null || blankToNull(decision.note()) == null
                ? request.getNote() : decision.note().trim();
        StaffDtos.LeaveRequest payload = new StaffDtos.LeaveRequest(
                request.getEmployeeId(),
                request.getKind(),
                request.getFromDay(),
                request.getToDay(),
                decision == null ? null : decision.countedDays(),
                decision == null ? null : blankToNull(decision.orderNo()),
                note);
        // The leave is written before the request is touched. If saveLeave throws, the request is
        // never marked APPROVED and stays pending.
        StaffDtos.LeaveSaved saved = staff.saveLeave(null, payload, decidedBy);
        request.setStatus("APPROVED");
        request.setLeaveId(saved.leave().id());
        request.setDecidedBy(decidedBy);
        request.setDecidedAt(Instant.now());
        request.setDecisionNote(decision == null ? null : blankToNull(decision.note()));
        StaffLeaveRequest savedRequest = requests.save(request);
        return new StaffDtos.DecisionResult(
                response(savedRequest, saved.leave().employeeName(), staff.balance(request.getEmployeeId()).available(),
                        saved.warnings()),
                saved);
    }

    @Transactional
    public StaffDtos.DecisionResult reject(UUID requestId, StaffDtos.Decision decision, String decidedBy) {
        StaffLeaveRequest request = request(requestId);
        pending(request);
        request.setStatus("REJECTED");
        request.setDecidedBy(decidedBy);
        request.setDecidedAt(Instant.now());
        request.setDecisionNote(decision == null ? null : blankToNull(decision.note()));
        StaffLeaveRequest saved = requests.save(request);
        String name = employees.findById(request.getEmployeeId()).map(Employee::getFullName).orElse(null);
        return new StaffDtos.DecisionResult(
                response(saved, name, staff.balance(request.getEmployeeId()).available(), List.of()),
                null);
    }

    // ------- helpers ---------------------------------------------------------

    /**
     * The employee row of this user. Linked accounts are matched by id, otherwise
     * by their display name - same name, same person.
     */
    Employee employeeOf(UUID userId, String fullName) {
        List<Employee> all = employees.findAllByOrderByFullNameAsc();
        if (userId != null) {
            for (Employee e : all) {
                if (userId.equals(e.getUserId()) && e.isActive()) {
                    return e;
                }
            }
        }
        // A caller whose user id matches no active linked employee still falls through to the name
        // match.
        String wanted = normal(fullName);
        if (wanted.isEmpty()) {
            return null;
        }
        // Only an unambiguous name is acted on.
        List<Employee> matched = all.stream()
                .filter(e -> e.isActive() && e.getUserId() == null && normal(e.getFullName()).equals(wanted)).toList();
        return matched.size() == 1 ? matched.get(0) : null;
    }

    private Employee requireEmployee(UUID userId, String fullName) {
        Employee employee = employeeOf(userId, fullName);
        if (employee == null) {
            throw new IllegalArgumentException("Програмата не ви знае като служител - управителят да ви добави в "
                    + "Разходи → Заплати със същото име, с което влизате в касата.");
        }
        return employee;
    }

    static String normal(String value) {
        // Collapses inner whitespace and lower-cases, so "  Ivan   Petrov " becomes "ivan petrov".
        // Null becomes "", which employeeOf treats as no name.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private StaffLeaveRequest request(UUID id) {
        return requests.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такава заявка."));
    }

    private static void pending(StaffLeaveRequest request) {
        if (!"PENDING".equals(request.getStatus())) {
            throw new IllegalStateException("Заявката вече е " + statusName(request.getStatus()) + ".");
        }
    }

    /** Warns that part of the requested span has no schedule yet. */
    private static List<String> unplanned(LeaveCounter.Count count, LocalDate from, LocalDate to) {
        if (count.unplannedDays().isEmpty()) {
            return List.of();
        }
        // The span includes both ends, so 3rd to 5th counts as 3 days.
        long total = ChronoUnit.DAYS.between(from, to) + 1;
        return List.of(unplannedWarning(count.unplannedDays().size(), total));
    }

    /**
     * The warning text that {@link #unplanned} emits: the wording depends on
     * whether the uncovered days are all, or only some, of the span.
     */
    static String unplannedWarning(int unplannedDays, long totalDays) {
        // The "all days" wording is used when the unplanned count reaches the span length. With 2
        // of 5 days unplanned, the text says "За 2 от дните".
        String head = unplannedDays >= totalDays
                ? "Графикът за тези дни още не е направен"
                : "За " + unplannedDays + " от дните още няма график";
        return head + " - броени са работните дни по календара; "
                + "управителят ще ги провери.";
    }

    static String statusName(String status) {
        return switch (status == null ? "" : status) {
            case "PENDING" -> "чакаща";
            case "APPROVED" -> "одобрена";
            case "REJECTED" -> "отказана";
            case "WITHDRAWN" -> "оттеглена";
            // An unknown status is shown as it is, and null shows as "null".
            default -> String.valueOf(status);
        };
    }

    static StaffDtos.LeaveRequestResponse response(StaffLeaveRequest r, String name, int available, List<String> warnings) {
        return new StaffDtos.LeaveRequestResponse(r.getId(), r.getEmployeeId(), name, r.getKind(),
                r.getFromDay(), r.getToDay(), r.getCountedDays(), r.getNote(), r.getStatus(),
                r.getRequestedBy(), r.getRequestedAt(), r.getDecidedBy(), r.getDecidedAt(),
                r.getDecisionNote(), r.getLeaveId(), available, warnings);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** What an employee may ask for themselves. Sick leave is the manager's, backed by a document. */
    static final List<String> REQUESTABLE = List.of("PAID", "UNPAID", "TRAINING", "OTHER");
}
