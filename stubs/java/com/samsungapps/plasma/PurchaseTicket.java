/*
 * Stand-in for the Samsung Apps in-app purchase SDK's purchase ticket (billing stand-in; type only).
 */
package com.samsungapps.plasma;

public class PurchaseTicket {
}
