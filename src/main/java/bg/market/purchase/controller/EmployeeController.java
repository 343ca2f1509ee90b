/*
 * Serves employee records and monthly salary status over /api/employees, with ExpenseService doing
 * all the data work. Listing trims two fields from each record for callers who are not ADMIN. The
 * salary endpoints turn an optional month string into a YearMonth through parseMonth, defaulting
 * to the current month in Sofia time. Creating, updating, deactivating and the all-employee salary
 * view require ADMIN.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.ExpenseDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;
import bg.market.purchase.service.ExpenseService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/employees")
public class EmployeeController {

    private final ExpenseService expenseService;

    public EmployeeController(ExpenseService expenseService) {
        this.expenseService = expenseService;
    }

    @GetMapping
    public List<ExpenseDtos.EmployeeResponse> list(
            @RequestParam(value = "activeOnly", defaultValue = "false") boolean activeOnly,
            @AuthenticationPrincipal AuthenticatedUser user) {
        List<ExpenseDtos.EmployeeResponse> all = expenseService.listEmployees(activeOnly);
        // A null principal counts as non-admin and gets the trimmed list too. The copy nulls the
        // fourth and sixth record components and keeps id, userId, fullName, active and createdAt.
        if (user != null && user.role() == UserRole.ADMIN) return all;
        // Non-admins get the list with two fields left out
        return all.stream()
                .map(e -> new ExpenseDtos.EmployeeResponse(
                        e.id(), e.userId(), e.fullName(), null, e.active(), null, e.createdAt()))
                .collect(Collectors.toList());
    }

    @GetMapping("/salaries")
    @PreAuthorize("hasRole('ADMIN')")
    public List<ExpenseDtos.SalaryStatus> salaries(
            @RequestParam(value = "month", required = false) String month) {
        return expenseService.salaryStatus(parseMonth(month));
    }

    @GetMapping("/{id}/salary-status")
    public ExpenseDtos.SalaryStatus salaryStatus(
            @PathVariable("id") UUID id,
            @RequestParam(value = "month", required = false) String month) {
        YearMonth ym = parseMonth(month);
        // Builds the whole month's status list and picks the entry whose employeeId matches. An id
        // absent from that list, such as an unknown employee, ends in NoSuchElementException. This
        // endpoint carries no ADMIN check of its own.
        return expenseService.salaryStatus(ym).stream()
                .filter(s -> s.employeeId().equals(id))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Служителят не е намерен: " + id));
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ExpenseDtos.EmployeeResponse> create(
            @Valid @RequestBody ExpenseDtos.EmployeeRequest request) {
        ExpenseDtos.EmployeeResponse created = expenseService.createEmployee(request);
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ExpenseDtos.EmployeeResponse update(
            @PathVariable("id") UUID id,
            @KeepsUnsent @Valid @RequestBody ExpenseDtos.EmployeeRequest request) {
        // As in the cash reason update, SentFields.current() travels to the service with the
        // validated body.
        return expenseService.updateEmployee(id, request, SentFields.current());
    }

    @PostMapping("/{id}/deactivate")
    @PreAuthorize("hasRole('ADMIN')")
    public ExpenseDtos.EmployeeResponse deactivate(@PathVariable("id") UUID id) {
        return expenseService.deactivateEmployee(id);
    }

    /**
     * Null or blank gives the current month in Europe/Sofia; otherwise the trimmed text must be
     * ISO yyyy-MM. So " 2026-09 " parses to September 2026, while "2026-9" or "09-2026" becomes an
     * IllegalArgumentException with a readable message instead of a raw parse error.
     */
    static YearMonth parseMonth(String month) {
        if (month == null || month.isBlank()) {
            return YearMonth.from(LocalDate.now(ZoneId.of("Europe/Sofia")));
        }
        try {
            return YearMonth.parse(month.trim());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Месецът се подава като ГГГГ-ММ, напр. 2026-09.");
        }
    }
}
