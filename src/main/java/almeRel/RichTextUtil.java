/*
 * Turns plain or HTML-like text into rich-text documents, reads rich-text content back as HTML or
 * plain text, edits and merges the content.xml part, and moves rich-text archives into the
 * rich-text database. Text is first split into paragraphs, each a list of StyledText runs, by
 * applyHtmlNodes and appendTextRuns. Both share a Stack whose top entry receives the next
 * formatting and text. buildRichTextDocument then copies those paragraphs into the single text:p
 * of the /res/content.xml template and adds one automatic style per formatted run. The import
 * methods remove the stored rich text for an id before inserting each zip entry through
 * importZipEntries.
 */
package almeRel;

import vellavex.commonresources.io.SequenceReader;
import vellavex.commonresources.utils.HTMLColor;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.IRichTextFilter;
import com.elredor.generalStore.utilities.mofmodel.IRichTextUtil;
import com.elredor.generalStore.utilities.mofmodel.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IMDFRichText;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * @see IRichTextUtil
 */
public class RichTextUtil implements IRichTextUtil {
	/**
	 * Marker compared with a zip entry's extra field in importZipEntries; an entry whose extra
	 * bytes, read as a string, equal this value is stored as a preview file.
	 */
	public final static String HTML_PREVIEW_FILE = "htmlPreviewFile";
	
	/**
	 * DOTALL and greedy: group 1 runs from the end of the first <BODY...> tag to the last </BODY>,
	 * line breaks included; the tag names must be upper case to match.
	 */
	private static Pattern BODY_PATTERN = Pattern.compile("(?s)<BODY.*?>(.*)</BODY>");
	/**
	 * Matches an IMG tag whose SRC is a word-character name, a dot and a word-character extension,
	 * e.g. SRC="pic.png" gives file pic and ext png; the attributes group keeps everything up to
	 * the closing bracket, including its leading space. Sources with other characters, such as a
	 * slash, do not match and stay as they are.
	 */
	private static Pattern IMAGE_PATTERN = Pattern.compile("<IMG SRC=\"(?<file>\\w*)\\.(?<ext>\\w*)\"(?<attributes>[^>]*)>");	
	
	public static String getPlainText(IMDFRichText richText) {
		// A null rich text yields null rather than an empty string, which hasSamePlainText relies
		// on to tell absent texts apart.
		if ( richText != null ) {
			return richText.getPlainText();
		}		
		return null;
	}

	public static Map<MDFObject, Map<String, MDFRichText>> collectRichTextMap(MDFObject root, IRichTextFilter filter) {
		
		// Keys are model elements found during the walk; each value maps attribute names to the
		// rich texts kept by the filter.
		Map<MDFObject, Map<String, MDFRichText>> result = new HashMap<MDFObject, Map<String, MDFRichText>>();
		
		fillRichTextMap(root, result, filter);
		return result;
	}
	
	private static void fillRichTextMap(MDFObject elem, Map<MDFObject, Map<String, MDFRichText>> result, IRichTextFilter filter) {
		// The bridge of the element's outermost package supplies the XMI writer, which is cast to
		// XMI11WriterSAX2 because getMDFRichTextAttributes is called on that type.
		IMDFModelBridge bridge = elem.mdfGetOutermostPackage().getBridge();
		
		try {
			Map<String, MDFRichText> map = ((XMI11WriterSAX2)bridge.getXMIWriter()).getMDFRichTextAttributes(elem, false);
			// The inner map is created as soon as the element has any rich-text attribute, before
			// the filter is asked, so an element whose attributes are all rejected still appears
			// in the result with an empty map; the null check keeps an inner map that already
			// exists.
			if(!map.isEmpty() && result.get(elem) == null){
				result.put(elem, new HashMap<String, MDFRichText>());
			}
			for(Entry<String, MDFRichText> e : map.entrySet()){
				// A null filter accepts every attribute.
				if(filter == null || filter.addRichText(elem, e.getKey(), e.getValue())){
					result.get(elem).put(e.getKey(), e.getValue());
				}
			}
		} catch (SAXException e) {
			// A SAXException only skips this element's own attributes; it is logged and the walk
			// still descends into the children below.
			Log.logException("", e);
		}
		
		// Pre-order depth-first walk: an element's attributes are collected before those of the
		// elements it contains.
		for (MDFObject child : elem.mdfGetElementContents()) {
			fillRichTextMap(child, result, filter);
		}
	}

	public static Collection<MDFRichText> collectRichTextList(MDFObject root, IRichTextFilter filter) {
		// A LinkedList keeps the rich texts in pre-order walk order; owners and attribute names
		// are not kept.
		Collection<MDFRichText> result = new LinkedList<MDFRichText>();
		fillRichTextList(root, result, filter);
		return result;
	}
	
	private static void fillRichTextList(MDFObject elem, Collection<MDFRichText> result, IRichTextFilter filter) {
		IMDFModelBridge bridge = elem.mdfGetOutermostPackage().getBridge();
		
		try {
			// Same lookup as in fillRichTextMap, but with no per-element container, so rejected
			// attributes leave no trace in the result.
			Map<String, MDFRichText> map = ((XMI11WriterSAX2)bridge.getXMIWriter()).getMDFRichTextAttributes(elem, false);
			for(Entry<String, MDFRichText> e : map.entrySet()){
				if(filter == null || filter.addRichText(elem, e.getKey(), e.getValue())){
					result.add(e.getValue());
				}
			}
		} catch (SAXException e) {
			Log.logException("", e);
		}
		
		for (MDFObject child : elem.mdfGetElementContents()) {
			fillRichTextList(child, result, filter);
		}		
	}

	public static String getHtmlPreview(MDFRichText richText) {
		// Preview form: paragraph breaks become visible line breaks and images stay as references.
		return getHtmlBody( richText, true, false );
	}
	
	public static String getHtmlBodyPlain(MDFRichText richText) {
		// Neither line breaks nor embedded images; only carriage-return/line-feed pairs are turned
		// into spaces.
		return getHtmlBody( richText, false, false );
	}
	
	/**
	 * @param lineBreaks falls true, werden im html paragraphen Umbrüche eingefügt
	 * @param embedImages falls true, werden Bilder als base64-Daten eingebettet
	 */
	public static String getHtmlBody(MDFRichText richText, boolean lineBreaks, boolean embedImages) {
		
		// Wenn kein Richtext, dann keine Preview
		if ( richText == null ) {
			return "";
		}
		
		// The preview is read from the document.html entry of the HTML preview content; when that
		// entry, the BODY match or the body text is missing or empty, the plain text is returned
		// instead.
		Map<String, byte[]> content = richText.getHTMLPreviewContent();
		if ( content != null ) {
			byte[] content_binary = content.get("document.html");
			if ( content_binary != null ) {
				// The bytes are decoded with the platform default charset.
				String previewString = new String(content_binary);
				
				Matcher matcher = BODY_PATTERN.matcher(previewString);
				if ( matcher.find() ) {
					String bodyContent = matcher.group(1);
					if ( bodyContent != null && !bodyContent.isEmpty()) {
						String result = bodyContent.replaceAll("\r\n", " "); // Linefeeds sind fuer die HTML-Darstellung nicht relevant
						if (lineBreaks){
							// Example: <P>a</P><P>b</P> becomes <P>a</P>, a CR LF, then <P>b</P>;
							// this runs after the original CR LF pairs were replaced by spaces, so
							// only these new breaks remain.
							result = result.replaceAll("</P><P", "</P>\r\n<P"); // <P> werden durch den Umbruch sichtbar
						}
						if (embedImages){
							// Image bytes are looked up in the same preview content map that held
							// document.html.
							result = embedImages(richText, result, content);
						}
						
						return result;
					}
				}
			}
		}

		return richText.getPlainText();
	}
	
	public static String embedImages(MDFRichText richText, String s, Map<String, byte[]> content){
		//         <IMG SRC="Pictures/10000000000000500000003D6BFA72FB.png" NAME="Grafik1" BORDERWIDTH="1" WIDTH="4 cm" HEIGHT="2 cm" .. >
		Matcher matcher = IMAGE_PATTERN.matcher(s);
		// currentPos marks the first character of s not yet copied; text between matches is copied
		// unchanged, and the tail after the last match is added after the loop.
		int currentPos = 0;
		StringBuilder result = new StringBuilder();
		while(matcher.find()){
			int start = matcher.start();
			int end = matcher.end();
			String file = matcher.group("file");
			String ext = matcher.group("ext");
			// The key is rebuilt from the two groups, so SRC="pic.png" looks up pic.png in the
			// content map.
			byte[] imgDate = content.get(file + "." + ext);
			String base64ImgData = null;
			
			// An empty byte array is treated like a missing entry.
			if(imgDate != null && imgDate.length > 0){
				base64ImgData = DatatypeConverter.printBase64Binary(imgDate);
			}
		
			String attributes = matcher.group("attributes");
			result.append( s.substring(currentPos, start) );
			// data:image/png;base64, 
			if(base64ImgData != null){
				// Example: with bytes for pic.png, <IMG SRC="pic.png" WIDTH="4 cm"> becomes <IMG
				// SRC="data:image/png;base64, ..." followed by the original attributes, with the
				// file extension used as the image subtype.
				result.append( "<IMG SRC=\"data:image/" );
				result.append( ext );
				result.append( ";base64, " );
				result.append( base64ImgData );
				result.append( "\" ");
				result.append( attributes );
				result.append( ">" );
			}else{
				// Without bytes nothing is appended for this match, so the IMG tag is left out of
				// the result and only the error is logged.
				Log.errorMessage("Missing image bytes with name{0}.{1} in MDFRichText {2}", 
						file, ext, richText);
			}
			// Advancing past the match drops the original tag text in both branches.
			currentPos = end;
		}
		result.append(s.substring(currentPos));
		
		return result.toString();
	}
	
	/**
	 * @see IRichTextUtil
	 */
	@Override
	public IMDFRichText createRichTextFromString(String string) {
		// Delegates to the plain-text path, so markup in the string is kept as literal text.
		return RichTextUtil.parseRichText(string);
	}
		
	/**
	 * Erzeuge MDFRichText aus einem einfachen Text. Aufpassen: wir bilden
	 * keine Zeilenumbrüche ab, wir zerlegen die aus ihnen erzeugten Texte
	 * in separate Blöcke
	 * 
	 * @param text Text
	 * @return den Richttext
	 */
	public static MDFRichText parseRichText(String text) {
		// canBeHtml is false, so even tag-like text is split only at line breaks.
		return createRichText(text, false);
	}	

	/**
	 * Erzeuge MDFRichText aus einem Text, der bei canBeHtml auch HTML sein darf.
	 * Wir bilden Zeilenumbrüche und Zeichen-Formatierungen ab
	 * 
	 * @param text Text
	 * @return den Richtext
	 */
	public static MDFRichText createRichText(String text, boolean canBeHtml) {
		// Unwraps the status: an error status is logged and null is returned, so callers must
		// check for null.
		IResultStatus<MDFRichText> status = RichTextUtil.parseRichTextStatus(text, canBeHtml);
		if (status.isOK()) {
			return status.getResult();
		} else {
			Log.log(status);
			return null;
		}
	}
	
	/**
	 * Erstelle einen Richttext mit einem bestimmten Inhalt.
	 * 
	 * @param text Inhalt des Richttext
	 * @param allowHtml true, falls der Inhalt mögliche Html-Tags enthält
	 * @return der erzeugte Richttext oder null, falls ein Fehler aufgetreten ist
	 */
	public static MDFRichText createRichTextFromParts(String text,
			String richTextXml, String previewHtml, boolean allowHtml) {
		
		// richTextXml and previewHtml only take effect when both are non-empty; see
		// buildRichTextDocument.
		IResultStatus<MDFRichText> status = RichTextUtil.parseHtmlRichTextStatus(
				text, richTextXml, previewHtml, allowHtml);
		if (status.isOK()) {
			return status.getResult();
		} else {
			Log.log(status);
			return null;
		}
		
	}
	
	public static MDFRichText createRichTextFromPartsPlain(String text, String richTextXml, String previewHtml){
		// Same as createRichTextFromParts with HTML parsing turned off.
		return createRichTextFromParts(text, richTextXml, previewHtml, false);
	}

	/**
	 * Erzeugt aus dem Text einen Richttext; enthält der Text Tags und ist
	 * canBeHtml gesetzt, wird er als HTML gelesen. Fehler werden im
	 * zurückgelieferten Status gemeldet.
	 */
	public static IResultStatus<MDFRichText> parseHtmlRichTextStatus(String text,
			String richTextXml, String previewHtml, boolean canBeHtml) {		
		
		// Each inner list is one paragraph of StyledText runs in order; this list is filled by
		// applyHtmlNodes or appendTextRuns and then consumed by buildRichTextDocument.
		List<List<StyledText>> runs = new ArrayList<List<StyledText>>();
		// Text is parsed as markup only when this is allowed and containsHtmlTags finds something
		// tag-like; otherwise it is split at line breaks only.
		if (canBeHtml && containsHtmlTags(text)) {
			DocumentBuilderFactory factory
				= newSafeDocumentBuilderFactory();
			DocumentBuilder builder;
			try {
				// Der SequenceReader hält ohne viel Overhead den String und
				// die <html>-Tags zusammen
				InputSource iSource = new InputSource(new SequenceReader(
						new Reader[] { new StringReader("<html>"),
									   new StringReader(text),
									   new StringReader("</html>")
						}));
				builder = factory.newDocumentBuilder();
				// The fragment is parsed inside a synthetic html root because an XML document
				// needs exactly one root element, while a fragment may start with text or hold
				// several sibling tags.
				Document document = builder.parse(iSource);
				
				// Starts empty; peekFormat pushes the first StyledText when it is first needed.
				Stack<StyledText> richtextStack = new Stack<StyledText>();

				applyHtmlNodes(document, richtextStack, runs);
				
				// WIe das Programm funktioniert wird erklärt in applyHtmlNodes,
				// den sicher nicht klaren Seiteneffekten und im nächsten Kommentar
				if (richtextStack.size() > 0) {
					// Wird ein Textblock mit etwas Richttext geparst, z.B. "Blubb <b>fett</b>.",
					// so befinden wir uns nach dem Parsen im Inneren eines leeren Richttexts.
					// Das heißt, im Stack liegt oben ein leerer, jungfräulicher unin-
					///unbestylter Richttext. Den muss man denn abschneiden.
					runs.add(new ArrayList<StyledText>(richtextStack.subList(0, richtextStack.size()-1)));
				}
			} catch (SAXException e) {
				// Text that is not well-formed XML, e.g. a < b > c, is imported as plain text
				// instead; the stack and the runs are still empty here because the parse failed
				// before applyHtmlNodes ran.
				Stack<StyledText> richtextStack = new Stack<StyledText>();				
				appendTextRuns(richtextStack, runs, text);
				// appendTextRuns always leaves an empty StyledText on top, and the size-1 sublist
				// cuts it off.
				runs.add(new ArrayList<StyledText>(richtextStack.subList(0, richtextStack.size()-1)));				
			} catch (IOException e) {
				// Reader and configuration failures end with an error status; unlike SAX errors,
				// they get no plain-text fallback.
				return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
			}
		} else {
			Stack<StyledText> richTexts = new Stack<StyledText>();				
			appendTextRuns(richTexts, runs, text);
			// Same trimming of the trailing empty StyledText as in the fallback branch.
			runs.add(new ArrayList<StyledText>(richTexts.subList(0, richTexts.size()-1)));
		}
				
		return buildRichTextDocument(runs, richTextXml, previewHtml);
	}	
	
	/**
	 * Erzeugt aus dem Text einen Richttext; enthält der Text Tags und ist
	 * html gesetzt, wird er als HTML gelesen.
	 */
	public static IResultStatus<MDFRichText> parseRichTextStatus(String text, boolean html) {
		List<List<StyledText>> runs = new ArrayList<List<StyledText>>();
		// Same flow as parseHtmlRichTextStatus, except that the result carries no XML or preview
		// names and the plain branch keeps the whole stack.
		if ( html && containsHtmlTags(text)) {
			DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
			DocumentBuilder builder;
			try {
				// Der SequenceReader hält ohne viel Overhead den String und
				// die <html>-Tags zusammen
				InputSource iSource = new InputSource(new SequenceReader(
						new Reader[] { new StringReader("<html>"),
									   new StringReader(text),
									   new StringReader("</html>")
						}));
				builder = factory.newDocumentBuilder();
				Document document = builder.parse(iSource);
				
				Stack<StyledText> richtextStack = new Stack<StyledText>();

				applyHtmlNodes(document, richtextStack, runs);
				
				// WIe das Programm funktioniert wird erklärt in applyHtmlNodes,
				// den sicher nicht klaren Seiteneffekten und im nächsten Kommentar
				if (richtextStack.size() > 0) {
					// Wird ein Textblock mit etwas Richttext geparst, z.B. "Blubb <b>fett</b>.",
					// so befinden wir uns nach dem Parsen im Inneren eines leeren Richttexts.
					// Das heißt, im Stack liegt oben ein leerer, jungfräulicher unin-
					// /unbestylter Richttext. Den muss man denn abschneiden.
					runs.add(new ArrayList<StyledText>(richtextStack.subList(0, richtextStack.size()-1)));
				}
			} catch (SAXException e) {
				Stack<StyledText> richtextStack = new Stack<StyledText>();				
				appendTextRuns(richtextStack, runs, text);			
				runs.add(new ArrayList<StyledText>(richtextStack.subList(0, richtextStack.size()-1)));				
			} catch (IOException e) {
				return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
			}
		} else {
			Stack<StyledText> richTexts = new Stack<StyledText>();				
			appendTextRuns(richTexts, runs, text);	
			// Here the sublist covers the whole stack, so the trailing empty StyledText left by
			// appendTextRuns stays as the last run of the last paragraph.
			runs.add(new ArrayList<StyledText>(richTexts.subList(0, richTexts.size())));
		}
								
		return buildRichTextNoNames(runs);
	}
	
	/**
	 * Eine mögliche Eingabe: <i>Blas<strong>der <u>Blubb</u>.</strong></i>
	 * Diese muss in eine (Run, Paragraph, Stylesgesamtheit)-Definition umgerechnet
	 * werden. Wegen der möglichen Tag-Überlappungen (fall-through-styles) arbeiten
	 * wir einen Stack ab. Am Ende ist der Richttext dann fertig zu bauen. 
	 * 
	 * @param node ursprünglicher obersten Node
	 * @param textFormats Stack der Rich-Texts, die auf Bearbeitung warten, weil noch Tags offen sind
	 * @param runs Liste der im Paragraphen vorhandenen Richttexts
	 */
	private static void applyHtmlNodes(Node node, Stack<StyledText> textFormats, 
			List<List<StyledText>> runs) {
		// Children are visited in document order. Each element first adjusts the StyledText on top
		// of the stack and is then descended into, so its text lands in that StyledText. Example:
		// Blubb <b>fett</b>. leaves the stack as Blubb, fett (bold), the period and an empty
		// entry.
		NodeList nodeList = node.getChildNodes();
		for (int i = 0, n = nodeList.getLength(); i < n; i++) {
			Node child = nodeList.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				// bis auf die folgende <font>-Prüfung sehr simpel: Jede Tag-Prüfung setzt 
				// ein weiteres Attribut im aktuellen Richttext; die rekursiven Aufrufe
				// behandeln damit auch Tag-Überlappungen
				String name = child.getNodeName();
				// Only font, b, u, del and i are recognised, case-insensitively; any other
				// element, such as p or span, changes no formatting, but its children are still
				// visited.
				if (name.equalsIgnoreCase("font")) {
					Node colorNode = child.getAttributes().getNamedItem("color");
					Node fontNode = child.getAttributes().getNamedItem("face");
					Node sizeNode = child.getAttributes().getNamedItem("size");
					if (colorNode != null) {
						String c = colorNode.getNodeValue();
						// Colors end up as # plus at least six hex digits. #ff loses the hash, is
						// padded to 0000ff and becomes #0000ff. A name known to HTMLColor is first
						// turned into the hex form of its RGB value; Integer.toHexString drops
						// that value's leading zeros, and the padding restores them.
						if ( c.startsWith("#") ) {
							c = c.substring(1); // Raute wegwerfen
						} else {
							HTMLColor htmlColor = HTMLColor.getByName(c);
							if ( htmlColor != null ) {
								c = Integer.toHexString(htmlColor.getRgb());
							}
						}
						while( c.length() < 6) {
							c = "0" + c;
						}
						c = "#" + c;
						peekFormat(textFormats).setColor(c);
					}
					if (fontNode != null) {
						peekFormat(textFormats).setFontName(fontNode.getNodeValue());						
					}
					if ( sizeNode != null ) {
						// The size must be a decimal integer; anything else makes Integer.parseInt
						// throw a NumberFormatException, which none of the parse methods catch.
						peekFormat(textFormats).setFontSize(Integer.parseInt(sizeNode.getNodeValue()));
					}
				} else if (name.equalsIgnoreCase("b")) {
					peekFormat(textFormats).setBold(true);
				} else if (name.equalsIgnoreCase("u")) {
					peekFormat(textFormats).setUnderlined(true);
				} else if (name.equalsIgnoreCase("del")) {
					peekFormat(textFormats).setStrikethrough(true);
				}
				else if (name.equalsIgnoreCase("i")) {
					peekFormat(textFormats).setItalic(true);
				}

				break;
			case Node.TEXT_NODE:
				// <!> und das hier ist der entscheidende Trick für unsere vielen 
				// kleinen Richttexts: 
				// - Zum einen brauchen wir ein \n nach Bodyelements
				// - weil wir pro \n einen neuen Richttext anlegen, erzeugen
				//   wir ein zusätzliches \n beim HTML-Import.
				// - Um das zu hindern, müssen wir ein leeres, einzelnes \n-Element
				//   erkennen und ersatzlos streichen, damit keines mehr erzeugt wird.
				// Das RegExp sorgt dafür, dass wir alle \n einzeln haben, d.h. KEINE nachfolgenden 
				// \W+ und '\r', weil wir das bereits in eine eigene Run geschrieben haben
				String nodeValue = child.getTextContent();
				// The pattern matches a line-break character that has no other character before it
				// on its line, that is, at the very start of the text or right after another
				// break.
				Matcher matcher = Pattern.compile("(?s)(?<![^\n\r]+)([\n\r]{1})").matcher(nodeValue); //$NON-NLS-1$
				// A node made only of non-word characters that contains such a break closes the
				// current paragraph with the stack as it is, and each further match adds one empty
				// paragraph. Example: a node of two line breaks flushes the stack once, then adds
				// one empty paragraph for the second break.
				if (nodeValue.matches("\\W+") && matcher.find()) {	
										
					// The whole stack, including a possibly empty top, becomes a paragraph;
					// clearing it means the next text starts with a fresh StyledText.
					runs.add(new ArrayList<StyledText>(textFormats.subList(0, textFormats.size())));
					
					textFormats.clear();

					while (matcher.find()) {
						runs.add(Collections.singletonList(new StyledText()));
					}
				} else {
					// Any other text, including line breaks mixed with words, is split by
					// appendTextRuns.
					appendTextRuns(textFormats, runs, nodeValue);
				}
				break;
			}
			// The recursion runs for every child node, elements and text alike; DOM text nodes
			// have no children, so only elements lead deeper.
			applyHtmlNodes(child, textFormats, runs);
		}
	}
	
	private static void appendTextRuns(Stack<StyledText> richTexts, 
			List<List<StyledText>> runs, String text) {
		// <!> Windows-Zeichenumbrüche loswerden
		text = text.replace("\r", "");	 //$NON-NLS-1$//$NON-NLS-2$
		
		// Example: ab, line break, cd gives the tokens ab, the break and cd. ab fills the top
		// entry and a copy of its formatting is pushed. The break moves [ab, copy] into runs and
		// restarts the stack with a further copy. cd fills that copy, and an empty StyledText is
		// pushed, so the stack ends as [cd, empty].
		if (text.indexOf("\n") != -1) { //$NON-NLS-1$
			// returnDelims true makes each line break its own token, so each break flushes the
			// stack once, and two breaks in a row produce a paragraph holding only an entry
			// without text.
			StringTokenizer tokenizer = new StringTokenizer(text, "\n", true); //$NON-NLS-1$
			String tok;
			while (tokenizer.hasMoreTokens()) {

				tok = tokenizer.nextToken();		
				if ( !tok.equals("\n") ) { //$NON-NLS-1$
					peekFormat(richTexts).setText(tok);
				}
				
				// Inside the text the next entry inherits the current formatting, so a bold line
				// stays bold after a break; after the last token a fresh, unformatted entry is
				// pushed instead, so following text does not inherit the style.
				StyledText next = tokenizer.hasMoreTokens() ? peekFormat(richTexts).copyFormatting() : new StyledText(); 

				if ( tok.equals("\n") ) { //$NON-NLS-1$
					runs.add(new ArrayList<StyledText>(richTexts.subList(0, richTexts.size())));
					richTexts.clear();
				}

				
				richTexts.push(next);
			}
		} else {
			// Without a break the text simply fills the top entry, and an empty one is pushed for
			// whatever follows; callers either trim or keep that empty top.
			peekFormat(richTexts).setText(text);
			richTexts.push(new StyledText());
		}
	}
	
	private static StyledText peekFormat(Stack<StyledText> textFormats) {
		// An empty stack gets a new StyledText, so callers can always call a setter on the result.
		if ( textFormats.isEmpty() ) {
			textFormats.push(new StyledText());
		}
		return textFormats.peek();
	}
	
	private static IResultStatus<MDFRichText> buildRichTextDocument(List<List<StyledText>> runs, 
			String richTextXml, String previewHtml) {
		// The template is read from the MDF bundle's /res/content.xml; it must hold exactly one
		// text:p, which serves as the pattern for every paragraph and is removed at the end.
		URL entry = MDFActivator.getDefault().getBundle().getEntry("/res/content.xml");		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is off, so prefixed names such as text:p and office:automatic-styles
		// are matched literally by getElementsByTagName and createElement.
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(entry.openStream());
			
			// Start search für Dokumentinhalt
			NodeList nodeList = document.getElementsByTagName("text:p");  //$NON-NLS-1$
			if (nodeList.getLength() != 1) {
				return ResultStatus.createError("Could not find Node to insert text"); //$NON-NLS-1$
			}
			Node pList = nodeList.item(0);
			// zerlege jeden Paragraphen des Richttexts in die darin vorhandenen Richttexts
			for (List<StyledText> paragraph : runs) {
				// Kopie des Paragraphenknotens als Vorlage
				Node paragraphNode = pList.cloneNode(true);
				for (StyledText richText : paragraph) {
					// behandle Textstyles
					if (!richText.isPlain()) {
						// erzeuge neuen Style-Eintrag und Textinhalt
						if ( paragraph.size() > 1 ) {
							String child = createStyle(document, richText, false);
							org.w3c.dom.Element spanNode = document.createElement("text:span");
							RichTextUtil.setAttribute(spanNode, "text:style-name", child);
							paragraphNode.appendChild(spanNode);
							pList.getParentNode().appendChild(paragraphNode);
							if (richText.getText() != null) {
								appendTextWithSpaces(spanNode, richText.getText());
							}														
						} else {
							String p = createStyle(document, richText, true);
							RichTextUtil.setAttribute(paragraphNode, "text:style-name", p);
							if (richText.getText() != null) {
								appendTextWithSpaces(paragraphNode, richText.getText());
							}
						}
					} else if (richText.getText() != null) {
						appendTextWithSpaces(paragraphNode, richText.getText());
					}
					
					// Appending an element that is already in the tree moves it to the end, so
					// repeating this per run keeps a single copy of the paragraph; a paragraph
					// with no runs is never appended and produces no text:p.
					pList.getParentNode().appendChild(paragraphNode);
				}
			}
		
			// lösche den ursprünglichen Paragraph
			pList.getParentNode().removeChild(pList);
			
			// Both names must be non-empty to use the three-argument constructor; otherwise only
			// the document is kept.
			if ( richTextXml != null && !richTextXml.isEmpty()
					&& previewHtml != null && !previewHtml.isEmpty() ) {
				return ResultStatus.createOK(new MDFRichText(document, richTextXml, previewHtml));
			} else {
				return ResultStatus.createOK(new MDFRichText(document));
			}
		} catch (ParserConfigurationException e) {
			return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
		} catch (SAXException e) {
			return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
		} catch (IOException e) {
			return ResultStatus.createError("could not create rich text", e); //$NON-NLS-1$
		}
	}
	
	private static void appendTextWithSpaces(Node richtextNode, String text) {
		// Leerzeichenfolgen werden als <text:s text:c="n"/> abgebildet
		StringTokenizer whitespaceTokenizer = new StringTokenizer(text, " ", true);
		String whitespaceTok;
		int spaceCount = 0;
		org.w3c.dom.Element sNode = null;
		while (whitespaceTokenizer.hasMoreTokens()) {
			whitespaceTok = whitespaceTokenizer.nextToken();
			if (whitespaceTok.equals(" ")) {
				// The text:s element is appended at the first space of a run, and its count is
				// written once the run ends, either at the next word or after the loop for
				// trailing spaces.
				if (spaceCount == 0) {
					sNode = richtextNode.getOwnerDocument().createElement("text:s");
					richtextNode.appendChild(sNode);
				}
				spaceCount++;
			} else {
				if (sNode != null) {
					sNode.setAttribute("text:c", Integer.toString(spaceCount));
					spaceCount = 0;
					sNode = null;
				}
				richtextNode.appendChild(richtextNode.getOwnerDocument().createTextNode(whitespaceTok));
			}
		}
		if (sNode != null) {
			sNode.setAttribute("text:c", Integer.toString(spaceCount));
		}
	}
	
	private static IResultStatus<MDFRichText> buildRichTextNoNames(List<List<StyledText>> runs) {
		// Without names, buildRichTextDocument stores only the document.
		return buildRichTextDocument(runs, null, null);
	}
	
	/**
	 * Belibiger Attribut-Setter
	 * 
	 * @param node der attributtragende Node
	 * @param name name des Attributs
	 * @param value Wert
	 */
	public static void setAttribute(Node node, String name, String value) {
		// Reuses an existing attribute of that name and otherwise creates and attaches one, so
		// calling it twice overwrites the value rather than adding a second attribute.
		Document doc = node.getOwnerDocument();
		Node attr = node.getAttributes().getNamedItem(name);
		if( attr == null ) {
			attr = doc.createAttribute(name);
			node.getAttributes().setNamedItem(attr);
		}
		attr.setNodeValue(value);
	}
	
	// Syntax siehe in: /res/content.xml
	private static String createStyle(Document document, StyledText richText, boolean forParagraph) {
		// The document must contain exactly one office:automatic-styles element; otherwise
		// Assert.isTrue(false) stops with an assertion failure.
		NodeList nodeList = document.getElementsByTagName("office:automatic-styles");  //$NON-NLS-1$
		if (nodeList.getLength() != 1) {
			Assert.isTrue(false);
		}
		// A fresh UUID names each style, so every formatted run gets its own style entry even when
		// two runs look alike; the caller references the returned name.
		String uuid = UUIDFactory.createUUID();
		Node automaticStylesNode = nodeList.item(0);
		Node styleNode = document.createElement("style:style");
		RichTextUtil.setAttribute(styleNode, "style:name", uuid);
		RichTextUtil.setAttribute(styleNode, "style:family", forParagraph ? "paragraph" : "text");
		automaticStylesNode.appendChild(styleNode);
		// Bold, italic and size are written for western, asian and complex scripts alike; an
		// underline is solid, auto width and in the font color.
		org.w3c.dom.Element textStyle = document.createElement("style:text-properties");
		styleNode.appendChild(textStyle);
		if (richText.isBold()) {
			RichTextUtil.setAttribute(textStyle, "fo:font-weight", "bold");
			RichTextUtil.setAttribute(textStyle, "style:font-weight-asian", "bold");
			RichTextUtil.setAttribute(textStyle, "style:font-weight-complex", "bold");
		}
		if (richText.isItalic()) {
			RichTextUtil.setAttribute(textStyle, "fo:font-style", "italic");
			RichTextUtil.setAttribute(textStyle, "style:font-style-asian", "italic");
			RichTextUtil.setAttribute(textStyle, "style:font-style-complex", "italic");
		}
		if (richText.isUnderlined()) {
			RichTextUtil.setAttribute(textStyle, "style:text-underline-style", "solid");
			RichTextUtil.setAttribute(textStyle, "style:text-underline-width", "auto");
			RichTextUtil.setAttribute(textStyle, "style:text-underline-color", "font-color");
		}
		if (richText.isStrikethrough()) {
			RichTextUtil.setAttribute(textStyle, "style:text-line-through-style", "solid");
		}
		if (richText.getFontName() != null) {
			RichTextUtil.setAttribute(textStyle, "style:font-name", richText.getFontName());
		}
		if (richText.getColor() != null) {
			RichTextUtil.setAttribute(textStyle, "fo:color", richText.getColor());
		}
		// A size of zero or less means unset; the size is written as the bare integer.
		if (richText.getFontSize() > 0) {
			RichTextUtil.setAttribute(textStyle, "fo:font-size", Integer.toString(richText.getFontSize()));
			RichTextUtil.setAttribute(textStyle, "style:font-size-asian", Integer.toString(richText.getFontSize()));
			RichTextUtil.setAttribute(textStyle, "style:font-size-complex", Integer.toString(richText.getFontSize()));
		}
		return uuid;
	}
	

	
	private static boolean containsHtmlTags(String text) {
		// Something counts as a tag when < is followed by at least one character other than > and
		// then by >, unless the first of those characters is #. For example, <#1> is not a tag,
		// but a < b > c is, and it then fails the XML parse.
		Pattern tagPattern = Pattern.compile("<(?!#)[^>]+>");
		Matcher matcher = tagPattern.matcher(text);
		return matcher.find();
	}
	
	// Factory, die keine externen Entitäten und DTDs lädt
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory() {
		// External general and parameter entities and external DTD loading are switched off; if
		// the parser rejects a feature, the exception is logged and the factory is returned with
		// the features set before the failing one.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			Log.logException("", e);
		}
		return factory;
	}
	
	public static MDFRichText appendParagraph(MDFRichText existingText, String text){
		// The existing text's content.xml is parsed, and the result is a new MDFRichText built
		// from the edited document alone; any failure is logged and null returned.
		Map<String, byte[]> map = existingText.getRichTextContent();
		byte[] a = map.get("content.xml");
		
		try {
			DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
	        DocumentBuilder             builder = factory.newDocumentBuilder ();
	        Document                document = builder.parse (new ByteArrayInputStream(a));
	        
	        // The body is found by depth-first search; the new paragraph goes into the first
	        // office:text child of office:body, and without one the document is returned
	        // unchanged.
	        Node body = findOfficeBody(document);
	        Node paragraph = body.getOwnerDocument().createElement("text:p");
	        // A DOM text node holds the string literally, so markup characters in it are escaped
	        // on output rather than interpreted.
	        paragraph.appendChild(body.getOwnerDocument().createTextNode(text));
	        
	        NodeList children = body.getChildNodes();
	        
	        int l = children.getLength();
	        
	        for(int i = 0; i < l; i++){
	        	Node e = children.item(i);
	        	if(e.getNodeName().equals("office:text")){
	        		e.appendChild(paragraph);
	        		break;
	        	}
	        }
	        return new MDFRichText(document);
		} catch (ParserConfigurationException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (FileNotFoundException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (SAXException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (IOException e) {
			Log.logException("Error while adding String to rich text ", e);
		}
		return null;
	}
	
	public static MDFRichText appendLink(MDFRichText existingText, String text){
		Map<String, byte[]> map = existingText.getRichTextContent();
		byte[] a = map.get("content.xml");
		
		try {
			DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
	        DocumentBuilder             builder = factory.newDocumentBuilder ();
	        Document                document = builder.parse (new ByteArrayInputStream(a));
	        
	        Node body = findOfficeBody(document);
	        Node paragraph = body.getOwnerDocument().createElement("text:p");
	        // The link's href and its visible text are both the given string, and xlink:type is
	        // simple.
	        Node linkElement = body.getOwnerDocument().createElement("text:a");
	        Attr typeAttr = linkElement.getOwnerDocument().createAttribute("xlink:type");
	        typeAttr.setValue("simple");
	        Attr hrefAttr = linkElement.getOwnerDocument().createAttribute("xlink:href");
	        hrefAttr.setValue(text);
	        linkElement.getAttributes().setNamedItem(typeAttr);
	        linkElement.getAttributes().setNamedItem(hrefAttr);
	        linkElement.setNodeValue(text);
	        linkElement.setTextContent(text);
	        
	        paragraph.appendChild(linkElement);
	        
	        NodeList children = body.getChildNodes();
	        
	        int l = children.getLength();
	        
	        for(int i = 0; i < l; i++){
	        	Node e = children.item(i);
	        	if(e.getNodeName().equals("office:text")){
	        		e.appendChild(paragraph);
	        		break;
	        	}
	        }
	        return new MDFRichText(document);
		} catch (ParserConfigurationException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (SAXException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (IOException e) {
			Log.logException("Error while adding String to rich text ", e);
		}
		
		return null;
	}
	
	public static MDFRichText mergeRichText(MDFRichText parent, MDFRichText child){
		try {
			// Both content.xml parts are parsed with one builder; the parent document is changed
			// and wrapped in a new MDFRichText, while the child's content is only read.
			Map<String, byte[]> parentContent = parent.getRichTextContent();
			Map<String, byte[]> childContent = child.getRichTextContent();

			byte[] parentContentXML = parentContent.get("content.xml");
			byte[] childContentXML = childContent.get("content.xml");
			
			DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
		    DocumentBuilder builder = factory.newDocumentBuilder ();
		    Document                parentDocument = builder.parse (new ByteArrayInputStream(parentContentXML));
		    Document                childDocument = builder.parse (new ByteArrayInputStream(childContentXML));
		    // Automatic styles are merged before the body content is copied.
		    mergeMissingChildren (parentDocument.getElementsByTagName("office:automatic-styles").item(0), childDocument.getElementsByTagName("office:automatic-styles").item(0));
		    
		    Node body = findOfficeBody(parentDocument);
	        NodeList children = findOfficeBody(childDocument).getChildNodes();
	        
	        // Every child of the child's office:body, such as its office:text, is deep-cloned and
	        // appended after the parent body's own children.
	        for (int i = 0; i < children.getLength(); i++) {
				Node elem = children.item(i);
				// Cloning leaves the child document as it was, and adoptNode moves the clone into
				// the parent document, which appendChild on the parent requires.
				if(!elem.getNodeName().isEmpty())body.appendChild(parentDocument.adoptNode(elem.cloneNode(true)));
			}
		    
		    return new MDFRichText(parentDocument);
		} catch (ParserConfigurationException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (FileNotFoundException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (SAXException e) {
			Log.logException("Error while adding String to rich text ", e);
		} catch (IOException e) {
			Log.logException("Error while adding String to rich text ", e);
		}
		return null;
	}
	
	private static void mergeMissingChildren(Node parent, Node child) {
	    // Matching is by node name alone, not by the style:name attribute. A child node is copied
	    // only if no parent child has the same node name, e.g. none of the child's style:style
	    // elements is copied once the parent has any style:style.
	    NodeList nl = parent.getChildNodes();
	    Document owner = parent.getOwnerDocument();
	    
	    HashSet<String> names = new HashSet<String>();
	    List<Node> toAdd = new ArrayList<Node>();
	    
	    for (int i = 0 ; i < nl.getLength(); i++) {
	      Node elem = nl.item(i);
	      names.add(elem.getNodeName());
	    }

	    NodeList childrenToAdd = child.getChildNodes();
	    for (int i = 0 ; i < childrenToAdd.getLength(); i++) {
		      Node elem = childrenToAdd.item(i);
		      if(!names.contains(elem.getNodeName())) toAdd.add(elem);
		}

	    for (Iterator<Node> iter = toAdd.iterator() ; iter.hasNext();) {
	      Node elem = iter.next();
	      parent.appendChild(owner.adoptNode(elem.cloneNode(true)));
	    }
	}

	
	private static Node findOfficeBody(Node n){
        // Pre-order depth-first search: each child is checked by name and then searched itself
        // before the next sibling, so the first office:body in document order is returned, or null
        // if there is none.
        Node result = null;

        NodeList nl = n.getChildNodes();
        int nlLength = nl.getLength();
        for(int j = 0; j < nlLength; j++){
                Node node = nl.item(j);
               
                if("office:body".equals(node.getNodeName())){
                        result = node;
                        break;
                }
                result = findOfficeBody(node);
                if(result != null){
                        break;
                }
        }
        return result;
    }

	public static void importRichTextFile(IMDFResource resource, MDFOutermostPackage mdfop) throws SQLException, IOException {
		// The stream is closed by importZipEntries, which is called here with close_file set.
		InputStream in = new FileInputStream(resource.getFile());
		String file_name = resource.getFile().getName();
		// The id is the file name up to its first dot, e.g. abc.def.zip gives abc; a name without
		// a dot is used whole.
		int index = file_name.indexOf(".");
		String uuid = file_name;
		if(index != -1){
			uuid = file_name.substring(0, index);
		}
		
		// Content stored under the id is removed before the archive is written, so the import
		// replaces rather than adds.
		MDFRichTextLocalDataBaseManager.removeRichText(mdfop, uuid);
		importZipEntries(new ZipInputStream(in), mdfop, uuid, true, true);
	}

	public static void importRichTextBytes(byte[] content, MDFRichText newValue, boolean commit_content) throws SQLException, IOException {
		// The target's outermost package and UUID decide where the bytes go; commit_content is
		// passed on, so with false the inserts are not committed here.
		MDFRichTextLocalDataBaseManager.removeRichText(
				newValue.getOutermostPackage(), newValue.getUUID());
		importZipEntries(new ZipInputStream(new ByteArrayInputStream(content)), 
				newValue.getOutermostPackage(), 
				newValue.getUUID(), 
				commit_content, 
				true);
	}
	
	public static void importRichTextBytesNamed(byte [ ] content, MDFOutermostPackage outer, String uuid, boolean commitContent) throws SQLException, IOException  {
		// Same as importRichTextBytes, for an id and package given directly.
		MDFRichTextLocalDataBaseManager.removeRichText(outer, uuid);
		importZipEntries(new ZipInputStream(new ByteArrayInputStream(content)), 
				outer, 
				uuid, 
				commitContent, 
				true);
	}

	public static void importRichTextStream(InputStream in, MDFRichText newValue) throws SQLException, IOException {		
		// Always commits and closes the stream.
		MDFRichTextLocalDataBaseManager.removeRichText(
				newValue.getOutermostPackage(), newValue.getUUID());
		importZipEntries(new ZipInputStream(in), newValue.getOutermostPackage(), newValue.getUUID(), true, true);		
	}

	public static void importRichTextStreamWithFlag(InputStream in, boolean close,
			MDFRichText newValue) throws SQLException, IOException {		
		// Like importRichTextStream, but close decides whether the stream is closed, so a caller
		// can keep using an enclosing stream afterwards.
		MDFRichTextLocalDataBaseManager.removeRichText(
				newValue.getOutermostPackage(), newValue.getUUID());
		importZipEntries(new ZipInputStream(in), newValue.getOutermostPackage(), newValue.getUUID(), true, close);		
	}

	private static void importZipEntries(ZipInputStream in, MDFOutermostPackage outermostPackage, String newFileID, 
			boolean commit_content, boolean close_file) throws IOException, SQLException {
		// try-with-resources closes the connection manager after the stream handling below,
		// whether or not an exception was thrown.
		try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable manager = MDFRichTextLocalDataBaseManager
				.getConnectionToRichTextDataBase(outermostPackage)) {
						
			Connection dbconnector = manager.getConnection();
					
			boolean addToPreviewFileList;
					  
			try {
				ZipEntry entry = null;
				// getNextEntry positions the stream at that entry's data, and
				// insertFileInRichTextDB reads the entry from it, so entries are handled strictly
				// in archive order.
				while ((entry = in.getNextEntry()) != null) {
					byte[] extraAsBytes = entry.getExtra();
					// The extra field is decoded with the platform charset and compared with
					// HTML_PREVIEW_FILE; entries without extra data are ordinary files.
					addToPreviewFileList = extraAsBytes != null && HTML_PREVIEW_FILE.equals(new String(extraAsBytes));
					
					MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(newFileID, 
							entry.getName(), in, addToPreviewFileList, dbconnector );
				}
				if ( commit_content ) {
					dbconnector.commit();
				}
			} catch (SQLException e) { 
				// A database error rolls back all inserts of this import and is not rethrown, so
				// the caller returns normally.
				dbconnector.rollback(); // Kein Commit bei Fehlern
			} catch ( IOException e){
				// I/O errors are logged and rethrown, without an explicit rollback.
				Log.logException("", e);
				throw e;
			}
			finally {
				// Closing the ZipInputStream also closes the stream it wraps.
				if (close_file){
					in.close();
				}
			}
		}
	}
	
	public static void importDirectory(File dir, String path, String storageID, String relPath) throws IOException, SQLException{
	    // Subdirectories other than contentAsHTML and preeviewHTML are imported recursively, and a
	    // file's storage name is its immediate folder name plus its own name. Example:
	    // root/a/b/c.txt is stored as b/c.txt, because each recursion passes only f.getName() as
	    // relPath.
	    for (File f : dir.listFiles()) {
	      if(f.isDirectory()){
	    	  if(!f.isDirectory() || (!f.getName().equals("contentAsHTML") && !f.getName().equals("preeviewHTML")))
	    	  importDirectory(f, path, storageID, f.getName());
	      }else{
	    	  try(FileInputStream stream = new FileInputStream(f)) {
	    	      byte[] content = new byte[(int)f.length()];
	    	      stream.read(content);
	    	      // Each file's bytes are stored under storageID and path with the relative name
	    	      // built here, passing false as the last argument.
	    	      MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(storageID, path, 
			 			 (relPath != null ? relPath + "/" + f.getName() : f.getName()), content, false);
		      }
	      }
	    }
	    // The directory is deleted once its files are stored, the skipped HTML directories
	    // included, so the source tree is consumed by the import.
	    FileUtil.deleteDir(dir);
	    
	  }

	public static void clearRichTextStorage() {
		// Connections are closed first so that no open database connection still uses files in the
		// folder being deleted.
		MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
		File richTexts = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexts", false);
		if (richTexts.exists()) {
			if (!FileUtil.deleteDir(richTexts)) {
				Log.warning("Could not delete rich text directory: {0}", richTexts.getAbsolutePath());
			}
		}
	}
	
	public static void writeRichTextToTempDir(MDFRichText richText){
		try {
			// createTempFile gives a unique name starting with the UUID; that file is deleted and
			// recreated as a directory of the same name, and each content entry is written into it
			// as a file named by its key.
			File f = File.createTempFile(richText.getUUID(), "");
			f.delete();
			f.mkdir();
			for(Entry<String, byte[]> e : richText.getRichTextContent().entrySet()){
				
				try(FileOutputStream out = new FileOutputStream(new File(f, e.getKey()));) {
					out.write(e.getValue());
					out.flush();
				}
			}
			Log.trace("Write richtext {0} to {1}", richText.getUUID(), f.getAbsolutePath());
		} catch (IOException e) {
			Log.logException("", e);
		}
	}
	
	/**
	 * Größe eines Rich-Texts in Bytes ermitteln.
	 * 
	 * @param richText Richttext
	 * @return Größe in Bytes
	 */
	public static long getRichTextSize(MDFRichText richText) {
		
		// Sums the lengths of all content byte arrays; a null rich text or an empty map gives 0,
		// and null arrays add nothing. Example: entries of 100 and 250 bytes give 350.
		long totalSize = 0L;
		
		if ( richText == null ) {
			return totalSize;
		}
		
		// Alle Richttext-Inhalt-Bytes addieren
		Map<String, Pair<byte[], Boolean>> allRichTexts = 
				richText.getAllRichTextContent(false);
		
		if ( allRichTexts.isEmpty() ) {
			return totalSize;
		}
		
		for ( Pair<byte[], Boolean> rtElem : allRichTexts.values() ) {
			
			byte[] bytes = rtElem.getValue1();
			
			if ( bytes != null ) {
				totalSize += bytes.length;
			}
		}
		
        return totalSize;
	}
	
	
	/**
	 * Größe eines Rich-Texts in Bytes zusammen mit seinem Inhalt ermitteln.
	 * 
	 * @param richText Richttext
	 * @return Größe in Bytes und Inhalt
	 */
	public static Pair<Long, Map<String, Pair<byte[], Boolean>>> getRichTextSizeAndContent(MDFRichText richText) {
		
		// Same sum as getRichTextSize, returned together with the content map; a null rich text
		// gives 0 with a null map, and an empty one gives 0 with the empty map.
		long totalSize = 0L;
		
		if ( richText == null ) {
			return new Pair<Long, Map<String,Pair<byte[],Boolean>>>(totalSize, null);
		}
		
		// Alle Richttext-Inhalt-Bytes addieren
		Map<String, Pair<byte[], Boolean>> allRichTexts = 
				richText.getAllRichTextContent(false);
		
		if ( allRichTexts.isEmpty() ) {
			return new Pair<Long, Map<String,Pair<byte[],Boolean>>>(totalSize, allRichTexts);
		}
		
		for ( Pair<byte[], Boolean> rtElem : allRichTexts.values() ) {
			
			byte[] bytes = rtElem.getValue1();
			
			if ( bytes != null ) {
				totalSize += bytes.length;
			}
		}
		
        return new Pair<Long, Map<String,Pair<byte[],Boolean>>>(totalSize, allRichTexts);
	}
	
	/**
	 * Prüfen ob die ID bzw. das Prefix aus dem Richttext mit dem Prefix für
	 * nicht committete Files übereinstimmt.
	 * @return true, wenn die FileId einem der Prefixe für nicht committete Files entspricht
	 */
	public static boolean isNonCommittedFile(MDFRichText rt){
		// Compares the whole file id with each constant using equals, so an id that merely starts
		// with one of them does not count.
		if( IMDFFileManager.NON_COMMITED_FILEID_PREFIX.equals(rt.getFileId()) ||
			IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX.equals(rt.getFileId())
			){
			return true;
		}
		return false;
	}

	/**
	 * Im Online-Modus immer verfuegbar; im Offline-Modus nur, wenn der Inhalt
	 * eine content.xml enthaelt
	 */
	public static boolean isAvailableFor(MDFRichText richText, MDFObject owner) {
		if (richText == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "richText"));
		if (owner == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "owner"));
		
		// Both arguments are checked for null, and the answer then depends on the owner's
		// outermost package.
		return isAvailableInPackage(richText, owner.mdfGetOutermostPackage());
	}

	public static boolean isAvailableInPackage(MDFRichText richText,
			MDFOutermostPackage outermostPackage) {
		if (richText == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "richText"));
		if (outermostPackage == null)
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentException", "outermost"));
		
		// Online, the content counts as available without a check; offline, only a content.xml
		// entry in the rich text's content map makes it available.
		if (outermostPackage.getDB().isInOfflineMode()) {
			Map<String, byte[]> content = getRichTextContentOrEmpty(richText);
			return content.containsKey("content.xml");
		}
		return true;
	}

	private static Map<String, byte[]> getRichTextContentOrEmpty(
			MDFRichText richText) {
		// A null rich text yields an empty map.
		if (richText == null)
			return Collections.emptyMap();
		return richText.getRichTextContent();
	}

	public static boolean hasSamePlainText(MDFRichText richText, MDFRichText richTextCache) {
		String plainText = getPlainText(richText);
		String cachePlainText = getPlainText(richTextCache);
		// Cases: both null gives true; a non-null first text compares by equals, so a null second
		// text gives false; a null first text with a non-null second gives false.
		if (plainText == null && cachePlainText == null) {
			return true;
		} else if (plainText != null) {
			return plainText.equals(cachePlainText);
		}
		return false;
	}

	public static Map<MDFObject, Map<String, MDFRichText>> getLoadedRichTexts(
			MDFObject root) {
		Map<MDFObject, Map<String, MDFRichText>> result = new HashMap<MDFObject, Map<String, MDFRichText>>();
		// The filter keeps only rich texts loaded from the database whose content map lacks
		// content.xml; fillRichTextMap may still add elements with empty maps.
		fillRichTextMap(root, result, new IRichTextFilter() {
			
			@Override
			public boolean addRichText(MDFObject owner, String name, MDFRichText richText) {
				if (richText.isLoadedFromDatabase()) {
					return !richText.getRichTextContent().containsKey("content.xml");
				}
				return false;
			}
		});
		
		return result;
	}
	

	/**
	 * Extrahiere den Plaintext eines Richttexts. Das heißt, die einzelnen Paragraphen
	 * werden durch \n auf dieselbe Ebene gemappt.
	 */
	public static String extractPlainText(MDFRichText richText) throws ParserConfigurationException, 
		SAXException, IOException {	
		// Parser exceptions reach the caller here instead of being logged, unlike in the append
		// and merge methods.
		return extractPlainTextFromMap(richText.getRichTextContent());
	}
	
	public static String extractPlainTextFromMap(Map<String, byte[]> contentMap) throws ParserConfigurationException, SAXException, IOException {
		
		// Es geht hier nur um den Inhalt der content.xml
		byte[] contentXMLByteArray = contentMap.get("content.xml"); //$NON-NLS-1$
	    
		// content-xml nicht gefunden, abbrechen
		if (contentXMLByteArray == null) {
			Log.warning(Messages.getString(
					"MDFRichTextUtil.NoContentXML")); //NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		
		DocumentBuilderFactory factory = newSafeDocumentBuilderFactory();
		// With namespace awareness off, office:body and text:p are found by their literal prefixed
		// names.
		factory.setNamespaceAware(false);
		factory.setValidating(false);
	
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(contentXMLByteArray));
		
		// Start search für Dokumentinhalt
		NodeList byTagName = document.getElementsByTagName("office:body");
		// XML-Dokumentenkörper
		Node body = byTagName.item(0);
		
		// jetzt noch den Text-Teil finden
		NodeList childBody = body.getChildNodes();
		
		Node texts = null;
		// Only direct children of the first office:body are checked, and the first office:text
		// wins; without one the result is empty.
		for (int i = 0; i < childBody.getLength(); i++) {
			if (childBody.item(i).getNodeName().equals("office:text")) {
				texts = childBody.item(i);
				break;
			}
		}
		if (texts == null) {
			// Text nicht gefunden, abbrechen
			return ""; //$NON-NLS-1$
		}
		
		// alle <text:p>- und <text:span>-Tags suchen und in einer Knotenliste sammeln
		LinkedList<Node> paragraphs = collectTextParagraphs(texts);
		
		// Paragraph and span texts are joined with line breaks and tabs by joinParagraphText.
		String textString = joinParagraphText(paragraphs);
		
		return textString;
	}

	private static LinkedList<Node> collectTextParagraphs(Node element) {
		LinkedList<Node> paragraphs = new LinkedList<Node>();
		// Collects text:p and text:span nodes in pre-order document order, so a span is listed
		// after the paragraph that contains it, and nodes are found at any depth.
		collectParagraphNodes(element, paragraphs);
		return paragraphs;
	}
	
	private static void collectParagraphNodes(Node element, LinkedList<Node> nodeList) {
		
		// A matching node is added and its children are still searched, so nested paragraphs and
		// spans become separate entries.
		if (element.getNodeName().equals("text:p") || element.getNodeName().equals("text:span")) {
			nodeList.addLast(element);
		}

		NodeList children = element.getChildNodes();
		int length = children.getLength();
		
        for (int i=0; i < length; i++) {
				collectParagraphNodes(children.item(i), nodeList);
        }
	}
	
	private static String joinParagraphText(LinkedList<Node> paragraphs) {
	    // No paragraphs give an empty string, which also keeps the final deleteCharAt from running
	    // on an empty buffer.
	    if (paragraphs.size() == 0) {
	    	return ""; //$NON-NLS-1$
	    }
	    
	    StringBuilder textBuffer = new StringBuilder();
	    
	    // Für jeden Paragraphen...
	    Iterator<Node> paragraphIterator = paragraphs.iterator();
	    while (paragraphIterator.hasNext()) {
	    	Node paragraph = paragraphIterator.next();
	    	paragraph.getTextContent();
    		
	    	// Tabellenzelllen-Abtrennung (nimmt Tabellenzeilen-Paragraph raus)
	    	if (paragraph.getParentNode().getNodeName().equals("table:table-cell")) {
	    		textBuffer.append(getNodeText(paragraph));
	    		// Absatz und Zeilenumbruch falls kein Nächstes
	    		if (paragraph.getParentNode().getNextSibling() == null) {
	    			textBuffer.append("\n");
	    		}
	    		// Tab wegen nächstem
	    		else {
	    			textBuffer.append("\t");
	    		}
	    	}
	    	// Absatzabtrennung
	    	else {
		    	textBuffer.append(getNodeText(paragraph));
		    	textBuffer.append("\n"); //$NON-NLS-1$
	    	}
	    }
	    
	    // entferne das letzte Zeilenumbruchzeichen
	    textBuffer.deleteCharAt(textBuffer.length()-1);
	    
	    return textBuffer.toString();
	}
	
	private static String getNodeText(Node paragraph) {
		StringBuilder sb = new StringBuilder();
		
    	// With two or more child nodes, only direct text nodes and text:s elements count, and each
    	// text:s gives one line break whatever its text:c count; other child elements, such as
    	// spans, are skipped. With fewer children the node's whole text content is used. Example:
    	// a, text:s with count 2, b gives a, line break, b.
    	NodeList textList = paragraph.getChildNodes();
    	// more than one means there are text:s XMLelements in a <text:p> element
    	if (textList.getLength() >= 2) {
    		for (int i = 0; i < textList.getLength(); i++) {
    			Node text = textList.item(i);
    			// text:s, replace with "\n"
    			if (text.getNodeName().equals("text:s")) {
    				sb.append("\n"); //$NON-NLS-1$
    			}
    			// text, add text to StringBuilder
    			else if (text.getNodeName().equals("#text")) {
    				sb.append(text.getTextContent());
    			}
    		}
    	} else {
    		sb.append(paragraph.getTextContent());
    	}
    	
    	return sb.toString();
	}
}
