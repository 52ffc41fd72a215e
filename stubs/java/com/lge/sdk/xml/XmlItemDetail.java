/*
 * Stand-in for the LG in-app billing SDK's (com.lge.sdk) item record (billing stand-in).
 */
package com.lge.sdk.xml;

import java.io.Serializable;

public class XmlItemDetail implements Serializable {
	public String ITEM_ID;
	public String ITEM_TYPE;
	public String CURRENCY;
	public String ITEM_PRICE;
}
