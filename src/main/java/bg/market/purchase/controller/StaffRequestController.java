/*
 * Serves the employee's own leave panel and the admin's inbox of leave requests under /api/staff,
 * handing each call to LeaveRequestService. The employee endpoints carry no @PreAuthorize and take
 * the caller's id and display name from the principal, not from the request, so each call works on
 * the signed-in user. Listing, counting, approving and rejecting need the ADMIN role. Approve and
 * reject take their decision from the JSON body or, when there is none, from a note query
 * parameter through fromQuery.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.staff.LeaveRequestService;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Leave requests: the employee's own panel and the admin's inbox of
 * requests to approve or reject.
 */
@RestController
@RequestMapping("/api/staff")
public class StaffRequestController {

    private final LeaveRequestService requests;

    public StaffRequestController(LeaveRequestService requests) {
        this.requests = requests;
    }

    // ─── the seller's own panel ─────────────────────────────────────────────

    /**
     * The signed-in user's own view of the given month.
     */
    @GetMapping("/me")
    public StaffDtos.Me me(@RequestParam("month") String month,
                           @AuthenticationPrincipal AuthenticatedUser user) {
        // A malformed month fails in parseMonth before the service is called; the display name
        // comes from fullName.
        return requests.me(userId(user), fullName(user), parseMonth(month));
    }

    /**
     * What a range of dates costs in leave days for the signed-in user.
     */
    @GetMapping("/me/count")
    public StaffDtos.LeaveCount count(@RequestParam("from")
                                      @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
                                      LocalDate from,
                                      @RequestParam("to")
                                      @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
                                      LocalDate to,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // Spring parses both dates as ISO dates; the caller's id and name are passed so the count
        // is made for the signed-in user.
        return requests.count(userId(user), fullName(user), from, to);
    }

    @PostMapping("/requests")
    public ResponseEntity<StaffDtos.LeaveRequestResponse> ask(@Valid @RequestBody StaffDtos.LeaveRequestCreate request,
                                                              @AuthenticationPrincipal AuthenticatedUser user) {
        // Creates a request for the caller and answers 201 Created with it.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(requests.ask(userId(user), fullName(user), request));
    }

    /** Withdraws one of the signed-in user's requests. */
    @PostMapping("/requests/{id}/withdraw")
    public StaffDtos.LeaveRequestResponse withdraw(@PathVariable("id") UUID id,
                                                   @AuthenticationPrincipal AuthenticatedUser user) {
        // The caller's id is passed along with the request id; no name is passed for a withdrawal.
        return requests.withdraw(id, userId(user));
    }

    // ─── the admin's inbox ──────────────────────────────────────────────────

    @GetMapping("/requests")
    @PreAuthorize("hasRole('ADMIN')")
    public List<StaffDtos.LeaveRequestResponse> list(@RequestParam(value = "all", defaultValue = "false") boolean all) {
        // The flag is inverted before the service call: the default all=false passes true, and
        // all=true passes false.
        return requests.list(!all);
    }

    /** The number of pending requests. */
    @GetMapping("/requests/pending-count")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Long> pendingCount() {
        // Wraps the number in a one-entry map, so the response is a JSON object such as {"count":
        // 3}.
        return Map.of("count", requests.pendingCount());
    }

    /**
     * The decision comes in the body; without a body, a {@code note} query
     * parameter is used instead.
     */
    @PostMapping("/requests/{id}/approve")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.DecisionResult approve(@PathVariable("id") UUID id,
                                            @Valid @RequestBody(required = false) StaffDtos.Decision decision,
                                            @RequestParam(value = "note", required = false) String note,
                                            @AuthenticationPrincipal AuthenticatedUser user) {
        // A body, when present, is validated and takes precedence over the query note. With no
        // body and no non-blank note, the service receives a null decision.
        return requests.approve(id, decision != null ? decision : fromQuery(note), fullName(user));
    }

    /**
     * Same inputs as {@link #approve}.
     */
    @PostMapping("/requests/{id}/reject")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.DecisionResult reject(@PathVariable("id") UUID id,
                                           @Valid @RequestBody(required = false) StaffDtos.Decision decision,
                                           @RequestParam(value = "note", required = false) String note,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // Picks the decision the same way as approve; the deciding admin's name comes from
        // fullName.
        return requests.reject(id, decision != null ? decision : fromQuery(note), fullName(user));
    }

    /** A decision carrying only the query note, cut to 500 characters; none for a blank note. */
    private static StaffDtos.Decision fromQuery(String note) {
        // A note longer than 500 characters keeps only its first 500, so a 620-character note
        // loses its last 120. The first two Decision components are left null.
        return note == null || note.isBlank() ? null
                : new StaffDtos.Decision(null, null, note.length() > 500 ? note.substring(0, 500) : note);
    }

    // ─── helpers ────────────────────────────────────────────────────────────

    private static UUID userId(AuthenticatedUser user) {
        // A missing principal gives the service a null id.
        return user == null ? null : user.userId();
    }

    private static String fullName(AuthenticatedUser user) {
        if (user == null) {
            return null;
        }
        // Falls back to the username when the full name is null or blank, the same rule as
        // StaffController.who.
        return user.fullName() != null && !user.fullName().isBlank() ? user.fullName() : user.username();
    }

    private static YearMonth parseMonth(String month) {
        try {
            return YearMonth.parse(month);
        } catch (DateTimeParseException | NullPointerException e) {
            // Accepts only yyyy-MM such as 2026-11; null or malformed text becomes an
            // IllegalArgumentException with a message showing the expected form.
            throw new IllegalArgumentException("Месецът е във вида 2026-11.");
        }
    }
}
