/*
 * Binds the compiled error-page template to an ErrorPage. The TemplateBase superclass is given a
 * template identifier and asks for each dynamic value by index. executeCallback answers by calling
 * the matching ErrorPage method and leaving the result in the inherited stringValue or boolValue
 * field.
 */
package org.belrario.proxy.proxyRequest.errorPage;

import org.eldalix.runtime.lib.TemplateBase;

public class ErrorPageTp extends TemplateBase {
  final ErrorPage scopeRoot;

  public ErrorPageTp(ErrorPage scopeRoot) {
    // The identifier string is handed unchanged to TemplateBase.
    super("7e8720db2ff4343df6ec873dd5ab4501");
    this.scopeRoot = scopeRoot;
  }

  @Override
  protected void executeCallback(int idx) throws Exception {
    // The indices follow the callback names in alphabetical order. Text and attribute values go
    // into stringValue, and conditions go into boolValue.
    switch (idx) {
     case 0: // message
      stringValue = scopeRoot.getMessage();
      break;
     case 1: // title
      stringValue = scopeRoot.getTitle();
      break;
     case 2: // hasUrl
      boolValue = scopeRoot.hasUrl();
      break;
     case 3: // hrefCoralizeLink
      stringValue = scopeRoot.hrefCoralizeLink();
      break;
     case 4: // hrefGoogleCacheLink
      stringValue = scopeRoot.hrefGoogleCacheLink();
      break;
     case 5: // hrefIsItJustMe
      stringValue = scopeRoot.hrefIsItJustMe();
      break;
     case 6: // hrefTracerouteLink
      stringValue = scopeRoot.hrefTracerouteLink();
      break;
     case 7: // hrefWaybackLink
      stringValue = scopeRoot.hrefWaybackLink();
      break;
     case 8: // hrefWhoIsLink
      stringValue = scopeRoot.hrefWhoIsLink();
      break;
     case 9: // isWebKit
      boolValue = scopeRoot.isWebKit();
      break;
     case 10: // pagetitle
      stringValue = scopeRoot.pagetitle();
      break;
     case 11: // srcLogo
      stringValue = scopeRoot.srcLogo();
      break;
     case 12: // valueSuggestionInput
      stringValue = scopeRoot.valueSuggestionInput();
      break;
     default:
      // An index outside 0 to 12 has no mapping, and the exception propagates out of the
      // template's emit call.
      throw new Exception("Unknown callback idx = " + idx);
    }
  }
}
