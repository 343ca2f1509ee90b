/*
 * Spring Data repository for weather settings keyed by UUID, with only inherited operations.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.WeatherSettings;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WeatherSettingsRepository extends JpaRepository<WeatherSettings, UUID> {}
