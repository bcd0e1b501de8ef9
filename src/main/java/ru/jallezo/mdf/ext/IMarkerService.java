/*
 * Marker lookup per object: the marker names and default value for a role, and the object's role
 * name.
 */
package ru.jallezo.mdf.ext;

import java.util.List;

public interface IMarkerService
{
    List<String> getMarkers(MDFObject mdfObject, Object roleName);
    
    Object getDefaultValue (MDFObject mdfObject, Object roleName);
    
    String getRoleName(MDFObject mdfObject);
    
}
