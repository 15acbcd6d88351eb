package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

/**
 * Stand-in for install4j's action base class (install4j is a host program that no registry
 * serves).
 */
public abstract class AbstractInstallOrUninstallAction {
	public abstract boolean install(InstallerContext context) throws UserCanceledException;

	public abstract boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
