/*
 * Checked exception that holds the message of a Graph API error answer, thrown by Util.parseJson.
 */
package com.taltenix.fbphoto.sdk;

public class FacebookError extends Exception {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
