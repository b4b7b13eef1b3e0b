/*
 * Intention form of the auto-log toggle. The base class finds the file's session, and this
 * subclass flips its auto log without adding any availability rule.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class ToggleAutoLogIntentionAction extends ValsadexIntentionAction
{
	@Nls
	@NotNull
	@Override
	public String getText()
	{
		return "Toggle Auto Log";
	}


	@Override
	protected void performAction(
		@NotNull Dependencies dependencies,
		@NotNull ValsadexSession session)
	{
		session.toggleAutoLog();
	}
}
