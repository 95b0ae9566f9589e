/*
 * Keeps a bounded, insertion-ordered record of which rules acted on which URLs, gated by an
 * enabled flag read from panel settings. Callers get a builder per request from makeBuilder; the
 * builder's commit hands one HistoryEntry to addEntry. Changes to the map, and snapshots of it,
 * are made while holding the cache lock.
 */
package org.belrario.proxy.globals.history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.rule.AbstractRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryCache {
    
    @NotNull
    public final GlimmerGlobals globals;
    
    /**
     * volatile lets makeBuilder and the fast-path check in addEntry read it without taking the
     * lock.
     */
    private volatile boolean enabled;
    
    public HistoryCache(@NotNull GlimmerGlobals globals) {
        
        super();
        
        this.cache = new LruCache();
        this.globals = globals;
    }
    
    public void loadSettings() throws Exception {
        
        synchronized (cache) {
            
            // Held across the compare, the switch and the clear, so concurrent reloads log and
            // apply each transition once.
            boolean wantsEnabled = globals.panelSettingsXA.getOptBoolean("history/@enabled");
            
            if (enabled == wantsEnabled) return;
            globals.ln("HistoryCache.enabled: " + enabled + " -> " + wantsEnabled);
            enabled = wantsEnabled;
            
            // Clear on disable
            
            if (!enabled) {
                
                cache.clear();
            }
        }
    }
    
    public HistoryEntryBuilder makeBuilder(@NotNull String url, @Nullable String referer) {
        
        // While disabled, a shared no-op builder is returned, so callers record actions without
        // any allocation or storage.
        if (enabled) return(new HistoryEntryBuilderImpl(this, url, referer));
        return(dummyBuilder);
    }
    
    public void addEntry(HistoryEntry entry) {
        
        // Unlocked early exit; the check is repeated under the lock below.
        if (!enabled) return;
        
        if (globals.debugVerbose) {
            
            globals.ln("HistoryCache.adds: " + entry.actions + "; " + entry.url);
        }
        
        synchronized (cache) {
            
            // Checked again under the lock, so an entry can't land after a disable cleared the map.
            if (!enabled) return;
            
            // The entry is both key and value, so the map works as an ordered set.
            cache.put(entry, entry);
        }
    }
    
    @NotNull
    public List<HistoryEntry> getEntries() {
        
        final List<HistoryEntry> list;
        
        synchronized (cache) {
            
            // Copied under the lock because LinkedHashMap is not thread-safe; the copy lists
            // entries oldest first.
            list = new ArrayList<>(cache.values());
        }
        return(list);
    }
    
    private static final HistoryEntryBuilder dummyBuilder = new HistoryEntryBuilder() {
        
        @Override
        public void addAction(@NotNull AbstractRule rule, @NotNull String action) {
            // Nothing
        }
        
        @Override
        public void commit() {
            // Nothing
        }
    };
    
    private final LruCache cache; // Recent history entries, oldest evicted first
    
    private static class LruCache extends LinkedHashMap<HistoryEntry, HistoryEntry> {
        
        private LruCache() {
            
            super(cacheSize);
        }
        
        @Override
        protected boolean removeEldestEntry(Map.Entry<HistoryEntry, HistoryEntry> eldest) {
            
            // The eldest entry is dropped once a put brings the size to 150, so at most 149
            // entries remain after each put.
            return(size() >= cacheSize);
        }
    };
    
    private static final int cacheSize = 150;
}
