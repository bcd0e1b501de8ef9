/*
 * Reads the object-info section of a binary delta from a reader that its caller owns and
 * positions. It builds one DeltaObjectInfo for each new or changed object. The other metadata
 * records are read only to move past them. saveLogToFile is a separate utility that writes a
 * message to a file in the temp directory.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MDFDeltaMergeHelper {

    private final IBinaryReader binaryReader;

    public MDFDeltaMergeHelper(IBinaryReader binaryReader) {
        this.binaryReader = binaryReader;
    }

    private Map<String, DeltaObjectInfo> filterDeltaObjects(Map<String, DeltaObjectInfo> objectInfos) {
        return null;
    }

    public Map<String, DeltaObjectInfo> readContainedObjectsFromDelta() throws IOException {
        boolean readModelInfo = true;

        // Keyed by the object-name value, which also becomes each info's xmiid.
        // MDFDeltaMergeAnalyser looks infos up by relation source and target using this key.
        Map<String, DeltaObjectInfo> objectInfos = new HashMap<String, DeltaObjectInfo>();
        int objectInfoType = binaryReader.readNextType();
        while (readModelInfo) {
            // non-negative markers end the object info section
            if (objectInfoType >= 0) {
                break;
            }
            switch (objectInfoType) {
            case -7: // new object info
            case -8: { // changed object info
                binaryReader.readObjectInfo(); // Einlesen
                String xmiid = binaryReader.getUuid();
                String uuid = binaryReader.getObjectName();

                String name = null;
                // Every attribute is read until readNextAttribute returns false, so the reader is
                // past this object before the next marker. If the name attribute appears more than
                // once, its last non-"null" value wins.
                boolean hasChildOrAttributes = binaryReader.areAttributesFollowed();
                if (hasChildOrAttributes) {
                    while (binaryReader.readNextAttribute()) { 
                        if( "vellavex.mm.commoncore.NamedArtefact.name".equals(binaryReader.getAttName()) 
                                && !"null".equals(binaryReader.getAttValue()) ){
                            name = binaryReader.getAttValue();
                        }
                    }
                }

                // -8 marks a changed object and -7 a new one, and only -8 sets changedObject.
                DeltaObjectInfo info = DeltaObjectInfo.createInstance(uuid, xmiid, name, binaryReader.getObjectClass(), objectInfoType == -8);
                objectInfos.put(uuid, info);
                break;
            }
            case -6: {
                binaryReader.readRemovedMetaData();
                break;
            }
            case -20: {
                binaryReader.readNoReadAccessMetaData();
                break;
            }
            case -19: {
                binaryReader.readReadOnlyMetaData();
                break;
            }
            case -9:  {
                binaryReader.readChangedUUID();
                break;
            }
            // -1 ends the loop, but one more marker is still read by getNextMarker below before
            // the loop condition is checked.
            case -1: { // end
                readModelInfo = false;
                break;
            }
            }
            objectInfoType = binaryReader.getNextMarker();
        }
        return objectInfos;
    }

    /**
     * Writes the message to "<uuid>.log" in java.io.tmpdir, deleting and recreating any existing
     * file so the old content is replaced. IO errors are logged, not thrown.
     */
    public static void saveLogToFile(String message,String uuid){
        
        FileWriter w = null;
        try {
            File file = new File(System.getProperty("java.io.tmpdir"), uuid + ".log");
            if(file.exists()){
                file.delete();                
            }
            file.createNewFile();
            w = new FileWriter(file);
        
            w.write(message.toString());
        } catch (IOException e) {
            Log.logException("", e);
        }finally {
            if(w != null) try {
                w.close();
            } catch (IOException e) {
                Log.logException("", e);
            }
        }
        
    }

}
