/*
 * Presents the instances of every RefClass in a list as one read-only Collection, computing each
 * answer afresh from refAllOfClass instead of storing elements. Sizing, lookup and iteration walk
 * the classes in list order, so results track each class's current instances. Every mutator throws
 * UnsupportedOperationException.
 */
package ru.jallezo.mdf.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jmi.reflect.RefClass;

public class MDFAllTypeCollection implements Collection {
	
	private final List classes;
	
	public MDFAllTypeCollection(List classes)
	{
		// The copy keeps later changes to the caller's list from altering which classes are
		// covered; every entry must be a RefClass, or later casts fail.
		this.classes = new ArrayList(classes); 
	}

	@Override
	public int size() {
    	// Sums the per-class counts without removing duplicates; classes holding 2 and 3 instances
    	// give 5.
    	int size = 0;
    	for (Iterator iter = classes.iterator(); iter.hasNext();) {
    		size+=((RefClass)iter.next()).refAllOfClass().size();
    	}
		return size;
	}

	@Override
	public boolean isEmpty() {
		if(this.size()==0)
			return true;
		return false;
	}

	@Override
	public boolean contains(Object o) {
    	for (Iterator iter = classes.iterator(); iter.hasNext();) {
    		if(((RefClass)iter.next()).refAllOfClass().contains(o))
    			return true;
    	}
		return false;
	}

	@Override
	public Iterator iterator() {
		return new ElementIterator();
	}

	@Override
	public Object[] toArray() {
		List refColls = new ArrayList(classes.size());
		for (Iterator iter = classes.iterator(); iter.hasNext();) {
			Collection coll = ((RefClass)iter.next()).refAllOfClass();
    		// For a MDFRestrictedUnmodifiableLiveCol, the underlying collection from getCollection
    		// is read instead of the wrapper.
    		if(coll instanceof MDFRestrictedUnmodifiableLiveCol)
    			refColls.add(((MDFRestrictedUnmodifiableLiveCol)coll).getCollection());
    		else
    			refColls.add(coll);
    	}
		// Sizes are taken from the gathered collections so the array is allocated exactly, then
		// filled in class order.
		int size = 0;
		for (Iterator iter = refColls.iterator(); iter.hasNext();) {
			size+=((Collection)iter.next()).size();
		}
			
		Object[] objs = new Object[size];
		int cnt=0;
		for (Iterator iter = refColls.iterator(); iter.hasNext();) {
			Iterator iter_ = ((Collection)iter.next()).iterator();
			while(iter_.hasNext()) {
				objs[cnt] = iter_.next();
				cnt++;
			}
		}

		return objs;
	}

	@Override
	public Object[] toArray(Object[] a) {
		// A too-short array is replaced by a new one of the same component type; a longer one gets
		// null right after the last element.
		if (a.length < size())
            a = (Object[])Array.newInstance(a.getClass().getComponentType(), size());
		int i=0;
        for (Iterator it=iterator(); it.hasNext(); i++)
            a[i] = it.next();
        if (a.length > size())
            a[size()] = null;
        return a;
	}

	@Override
	public boolean containsAll(Collection c) {
		// Each element here removes one matching entry from a copy of c, so c = [x, x] against a
		// collection holding x once leaves one x and gives false; an empty c gives true.
		Collection cloned = new ArrayList(c);
		for (Iterator it=this.iterator(); it.hasNext(); ) {
            cloned.remove(it.next());
        }
		if(cloned.size()==0)
			return true;
		else
			return false;
	}

    @Override
    public boolean equals(Object o) {
    	if(o==this)
    		return true;
    	if(!(o instanceof Collection))
    		return false;
        Iterator e1 = iterator();
        Iterator e2 = ((Collection)o).iterator();
        // Compares elements pairwise in iteration order and requires both sides to run out
        // together, so the same contents in another order are unequal.
        while (e1.hasNext() && e2.hasNext()) {
            Object o1 = e1.next();
            Object o2 = e2.next();
            if (!(o1==null ? o2==null : o1.equals(o2)))
                return false;
        }
        return !(e1.hasNext() || e2.hasNext());
    }

	@Override
	public boolean add(Object o) {
        throw new UnsupportedOperationException("Method add() not supported.");
	}

	@Override
	public boolean remove(Object o) {
        throw new UnsupportedOperationException("Method remove() not supported.");
	}

	@Override
	public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("Method addAll() not supported.");
	}

	@Override
	public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException("Method removeAll() not supported.");
	}

	@Override
	public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException("Method retainAll() not supported.");
	}

	@Override
	public void clear() {
        throw new UnsupportedOperationException("Method clear() not supported.");
	}

	final class ElementIterator implements Iterator {
		private Iterator iter = null;
		private final Iterator classIterator;
			
		public ElementIterator() {
			classIterator = classes.iterator();
		}

		@Override
		public Object next() {
			if(this.hasNext())
				return iter.next();
			else
				throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() {
			if(iter!=null && iter.hasNext())
				return true;
			// Skips classes with no instances; with class A empty and class B holding one
			// instance, iter is replaced twice and ends pointing into B.
			do {
				if(!classIterator.hasNext())
					return false;
				iter = ((RefClass)classIterator.next()).refAllOfClass().iterator();
			} while(!iter.hasNext());
			return true;
		}

		@Override
		public void remove() {
            throw new UnsupportedOperationException("Method remove() not supported.");
		}
	}
}
