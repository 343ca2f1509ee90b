/*
 * STAND-IN launcher, not product code: starts the stand-in server (sibling services, sign-in, weather) on
 * localhost:8099 and then purchase-service against the local PostgreSQL, creating the database "purchase"
 * when it is missing. Started by the README's command (mvn spring-boot:test-run).
 */
package bg.market.stubs;

import bg.market.purchase.PurchaseServiceApplication;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.boot.SpringApplication;

public final class LocalRun {

    private LocalRun() {
    }

    public static void main(String[] args) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "");
             Statement sql = db.createStatement()) {
            if (!sql.executeQuery("select 1 from pg_database where datname = 'purchase'").next()) {
                sql.execute("create database purchase");
            }
        }
        StubServer stubs = StubServer.start(8099, Path.of("stubs/data/shop.json"), StubServer.DEFAULT_SECRET);
        System.out.println("Stand-in server on http://localhost:" + stubs.port());
        SpringApplication.run(PurchaseServiceApplication.class, args);
    }
}
