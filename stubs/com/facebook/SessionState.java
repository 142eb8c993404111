// Plain stand-in for the Facebook Android SDK 3.x SessionState; only the states the Session stand-in uses.
package com.facebook;

public enum SessionState
{
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED
}
