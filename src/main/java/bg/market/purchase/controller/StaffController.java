/*
 * Exposes the staff schedule, the leave ledger, yearly balances and leave PDFs under /api/staff.
 * All data work goes to StaffService and all rendering goes to StaffPdfGenerator. Each handler
 * turns path or query text into typed values (UUIDs, ISO dates, or a YearMonth through
 * parseMonth). It turns the signed-in principal into either an admin flag or a recorded name, then
 * makes one service call. Write endpoints that take a @KeepsUnsent body also pass
 * SentFields.current() to the service. The PDF endpoints fetch the same DTOs the JSON endpoints
 * return and hand them to the generator, so documents show what the service reports.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.pdf.StaffPdfGenerator;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;
import bg.market.purchase.staff.StaffService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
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

/**
 * The human-resources side of the admin console: the monthly schedule, the
 * leave ledger and the leave paperwork.
 *
 * The schedule can be read by any signed-in user (admins get the full view);
 * everything else is admin-only.
 */
@RestController
@RequestMapping("/api/staff")
public class StaffController {

    /**
     * All reads and writes go through this service; apart from these two collaborators the
     * controller keeps no state.
     */
    private final StaffService staff;
    private final StaffPdfGenerator pdfs;

    public StaffController(StaffService staff, StaffPdfGenerator pdfs) {
        this.staff = staff;
        this.pdfs = pdfs;
    }

    // ─── The schedule ───────────────────────────────────────────────────────

    @GetMapping("/schedule")
    public StaffDtos.MonthSchedule schedule(@RequestParam("month") String month,
                                            @AuthenticationPrincipal AuthenticatedUser user) {
        // There is no @PreAuthorize here, so the view depends only on isAdmin: a null principal or
        // any non-ADMIN role gets the reduced view, and an ADMIN gets the full one. A malformed
        // month fails in parseMonth before the service is called.
        return staff.month(parseMonth(month), isAdmin(user));
    }

    /**
     * Sets one employee's shift for one day, given as an ISO date such as 2026-11-03, and passes
     * along the name of the admin making the change through who. Answers 204 with no body.
     */
    @PutMapping("/schedule/{employeeId}/{day}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> setShift(@PathVariable("employeeId") UUID employeeId,
                                         @PathVariable("day")
                                         @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
                                         LocalDate day,
                                         @Valid @RequestBody @KeepsUnsent StaffDtos.ShiftRequest request,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        staff.setShift(employeeId, day, request, who(user), SentFields.current());
        return ResponseEntity.noContent().build();
    }

    /**
     * Clears that day's shift and answers 204; unlike setShift, no user name is passed to the
     * service.
     */
    @DeleteMapping("/schedule/{employeeId}/{day}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> clearShift(@PathVariable("employeeId") UUID employeeId,
                                           @PathVariable("day")
                                           @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
                                           LocalDate day) {
        staff.clearShift(employeeId, day);
        return ResponseEntity.noContent().build();
    }

    /**
     * Approves a whole month and returns the schedule as the service reports it afterwards; the
     * approver's name comes from who.
     */
    @PostMapping("/schedule/{month}/approve")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.MonthSchedule approve(@PathVariable("month") String month,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        return staff.approve(parseMonth(month), who(user));
    }

    /**
     * Reopens the month; no user name is passed for this step.
     */
    @PostMapping("/schedule/{month}/reopen")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.MonthSchedule reopen(@PathVariable("month") String month) {
        return staff.reopen(parseMonth(month));
    }

    // ─── Paper ──────────────────────────────────────────────────────────────

    @GetMapping("/schedule/{month}/pdf")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<byte[]> schedulePdf(@PathVariable("month") String month) {
        // The full (admin) view of the month.
        return pdf(pdfs.schedule(staff.month(parseMonth(month), true)), "grafik-" + month + ".pdf");
    }

    /**
     * papersFor runs before pdfs.request, so a leave kind without papers never reaches the
     * generator. The file name is "molba-" followed by the leave's from() value.
     */
    @GetMapping("/leaves/{id}/request.pdf")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<byte[]> requestPdf(@PathVariable("id") UUID id) {
        StaffDtos.LeaveResponse leave = papersFor(id);
        return pdf(pdfs.request(leave), "molba-" + leave.from() + ".pdf");
    }

    /**
     * Makes the same kind check as requestPdf but renders the order document, in a file named
     * "zapoved-" plus the leave's from() value.
     */
    @GetMapping("/leaves/{id}/order.pdf")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<byte[]> orderPdf(@PathVariable("id") UUID id) {
        StaffDtos.LeaveResponse leave = papersFor(id);
        return pdf(pdfs.order(leave), "zapoved-" + leave.from() + ".pdf");
    }

    /**
     * The leave, if its kind gets a request and an order; other kinds come with
     * a document from the doctor / NOI and are refused here.
     */
    private StaffDtos.LeaveResponse papersFor(UUID id) {
        StaffDtos.LeaveResponse leave = staff.leave(id);
        // Kinds for which hasPapers is false are refused with an IllegalArgumentException whose
        // message names the kind through StaffService.kindName.
        if (!StaffPdfGenerator.hasPapers(leave.kind())) {
            throw new IllegalArgumentException("За " + StaffService.kindName(leave.kind())
                    + " не се пишат молба и заповед - той идва с документа от лекаря / НОИ.");
        }
        return leave;
    }

    /**
     * Builds a 200 response with an inline Content-Disposition, so a browser can show the PDF in
     * place instead of only saving it; the file name is wrapped in double quotes.
     */
    private static ResponseEntity<byte[]> pdf(byte[] bytes, String name) {
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + name + "\"")
                .contentType(MediaType.APPLICATION_PDF)
                .body(bytes);
    }

    // ─── The leave ledger: admin-only ───────────────────────────────────────

    @GetMapping("/regimes/{employeeId}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<StaffDtos.RegimeResponse> regime(@PathVariable("employeeId") UUID employeeId) {
        StaffDtos.RegimeResponse regime = staff.regime(employeeId);
        // The service can return null for an employee; that becomes 204 No Content instead of a
        // 200 with an empty body.
        return regime == null ? ResponseEntity.noContent().build() : ResponseEntity.ok(regime);
    }

    @PutMapping("/regimes/{employeeId}")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.RegimeResponse saveRegime(@PathVariable("employeeId") UUID employeeId,
                                               @Valid @RequestBody @KeepsUnsent StaffDtos.RegimeRequest request,
                                               @AuthenticationPrincipal AuthenticatedUser user) {
        // Saves and returns the regime, passing the validated body, the editor's name from who and
        // SentFields.current().
        return staff.saveRegime(employeeId, request, who(user), SentFields.current());
    }

    @GetMapping("/leaves")
    @PreAuthorize("hasRole('ADMIN')")
    public List<StaffDtos.LeaveResponse> leaves(@RequestParam(value = "employeeId", required = false) UUID employeeId,
                                                @RequestParam(value = "year", required = false) Integer year) {
        // Both filters are optional; an absent employeeId or year reaches the service as null.
        return staff.leaves(employeeId, year);
    }

    /**
     * The leave count for a range of dates, asked before the leave is saved.
     */
    @GetMapping("/leaves/count")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.LeaveCount count(@RequestParam("employeeId") UUID employeeId,
                                      @RequestParam("from")
                                      @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
                                      LocalDate from,
                                      @RequestParam("to")
                                      @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
                                      LocalDate to) {
        // Spring parses both dates as ISO dates and rejects other formats before this method runs;
        // no order between from and to is checked here.
        return staff.count(employeeId, from, to);
    }

    @PostMapping("/leaves")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<StaffDtos.LeaveSaved> create(@Valid @RequestBody StaffDtos.LeaveRequest request,
                                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 201 Created with what saveLeave returns. The service gets a null id and, unlike
        // update, no SentFields value.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(staff.saveLeave(null, request, who(user)));
    }

    @PutMapping("/leaves/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.LeaveSaved update(@PathVariable("id") UUID id,
                                       @Valid @RequestBody @KeepsUnsent StaffDtos.LeaveRequest request,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // Calls the same service method as create, but with the leave's id and
        // SentFields.current().
        return staff.saveLeave(id, request, who(user), SentFields.current());
    }

    /**
     * Cancels a leave; it is not deleted.
     */
    @PostMapping("/leaves/{id}/cancel")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.LeaveResponse cancel(@PathVariable("id") UUID id, @AuthenticationPrincipal AuthenticatedUser user) {
        // The canceller's name is passed through who, and the updated leave is returned.
        return staff.cancelLeave(id, who(user));
    }

    @GetMapping("/balances")
    @PreAuthorize("hasRole('ADMIN')")
    public List<StaffDtos.BalanceResponse> balances() {
        return staff.balances();
    }

    /** One employee's balance. */
    @GetMapping("/balances/{employeeId}")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.BalanceResponse balance(@PathVariable("employeeId") UUID employeeId) {
        return staff.balance(employeeId);
    }

    @PutMapping("/balances/{employeeId}/{year}")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.BalanceResponse setYear(@PathVariable("employeeId") UUID employeeId,
                                             @PathVariable("year") int year,
                                             @Valid @RequestBody @KeepsUnsent StaffDtos.YearRequest request,
                                             @AuthenticationPrincipal AuthenticatedUser user) {
        // The year comes from the path as an int, so Spring rejects a non-numeric year before the
        // service is called.
        return staff.setYear(employeeId, year, request, who(user), SentFields.current());
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private static boolean isAdmin(AuthenticatedUser user) {
        // A call without a principal counts as not admin and so gets the reduced schedule view.
        return user != null && user.role() == UserRole.ADMIN;
    }

    /**
     * The name recorded for a change: the user's full name, or the username
     * when there is no full name.
     */
    private static String who(AuthenticatedUser user) {
        // Returns null when there is no principal, and callers pass that null straight to the
        // service.
        if (user == null) {
            return null;
        }
        // A full name that is null or only whitespace falls back to the username; for example, a
        // full name of "  " with the username "clerk1" gives "clerk1".
        return user.fullName() != null && !user.fullName().isBlank() ? user.fullName() : user.username();
    }

    private static YearMonth parseMonth(String month) {
        try {
            return YearMonth.parse(month);
        } catch (DateTimeParseException | NullPointerException e) {
            // YearMonth.parse accepts only yyyy-MM such as 2026-11, so "2026-1" or "11-2026"
            // fails. The parse error, or the NullPointerException it throws on null, is rethrown
            // as IllegalArgumentException with a message showing the expected form.
            throw new IllegalArgumentException("Месецът е във вида 2026-11.");
        }
    }
}
