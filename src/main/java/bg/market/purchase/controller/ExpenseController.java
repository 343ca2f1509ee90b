/*
 * Serves the month-based expense records and the monthly result over REST under /api/expenses.
 * Every endpoint needs the ADMIN role because the PreAuthorize rule sits on the class. Each
 * handler hands its work to ExpenseService, and the month-scoped reads pass their optional month
 * parameter through EmployeeController.parseMonth first. The PDF endpoint feeds the same monthly
 * result the JSON endpoint returns into MonthlyResultPdfGenerator. The writes carry extra context:
 * create passes the signed-in user's full name, and update passes SentFields.current().
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.ExpenseDtos;
import bg.market.purchase.pdf.MonthlyResultPdfGenerator;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.service.ExpenseService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.YearMonth;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Разходите по месеци и месечният резултат. */
@RestController
@RequestMapping("/api/expenses")
@PreAuthorize("hasRole('ADMIN')")
public class ExpenseController {

    private final ExpenseService expenseService;
    private final MonthlyResultPdfGenerator monthlyResultPdf;

    public ExpenseController(ExpenseService expenseService, MonthlyResultPdfGenerator monthlyResultPdf) {
        this.expenseService = expenseService;
        this.monthlyResultPdf = monthlyResultPdf;
    }

    @GetMapping
    public List<ExpenseDtos.ExpenseResponse> list(@RequestParam(value = "month", required = false) String month) {
        // The month parameter may be absent, so parseMonth gets null in that case; all three
        // month-scoped endpoints here use this one helper, so they read the month the same way.
        return expenseService.list(EmployeeController.parseMonth(month));
    }

    @PostMapping
    public ResponseEntity<ExpenseDtos.ExpenseResponse> create(@Valid @RequestBody ExpenseDtos.ExpenseRequest request,
                                                              @AuthenticationPrincipal AuthenticatedUser user) {
        // The creator comes from the authenticated principal, not from the request body, and a
        // successful call answers 201 Created with the stored expense.
        return ResponseEntity.status(HttpStatus.CREATED).body(expenseService.create(request, user.fullName()));
    }

    @PutMapping("/{id}")
    public ExpenseDtos.ExpenseResponse update(@PathVariable("id") UUID id,
                                              @KeepsUnsent @Valid @RequestBody ExpenseDtos.UpdateExpenseRequest request) {
        // The service receives SentFields.current() beside the request, whose body parameter is
        // marked KeepsUnsent.
        return expenseService.update(id, request, SentFields.current());
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") UUID id) {
        expenseService.delete(id);
        // Success answers 204 No Content with an empty body.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/monthly-result")
    public ExpenseDtos.MonthlyResult monthlyResult(@RequestParam(value = "month", required = false) String month) {
        return expenseService.monthlyResult(EmployeeController.parseMonth(month));
    }

    @GetMapping(value = "/monthly-result/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> monthlyResultPdf(@RequestParam(value = "month", required = false) String month) {
        // The month is parsed once and used for both the file name and the data, so the two cannot
        // disagree; YearMonth prints as year-month, giving monthly-result-<year>-<month>.pdf.
        YearMonth ym = EmployeeController.parseMonth(month);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=monthly-result-" + ym + ".pdf")
                .contentType(MediaType.APPLICATION_PDF)
                .body(monthlyResultPdf.generate(expenseService.monthlyResult(ym)));
    }
}
