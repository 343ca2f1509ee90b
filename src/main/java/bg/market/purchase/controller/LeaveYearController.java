/*
 * Exposes three endpoints under /api/staff/leave-years that forward a calendar year, and for
 * transfers an employee id, to LeaveYearService. Each endpoint demands the ADMIN role, and both
 * writes tag the change with an actor name built by who from the authenticated principal.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.StaffDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.staff.LeaveYearService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP surface of годишен отпуск. Every read/write is {@code ADMIN}-only.
 */
@RestController
@RequestMapping("/api/staff/leave-years")
public class LeaveYearController {

    private final LeaveYearService years;

    public LeaveYearController(LeaveYearService years) { this.years = years; }

    /** The leave years of a calendar year. */
    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public List<StaffDtos.LeaveYearResponse> year(@RequestParam("year") int year) {
        // The year parameter is required and typed int, so a missing or non-numeric value makes
        // Spring reject the request before this method runs.
        return years.year(year);
    }

    /** Transfer an employee's leave of the given year. */
    @PostMapping("/transfer")
    @PreAuthorize("hasRole('ADMIN')")
    public List<StaffDtos.LeaveYearResponse> transfer(@Valid @RequestBody StaffDtos.TransferRequest request,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // Transfer and cancel both take a TransferRequest, so the same year and employee pair
        // names the leave year that is moved or restored.
        return years.transfer(request.year(), request.employeeId(), who(user));
    }

    /** Walk back a transfer. */
    @PostMapping("/transfer/cancel")
    @PreAuthorize("hasRole('ADMIN')")
    public StaffDtos.LeaveYearResponse cancel(@Valid @RequestBody StaffDtos.TransferRequest request,
                                  @AuthenticationPrincipal AuthenticatedUser user) {
        return years.cancel(request.year(), request.employeeId(), who(user));
    }

    /** The acting user's full name, falling back to the username when it is blank. */
    private static String who(AuthenticatedUser user) {
        // @AuthenticationPrincipal resolves to null when the principal is not an
        // AuthenticatedUser, and this guard then hands the service a null actor.
        if (user == null) {
            return null;
        }
        // The null check must come first, because isBlank on a null name would throw; a name of
        // only spaces counts as blank and yields the username.
        return user.fullName() != null && !user.fullName().isBlank() ? user.fullName() : user.username();
    }
}
