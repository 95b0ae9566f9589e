/*
 * Records a failed transform for a modification rule: the exception's message and, for Rhino
 * script errors, the line and column that the exception reports.
 */
package org.belrario.proxy.proxyRequest.transform;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import org.belrario.proxy.rule.ModificationRule;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.RhinoException;

class TransformErrorInfo {
	@NotNull ModificationRule rule;
	@NotNull String msg;
	/**
	 * These stay 0 unless the exception is a RhinoException.
	 */
	int line;
	int col;

	TransformErrorInfo(@NotNull ModificationRule rule, @NotNull Throwable ex) {
		this.rule = rule;
		this.msg = ExceptionUtils.getExMsg(ex);
		if (ex instanceof RhinoException) {
			RhinoException rex = (RhinoException) ex;
			this.line = rex.lineNumber();
			this.col = rex.columnNumber();
		}
	}
}
