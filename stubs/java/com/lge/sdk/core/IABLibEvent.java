/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) event (billing stand-in).
 */
package com.lge.sdk.core;

public class IABLibEvent {
	public String processMsg;
	public String ERROR_CODE;
	public String ERROR_MSG;
}
