/*
 * Reads a MOF metamodel from an XMI file, indexes its packages, classes, enumerations, structures,
 * associations, tags and attributes into sorted sets and lookup maps, and then drives generator
 * classes that write Java interfaces and implementations for the elements that are not excluded.
 * The constructors take settings from a parameter map and a properties config file, read the
 * model, configure a JMIUtil with feature flags, collect information and marker attributes, and
 * only then call generate. That order matters because generate and the generators it constructs
 * read the collected sets, the tag cache and the config. Each generator receives this object and
 * calls back into it for file paths, tag lookups, helper decisions, error reporting and the record
 * of generated files. Errors reported through addError are gathered and raised together as one
 * exception at the end of generate.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.utilities.Convert;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.Assert;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.impl.GenMMBehaviorHook;
import ru.jallezo.mdf.generator.impl.GenMMImplAssociation;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;
import ru.jallezo.mdf.generator.impl.GenMMImplHelper;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.impl.GenMMImplPackage;
import ru.jallezo.mdf.generator.impl.GenMMImplStruct;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIReaderSAX2;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIWriterSAX2;
import ru.jallezo.mdf.generator.jmi.GenMMAssociation;
import ru.jallezo.mdf.generator.jmi.GenMMClassProxy;
import ru.jallezo.mdf.generator.jmi.GenMMEnum;
import ru.jallezo.mdf.generator.jmi.GenMMImplEnum;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.GenMMObject;
import ru.jallezo.mdf.generator.jmi.GenMMPackage;
import ru.jallezo.mdf.generator.jmi.GenMMStruct;
import ru.jallezo.mdf.generator.jmi.GenTagInterface;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * maintain all the information about the model.
 * generate the specified for the given ModelPackage interfaces.
 */
public class GenMM {
    /**
     * Import elements found directly in any visited package, filled by collectPackageContents and
     * returned as the same set by getAllImports.
     */
    private final Set<Import> imports = new HashSet<Import>();
    private String modelFile;
    private String outputDir;
    private MDFOutermostPackage outermostPackage;
    private XMI11MOF13ReaderDOM converter;
    /**
     * These three flags start false and are set in initialize only when the config value is
     * exactly "true".
     */
    private boolean businessHookEnabled = false;
    private boolean simpleBehaviorHookEnabled = false;
    private boolean generateAllHelpers = false;
    /**
     * Stays "G" unless business hooks are enabled and the config names a "businessHookPrefix"; the
     * value is then passed to JMIUtil.
     */
    private String hookPrefix = "G";

    /**
     * Filled through putBooleanAttributeBlockInfo and read through getBooleanAttributeBlockInfo;
     * both build a fresh Pair of class and attribute as the key.
     */
    private Map<Pair<MofClass, Attribute>, Pair<Integer, Integer>> booleanAttributeBlockInfo = new HashMap<Pair<MofClass, Attribute>, Pair<Integer, Integer>>();

    /**
     * outermostPackage is assigned only in readModel, so calling this on an instance that never
     * read a model throws NullPointerException.
     */
    public Set<MDFObject> getRoots() {
        return outermostPackage.getRoots();
    }

    /**
     * Static, so each call of the two-argument doJMILib overwrites it for every instance in the
     * JVM.
     */
    private static boolean pluginMode = false;

    /**
     * Records the plugin flag and then delegates. The one-argument overload decides plugin paths
     * from the "gen.plugin" entry of the map, not from this argument.
     */
    public static GenMM doJMILib(final Map<String, String> parameters,
                                 boolean genPlugin) throws Exception
    {
        pluginMode = genPlugin;
        return doJMILib(parameters);
    }

    /**
     * extern access to start the MOF GEnerator
     *
     * @param parameters
     * @return
     * @throws Exception
     */
    public static GenMM doJMILib(final Map<String, String> parameters)
            throws Exception {
        // The build directory string is needed outside plugin mode, where an existing directory is
        // moved aside before anything is generated.
        String buildDir = Convert.toString(parameters.get("build.dir"));
        boolean renamed = true;
        boolean genPlugin = Boolean.valueOf(parameters.get("gen.plugin"));
        // In plugin mode no File is built and no rename is tried, so renamed stays true.
        File dir = genPlugin ? null : new File(buildDir);
		// With build.dir "build", an existing directory is renamed to "build_" followed by the
		// current milliseconds. If the directory does not exist, renamed stays true and a fresh
		// tree is created later by getFileName.
		if ( !genPlugin && dir.exists() ) {
            renamed = dir.renameTo( new File( buildDir + "_" + System.currentTimeMillis() ) );
        }
        // A failed rename stops generation with a GGenException, so old output is never mixed with
        // new output.
        if (renamed) {
            return new GenMM(parameters);
        } else {
            throw new GGenException("could not rename the build directory! "+buildDir);
        }
    }
    
    /**
     * The map is kept by reference, so putDefaultClassNames writes its defaults into the caller's
     * map.
     */
    public GenMM(Map<String, String> parameters) throws GGenException {
        properties = parameters;
		// Boolean.valueOf returns false for a missing key, so the absence of "gen.plugin" selects
		// the non-plugin layout.
		Boolean genPlugin = Boolean.valueOf(properties.get("gen.plugin"));
        String outputDir = "";
		// With build dir "b" the sources go to "b/gen-src" in plugin mode or "b/src" otherwise.
		if ( genPlugin ) {
			buildDir = properties.get("gen.plugin.path");
			outputDir = buildDir + File.separator + "gen-src";			
			// Read only in plugin mode; otherwise manageServiceLifeCycle keeps its default of
			// false.
			manageServiceLifeCycle = Boolean.parseBoolean(properties.get("isManageServiceLifeCycle"));
		} else {
			buildDir = properties.get("build.dir");
			outputDir = buildDir + File.separator + "src";			
		}        
        String modelFile = Convert.toString( properties.get( "gen.metamodel.file" ) );
        String configFile = Convert.toString( properties.get( "gen.config.file" ) );
        String mofVersion = Convert.toString(properties.get( "gen.mof.version" ) );
        // Each flag below is enabled only by a case-insensitive "true"; a missing key or any other
        // text turns the feature off.
        boolean authorityCheck = Boolean.valueOf( Convert.toString(properties.get( "gen.mof.authorityCheck" ) ) );
        boolean authorityCheckEnabled = Boolean.valueOf( Convert.toString(properties.get( "gen.mof.authorityCheckEnabled" ) ) );
        boolean containerSupport = Boolean.valueOf( Convert.toString( properties.get( "gen.mof.containerSupport" ) ) );
        boolean containerSupportInOutermost = Boolean.valueOf( Convert.toString( properties.get( "gen.mof.containerSupportEnabled" ) ) );
        boolean implHierarchie = Boolean.valueOf( Convert.toString( properties.get( "gen.mof.implHierarchie" ) ) );
        boolean associationMetaAccess = Boolean.valueOf( Convert.toString(properties.get( "gen.mof.associationMetaAccess" ) ) );
        boolean lazyFeaturesAsDefault = Boolean.valueOf( Convert.toString(properties.get( "gen.mof.lazyFeaturesAsDefault" ) ) );
        boolean namespaceSupport = Boolean.valueOf( Convert.toString( properties.get( "gen.mof.namespaceSupport" ) ) );
        String enumSupport = properties.get( "gen.enum.interfaces" );
        // Unlike the other flags, enum interfaces default to on when the key is absent and are
        // turned off only by a value other than "true".
        boolean enumInterfaceSupport = enumSupport == null ? true : Boolean.valueOf( enumSupport );
        // Defaults go in before initialize, because generation runs inside initialize and the
        // generators may look up these gen.name keys.
        putDefaultClassNames();
            // The whole read, collect and generate cycle runs here, so a constructed instance has
            // already written its output.
            initialize( modelFile, outputDir, configFile, mofVersion,
                        containerSupport, implHierarchie, associationMetaAccess,
                        authorityCheck, authorityCheckEnabled, containerSupportInOutermost,
                        lazyFeaturesAsDefault, namespaceSupport, enumInterfaceSupport );
		// The plugin step runs after all sources are generated; an IOException from it is only
		// logged, and the constructor still returns normally.
		if (genPlugin) {
			try {
				new GeneratePlugin(this);
			} catch (IOException e) {
				Log.logException("", e);
			}
		}
    }

    /**
     * Leaves the model unread, the config empty and _jmi null, so methods that consult _jmi or
     * outermostPackage throw NullPointerException on such an instance.
     */
    public GenMM() {
    }

    /**
     * Used by main. buildDir stays null here, so getFileName with inOutputDir false resolves "src"
     * against the working directory.
     */
    public GenMM( final String modelFile,
                  final String outputDir,
                  final String configFile,
                  final String mofVersion )
            throws GGenException
    {
        // A fresh map receives the default class names; no caller settings exist on this path.
        properties = new HashMap<String, String>();
        putDefaultClassNames();
        // Every feature flag is off except enumInterfaceSupport, the last argument, which is true,
        // matching the default when "gen.enum.interfaces" is absent.
        initialize(modelFile, outputDir, configFile, mofVersion,
                    false, false, false, false, false, false, false, false, true);
    }

    /**
     * Only fills keys that are missing, so class names given by the caller always win over these
     * defaults.
     */
    private void putDefaultClassNames() {
        if( !properties.containsKey( "gen.name.impl.outermost" ) )
            properties.put( "gen.name.impl.outermost", MDFOutermostPackageImpl.class.getCanonicalName() );
        if( !properties.containsKey( "gen.name.impl.file" ) )
            properties.put( "gen.name.impl.file", MDFFileImpl2.class.getCanonicalName() );
        if( !properties.containsKey( "gen.name.interface.file" ) )
            properties.put( "gen.name.interface.file", MDFFile2.class.getCanonicalName() );
        if( !properties.containsKey( "gen.name.impl.object" ) )
            properties.put( "gen.name.impl.object", MDFObjectImpl.class.getCanonicalName() );
        if( !properties.containsKey( "gen.name.interface.object" ) )
            properties.put( "gen.name.interface.object", MDFObject.class.getCanonicalName() );
    }

    /**
     * Runs the full pipeline in a fixed order: config, model, JMIUtil setup, collection, name
     * resolution, package prefix, then generation. Each step reads state left by the steps before
     * it.
     */
    private void initialize( final String modelFile,
                             final String outputDir,
                             final String configFile,
                             final String mofVersion,
                             final boolean containerSupport,
                             final boolean implHierarchie,
                             final boolean associationMetaAccess,
                             final boolean authorityCheck,
                             final boolean authorityCheckEnabled,
                             final boolean containerSupportInOutermost,
                             final boolean lazyFeaturesAsDefault,
                             final boolean namespaceSupport,
                             final boolean enumInterfaceSupport)
            throws GGenException
    {
        Log.printInfoText(
                "the output of the java files is at: {0}\n",
                new Object[]{outputDir} );
        // initliaze
        this.modelFile = modelFile;
        this.outputDir = outputDir;

        // load the config file
        loadConfig( configFile );
        // Both values need exactly "true" in the config. implGenerate is also read by
        // collectClassTags during collectInformation, while generate later sets it to true itself.
        this.jmiInterfacesGenerate = "true".equals( config.getProperty( "jmi_interfaces.generate" ) );
        this.implGenerate = "true".equals( config.getProperty( "impl.generate" ) );
        // The key must be spelled as it stands here, and its value must be exactly "true".
        this.businessHookEnabled = "true".equals( config.getProperty( "generateBuisinessHook" ) );
        if( businessHookEnabled ) {
            // A missing prefix entry falls back to "G", the same value as the field default.
            hookPrefix = config.getProperty( "businessHookPrefix" );
            if( hookPrefix == null )
                hookPrefix = "G";
        }
        this.simpleBehaviorHookEnabled = "true".equals( config.getProperty( "simpleBehaviorHook.generate" ) );
        // Enabling the simple behaviour hook overrides any "generate.getter.final" value from the
        // config file with "false" before any generator reads the config.
        if( simpleBehaviorHookEnabled )
            config.put( "generate.getter.final", false+"" );
        this.generateAllHelpers = "true".equals( config.getProperty( "generateAllHelpers" ) );
        
        // read the model
        readModel( mofVersion );

        // collect information
        this._jmi = new JMIUtil( this.outermostPackage, this.config, this );
        this._jmi.setHookPrefix( hookPrefix );
        this._jmi.setGenerateContainerSupport( containerSupport );
        this._jmi.setContainerSupportInOutermostEnabled( containerSupportInOutermost );
        this._jmi.setImplHierarchieEnabled( implHierarchie );
        this._jmi.setAssociationMetaAccess(associationMetaAccess);
        this._jmi.setNamespaceSupport( namespaceSupport );
        this._jmi.setEnumInterfaceSupport( enumInterfaceSupport );
        this._jmi.setAuthorityCheck( authorityCheck );
        this._jmi.setAuthorityCheckEnabled( authorityCheckEnabled );
        this._jmi.setLazyFeaturesAsDefault( lazyFeaturesAsDefault );
        // The time slice flag comes from the parameter map, not from the config file, and is false
        // when absent.
        this._jmi.setGenerateTimeSlice( Boolean.valueOf( properties.get("timesliceSupport") ) );
        collectInformation();
        // Depends on the attributes, association ends and marker tags that collectInformation has
        // just gathered.
        collectMarkerAttributes();

        // Runs after collectInformation, which is where the outermost package is handed to
        // JMIUtil.
        _jmi.resolveOutermostPackageName();

        String jmiPackagePrefix = config.getProperty("jmi.packagePrefix");
        // Without "jmi.packagePrefix" in config, the prefix is "vellavex.mm".
        if (jmiPackagePrefix==null) {
          jmiPackagePrefix = "vellavex.mm";
        }
        _jmi.setPackagePrefix(jmiPackagePrefix);
        
        // generate the output
        generate();

        // Checked after generation, because the generators are what cause package paths to be
        // produced.
        if( this._jmi.isAutoGeneratedPackagesUsed() )
            Log.warning( "some of the packagepaths were autogenerated!" );

        Log.printInfoText( "generation of the JAVA files DONE.\n" );
    }

    /**
     * These getters return the internal collections themselves, so changes made by callers alter
     * the state that generation reads.
     */
    public Set<MofClass> getAllClasses() {
        return allClasses;
    }

    public Set<Tag> getAllTags() {
        return allTags;
    }

    public Set<MofPackage> getAllPackages() {
        return allPackages;
    }

    public Set getAllDataTypes() {
        return allDataTypes;
    }

    public Set getAllPrimitiveTypes() {
        return allPrimitiveTypes;
    }

    public Set getAllStructureTypes() {
        return allStructureTypes;
    }

    public Set<EnumerationType> getAllEnumerationTypes() {
        return allEnumerationTypes;
    }

    public Set getAllCollectionTypes() {
        return allCollectionTypes;
    }

    public Set getAllAliasTypes() {
        return allAliasTypes;
    }

    public Set getAllAssociations() {
        return allAssociations;
    }

    public Set<Import> getAllImports() {
        return imports;
    }

    /**
     * Writes under the output directory by default.
     */
    public File getFileName(String packageName, String className) {
        return getFileName(packageName, className, true);
    }

    /**
     * Splits the package name on dots and nests one directory per token, creating the directories
     * as a side effect even if the file is never written. With output dir "out/src", package
     * "a.b.c" and class "X.java" the result is out/src/a/b/c/X.java. StringTokenizer skips empty
     * tokens, so "a..b" gives a/b, and an empty package places the file directly in the base
     * directory.
     */
    public File getFileName(String packageName, String className, boolean inOutputDir) {
        StringTokenizer st = new StringTokenizer(packageName, ".", false);
        String token = null;
        File output;
        if (inOutputDir) {
            output = new File(getOutputDirectory());
        } else {
            // The alternative base is "src" under the build directory, independent of the
            // configured output directory.
            output = new File(buildDir, "src");
        }
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            output = new File(output, token);
        }
        output.mkdirs();
        return new File(output, className);
    }

    /**
     * Reads the properties config file, which is a different source from the parameter map
     * returned by getProperties.
     */
    public String getProperty(String key) {
        return config.getProperty(key);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * main method of this class. generate the output
     *
     * @throws GGenException
     */
    public void generate() throws GGenException {
        // Both flags are forced on for every run, so the implementation branches below are taken
        // whatever "impl.generate" said in the config.
        implGenerate = true;
        genComments = true;
        try {
            // Filled before any generator is built, since generators read these targets through
            // getLinkedWithAttributeTargets.
            collectLinkedWithTargets();
            // generate the entries
            for (Iterator pkgIt = allPackages.iterator(); pkgIt.hasNext();) {
                MofPackage p = (MofPackage) pkgIt.next();
                // preventGeneration suppresses both interface and implementation output, while
                // shouldGenerate only gates the interface side.
                boolean preventGeneration = preventGeneration(p);
                if (!preventGeneration && shouldGenerate((ModelElement) p)) {
                    new GenMMPackage(this, p, this._jmi);
                }
                if (!preventGeneration && implGenerate) {
                    new GenMMImplPackage(this, p, this._jmi);
                }
                // Only the outermost package gets the tag interface and the XMI reader and writer;
                // the tag interface is written only when JMIUtil's name for the package differs
                // from its model name.
                if (_jmi.isOutermostPackage(p)) {
                    if (!_jmi.getName(p).equals(p.getName())) {
                        new GenTagInterface(this, allTags, p, this._jmi);
                    }
                    if (implGenerate && !preventGeneration(p)) {
                        new GenMMImplXMIWriterSAX2(this, outermostPackage, this._jmi, p);
                        new GenMMImplXMIReaderSAX2(this, this._jmi, p);
                    }
                }
            }

            for (Iterator classIt = allClasses.iterator(); classIt.hasNext();) {
                MofClass c = (MofClass) classIt.next();
                // A class is excluded through the package that contains it, not through any tag on
                // the class itself.
                boolean preventGeneration = preventGeneration(c.getContainer());
                if (!preventGeneration && shouldGenerate((ModelElement) c)) {
                    new GenMMObject(this, c, this._jmi);

                    // Class proxies, interface and implementation alike, exist only for classes
                    // with public visibility.
                    if (VisibilityKindEnum.PUBLIC_VIS == c.getVisibility()) {
                        new GenMMClassProxy(this, c, this._jmi);
                    }
                }
                if (implGenerate && !preventGeneration) {
                    // Business hooks take precedence over the simple hook when choosing the flags
                    // for the implementation object: business gives (true, false), simple only
                    // gives (true, true), neither gives (false, false).
                    if (businessHookEnabled) {
                        new GenMMImplObject(this, c, this._jmi, true, false);
                    } else if (simpleBehaviorHookEnabled) {
                        new GenMMImplObject(this, c, this._jmi, true, true);
                    } else {
                        new GenMMImplObject(this, c, this._jmi, false, false );
                    }
                    // With both hook kinds enabled, one implementation object is written but two
                    // behaviour hooks are generated, one with false and one with true.
                    if (businessHookEnabled) {
                        new GenMMBehaviorHook(this, c, this._jmi, false);
                    }
                    if (simpleBehaviorHookEnabled) {
                        new GenMMBehaviorHook(this, c, this._jmi, true);
                    }
                    // Helpers are written when generateAllHelpers is set or collectClassTags
                    // recorded TRUE for this class.
                    if (needGenerateHelper(c)) {
                        new GenMMImplHelper(this, c, this._jmi);

                    }
                    if (VisibilityKindEnum.PUBLIC_VIS == c.getVisibility()) {
                        new GenMMImplClassProxy(this, c, this._jmi);
                    }
                }
            }
            for (Iterator it = allEnumerationTypes.iterator(); it.hasNext();) {
                EnumerationType ce = (EnumerationType) it.next();
                boolean preventGeneration = preventGeneration(ce.getContainer());
                // Enumeration interfaces additionally need enum interface support in JMIUtil, but
                // implementations are written regardless of that flag.
                if (this._jmi.hasEnumInterfaceSupport() && !preventGeneration && shouldGenerate((ModelElement) ce)) {
                    new GenMMEnum(this, ce, this._jmi);
                }
                if (!preventGeneration && implGenerate) {
                    new GenMMImplEnum(this, ce, this._jmi);
                }
            }

            for (Iterator it = allStructureTypes.iterator(); it.hasNext();) {
                StructureType cs = (StructureType) it.next();
                boolean preventGeneration = preventGeneration(cs.getContainer());
                if (!preventGeneration && shouldGenerate((ModelElement) cs)) {
                    new GenMMStruct(this, cs, this._jmi);
                }
                if (!preventGeneration && implGenerate) {
                    new GenMMImplStruct(this, cs, this._jmi);
                }
            }
            // Without association meta access no association interfaces or implementations are
            // produced at all.
            for (Iterator associationIt = allAssociations.iterator(); associationIt.hasNext();) {
                Association a = (Association) associationIt.next();
                boolean preventGeneration = preventGeneration(a.getContainer());

                if (this._jmi.isAssociationMetaAccess()) {
                    if (!preventGeneration && shouldGenerate((ModelElement) a)) {
                        new GenMMAssociation(this, a, this._jmi);
                    }
                    if (!preventGeneration && implGenerate) {
                        new GenMMImplAssociation(this, a, this._jmi);
                    }
                }
            }
            // Enumerations and structures nested in a class are handled here with a trailing true
            // argument. Prevention is looked up two containers up, because the first container is
            // the class and the second is its package.
            for (Iterator it = allClasses.iterator(); it.hasNext();) {
                MofClass c = (MofClass) it.next();
                List enumContents = c.getContents();
                for (Iterator it2 = enumContents.iterator(); it2.hasNext();) {
                    Object nextObject = it2.next();
                    if (nextObject instanceof EnumerationType) {
                        EnumerationType ce = (EnumerationType) nextObject;
                        boolean preventGeneration = preventGeneration(ce.getContainer().getContainer());
                        if (!preventGeneration && shouldGenerate((ModelElement) ce)) {
                            new GenMMEnum(this, ce, this._jmi, true);
                        }
                        if (!preventGeneration && implGenerate) {
                            new GenMMImplEnum(this, ce, this._jmi, true);
                        }
                    } else {
                        if (nextObject instanceof StructureType) {
                            StructureType st = (StructureType) nextObject;
                            boolean preventGeneration = preventGeneration(st.getContainer().getContainer());
                            if (!preventGeneration && implGenerate) {
                                new GenMMImplStruct(this, st, this._jmi, true);
                            }
                            if (!preventGeneration && shouldGenerate((ModelElement) st)) {
                                new GenMMStruct(this, st, this._jmi, true);
                            }
                        }
                    }
                }
            }
        } catch (GGenException gE) {
            // A GGenException is logged and rethrown unchanged, while any other exception is
            // printed and wrapped with its cause kept.
            Log.logException("Error while generating MM", gE);
            throw gE;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new GGenException("can't generate:" + e.toString(), e);
        }
        // Reached only when no exception escaped, so every generator has run before the collected
        // addError messages are raised together.
        if (_errors.size() > 0) {
            throw new GGenException("Multiples errors occured while generating MM:", _errors);
        }
    }
    
    /**
     * Scans every Attribute instance in the repository, not only the attributes collected from
     * classes. A LINKED_WITH value "Order.total" is split at the first dot into owner "Order" and
     * target "total"; "a.b.c" yields owner "a" and target "b.c". A value without a dot stops
     * generation with a GGenException.
     */
    private void collectLinkedWithTargets() throws GGenException {
        MDFClass attributeClass = (MDFClass) outermostPackage.getMetaObject_2(AttributeClass.class );
        for (Iterator attIt = attributeClass.refAllOfType().iterator(); attIt.hasNext();) {
            Attribute a = (Attribute) attIt.next();
            Tag tag = getTag(a, MDFTag.LINKED_WITH);
            if (tag != null) {
                // Only the first tag value is used, and it is assumed to be a String.
                String value = (String) tag.getValues().get(0);
                int index = value.indexOf(".");
                if (index == -1) {
                    throw new GGenException("Illegal linked with value found " + value);
                }
                String owner = value.substring(0, index);
                String dstAttName = value.substring(index + 1);
                // Targets accumulate in a set per owner, so the same target named by several
                // attributes is stored once.
                Set targets = (Set) linkedWithTargets.get(owner);
                if (targets == null) {
                    targets = new HashSet();
                    linkedWithTargets.put(owner, targets);
                }
                targets.add(dstAttName);
            }
        }
    }
    
    public Map<String, Set<String>> getLinkedWithAttributeTargets() {
        return linkedWithTargets;
    }

    /**
     * Applies three rules in order: a config entry "generate.<java package>" equal to "false", a
     * "preventGeneration" tag whose value parses as true, and otherwise the decision of the
     * namespace that imports this one. A namespace imported from exactly one place takes over the
     * result of that import's container; zero or several importers mean generate.
     */
    public boolean preventGeneration( Namespace namespace )
    {
        String namespaceId = _jmi.javaInterfacePackage( namespace );
        if( "false".equals( config.getProperty( "generate." + namespaceId ) ) )
            return true;
        String tagValue = (String) _jmi.tagValue( namespace, "preventGeneration" );
        if( tagValue != null && Boolean.valueOf( tagValue ).booleanValue() )
            return true;
        // Both conditions together amount to a size other than one.
        if( namespace.getImporter().size() == 0
            || namespace.getImporter().size() != 1 )
            return false;
        return preventGeneration( (
            namespace.getImporter().iterator().next() ).getContainer() );
    }

    /**
     * if the element should be generated
     *
     * @param me
     * @return
     */
    private boolean shouldGenerate( ModelElement me )
    {
        // When "jmi_interfaces.generate" is "true" every element gets interfaces. Otherwise
        // elements whose Java package starts with "javax.jmi." are skipped, and the package is
        // looked up per kind; generate only passes the four kinds handled here.
        if (jmiInterfacesGenerate) {
            return true;
        }
        String packageName = null;
        if (me instanceof MofClass) {
            packageName = _jmi.javaInterfacePackage( ( (MofClass) me ).getContainer() );
        } else if (me instanceof MofPackage) {
            packageName = _jmi.javaInterfacePackage( ( (MofPackage) me ) );
        } else if (me instanceof DataType) {
            packageName = _jmi.typeDataType( (DataType) me );
        } else if (me instanceof Association) {
            packageName = _jmi.javaInterfacePackage( me.getContainer() );
        }

        return !packageName.startsWith( "javax.jmi." );
    }

    /**
     * Boolean.TRUE.equals treats a class never decided by collectClassTags the same as FALSE, so
     * no helper is generated for it.
     */
    public boolean needGenerateHelper( MofClass c ) {
        if( generateAllHelpers )
            return true;
        return Boolean.TRUE.equals( helperRequired.get( c ) );
    }

    /**
     * collect information from the metamodel
     *
     */
    public void collectInformation() {
        // Roots that are not MofPackage raise ClassCastException, which is logged with the root's
        // XMI id and skipped. A package's contents are collected before the package itself is
        // added; if several roots qualify as outermost, the last one set wins.
        for (Iterator it = outermostPackage.getRoots().iterator(); it.hasNext();) {
            Object root = it.next();
            try {
                MofPackage pack = (MofPackage) root;
                collectPackageContents(pack);
                if( _jmi.isOutermostPackage( pack ) && !preventGeneration( pack ) )
                    _jmi.setOutermostPackage(pack);
                allPackages.add(pack);
            } catch (ClassCastException e) {
                Log.errorMessage("ClassCastException for object with the XMI-Id "
                                 + ((MDFObject) root).getXMIID() );
            }
        }
    }

    /**
     * collect information contained in the contents of the package, and subpackages
     *
     * @param pack
     */
    private void collectPackageContents(MofPackage pack) {
        // Dispatches each content element by type and recurses into subpackages. Any exception
        // prints the package name and stack trace and ends the scan of this package's remaining
        // contents, while the caller carries on with its own.
        try {
            for (Iterator contIt = pack.getContents().iterator(); contIt.hasNext();) {
                Object cont = contIt.next();

                if (cont instanceof Import) {
                    imports.add((Import) cont);
                } else if (cont instanceof EnumerationType) {
                    registerEnumerationType((EnumerationType) cont);
                    allEnumerationTypes.add((EnumerationType) cont);
                } else if (cont instanceof StructureType) {
                    registerStructureType((StructureType) cont);
                    allStructureTypes.add(cont);
                } else if (cont instanceof MofClass) {
                    MofClass cls = (MofClass) cont;
                    // Container maps are filled before the class is added to allClasses.
                    registerClassContainers(cls);
                    // For each class, collect all its tags
                    collectClassTags(cls);
                    allClasses.add(cls);
                    // Only attributes declared directly in the class are gathered, not those
                    // inherited from supertypes.
                    for( Iterator it = cls.getContents().iterator();  it.hasNext(); ) {
                        Object eachClassChild = it.next();
                        if( eachClassChild instanceof Attribute )
                            _allAttributes.add( (Attribute) eachClassChild );
                    }
                    // Typed elements of a class are those whose type is this class; only
                    // association ends among them are kept for marker processing.
                    for( Iterator it = cls.getTypedElements().iterator(); it.hasNext(); ) {
                        Object o = it.next();
                        if( o instanceof AssociationEnd )
                            associationEnds.add( (AssociationEnd) o );
                    }
                } else if (cont instanceof Association) {
                    registerAssociation((Association) cont);
                    allAssociations.add((Association) cont);
                } else if (cont instanceof MofPackage) {
                    processPackage((MofPackage) cont);
                    collectPackageContents((MofPackage) cont);
                    allPackages.add((MofPackage) cont);
                } else if (cont instanceof Tag) {
                    allTags.add((Tag) cont);
                    // Tags for which the parser returns null are not marker tags here. Because the
                    // set is ordered by marker, a second tag with an equal marker is not stored.
                    GenMarkerAttributeTag tagWrapper = MofMarkerAttributeTagParser.parseTag( (Tag) cont );
                    if( tagWrapper != null ) {
                        markerAttributeTags.add( tagWrapper );
                    }                   
                }
            }
        } catch (Exception e) {
            System.out.println("2 " + pack.getName());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Get all the containers this class can go into at root level,
     * for each compile the list of classes that go into this container at root level.
     * @param cls
     */
    private void registerClassContainers(MofClass cls)
    {
      // Fills four maps in both directions: root containers per class and root classes per
      // container, then possible containers per class and possible classes per container.
      Collection<MofContainer> rootContainers;
      // Classes flagged as attributes get no root containers but still get possible containers
      // below.
      if(cls.isAttribute())
        rootContainers = Collections.emptySet();
      else
        rootContainers = findAllContainersForRoot( cls );
      rootClassesToContainers.put(cls, rootContainers);

      for (Iterator i = rootContainers.iterator(); i.hasNext();)
      {
        MofContainer mc = (MofContainer) i.next();
        Collection l = (Collection) containerToPossibleRootClasses.get(mc);
        if (l == null)
        {
          l = new HashSet();
          containerToPossibleRootClasses.put(mc, l);
        }
        l.add(cls);
      }
      Collection<MofContainer> mofContainers = findPossibleMofContainer( cls );
      classToPossibleContainers.put( cls, mofContainers );

      for( MofContainer mofContainer : mofContainers ) {
        Collection l = containerToPossibleClasses.get( mofContainer );
        if( l == null ) {
          l = new HashSet();
          containerToPossibleClasses.put( mofContainer, l );
        }
        l.add( cls );
      }
    }

    /**
     * Uses the class's own root container when it has one; otherwise it unions the results of its
     * supertypes recursively. If C has none and extends A with root X and B without one, where B
     * extends D with root Y, the result is {X, Y}.
     */
    public static final Collection<MofContainer> findAllContainersForRoot( final MofClass mc ) {
        Collection<MofContainer> containers = new HashSet<MofContainer>();
        MofContainer container = mc.getMofContainerOfRoot();
        if( container == null ) {
            for( MofClass supertype : (Collection<MofClass>) mc.getSupertypes() )
                containers.addAll( findAllContainersForRoot( supertype ) );
        } else {
            containers.add( container );
        }
        return Collections.unmodifiableCollection( containers );
    }

    /**
     * Unions the class's declared containers, its root container and, recursively, those of all
     * supertypes. The TreeSet orders by ModelElementComparator and drops elements that the
     * comparator reports as equal.
     */
    public static final Collection<MofContainer> findPossibleMofContainer( final MofClass mc ) {
        Collection<MofContainer> containers = new TreeSet<MofContainer>( new ModelElementComparator() );
        List<MofContainer> mofContainers = mc.getMofContainer();
        if( mofContainers != null )
            containers.addAll( mofContainers );
        MofContainer container = mc.getMofContainerOfRoot();
        if( container != null )
            containers.add( container );
        for( MofClass supertype : (Collection<MofClass>) mc.getSupertypes() )
            containers.addAll( findPossibleMofContainer( supertype ) );
        return Collections.unmodifiableCollection( containers );
    }

    private void registerDataType(DataType dt) {
    }

    private void registerEnumerationType(EnumerationType et) {
    }

    private void registerStructureType(StructureType st) {
    }

    private void collectClassTags(MofClass cs) {
        if( this.implGenerate ) {
            // Helper decisions are made only when implementations are generated, and only for
            // classes with more than one supertype, or with any supertype when the implementation
            // classes do not extend each other.
            List supertypeList = cs.getSupertypes();
            // With the implementation hierarchy on, the ancestors of the first supertype go into
            // r1 and are excluded, but that first supertype itself is in neither set. The other
            // supertypes and all their ancestors form r2. If C extends A and B and B extends D, r2
            // is {B, D} minus A's ancestors. With the hierarchy off, r1 stays empty and every
            // supertype and ancestor is considered.
            if (supertypeList.size() > 1 || !_jmi.isImplHierarchieEnabled()) {
                // another supertype is also a subtype of a supertype --> hence we don't need the supertypes Helper methods
                HashSet r1 = new HashSet(), r2 = new HashSet();
                Iterator it = supertypeList.iterator();
                if (_jmi.isImplHierarchieEnabled())
                    getAllSupertypes((MofClass)it.next(), r1);
                while (it.hasNext()) {
                    MofClass _cs = (MofClass)it.next();
                    r2.add(_cs);
                    getAllSupertypes(_cs, r2);
                }
                r2.removeAll(r1);
                // A class already decided for an earlier subclass keeps that first decision.
                r2.removeAll(helperRequired.keySet()); // only new
                for (Iterator itt = r2.iterator();itt.hasNext();) {
                    MofClass c = (MofClass) itt.next();
                    // The stored result is what needGenerateHelper later checks against TRUE.
                    Boolean b = GenMMImplHelper.checkEmptyHelper( this, c );
                    helperRequired.put(c, b);
                }
            }
        }

        // Tags nested in a class join allTags, alongside the package-level tags added in
        // collectPackageContents.
        List contents = cs.getContents();

        for (Iterator i = contents.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof Tag) {
                allTags.add((Tag)o);
            }
        }
    }

    private void registerAssociation(Association a) {
    }

    private void processPackage(MofPackage p) {
    }

    /**
     * A missing or unreadable file becomes a GGenException naming the path. RuntimeExceptions pass
     * through unchanged, such as the NullPointerException raised when the path is null.
     */
    private void loadConfig( String configFile)
            throws GGenException
    {
        try {
            FileInputStream configStream =
                new FileInputStream(configFile);
            config.load(configStream);
            configStream.close();
        } catch( RuntimeException e ) {
            throw e;
        } catch (Exception e) {
            throw new GGenException("Map file for the names; config file not there. file:" + configFile, e);
        }
    }

    /**
     * read the model.
     *
     * @throws GGenException
     */
    private void readModel( String mofVersion ) throws GGenException
    {
        // Instantiates the model package reflectively by class name. "mof14" or "1.4" reads XMI
        // 1.1 directly, "mof13" or "1.3" goes through the converter, and any other version,
        // including null, raises a GGenException.
        try {
            outermostPackage = (MDFOutermostPackage) Class.forName(MOF_MODEL_IMPL_CLASS_NAME).newInstance();
            if( "mof14".equals( mofVersion ) || "1.4".equals( mofVersion ) ) {
                //we assume the mofVersion is 1.4 and not 1.3. so we don't need any converter class ...
                // a converter is used with version 1.3!
                FileInputStream fis = new FileInputStream( new File( modelFile ) );
                // MOF 1.4 models are read straight into the ModelPackage as XMI 1.1; the converter
                // only reads the header, for the model info of the generated package.
                outermostPackage.getXMIReader( "1.1" ).read( fis, (RefPackage) outermostPackage.getMetaObject_2( ModelPackage.class ) );
                // The converter is kept and exposed through getConverter for later use.
                converter = new XMI11MOF13ReaderDOM();
                converter.readHeader( new File( modelFile ).toURI().toURL() );
            } else if( "mof13".equals( mofVersion ) || "1.3".equals( mofVersion ) ) {
                converter = new XMI11MOF13ReaderDOM();
                System.out.println( "modelFile is " + modelFile );
                // The 1.3 path needs the concrete model package class, hence the cast of the
                // reflectively created instance.
                converter.read( (MOFModelPackageImpl) outermostPackage, modelFile );
                System.out.println( "model \"" + modelFile + "\" is converted" );
            } else
                throw new GGenException("the XMI model version is not supported (should be: mof14, mof13). Version is:"+mofVersion );
        } catch ( GGenException tte ) {
            // GGenException and RuntimeException are rethrown as they are; only checked exceptions
            // are wrapped.
            throw tte;
        } catch ( RuntimeException re ) {
            throw re;
        } catch ( Exception ex ) {
            throw new GGenException("can't read the MOF model", ex );
        }
    }

    /**
     * Depth-first walk adding every transitive supertype to the given set. An ancestor reachable
     * along two paths is walked twice, but the set keeps it once; for C extends A, A extends D,
     * the set ends as {A, D}.
     */
    public static void getAllSupertypes(MofClass c, Set<MofClass> superTypes) {
        Iterator it = c.getSupertypes().iterator();
        while (it.hasNext()) {
            MofClass cs = (MofClass)it.next();
            superTypes.add(cs);
            getAllSupertypes(cs, superTypes);
        }
    }

    /**
     * main entry for starting the generation of the MM from the metamodel
     *
     * @param argv
     */
    public static void main(String argv[]) {
        try {
            String modelFile = null;
            String outputDir = null;
            String configFile = null;
            String mofVersion = null;
            for (int i = 0, size = argv.length; i < size; i++) {
                if ("-model".equals(argv[i])) {
                    if (modelFile != null || i + 1 >= size)
                        usage();
                    modelFile = argv[i + 1];
                    i++;
                }
                if ("-d".equals(argv[i])) {
                    if (outputDir != null || i + 1 >= size)
                        usage();
                    outputDir = argv[i + 1];
                    i++;
                }
                if ("-config".equals(argv[i])) {
                    if (configFile != null || i + 1 >= size)
                        usage();
                    configFile = argv[i + 1];
                    i++;
                }
                if ("-version".equals(argv[i])) {
                    if (mofVersion != null || i + 1 >= size)
                        usage();
                    mofVersion = argv[i + 1];
                    i++;
                }
            }
            // All work happens inside the constructor, so the instance is not kept.
            new GenMM(modelFile, outputDir, configFile, mofVersion);
        } catch( RuntimeException re ) {
            re.printStackTrace( System.out );
            throw re;
        } catch ( GGenException ex ) {
            // A GGenException is only printed, so main returns normally after a failed generation.
            ex.printStackTrace();
        }

    }

    /**
     * print the usage of the program
     */
    public static void usage() {
        System.out.println("GenMM: Jallezo Metadata Framework generator");
        System.out.println("usage:");
        System.out.println("GenMM -model <model file> -d <output directory> -config <config file>");
        System.out.println(" <model file> - file that contain metamodel which will be used for generation");
        System.out.println(" <output directory> - directory where files will be put");
        System.out.println(" <config file> - configuration file that tailorgeneration process");
        throw new RuntimeException("command line is incorrect");
    }

    // collected information
    private HashSet<Tag> allTags = new HashSet<Tag>();

    /**
     * Set from "gen.plugin.path" in plugin mode or "build.dir" otherwise, and null on the
     * command-line path.
     */
    private String buildDir;
    private boolean manageServiceLifeCycle = false;

    // utility
    private final Properties config = new Properties();
    private boolean jmiInterfacesGenerate;
    private boolean implGenerate;

    /**
     * Only classes reached by collectClassTags have entries; absent entries count as no helper
     * needed.
     */
    private final Map<MofClass, Boolean> helperRequired = new HashMap<MofClass, Boolean>();

    /**
     * Ordered by ModelElementComparator, which fixes the order in which generate visits classes.
     */
    private Set<MofClass> allClasses = new TreeSet<MofClass>( new ModelElementComparator() );

    private JMIUtil _jmi = null;

    //the classes which are Containers at the root level updated after collectInformation
    private final Map<MofContainer, Collection<MofClass>> containerToPossibleRootClasses =
        new HashMap<MofContainer, Collection<MofClass>>();
    /**
     * Maps each class to the containers it may occupy at root level, empty for classes flagged as
     * attributes.
     */
    private Map<MofClass, Collection<MofContainer>> rootClassesToContainers =
        new HashMap<MofClass, Collection<MofContainer>>();
    /**
     * The reverse of classToPossibleContainers, built in registerClassContainers.
     */
    private final Map<MofContainer, Collection<MofClass>> containerToPossibleClasses =
        new HashMap<MofContainer, Collection<MofClass>>();
    private final Map<MofClass, Collection<MofContainer>> classToPossibleContainers =
        new HashMap<MofClass, Collection<MofContainer>>();

    public Map<MofClass, Collection<MofContainer>> getRootClassesToContainers() {
        return rootClassesToContainers;
    }

    public Map<MofClass, Collection<MofContainer>> getClassToPossibleContainers() {
        return classToPossibleContainers;
    }
    

    private Set allDataTypes = new HashSet();
    private Set allPrimitiveTypes = new HashSet();

    /**
     * all enumeration
     */
    private Set<EnumerationType> allEnumerationTypes =
        new TreeSet<EnumerationType>( new ModelElementComparator() );
    private Set allStructureTypes = new HashSet();

    private Set allCollectionTypes = new HashSet();
    private Set allAliasTypes = new HashSet();

    /**
     * Per tag kind, maps an element to its parsed boolean, or to null when the element carries no
     * such tag.
     */
    private Map<MDFTag, Map<ModelElement, Boolean>> tagCacheOld = new HashMap<MDFTag, Map<ModelElement, Boolean>>();

    public XMI11MOF13ReaderDOM getConverter() {
        return converter;
    }

    private Set<MofPackage> allPackages = new TreeSet<MofPackage>( new ModelElementComparator() );
    private Set<Association> allAssociations = new TreeSet<Association>( new ModelElementComparator() );


    /**
     * Loaded with Class.forName, and the instance is cast to this class on the 1.3 path.
     */
    private static final String MOF_MODEL_IMPL_CLASS_NAME = "ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl";

    /**
     * Filled by generators through addGeneratedFile.
     */
    private Set<File> generatedFiles = new HashSet<File>();

    /**
     * Returns the first supertype that is a MofFile, or null if there is none.
     *
     * @param mf
     */
    public static MofFile getAnyFileSuperType(MofFile mf) {
        for (Iterator it = mf.getSupertypes().iterator(); it.hasNext();) {
            MofClass superType = (MofClass) it.next();
            if (superType instanceof MofFile)
                return (MofFile) superType;
        }
        return null;
    }

    /**
     * Looks only at the element's own tags, with no inheritance. With no value argument it tests
     * presence; with one it compares against the tag's single value parsed by Boolean.valueOf. A
     * tag value "TRUE" caches true, so hasTagOld(e, t) and hasTagOld(e, t, true) return true while
     * hasTagOld(e, t, false) returns false; "yes" parses as false.
     */
    public boolean hasTagOld( ModelElement element, MDFTag mdfTag, boolean... tagValue) {
        Assert.isTrue( tagValue.length < 2, "There can be a maximum of one value, currently only boolean values are supported" );
        Map<ModelElement, Boolean> modelElementsValues = tagCacheOld.get(mdfTag);
        if( modelElementsValues == null ) {
            modelElementsValues = new HashMap<ModelElement, Boolean>();
            tagCacheOld.put(mdfTag, modelElementsValues);
        }
        // containsKey separates an element already known to lack the tag, cached as null, from one
        // not yet looked up.
        if( modelElementsValues.containsKey(element) ) {
            Boolean booleanValue = modelElementsValues.get( element );
            if (booleanValue == null)
                return false;
            if (tagValue.length > 0) {
                return tagValue[0] == booleanValue.booleanValue();
            }
            return true;
        }
        List tags = element.getTag();
        for (Iterator it = tags.iterator();it.hasNext();) {
            Tag t = (Tag) it.next();
            if(mdfTag.getTagName().equals(t.getTagId())) {
                List values = t.getValues();
                // A matching tag must carry exactly one value, or the assertion fails.
                Assert.isTrue( values.size() == 1 );
                boolean value = Boolean.valueOf( (String) values.get( 0 ) );
                modelElementsValues.put( element, value );
                if (tagValue.length > 0) {
                    return tagValue[0] == value;
                }
                return true;
            }
        }
        modelElementsValues.put(element, null);
        return false;
    }    

    /**
     * Per element, the tags by kind including those inherited from supertype classes, built once
     * by getTags and never refreshed.
     */
    Map<ModelElement, Map<MDFTag, Tag>> tagCache = new HashMap<ModelElement, Map<MDFTag, Tag>>();

    /**
     * The boolean becomes "true" or "false", and the comparison is exact, so a tag value "TRUE"
     * does not match true here.
     */
    public boolean hasTag( ModelElement element, MDFTag tag, boolean tagValue )
    {
        return hasTag( element, tag, new String[]{Boolean.toString( tagValue )} );
    }

    public boolean hasTag( ModelElement element, MDFTag tag, String... tagValue )
    {
        // hack!!! why is IGNORE_LOCK_STATE_FOR_REMOVE not part of the metamodel???!!!
        if( MDFTag.IGNORE_LOCK_STATE_FOR_REMOVE.equals( tag )
            && element instanceof AssociationEnd
            && element.getName().equals( "diRepresentation" ) )
            return true;
        // With no values given, presence alone decides. Otherwise the whole value list must equal
        // the given strings in count and order: values ["a", "b"] do not match ("a"), and a null
        // value list gives false.
        Tag mofTag = getTag( element, tag );
        if( mofTag != null ) {
            if( tagValue == null || tagValue.length == 0 )
                return true;
            List values = mofTag.getValues();
            if( values != null )
                return Arrays.equals( tagValue, values.toArray() );
        }
        return false;
    }

    /**
     * Goes through getTags, so a class also sees tags inherited from its supertypes.
     */
    public Tag getTag( ModelElement element, MDFTag mdfTag )
    {
        return getTags( element ).get( mdfTag );
    }

    public Map<MDFTag, Tag> getTags( ModelElement element )
    {
        // Each element's map is built on first request and then reused for the rest of the run.
        Map<MDFTag, Tag> cached = tagCache.get( element );
        if( cached == null ) {
            cached = new HashMap<MDFTag, Tag>();
            // The map is cached before it is filled, so a nested lookup of the same element during
            // the supertype walk returns the partial map instead of recursing again.
            tagCache.put( element, cached );
            List tags = element.getTag();
            for( Object o : tags ) {
                if( o instanceof Tag ) {
                    Tag tag = (Tag) o;
                    try {
                        // Tag ids unknown to MDFTag throw IllegalArgumentException, which is
                        // logged, and the tag is skipped.
                        MDFTag tagType = MDFTag.valueOfTagId( tag.getTagId() );
                        // in case of duplicates the first computed is always returned
                        if( !cached.containsKey( tagType ) )
                            cached.put( tagType, tag );
                    } catch( IllegalArgumentException logAndSkip ){
                      Log.warning( "MDFTag has no entry for this tag id: {0}", tag.getTagId() );
                    }
                }
            }
            // The element's own tags win over inherited ones, and earlier supertypes win over
            // later ones. If C has LAZY_FEATURE "false" and its supertype has "true", C keeps
            // "false".
            if( element instanceof MofClass ) {
                for( MofClass cls : ((MofClass) element).getSupertypes() ) {
                    Map<MDFTag, Tag> parentTags = getTags( cls );
                    for( Map.Entry<MDFTag, Tag> entry : parentTags.entrySet() )
                        // only not yet specified values are added
                        if( !cached.containsKey( entry.getKey() ) )
                            cached.put(entry.getKey(), entry.getValue() );
                }
            }
        }
        return cached;
    }

    /**
     * Collected by addError and raised together as one GGenException at the end of generate.
     */
    private List<Pair<String, Object[]>> _errors = new ArrayList<Pair<String, Object[]>>();

    public String getBuildDir() {
        return buildDir;
    }

    public boolean isManageServiceLifeCycle() {
        return manageServiceLifeCycle;
    }

    /**
     * Logs right away but defers failure, so every generator still runs before the collected
     * errors stop the build.
     */
    public void addError(String msg, Object... params) {
        Log.errorMessage(msg, params);
        _errors.add(new Pair(msg, params));
    }

    public String getOutputDirectory() {
        return outputDir;
    }

    public JMIUtil getJMIUtil() {
        return _jmi;
    }

    public Set<File> getGeneratedFiles() {
        return generatedFiles;
    }

    public void addGeneratedFile(File file) {
        generatedFiles.add(file);
    }
    
    private Set<Attribute> _allAttributes = new TreeSet<Attribute>( new ModelElementComparator() );

    /**
     * Pair is built raw here, so the key types are not checked by the compiler.
     */
    public void putBooleanAttributeBlockInfo( MofClass cs, Attribute attribute, Pair<Integer, Integer> blockInfo ) {
        booleanAttributeBlockInfo.put( new Pair( cs, attribute ), blockInfo );
    }

    public Pair<Integer, Integer> getBooleanAttributeBlockInfo( MofClass cs, Attribute a ) {
        return booleanAttributeBlockInfo.get( new Pair( cs, a ) );
    }

    /**
     * Check if lazy loading is activated for the attribute by it's tag
     *
     * @param element
     * @return true if lazyLoading is activated.
     */
    public boolean isLazyFeature( TypedElement element ) {
        Tag tag = getTag( element, MDFTag.LAZY_FEATURE );
        if( tag != null ) {
            for( Object value : tag.getValues() ) {
                if( value != null ){
                  if( Boolean.valueOf( value.toString() ) ) {
                    // A lazy attribute whose type is not a string is rejected with a
                    // RuntimeException when time slices are generated.
                    if( this._jmi.isGenerateTimeSlice()
                        && element instanceof Attribute
                        && !_jmi.isString( element.getType() ) )
                    {
                        throw new RuntimeException( "TimeSlice for primitive lazy attributes" +
                                                    " is currently not supported" );
                    }
                    return true;
                  } else if("false".equalsIgnoreCase(value.toString())) {
                    return false;
                  }
                }
            }
        }
        return _jmi.isLazyFeaturesAsDefault();
    }

    /**
     * Produces Java source text for the right side of an initial-value assignment, choosing the
     * form from the attribute type in the order tested below, so the first matching predicate
     * wins.
     */
    public static CharSequence getInitialValueAsAssignmentRHS( Attribute attribute,
                                                               String rawValue,
                                                               JMIUtil jmi,
                                                               GenMMInterfaceWriter out )
            throws GGenException
    {
        CharSequence value = "";
        // Without a raw value, booleans get "false", the listed numeric types get "0" and
        // everything else gets "null".
        if( rawValue == null || rawValue.equals( "" ) ) {
            if( jmi.isBoolean( attribute.getType() ) ) {
                value = "false";
            } else if ( jmi.isFloat( attribute.getType() ) ||
                        jmi.isDouble( attribute.getType() ) ||
                        jmi.isLong( attribute.getType() ) ||
                        jmi.isShort( attribute.getType() ) ||
                        jmi.isInteger( attribute.getType() ) ||
                        jmi.isByte( attribute.getType() ) ) {
                value = "0";
            } else {
                value = "null";
            }
        } else {
            if( jmi.isBoolean( attribute.getType() ) ) {
                value = rawValue;
            } else if( jmi.isDouble( attribute.getType() ) ) {
                // Suffixes mark the literal type: double "1.5" becomes "1.5d", float "2" becomes
                // "2f" and long "7" becomes "7l"; integer and short values are copied as they are.
                value = rawValue + "d";
            } else if( jmi.isEnum( attribute.getType() ) ) {
                // An enum default becomes a cast to the attribute's Java type, chosen by whether
                // the writer treats it as an inner data type, around a repository lookup taking
                // the enum type's name and the raw literal.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append( "(" );
                stringBuilder.append( out.isInnerDataType( attribute ) ?
                                    jmi.type( attribute ) : out.scalarOrDualType( attribute ) );
                stringBuilder.append( ")" );
                stringBuilder.append( "repository.forName /* fix: forNameOld( */ (\"" );
                stringBuilder.append( attribute.getType().getName() );
                stringBuilder.append( "\", \"" );
                stringBuilder.append( rawValue );
                stringBuilder.append( "\")" );

                value = stringBuilder;
            } else if (jmi.isFloat(attribute.getType())) {
              value = rawValue + "f";
            } else if (jmi.isInteger(attribute.getType())) {
              value = rawValue;
            } else if( jmi.isLong( attribute.getType() ) ) {
                value = rawValue + "l";
            } else if( jmi.isShort( attribute.getType() ) ) {
                value = rawValue;
            } else if( jmi.isString( attribute.getType() ) ) {
                // Strings and structures are wrapped in double quotes with the raw text inserted
                // as it is.
                value = "\"" + rawValue + "\"";
            } else if( jmi.isStruct( attribute.getType() ) ) {
                value = "\"" + rawValue + "\"";
            } else if(jmi.isDate( attribute.getType() )) {
                // Dates are parsed while generating and emitted as a millisecond constructor call;
                // text that cannot be converted yields "null".
                java.util.Date date = MDFObjectUtil.convertToDate(rawValue);
                if(date != null)
                  value = "new " + Date.class.getCanonicalName() + "(" + date.getTime()+ "l)";
                else
                  value = "null";
            } else if(jmi.isSimpleDate( attribute.getType() )) {
                java.util.Date date = MDFObjectUtil.convertToDate(rawValue);
                if(date != null)
                  value = "new " + SimpleDate.class.getCanonicalName() + "(" + date.getTime()+ "l)";
                else
                  value = "null";
            } else if( jmi.isBigInteger( attribute.getType() ) ) {
                // BigInteger values are emitted as a constructor taking the raw text as a string,
                // so any digit count is kept.
                value = "new " + BigInteger.class.getCanonicalName() + "(\"" + rawValue + "\")";
            } else {
                // Types not matched above stop generation with a GGenException naming the
                // attribute and its type.
                throw new GGenException("the default value coulnd not be assigned cause the type is not implemented here! attributeName=" + attribute.getName()
                                        + " type=" + attribute.getType().getName() );
            }
        }
        return value;
    }

    /**
     * all marker attribute tags, ordered by their marker.
     */
    private Set<GenMarkerAttributeTag<Tag>> markerAttributeTags = new TreeSet<GenMarkerAttributeTag<Tag>>( new Comparator<GenMarkerAttributeTag<Tag>>() {
        public int compare( GenMarkerAttributeTag<Tag> gTag0, GenMarkerAttributeTag<Tag> gTag1 ) {
            return gTag0.getMarker().compareTo( gTag1.getMarker() );
        }
    });

    /**
     * Filled by collectMarkerAttributes; elements without marker counterparts have no entry.
     */
    private Map<ModelElement,Set<GenMarkerAttributeTag<Tag>>> markerAttributeTagsByElement = new HashMap<ModelElement,Set<GenMarkerAttributeTag<Tag>>>();

    /**
     * For each attribute and association end not itself tagged MARKER_ATTRIBUTE, every marker tag
     * is tried by appending its marker to the element's JMIUtil name. If an attribute "price" and
     * a marker "Flag" find a sibling named "priceFlag", that marker tag is recorded for "price".
     */
    private void collectMarkerAttributes()
    {
      for( Iterator it = this._allAttributes.iterator(); it.hasNext(); ) {
          Attribute a = (Attribute) it.next();
          if( !hasTag( a, MDFTag.MARKER_ATTRIBUTE ) ) {
              String attName = _jmi.getName( a );
              Iterator markerIt = this.markerAttributeTags.iterator();
              while( markerIt.hasNext() ) {
                  GenMarkerAttributeTag<Tag> markerTag = (GenMarkerAttributeTag<Tag>) markerIt.next();
                  if( hasMarkerCounterpart( a, attName + markerTag.getMarker() ) ) {
                      Set<GenMarkerAttributeTag<Tag>> markers = markerAttributeTagsByElement.get( a );
                      if( markers == null ) {
                          markers = new HashSet<GenMarkerAttributeTag<Tag>>();
                          markerAttributeTagsByElement.put( a,markers );
                      }
                      markers.add( markerTag );
                  }
              }
          }
      }
      // Association ends follow the same rule, but the counterpart is searched in the class that
      // the opposite end is typed by.
      for( Iterator it = this.associationEnds.iterator(); it.hasNext(); ) {
          AssociationEnd associationEnd = (AssociationEnd) it.next();
          if( !hasTag( associationEnd, MDFTag.MARKER_ATTRIBUTE ) ) {
              String assocEndName = _jmi.getName( associationEnd );
              Iterator markerIt = this.markerAttributeTags.iterator();
              while( markerIt.hasNext() ) {
                  GenMarkerAttributeTag<Tag> markerTag = (GenMarkerAttributeTag<Tag>) markerIt.next();
                  if( hasMarkerCounterpart( associationEnd, assocEndName + markerTag.getMarker() ) ) {
                      Set<GenMarkerAttributeTag<Tag>> markers = markerAttributeTagsByElement.get( associationEnd );
                      if( markers == null ) {
                          markers = new HashSet<GenMarkerAttributeTag<Tag>>();
                          markerAttributeTagsByElement.put( associationEnd, markers );
                      }
                      markers.add( markerTag );
                  }
              }
          }
      }
    }

    /**
     * Only attributes declared directly in the searched class count, matched by JMIUtil names;
     * inherited attributes are not seen, and elements of any other kind return false.
     */
    private boolean hasMarkerCounterpart( ModelElement element, String searchedAttName ) {
        if ( element instanceof Attribute ) {
            for( Iterator it = element.getContainer().getContents().iterator(); it.hasNext(); ) {
                Object s = it.next();
                if( s instanceof Attribute ) {
                    if( this._jmi.getName( ((ModelElement) s) ).equals( searchedAttName ) )
                        return true;
                }
            }
            return false;
        } else if( element instanceof AssociationEnd ) {
            for( Iterator it = this._jmi.oppositeEnd( (AssociationEnd) element ).getType().getContents().iterator(); it.hasNext(); ) {
                Object s = it.next();
                if( s instanceof Attribute ) {
                    if( this._jmi.getName( ((ModelElement) s) ).equals( searchedAttName ) )
                        return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null rather than an empty set when no marker counterpart was found for the element.
     */
    public Set<GenMarkerAttributeTag<Tag>> getMarkerAttributeTagsForModelElement( ModelElement a ) {
        return markerAttributeTagsByElement.get( a );
    }

    public Set<GenMarkerAttributeTag<Tag>> getMarkerAttributeTags() {
        return markerAttributeTags;
    }

    /**
     * Set to true again at the start of generate and read by generators through isGenComments.
     */
    private boolean genComments = true;

    public boolean isGenComments() {
        return genComments;
    }

    /**
     * Maps an owner name from a LINKED_WITH value to the target attribute names, filled by
     * collectLinkedWithTargets.
     */
    private Map<String, Set<String>> linkedWithTargets = new HashMap<String, Set<String>>();

    /**
     * The caller's parameter map, or a fresh map on the command-line path; it also receives the
     * default class names.
     */
    private Map<String, String> properties;
    
    public Set<Attribute> getAllAttributes()
    {
      return _allAttributes;
    }

    /**
     * A list, so an association end reached through several classes would be processed once per
     * occurrence.
     */
    private List<AssociationEnd> associationEnds = new ArrayList<AssociationEnd>();
   

}
