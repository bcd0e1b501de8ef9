package vellavex.mdf.modification;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Static helpers that look up the IAdditionalModificationStateHandler OSGi service and use it to
 * request the object states a modification needs.
 */
public class AdditionalModificationStateUtil {
	/**
	 * Funktion zur Erzeugung eines Exemplars der Schnittstelle
	 * {@link IAdditionalModificationStateHandler}; es wird ein Dienst mit
	 * entsprechenden Namen ermittelt und das zugehörige Exemplar zurückgerugen;
	 * mit dieser Schnittstelle ist es möglich zu prüfen, welche
	 * Objektzustände für Exemplare mit den entsprechenden Eigenschaften
	 * jeweils zur Modifikation angefordert werden können
	 * 
	 * @return Exemplar der Schnittstelle
	 *         {@link IAdditionalModificationStateHandler}; ist kein Dienst
	 *         registriert, wird <code>null</code> zurückgegeben
	 * 
	 */
	public static IAdditionalModificationStateHandler getAdditionalModificationStateHandler() {
		// Dienst ermitteln
		
		BundleContext bundleContext = MDFActivator.getDefault().getBundle()
				.getBundleContext();
		
		// Stays null when the lookup throws or no service is registered, and both cases end in the
		// warning branch below.
		ServiceReference[] serviceReferences = null;
		try {
			// A null filter matches every registration under the interface name. The framework
			// returns null, not an empty array, when nothing matches.
			serviceReferences = bundleContext.getServiceReferences(
					IAdditionalModificationStateHandler.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			// With a null filter no syntax error can come from the filter itself. The exception is
			// only logged, and the method falls through to the null result.
			Log.logException("", e);
		}
		
		// Only the first reference is used when several handlers are registered. The framework
		// does not guarantee which one comes first.
		if (serviceReferences != null && serviceReferences.length >= 1) {
			// getService counts a use of the service, and the matching ungetService is never
			// called here. The result can still be null if the service was unregistered after the
			// lookup.
			return (IAdditionalModificationStateHandler) bundleContext
					.getService(serviceReferences[0]);
		} else {
			// Dienst ist nicht registriert
			
			Log
					.warning(
							"currently no service registered for {0}", IAdditionalModificationStateHandler.class.getName()); //$NON-NLS-1$
			// Callers must check for null. handleAdditionalRequiredModifiableStates below does
			// not, so a missing service surfaces there as a NullPointerException.
			return null;
		}
	}
	
	/**
	 * Hilfsfunktion zur Prüfung der erforderlichen Objektzustände und der
	 * Anforderung der entsprechenden Zustände; Objektzustände, welche nicht für
	 * die Zielressourcen erlangt werden können, lösen hier eine Ausnahme aus;
	 * die Prüfung und Anforderung der erforderlichen Objektzustände wird hier
	 * dem Exemplar einer Schnittstelle
	 * {@link IAdditionalModificationStateHandler} delegiert; dessen Funktion
	 * {@link IAdditionalModificationStateHandler#handleAdditionalRequiredModifiableStates(Map, boolean, boolean)}
	 * wird genutzt um die Modifikation durchzuführen; wird dabei eine
	 * Ausnahmebedingung ermittelt, wird diese mit der Laufzeitausnahme
	 * {@link RuntimeException} umgesetzt
	 * 
	 * @param requiredStates
	 *            Informationen zur Behandlung von Objektzuständen; die
	 *            Informationen sind dabei in folgender Art und Weise gegeben:
	 *            <table>
	 *            <tr>
	 *            <td><b>Schlüssel</b></td>
	 *            <td><b>Inhalte</b></td>
	 *            </tr>
	 *            <tr>
	 *            <td><nobr>{@link IAdditionalModificationStateHandler#MISSING_MODIFIABLE_STATES}</nobr></td>
	 *            <td>Abbildung von Objekten mit fehlenden Zuständen auf die
	 *            geforderten Zustände</td>
	 *            </tr>
	 *            </table>
	 * @param ignoreCheckInStates
	 *            Information ob beim späteren Einchecken der Modifikation die
	 *            Einchecksperre ignoriert wird ( <code>true</code> ) oder
	 *            beachtet wird ( <code>false</code> )
	 * 
	 * @throws RuntimeException
	 *             Anforderung der erforderlichen Zustände wurde abgelehnt
	 * 
	 * @see IAdditionalModificationStateHandler
	 * @see IAdditionalModificationStateHandler#handleAdditionalRequiredModifiableStates(Map, boolean, boolean)
	 *  
	 */
	public static void handleAdditionalRequiredModifiableStates(
			Map<String,Map<ModifiableObjectWrapper,Set<ModifiableState>>> requiredStates, boolean ignoreCheckInStates) {
		// Service suchen

		IAdditionalModificationStateHandler serviceInstance = AdditionalModificationStateUtil
				.getAdditionalModificationStateHandler();

		// Prüfung und
		// Anforderung
		// der erforderlichen
		// zusätzlichen
		// Zustände für
		// das Einchecken
		try {
			// Always called with interactive set to false, so the handler may not offer the user
			// any choices here. A rejected request only comes back as a status.
			IStatus handlingStatus = serviceInstance
					.handleAdditionalRequiredModifiableStates(
							requiredStates, ignoreCheckInStates, false);

			// Fehlerbehandlung
			// bei Ausnahme aufgrund
			// der Anforderungen in
			// entsprechende
			// Laufzeitausnahme
			// umsetzen

			if (!handlingStatus.isOK()) {
				// Any status that is not OK counts as a rejection, including warning and info
				// statuses. Only the status message is carried over, not its code or child
				// statuses.
				throw new RuntimeException(handlingStatus.getMessage());
			}
		} catch (ExecutionException e) {
			// The checked ExecutionException is wrapped unchanged as the cause, so callers need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}
	
}
