package vellavex.mdf.modification;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Liste der existierenden Modifikationsstände für _eine Verwendung im MDF
 * 
 * <br>
 */
public enum ModifiableState {

    /**
     * Sperre zum Auschecken des aktuellen Objekts ("AuscheckZustand")
     */
    CHECKED_OUT,

    /**
     * Exklusive Sperre zum Ändern des Objekts.
     * 
     * @see ModifiableState#CHANGEABLE
     */
    LOCKED,

    /**
     * Sperre zum gemeinsamen lesenden Zugriff auf das Objekt
     */
    SHARED_LOCKED,

    /**
     * Sperre zum gemeinsamen lesenden Zugriff auf den Teilbaum dieses Containers und auf das Objekt
     */
    SHARED_TREE_LOCKED,

    /**
     * Exklusive Sperre zum Ändern des Teilbaums dieses Containers und auf das Objekt
     */
    TREE_LOCKED,

    /**
     * Recht zum Schreibzugriff auf das Objekt und sein Nutzfeld ("Datablock")
     * 
     * @see ModifiableState#CHANGEABLE
     */
    WRITE_ACCESS,

    /**
     * Recht zum Schreibzugriff auf das Objekt und sein Nutzfeld ("Datablock")
     * 
     * @see ModifiableState#WRITE_ACCESS
     */
    CHANGEABLE,

    /**
     * Recht zum Wiederverwenden des bereits als "Änderbar" existierenden Objektes also keine Neuanlage erlaubt
     * 
     */
    REUSABLE,

    /**
     * Muss das Objekt verändert werden und darf es nicht nur gelesen werden, dann muss es im Besitz des Nutzers sein.
     */
    OWNERSHIP;

    /**
     * Sicht auf alle verfügbaren Modifikationsstände als unveränderliche Menge ({@link Set}); diese Liste verwendet die
     * Menge <code>ModifiableState.values()</code> und und erzeugt für dieses ein entsprechendes unveränderliches
     * Exemplar, welches im Verlauf des Programms verwendet werden darf
     * 
     * @see Collections#unmodifiableSet
     */
    public static final Set<ModifiableState> ALL_AVAILABLE_STATES = Collections.unmodifiableSet(EnumSet
            .allOf(ModifiableState.class));

    /**
     * Menge für explizite Editierbarkeit der Version; ist in dieser Menge ein entsprechender Modifikationsstand
     * vorhanden, dann kann die zugehörige Version Veränderungen unterworfen werden; dabei wird eine exclusive Sperre
     * auf dem entsprechenden Objekt eingerichtet; ACHTUNG, diese Sperre lässt keine parallele (d.h. gleichzeitige)
     * Modifikation zu
     */
    public static final Set<ModifiableState> EDITABLE_VERSION = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT,
            LOCKED, WRITE_ACCESS, CHANGEABLE, OWNERSHIP));

    /**
     * Menge für explizite Editierbarkeit des Objektinhaltes im Gegensatz zur Editierbarkeit der Version; ist in dieser
     * Menge ein entsprechender Modifikationsstand vorhanden, dann kann der zugehörige Datenanteil Veränderungen
     * unterworfen werden; dabei wird eine shared lock Sperre eingerichtet; diese lässt gleichzeitig andere Änderungen
     * an der Version zu
     */
    public static final Set<ModifiableState> EDITABLE_CONTENT = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT,
            SHARED_LOCKED, WRITE_ACCESS, CHANGEABLE, OWNERSHIP));

    /**
     * Menge für explizite Editierbarkeit des Objektkontext oder für nicht-finalisierbaren Objektdaten ("Locked"); der
     * Begriff "Kontext" ist relativ wage zu verstehen und hängt vom Zusammenhang ab; ist in dieser Menge ein
     * entsprechender Modifikationsstand vorhanden, dann kann der zugehörige Datenanteil Veränderungen unterworfen
     * werden
     */
    public static final Set<ModifiableState> EDITABLE_CONTEXT_OR_NON_FINALIZABLE = Collections.unmodifiableSet(EnumSet
            .of(LOCKED, WRITE_ACCESS, CHANGEABLE, OWNERSHIP));

    /**
     * Kennzeichnung erforderlicher Zustand sobald ein Element gelocked werden muss
     */
    public static final Set<ModifiableState> LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(LOCKED));

    /**
     * Kennzeichnung erforderlicher Zustand um den Element gemeinsamen lesenden Zugriff zu erlauben
     */
    public static final Set<ModifiableState> SHARED_LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(SHARED_LOCKED));

    /**
     * Kennzeichnung erforderlicher Zustand sobald ein Element schreibbar sein muss
     */
    public static final Set<ModifiableState> WRITEABLE = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS,
            CHANGEABLE, OWNERSHIP));

    /**
     * Menge für explizite Editierbarkeit der Version; ACHTUNG: benötigt aber schon vorher ausgecheckten Zustand
     */
    public static final Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED = Collections.unmodifiableSet(EnumSet.of(
            CHECKED_OUT, WRITE_ACCESS, CHANGEABLE, OWNERSHIP));

    /**
     * Menge ohne Statis eine für ein Objekt veränderbar ist; spezielle Gegengewicht dazu bildet die Oporientierte
     * Repräsentation von <code>null</code>, welches als "nicht-freigegebenen" Interpretiert wird und andere Prüfungen
     * obstantiell auffliegen lassen sollte
     */
    public static final Set<ModifiableState> EDITABLE_NOTHING = Collections.unmodifiableSet(EnumSet
            .noneOf(ModifiableState.class));

    /**
     * Compares by name, so the order of the branches does not matter. REUSABLE has no branch and
     * shows its constant name. A missing bundle key shows the key itself.
     */
    public String getDisplayName() {
        if (CHECKED_OUT.name().equals(name())) {
            return Messages.getString("ModifiableStates.CHECKED_OUT"); //$NON-NLS-1$
        } else if (LOCKED.name().equals(name())) {
            return Messages.getString("ModifiableStates.LOCKED"); //$NON-NLS-1$
        } else if (SHARED_TREE_LOCKED.name().equals(name())) {
            return Messages.getString("ModifiableStates.SHARED_TREE_LOCKED"); //$NON-NLS-1$
        } else if (SHARED_LOCKED.name().equals(name())) {
            return Messages.getString("ModifiableStates.SHARED_LOCKED"); //$NON-NLS-1$
        } else if (TREE_LOCKED.name().equals(name())) {
            return Messages.getString("ModifiableStates.TREE_LOCKED"); //$NON-NLS-1$
        } else if (WRITE_ACCESS.name().equals(name())) {
            return Messages.getString("ModifiableStates.WRITE_ACCESS"); //$NON-NLS-1$
        } else if (CHANGEABLE.name().equals(name())) {
            return Messages.getString("ModifiableStates.CHANGEABLE"); //$NON-NLS-1$
        } else if (OWNERSHIP.name().equals(name())) {
            return Messages.getString("ModifiableStates.OWNERSHIP"); //$NON-NLS-1$
        } else {
            return name();
        }
    }

    /**
     * Clone the the modifiable states given in by <code>modifiableStates</code> into a new <code>EnumSet</code>.
     * Returns <code>null</code> if <code>modifiableStates</code> is <code>null</code> or empty.
     * 
     * Since the returned <code>EnumSet</code> is modifiable it may be of use.
     * 
     * @param modifiableStates
     *            which are to be first cloned then used.
     * @return Returns <code>EnumSet</code> of modifiable states with the states given in <code>modifiableStates</code>
     *         if it is not null and not empty, <code>null</code> otherwise.
     */
    public static EnumSet<ModifiableState> getAsEnumSet(Collection<ModifiableState> modifiableStates) {
        // Null and empty input both return null rather than an empty set. Callers must not treat
        // the result as never null. EnumSet.copyOf on an empty plain Collection would throw, and
        // the empty check keeps that from happening.
        return modifiableStates == null || modifiableStates.isEmpty() ? null : EnumSet.copyOf(modifiableStates);
    }

}
