/*
 * Holds a message to one player that may carry a money amount. Its claimed flag marks whether that
 * amount has been taken. Every field except claimed is final. A new message stamps the current
 * time, and the second constructor restores a stored timestamp and flag. serialize and deserialize
 * convert the message to and from a plain map, with the recipient UUID stored as a string.
 */
package com.telnovan.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MailMessage {
    private final String id;
    private final UUID recipientUuid;
    private final String subject;
    private final String message;
    private final double amount;
    private final long timestamp;
    private boolean claimed;
    
    public MailMessage(String id, UUID recipientUuid, String subject, String message, double amount) {
        this.id = id;
        this.recipientUuid = recipientUuid;
        this.subject = subject;
        this.message = message;
        this.amount = amount;
        this.timestamp = System.currentTimeMillis();
        this.claimed = false;
    }
    
    /**
     * Constructor for reloading a saved message; the timestamp is kept instead of being reset to
     * now.
     */
    public MailMessage(String id, UUID recipientUuid, String subject, String message, double amount, long timestamp, boolean claimed) {
        this.id = id;
        this.recipientUuid = recipientUuid;
        this.subject = subject;
        this.message = message;
        this.amount = amount;
        this.timestamp = timestamp;
        this.claimed = claimed;
    }
    
    public String getId() {
        return id;
    }
    
    public UUID getRecipientUuid() {
        return recipientUuid;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public String getMessage() {
        return message;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean isClaimed() {
        return claimed;
    }
    
    /**
     * This is the only state that can change after construction.
     */
    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }
    
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("recipientUuid", recipientUuid.toString());
        map.put("subject", subject);
        map.put("message", message);
        map.put("amount", amount);
        map.put("timestamp", timestamp);
        map.put("claimed", claimed);
        return map;
    }
    
    /**
     * Needs every key that serialize writes. A missing recipientUuid makes UUID.fromString fail,
     * and the casts need the boxed types serialize produced.
     */
    public static MailMessage deserialize(Map<String, Object> map) {
        return new MailMessage(
            (String) map.get("id"),
            UUID.fromString((String) map.get("recipientUuid")),
            (String) map.get("subject"),
            (String) map.get("message"),
            (double) map.get("amount"),
            (long) map.get("timestamp"),
            (boolean) map.get("claimed")
        );
    }
}
