package vellavex.mdf.modification;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Answers which modifiable states an object or feature needs and whether it may be changed or
 * deleted. The three getRefObjectModifiableState overloads differ only in how the target is named:
 * whole object, object plus feature name, or wrapper.
 */
public interface IModifiableChecker {
	/**
	 * Function to describe explicitly the needed locks for the corresponding
	 * reference object;
	 * 
	 * @param refObject
	 *            reference on object to check for required locks
	 * 
	 * @return information about required _locks within the element list
	 * @see IModifiableChecker#getRefObjectModifiableState(RefObject, String)
	 */
	Set<ModifiableState> getRefObjectModifiableState(RefObject refObject);

	/**
	 * Funktion zur expliziten Beschreibung der benötigten Sperren aus Sicht der
	 * Synchronisierung für das entsprechende Referenzobjekt
	 * 
	 * @param refObject
	 *            Referenz auf dem Objekte, für welche die Sperren angefordert
	 *            werden sollen
	 * @param refFeatureObjectInfo
	 *            Information zur Feature, für welche die Sperren eingerichtet
	 *            werden sollen ( <code>null</code> - für Gesamtobjekt )
	 * 
	 * @return Information zu den benötigten Sperren aus Sicht der
	 *         Synchronisierung
	 * 
	 * @see #getRefObjectModifiableState(RefObject)
	 */
	Set<ModifiableState> getRefObjectModifiableState(RefObject refObject,
			String refFeatureObjectInfo);
	
	/**
	 * Funktion zur Anforderung der benötigten Zustände aus Sicht der
	 * Synchronisierung für das entsprechende Referenzobjekt; die benötigten
	 * Zustände werden anhand des Wrappers gewonnen und analog zur Methode
	 * <code>getRefObjectModifiableState(refObject, featureInfo)</code>
	 * 
	 * @param modifiableObjectWrapper
	 *            Wrapper auf den Daten, zu welchen die benötigten Zuständen
	 *            angefordert werden sollen
	 * 
	 * @return Information zu den benötigten Zuständen aus Sicht der
	 *         Synchronisierung
	 * 
	 * @see #getRefObjectModifiableState(RefObject, String)
	 */
	Set<ModifiableState> getRefObjectModifiableState(
			ModifiableObjectWrapper modifiableObjectWrapper);
	
	
	/**
	 * Funktion zur Ermittlung, ob das Referenzobjekt aus sachlogischer Sicht
	 * von der Nutzungsstelle gelöscht werden darf; beispielsweise darf bei der
	 * Darstellung von Includes ein entsprechendes Objekt nicht auf der Seite
	 * der Nutzungsstelle gelöscht werdem sondern dies ist nur auf der
	 * entsprechenden _Definitionsstelle möglich
	 * 
	 * @param refObject
	 *            Referenzobjekt, für welches der Status der Löschbarkeit
	 *            ermittelt werden soll
	 * 
	 * @return Information, ob das entsprechende Objekt vom Anwender gelöscht
	 *         werden darf
	 */
	boolean isRefObjectDeletable(RefObject refObject);

	/**
	 * Funktion zur Ermittlung, ob das <code>refObject</code> aufgrund der
	 * Eigenschaften im Metamodell nicht über das Unternehmens-Modeling geändert
	 * bzw. gelöscht werden darf; beispielsweise sind Features, welche keine
	 * _Datenbank-Id besitzen, nicht veränderungsfähig
	 * 
	 * @param refObject
	 *            Referenzobjekt, für welches der Status der Veränderbarkeit
	 *            ermittelt werden soll
	 * @param featureName
	 *            Name aus dem Metamodell für das Feature, für welches die
	 *            Veränderbarkeit ermittelt werden soll
	 * 
	 * @return Information, ob das entsprechende Objekt bzw. die Eigenschaft
	 *         davon aufgrund des Metamodells nicht über das
	 *         Unternehmens-Modeling geändert bzw. gelöscht werden darf
	 */
	boolean isRefObjectReadOnlyByMetamodelFeature(RefObject refObject,
			String featureName);

	/**
	 * Function that returns the states that are required for copying
	 * and pasting RefObjects. Note that the state look-up is contextual, so
	 * that an element may have different states when it is copied
	 * than when it is modified
	 * 
	 * @param mdfOutermostPackage The outermost package
	 * @param elements The object to be copied
	 * @return Returns a Map of all RefObjects with their required states. Objects
	 *         that have the state {@link ModifiableState#LOCKED_ONLY} are
	 *         represented by a {@link ModifiableObjectWrapper} with the
	 *         empty string (<code>""</code>) as a feature name.
	 * 
	 * @see IRequiredModifiableStatesInformation
	 */
	Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesRelationsForCopy(
			MDFOutermostPackage mdfOutermostPackage, Collection<RefObject> elements);

}
