package vellavex.log;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

/**
 * Central logging. Inside a running platform the entries go to the Eclipse log of this bundle,
 * otherwise errors and warnings go to standard error and infos to standard output. Messages are
 * {@link MessageFormat} patterns; they are formatted only when arguments are given.
 */
public final class Log {

	private static final String PLUGIN_ID = "vellavex.log"; //$NON-NLS-1$

	/** traces are written only when the system property vellavex.log.trace is true */
	private static final boolean TRACE = Boolean.getBoolean("vellavex.log.trace"); //$NON-NLS-1$

	private Log() {
	}

	/**
	 * A null message gives an empty string. Without arguments the message is returned as is, so
	 * quotes and braces in it stay literal; a pattern that MessageFormat rejects is also returned
	 * unformatted.
	 */
	public static String formatString(String message, Object... args) {
		if (message == null) {
			return ""; //$NON-NLS-1$
		}
		if (args == null || args.length == 0) {
			return message;
		}
		try {
			return MessageFormat.format(message, args);
		} catch (IllegalArgumentException e) {
			return message;
		}
	}

	public static void errorMessage(String message, Object... args) {
		write(IStatus.ERROR, formatString(message, args), null);
	}

	/**
	 * Logs an error together with the stack of the calling thread; with allThreads the stacks of all
	 * other threads are written as well.
	 */
	public static void errorMessageWithStacktrace(boolean allThreads, String message, Object... args) {
		// This exception is never thrown; it only carries the caller's stack into the log.
		write(IStatus.ERROR, formatString(message, args), new Exception("Stacktrace")); //$NON-NLS-1$
		if (allThreads) {
			dumpThreads();
		}
	}

	public static void warning(String message, Object... args) {
		write(IStatus.WARNING, formatString(message, args), null);
	}

	public static void logException(String message, Throwable exception, Object... args) {
		write(IStatus.ERROR, formatString(message, args), exception);
	}

	/**
	 * Logs the exception as a warning with its message only, without its stack trace.
	 */
	public static void logExceptionSilent(String message, Throwable exception, Object... args) {
		String text = formatString(message, args);
		if (exception != null) {
			// Only the exception's toString is appended; its stack is left out.
			text = text + " (" + exception + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		write(IStatus.WARNING, text, null);
	}

	/**
	 * The message is not formatted, so braces in it are written literally.
	 */
	public static void logInfoText(String message) {
		write(IStatus.INFO, message, null);
	}

	public static void printInfoText(String message, Object... args) {
		System.out.println(formatString(message, args));
	}

	public static void printStatusBar(String message, Object... args) {
		System.out.println(formatString(message, args));
	}

	public static void trace(String message, Object... args) {
		if (TRACE) {
			System.out.println(formatString(message, args));
		}
	}

	public static void log(IStatus status) {
		if (status == null) {
			return;
		}
		ILog log = getPlatformLog();
		if (log != null) {
			log.log(status);
			return;
		}
		// Without a platform log, the status and its children go to the console, each child level
		// indented by two more spaces.
		print(status, ""); //$NON-NLS-1$
	}

	/**
	 * Writes the stack traces of all live threads to standard error.
	 */
	public static void dumpThreads() {
		StringBuilder b = new StringBuilder("Thread dump:\n"); //$NON-NLS-1$
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			b.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n'); //$NON-NLS-1$
			for (StackTraceElement element : e.getValue()) {
				b.append("\tat ").append(element).append('\n'); //$NON-NLS-1$
			}
		}
		System.err.print(b);
	}

	private static void write(int severity, String message, Throwable exception) {
		ILog log = getPlatformLog();
		if (log != null) {
			log.log(new Status(severity, PLUGIN_ID, message, exception));
			return;
		}
		// INFO and OK go to standard output; WARNING, ERROR and CANCEL go to standard error.
		PrintStream out = severity == IStatus.INFO || severity == IStatus.OK ? System.out : System.err;
		out.println(prefix(severity) + message);
		if (exception != null) {
			exception.printStackTrace(out);
		}
	}

	private static void print(IStatus status, String indent) {
		PrintStream out = status.getSeverity() >= IStatus.WARNING ? System.err : System.out;
		out.println(indent + prefix(status.getSeverity()) + status.getMessage());
		if (status.getException() != null) {
			status.getException().printStackTrace(out);
		}
		for (IStatus child : status.getChildren()) {
			print(child, indent + "  "); //$NON-NLS-1$
		}
	}

	private static String prefix(int severity) {
		switch (severity) {
		case IStatus.ERROR:
			return "ERROR: "; //$NON-NLS-1$
		case IStatus.WARNING:
			return "WARNING: "; //$NON-NLS-1$
		case IStatus.CANCEL:
			return "CANCEL: "; //$NON-NLS-1$
		// OK and any unknown severity are also labelled INFO.
		default:
			return "INFO: "; //$NON-NLS-1$
		}
	}

	private static ILog getPlatformLog() {
		// The platform can be running while this class is loaded outside a bundle; then the
		// console is used.
		if (!Platform.isRunning() || FrameworkUtil.getBundle(Log.class) == null) {
			return null;
		}
		return Platform.getLog(Log.class);
	}
}
