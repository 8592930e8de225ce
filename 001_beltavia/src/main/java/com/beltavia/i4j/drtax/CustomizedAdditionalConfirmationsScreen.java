/*
 * In express mode this confirmations screen skips itself: on activation it moves the wizard one
 * screen forward, and backward navigation passes over it too.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.screens.AdditionalConfirmationsScreen;

/**
 * Customize (skip if in express mode) the "AdditionalConfirmationsScreen"
 *
 */
public class CustomizedAdditionalConfirmationsScreen extends AdditionalConfirmationsScreen implements InstallerScreen {

    /**
     * Default constructor
     */
    public CustomizedAdditionalConfirmationsScreen() {
        super();
    }

    @Override
    public void willActivate() {
	// The base activation runs before the express check, so inherited setup still happens when the
	// screen is skipped.
	super.willActivate();
	if (Constants.isExpressInstaller(getInstallerContext())) {
	    next();
	    getInstallerContext().goForward(1, true, true);
	}
    }

    @Override
    public boolean isHiddenForPrevious() {
	return super.isHiddenForPrevious() || Constants.isExpressInstaller(getInstallerContext());
    }
}
