/*
 * Holds a snapshot of an object's UUID, XMI ID and qualified MOF class name for use in error
 * reports.
 */
package vellavex.mdf.util;

import java.text.MessageFormat;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

public class ErrorObjectInfo {
    private final String _uuid;
    private final String _xmiid;
    private final String mofClassName;
    
   public ErrorObjectInfo (String  uuid, String  xmiid, String  mofClassName) {
       this._uuid = uuid;
       this._xmiid = xmiid;
       this.mofClassName = mofClassName;;
   }
   
   public static ErrorObjectInfo createFromRefObject (RefObject errorObject) {
       if (errorObject == null)
           return null;
       // A removed object keeps only its class name, and its UUID and XMI ID stay null. The
       // argument must be an MDFObject, or the cast throws ClassCastException.
       if (errorObject.refIsRemoved()){
           return new ErrorObjectInfo (null, null, ((MDFObject) errorObject).mdfGetClass().mdfGetQualifiedMofName());
       } else {
           return  new ErrorObjectInfo (errorObject.getUUID(),errorObject.getXMIID(),((MDFObject) errorObject).mdfGetClass().mdfGetQualifiedMofName());
       }
   }

   @SuppressWarnings("nls")
   @Override
   public String toString(){
       // MessageFormat prints null fields as "null".
       return MessageFormat.format("UUID:{0}; XMIID:{1}; ObjectClass: {2};", _uuid, _xmiid, mofClassName);
   }

    public String getUUID() {
        return _uuid;
    }

    public String getXMIID() {
        return _xmiid;
    }

    public String getMofClassName() {
        return mofClassName;
    }
}
