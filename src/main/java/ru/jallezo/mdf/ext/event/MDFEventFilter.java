package ru.jallezo.mdf.ext.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Represents a tree of filters for {@link MDFFeatureListener}s. Root node of a
 * filter tree is always an {@link MDFObject} and it's child nodes are in turn
 * {@link MDFObject}s also.<br>
 * <br>
 * Root and child nodes hold a list of {@link MDFFeatureListener} and a
 * {@link Map} of child filters for every property at that node. The child
 * filters in turn hold the child nodes, which all have their own list of
 * {@link MDFFeatureListener}s and filters for child attributes. This way child
 * nodes in the tree can have their own equally subtree of objects to filter
 * events for.<br>
 * Forwarding or filtering of events is delegated to a {@link MDFEventFilterConfig},
 * which is passed when constructing the filter, by its
 * {@link MDFEventFilterConfig#handleEvent(MDFEventFilter, MDFFeatureEvent)}
 * method.
 * 
 * @see MDFEventFilterConfig
 * @see MDFFeatureListener
 * @see MDFObject
 */
public final class MDFEventFilter implements MDFFeatureListener {
    // Listers for the current filter.
    private final List listeners;
    // MDFObject for the current filter.
    private final MDFObject object;
    // The configuration that implements the attribute filter logic.
    private final MDFEventFilterConfig config;
    // Reference to the master filter.
    private final MDFEventFilter master;
    // Name of the propterty this filter was created for.
    private final String masterProperty;
    // Map of slave filters for each property of the container MDFObject.
    private final Map slaves;

    /**
     * Registers itself on the node and then lets config build the child filters, so config sees a
     * fully assigned filter. Fields must be set before config.createSlaveMDFEventFilters, which
     * may call addSlave on this.
     */
    private MDFEventFilter(MDFEventFilterConfig config, MDFObject node, MDFEventFilter master, String property) {
        listeners = new ArrayList();
        slaves = new HashMap();
        this.config = config;
        this.master = master;
        this.masterProperty = property;
        this.object = node;
        // The node must be non-null; a null node throws here before any slave is created.
        object.addMDFFeatureListener(this);
        config.createSlaveMDFEventFilters(this);
    }

    /**
     * Constructor for filter on the top level.
     */
    public MDFEventFilter(MDFEventFilterConfig config, MDFObject object) {
        // A null master marks the top-level filter, the only one that delivers events to client
        // listeners.
        this(config, object, null, null);
    }

    /**
     * Return filter data in string representation.
     * 
     * @param indent
     *            prefix each output line with this string (typically spaces)
     * @return The string representation of the filters data.
     */
    public String dump(String indent) {
        StringBuffer sb = new StringBuffer();
        // Uses Object's identity string so nested dumps can be told apart.
        sb.append(indent + super.toString() + "\n");
        indent += "  ";
        sb.append(indent + "node=" + object + "\n");
        sb.append(indent + "configuration=" + config + "\n");
        sb.append(indent + "master=" + master + "\n");
        sb.append(indent + "masterProp=" + masterProperty + "\n");
        sb.append(indent + "slaves=" + "\n");
        indent += "  ";
        String indent2 = indent + "  ";
        String indent3 = indent2 + "  ";
        // Slaves are nested three levels: config to attribute name to node to filter, hence three
        // loops.
        for (Iterator it1 = slaves.entrySet().iterator(); it1.hasNext();) {
            Map.Entry entry1 = (Map.Entry)it1.next();
            sb.append(indent + entry1.getKey() + "\n");
            for (Iterator it2 = ((Map)entry1.getValue()).entrySet().iterator(); it2.hasNext();) {
                Map.Entry entry2 = (Map.Entry)it2.next();
                sb.append(indent2 + entry2.getKey() + "\n");
                for (Iterator it3 = ((Map)entry2.getValue()).entrySet().iterator(); it3.hasNext();) {
                    Map.Entry entry3 = (Map.Entry)it3.next();
                    // Recurses, so the dump covers the whole subtree.
                    sb.append(((MDFEventFilter)entry3.getValue()).dump(indent3));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Clear all the filter data, called when filter becomes unusable.
     */
    public void clear() {
        // Detaches from the node before clearing children, so no event reaches a half-cleared
        // filter.
        object.removeMDFFeatureListener(this);
        clearSlaves();
    }

    /**
     * Creates and registers a slave filter for the given node.
     * 
     * @param attrName
     *            name of the attribute the node was reached by
     * @param node
     *            the object to filter events for
     * @param configs
     *            the configuration of the slave filter
     */
    void addSlave(String attrName, MDFObject node, MDFEventFilterConfig configs) {
        // Slave lookup is keyed by configuration first, then attribute name, then node.
        Map attrSlaves = (Map)slaves.get(configs);
        if (attrSlaves == null) {
            attrSlaves = new HashMap();
            slaves.put(configs, attrSlaves);
        }
        Map nodeSlaves = (Map)attrSlaves.get(attrName);
        if (nodeSlaves == null) {
            nodeSlaves = new HashMap();
            attrSlaves.put(attrName, nodeSlaves);
        }
        // One node may have only one slave per configuration and attribute; a second add throws
        // rather than double-listening.
        if (nodeSlaves.containsKey(node)) {
            throw new IllegalStateException("object is already handled by event filter");
        }
        // Creating the slave registers it on the node and recursively builds its own subtree.
        nodeSlaves.put(node, new MDFEventFilter(configs, node, this, attrName));
    }

    /**
     * Unregisters and clears the slave filter of the given node.
     * 
     * @param attrName
     *            name of the attribute the node was reached by
     * @param node
     *            the object whose slave filter is removed
     * @param configs
     *            the configuration of the slave filter
     */
    void removeSlave(String attrName, MDFObject node, MDFEventFilterConfig configs) {
        // Any missing level means the node was never added under this configuration and attribute,
        // which throws.
        Map attrSlaves = (Map)slaves.get(configs);
        if (attrSlaves == null) {
            throw new IllegalStateException("object is not handled by event filter");
        }
        Map nodeSlaves = (Map)attrSlaves.get(attrName);
        if (nodeSlaves == null) {
            throw new IllegalStateException("object is not handled by event filter");
        }
        MDFEventFilter slave = (MDFEventFilter)nodeSlaves.remove(node);
        if (slave == null) {
            throw new IllegalStateException("object is not handled by event filter");
        }
        // Clearing detaches the slave and its whole subtree from their nodes.
        slave.clear();
    }

    /**
     * Clear all child filter data, called when the filter becomes unusable.
     */
    void clearSlaves() {
        // Each slave clears its own subtree first, then all entries are dropped here.
        for (Iterator it1 = slaves.values().iterator(); it1.hasNext();) {
            Map attrSlaves = (Map)it1.next();
            for (Iterator it2 = attrSlaves.values().iterator(); it2.hasNext();) {
                Map nodeSlaves = (Map)it2.next();
                for (Iterator it3 = nodeSlaves.values().iterator(); it3.hasNext();) {
                    ((MDFEventFilter)it3.next()).clear();
                }
            }
        }
        slaves.clear();
    }

    /**
     * Add a feature listener to this node.
     * 
     * @param listener
     *            The {@link MDFFeatureListener} to be added.
     */
    public void addMDFFeatureListener(MDFFeatureListener listener) {
        // Null listeners are ignored; duplicates are kept, so one listener added twice is notified
        // twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a feature listener from this node.
     * 
     * @param listener
     *            The {@link MDFFeatureListener} to be removed.
     */
    public void removeMDFFeatureListener(MDFFeatureListener listener) {
        if (listener != null) {
            // Removes one occurrence per call.
            listeners.remove(listener);
        }
    }

    /**
     * Return the {@link MDFObject} node on which this filter listens for events.
     * 
     * @return The underlying {@link MDFObject} node of this filter.
     */
    public MDFObject getObject() {
        return object;
    }

    /**
     * Main event input feed. Here incoming events can be fired filtered again
     * or to the clients.
     * 
     */
    public void fireEvent(MDFFeatureEvent event) {
        // Events bubble up: each level wraps the event with the attribute it was reached by until
        // the top-level filter dispatches it. An event from depth n arrives wrapped n times; e.g.
        // a grandchild change reaches clients as root event wrapping child event wrapping the
        // original.
        if (master == null) {
            // top level filter, dispatch event to client listeners
            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                ((MDFFeatureListener)iter.next()).propertyChanged(event);
            }
        } else {
            // wrap the event and forward it to the master filter
            master.fireEvent(new MDFFeatureEvent(master, masterProperty, event));
        }
    }

    /**
     * Distribute the incoming filter events. All incoming events are
     * distributed to the event handler {@link #config} given at construction.
     * 
     * @param event
     *            The {@link MDFFeatureEvent} to process.
     */
    public void propertyChanged(MDFFeatureEvent event) {
        // Whether an event is forwarded, dropped or restructures slaves is left to config.
        config.handleEvent(this, event);
    }

    // Methods of the MDFFeatureListener interface.

    public void created(MDFFeatureEvent event) {
        // Delegate all incoming MDF featured events to the configuration
        // to distribute them.
        config.handleEvent(this, event);
    }

    /**
     * Created, removed and changed events all go through the same config handler.
     */
    public void removed(MDFFeatureEvent event) {
        // Delegate all incoming MDF featured events to the configuration
        // to distribute them.
        config.handleEvent(this, event);
    }

}
