/*
 * Derives market statistics on demand from the sale records and price histories held in
 * DataStorage; nothing is cached, so every call rescans the records. Trend calculations compare
 * each material's average sale price across two equal back-to-back time windows and return the ten
 * largest moves. The daily report aggregates sale counts, revenue per material and per seller, and
 * the priciest sale over the last 24 hours into a MarketReport. The price-suggestion and
 * similar-sales helpers read the per-material history or filter records by material.
 */
package com.telnovan.analytics;

import com.telnovan.models.PriceHistory;
import com.telnovan.models.SaleRecord;
import com.telnovan.storage.DataStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Tracks market analytics: price trends, most sold items, demand, etc.
 */
public class MarketAnalytics {

    /**
     * Only read here; every result is recomputed from it on each call.
     */
    private final DataStorage storage;

    public MarketAnalytics(DataStorage storage) {
        this.storage = storage;
    }

    // ─── Price Trends ──────────────────────────────────────────────────────

    public static class MarketTrend {
        private final Material material;
        private final double changePercent;
        private final boolean rising;

        /**
         * rising takes the sign of the raw change, counting exactly 0% as rising, while
         * getChangePercent returns the magnitude, so callers need both to recover the direction;
         * e.g. -15.0 gives getChangePercent 15.0 and isRising false.
         */
        public MarketTrend(Material material, double changePercent) {
            this.material = material;
            this.changePercent = changePercent;
            this.rising = changePercent >= 0;
        }

        public Material getMaterial() { return material; }
        public double getChangePercent() { return Math.abs(changePercent); }
        public boolean isRising() { return rising; }
    }

    /**
     * Get price trends for the last hour.
     */
    public List<MarketTrend> getTrendsLastHour() {
        // Windows are in milliseconds: 3600000 is one hour, 86400000 one day and 604800000 seven
        // days.
        return calculateTrends(3600000L);
    }

    /**
     * Get price trends for the last 24 hours.
     */
    public List<MarketTrend> getTrendsLast24h() {
        return calculateTrends(86400000L);
    }

    /**
     * Get price trends for the last 7 days.
     */
    public List<MarketTrend> getTrendsLast7d() {
        return calculateTrends(604800000L);
    }

    private List<MarketTrend> calculateTrends(long period) {
        // Two adjacent windows of equal length: current is everything after cutoff, previous is
        // after previousCutoff up to and including cutoff, so a sale exactly at cutoff counts as
        // previous and anything older is ignored.
        long cutoff = System.currentTimeMillis() - period;
        long previousCutoff = cutoff - period;

        // Current period prices
        Map<Material, Double> currentPrices = new HashMap<>();
        Map<Material, Integer> currentCounts = new HashMap<>();

        // Previous period prices
        Map<Material, Double> previousPrices = new HashMap<>();
        Map<Material, Integer> previousCounts = new HashMap<>();

        // Prices and counts are summed per material so averages can be taken after the scan.
        for (SaleRecord r : storage.getSaleRecords()) {
            if (r.getSaleTime() > cutoff) {
                currentPrices.merge(r.getMaterial(), r.getPrice(), Double::sum);
                currentCounts.merge(r.getMaterial(), 1, Integer::sum);
            } else if (r.getSaleTime() > previousCutoff) {
                previousPrices.merge(r.getMaterial(), r.getPrice(), Double::sum);
                previousCounts.merge(r.getMaterial(), 1, Integer::sum);
            }
        }

        List<MarketTrend> trends = new ArrayList<>();
        // Only materials sold in both windows yield a trend; one that appears only in the current
        // window has no baseline and is dropped.
        for (Material mat : currentPrices.keySet()) {
            double currentAvg = currentPrices.get(mat) / currentCounts.get(mat);
            Double prevTotal = previousPrices.get(mat);
            Integer prevCount = previousCounts.get(mat);
            if (prevTotal != null && prevCount != null && prevCount > 0) {
                double previousAvg = prevTotal / prevCount;
                // Percentage change of the average price, e.g. previous average 100 and current
                // 120 gives +20.0, current 80 gives -20.0.
                double change = ((currentAvg - previousAvg) / previousAvg) * 100;
                trends.add(new MarketTrend(mat, change));
            }
        }

        // Sorts by absolute change, largest first, because getChangePercent drops the sign, so big
        // drops and big rises compete for the same top ten.
        trends.sort((a, b) -> Double.compare(b.getChangePercent(), a.getChangePercent()));
        // Keeps at most ten entries; the result is a subList view of the local list.
        return trends.subList(0, Math.min(10, trends.size()));
    }

    // ─── Market Reports ────────────────────────────────────────────────────

    public static class MarketReport {
        /**
         * Value holder filled once by generateDailyReport; topSellers holds seller names only,
         * ordered by revenue.
         */
        private final String mostSoldItem;
        private final int mostSoldCount;
        private final String highestDemandItem;
        private final String mostExpensiveSaleItem;
        private final double mostExpensiveSalePrice;
        private final int totalSales;
        private final double totalVolume;
        private final List<String> topSellers;

        public MarketReport(String mostSoldItem, int mostSoldCount,
                           String highestDemandItem,
                           String mostExpensiveSaleItem, double mostExpensiveSalePrice,
                           int totalSales, double totalVolume,
                           List<String> topSellers) {
            this.mostSoldItem = mostSoldItem;
            this.mostSoldCount = mostSoldCount;
            this.highestDemandItem = highestDemandItem;
            this.mostExpensiveSaleItem = mostExpensiveSaleItem;
            this.mostExpensiveSalePrice = mostExpensiveSalePrice;
            this.totalSales = totalSales;
            this.totalVolume = totalVolume;
            this.topSellers = topSellers;
        }

        public String getMostSoldItem() { return mostSoldItem; }
        public int getMostSoldCount() { return mostSoldCount; }
        public String getHighestDemandItem() { return highestDemandItem; }
        public String getMostExpensiveSaleItem() { return mostExpensiveSaleItem; }
        public double getMostExpensiveSalePrice() { return mostExpensiveSalePrice; }
        public int getTotalSales() { return totalSales; }
        public double getTotalVolume() { return totalVolume; }
        public List<String> getTopSellers() { return topSellers; }
    }

    /**
     * Generate a market report over the last 24 hours.
     */
    public MarketReport generateDailyReport() {
        // The window is the 24 hours before now; a sale exactly on the boundary is kept, since
        // only strictly earlier times are skipped.
        long today = System.currentTimeMillis() - 86400000L;
        Map<String, Integer> itemSalesCount = new HashMap<>();
        Map<String, Double> itemSalesTotal = new HashMap<>();
        Map<String, Double> sellerRevenue = new HashMap<>();
        // Stays empty with price 0 when no sale in the window has a positive price, because the
        // comparison below is strict; on equal prices the first record seen keeps the title.
        String mostExpensiveItem = "";
        double mostExpensivePrice = 0;
        int totalSales = 0;
        double totalVolume = 0;

        for (SaleRecord r : storage.getSaleRecords()) {
            if (r.getSaleTime() < today) continue;
            String itemName = r.getMaterial().name();
            itemSalesCount.merge(itemName, 1, Integer::sum);
            itemSalesTotal.merge(itemName, r.getPrice(), Double::sum);
            // Revenue is grouped by the seller name string, so records with the same name add
            // together.
            sellerRevenue.merge(r.getSellerName(), r.getPrice(), Double::sum);
            totalSales++;
            totalVolume += r.getPrice();
            if (r.getPrice() > mostExpensivePrice) {
                mostExpensivePrice = r.getPrice();
                mostExpensiveItem = itemName;
            }
        }

        // Most sold is by number of sales; ties fall to HashMap iteration order, which is not
        // defined. With no sales it is "None" and the count lookup yields 0.
        String mostSold = itemSalesCount.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse("None");
        int mostSoldCount = itemSalesCount.getOrDefault(mostSold, 0);

        // Highest demand means the largest total money spent on a material, not the most sales;
        // e.g. 2 sales at 500 beat 10 sales at 5.
        String highestDemand = itemSalesTotal.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse("None");

        // Top ten sellers by 24-hour revenue, highest first; toList returns an unmodifiable list.
        List<String> topSellers = sellerRevenue.entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .limit(10)
                .map(Map.Entry::getKey)
                .toList();

        return new MarketReport(mostSold, mostSoldCount, highestDemand,
            mostExpensiveItem, mostExpensivePrice, totalSales, totalVolume, topSellers);
    }

    /**
     * Get average price for a material from historical data.
     */
    public double getAveragePriceForMaterial(Material material) {
        // Returns whatever average the history reports, even for a material never sold;
        // getSuggestedPrice separates that case.
        PriceHistory ph = storage.getPriceHistoryForMaterial(material);
        return ph.getAveragePrice();
    }

    /**
     * Get suggested starting price for a material based on history, or -1 if none sold yet.
     */
    public double getSuggestedPrice(Material material) {
        PriceHistory ph = storage.getPriceHistoryForMaterial(material);
        // -1 signals that no sales are recorded, so callers can tell missing data apart from a
        // real average.
        if (ph.getNumberSold() == 0) return -1;
        return ph.getAveragePrice();
    }

    /**
     * Get the most recent sales of the same material.
     */
    public List<SaleRecord> getSimilarSales(Material material, int count) {
        List<SaleRecord> similar = new ArrayList<>();
        for (SaleRecord r : storage.getSaleRecords()) {
            // Material is an enum, so == compares constants by identity.
            if (r.getMaterial() == material) {
                similar.add(r);
            }
        }
        // Newest first, then truncated to count entries; a negative count makes subList throw.
        similar.sort((a, b) -> Long.compare(b.getSaleTime(), a.getSaleTime()));
        return similar.subList(0, Math.min(count, similar.size()));
    }
}
