/*
 * Wraps a collection and records each successful change in an ordered log, while reads pass
 * straight through to the wrapped collection. Subclasses replay the log onto another collection
 * with applyModifications. The original collection is kept next to the wrapper for comparison. The
 * log and the wrapped collection are public fields, so outside code can read or change them
 * directly.
 */
package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractModificationLoggingCollection<T extends Collection<E>, E> implements Collection<E>{
	
	/** Type of logged modifications */
	public static enum ModificationType { ADD, REMOVE, CLEAR };

	/** POJO to log the modifications 	 */
	public static class Modification
	{
		
		/**
		 * Every logging method of this class stores -1 here, so only subclasses can supply a real
		 * position.
		 */
		private final int _index;
		private final Object _object;
		private final ModificationType type;
		
		public Modification(int index, Object object, ModificationType type) {
			_index = index;
			_object = object;
			this.type = type;
		}

		/**
		 * Index of the modified object.
		 */
		public int getIndex() {
			return _index;
		}

		/**
		 * The modified object, only legal for ADD/REMOVE Modification.Type.
		 */
		public Object getObject() {
			return _object;
		}
		
		public ModificationType getType() {
			return type;
		}
	}
	
	/** All modifications logged by the methods of this class */
	public final List<Modification> _listModifications = new ArrayList<Modification>(4);
	
	/** The wrapped collection */
	public T _wrappedCollection;
	
	/** The original collection */
	protected final T _original;
	
	public AbstractModificationLoggingCollection(final T collection, final T original) {
		this._wrappedCollection = collection;
		this._original = original;
	}

	/**
	 * Applies the logged modifications to the given collection.
	 * 
	 * @param selfClosedCollection the collection the logged modifications has to be applied on
	 */
	public abstract void applyModifications(T selfClosedCollection);
	
	//----------------------------------- Concrete logging implementation methodes: -----------------------------------

	@Override
	public boolean add(E e) {
		boolean result = _wrappedCollection.add(e);
		if (result) {
			// The change is logged only when the wrapped collection reports it changed, so adding
			// an element a set already holds leaves no entry.
			_listModifications.add(new Modification(-1, e , ModificationType.ADD));
		}
		return result;
	}

	@Override
	public boolean remove(Object o) {
		boolean result = _wrappedCollection.remove(o);
		if (result){
			_listModifications.add(new Modification(-1, o , ModificationType.REMOVE));
		}
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean result =  _wrappedCollection.addAll(c);
		if (result){
		// When the wrapped collection changed at all, every element of c is logged as ADD,
		// including any the wrapped collection did not actually add.
		for (E object : c) {
				_listModifications.add(new Modification(-1, object , ModificationType.ADD));
			}
		}
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean result =  _wrappedCollection.removeAll(c);
		if (result){
			// Likewise, every element of c is logged as REMOVE once anything was removed, whether
			// or not that element was present.
			for (Object object : c) {
				_listModifications.add(new Modification(-1, object , ModificationType.REMOVE));
			}
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		//TODO Implementieren!
		return false;
	}

	@Override
	public void clear() {
		_wrappedCollection.clear();
		// CLEAR is logged even when the collection was already empty, and it carries no object.
		_listModifications.add(new Modification(-1, null , ModificationType.CLEAR));
	}

	@Override
	public int size() {
		return _wrappedCollection.size();
	}

	@Override
	public boolean isEmpty() {
		return _wrappedCollection.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return _wrappedCollection.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		// Removals made through the returned iterator go straight to the wrapped collection and
		// are not logged.
		return _wrappedCollection.iterator();
	}

	@Override
	public Object[] toArray() {
		return _wrappedCollection.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return _wrappedCollection.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return _wrappedCollection.containsAll(c);
	}

	public T getOriginal() {
		return _original;
	}
	
	public T getWrappedCollection(){
		return _wrappedCollection;
	}
	
	/**
	 * Replacing the wrapped collection keeps the existing log, so later entries follow the earlier
	 * ones.
	 */
	public void setWrappedCollection(T wrapperCollection) {
		this._wrappedCollection = wrapperCollection;
	}
}
