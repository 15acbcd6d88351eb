package stub.install4j;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

import org.jalvirix.storage.JSonStorage;

/**
 * Stand-in for the context install4j hands to an action (install4j is a host program that no
 * registry serves). Works on a content folder, keeps variables in a map, takes message texts from
 * messages.properties on the classpath and prints every variable set and every progress message it
 * gets.
 */
public class StubContext implements InstallerContext, UninstallerContext, ProgressInterface {
	private final File contentDirectory;
	private final boolean unattended;
	private final HashMap<String, Object> variables = new HashMap<String, Object>();
	private final Properties messages = new Properties();
	private int percent = -1;

	public StubContext(File contentDirectory, boolean unattended) {
		this.contentDirectory = contentDirectory;
		this.unattended = unattended;
		try (InputStream is = StubContext.class.getClassLoader().getResourceAsStream("messages.properties")) {
			if (is != null) {
				messages.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getMessage(String key) {
		return getMessage(key, new Object[0]);
	}

	@Override
	public String getMessage(String key, Object... args) {
		String text = messages.getProperty(key);
		return text == null ? key : MessageFormat.format(text, args);
	}

	@Override
	public File getContentDirectory() {
		return contentDirectory;
	}

	@Override
	public ProgressInterface getProgressInterface() {
		return this;
	}

	@Override
	public void handleCriticalException(Throwable t) {
		System.err.println("critical: " + t);
		t.printStackTrace();
	}

	@Override
	public boolean isUnattended() {
		return unattended;
	}

	@Override
	public Object getVariable(String name) {
		return variables.get(name);
	}

	@Override
	public void setVariable(String name, Object value) {
		variables.put(name, value);
		System.out.println("variable: " + name + " = " + JSonStorage.toString(value));
	}

	/** prints a percent value only when it differs from the last one printed */
	@Override
	public void setPercentCompleted(int percent) {
		if (percent != this.percent) {
			this.percent = percent;
			System.out.println("percent: " + percent);
		}
	}

	@Override
	public void setStatusMessage(String message) {
		System.out.println("status: " + message);
	}

	@Override
	public void setDetailMessage(String message) {
		System.out.println("detail: " + message);
	}

	@Override
	public void setIndeterminateProgress(boolean indeterminate) {
		System.out.println("indeterminate: " + indeterminate);
	}
}
