package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.RefEnum;

/**
 * Basisklasse für Enums für MOF 
 *
 */
public abstract class RefEnumImpl implements RefEnum {
    
    /**
     * Name der Literal
     */
    private final String _literalName;

    /**
     * Type des Enums, enhält in einer Liste den Namen des Types
     */
    private final List<String> _typeName;
    
    /**
     * Konstruktor für RefEnumImpl 
     * 
     * @param literalName Name des Literals
     * @param typeName Name des Types
     */
    protected RefEnumImpl(String literalName, String typeName) {
        _literalName = literalName;
        ArrayList<String> typeNameList = new ArrayList<String>();
        typeNameList.add(typeName);
        // Stored as an unmodifiable one-element list for comparison with refTypeName of other
        // enums.
        _typeName = Collections.unmodifiableList(typeNameList);
		
    }
    
    /** 
     * @return Name des Literals
     */
    @Override
    public String toString() {
        return _literalName;
    }

    @Override
    public List<String> refTypeName() {
        // Always throws, so equals throws as soon as it meets another RefEnumImpl.
        throw new RuntimeException();
    }
    
    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        // Two enums are equal when both the type name list and the literal name match.
        if (object instanceof RefEnum)
            if (((RefEnum)object).refTypeName().equals(refTypeName()) &&
              ((RefEnum)object).toString().equals(_literalName)
              )
                return true;
        return false;
    }
    
    /**
     * Ueberschreibt das hashCode.
     */
    @Override
    public int hashCode() {
    	// Hashes only the literal name, which stays consistent with equals, as that compares the
    	// literal too.
    	return _literalName.hashCode();
    }
    
}
