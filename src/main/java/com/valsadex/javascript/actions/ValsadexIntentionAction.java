/*
 * Both isAvailable and invoke build Dependencies from the project, PsiFile and editor, then read
 * the session stored in the file's user data under ValsadexSession.sessionKey; if either is
 * missing, the intention is unavailable or does nothing. Subclasses provide the label through
 * getText, may narrow availability in canApply, and do their work in performAction, which always
 * receives non-null dependencies and a non-null session. The family name mirrors the text, and the
 * work runs outside a write action.
 */
package com.valsadex.javascript.actions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import icons.ValsadexIcons;

import javax.swing.Icon;

/**
 * Base for intention actions that work on the Valsadex session attached to the current file.
 */
public abstract class ValsadexIntentionAction implements IntentionAction, Iconable
{
	/**
	 * Every subclass shares this icon, and getIcon returns it whatever the flags.
	 */
	private Icon icon = ValsadexIcons.Main;

	@Nls
	@NotNull
	public final String getFamilyName()
	{
		// Final and equal to getText, so each distinct text forms its own family.
		return getText();
	}

	/**
	 * Final so that every subclass gets the dependency and session checks; subclasses narrow
	 * availability through the protected canApply.
	 */
	@Override
	public final boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file)
	{
		Dependencies dependencies = Dependencies.getDependencies(project, file, editor);
		if (dependencies == null)
		{
			return false;
		}

		// The session comes from the file's user data, not from the controller, so the intention
		// is offered only when the file carries a session under sessionKey.
		ValsadexSession session = dependencies.getFile().getUserData(ValsadexSession.sessionKey);
		if (session == null)
		{
			return false;
		}

		return canApply(dependencies, session);
	}

	protected boolean canApply(
		@NotNull Dependencies dependencies,
		@NotNull ValsadexSession session)
	{
		return true;
	}

	@Override
	public final void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException
	{
		Dependencies dependencies = Dependencies.getDependencies(project, file, editor);
		if (dependencies == null)
		{
			return;
		}

		// The checks are repeated because invoke can be called on its own, not only right after
		// isAvailable.
		ValsadexSession session = dependencies.getFile().getUserData(ValsadexSession.sessionKey);
		if (session == null)
		{
			return;
		}

		performAction(dependencies, session);
	}

	protected abstract void performAction(
		@NotNull Dependencies dependencies,
		@NotNull ValsadexSession session);

	@Override
	public final boolean startInWriteAction()
	{
		// Returning false means invoke and performAction run outside the platform's write action,
		// so any document change would have to start one itself.
		return false;
	}

	public Icon getIcon(int flags)
	{
		return icon;
	}
}
