/*
 * A Trove THashMap that can be set to refuse entry removal. While REMOVE_REJECT_FLAG is set, any
 * removal routed through removeAt dumps threads via Log and throws, naming the key in the message.
 */
package com.elredor.generalStore.utilities;

import vellavex.log.Log;

import gnu.trove.map.hash.THashMap;

/**
 * create a Map in which removing can be rejected. 
 * put or get are passing to the super map 
 * 
 */
public class ControllableHashMap<K,V> extends THashMap<K,V> {
	
	private int _controlFlags = 0x00;
	
	public static final int REMOVE_REJECT_FLAG = 0x01;
	
	public ControllableHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
	
	@Override
	public void removeAt(int index) {
		if(hasFlag(REMOVE_REJECT_FLAG)) {
			String keyName = "null"; 
			{
				// _set is the Trove key array, and index is the slot being removed. A null key
				// keeps the message text "null".
				Object key = _set[index];
				
				if (key != null) {
					keyName = key.toString();
				} 
			}
			Log.dumpThreads();
			throw new RuntimeException("remove rejected for this key: "+keyName);
		} else {
			super.removeAt(index);
		}
	}
	
	public void setFlag(int flag, boolean value) {
		if(value) {
			_controlFlags |= flag;
		} else {
			_controlFlags &= ~flag;
		}
	}
	
	private boolean hasFlag(final int flag) {
		// True only if every bit of flag is set in _controlFlags.
		if((_controlFlags & flag) == flag) {
			return true;
		}
		return false;		
	}
}
