package com.elredor.generalStore.utilities.xml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XMLUtil {

  private XMLUtil() {
  }

  /**
   * @return the value of the attribute of the node, null if the node has no such attribute
   */
  public static String getValueFromAttribute(Node node, String attributeName) {
    NamedNodeMap attributes = node.getAttributes();
    // DOM returns null attributes for nodes that are not elements, such as text nodes.
    if (attributes == null) {
      return null;
    }
    Node attribute = attributes.getNamedItem(attributeName);
    // Null means the attribute is absent; a present attribute's value is returned as it is.
    return attribute == null ? null : attribute.getNodeValue();
  }
}
