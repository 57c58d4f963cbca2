package com.ixrotia.sam.nss.signer.exception;

/**
 * Signing or configuration failure. A manual exception carries a message meant for the end user.
 */
public class SignerException extends Exception {

	private static final long serialVersionUID = 1L;
	private boolean manual;

	public SignerException(String message) {
		super(message);
	}

	public SignerException(String message, boolean manual) {
		super(message);
		this.manual = manual;
	}

	public SignerException(Throwable cause) {
		super(cause);
	}

	public boolean isManual() {
		return manual;
	}
}
