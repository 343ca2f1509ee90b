/*
 * Plain Spring Data JPA repository for OrderPlanningSettings keyed by UUID, with only the
 * inherited CRUD methods.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.OrderPlanningSettings;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrderPlanningSettingsRepository extends JpaRepository<OrderPlanningSettings, UUID> {}
