package com.tornelia.icedroidplus.core.domain;

/**
 * One thing the engineering team can be asked to fix.
 */
public class EngineeringItem
{
	/**
	 * Read from the required "ItemName" member of each entry of EngineeringInfo's Items.
	 */
	public String ItemName;
}
