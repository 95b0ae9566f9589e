package org.belrario.proxy.globals.history;

import org.belrario.proxy.rule.AbstractRule;
import org.jetbrains.annotations.NotNull;

/**
 * HistoryCache hands out a builder that ignores both calls while history is disabled.
 */
public interface HistoryEntryBuilder {
    
    // This happens repeatedly for the same site. A builder needs to compile all of them
    // into a single entry so that the entry is added as a single set or removed as a single set.
    
    public void addAction(@NotNull AbstractRule r, @NotNull String actions);
    
    // When committing, add the resulting HistoryEntry to its cache
    
    public void commit();
}
