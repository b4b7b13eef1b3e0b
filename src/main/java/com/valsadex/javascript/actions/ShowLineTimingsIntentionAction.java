/*
 * Intention form of the line-timing action. It does the same per-line evaluation as
 * ShowLineValuesIntentionAction, with its own label and the mode "time".
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;

@RuntimeTypeMarker
public class ShowLineTimingsIntentionAction extends ShowLineValuesIntentionAction
{
	@Override
	public String getText()
	{
		return "Show line timing(s)";
	}

	@Override
	public String getMode()
	{
		return "time";
	}
}
