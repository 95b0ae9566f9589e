/*
 * Drives the report template by index. executeCallback takes a callback number and either returns
 * a value through the inherited stringValue or boolValue fields or prints through the report.
 * Indices 7 and 8 walk iterErrorBox, and 5 and 6 open and close an EmitErrorBox for the current
 * item. Indices 0 to 4 read from that box, so case 5 must run before them for each item.
 */
package org.belrario.proxy.proxyRequest.transform;

import java.util.Iterator;

import org.eldalix.runtime.lib.TemplateBase;

public class TransformErrorReportTp extends TemplateBase {

    final TransformErrorReport scopeRoot;

    /**
     * The current error box, null outside an item; cases 0 to 4 rely on case 5 having set it.
     */
    TransformErrorReport.EmitErrorBox scopeErrorBox;
    Iterator<TransformErrorInfo> errorIter;
    TransformErrorInfo errorItem;

    public TransformErrorReportTp(TransformErrorReport scopeRoot) {
        super("0148a8b4f7f678a4c38f4355529f211d");
        this.scopeRoot = scopeRoot;
    }

    @Override
    protected void executeCallback(int idx) throws Exception {
        switch (idx) {
            case 0 : {
                stringValue = scopeErrorBox.getErrorMessage();
                break;
            }
            case 1 : {
                boolValue = scopeErrorBox.hasErrorLocation();
                break;
            }
            case 2 : {
                scopeErrorBox.printErrorLocation();
                break;
            }
            case 3 : {
                scopeErrorBox.printErrorSource();
                break;
            }
            case 4 : {
                scopeErrorBox.printRuleDescription();
                break;
            }
            case 5 : {
                scopeErrorBox = scopeRoot.new EmitErrorBox(errorItem);
                break;
            }
            case 6 : {
                scopeErrorBox = null;
                break;
            }
            case 7 : {
                Iterable<TransformErrorInfo> iterable = scopeRoot.iterErrorBox();
                // A null list or iterator is reported by name here, rather than failing later in
                // case 8.
                if (iterable == null) {
                    throw new NullPointerException(
                        "TransformErrorReport.iterErrorBox returned null");
                }
                errorIter = iterable.iterator();
                if (errorIter == null) {
                    throw new NullPointerException(
                        "TransformErrorReport.iterErrorBox.iterator() returned null");
                }
                break;
            }
            case 8 : {
                boolValue = errorIter.hasNext();
                // On exhaustion both the item and the iterator are cleared, so case 7 must run
                // again before case 8 can start another pass.
                if (boolValue) {
                    errorItem = errorIter.next();
                } else {
                    errorItem = null;
                    errorIter = null;
                }
                break;
            }
            // Indices outside 0 to 8 throw.
            default : {
                throw new Exception("Unknown callback idx = " + idx);
            }
        }
    }

}
