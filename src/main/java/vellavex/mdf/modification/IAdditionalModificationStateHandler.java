package vellavex.mdf.modification;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;

/**
 * Service interface looked up through OSGi under its fully qualified name by
 * AdditionalModificationStateUtil.
 */
public interface IAdditionalModificationStateHandler {
    /**
     * Key into the outer map of requiredStates. Its value maps each object that lacks states to
     * the states it still needs.
     */
    public static final String MISSING_MODIFIABLE_STATES = "MissingModifiableStates"; //$NON-NLS-1$

    /**
     * Funktion zur Prüfung der Voraussetzungen bzw. sich ergebenden zusätzl.
     * Anforderungen in diesem Zusammenhang für eine Modifikation bzw. das
     * nachfolgende Einchecken; dabei wird geprüft, ob die erforderlichen
     * Objektzustände für die betroffenen MDF-Containment-Baumteile gesetzt
     * werden können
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
     *            <td>{@link IAdditionalModificationStateHandler#MISSING_MODIFIABLE_STATES}</td>
     *            <td>Abbildung von Objekten mit fehlenden Zuständen auf die
     *            geforderten Zustände</td>
     *            </tr>
     *            </table>
     * @param ignoreCheckInStates
     *            Information ob beim späteren Einchecken der Modifikation die
     *            Einchecksperre ignoriert wird ( <code>true</code> ) oder
     *            beachtet wird ( <code>false</code> )
     * @param interactive Informationen ob die Funktion interaktiv arbeiten darf, also dem Anwender Auswahlen anbieten darf
     *            
     * @return Status der Funktion
     * 
     * @exception ExecutionException
     *                Fehler in der Ausführung des Befehls
     */
    IStatus handleAdditionalRequiredModifiableStates(
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredStates, boolean ignoreCheckInStates, boolean interactive) throws ExecutionException;

    /**
     * The returned status reports the outcome. A caller has to inspect it, because unlike
     * handleAdditionalRequiredModifiableStates no ExecutionException is declared here.
     */
    IStatus performPostOperationLockWithConflictCheck(
            IUndoableOperation operation, IExecutionWithIgnoreCheckInStatesAndLocks operationWithChangedProcessObjects,
            String analysisForId, IProgressMonitor monitor1);
    
}
