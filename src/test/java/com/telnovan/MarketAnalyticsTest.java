/*
 * Tests MarketAnalytics on sale records stamped at fixed offsets before a single "now" taken when
 * the test object is built. The sale helper adds a record with a fresh id, Bob as buyer and the
 * given seller, so each test decides which time windows a sale falls in. The tests cover price
 * trends per period, the daily report and its screen, and suggested and average prices with
 * similar sales.
 */
package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.analytics.MarketAnalytics;
import com.telnovan.analytics.MarketAnalytics.MarketTrend;
import com.telnovan.models.SaleRecord;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MarketAnalytics over sales recorded at given times. */
class MarketAnalyticsTest {
    private static final long HOUR = 3600000L;

    @TempDir
    File dir;

    private TestServer ts;
    /**
     * Fixed once per test instance, so every offset is measured from the same instant; JUnit
     * builds a new instance for each test.
     */
    private final long now = System.currentTimeMillis();

    private void sale(Material material, double price, String seller, long ago) {
        ts.storage().addSaleRecord(new SaleRecord(ts.storage().generateId(), "a", material, new ItemStack(material), price,
            TestServer.uuid(seller), seller, TestServer.uuid("Bob"), "Bob", now - ago));
    }

    @Test
    void trendsCompareTwoBackToBackWindows() throws Exception {
        ts = new TestServer(dir, false);
        // Diamond at 150 half an hour ago against 100 in the hour before is a 50 percent rise.
        // Stone at 100 two hours ago against 200 a day earlier is a 50 percent fall over 24 hours.
        // Emerald at 120 three days ago against 100 eight days ago is 20 percent over the week.
        sale(Material.DIAMOND, 150, "Alice", HOUR / 2);
        sale(Material.DIAMOND, 100, "Alice", HOUR * 3 / 2);
        sale(Material.STONE, 100, "Alice", 2 * HOUR);
        sale(Material.STONE, 200, "Alice", 25 * HOUR);
        sale(Material.EMERALD, 120, "Alice", 72 * HOUR);
        sale(Material.EMERALD, 100, "Alice", 8 * 24 * HOUR);
        MarketAnalytics analytics = ts.plugin.getMarketAnalytics();

        List<MarketTrend> hour = analytics.getTrendsLastHour();
        List<MarketTrend> day = analytics.getTrendsLast24h();
        List<MarketTrend> week = analytics.getTrendsLast7d();

        // Only materials with sales in both windows get a trend, hence one per period; the percent
        // is a size, and isRising gives the direction.
        assertEquals(1, hour.size());
        assertTrue(hour.get(0).getMaterial() == Material.DIAMOND && hour.get(0).isRising());
        assertEquals(50.0, hour.get(0).getChangePercent(), 1e-9);
        assertEquals(1, day.size());
        assertTrue(day.get(0).getMaterial() == Material.STONE && !day.get(0).isRising());
        assertEquals(50.0, day.get(0).getChangePercent(), 1e-9);
        assertEquals(Material.EMERALD, week.get(0).getMaterial());
        assertEquals(20.0, week.get(0).getChangePercent(), 1e-9);
        assertEquals(1, week.size());
    }

    @Test
    void dailyReportCoversTheLast24Hours() throws Exception {
        ts = new TestServer(dir, false);
        MarketAnalytics.MarketReport empty = ts.plugin.getMarketAnalytics().generateDailyReport();
        // With no sales the report names None and counts zero.
        assertEquals("None", empty.getMostSoldItem());
        assertEquals(0, empty.getTotalSales());

        sale(Material.DIAMOND, 100, "Alice", HOUR);
        sale(Material.DIAMOND, 100, "Alice", 2 * HOUR);
        sale(Material.STONE, 500, "Carol", 3 * HOUR);
        // The emerald sale, 48 hours old, falls outside the report, so the totals are 100 + 100 +
        // 500 = 700 over 3 sales.
        sale(Material.EMERALD, 10000, "Dave", 48 * HOUR);
        MarketAnalytics.MarketReport report = ts.plugin.getMarketAnalytics().generateDailyReport();

        assertEquals("DIAMOND", report.getMostSoldItem());
        assertEquals(2, report.getMostSoldCount());
        // Diamond sold most, yet stone is named for demand; sellers are ordered Carol, with 500,
        // before Alice, with 200.
        assertEquals("STONE", report.getHighestDemandItem());
        assertEquals("STONE", report.getMostExpensiveSaleItem());
        assertEquals(500.0, report.getMostExpensiveSalePrice());
        assertEquals(3, report.getTotalSales());
        assertEquals(700.0, report.getTotalVolume());
        assertEquals(List.of("Carol", "Alice"), report.getTopSellers());

        // Slot 51 of the main menu opens the report screen, and its slot 13 shows the same totals.
        ts.run("join Bob", "Bob /ah", "click Bob 51");
        assertEquals("Total Sales Today | 3 transactions / Volume: 700", ts.text("Bob", 13));
    }

    @Test
    void averageSuggestedPriceAndSimilarSales() throws Exception {
        ts = new TestServer(dir, false);
        MarketAnalytics analytics = ts.plugin.getMarketAnalytics();
        // With no sales the suggested price is -1 while the average is 0.
        assertEquals(-1.0, analytics.getSuggestedPrice(Material.DIAMOND));
        assertEquals(0.0, analytics.getAveragePriceForMaterial(Material.DIAMOND));

        ts.list("Alice", Material.DIAMOND, 100);
        ts.list("Alice", Material.DIAMOND, 300);
        // Bob buys both diamonds through the menu, at 100 and 300, for an average of 200; the
        // stone sale leaves diamond prices unchanged.
        ts.run("join Bob", "Bob /ah", "click Bob 0", "click Bob 15", "Bob /ah", "click Bob 0", "click Bob 15");
        sale(Material.STONE, 5, "Alice", 0);

        assertEquals(200.0, analytics.getSuggestedPrice(Material.DIAMOND));
        assertEquals(200.0, analytics.getAveragePriceForMaterial(Material.DIAMOND));
        // The limit caps the number of similar sales, and they come newest first.
        assertEquals(1, analytics.getSimilarSales(Material.DIAMOND, 1).size());
        List<SaleRecord> similar = analytics.getSimilarSales(Material.DIAMOND, 5);
        assertEquals(2, similar.size());
        assertTrue(similar.get(0).getSaleTime() >= similar.get(1).getSaleTime());
    }
}
