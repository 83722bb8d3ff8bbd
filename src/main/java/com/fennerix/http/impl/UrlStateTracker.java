package com.fennerix.http.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps fallback state per exact URL string. All map access is synchronized on the map, and each
 * public call prunes old entries first.
 */
public class UrlStateTracker {

    // Increasing backoff of hours for resume of primary request mode,
    // after fallback state
    static final int[] EXPIRY_BACKOFF_HOURS = new int[] { 1, 2, 4, 8, 12, 24 };
    
    // Time in seconds to keep expired states before pruning
    static final int PRUNE_DELAY_SECONDS = 60;
    
    private Map<String, UrlState> states = new HashMap<>();
    
    public UrlStateTracker() {
    }
    
    /**
     * Get current states for logging, making sure expired ones are pruned.
     */
    public Map<String, UrlState> getTracked() {
        synchronized (states) {
            // Make sure expired has been removed
            pruneExpired();
            // Return copy for proper thread handling
            return new HashMap<>(states);
        }
    }

    /**
     * Returns if fallback mode should be used, which is the case when
     * an unexpired fallback state is set for this URL.
     */
    public boolean useFallback(String url) {
        synchronized (states) {
            // Make sure expired has been removed
            pruneExpired();

            UrlState state = states.get(url);
            if (state == null) {
                // Every URL that is checked gets an entry, even without a failure. A primary entry
                // expires after 1 hour and is pruned 60 s later.
                state = new UrlState(false);
                states.put(url, state);
            }
            
            // Expired fallback state will be considered false
            return state.isFallback();
        }
    }
    
    /**
     * Set URL state to use fallback, if previously were in fallback state,
     * the expiry time will be extended.
     */
    public void fallback(String url) {
        synchronized (states) {
            // Make sure expired has been removed
            pruneExpired();
            
            UrlState state = states.get(url);
            // Backoff grows only if the old entry is still present. Since fallback() is reached
            // only while the URL is not in active fallback, that is within the 60 s after expiry;
            // later failures restart at 1 hour.
            if (state != null && state.wasFallback()) {
                // Extend time and keep fallback state
                state = state.extendExpiry();
            } else {
                state = new UrlState(true);
            }
            states.put(url, state);
        }
    }

    /**
     * Clear all states, effectively resetting fallback modes.
     */
    public void clear() {
        synchronized (states) {
            states.clear();
        }
    }
    
    /**
     * Remove out dated states. Expired states are kept for a short delay,
     * the main purpose is to have some time for listing status.
     */
    private void pruneExpired() {
        Iterator<UrlState> iter = states.values().iterator();
        while (iter.hasNext()) {
            UrlState state = iter.next();
            if (state.shouldPrune()) {
                iter.remove();
            }
        }
    }
    
    public static class UrlState {
        
        private final boolean fallback;
        private final int expiryBackoffIdx;
        private final long createTime;
        private final long expiryTime;

        UrlState(boolean fallback) {
            this(fallback, 0);
        }
        
        UrlState(boolean fallback, int expiryBackoffIdx) {
            this.fallback = fallback;
            this.expiryBackoffIdx = expiryBackoffIdx;
            this.createTime = System.currentTimeMillis();
            // For example, index 0 gives 1 × 3,600,000 ms = 1 hour, and index 5 gives 24 hours =
            // 86,400,000 ms.
            this.expiryTime = createTime + EXPIRY_BACKOFF_HOURS[expiryBackoffIdx] * 60 * 60 * 1000L;
        }
        
        /**
         * Check if state expired, in which case access to the primary mode is 
         * considered, while old fallback state and expiry is kept for control
         * of backoff when set.
         */
        boolean isExpired() {
            if (System.currentTimeMillis() > expiryTime) {
                return true;
            }
            return false;
        }
        
        /**
         * Check if state expiry has superseded some delay time.
         * @return Should be pruned from states, to save memory.
         */
        boolean shouldPrune() {
            // An entry is pruned 60 s after it expires.
            if (System.currentTimeMillis() > expiryTime + PRUNE_DELAY_SECONDS * 1000L) {
                return true;
            }
            return false;
        }
        
        boolean isFallback() {
            if (!isExpired()) {
                return fallback;
            }
            return false;
        }
        
        boolean wasFallback() {
            return fallback;
        }
        
        UrlState extendExpiry() {
            int backoffIdx = expiryBackoffIdx;
            // The backoff steps 1, 2, 4, 8, 12, 24 hours and stays at 24.
            if (backoffIdx < EXPIRY_BACKOFF_HOURS.length-1) {
                backoffIdx++;
            }
            return new UrlState(fallback, backoffIdx);
        }
        
        @Override
        public String toString() {
            long timeLeft = expiryTime - System.currentTimeMillis();
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            // An expired fallback entry prints as "primary (time left: 0s)".
            if (isFallback()) {
                return "fallback (time left: " + timeLeft / 1000 + "s)";
            } else {
                return "primary (time left: " + timeLeft / 1000 + "s)";
            }
        }
    }
}
