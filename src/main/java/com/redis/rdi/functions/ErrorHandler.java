/*
 * Serializable callback that receives a failed record with its source, message and an optional
 * cause.
 */
package com.redis.rdi.functions;

import java.io.Serializable;

public interface ErrorHandler<T> extends Serializable {

	/**
	 * Shorthand for reporting without an exception.
	 */
	default void handleError(OutputEmitter out, String source, String message, T record) {
		handleError(out, source, message, record, null);
	}

	void handleError(OutputEmitter out, String source, String message, T record, Throwable exception);

}
