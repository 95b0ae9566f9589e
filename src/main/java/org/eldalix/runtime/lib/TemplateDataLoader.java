/*
 * Finds and caches the TemplateData for a template class, stored under its class name with dots
 * turned into slashes plus .tmpldata. TemplateBase.getData goes through the replaceable static
 * loader, which defaults to classpath resources; UsingFilesystem instead reads from a base
 * directory and rereads changed files. Both implementations synchronize load, so concurrent emits
 * share one cache.
 */
package org.eldalix.runtime.lib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class TemplateDataLoader {
  public static TemplateDataLoader loader = new UsingClassResource();
  public abstract TemplateData load(Class<? extends TemplateBase> cls) throws Exception;
  /**
   * For org.example.Page this returns org/example/Page.tmpldata; a nested class keeps the $ from
   * getName, as in Outer$Inner.tmpldata.
   */
  public static String getRelativePath(Class<? extends TemplateBase> cls) {
    // fully qualified class name separated by slashes, followed by '.tmpldata'
    final String className = cls.getName();
    return className.replace('.', '/') + ".tmpldata";
  }
  public static class UsingClassResource extends TemplateDataLoader {
    protected final Map<Class<?>, TemplateData> cache = new HashMap<>();
    @Override
    public synchronized TemplateData load(Class<? extends TemplateBase> cls) throws Exception {
      // Entries are never removed or refreshed, so a class's data stays fixed for the life of this
      // loader.
      TemplateData td = cache.get(cls);
      if (td != null) return td;
      final String path = "/" + getRelativePath(cls); // Leading slash makes it absolute. Required.
      // Resolved through this loader class's class loader rather than cls's, so the data must be
      // visible from the runtime library's class loader.
      InputStream is = getClass().getResourceAsStream(path);
      if (is == null) {
        throw new TemplateException("TemplateData not found for " + path);
      } else {
        if (! (is instanceof BufferedInputStream)) is = new BufferedInputStream(is, 4096);
        try {
          td = new TemplateData(new DataInputStream(is));
        } finally {
          is.close();
        }
      }
      cache.put(cls, td);
      return td; 
    } 
  }
  
  public static class UsingFilesystem extends TemplateDataLoader {  
    public final File baseDirF;
    public UsingFilesystem(File baseDirF) { 
      this.baseDirF = baseDirF;
    }
    protected static class MetaData {
      final TemplateData data;
      final long moddate;
      final File f;
      MetaData(TemplateData data, long moddate, File f) {
        this.data = data;
        this.moddate = moddate;
        this.f = f;
      }
    }
    protected final Map<Class<?>, MetaData> cache = new HashMap<>();
    @Override
    public synchronized TemplateData load(Class<? extends TemplateBase> cls) throws Exception {
      MetaData meta = cache.get(cls);
      // A cached entry is reused only while the file's modification time is unchanged; touching or
      // rewriting the file makes the next load read it again.
      if ((meta != null) && (meta.moddate == meta.f.lastModified()))
         return meta.data; 
      TemplateData td;
      final File f = new File(baseDirF, getRelativePath(cls));
      if (! f.exists()) {
        throw new TemplateException("TemplateData file not found for " + cls.getName());
      } else {
        // The time is taken before reading, so a write during the read leaves a newer time on disk
        // and forces another reload later.
        long moddate = f.lastModified();
        try (FileInputStream fis = new FileInputStream(f)) {
          td = new TemplateData(new BufferedInputStream(fis, 8196));
        }
        meta = new MetaData(td, moddate, f);
      }
      cache.put(cls, meta);
      return td;
    }    
  }
}
