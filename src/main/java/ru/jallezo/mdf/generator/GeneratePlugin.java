/*
 * Builds the Eclipse plug-in project that wraps a metamodel's generated code, inside the
 * generator's build directory. It writes the activator and metamodel metadata sources, .classpath,
 * .project, the properties file, build.properties and the OSGi manifest, can add a translation
 * table, and then deletes files under gen-src that the generator no longer produces. The GenMM
 * constructor stores the generator and its settings in static fields and runs these steps in a
 * fixed order. Several steps create their file only when it is absent, while the manifest is
 * merged with defaults and rewritten only when something changed. The static helpers for model,
 * rm3 and NLS files and for class names read the same static generator, so a GenMM constructor
 * call must come first.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;
import vellavex.mdf.xmisynchronize.MDFXMIWriterException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Reference;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.bundle.GenerateBundleActivator;
import ru.jallezo.mdf.generator.bundle.GenerateMMProperties;
import ru.jallezo.mdf.generator.bundle.GenerateMetamodelMetadata;

public class GeneratePlugin {
  /**
   * Base folder, relative to the build directory, for bundled resources; the nls,
   * metamodelMetaData, metamodel and rm3 subfolders sit under it, and the manifest lists it first
   * on Bundle-ClassPath.
   */
  public static final String RESSOURCE_DIRECTORY = "res/cp/";

  public static final String SRC_DIRECTORY = "src";

  /**
   * Folder for generated sources: build.properties compiles it into lib/gen_bin.jar, while src
   * goes into bin.jar, and deleteStaleGeneratedFiles prunes it after each run.
   */
  public static final String GEN_SRC_DIRECTORY = "gen-src";

  public static final String METAMODEL_METADATA = "metamodelMetaData";; 
  public static final String METAMODEL = "metamodel";

  public static final String RM3 = "rm3";

  public static final String NLS = "nls";

  /**
   * Taken from the "activator.package.name" property; the metamodel metadata class is placed in
   * the same package.
   */
  private static String activatorPackageName;

  /**
   * Static, so each GenMM constructor call replaces it for every instance and for every static
   * helper below.
   */
  private static GenMM generator;

  /**
   * Parsed with Boolean.valueOf, so a missing property or any value other than "true" (ignoring
   * case) turns activator generation off; the no-argument constructor leaves it null.
   */
  private Boolean generateNewActivator;

  private Boolean generateNewMetamodelMetadata;

  public GeneratePlugin() {

  }

  /**
   * 
   * @param generator
   * @throws IOException
   * @throws GGenException 
   */
  public GeneratePlugin(GenMM generator) throws IOException, GGenException {
    // The static state and both flags must be set before the steps run, because every write method
    // and getActivatorName read them.
    GeneratePlugin.generator = generator;
    activatorPackageName = GeneratePlugin.generator.getProperties().get("activator.package.name");
    bundleSymbolicName = GeneratePlugin.generator.getProperties().get("gen.plugin.id");
    generateNewActivator = Boolean.valueOf(GeneratePlugin.generator.getProperties().get("generate.new.activator.class"));
    generateNewMetamodelMetadata = Boolean.valueOf(GeneratePlugin.generator.getProperties().get("generate.new.metamodelMetadata.class"));
    
    // Sources and project files come first and the manifest comes after build.properties, so
    // Service-Component lists whatever exists in OSGI-INF at that point; stale-file deletion runs
    // last, against the generator's set of generated files.
    writeActivator();
    writeClasspathFile();
    writeProjectFile();
    writeMetamodelMetadata();
    generateMMProperties();
    writeBuildProperties();
    writeManifest();
    // The translation table is written only when the generator reports that it manages the service
    // life cycle, and it is then overwritten on every run.
    if(generator.isManageServiceLifeCycle()) {
      writeTranslationTable(generator.getBuildDir(), generator.getAllClasses());
    }
    deleteStaleGeneratedFiles();
  }

  /**
   * Writes one line per concrete class, "C:namespace:name", followed by "A:" and "R:" lines for
   * each attribute and reference that carries an annotation, into the metamodel metadata folder.
   */
  public void writeTranslationTable(String buildDir, Set<MofClass> classes) {
    // Resolves to buildDir/res/cp/metamodelMetaData/translationTable; mkdirs creates any missing
    // folders, and the PrintWriter truncates an existing table.
    File targetFile = new File(buildDir, RESSOURCE_DIRECTORY + METAMODEL_METADATA + "/translationTable"); //$NON-NLS-1$
    targetFile.getParentFile().mkdirs();
    try (PrintWriter printer = new PrintWriter(targetFile)) {
      for (MofClass mClass : classes) {
        String aName = mClass.getName();
        // The class annotation serves as the namespace; without one the class name is used in both
        // places, so class Person gives "C:Person:Person".
        String javaNamespace = mClass.getAnnotation();
        if(javaNamespace == null) {
          javaNamespace = aName;
        }
        //write all classes which could be instantiated
        if (!mClass.isAbstract()) {
          printer.println(MessageFormat.format("C:{0}:{1}", javaNamespace, aName)); //$NON-NLS-1$
          // write all attributes and reference which have an annotation
          for(Object content : mClass.getContents()) {
            if(content instanceof Attribute) {
              Attribute attribute  = (Attribute) content;
              // For example, an attribute age annotated "x" gives "A:x:age"; unannotated features
              // and content that is neither an Attribute nor a Reference produce no line.
              if(attribute.getAnnotation() != null) {
                printer.println(MessageFormat.format("A:{0}:{1}", attribute.getAnnotation(), attribute.getName())); //$NON-NLS-1$  
              }
            } else if (content instanceof Reference) {
              Reference reference  = (Reference) content;
              if(reference.getAnnotation() != null) {
                printer.println(MessageFormat.format("R:{0}:{1}", reference.getAnnotation(), reference.getName())); //$NON-NLS-1$
              }
            }
          }
        }
      }
    } catch (FileNotFoundException e1) {    
      // Failing to open the file is only logged, so the constructor carries on with the remaining
      // steps.
      Log.logException("", e1); //$NON-NLS-1$
    }


  }

  /*
   * adds the default values of missing main attributes:
   *   Manifest-Version: 1.0
   *   Bundle-ManifestVersion: 2
   *   Bundle-Name
   *   Bundle-SymbolicName
   *   Bundle-Version: 1.0.0
   *   Bundle-ActivationPolicy: lazy
   *   Bundle-ClassPath
   *   Require-Bundle
   *   Bundle-Vendor
   *   Service-Component
   *   
   *   Bundle-Activator is only added when a new activator is generated.
   *    
   * The export packages are set from the metamodel packages when the entry
   * is missing or differs from them.
   */
  private void writeManifest() throws IOException, GGenException {
    File manifestDir = new File(generator.getBuildDir(), "META-INF"); //$NON-NLS-1$
    if (!manifestDir.exists()) {
      manifestDir.mkdirs();
    }
    File manifestFile = new File(manifestDir, "MANIFEST.MF"); //$NON-NLS-1$
    Manifest manifest = new Manifest();
    boolean changed = false;
    // An existing manifest is read so that its entries are kept; below, defaults are added only
    // for main attributes that are missing.
    if (manifestFile.exists()) {
      manifest.read(new FileInputStream(manifestFile));
    }
    Attributes attributes = manifest.getMainAttributes();
    
    // Attributes.Name compares names without regard to case, so an existing entry in any letter
    // case counts as present.
    if(!attributes.containsKey(Attributes.Name.MANIFEST_VERSION)) {
      attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
      changed = true;
    }
    if(!containsAttribute(attributes, "Bundle-ManifestVersion")) { //$NON-NLS-1$
      attributes.put(new Attributes.Name("Bundle-ManifestVersion"), "2"); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    if(!containsAttribute(attributes, "Bundle-Name")) { //$NON-NLS-1$
      attributes.put(new Attributes.Name("Bundle-Name"), ""); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    if(!containsAttribute(attributes, "Bundle-SymbolicName")) { //$NON-NLS-1$
      // The symbolic name comes from the "gen.plugin.id" property.
      attributes.put(new Attributes.Name("Bundle-SymbolicName"), GeneratePlugin.bundleSymbolicName); //$NON-NLS-1$
      changed = true;
    }
    
    // Added only when activator generation is on; for package "a.b", classname "Activator" and a
    // version suffix "12", the value becomes "a.b.Activator12".
    if (generateNewActivator && !containsAttribute(attributes, "Bundle-Activator")) { //$NON-NLS-1$
      attributes.put(new Attributes.Name("Bundle-Activator"), GeneratePlugin.generator.getProperties().get("activator.package.name")+"."+getActivatorName(generator)); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    
    
    if(!containsAttribute(attributes, "Bundle-Version")) { //$NON-NLS-1$
      attributes.put(new Attributes.Name("Bundle-Version"), "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    
    if(!containsAttribute(attributes, "Bundle-ActivationPolicy")) { //$NON-NLS-1$
      attributes.put(new Attributes.Name("Bundle-ActivationPolicy"), "lazy"); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }

    if (!containsAttribute(attributes, "Bundle-ClassPath")) { //$NON-NLS-1$
      // Gives "res/cp/, bin.jar, lib/gen_bin.jar", which matches the two jars declared in
      // build.properties.
      attributes.put(new Attributes.Name("Bundle-ClassPath"), GeneratePlugin.RESSOURCE_DIRECTORY + ", bin.jar, lib/gen_bin.jar"); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    
    if (!containsAttribute(attributes, "Require-Bundle")) { //$NON-NLS-1$
      attributes.put(new Attributes.Name("Require-Bundle"), "org.eclipse.core.runtime,vellavex.mdf,vellavex.mmregistry"); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    
    if(!containsAttribute(attributes, "Bundle-Vendor")) { //$NON-NLS-1$
      // The leading "%" makes OSGi look the value up in the bundle's localization file.
      attributes.put(new Attributes.Name("Bundle-Vendor"), "%Bundle-Vendor"); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    
    if (!containsAttribute(attributes, "Service-Component")) { //$NON-NLS-1$
      StringBuilder sb = new StringBuilder();
      // If the directory is missing, listFiles returns null and the value is left empty.
      File[] listFiles = new File(generator.getBuildDir(), "OSGI-INF/").listFiles(); //$NON-NLS-1$ //$NON-NLS-2$
      // Each entry of OSGI-INF, in the order listFiles returns, is added with commas between
      // entries: a.xml and b.xml give "OSGI-INF/a.xml,OSGI-INF/b.xml".
      for (int i = 0; listFiles != null && i < listFiles.length; i++) {
        File file = listFiles[i];
        sb.append("OSGI-INF/").append(file.getName()); //$NON-NLS-1$
        if (i != listFiles.length - 1) {
          sb.append(","); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      attributes.put(new Attributes.Name("Service-Component"), sb.toString()); //$NON-NLS-1$
      changed = true;
    }
    
    // Export-Package is rewritten when the entry is missing or differs from the expected packages.
    // An entry that matches is left as it is.
    if(!containsAttribute(attributes, "Export-Package") || isExportPackageOutdated(attributes)) { //$NON-NLS-1$
      // Joined with "," and no spaces, in metamodel package order, so the next run's comparison
      // finds the entry up to date.
      attributes.put(new Attributes.Name("Export-Package"), String.join(",", getExportedPackages())); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    
    
    
    // When every entry was present and Export-Package matched, nothing is written, so the manifest
    // file keeps its content and timestamp.
    if (changed) {
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(manifestFile))){
        manifest.write(out);
      }
    }
  }

  private boolean containsAttribute(Attributes attributes, String attribName) {
    // Every name passed here is a valid manifest header name, which the Attributes.Name
    // constructor requires.
    return attributes.containsKey( new Attributes.Name(attribName));
  }

  /**
   * The Java packages the generated interfaces are placed in, each once, in the order of the
   * metamodel packages.
   */
  private Set<String> getExportedPackages() {
    // A LinkedHashSet drops duplicates when several MOF packages map to the same Java package and
    // keeps the order in which they are first seen.
    Set<String> packages = new LinkedHashSet<>();
    for (MofPackage mofPackage : generator.getAllPackages()) {
      packages.add(generator.getJMIUtil().javaInterfacePackage(mofPackage));
    }
    return packages;
  }

  /**
   * The comparison ignores order: both lists are sorted, then checked by size and element by
   * element. "b.x,a.y" against expected {a.y, b.x} is up to date, but "a.y, b.x" is outdated
   * because " b.x" keeps its space. A missing entry returns false, because the caller tests for
   * that case on its own.
   */
  private boolean isExportPackageOutdated(Attributes attributes) {
    String attribName = "Export-Package"; //$NON-NLS-1$
    if (containsAttribute(attributes, attribName)) {
      ArrayList<String> sortedValues = getSortedValues(attributes, attribName);
      ArrayList<String> expectedValues = new ArrayList<>(getExportedPackages());
      Collections.sort(expectedValues);
      
      if (sortedValues.size() != expectedValues.size()) {
        return true;
      }
      
      for (int i = 0; i < expectedValues.size(); i++) {
        if (!expectedValues.get(i).equals(sortedValues.get(i))) {
          return true;
        }
      }

      return false;
    } else {
      return false;
    }
      
  }


  private ArrayList<String> getSortedValues(Attributes attributes, String attribName) {
    String value = attributes.getValue(attribName);
    // The value is split on commas without trimming, so any whitespace stays part of each value.
    String[] split = value.split(",");//$NON-NLS-1$
    ArrayList<String> values = new ArrayList<>();
    for (String string : split) {
      values.add( string);
    }
    Collections.sort(values);
    return values;
  }

  /**
   * Writes the specified Manifest object to the specified file, putting each
   * comma separated value on a line of its own.
   * 
   * @param manifest
   *            the Manifest to write.
   */
  private void writeManifestFile(Manifest manifest, File destinationManifestFile) throws IOException {
    // Writes the manifest by hand: main attributes first, then a "Name:" section for each entry,
    // each section ending with a blank line and every line ending in CRLF.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationManifestFile));
    DataOutputStream dos = new DataOutputStream(out);

    writeMainAttributes(dos, manifest.getMainAttributes());

    Map<String, Attributes> entries = manifest.getEntries();
    Set<Map.Entry<String, Attributes>> entrySet = entries.entrySet();

    for (Map.Entry<String, Attributes> entry : entrySet) {
      StringBuffer buffer = new StringBuffer("Name: "); //$NON-NLS-1$
      String value = entry.getKey();
      if (value != null) {
        // getBytes yields UTF-8, and the String constructor with hibyte 0 makes one char per byte;
        // writeBytes then writes the low byte of each char, so the file holds the UTF-8 bytes. A
        // single "ä" becomes two bytes, two chars and two bytes again.
        byte[] vb = value.getBytes("UTF8"); // $NON-NLS-1$
        value = new String(vb, 0, 0, vb.length);
      }
      buffer.append(value);
      buffer.append("\r\n"); //$NON-NLS-1$
      dos.writeBytes(buffer.toString());
      writeAttributes(dos, entry.getValue());
    }
    dos.flush();
  }

  private void writeMainAttributes(DataOutputStream dos, Attributes attributes) throws IOException {
    // The version attribute has to be the first line; Manifest-Version is preferred and
    // Signature-Version is the fallback.
    String signatureName = Attributes.Name.MANIFEST_VERSION.toString();
    String signature = attributes.getValue(signatureName);
    if (signature == null) {
      signatureName = Attributes.Name.SIGNATURE_VERSION.toString();
      signature = attributes.getValue(signatureName);
    }
    if (signature != null) {
      dos.writeBytes(signatureName + ": " + signature + "\r\n"); // $NON-NLS-3$
    }
    Set<Map.Entry<Object, Object>> entries = attributes.entrySet();
    for (Map.Entry<Object, Object> entry : entries) {
      String name = ((Attributes.Name) entry.getKey()).toString();
      // Skips the version attribute that was already written; when neither version attribute
      // exists, signature is null and only the closing blank line is written.
      if ((signature != null) && (!(name.equalsIgnoreCase(signatureName)))) {
        StringBuffer buffer = new StringBuffer(name);
        buffer.append(": "); //$NON-NLS-1$

        String value = (String) entry.getValue();
        if (value != null) {
          byte[] vb = value.getBytes("UTF8"); // $NON-NLS-1$
          value = new String(vb, 0, 0, vb.length);
        }
        buffer.append(value);

        buffer.append("\r\n"); //$NON-NLS-1$
        String topass = wrapManifestLines(buffer);

        dos.writeBytes(topass);
      }
    }
    // The blank line closes the main section before any per-entry sections.
    dos.writeBytes("\r\n"); //$NON-NLS-1$
  }

  private void writeAttributes(DataOutputStream dos, Attributes attributes) throws IOException {
    Set<Map.Entry<Object, Object>> entries = attributes.entrySet();

    for (Map.Entry<Object, Object> entry : entries) {
      StringBuffer buffer = new StringBuffer((entry.getKey()).toString());
      buffer.append(": "); //$NON-NLS-1$
      String value = (String) entry.getValue();
      if (value != null) {
        byte[] vb = value.getBytes("UTF8"); // $NON-NLS-1$
        value = new String(vb, 0, 0, vb.length);
      }
      buffer.append(value);

      buffer.append("\r\n"); //$NON-NLS-1$
      String topass = wrapManifestLines(buffer);
      dos.writeBytes(topass);
    }
    dos.writeBytes("\r\n"); //$NON-NLS-1$
  }

  /**
   * Starts a new line after every comma: "Export-Package: a,b\r\n" becomes "Export-Package:
   * a,\r\nb\r\n", and a line without commas comes back unchanged.
   */
  private static String wrapManifestLines(StringBuffer buffer) {

    String[] split = buffer.toString().split(","); //$NON-NLS-1$
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < split.length; i++) {
      String string = split[i];
      stringBuffer.append(string);
      if (i != split.length - 1) {
        stringBuffer.append(",\r\n"); //$NON-NLS-1$
      }
    }
    return stringBuffer.toString();
  }

  /**
   * Every plugin has to contain an activator. The methods will generate a
   * default one if enabled and it does not already exist.
   * @throws GGenException 
   */
  private void writeActivator() throws GGenException {
    /*
     * Here we check if an activator already exists.
     */
    String packageName = activatorPackageName.replace(".", File.separator); //$NON-NLS-1$ //$NON-NLS-2$
    // Resolves to buildDir/src/<package path>/<activator.classname>.java, for example
    // src/ru/x/y/Activator.java; this check uses the plain classname property, without the version
    // suffix that getActivatorName may add.
    File activator = new File(generator.getBuildDir() + File.separator + GeneratePlugin.SRC_DIRECTORY + File.separator + packageName + File.separator + generator.getProperties().get("activator.classname") + ".java"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    // An existing source is never overwritten, so hand edits to the activator survive later runs.
    if (generateNewActivator && !activator.exists()) {
      GenerateBundleActivator gba = new GenerateBundleActivator(generator, activatorPackageName);
      gba.writeActivator();
    }
  }
  
  private void writeMetamodelMetadata() throws GGenException {
    String packageName = activatorPackageName.replace(".", File.separator); //$NON-NLS-1$ //$NON-NLS-2$
    File activator = new File(generator.getBuildDir() + File.separator + GeneratePlugin.SRC_DIRECTORY + File.separator + packageName + File.separator + generator.getProperties().get("meta.model.meta.data.classname") + ".java"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    // The same existence rule applies to the metadata class, using the
    // "meta.model.meta.data.classname" property.
    if (generateNewMetamodelMetadata && !activator.exists()) {
      new GenerateMetamodelMetadata(generator, activatorPackageName).writeMetamodelMetadata();
    }
  }

  /**
   * Every eclipse plugin has to contain a projcet file, this method will check
   * if it already exists and xwill generate a dummy ont if not.
   * @throws GGenException 
   */
  private void writeProjectFile() throws GGenException {
    File project = new File(generator.getBuildDir(), ".project"); //$NON-NLS-1$
    // An existing .project is left untouched.
    if (!project.exists()) {
      try {
        // The fixed description is parsed and then written out through a Transformer so the file
        // comes out indented. bundleSymbolicName is inserted without escaping, so a name
        // containing "<" or "&" makes the parse fail, which surfaces as a GGenException.
        InputSource is = new InputSource(new StringReader(
            "<projectDescription>" + "<name>"+bundleSymbolicName+"</name>" + "<comment></comment>" + "<projects></projects>" + "<buildSpec>" + "<buildCommand>" + "<name>org.eclipse.jdt.core.javabuilder</name>" + "<arguments></arguments>" + "</buildCommand>" + "<buildCommand>" + "<name>org.eclipse.pde.ManifestBuilder</name>" + "<arguments></arguments>" + "</buildCommand>" + "<buildCommand>" + "<name>org.eclipse.pde.SchemaBuilder</name>" + "<arguments></arguments>" + "</buildCommand>" + "</buildSpec>" + "<natures>" + "<nature>org.eclipse.pde.PluginNature</nature>" + "<nature>org.eclipse.jdt.core.javanature</nature>" + "</natures>" + "</projectDescription>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.parse(is);

        // Use a Transformer for output
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$

        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(project);
        transformer.transform(source, result);
      } catch (SAXException | IOException | ParserConfigurationException | TransformerFactoryConfigurationError | TransformerException e) {
        throw new GGenException("Error while writing project file", e);
      }
    }
  }

  /**
   * Every eclipse plugin has to contain a classpath file, this method will
   * check if it already exists and will generate a dummy ont if not.
   * @throws GGenException 
   */
  private void writeClasspathFile() throws GGenException {
    File classpath = new File(generator.getBuildDir(), ".classpath"); //$NON-NLS-1$
    // Created only when absent, with the JRE and required-plug-ins containers, the src and gen-src
    // source folders and the bin output folder, in that order.
    if (!classpath.exists()) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.newDocument();

        Element root = doc.createElement("classpath"); //$NON-NLS-1$
        doc.appendChild(root);
        root.appendChild(createClasspathEntry(doc, "con", "org.eclipse.jdt.launching.JRE_CONTAINER")); //$NON-NLS-1$ //$NON-NLS-2$
        root.appendChild(createClasspathEntry(doc, "con", "org.eclipse.pde.core.requiredPlugins")); //$NON-NLS-1$ //$NON-NLS-2$
        root.appendChild(createClasspathEntry(doc, "src", GeneratePlugin.SRC_DIRECTORY)); //$NON-NLS-1$
        root.appendChild(createClasspathEntry(doc, "src", GeneratePlugin.GEN_SRC_DIRECTORY)); //$NON-NLS-1$
        root.appendChild(createClasspathEntry(doc, "output", "bin")); //$NON-NLS-1$ //$NON-NLS-2$

        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(classpath);

        // Use a Transformer for output
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$

        transformer.transform(source, result);
      } catch (ParserConfigurationException | TransformerFactoryConfigurationError | TransformerException e) {
        throw new GGenException("Error while writing class path file", e);
      }
    }
  }

  private void writeBuildProperties() throws IOException {
    File buildProperties = new File(generator.getBuildDir(), "build.properties"); //$NON-NLS-1$
    // Written only once, so later edits to build.properties are kept.
    if (!buildProperties.exists()) {
      try(FileWriter fr = new FileWriter(buildProperties)){
        // Each line ends with a backslash so that bin.includes continues; the last item,
        // OSGI-INF/, has none, which ends the list.
        fr.write("bin.includes = bin.jar,\\\n");
        fr.write(RESSOURCE_DIRECTORY + NLS +"/,\\\n"); //$NON-NLS-1$
        fr.write(RESSOURCE_DIRECTORY + METAMODEL_METADATA + "/,\\\n"); //$NON-NLS-1$
        fr.write(RESSOURCE_DIRECTORY + METAMODEL + "/,\\\n");//$NON-NLS-1$
        fr.write("META-INF/,\\\n");//$NON-NLS-1$
        fr.write("lib/gen_bin.jar,\\\n");//$NON-NLS-1$
        fr.write("OSGI-INF/\n");//$NON-NLS-1$

        // Both jars compile into bin/: bin.jar from src/ and lib/gen_bin.jar from gen-src/.
        fr.write("output.bin.jar = bin/\n"); //$NON-NLS-1$
        fr.write("source.bin.jar = src/\n"); //$NON-NLS-1$
        fr.write("output.lib/gen_bin.jar = bin/\n"); //$NON-NLS-1$
        fr.write("source.lib/gen_bin.jar = gen-src/\n"); //$NON-NLS-1$
      }
    }
  }

  private Element createClasspathEntry(Document doc, String kind, String path) {
    Element entry = doc.createElement("classpathentry"); //$NON-NLS-1$
    entry.setAttribute("kind", kind); //$NON-NLS-1$
    entry.setAttribute("path", path); //$NON-NLS-1$
    return entry;
  }

  private void generateMMProperties() throws GGenException, IOException {
    // The local variable hides the static field, so the static generator is named explicitly as
    // the argument.
    GenerateMMProperties generator = new GenerateMMProperties(GeneratePlugin.generator, GeneratePlugin.generator.getBuildDir());
    generator.generateProperties();
  }

  /**
   * if there are files in the target directory which could not longer generated from
   * the metamodel, they have to be delted.
   */
  private void deleteStaleGeneratedFiles() {
    // Recursively deletes every file under gen-src that is not in the generator's set of generated
    // files.
    deleteUnusedFiles(new File(generator.getBuildDir(), GeneratePlugin.GEN_SRC_DIRECTORY), generator.getGeneratedFiles());
  }

  private void deleteUnusedFiles(File dir, Set<File> knownFilesSet) {
    File[] listFiles = dir.listFiles();
    // listFiles returns null when the folder is missing or is not a directory, and then there is
    // nothing to prune.
    if(listFiles==null)
      return;
    for (File file : listFiles) {
      if(file.isDirectory()) {
        deleteUnusedFiles(file, knownFilesSet);
      } else {
        // Membership uses File.equals, which compares path names, so the generated set must hold
        // paths in the same form as those built from getBuildDir().
        if(!knownFilesSet.contains(file)) {
          File parentFile = file.getParentFile();
          boolean delete = file.delete();
          if(!delete) {
            Log.trace("Could not delete file: {0}", file.getAbsoluteFile()); //$NON-NLS-1$
          }
          // Only the direct parent is removed, and only once it is empty; a grandparent that
          // becomes empty as a result is left in place.
          if(parentFile.isDirectory() && parentFile.listFiles().length==0) {
            delete = parentFile.delete();
            if(!delete) {
              Log.trace("Could not delete directory: {0}", file.getAbsoluteFile()); //$NON-NLS-1$
            }
          }
        }
      }
    }
  }

  /**
   * Set by the constructor from "gen.plugin.id" and used for the .project name and the
   * Bundle-SymbolicName default.
   */
  private static String bundleSymbolicName;
  /**
   * Returns the "activator.classname" property plus a version suffix when gen's "include.version"
   * is exactly "true": "Activator" with model version "1.2" gives "Activator12". The class name is
   * read from the static generator, not from gen.
   */
  public static String getActivatorName(GenMM gen) throws GGenException {
    String versionPart = ""; //$NON-NLS-1$
    if(Boolean.TRUE.toString().equals(gen.getProperty("include.version"))) {
      versionPart = getVersion(gen);
    }
    return GeneratePlugin.generator.getProperties().get("activator.classname")+versionPart;
  }

  /**
   * Builds its name the same way from "meta.model.meta.data.classname", again read from the static
   * generator.
   */
  public static String getMetamodelMetadataClassName(GenMM gen) throws GGenException {
    String versionPart = ""; //$NON-NLS-1$
    if(Boolean.TRUE.toString().equals(gen.getProperty("include.version"))) {
      versionPart = getVersion(gen);
    }
    return GeneratePlugin.generator.getProperties().get("meta.model.meta.data.classname")+versionPart;
  }
  
  /**
   * The model version from the generator's converter is reduced to identifier characters so it can
   * be appended to a class name.
   */
  public static String getVersion(GenMM gen) throws GGenException {
    String modelVersion = gen.getConverter().getModelVersion();
    return removeIllegalJavaIdentifier(modelVersion);
  }

  /**
   * Keeps only characters allowed inside a Java identifier: "1.2-beta" gives "12beta", and input
   * without such characters gives "". Leading digits are kept, so the result works only as a
   * suffix.
   */
  public static String removeIllegalJavaIdentifier(String modelVersion) {
    String mVersion = ""; //$NON-NLS-1$
    for (int i = 0; i < modelVersion.length(); i++) {
      char c = modelVersion.charAt(i);
      if(Character.isJavaIdentifierPart(c)) {
        mVersion+=c;
      }
    }
    return mVersion;
  }

  /**
   * Moves the file with renameTo into res/cp/metamodel under targetFileName, deleting any file
   * already there first; when the move succeeds, the source no longer exists at its old path.
   */
  public static void copyMofFileToPlugin(File mofFile, String targetFileName) {
    File ressourceDir = new File(generator.getBuildDir(), RESSOURCE_DIRECTORY);
    File metamodelRessourceDir = new File(ressourceDir, METAMODEL);
    if (!metamodelRessourceDir.exists()) {
      metamodelRessourceDir.mkdirs();
    }
    File metamodelFile = new File(metamodelRessourceDir, targetFileName);
    if (metamodelFile.exists()) {
      metamodelFile.delete();
    }
    mofFile.renameTo(metamodelFile);
  }
  
  /**
   * Serializes the MDF object as XMI to res/cp/rm3/<targetFileName>.rm3, creating the folder when
   * it is missing.
   */
  public static void writeRM3ToPlugin(MDFObject pResourceObject, String targetFileName) throws MDFXMIWriterException {
    File ressourceDir = new File(generator.getBuildDir(), RESSOURCE_DIRECTORY);
    File rm3RessourceDir = new File(ressourceDir, RM3);
    if (!rm3RessourceDir.exists()) {
      rm3RessourceDir.mkdirs();
    }
    File rm3File = new File(rm3RessourceDir, targetFileName+".rm3");
    MDFXMIWriter writer = new MDFXMIWriter();
    writer.writeModel(rm3File, pResourceObject, false, true);
  }

  /**
   * Creates res/cp/nls on first use so that callers can write the returned files straight away.
   */
  private static File getNlsDirectory() {
    File ressourceDir = new File(generator.getBuildDir(), RESSOURCE_DIRECTORY);
    File mmRessourceDir = new File(ressourceDir, NLS);
    if (!mmRessourceDir.exists()) {
      mmRessourceDir.mkdirs();
    }
    return mmRessourceDir;
  }
  
  /**
   * Prefix "mm" with language version "1.0" gives nls/mm10.properties.
   */
  public static File getEN_NLSFile(String prefix, String languageVersion) {
    File mmRessourceDir = getNlsDirectory();
    return new File(mmRessourceDir, prefix +removeIllegalJavaIdentifier(languageVersion)+".properties");
  }
  
  /**
   * The same inputs give nls/mm10_de.properties, the German variant next to the default file.
   */
  public static File getDE_NLSFile(String prefix, String languageVersion) {
    File mmRessourceDir = getNlsDirectory();
    return new File(mmRessourceDir, prefix +removeIllegalJavaIdentifier(languageVersion)+"_de"+".properties");
  }
  
}
