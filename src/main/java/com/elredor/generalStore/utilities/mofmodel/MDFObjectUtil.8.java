package com.elredor.generalStore.utilities.mofmodel;

import vellavex.commonresources.utils.ElementCounter;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.Generifier;
import vellavex.utilities.collections.Ref;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class MDFObjectUtil {

	/**
	 * Returns the nearest parent whose composed UUID is a root UUID, or {@code null} if there is none.
	 */
	private static MDFObject getNearestVersionElementParent(MDFObject object) {
		// The start object itself is never returned, even when its own UUID is a root UUID.
		MDFObject parent = object.refImmediateComposite();
		while (parent != null) {
			if (ComposedUUIDParser.parseComposedUUID(parent.getUUID()).isRoot()) {
				return parent;
			}
			parent = parent.refImmediateComposite();
		}
		return null;
	}

	/**
	 * Groups all objects of the package by their type UUID.
	 */
	public static Map<String, Set<MDFObject>> createTypeUUIDToArtifactsCache(MDFOutermostPackage mdfop) {
		Map<String, Set<MDFObject>> typeUUIDToArtifacts = new HashMap<String, Set<MDFObject>>();
		// Objects with an equal type UUID share one set; a null type UUID forms its own group
		// under the null key.
		for (MDFObject artifact : mdfop.getUUID2MDFObject().values()) {
			String typeUUID = artifact.mdfGetTypeUUID();
			if (typeUUIDToArtifacts.containsKey(typeUUID)) {
				typeUUIDToArtifacts.get(typeUUID).add(artifact);
				continue;
			}
			Set<MDFObject> artifacts = new HashSet<MDFObject>();
			artifacts.add(artifact);
			typeUUIDToArtifacts.put(typeUUID, artifacts);
		}
		return typeUUIDToArtifacts;
	}

	public static boolean isOppositeCompositeRelation(MDFObject object, String relationshipName) {
		// Looks at the aggregation of the referenced end itself, while isCompositeRelation looks
		// at the end opposite to it.
		return getReferenceByName(object, relationshipName).getReferencedEnd().getAggregation().equals(
				AggregationKindEnum.COMPOSITE);
	}

	public static boolean isReferenceOrdered(MDFObject object, String relationshipName) {
		return getReferenceByName(object, relationshipName).getMultiplicity().isOrdered();
	}

	public static boolean isCompositeRelation(MDFObject object, String relationshipName) {
		Reference reference = getReferenceByName(object, relationshipName);
		AssociationEnd oppositeAssociationEnd = getOppositeAssociationEnd(reference.getReferencedEnd());
		return AggregationKindEnum.COMPOSITE.equals(oppositeAssociationEnd.getAggregation());
	}

	/**
	 * The context UUID is passed only for container instances; revision and branch are taken from
	 * the container type when there is one, and the reuse sequence only for aliases, otherwise 0.
	 */
	public static String composeUUID(MContainer<?> container, boolean isalias, String localUUID) {
		return ComposedUUIDParser
				.composeUUID(container instanceof MContainerInstance ? container.getUUID() : null,
						isalias, localUUID,
						container.mdfGetContainerType() == null ? null : container
								.mdfGetContainerType().mdfGetRevision(),
						container.mdfGetContainerType() == null ? null : container
								.mdfGetContainerType().mdfGetBranch(),
						isalias ? container.mdfGetLocalReuseSequence() : 0);
	}

	private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe; convertToString synchronizes on
	 * the class, but convertToDate also uses this instance without that lock.
	 */
	private static DateFormat DATE_TIME_FORMATTER = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss,S Z");

	/**
	 * Returns null for a null date; otherwise formats with DATE_TIME_FORMATTER in the JVM default
	 * time zone.
	 */
	public static final synchronized String convertToString(Date date) {
		if (date == null) {
			return null;
		}

		return DATE_TIME_FORMATTER.format(date);
	}

	/**
	 * Wandelt einen {@link String} in ein {@link Date} um. Wenn der String {@code null} oder leer
	 * ist, so wird {@code null} zurückgegeben. Sonst werden nacheinander {@link #parseDate(String)},
	 * {@link #DATE_TIME_FORMATTER} und die beiden älteren Formate versucht. Wenn keines davon klappt,
	 * so wird ein {@link Date} mit null (dem Epochen Zeitpunkt) ausgegeben.
	 */
	public static final Date convertToDate(String date) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		try {
			return parseDate(date);
		} catch (Exception e) {
			// ok, then try something else
		}
		// Parsed second so that strings with an offset other than "+0000", which parseDate
		// rejects, can still be read.
		try {
			return DATE_TIME_FORMATTER.parse(date);
		} catch (ParseException e) {
			// ok, then try something else
		}
		try {
			return DATE_TIME_FORMATTER_OLD_DATE.parse(date);
		} catch (ParseException olde) {
			// ok, then try something else
		}
		try {
			return DATE_TIME_FORMATTER_OLD_DATE2.parse(date);
		} catch (ParseException olde) {
			// nothing more to try
		}
		// an ultima ratio, you understand
		return new Date(0);
	}

	/**
	 * Fixed-position parser for "yyyy/MM/dd HH:mm:ss,S +0000" strings, e.g. "2010/03/05
	 * 14:07:09,123 +0000" gives year 2010, month index 2, day 5, 14:07:09.123 UTC. Separator
	 * characters are skipped by position and not checked, and any other zone than "+0000" is
	 * rejected.
	 */
	public static Date parseDate(String dateStr) throws ParseException {
		int year = Integer.parseInt(dateStr.substring(0, 4)); // yyyy
		// Calendar months are zero-based, so "03" becomes 2.
		int month = Integer.parseInt(dateStr.substring(5, 7)) - 1; // MM
		int date = Integer.parseInt(dateStr.substring(8, 10)); // dd
		int hrs = Integer.parseInt(dateStr.substring(11, 13)); // HH
		int min = Integer.parseInt(dateStr.substring(14, 16)); // mm
		int sec = Integer.parseInt(dateStr.substring(17, 19)); // ss
		// The millisecond digits start at index 20 and run to the next blank, so they may have any
		// length; "5" and "005" both give 5 ms.
		int p		= dateStr.indexOf(" ", 20);
		// A missing blank gives -1; a string shorter than 21 characters instead throws
		// StringIndexOutOfBoundsException from substring, which convertToDate also catches because
		// it catches Exception.
		if (p < 20) {
			throw new ParseException(dateStr, 20);
		}
		int ms = Integer.parseInt(dateStr.substring(20, p));
		String tzStr = dateStr.substring(p + 1);
		// Only UTC is accepted here; other offsets fall through to the SimpleDateFormat parsers in
		// convertToDate.
		if (tzStr.equals("+0000") == false) {
			throw new ParseException(dateStr, p);
		}
		GregorianCalendar calendar = getCalendar();
		// The calendar may be a shared, cached instance, so clearing it drops fields left over
		// from an earlier call; the time zone is then forced to UTC for the same reason.
		calendar.clear();
		calendar.setTimeZone(TIMEZONE_UTC);
		calendar.set(year, month, date, hrs, min, sec);
		// Zero needs no set call because clear() already left the millisecond field at zero.
		if (ms > 0) {
			calendar.set(Calendar.MILLISECOND, ms);
		}
		return calendar.getTime();
	}

	/**
	 * Reuses one GregorianCalendar kept in the "calendarCache" of TempCacheRegistry, creating it
	 * on first use; without that cache a fresh calendar is returned on every call. The cached
	 * instance is shared, so concurrent callers of parseDate work on the same object.
	 */
	private static GregorianCalendar getCalendar() {
		TempCacheRegistry tempCacheRegistry = TempCacheRegistry.getInstance();
		Ref calRef = (Ref) tempCacheRegistry.getCache("calendarCache");
		if (calRef != null) {
			Object calObj = calRef.getValue();
			if (calObj == null) {
				calObj = new GregorianCalendar();
				calRef.setValue(calObj);
			}
			return (GregorianCalendar) calObj;
		} else {
			return new GregorianCalendar();
		}
	}

	private static final DateFormat DATE_TIME_FORMATTER_OLD_DATE;

	private static final DateFormat DATE_TIME_FORMATTER_OLD_DATE2;

	/**
	 * Wandelt ein Datum in einen String um im Format:
	 * <blockquote>
	 * <pre>
	 * [-]CCYY-MM-DDThh:mm:ss[Z|(+|-)hh:mm]
	 * </pre>
	 * </blockquote> Das Zeichen <blockquote>
	 *
	 * <pre>
	 * T
	 * </pre>
	 *
	 * </blockquote> trennt ISO 8601-Datums- und Zeit-Elemente. <br>
	 * Die Bezeichner <blockquote>
	 *
	 * <pre>
	 * CC
	 * </pre>
	 *
	 * </blockquote> und <blockquote>
	 *
	 * <pre>
	 * YY
	 * </pre>
	 *
	 * </blockquote> stehen für die Jahrhundert- und Jahresangabe. <br>
	 * Weitere Bezeichner stehen für: <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * MM
	 * </pre>
	 *
	 * </blockquote> = Monat: 01 bis 12, <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * DD
	 * </pre>
	 *
	 * </blockquote> = Tag: 01 bis 31, <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * hh
	 * </pre>
	 *
	 * </blockquote> = wird durch zwei Ziffern von 00 bis 23 dargestellt, da null
	 * Mitternacht anzeigt, <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * mm
	 * </pre>
	 *
	 * </blockquote> = Minuten: 00 bis 59 und <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * ss
	 * </pre>
	 *
	 * </blockquote> = Sekunden: 00 bis 59. <br>
	 * Vornullen sind erforderlich, wenn der Zahlenwert nur eine Ziffer
	 * enthält. <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * (- oder leer)
	 * </pre>
	 *
	 * </blockquote> Die Bezeichner repräsentieren optional entweder <br>
	 * <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * Z
	 * </pre>
	 *
	 * </blockquote> (Zulu) für universelle Zeit oder <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * (+ oder -)hh:mm
	 * </pre>
	 *
	 * </blockquote> für die relative Zeitzonendifferenz zu UTC. <br>
	 *
	 * </blockquote>
	 *
	 * @param createdAt
	 *            Zu speicherndes Datum
	 * @return String, oder {@code null} falls das Datum {@code null} ist oder nicht formatiert werden konnte
	 */
	public static String convertToISO8601String(Date createdAt) {
		if (createdAt == null) {
			return null;
		}
		DateTimeFormatter isoDTFormatter = ISODateTimeFormat.dateTimeNoMillis();
		try {
			// Formatted in the default time zone of DateTime, with its offset written out and
			// milliseconds dropped, so a round trip through convertFromISO8601String loses the
			// millisecond part.
			return new DateTime(createdAt).toString(isoDTFormatter);
		} catch (Exception e) {
			Log.logException("", //$NON-NLS-1$
					e);
		}
		return null;
	}

	/**
	 * Wandelt einen String in ein Datum um. Zugrunde liegt das Format:
	 * <blockquote> [-]CCYY-MM-DDThh:mm:ss[Z|(+|-)hh:mm]
	 *
	 * <pre>
	 *
	 *
	 * CC = jahrhundert, YY = Jahr, MM = Monat (01 bis 12), DD = Tag (01 bis
	 *  31).
	 *
	 *  Vornullen sind dabei erforderlich.
	 *
	 *  hh = Stunden (00 bis 23, da 00 Mitternacht), mm = Minuten (00 bis 59),
	 *  ss = Sekunden (00 bis 59).
	 * </pre>
	 *
	 * </blockquote> Die Zeichen: <blockquote>
	 * <pre>
	 *
	 *
	 * + oder -
	 * </pre>
	 *
	 * </blockquote> repräsentieren optional entweder <blockquote>
	 * <pre>
	 *
	 *
	 * Z = Zulu
	 * </pre>
	 *
	 * </blockquote> (zu UTC bzw. GMT) oder <blockquote>
	 * <pre>
	 *
	 *
	 * +oder-hh:mm
	 * </pre>
	 *
	 * </blockquote> (Plus oder Minus relativ zu UTC bzw. GMT). Das Zeichen <blockquote>
	 * <pre>
	 *
	 *
	 * T
	 * </pre>
	 *
	 * </blockquote> trennt ISO 8601konform Datums- von Zeitwerten.
	 *
	 * @param createdAtField
	 *
	 * @return Datum oder null, falls String kein Datum enthielt
	 *
	 */
	public static Date convertFromISO8601String(String createdAtField) {
		if (createdAtField == null || createdAtField.isEmpty()) {
			return null;
		}
		DateTimeFormatter isoDTFormatter = ISODateTimeFormat.dateTimeNoMillis();
		try {
			return isoDTFormatter.parseDateTime(createdAtField).toDate();
		} catch (Exception e) {
			// Any string that does not match the format gives null rather than an exception.
			return null;
		}
	}

	public static int getIndexOfChildInParentCompositeRelation(MDFObject child) {
		MDFObject parent = child.refImmediateComposite();
		if (parent != null) {
			Object parentAttribute = parent.mdfGetValue(child.mdfGetImmediateCompositeAttribute());
			if (parentAttribute instanceof List) {
				// Returns -1 when the parent holds the child in a single-valued attribute rather
				// than a list, when the child is not in the list, or when there is no parent.
				return ((List) parentAttribute).indexOf(child);
			}
		}
		return -1;
	}

	private static void recursivlyBuildElementCounter(ElementCounter<Class<? extends MDFObject>> hpsInTypeInstances,
			MDFObject baseObj, MContainerInstance<?> cc) {
		// Recursion stops at objects outside the given container instance or not synced, so their
		// subtrees are never counted even if deeper objects would qualify.
		if (cc.mdfGetContained().contains(baseObj) && ((MDFObjectImpl) baseObj).mdfIsSyncedArtefact()) {
			hpsInTypeInstances.add(baseObj.mdfGetInterfaceClass().asSubclass(MDFObject.class));
			for (MDFObject child : baseObj.mdfGetElementContents()) {
				recursivlyBuildElementCounter(hpsInTypeInstances, child, cc);
			}
		}
	}

	public static <T extends MDFObject> Set<T> filterMultipleReusesFromCollection(Collection<T> source) {
		Set<T> result = new HashSet<T>();
		Set<MContainerType> tmp = new HashSet<MContainerType>();
		for (T object : source) {
			// Keeps only the first object seen per container type; which one is kept depends on
			// the iteration order of the source collection.
			if (tmp.add(object.mdfGetMDFContainer().mdfGetContainerType())) {
				result.add(object);
			}
		}
		return result;
	}

	public static MDFObject getMDFObjectByContainerAndTypeUUID(String uuid, MDFOutermostPackage mdfop) {
		// Direct lookup first; only when it fails is the UUID split into context and object parts
		// and searched inside the reused container.
		MDFObject artifact = mdfop.getElementByUUID(uuid);
		if (artifact == null) {
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			// Without a reused container for the context UUID, or without an object part, the
			// result stays null.
			MContainerInstance container = mdfop.getReusedContainerByUUID(composedUUID.getContextUUID());
			if (container != null) {
				Collection mdfContained = container.mdfGetContained();
				if (composedUUID.getObjectUUID() != null) {
					for (Object containedObj : mdfContained) {
						MDFObject containedMDFObj = (MDFObject) containedObj;
						ComposedUUID innerComposedUUID =
								ComposedUUIDParser.parseComposedUUID(containedMDFObj.getUUID());
						// Matching compares only the object part of the composed UUIDs, ignoring
						// revision and branch; the first match in iteration order wins.
						if (composedUUID.getObjectUUID().equals(innerComposedUUID.getObjectUUID())) {
							return containedMDFObj;
						}
					}
				}
			}
		}
		return artifact;
	}

	/**
	 * Method will create the revision and variant for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision and the
	 *            initial variant
	 * @return {@link IStatus#OK} if creation was successfull, {@link IStatus#CANCEL}
	 *         if the specified {@link MDFObject} is not a supported artifact. If the
	 *         artifact is already at its revision and variant, {@link IStatus#WARNING}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus createInitialRevisionAndVariant(final MDFObject object) {
		return createInitialRevisionAndVariant(object, "-");
	}

	/**
	 * Method will create the revision and variant for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision and the
	 *            initial variant
	 * @param inputVariant
	 *            Variant name to use
	 * @return {@link IStatus#OK} if creation was successfull, {@link IStatus#CANCEL}
	 *         if the specified {@link MDFObject} is not a supported artifact. If the
	 *         artifact is already at its revision and variant, {@link IStatus#WARNING}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus createInitialRevisionAndVariant(final MDFObject object, final String inputVariant) {
		// The caller's variant may be replaced below by an inherited one.
		String variant = inputVariant;
		// OK means the object is a container root without a revision or branch yet; WARNING means
		// both already exist; CANCEL covers null objects, objects without a UUID and non-roots.
		IStatus ret = checkArtifactForInitialRevisionAndVariant(object);
		if (!ret.isOK()) {
			if (ret.getSeverity() == IStatus.WARNING) {
				// revision and variant already exist: only refresh the UUIDs of the contained objects
				for (Object element : object.mdfGetMDFContainer().mdfGetContained()) {
					((MDFObjectImpl) element).mdfUpdateUUIDForContainer();
				}
				return ret;
			} else {
				return ret;
			}
		}
		MDFObject parentArtifact = object.refImmediateComposite();
		// Only the default variant "-" on a newly created object is replaced by the parent's
		// variant, and only when that inherited variant is itself something other than "-".
		if (parentArtifact != null && "-".equals(variant)) {
			if (object.refIsNewObject()) {
				String parentBranch = parentArtifact.mdfGetBranch();
				if (parentBranch != null) {
					String parentVariant = (String) object.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(
							parentBranch);
					if (parentVariant != null && !"-".equals(parentVariant)) {
						// inherit parent variant
						variant = parentVariant;
					}
				}
			}
		}
		// The object part of the current UUID becomes the branch UUID, and its name is registered
		// before the object is morphed onto that branch.
		String uuid = ComposedUUIDParser.extractObjectUUID(object.getUUID());
		object.mdfGetOutermostPackage().addBranchUuid2Name(uuid, variant);
		object.mdfMorphToRevisionBranch(new MDFObject.IRevisionIncrementor() {
			@Override
			public String incrementRevision(String revision) {
				// A missing or empty revision starts at "0"; an existing revision is kept
				// unchanged rather than incremented.
				if (revision == null || revision.equals("")) {
					return "0";//$NON-NLS-1$
				}
				return revision;
			}
		}, uuid, true, false);
		return Status.OK_STATUS;
	}

	private static final MDFObject.IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR;

	/**
	 * Method will create the revision for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision
	 * @return {@link IStatus#OK}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus createInitialRevision(final MDFObject object) {
		// Nothing to do without reusable container support or for objects that are not container
		// roots; both cases still report OK.
		if (!object.mdfGetOutermostPackage().hasReusableContainerSupport()
				|| !object.mdfIsMDFContainerRoot()) {
			return Status.OK_STATUS;
		}
		ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
		// A revision already present is left alone, so repeated calls have no further effect.
		if (parsedUUID.getRevision() != null) {
			return Status.OK_STATUS;
		}
		object.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, null, true, false);
		return Status.OK_STATUS;
	}

	/**
	 * Method will create the revision and variant for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision and the
	 *            initial variant
	 * @param branchName
	 *            Variant name to use
	 * @return {@link IStatus#OK} if creation was successfull, {@link IStatus#CANCEL}
	 *         if the specified {@link MDFObject} is not a supported artifact. If the
	 *         artifact is already at its revision and variant, {@link IStatus#WARNING}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus setInitialRevisionAndVariant(final MDFObject object, final String branchName) {
		IStatus ret = checkArtifactForInitialRevisionAndVariant(object);
		if (!ret.isOK()) {
			return ret;
		}
		object.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, branchName, true, false);
		return Status.OK_STATUS;
	}

	private static IStatus checkArtifactForInitialRevisionAndVariant(MDFObject object) {
		if (object == null || object.getUUID() == null) {
			return Status.CANCEL_STATUS;
		}
		if (!object.mdfIsMDFContainerRoot()) {
			// only container roots get a revision and a variant
			return Status.CANCEL_STATUS;
		}
		// A missing or empty revision, or a missing branch, still needs initialisation; only when
		// both are present is WARNING returned.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
		if (composedUUID.getRevision() == null || composedUUID.getRevision().isEmpty()
				|| (composedUUID.getBranchUUID() == null)) {
			return Status.OK_STATUS;
		} else {
			return new Status(IStatus.WARNING, "unknown",
					"initial branch and revision existing");//$NON-NLS-1$
		}
	}

	/**
	 * Returns a list with all children of the choosen {@link MDFObject} which are context freezing points.
	 * @param parent the choosen {@link MDFObject}
	 *
	 */
	public static List<MDFObject> getCheckedOutContextFreezingPointChildren(final MDFObject parent) {
		final List<MDFObject> allChildren = new ArrayList<MDFObject>();
		getAllChildrenRecursive(parent, allChildren);
		final List<MDFObject> contextFreezingPointChildren = new ArrayList<MDFObject>();

		for (final MDFObject child : allChildren) {
			if (child.mdfIsContextFreezingPoint()) {
				contextFreezingPointChildren.add(child);
			}
		}
		return contextFreezingPointChildren;
	}

	/**
	 * Returns the next parent of the chosen object, which is a context freezing point.
	 * @param child The chosen {@link MDFObject}
	 *
	 */
	public static MDFObject getContextFreezingPointParent(final MDFObject child) {
		MDFObject parent = child.refImmediateComposite();
		while (parent != null) {
			if (parent.mdfIsContextFreezingPoint()) {
				return parent;
			}
			parent = parent.refImmediateComposite();
		}
		return null;
	}

	/**
	 * Sets the context freezing point flag of all checked out children which are
	 * marked as a context freezing point.
	 */
	public static void setChildrenContextFreezingPoint(final MDFObject parent, final boolean value) {
		final List<MDFObject> freezingPointChildren = getCheckedOutContextFreezingPointChildren(parent);
		for (final MDFObject freezingPointChild : freezingPointChildren) {
			// The check-out state of each child, not of the parent, decides whether its flag is
			// changed.
			if (freezingPointChild.mdfIsCheckedOut()) {
				freezingPointChild.mdfSetContextFreezingPoint(value);
			}
		}
	}

	/**
	 * Checks whether the given context attribute of the object may be changed. The nearest
	 * context freezing point parent decides, if there is one; otherwise the object itself.
	 * @return true if object can be changed,
	 * 		   false otherwise
	 */
	public static boolean areContextAttributeChangeable(final MDFObject object, final String attributename) {
		MDFObject parent;
		// A frozen attribute on an object that is not checked out is never changeable. Otherwise
		// the nearest freezing point parent decides by its check-out state, and without such a
		// parent the object's own check-out state decides.
		if (object.mdfIsContextFreezingPointAttribute(attributename)
				&& !object.mdfIsCheckedOut()) {
			return false;
		} else if ((parent = getContextFreezingPointParent(object)) != null) {
			if (parent.mdfIsCheckedOut()) {
				return true;
			} else {
				return false;
			}
		} else if (object.mdfIsCheckedOut()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves all reuses of the input MDFObject to a new container type with a new
	 * UUID, which replaces the previous one in the package. <br>
	 * Child containers are released first. <br>
	 *
	 * @param artifact
	 *            MDFObject Artifact that should be released from the multiple ReuseUnits
	 */
	public static void releaseObjectFromReuses(MDFObject artifact) {
		if (artifact == null) {
			return;
		}
		// Objects that are not reused are left untouched, and this also ends the recursion over
		// child containers.
		if (!isReUsed(artifact)) {
			return;
		}
		// release the child containers first
		Collection<MContainer> simpleContainer = artifact.mdfGetMDFContainer().mdfGetChildContainer();
		// Child containers are released before this one so that their new container types exist
		// before the UUIDs of the surrounding artefacts are updated.
		for (MContainer later : simpleContainer) {
			releaseObjectFromReuses((MDFObject) later.mdfGetRoot());
		}

		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		MContainerType mdfrc = artifact.mdfGetMDFContainer().mdfGetContainerType();
		// All instances are moved from the original type to a clone that later gets a new UUID, so
		// the released reuses no longer share a type with the original.
		MContainerType newmdfrc = mdfrc.clone();

		// The returned set is iterated twice: once to move the containers, once to update the
		// UUIDs.
		Set reusingArtifacts = getReUsesOfObject(artifact, true, true);
		String newUUID = UUIDFactory.createUUID();

		// Each reusing container is taken out of the package and the old type before being
		// attached to the new type; the new type gets its UUID and is registered only after all
		// moves.
		for (Object simpleArtifact : reusingArtifacts) {
			MContainerInstance c = (MContainerInstance) ((MDFObject) simpleArtifact)
					.mdfGetMDFContainer();
			mdfop.removeReusedContainer(c);
			((MContainerTypeImpl) mdfrc).mdfRemoveInstance(c);
			newmdfrc.mdfAddInstance(c);
		}
		newmdfrc.setUUID(newUUID);
		mdfop.addReusableContainer(newmdfrc);

		//
		// Enforce UUID-update for surrounding artefacts.
		//

		for (Object reusingArtifact : reusingArtifacts) {
			((MDFObjectImpl) reusingArtifact).mdfUpdateUUIDForContainer(true);
		}
	}

	/**
	 * Method checks if the object is on the path to the root.
	 *
	 * @param parent
	 *            {@link MDFObject} to check for
	 * @param child
	 *            {@link MDFObject} to check
	 * @return {@code true} if parent is on the tree path from the child to the
	 *         root, false if not
	 */
	public static boolean isOnPathToRoot(final MDFObject parent, final MDFObject child) {
		MDFObject present = child;
		while (present != null) {
			if (present == parent) {
				return true;
			}
			present = present.refImmediateComposite();
		}
		return false;
	}

	/**
	 * Get all recursive parents from the object to the root.
	 *
	 * @param child
	 *            {@link MDFObject} to track
	 * @return List of the parents, beginning with the immediate parent and
	 *         ending with the root.
	 */
	public static List<MDFObject> getAllParentsStableOrder(
			final MDFObject child) {
		List<MDFObject> result = new ArrayList<MDFObject>();
		MDFObject parent = child.refImmediateComposite();
		while (parent != null) {
			result.add(parent);
			parent = parent.refImmediateComposite();
		}
		return result;
	}

	/**
	 * Get all recursive parents from the object to the root.
	 *
	 * @param child
	 *            {@link MDFObject} to track
	 * @return Set of all parents of the tracked object.
	 */
	public static Set<MDFObject> getAllParents(
			final MDFObject child) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		MDFObject parent = child.refImmediateComposite();
		while (parent != null) {
			result.add(parent);
			parent = parent.refImmediateComposite();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T_RefObject extends RefObject> Class<? extends T_RefObject> getInterfaceClass(T_RefObject refObject) {
		if (refObject == null) {
			return null;
		} else {
			return (Class<? extends T_RefObject>) ((MDFObject) refObject).mdfGetInterfaceClass();
		}
	}

	/**
	 * @deprecated use {@link #getObjectByVersionLessUUID(MDFOutermostPackage, String)}
	 */
	@Deprecated
	public static MDFObject getElementByUUIDWithoutRevision(String uuid, MDFOutermostPackage mdfop) {
		return getObjectByVersionLessUUID(mdfop, uuid);
	}

	/**
	 * Iterates over reuse unit core and boundary collections to track the
	 * objects that have a parent inside the core or the boundary.
	 *
	 * @param reusable
	 *            {@link MDFReuseUnit} to handle
	 * @return Map whose key {@code true} points to such objects of the core and
	 *         whose key {@code false} points to such objects of the boundary.
	 */
	public static Map<Boolean, List<RefObject>> getChildrenReferencedInReuseUnit(
			final MDFReuseUnit reusable) {
		final Map<Boolean, List<RefObject>> ret = new HashMap<Boolean, List<RefObject>>();
		final Collection<MDFObject> core = reusable.mdfGetReuseUnitCore();
		final Collection<MDFObject> boundary = reusable.mdfGetReuseUnitBoundary();
		getChildrenReferencedInReuseUnit(ret, core, boundary, true);
		// Called a second time with the roles swapped, so boundary objects whose parent lies in
		// the core or the boundary go under key false.
		getChildrenReferencedInReuseUnit(ret, boundary, core, false);
		return ret;
	}

	private static void getChildrenReferencedInReuseUnit(Map<Boolean, List<RefObject>> targetMap,
			Collection<MDFObject> elements,
			Collection<MDFObject> boundaryCoreToCompare, boolean key) {
		for (MDFObject object : elements) {
			Set<MDFObject> parents = getAllParents(object);
			for (MDFObject parent : parents) {
				// An object is added once for every parent found in either collection, so an
				// object with several such parents appears several times in the list.
				if (elements.contains(parent) || boundaryCoreToCompare.contains(parent)) {
					List<RefObject> childList = targetMap.get(key);
					if (childList == null) {
						childList = new ArrayList<RefObject>();
						targetMap.put(key, childList);
					}
					childList.add(object);
				}
			}
		}
	}

	/**
	 * Returns a {@link Set} with all XMIIds of the given {@link Collection} of {@link RefObject}s.
	 */
	public static Set<String> getXmiIdFromObjects(Collection<? extends RefObject> objects) {
		// capacity w/ extra capacity to prevent resizing of the underlying hash map
		Set<String> ret = new HashSet<String>(objects.size() * 4 / 3 + 1);

		for (RefObject object : objects) {
			//does not support deleted objects, so check for deleted ones
			//when already deleted, treat object as not existent
			if (object.refIsRemoved()) {
				continue;
			}
			ret.add(object.getXMIID());
		}
		return ret;
	}

	/**
	 * Checks via {@link MDFObject#checkForReuseInHierarchy} whether the candidate
	 * child may be reused below the parent.
	 *
	 * @param parent
	 *            Parent element
	 * @param candidateChild
	 *            Child to check
	 * @return returns {@code true} if the check passes, {@code false} when it
	 *         throws a {@link GIllegalModelAccessException}
	 */
	public static boolean isReusableChild(final MDFObject parent, final MDFObject candidateChild) {
		try {
			parent.checkForReuseInHierarchy(candidateChild);
		} catch (final GIllegalModelAccessException e) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if two artifacts are form multiple reuses.
	 *
	 * @param first
	 *            first candidate
	 * @param second
	 * 			  second candidate
	 * @return true when reuse is taking place.
	 */
	public static boolean isReuse(final MDFObject first, final MDFObject second) {
		MContainer firstContainer = first.mdfGetMDFContainer();
		if (firstContainer == null) {
			return false;
		}

		MContainer secondContainer = second.mdfGetMDFContainer();
		if (secondContainer == null) {
			return false;
		}

		// The same container is not counted as a reuse; distinct containers count only when they
		// share an equal container type, where two null types are also treated as equal.
		if (firstContainer != secondContainer) {
			MContainerType firstContainerType = firstContainer.mdfGetContainerType();
			MContainerType secondContainerType = secondContainer.mdfGetContainerType();
			if (ObjectUtils.equalsSafely(firstContainerType, secondContainerType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if one object is the direct or indirect parent of the second object.
	 * <p>
	 * <b>Attention:</b> This method just returns a <code>boolean</code> value. If
	 * the first (candidate) parent is indeed the direct or indirect parent of the
	 * second child, we don't know how many generations (steps) lie between.
	 *
	 * @param candidateParent
	 *            Possible parent to test
	 * @param child
	 *            Child to check for
	 * @return Returns {@code true} when candidate parent contains child as a
	 *         direct or indirect child; {@code false} in all other cases
	 */
	public static boolean isParent(MDFObject candidateParent, MDFObject child) {
		// getParentChildHierarchyDifference returns -1 or a value of at least 1, so the check for
		// greater than zero matches every ancestor at any depth.
		if (getParentChildHierarchyDifference(candidateParent, child) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if one object is the direct or indirect parent of the second object
	 * and returns, if possible, the number of generations (steps) between.
	 *
	 * @param candidateParent
	 *            Possible parent to test
	 * @param child
	 *            Child to check for
	 * @return -1 if there is no parent-child relationship between both objects,
	 * 			  otherwise a number greater than zero. 1 means, that {@code candidateParent}
	 * 			  is the <b>direct</b> parent of {@code child}. 2 means, that {@code candidateParent}
	 * 			  is the <b>second level parent / grandparent</b> and so forth...
	 */
	public static int getParentChildHierarchyDifference(MDFObject candidateParent, MDFObject child) {
		// The object itself is never its own parent; counting starts at 1 for the immediate
		// composite.
		int ret = 0;
		MDFObject refParent = child.refImmediateComposite();
		while (refParent != null) {
			ret++;
			if (refParent == candidateParent) {
				return ret;
			}
			refParent = refParent.refImmediateComposite();
		}
		return -1;
	}

	/**
	 * Look for the first parent of certain type.
	 * @param <T_Result> Type of parent-class to return.
	 * @param from Element to start search from.
	 * @param resultType Type information, as cast is not possible with Java.
	 * @return First parent of certain required type, or {@code null} if none found.
	 */
	@SuppressWarnings("unchecked")
	public static <T_Result extends MDFObject> T_Result getParent(MDFObject from, Class<T_Result> resultType) {
		MDFObject ret = from.refImmediateComposite();
		// The interface class must equal the requested type exactly; subtypes do not match. When
		// no parent matches, cast(null) returns null.
		while (ret != null && !ret.mdfGetInterfaceClass().equals(resultType)) {
			ret = ret.refImmediateComposite();
		}
		return resultType.cast(ret);
	}

	public static void collectAllChildReuseUnits(MDFReuseUnit muReuseContainer, Collection<MDFReuseUnit> childReuseUnits) {
		// The given unit itself is added before its nested units, in depth-first order.
		childReuseUnits.add(muReuseContainer);
		for (MDFReuseUnit innerReuseUnit : muReuseContainer.mdfGetContainedReuseUnits()) {
			collectAllChildReuseUnits(innerReuseUnit, childReuseUnits);
		}
	}

	/**
	 * Returns just a StringArray with the values of the labels array
	 */
	@SuppressWarnings("unchecked")
	public static String[] getEnumValues(EnumerationType enumType) {
		List<String> values = Generifier.cast(String.class, enumType.getLabels());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Return a List of Pairs. Every Pair contains an Enumerationsvalue and the
	 * nlsName of this value.
	 *
	 * @param enumType
	 *            EnumerationType
	 * @return List of Pairs (value,NLS value)
	 */
	public static List<Pair<String, String>> getEnumValuesWithNLS(EnumerationType enumType) {
		String[] vals = getEnumValues(enumType);
		List<Pair<String, String>> values = new ArrayList<Pair<String, String>>(vals.length);

		for (String val : vals) {
			String nlsString = enumType.refNLSName(val);
			Pair<String, String> pair = new Pair<String, String>(val, nlsString);
			values.add(pair);
		}
		return values;
	}

	public static Pair<String, String> getRelationName(RefObject element1, RefObject element2) {
		MofClass mc = (MofClass) element1.refMetaObject();
		Set<Reference> references = MDFObjectUtil.getAllReferences(mc);

		for (Reference ref : references) {
			AssociationEnd end = ref.getReferencedEnd();
			AssociationEnd oppositEnd = getExposedEnd(ref, end);
			if (oppositEnd == null) {
				continue;
			}
			String roleName = oppositEnd.getName();
			String otherRoleName = end.getName();
			if (element1.refHasRole(otherRoleName) && element2.refHasRole(roleName)) {
				Object role1 = element1.refGetValue(otherRoleName);
				// For multi-valued ends, role1 is narrowed to element2 if the list contains it;
				// otherwise it stays the list, and the equality check below then fails.
				if (role1 instanceof MDFFeatureListWrapper) {
					for (Object o : (MDFFeatureListWrapper) role1) {
						if (o == element2) {
							role1 = o;
							break;
						}
					}
				}
				Object role2 = element2.refGetValue(roleName);
				if (role2 instanceof MDFFeatureListWrapper) {
					for (Object o : (MDFFeatureListWrapper) role2) {
						if (o == element1) {
							role2 = o;
							break;
						}
					}
				}
				// Both directions must link the two elements, so a name pair is returned only for
				// an association navigated from both sides.
				if (element2.equals(role1) && element1.equals(role2)) {
					return new Pair<String, String>(otherRoleName, roleName);
				}
			}
		}
		// Null when no reference of the first element's class connects the two elements.
		return null;
	}

	public static AssociationEnd getExposedEnd(Reference ref, AssociationEnd end) {
		Association association = (Association) end.getContainer();
		List<AssociationEnd> elements = new LinkedList<AssociationEnd>();
		addContentsOfType(association.getContents(), AssociationEnd.class, elements);
		// Removing the given end leaves the other end of the association; this relies on the
		// association listing at least one further end, since get(0) on an empty list throws
		// IndexOutOfBoundsException.
		elements.remove(end);
		return elements.get(0);
	}

	/**
	 * Grafts an {@code Object} if it is an instance of the given {@code Class} to the
	 * returned {@code Collection}.
	 */
	@SuppressWarnings("unchecked")
	public static void addContentsOfType(
			final Collection<Object> elements, Class type, final Collection target) {
		addContentsOfType(elements, new Class[] { type }, target);
	}

	/**
	 * Grafts an {@code Object} if it is an instance of any of the given classes
	 * (union) to the returned {@code Collection}.
	 */
	@SuppressWarnings("unchecked")
	public static void addContentsOfType(
			final Collection elements, final Class[] types, final Collection target) {
		for (Object element : elements) {
			// An element matching several of the given classes is added once per matching class.
			for (Class type : types) {
				if (type.isInstance(element)) {
					target.add(element);
				}
			}
		}
	}

}
