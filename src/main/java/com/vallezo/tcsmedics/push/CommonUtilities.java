package com.vallezo.tcsmedics.push;

/**
 * Helper class providing constants common to other classes in the
 * app.
 */
public final class CommonUtilities
{

	/**
	 * URL of the registration server
	 */
	public static final String SERVER_URL = "http://www.app-server.example/register.php";

	// Google project id
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	static final String EXTRA_MESSAGE = "message";
}
