package bg.market.purchase.repository;

import bg.market.purchase.domain.Expense;
import bg.market.purchase.domain.ExpenseCategory;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The month is matched by equality on a LocalDate, so callers must pass the same day value the
 * rows are stored with.
 */
public interface ExpenseRepository extends JpaRepository<Expense, UUID> {

    /** Разходите за месеца. */
    List<Expense> findByMonthOrderBySpentOnAscCreatedAtAsc(LocalDate month);

    /** Разходите за месеца на даден служител в дадена категория. */
    List<Expense> findByMonthAndEmployeeIdAndCategory(LocalDate month, UUID employeeId, ExpenseCategory category);
}
