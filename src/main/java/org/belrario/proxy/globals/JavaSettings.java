/*
 * Loads JavaSettings.xml, or starts an empty java-settings document when the file is absent, and
 * makes sure it holds an attachment download host prefix. The document is written back to disk
 * only when it is marked dirty. Both public methods synchronize on this object around access to
 * doc.
 */
package org.belrario.proxy.globals;

import dk.brivinor.lib.foundation.misc.RandomUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.File;

import org.belrario.proxy.util.XmlParserHelper;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Settings the proxy keeps for itself in JavaSettings.xml. Changes are saved lazily, by
 * saveNowIfDirty().
 */
public class JavaSettings {
    @NotNull private final File f;
    @NotNull private final Document doc;
    private boolean dirty;

    JavaSettings(@NotNull File f) throws Exception {
        this.f = f;
        if (f.exists()) {
            doc = XmlParserHelper.parse(f);
        } else {
            doc = XmlParserHelper.createDocument();
            doc.appendChild(doc.createElement("java-settings"));
        }
        // Made once; a lowercase fake host name, so it never matches a real host.
        if (new XmlArgs(doc).getOptString("@attachment-download-host-prefix") == null) {
            // The prefix uses the hex of a positive random long, so it never carries a minus sign.
            String prefix = "gb-attachment-" + Long.toHexString(RandomUtils.nextBigPositiveLong());
            doc.getDocumentElement().setAttribute("attachment-download-host-prefix", prefix);
            // The new prefix reaches the file only after the next saveNowIfDirty().
            dirty = true;
        }
    }

    public synchronized void saveNowIfDirty() throws Exception {
        if (!dirty)
            return;
        XmlParserHelper.saveDocument(doc, f);
        // The flag is cleared only after a successful save, so a failed write is retried on the
        // next call.
        dirty = false;
    }

    @NotNull
    public synchronized String getAttachmentDownloadHostPrefix() {
        return doc.getDocumentElement().getAttribute("attachment-download-host-prefix");
    }
}
