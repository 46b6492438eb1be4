/*
 * Stand-in for Facebook's sign-in: the states of a Session.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
