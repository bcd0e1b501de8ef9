package vellavex.mdf.consistencychecks.impl;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides access to the resource bundle of this package.
 * It is used for messages of exceptions, status displays, etc.
 * 
 */
public final class Messages {
    private static final ResourceBundle bundle;
    
    static{
        ResourceBundle b1=null;
        try{
            b1=ResourceBundle.getBundle(Messages.class.getName());
            
        }
		catch(MissingResourceException e0){
			/*
			 * Fallback: if the bundle is not available, an empty dummy is used,
			 * so that getString returns the keys themselves.
			 */
			b1=new ResourceBundle() {
				
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}
				
				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};
			Log.logException("unable to open resource bundle "+Messages.class.getName(),e0);
		}
		bundle=b1;	
	}

    private Messages() {
    	
	}

	
	/**
	 * Returns a string from bundle.
	 * 
	 * @param key Key of the entry.
	 * @return String saved for key or key itself if not (in bundle). Not
	 * <code>null</code>.
	 */
	public static String getString(String key){
		try{
			return bundle.getString(key);
	
		}
		catch(MissingResourceException e0){
			Log.warning("missing entry for key \""+key+"\" in resource bundle "+Messages.class.getName());
	        // Returning the key keeps callers free of null; the format overload then formats the
	        // key itself, so a key with braces is parsed as a pattern.
	        return key;
		}
	}
	
	/**
	 * Returns a string from bundle with parameter substitution.
	 * <p>
	 * The class MessageFormat is used for formatting. The parameter references
	 * enclosed in <code>{</code> and <code>}</code> are numbered
	 * <code>{0}</code>, <code>{1}</code> etc. and are replaced by the objects
	 * of the argument array in that order.
	 * 
	 * @param key Key of the entry.
	 * @param arguments Arguments (fillers).
	 * 
	 * @return String saved for key or key itself if not (in bundle), with all
	 * parameter references replaced. Not <code>null</code>.
	 */
	public static String getString(String key, Object... arguments){
		// In MessageFormat a single quote escapes text, so bundle entries need '' where a literal
		// apostrophe is meant.
		return MessageFormat.format(getString(key), arguments);
	}
}
