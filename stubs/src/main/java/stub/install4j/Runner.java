package stub.install4j;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Method;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;

/**
 * Stand-in for the install4j installer (install4j is a host program that no registry serves): runs
 * one action on a content folder.
 *
 * <pre>
 * Runner install|uninstall &lt;contentDir&gt; name=value...
 * </pre>
 *
 * Each name=value is set through the action's setter of that name. The action class is the system
 * property install4j.action, by default the web installer. The run is unattended when no display
 * is there. Exits 0 only when the action returned true.
 */
public class Runner {
	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !args[0].matches("install|uninstall")) {
			System.err.println("usage: Runner install|uninstall <contentDir> name=value...");
			System.exit(2);
		}
		AbstractInstallOrUninstallAction action = (AbstractInstallOrUninstallAction) Class.forName(System.getProperty("install4j.action", "org.jalvirix.install4j.updatesys.Webinstaller")).getConstructor().newInstance();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("not name=value: " + args[i]);
			}
			setProperty(action, args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		StubContext context = new StubContext(new File(args[1]).getAbsoluteFile(), GraphicsEnvironment.isHeadless());
		boolean ok = "install".equals(args[0]) ? action.install(context) : action.uninstall(context);
		System.out.println("result: " + ok);
		System.exit(ok ? 0 : 1);
	}

	private static void setProperty(Object bean, String name, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Class<?> type = m.getParameterTypes()[0];
				if (type == boolean.class || type == Boolean.class) {
					m.invoke(bean, Boolean.parseBoolean(value));
					return;
				} else if (type == String.class) {
					m.invoke(bean, value);
					return;
				}
			}
		}
		throw new IllegalArgumentException("no String or boolean setter " + setter + " in " + bean.getClass().getName());
	}
}
