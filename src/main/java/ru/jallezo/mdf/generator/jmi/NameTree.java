/*
 * A trie of name parts. add stores an element at the end of its path, isAmbiguous reports whether
 * the single-child path from this node ever branches, and getObject follows that path to its end
 * to fetch the stored element.
 */
package ru.jallezo.mdf.generator.jmi;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmi.model.ModelElement;

/**
 * Used to detect ambiguity when generating names
 */
public class NameTree<T extends ModelElement>
{
    /**
     * LinkedHashMap keeps children in insertion order, so toString lists the parts in the order
     * they were added.
     */
    private Map<String, NameTree<T>> children = new LinkedHashMap();
    private T element;

    /**
     * Walks parts from index idx, creating any missing children. At the end of parts the element
     * is stored, replacing any earlier element at that path; adding E with ["a","b"] at idx 0
     * stores E two levels down.
     */
    public void add(T element, String[] parts, int idx)
    {
        if ( idx < parts.length )
        {
            String part = parts[ idx ];
            NameTree<T> childNode = children.get(part);
            if ( childNode == null )
            {
                childNode = new  NameTree<T> ();
                children.put( part, childNode );
            }
            childNode.add( element, parts, idx + 1 );
        }
        else
           this.element = element;
    }

    public T getObject()
    {
        // For the tree a→b holding E, the root has one child, a has one child and b has none, so E
        // is returned. At a node with two children, its own element is returned, which is null if
        // no path ended there.
        if( children.size() == 1 )
           return
                children.entrySet().iterator().next().getValue().getObject();
        else
           return element;
    }

    public boolean isAmbiguous()
    {
        Map<String, NameTree<T>> currentLevel = children;
        // Adding ["a","b"] and ["a","c"] gives level a two children, so the result is true. Two
        // adds of the same path never branch and give false.
        while( currentLevel != null && currentLevel.size() > 0 )
        {
            if ( currentLevel.size() > 1 )
                return true;
            else
                currentLevel = currentLevel.entrySet().iterator().next().getValue().getChildren();
        }
        return false;
    }

    public Map<String, NameTree<T>> getChildren()
    {
        return children;
    }

    @Override
    public String toString()
    {
        return children.toString() + " " + element; 
    }
}
