/*
 * Reuses ShowLineValuesAction's per-line evaluation but sends the mode "time" instead of "show".
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;

@RuntimeTypeMarker
public class ShowLineTimingsAction extends ShowLineValuesAction
{
	@Override
	public String getMode()
	{
		return "time";
	}
}
