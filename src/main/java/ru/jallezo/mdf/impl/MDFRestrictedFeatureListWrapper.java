package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFNoReadAccessProxy;

import com.elredor.generalStore.model.GUnauthorizedModelAccessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Подобный класс используется для расширения возможностей базового класса MDFFeatureListWrapper:<br>
 * - MDFServer Rechteverwaltung<br>
 * - MDFServer Scope-Faehigkeit<br>
 *
 * @see MDFFeatureListWrapper
 */
public class MDFRestrictedFeatureListWrapper extends MDFFeatureListWrapper {

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param detached Assoziation bei doppelter Aggregation
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param oppositeFeatureIndex Index der gegenueberliegenden Beziehungsrolle
     * @param oppositeFeatureName Rollenname der gegenueberliegenden Beziehungsrolle
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean detached,
            int featureIndex, String featureName, int oppositeFeatureIndex, String oppositeFeatureName,
            boolean trackChanges) {
        super(owner, detached, featureIndex, featureName, oppositeFeatureIndex,
                oppositeFeatureName, trackChanges);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param oppositeFeatureIndex Index der gegenueberliegenden Beziehungsrolle
     * @param oppositeFeatureName Rollenname der gegenueberliegenden Beziehungsrolle
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, int featureIndex, String featureName,
            int oppositeFeatureIndex, String oppositeFeatureName, boolean trackChanges) {
        super(owner, false, featureIndex, featureName, oppositeFeatureIndex,
                oppositeFeatureName, trackChanges);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param detached Assoziation bei doppelter Aggregation
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param oppositeFeatureIndex Index der gegenueberliegenden Beziehungsrolle
     * @param oppositeFeatureName Rollenname der gegenueberliegenden Beziehungsrolle
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     * @param unmodifiable not changeable relation list
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean detached, int featureIndex,
            String featureName, int oppositeFeatureIndex, String oppositeFeatureName,
            boolean trackChanges, boolean unmodifiable) {
        super(owner, detached, featureIndex, featureName, oppositeFeatureIndex,
                oppositeFeatureName, trackChanges, unmodifiable);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param oppositeFeatureIndex Index der gegenueberliegenden Beziehungsrolle
     * @param oppositeFeatureName Rollenname der gegenueberliegenden Beziehungsrolle
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     * @param unmodifiable not changeable relation list
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, int featureIndex, String featureName,
            int oppositeFeatureIndex, String oppositeFeatureName, boolean trackChanges,
            boolean unmodifiable) {
        super(owner, false, featureIndex, featureName, oppositeFeatureIndex,
                oppositeFeatureName, trackChanges, unmodifiable);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, int featureIndex, String featureName,
            boolean trackChanges) {
        // Without an opposite role, -1 and null are passed; canBeElementAdded and
        // canBeElementRemoved then skip the opposite-role write check because _oppositeRoleName is
        // null.
        this(owner, false, featureIndex, featureName, -1, null, trackChanges);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param detached Assoziation bei doppelter Aggregation
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean detached,
            int featureIndex, String featureName, boolean trackChanges) {
        this(owner, detached, featureIndex, featureName, -1, null, trackChanges);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param detached Assoziation bei doppelter Aggregation
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     * @param unmodifiable not changeable relation list
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean detached,
            int featureIndex, String featureName, boolean trackChanges, boolean unmodifiable) {
        this(owner, detached, featureIndex, featureName, -1, null, trackChanges, unmodifiable);
    }

    /**
     * Ininitalisierungkonstruktor
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     * @param unmodifiable not changeable relation list
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, int featureIndex, String featureName,
            boolean trackChanges, boolean unmodifiable) {
        this(owner, false, featureIndex, featureName, -1, null, trackChanges, unmodifiable);
    }

    /**
     * Erzeugt eine Liste mit vorgegebenen Elementen; die Liste wird nicht als detached markiert.
     * @param owner Eigentuemer der gespeicherten Beziehungen
     * @param detached Assoziation bei doppelter Aggregation
     * @param featureIndex Index der Beziehungsrolle
     * @param featureName Rollenname
     * @param oppositeFeatureIndex Index der gegenueberliegenden Beziehungsrolle
     * @param oppositeFeatureName Rollenname der gegenueberliegenden Beziehungsrolle
     * @param trackChanges Flag, ob Aenderungen verfolgt werden sollen
     * @param unmodifiable not changeable relation list
     * @param unmanagedList Elemente der Liste
     */
    protected MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean detached, int featureIndex,
            String featureName, int oppositeFeatureIndex, String oppositeFeatureName,
            boolean trackChanges, boolean unmodifiable, IModificationCountProvidable<Object> unmanagedList) {
        super(owner, detached, featureIndex, featureName, oppositeFeatureIndex,
                oppositeFeatureName, trackChanges, unmodifiable);
        // The super constructor may have marked the list detached from the flag; this list always
        // ends up not detached, whatever was passed.
        setDetached(false);
        // The given element list replaces the one the super constructor set up, so callers can
        // share or supply their own backing list.
        this.unmanagedList = unmanagedList;
    }

    /////////////////////////////// Internal modifications

    /**
     * Fuegt ein Element an der angegebenen Position ein; ohne Schreibrecht wird nichts veraendert.
     *
     * @param index index of the element to add.
     * @param o object to add.
     */
    @Override
    public void add(int index, Object o) {
        if (!isAccessRestrictedList())
        {
            super.add(index, o);
        }
        else
        {
            // Without write access on a restricted list this insert does nothing and throws
            // nothing, unlike add(Object), which throws.
            if (_owner.hasWriteAccess(_roleName))
            {
                // Index 0 means the front in both views, so only positive indexes need translating
                // from visible positions to backing-list positions.
                if (index>0)
                {
                    super.add(toUnmanagedIndex(index), o);
                }
                else
                {
                    super.add(index, o);
                }
            }
        }
    }

    /**
     * Fuegt ein Element am Ende der Liste ein.
     * 
     * @see java.util.List#add(java.lang.Object)
     * @param o Object to be appended to this list.
     * @return result of the underlying list operation
     * @throws GUnauthorizedModelAccessException ohne Schreibrecht auf die Rolle
     */
    @Override
    public boolean add(Object o) {
        if (!isAccessRestrictedList())
        {
            return super.add(o);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                return super.add(o);
            }
            else
            {
                // A missing write right is reported as an exception here, while add(int, Object),
                // addAll(int, Collection), clear and retainAll return quietly instead.
                throw new GUnauthorizedModelAccessException("no right to change relation " + this._roleName, this._owner);
            }
        }
    }

    /**
     * fuegt die uebergebene Collection am Ende der Liste ein.
     * 
     * @see java.util.List#addAll(java.util.Collection)
     * @param c Collection which elements will be appended to this list.
     * @return result of the underlying list operation
     * @throws GUnauthorizedModelAccessException ohne Schreibrecht auf die Rolle
     */
    @Override
    public boolean addAll(Collection c) {
        if (!isAccessRestrictedList())
        {
            return super.addAll(c);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                return super.addAll(c);
            }
            else
            {
                throw new GUnauthorizedModelAccessException("no right to change relation " + this._roleName,this._owner);
            }
        }
    }

    /**
     * fuegt die uebergebene Collection an der angegebenen Position ein; ohne Schreibrecht wird false geliefert.
     * 
     * @see java.util.List#addAll(int, java.util.Collection)
     * @param index index at which to insert first element from the specified collection.
     * @param c elements to be inserted into this list.
     * @return result of the underlying list operation, false without write access
     */
    @Override
    public boolean addAll(int index, Collection c) {
        if (!isAccessRestrictedList())
        {
            return super.addAll(index, c);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                // The visible index is passed on unchanged: each element is inserted through
                // add(int, Object), which translates its position to the backing list.
                return super.addAll(index, c);
            }
            else
            {
                // Returning false signals "unchanged" rather than an error, so callers cannot tell
                // a missing right from an empty collection.
                return false;
            }
        }
    }

    /**
     * loescht alle Elemente dieser Liste; ohne Schreibrecht wird nichts veraendert.
     * 
     * @see java.util.List#clear()
     */
    @Override
    public void clear() {
        if (!isAccessRestrictedList())
        {
            super.clear();
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                super.clear();
            }
        }
    }

    /**
     * adds the object {@code o} to this relation.
     * 
     * @param o object to add to this relation.
     * @throws GUnauthorizedModelAccessException without write access to the role
     */
    @Override
    public void internalAdd(Object o) {
        if (!isAccessRestrictedList())
        {
            super.internalAdd(o);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                super.internalAdd(o);
            }
            else
            {
                throw new GUnauthorizedModelAccessException("no right to change relation " + this._roleName,this._owner);
            }
        }
    }

    /**
     * removes the object {@code o} from this relation.
     * 
     * @param o object to remove from this relation.
     * @throws GUnauthorizedModelAccessException without write access to the role
     */
    @Override
    public void internalRemove(Object o) {
        if (!isAccessRestrictedList())
        {
            super.internalRemove(o);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                super.internalRemove(o);
            }
            else
            {
                throw new GUnauthorizedModelAccessException("no right to change relation " + this._roleName,this._owner);
            }
        }
    }

    /**
     * removes the element at the specified index in this list.
     *
     * @param index index of the element to remove.
     * @return the element that was removed from this list, null without write access.
     */
    @Override
    public Object remove(int index) {
        if (!isAccessRestrictedList())
        {
            return super.remove(index);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                // public int size() already consideres access control so it is
                // valid that index >= size()
                return super.remove(toUnmanagedIndex(index));
            }
            else
            {
                // null is returned without write access, which looks the same as removing a null
                // element.
                return null;
            }
        }
    }

    /**
     * loescht das uebergebene Element.
     * 
     * @see java.util.List#remove(java.lang.Object)
     * @param o element to be removed from this list, if present.
     * @return result of the underlying list operation
     * @throws GUnauthorizedModelAccessException ohne Schreibrecht auf die Rolle
     */
    @Override
    public boolean remove(Object o) {
        if (!isAccessRestrictedList())
        {
            return super.remove(o);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                return super.remove(o);
            }
            else
            {
                throw new GUnauthorizedModelAccessException("no right to change relation " + this._roleName,this._owner);
            }
        }
    }
    
    /**
     * entfernt alle Objekte dieser Liste, die auch in der uebergebenen Collection enthalten sind. 
     * 
     * @see java.util.List#removeAll(java.util.Collection)
     * @param c Collection containing elements to be removed from this list.
     * @return true if this list changed as a result of the call.
     * @throws GUnauthorizedModelAccessException ohne Schreibrecht auf die Rolle
     */
    @Override
    public boolean removeAll(Collection c) 
    {
        if (!isAccessRestrictedList())
        {
            return super.removeAll(c);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                return super.removeAll(c);
            }
            else
            {
                throw new GUnauthorizedModelAccessException("no right to change relation " + this._roleName,this._owner);
            }
        }
    }

    /**
     * behaelt nur die Objekte, die in der uebergebenen Collection enthalten sind; ohne Schreibrecht false.
     * 
     * @see java.util.List#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection c) {
        if (!isAccessRestrictedList())
        {
            return super.retainAll(c);
        }
        else
        {
            if (_owner.hasWriteAccess(_roleName))
            {
                return super.retainAll(c);
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Setzen an einer bestimmten Position wird nicht unterstuetzt.
     * 
     * @see java.util.List#set(int, java.lang.Object)
     * @throws UnsupportedOperationException immer
     */
    @Override
    public Object set(int index, Object element) {
        // Rejected in every mode, restricted or not, so no caller can overwrite a position
        // directly.
        throw new UnsupportedOperationException("set at specific index ist not supported");
    }

    /////////////////////////////// Query operations

    /**
     * prueft, ob das uebergebene Element zugreifbar und enthalten ist.
     * 
     * @see java.util.List#contains(java.lang.Object)
     * @param object Element whose presence in this collection is to be tested.
     * @return true if this list contains the specified element.
     */
    @Override
    public boolean contains(Object object) {
        // Inaccessible elements are reported as absent even when they are stored, so contains
        // agrees with size and iteration.
        if (!isObjectAccessible(object))
        {
            return false;
        }
        return super.contains(object);
    }

    /**
     * prueft, ob alle Elemente der uebergebenen Collection in dieser Liste enthalten sind;
     * ohne Leserecht auf die Rolle wird false geliefert.
     * 
     * @see java.util.List#containsAll(java.util.Collection)
     * @param c collection of elements to be checked for containment in this collection.
     * @return true if this collection contains all of the elements in the specified collection.
     */
    @Override
    public boolean containsAll(Collection c) {
        if (!isAccessRestrictedList())
        {
            return super.containsAll(c);
        }
        else
        {
            if (!_owner.hasReadAccess(_roleName))
            {
                return false;
            }
            // Elements are checked one by one through contains so each is filtered by
            // isObjectAccessible.
            checkNotNull(c);
            Iterator iterator = c.iterator();
            while (iterator.hasNext()) {
                if (!contains(iterator.next())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * liefert das Element am angegebenen Index; ohne Leserecht auf die Rolle wird null geliefert.
     * 
     * @see java.util.List#get(int)
     * @param index index of the element to return.
     * @return element at the given position.
     */
    @Override
    public Object get(int index) {
        if (!isAccessRestrictedList())
        {
            return super.get(index);
        }
        else
        {
            if (!_owner.hasReadAccess(_roleName))
            {
                return null;
            }
            // Bounds are checked against the visible index before translation, so an index beyond
            // the visible elements fails even if the backing list is longer.
            checkInBounds(index);
            return super.get(toUnmanagedIndex(index));
        }
    }

    /**
     * liefert das erste Vorkommen des uebergebenen Objects. <br>
     * mit Beruecksichtigung der Zugriffsrechte (Die Funkion macht MDF_Objekte read access pruefung )
     * 
     * @see java.util.List#indexOf(java.lang.Object)
     * @param object Object that is to be returned.
     * @return smallest index for the specified element.
     */
    @Override
    public int indexOf(Object object) {
        if (!isAccessRestrictedList())
        {
            return super.indexOf(object);
        }
        else
        {
            if (!_owner.hasReadAccess(_roleName))
            {
                return -1;
            }
            int i = 0;
            // In the null branch only readable entries advance the counter, so the result is a
            // visible index; a null entry is returned before the readability check.
            if (object == null) {
                for (ListIterator iter = listIterator(); iter.hasNext();) {
                    MDFObject listObject = (MDFObject) iter.next();
                    if (listObject == null)
                    {
                        return i;
                    }
                    // nachsehen ob das Objekt zurückgegeben werden darf a.k.a. lesbar ist
                    if (listObject.hasReadAccess()) {
                        i++;
                    }
                }
                return -1;
            }
            else {
                // In the non-null branch every entry advances the counter, so the result counts
                // all entries listIterator returns, readable or not.
                for (ListIterator iter = listIterator(); iter.hasNext();) {
                    MDFObject listObject = (MDFObject) iter.next();
                    if (object.equals(listObject))
                    {
                        return i;
                    }
                    i++;
                }
                return -1;
            }
        }
    }

    /**
     * Liefert true, wenn die Relation keine sichtbaren Elemente enthaelt.
     * @return true, wenn Relation leer ist
     * @see #size()
     */
    @Override
    public boolean isEmpty() {
        // Unlike most methods, this read check is made even when the list is not access
        // restricted.
        if (!_owner.hasReadAccess(_roleName))
        {
            return true;
        }
        for (Iterator iterator = internalGetList().iterator(); iterator.hasNext(); ) {
            Object object = iterator.next();
            if (isObjectVisible(object)) {
                // sobald ein sichtbares Element gefunden wurde, ist die Liste nicht leer
                return false;
            }
        }
        return true;
    }

    /**
     * liefert wie {@link #indexOf(Object)} das erste Vorkommen des uebergebenen Objects.
     * 
     * @see java.util.List#lastIndexOf(java.lang.Object)
     * @param object Object that is to be returned.
     * @return index for the specified element.
     */
    @Override
    public int lastIndexOf(Object object) {
        // Returns the first match, not the last; duplicates therefore report the lowest index.
        return indexOf(object);
    }

    /**
     * @see java.util.List#iterator()
     * @return leerer Iterator, wenn die Liste leer ist oder das Leserecht fehlt
     */
    @Override
    public Iterator iterator() {
        // An empty backing list short-circuits to an empty iterator before any rights are queried.
        if (!isUnmanagedListEmpty())
        {
            if (!isAccessRestrictedList() || _owner.hasReadAccess(_roleName))
            {
                return super.iterator();
            }
        }
        
        return Collections.emptyList().iterator();
    }

    /**
     * liefert einen ListIterator; ohne Leserecht auf die Rolle einen leeren.
     * 
     * @see java.util.List#listIterator()
     */
    @Override
    public ListIterator listIterator() {
        if (isAccessRestrictedList() && !_owner.hasReadAccess(_roleName))
        {
            return Collections.emptyList().listIterator();
        }
        return super.listIterator();
    }

    /**
     * Bei aktiver Rechteverwaltung nicht unterstuetzt.
     * @see java.util.List#listIterator(int)
     */
    @Override
    public ListIterator listIterator(int index) {
        // Rejected because a start index in visible terms cannot be handed to the backing iterator
        // untranslated.
        if (this._owner.mdfGetOutermostPackage().isRightsManagementActive())
        {
            throw new UnsupportedOperationException();
        }
        else
        {
            // With only scope active the visible start index is translated to its backing-list
            // position, as in get(int) and remove(int).
            if (isAccessRestrictedList())
            {
                return super.listIterator(toUnmanagedIndex(index));
            }
            return super.listIterator(index);
        }
    }

    
    
    /**
     * Bei aktiver Rechteverwaltung nicht unterstuetzt.
     * @see java.util.List#subList(int, int)
     */
    @Override
    public List subList(int fromIndex, int toIndex) {
        // Rejected for the same reason as listIterator(int): visible bounds do not map directly
        // onto backing positions.
        if (this._owner.mdfGetOutermostPackage().isRightsManagementActive())
        {
            throw new UnsupportedOperationException();
        }
        else
        {
            return super.subList(fromIndex, toIndex);
        }
    }

    /**
     * die Groesse der Liste mit Beruecksichtigung der Zugriffsrechte.
     * D.h. die Funktion macht MDFObjekt_read access pruefung
     * 
     * @see java.util.List#size()
     * @return size of this relation.
     */
    @Override
    public int size() {
        // Without read access on the role the size is 0 even for an unrestricted list.
        if (!_owner.hasReadAccess(_roleName))
        {
            return 0;
        }
        // The fast path returns the raw count only when no filtering and no proxies apply;
        // otherwise entries are counted one by one.
        if (!isAccessRestrictedList() && !hasProxys())
        {
            return getSizeOfUnmanagedList();
        }
        int s = 0;
        for (Iterator iterator = internalGetList().iterator(); iterator.hasNext(); ) 
        {
            Object object = iterator.next();
            if (isObjectVisible(object)) {
                s++;
            }
        }
        return s;
    }

    /**
     * liefert eine Copy dieser Liste in einem Object Array zurueck.
     * 
     * @see java.util.List#toArray()
     * @return all objects of this relation as an array.
     */
    @Override
    public Object[] toArray() {

        if (!isAccessRestrictedList())
        {
            // Unrestricted lists still drop MDFNoReadAccessProxy entries, so the array can be
            // shorter than the backing list.
            return getMDFNotVisibleObjectProxyFreeList(getLoadedList()).toArray();
        }
        else
        {
            if (!_owner.hasReadAccess(_roleName))
            {
                return Collections.emptyList().toArray();
            }
            if (hasProxys())
            {
                // When the proxies cannot be loaded, the accessible elements are returned with
                // their proxies still in place.
                if (ensureProxysLoaded())
                {
                    return getMDFObjectProxyFreeList(getAccesibleElements()).toArray();
                }
            }
            return getAccesibleElements().toArray();
        }
    }

    /**
     * das gleiche wie {@link #toArray()}, die Elemente werden aber wenn moeglich im uebergebenen Array abgelegt.
     * 
     * @see java.util.List#toArray(java.lang.Object[])
     * @param array the array into which the elements of the list are to be stored,
     * 	      if it is big enough; otherwise, a new array of the same runtime type is allocated
     *        for this purpose.
     * @return an array containing the elements of the list.
     */
    @Override
    public Object[] toArray(Object[] array) {
        if (!isAccessRestrictedList())
        {
            return getMDFNotVisibleObjectProxyFreeList(getLoadedList()).toArray(array);
        }
        else
        {
            if (!_owner.hasReadAccess(_roleName))
            {
                // Without read access no elements are returned, in an array of the caller's
                // runtime type.
                return Collections.emptyList().toArray(array);
            }
            if (hasProxys())
            {
                if (ensureProxysLoaded())
                {
                    return getMDFObjectProxyFreeList(getAccesibleElements()).toArray(array);
                }
            }
            return getAccesibleElements().toArray(array);
        }
    }

    /////////////////////////////// Protected operations

    /**
     * wandelt Index zum Index fuer unmanagedList um
     * @param index Index bezogen auf die sichtbaren Elemente
     * @return fuer unmanagedList passender index
     */
    private int toUnmanagedIndex(int index)
    {
        // Indexes at or past the backing size pass through unchanged, so appending at the end
        // needs no scan.
        if (getSizeOfUnmanagedList()<=index)
        {
            return index;
        }
        else
        {
            // Scans until the (index+1)-th visible entry and returns its backing position.
            // Example: backing [hidden, A, hidden, B] and index 1 give position 3. If the scan
            // finds fewer visible entries, the backing size is returned.
            int position = 0;
            int countVisible=0;
            for (; position<getSizeOfUnmanagedList();position++)
            {
                Object o = getFromUnmanagedList(position);
                if (isObjectVisible(o))
                {
                	countVisible++;
                	if (countVisible>index)
                	{
                		break;
                	}
                }
            }
            return position;
        }
    }
    
    // liefert nur die zugreifbaren Elemente; die interne Liste selbst, wenn alle zugreifbar sind
    private Collection getAccesibleElements()
    {
        Collection collection = internalGetList();
        // Returns the internal list itself when every element is accessible, so callers must not
        // modify the result.
        if (isAccessRestrictedList() && !collection.isEmpty()) 
        {
            List validElementsList = null;
            for (Iterator iterator = collection.iterator(); iterator.hasNext();) 
            {
                Object object = iterator.next();
                if (isObjectAccessible(object)) {
                    if (validElementsList == null) {
                        validElementsList = new ArrayList();
                    }
                    validElementsList.add(object);
                }
            }
            if (validElementsList == null) {
                // An empty immutable list stands for "nothing accessible"; no ArrayList is created
                // in that case.
                collection = Collections.emptyList();
            } else if (validElementsList.size() != collection.size()) {
                collection = validElementsList;
            }
        }
        return collection;
    }

    // ********************* Scoping und Rechte Unterstützung

    /**
     * Gibt an, ob diese Liste Scope/Rechte Handling benoetigt oder nicht.
     * 
     * @return true: wenn Scope/Rechte Handling noetig<br>
     *         false: wenn kein Scope/Rechte Handling noetig
     */
    @Override
    protected boolean isAccessRestrictedList() {
        // Either scope or rights management alone is enough to switch on filtering.
        return this.isScopeActive() || this.isRightsManagementActive();
    }

    /**
     * 
     * @return wenn Rechte Support aktiviert ist, wird true returniert
     */
    @Override
    protected boolean isRightsManagementActive() {
        return this._owner.repository.isRightsManagementActive();
    }

    /**
     * 
     * @return wenn Scope Support aktiviert ist, wird true returniert
     */
    @Override
    protected boolean isScopeActive() {
        return this._owner.repository.getMdfScopeHandler().isScopeActive();
    }
    
    @Override
    protected void canBeElementRemoved(Object element, int index) {
        // The base checks run first; a restricted list also needs write access to the opposite
        // role on the removed element.
        super.canBeElementRemoved(element, index);
        if (this.isAccessRestrictedList()) {
            if (_oppositeRoleName!=null)
            {
                if (element instanceof MDFObjectImpl)
                {
                    if (!((MDFObjectImpl)element).hasWriteAccess(this._oppositeRoleName))
                    {
                        throw new GUnauthorizedModelAccessException("No write access to role " + _oppositeRoleName + " to remove " + element, _owner);
                    }
                }
            }
        }
    }

    @Override
    protected void canBeElementRemoved(Object element) {
        // -1 stands for "no position known" and goes into the indexed check.
        this.canBeElementRemoved(element, -1);
    }

    @Override
    protected void canBeElementAdded(Object element) {
        // Adding without a position passes -1 and set_changed true into the full check.
        this.canBeElementAdded(element, -1, true);
    }

    @Override
    protected void canBeElementAdded(Object element, int j, boolean set_changed) {
        // Only MDFObjectImpl elements are checked against the opposite role; other element types
        // pass this extra check.
        super.canBeElementAdded(element, j, set_changed);
        if (this.isAccessRestrictedList()) {
            if (_oppositeRoleName!=null)
            {
                if (element instanceof MDFObjectImpl)
                {
                    if (!((MDFObjectImpl)element).hasWriteAccess(this._oppositeRoleName))
                    {
                        throw new GUnauthorizedModelAccessException("No write access to role " + _oppositeRoleName + " to add " + element, _owner);
                    }
                }
            }
        }
    }

    protected final List getMDFNotVisibleObjectProxyFreeList(List lis)
    {
        // Drops only MDFNoReadAccessProxy entries and returns a new list, so the argument stays
        // unchanged.
        List result = new ArrayList(lis.size());
        for (Object toTest : lis)
        {
            // das Objekt in die Liste tun wenn es kein Proxy ist
            if (!(toTest instanceof MDFNoReadAccessProxy))
            {
                result.add(toTest);
            }
        }
        return result;
    }

}
