/*
 * Asks each IMDFNameProvider service in iteration order and returns the first that can determine a
 * name for the element, or null when none can.
 */
package almeRel;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.OSGiServiceIterable;

import ru.jallezo.mdf.ext.IMDFNameProvider;

@SuppressWarnings("javadoc")
public class NameProviderLookup {

    public static IMDFNameProvider findNameProvider(IM2MModelElement i_element) {
        IMDFNameProvider provider = null;
        Iterable<IMDFNameProvider> services=new OSGiServiceIterable<IMDFNameProvider>(IMDFNameProvider.class, IMDFNameProvider.SERVICE_NAME);
        for (IMDFNameProvider current:services) {
            if (current.canDetermineNameFor(i_element)) {
                return current; 
            }
        }
        return provider;
    }

}
