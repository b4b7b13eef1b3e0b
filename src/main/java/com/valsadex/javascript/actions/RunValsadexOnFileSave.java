/*
 * Starts Valsadex in the ON_SAVE run mode. This class supplies only the mode and the menu label
 * and leaves everything else to AbstractRunValsadexOnFile.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Run Valsadex when file is saved.
 */
@RuntimeTypeMarker
public class RunValsadexOnFileSave extends AbstractRunValsadexOnFile
{
	public RunValsadexOnFileSave(@NotNull Icon icon, @NotNull ValsadexSession valsadexSession)
	{
		super(icon, valsadexSession);
	}

	/**
	 * Leaves the icon and the session to the superclass's no-argument constructor.
	 */
	public RunValsadexOnFileSave()
	{

	}

	@Override
	protected ValsadexSession.RunMode getRunMode()
	{
		return ValsadexSession.RunMode.ON_SAVE;
	}

	@Override
	protected String getActionText()
	{
		return "Start Valsadex (Run on Save)";
	}

}
