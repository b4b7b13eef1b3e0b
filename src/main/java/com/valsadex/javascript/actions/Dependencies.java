/*
 * Bundles the project, a file, the project's ValsadexController and an optional editor so that
 * actions can read them from one object. Three static factories build it: from an action event,
 * from a running session, or from an intention's project, PsiFile and editor. Each factory returns
 * null instead of a partly filled object when a needed piece is missing, so callers need only one
 * null check.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.valsadex.javascript.DocumentInEditor;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service locator.
 */
public class Dependencies
{
	@NotNull
	private Project project;
	@NotNull
	private VirtualFile file;
	@NotNull
	private ValsadexController controller;
	/**
	 * Null when built from an event, or a session, without an editor.
	 */
	private Editor editor;

	/**
	 * Package-private, so code outside this package gets instances only through the factories
	 * below.
	 */
	Dependencies(@NotNull Project project, @NotNull VirtualFile file, @NotNull ValsadexController controller, @Nullable Editor editor)
	{
		this.project = project;
		this.file = file;
		this.controller = controller;
		this.editor = editor;
	}

	@NotNull
	public Project getProject()
	{
		return project;
	}

	@NotNull
	public VirtualFile getFile()
	{
		return file;
	}

	@NotNull
	public ValsadexController getController()
	{
		return controller;
	}

	/**
	 * Unlike the other getters this one can return null, which is why the intention subclasses
	 * check it before reading the selection.
	 */
	public Editor getEditor()
	{
		return editor;
	}

	@Nullable
	public static Dependencies fromEvent(@Nullable AnActionEvent event)
	{
		// A missing event gives no context rather than an exception.
		if(event == null) {
			return null;
		}

		Project project = CommonDataKeys.PROJECT.getData(event.getDataContext());
		// A disposed project is treated the same as no project at all.
		if (project == null || project.isDisposed())
		{
			return null;
		}

		VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(event.getDataContext());
		if (virtualFile == null)
		{
			return null;
		}

		ValsadexController controller = project.getComponent(ValsadexController.class);
		if (controller == null)
		{
			return null;
		}

		// The editor is the only optional piece. It comes from the same data context and may be
		// null, for example when the action runs from a file tree.
		return new Dependencies(
			project,
			virtualFile,
			controller,
			CommonDataKeys.EDITOR.getData(event.getDataContext())
		);
	}

	@Nullable
	public static Dependencies getDependencies(@NotNull ValsadexSession valsadexSession)
	{
		// The session already knows its project and file, so only the controller and an editor
		// need looking up. Unlike fromEvent, there is no disposed-project check.
		Project project = valsadexSession.getProject();

		ValsadexController controller = project.getComponent(ValsadexController.class);
		if (controller == null)
		{
			return null;
		}

		// One of the session's editors, as fromEvent gives the event's.
		Editor[] editors = DocumentInEditor.getAllEditors(project, valsadexSession.getFile());
		// Falls back to a null editor when the file has no open editor.
		return new Dependencies(
			project,
			valsadexSession.getFile(),
			controller,
			editors.length > 0 ? editors[0] : null
		);
	}

	@Nullable
	public static Dependencies getDependencies(
		@NotNull Project project,
		@Nullable PsiFile file,
		@Nullable Editor editor)

	{
		// An intention can be asked about a context that has no file.
		if (file == null)
		{
			return null;
		}

		// A PsiFile that exists only in memory has no virtual file, so no context is built for it.
		VirtualFile virtualFile = file.getVirtualFile();
		if (virtualFile == null)
		{
			return null;
		}

		ValsadexController controller = project.getComponent(ValsadexController.class);
		if (controller == null)
		{
			return null;
		}

		return new Dependencies(
			project,
			virtualFile,
			controller,
			editor
		);
	}
}
