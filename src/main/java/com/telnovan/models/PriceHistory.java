/*
 * Keeps an in-memory log of sale prices for one Material and works out statistics from it:
 * average, lowest, highest, last price, counts over time windows, and a trend percentage. Each
 * sale is appended to two parallel lists, one of prices and one of timestamps, and every query
 * reads those lists. The class has no serialize method.
 */
package com.telnovan.models;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class PriceHistory {
    private final Material material;
    /**
     * Parallel lists: index i in prices and index i in timestamps describe the same sale. addSale
     * is the only method that writes to them, and it appends to both.
     */
    private final List<Double> prices;
    private final List<Long> timestamps;
    
    public PriceHistory(Material material) {
        this.material = material;
        this.prices = new ArrayList<>();
        this.timestamps = new ArrayList<>();
    }
    
    public void addSale(double price) {
        prices.add(price);
        timestamps.add(System.currentTimeMillis());
    }
    
    /**
     * Returns 0 when no sales are recorded. The same holds for lowest and highest price.
     */
    public double getAveragePrice() {
        return prices.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }
    
    public double getLowestPrice() {
        return prices.stream().mapToDouble(Double::doubleValue).min().orElse(0);
    }
    
    public double getHighestPrice() {
        return prices.stream().mapToDouble(Double::doubleValue).max().orElse(0);
    }
    
    public double getLastSoldPrice() {
        if (prices.isEmpty()) return 0;
        return prices.get(prices.size() - 1);
    }
    
    public int getNumberSold() {
        return prices.size();
    }
    
    public int getNumberSoldLast24h() {
        long cutoff = System.currentTimeMillis() - 86400000L; // 24 hours
        // Only sales strictly newer than the cutoff are counted, so a sale exactly 24 hours old is
        // left out.
        return (int) timestamps.stream().filter(t -> t > cutoff).count();
    }
    
    public int getNumberSoldLastHour() {
        long cutoff = System.currentTimeMillis() - 3600000L; // 1 hour
        return (int) timestamps.stream().filter(t -> t > cutoff).count();
    }
    
    public int getNumberSoldLast7d() {
        long cutoff = System.currentTimeMillis() - 604800000L; // 7 days
        return (int) timestamps.stream().filter(t -> t > cutoff).count();
    }
    
    /**
     * Returns the percent difference between the average of the last 10 sales and the average of
     * all sales. Example: ten sales at 10 followed by ten at 20 gives recent 20 and overall 15, so
     * the trend is about 33.3. With 10 or fewer sales, both averages cover the same sales, so the
     * trend is 0.
     */
    public double getPriceTrend() {
        if (prices.size() < 2) return 0;
        
        // Compare recent average (last 10 sales) to overall average
        int recentCount = Math.min(prices.size(), 10);
        double recentAvg = prices.subList(prices.size() - recentCount, prices.size())
            .stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double overallAvg = getAveragePrice();
        
        if (overallAvg == 0) return 0;
        return ((recentAvg - overallAvg) / overallAvg) * 100;
    }
    
    public long getLastSaleTime() {
        if (timestamps.isEmpty()) return 0;
        return timestamps.get(timestamps.size() - 1);
    }
    
    public Material getMaterial() {
        return material;
    }
    
    public List<Double> getPrices() {
        return new ArrayList<>(prices);
    }
}
