/*
 * Wraps a list of ProductLink; the setter stores the given list reference as it is, without
 * copying.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class ProductLinkList {

	private List<ProductLink> productlink;

	public List<ProductLink> getProductlink()
	{
		return productlink;
	}
	
	public void setProductlink(List<ProductLink> productlink)
	{
		this.productlink = productlink;
	}
}
