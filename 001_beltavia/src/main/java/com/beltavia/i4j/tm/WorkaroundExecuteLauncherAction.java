/*
 * Extends the standard execute-launcher action. Outside Vista it simply delegates. On Vista it
 * finds the configured launcher's file under the installation directory and starts it with that
 * file's folder as the working directory. The result reports only whether the process started; its
 * exit is never awaited.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.LauncherSetup;
import com.install4j.runtime.beans.actions.finish.ExecuteLauncherAction;

import java.io.File;
import java.io.IOException;

/**
 * On Windows Vista starts the launcher executable directly instead of
 * using the standard launcher action.
 */
public class WorkaroundExecuteLauncherAction extends ExecuteLauncherAction implements InstallAction {


	@Override
	public boolean execute(Context context) {
		if(!Util.isWindowsVista()) {
			return super.execute(context);
		}
		LauncherSetup launcherSetup = context.getLauncherById(this.getLauncherId());
		// An unknown launcher id returns false without starting anything.
		if (launcherSetup == null) {
			return false;
		}
		File file = context.getDestinationFile(new File(this.replaceVariables(launcherSetup.getRelativeFileName())));
		File dir = file.getParentFile();

		Process process = null;
		try
		{
			// The null environment makes the child inherit the installer's environment; a start
			// failure is logged, and process stays null.
			process = Runtime.getRuntime().exec(new String[] { file.getAbsolutePath() }, null, dir);
		}
		catch (IOException e) {
			Util.logError(this, e.getMessage());
		}

		if (process != null)
		{
			try
			{
				// A short pause only after a successful start; an interrupt ends it early and is
				// ignored.
				Thread.sleep(300L);
			}
			catch (InterruptedException ignored) {}
		}

		return process != null;
	}
	


}
