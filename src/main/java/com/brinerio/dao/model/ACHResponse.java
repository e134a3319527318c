package com.brinerio.dao.model;

/**
 * The answer to an ACH transfer: its code and a message.
 */
public class ACHResponse {

	private ACHResponseCode code;
	private String message;

	public ACHResponseCode getCode() {
		return code;
	}

	public void setCode(ACHResponseCode code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
