/*
 * IOException subclass for flow worker request errors, with a default or given message.
 */
package com.drarino.epi.flow;

import java.io.IOException;

class FWRequestException extends IOException {

	public FWRequestException() {
		super("Flow worker request error.");
	}

	public FWRequestException(String message) {
		super(message);
	}

}
