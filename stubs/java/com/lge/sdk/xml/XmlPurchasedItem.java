/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) bought-item record (billing stand-in).
 */
package com.lge.sdk.xml;

import java.io.Serializable;

public class XmlPurchasedItem implements Serializable {
	public String ITEM_ID;
}
