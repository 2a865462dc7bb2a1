package igpp.xml;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * XMLParser. Base of the classes whose values are read from an XML file: each child element is
 * handed to the setter named after it, and the values are written back as XML.
 */
public class XMLParser {

	String mClassName = "";

	/**
	 * sets class name.
	 *
	 * @param value input value.
	 */
	public void setClassName(String value) {
		mClassName = value;
	}

	/**
	 * returns class name.
	 *
	 * @return value.
	 */
	public String getClassName() {
		return mClassName;
	}

	/**
	 * loads values from the XML file specified by <code>pathName</code> parameter.
	 *
	 * @param pathName input value.
	 * @exception Exception if the file cannot be read or parsed.
	 */
	public void load(String pathName) throws Exception {
		// Only the children of the root element are processed; the root's own name is not checked.
		processNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pathName)).getDocumentElement());
	}

	/**
	 * sets values from the child elements of <code>node</code>. For an element named "title" the
	 * public method setTitle(Node) gets the element, else setTitle(String) gets its trimmed text.
	 * Elements with neither method are skipped.
	 *
	 * @param node input value.
	 * @exception Exception if a setter fails.
	 */
	public void processNode(Node node) throws Exception {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getNodeName();
			// The first letter is upper-cased and the rest kept: "title" gives setTitle, "ID"
			// gives setID.
			name = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
			// The Node form is tried first, so a class that wants an element's markup (through
			// getBranchText) gets it even if a String setter also exists.
			Method method = getSetter(name, Node.class);
			if (method != null) {
				// A setter that throws arrives here wrapped in InvocationTargetException.
				method.invoke(this, child);
			} else {
				method = getSetter(name, String.class);
				if (method != null) {
					// getTextContent joins the text of all descendants, so any markup is dropped
					// and only its text kept.
					method.invoke(this, child.getTextContent().trim());
				}
			}
		}
	}

	/**
	 * returns the public method <code>name</code> that takes one argument of class
	 * <code>type</code>, or null if there is none.
	 */
	private Method getSetter(String name, Class<?> type) {
		try {
			// getMethod finds only public methods, inherited ones included, with exactly this
			// parameter type; setTitle(Object) would not match.
			return getClass().getMethod(name, type);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * returns the content of an element as XML text, with the markup of its children kept.
	 *
	 * @param node input value.
	 * @return value.
	 * @exception Exception if the content cannot be written.
	 */
	public String getBranchText(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Each child is written separately, so without this every child would begin with its own
		// XML declaration.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// All children go into one writer, text nodes included, and text is escaped again: for
			// <details>The site is <b>open</b> &amp; ready.</details> the result is "The site is
			// <b>open</b> &amp; ready.".
			transformer.transform(new DOMSource(child), new StreamResult(writer));
		}
		return writer.toString().trim();
	}

	/**
	 * returns an opening tag on its own line, indented <code>n</code> levels.
	 *
	 * @param n input value.
	 * @param name input value.
	 * @return value.
	 */
	public String getTagOpen(int n, String name) {
		// n must not be negative, since repeat throws for a negative count.
		return "\t".repeat(n) + "<" + name + ">\n";
	}

	/**
	 * returns a closing tag on its own line, indented <code>n</code> levels.
	 *
	 * @param n input value.
	 * @param name input value.
	 * @return value.
	 */
	public String getTagClose(int n, String name) {
		return "\t".repeat(n) + "</" + name + ">\n";
	}

	/**
	 * returns an element holding <code>value</code> on one line, indented <code>n</code> levels.
	 * The characters &amp;, &lt; and &gt; in value are escaped.
	 *
	 * @param n input value.
	 * @param name input value.
	 * @param value input value.
	 * @return value.
	 */
	public String getTaggedValue(int n, String name, String value) {
		// The & must be replaced first; otherwise "a<b" would become "a&amp;lt;b" instead of
		// "a&lt;b".
		value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "\t".repeat(n) + "<" + name + ">" + value + "</" + name + ">\n";
	}

	/**
	 * returns an element holding <code>value</code> as is, so value may hold markup.
	 *
	 * @param name input value.
	 * @param value input value.
	 * @return value.
	 */
	public String makeTagContent(String name, String value) {
		// Nothing is escaped or indented, so value must already be well-formed markup.
		return "<" + name + ">" + value + "</" + name + ">\n";
	}
}
