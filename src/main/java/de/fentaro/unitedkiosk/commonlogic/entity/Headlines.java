/*
 * Wraps a list of Headline. The no-argument constructor starts an empty ArrayList, while the other
 * keeps the given list itself, even a null one.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.ArrayList;
import java.util.List;

public class Headlines
{
	private List<Headline> headline;

	public Headlines()
	{
		headline = new ArrayList<Headline>();
	}
	
	public Headlines(List<Headline> headline)
	{
		this.headline = headline;
	}

	public List<Headline> getHeadlines()
	{
		return headline;
	}
}
