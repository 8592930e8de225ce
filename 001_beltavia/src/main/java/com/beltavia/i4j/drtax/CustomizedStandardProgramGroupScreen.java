/*
 * In express mode the program group screen skips itself: activation jumps one screen forward, and
 * going back passes over it as well.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.screens.StandardProgramGroupScreen;

/**
 *
 * de-activate the program group dialog in express mode
 *
 */
public class CustomizedStandardProgramGroupScreen extends StandardProgramGroupScreen implements InstallerScreen {

    /**
     * Default constructor
     */
    public CustomizedStandardProgramGroupScreen() {
        super();
    }

    @Override
    public void willActivate() {
	super.willActivate();
	if (Constants.isExpressInstaller(getInstallerContext())) {
	    next();
	    getInstallerContext().goForward(1, true, true);
	}
    }

    @Override
    public boolean isHiddenForPrevious() {
	// Either the base rule or express mode hides it when navigating backward.
	return super.isHiddenForPrevious() || Constants.isExpressInstaller(getInstallerContext());
    }
}
