/*
 * Callback interface that is handed one Joda DateTime per selection.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import org.joda.time.DateTime;

public interface OnDateTimeSelectedListener
{
	void onDateTimeSelected(DateTime dateTime);
}
