package vellavex.mdf.util.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Utility class for printing MDF model trees.
 */
public class MDFOutermostPackagePrinter
{
    /**
     * Element name used during printing.
     */
    private String _name;
    /**
     * The MDF model element used for printing.
     */
    private MDFObject mdfObject;
    /**
     * Buffer used for printing.
     */
    private StringBuffer output;

    /**
     * Constructor.
     * 
     * @param mdfObject The MDF model element used as root for printing.
     */
    public MDFOutermostPackagePrinter(MDFObject mdfObject)
    {
        // Each printer starts with its own buffer; children get the parent's buffer assigned in
        // getChildren.
        this.output = new StringBuffer();
        this.mdfObject = mdfObject;
        this._name = getName(mdfObject);
    }

    public String print()
    {
        return appendSubtree("", true);
    }

    /**
     * Recursively appends an MDF object's subtree to the internal buffer.
     * @param prefix The prefix used should contain ¦ in order to create a visually correct dependency graph.
     * @param last Flag whether this is the last sibling element in the tree. Used for printing.
     */
    private String appendSubtree(String prefix, boolean last)
    {
        // Each call writes one line: prefix, a "+-- " marker for the last sibling or "|-- "
        // otherwise, then the element name.
        this.output.append(prefix + (last ? "+-- " : "|-- ") + _name);
        this.output.append(System.lineSeparator());

        // Children share this printer's buffer, so their lines land in the same output in call
        // order.
        List<MDFOutermostPackagePrinter> children = getChildren();

        // All children but the last are drawn as non-last; the final one is handled separately so
        // it gets the closing marker.
        for (int i = 0; i < children.size() - 1; i++)
        {
            // Under a last sibling the vertical bar is replaced by spaces, so finished branches
            // show no continuing line.
            children.get(i).appendSubtree(prefix + (last ? "    " : "¦   "), false);
        }

        // Guard against an empty child list; without it, index size()-1 would be -1.
        if (children.size() > 0)
        {
            children.get(children.size() - 1).appendSubtree(prefix + (last ? "    " : "¦   "), true);
        }
        // Returns the whole shared buffer, not only this subtree, so the root call yields the
        // complete tree.
        return this.output.toString();
    }

    /**
     * Returns an MDFOutermostPackagePrinter for each member element of the wrapped MDFObject.
     * @return List of MDFOutermostPackagePrinters for each element.
     */
    @SuppressWarnings("unchecked")
    private List<MDFOutermostPackagePrinter> getChildren()
    {
        Set<MDFObject> mdfObjectSet = this.mdfObject.mdfGetElementContents();
        // A null content set is treated as a leaf with no children.
        if (mdfObjectSet == null)
        {
            return new ArrayList<MDFOutermostPackagePrinter>();
        }
        else
        {
            List<MDFOutermostPackagePrinter> childObjects = new ArrayList<MDFOutermostPackagePrinter>();
            for (MDFObject childObject : mdfObjectSet)
            {
                MDFOutermostPackagePrinter childObjectPrinter = new MDFOutermostPackagePrinter(childObject);
                // Sharing the parent's buffer is what makes the recursive output collect in one
                // place.
                childObjectPrinter.output = this.output;
                childObjects.add(childObjectPrinter);
            }

            return childObjects;
        }
    }

    /**
     * Returns the name for a MDF model element, consisting of the element name, its class name, UUID and XMIID.
     * @param object The MDF model element.
     * @return The element's name.
     */
    public static String getName(MDFObject object)
    {
        // Example: "Foo (pkg.FooImpl); UUID: <uuid>; XMIID: <id>". Calls refGetElementName, so a
        // null object fails here.
        String name = object.refGetElementName() + " (" + object.getClass().getName() + ")" + "; " + "UUID" + ": "
                + object.getUUID() + "; " + "XMIID" + ": " + object.getXMIID();

        return name;
    }

    /**
     * Prints an entire MDFOutermostPackage to a string.
     * @param mdfop The MDFOutermostPackage to be printed.
     * @return The printed string.
     */
    @SuppressWarnings("unchecked")
    public static String printMDFOutermostPackage(MDFOutermostPackage mdfop)
    {
        String output = "";
        Set<MDFObject> rootSet = mdfop.getRoots();

        // Each root gets a fresh printer and buffer, so root trees are concatenated one after
        // another in the set's iteration order.
        for (MDFObject root : rootSet)
        {
            MDFOutermostPackagePrinter printer = new MDFOutermostPackagePrinter(root);
            output += printer.print();
        }

        return output;
    }

    /**
     * Prints an entire MDFOutermostPackage, given by an MDF model element, to a string.
     * @param object MDF model element contained in the MDFOutermostPackage to be printed.
     * @return The printed string.
     */
    public static String printMDFOutermostPackage(MDFObject object)
    {
        return printMDFOutermostPackage(object.mdfGetOutermostPackage());
    }

    /**
     * Prints the sub-tree of an MDF object to a string.
     * @param object MDF object to be used as root of the printed tree.
     * @return The printed string.
     */
    public static String printSubtree(MDFObject object)
    {
        MDFOutermostPackagePrinter printer = new MDFOutermostPackagePrinter(object);
        return printer.print();
    }
}
