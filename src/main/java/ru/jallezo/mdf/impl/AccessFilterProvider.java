/*
 * Decides an object's visibility by running it through every registered access filter. The check
 * can be switched off per thread for the span of a try-with-resources block.
 */
package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.IAccessFilter;
import ru.jallezo.mdf.ext.IAccessFilterProvider;

public class AccessFilterProvider implements IAccessFilterProvider {

	private List<IAccessFilter> _filters = new ArrayList<IAccessFilter>();

    /**
     * Per-thread switch that starts as true in each new thread, so filtering is on until
     * execWithAccessFiltersDisabled is called on that thread.
     */
    protected ThreadLocal<Boolean> _areFiltersEnabled = new ThreadLocal<Boolean>() {
            @Override
                protected Boolean initialValue() {
                return true;
            }
        };

	@Override
	public boolean isVisible(MDFBaseObjectImpl impl) {

        if (!_areFiltersEnabled.get()) {
            return true;
        }

		Iterator<IAccessFilter> iterator = _filters.iterator();
		while (iterator.hasNext()) {
			// A filter hides the object by returning null. The first null result ends the loop,
			// and with no filters registered everything is visible.
			if (iterator.next().filter((RefObject) impl) == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void registerFilter(IAccessFilter filter) {
		_filters.add(filter);
	}

	@Override
	public void deregisterFilter(IAccessFilter filter) {
		_filters.remove(filter);
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAccessFiltersDisabled() {
		// The switch is saved and cleared when the object is constructed, and close restores the
		// saved value rather than forcing true, so nested disabled blocks end with filtering still
		// off until the outermost one closes.
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
            Boolean previouslyEnabled;
            {
                previouslyEnabled = _areFiltersEnabled.get();
                _areFiltersEnabled.set(false);
            }

            @Override
                public void close() {
                _areFiltersEnabled.set(previouslyEnabled);
            }
            
		};
	}
}
