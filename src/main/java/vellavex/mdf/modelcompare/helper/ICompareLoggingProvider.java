/*
 * Collects log entries of MDF objects, each entry labelled by a header or by an object and a
 * prefix, and can clear or print them.
 */
package vellavex.mdf.modelcompare.helper;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

public interface ICompareLoggingProvider {
	public abstract void addLoggingEntry(RefObject currentMdfObject1, String prefix, Collection<? extends MDFObject> matches);

	public abstract void clean();

	public abstract void addLoggingEntry(String header, Collection<? extends MDFObject> objects);

	public abstract void print();
}
