package org.jalvirix.install4j;

import com.install4j.api.context.InstallerContext;

import org.jalvirix.utils.swing.dialog.Dialog;

public class Helper {
	/**
	 * When the installer runs unattended, dialogs are switched to their silent mode so none blocks
	 * the installation.
	 */
	public static void silent(InstallerContext context) {
		if (context.isUnattended()) {
			Dialog.getInstance().setSilentMode(true);
		}
	}
}
