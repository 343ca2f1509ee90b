package bg.market.purchase.config;

import bg.market.purchase.security.JwtAuthenticationFilter;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Security configuration for Shop Purchase Service.
 *
 * <p>Stateless JWT model: the JWT filter authenticates each request; this
 * service has no user database of its own.</p>
 *
 * <p>ADMIN and WAREHOUSE may read invoices, orders, returns and the related
 * lookups and use the WMS endpoints; everything else requires an
 * authenticated user, with finer checks at method level.</p>
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    private final JwtAuthenticationFilter jwtAuthenticationFilter;

    public SecurityConfig(JwtAuthenticationFilter jwtAuthenticationFilter) {
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        // ASYNC re-dispatches (streamed responses) are not
                        // re-authorized; the initial dispatch already was.
                        .dispatcherTypeMatchers(DispatcherType.ASYNC).permitAll()
                        .requestMatchers("/actuator/**").permitAll()
                        .requestMatchers(HttpMethod.GET,
                                "/api/ai/mobile", "/api/ai/mobile/").permitAll()
                        .requestMatchers("/api/replication/inbox/**").hasRole("ADMIN")
                        .requestMatchers("/api/replication/**").permitAll()
                        .requestMatchers(HttpMethod.GET,
                                "/api/purchase-invoices",
                                "/api/purchase-invoices/**",
                                "/api/purchase-orders",
                                "/api/purchase-orders/**",
                                "/api/supplier-returns",
                                "/api/supplier-returns/**",
                                "/api/traceability/articles/**",
                                "/api/order-planning/demand-history",
                                "/api/order-planning/demand-history/**",
                                "/api/employees/*/salary-status")
                                .hasAnyRole("ADMIN", "WAREHOUSE")
                        // WMS pipeline - ADMIN and WAREHOUSE only.
                        .requestMatchers(
                                "/api/purchase-invoices/*/wms",
                                "/api/purchase-invoices/*/wms-import",
                                "/api/purchase-invoices/*/lines/*/wms",
                                "/api/purchase-invoices/wms/**")
                                .hasAnyRole("ADMIN", "WAREHOUSE")
                        .anyRequest().authenticated())
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }
}
