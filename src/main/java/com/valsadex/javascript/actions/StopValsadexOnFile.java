/*
 * Stops the Valsadex session on a file, and is enabled only while that file has a running session.
 * When built with a session, it always targets that session's file. When built without one, it
 * resolves the file from each event. actionPerformed and update share the same lookup through
 * findContext.
 */
package com.valsadex.javascript.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stop Valsadex on file
 */
@RuntimeTypeMarker
public class StopValsadexOnFile extends AnAction
{
	/**
	 * Null after the no-argument constructor, which makes findContext fall back to the event.
	 */
	private ValsadexSession session;

	public StopValsadexOnFile(@NotNull ValsadexSession valsadexSession)
	{
		super(AllIcons.Actions.Cancel);
		session = valsadexSession;
	}

	public StopValsadexOnFile()
	{
	}

	private Dependencies findContext(@Nullable AnActionEvent event)
	{
		return session != null ? Dependencies.getDependencies(session) : Dependencies.fromEvent(event);
	}

	@Override
	public void actionPerformed(AnActionEvent event)
	{
		Dependencies context = findContext(event);
		if(context == null)
		{
			return;
		}

		context.getController().stop(context.getFile());
	}

	@Override
	public void update(AnActionEvent event)
	{
		Dependencies context = findContext(event);
		// When no context is found, the presentation is left unchanged instead of being disabled.
		if(context == null)
		{
			return;
		}

		event.getPresentation().setEnabled(context.getController().hasRunningSession(context.getFile()));
	}
}
