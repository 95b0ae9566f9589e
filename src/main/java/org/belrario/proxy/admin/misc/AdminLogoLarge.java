/*
 * Admin endpoint that serves tangerine.png from the preferences-panel resources folder. If that
 * file is missing, it falls back to a relative development path. The file's bytes are sent as
 * image/png with no-cache headers.
 */
package org.belrario.proxy.admin.misc;

import dk.brivinor.lib.foundation.io.FileContentsUtils;

import java.io.File;

import org.belrario.proxy.admin.AbstractAdminHandler;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

public class AdminLogoLarge extends AbstractAdminHandler {

    public AdminLogoLarge(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void main() throws Exception {
        File f = new File(GlimmerGlobals.prefsPanelResourcesF, "tangerine.png");
        // The fallback path is resolved against the process's working directory. If neither file
        // exists, the exception names only the primary path.
        if (!f.exists()) {
            // XXX: Hard coded for development environment
            File devF = new File("../PrefsPane/Resources/tangerine.png");
            if (!devF.exists()) {
                throw new Exception("Missing " + f.getPath());
            } else {
                f = devF;
            }
        }
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.contentType = "image/png";
        hb.addNoCacheHeaders();
        // The whole file is read into memory before the reply is sent.
        ResultData rd = new ResultData(hb.toHeaders(), FileContentsUtils.readFile(f));
        req.sendResultData(rd);
    }

}
