package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collections;

import almeRel.RichTextUtil;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFInputOutputUtils {
    public static MDFRichText convertExpressionToRichText(String expression){
        return convertExpressionToRichText(expression,false);
    }
    /**
     * Each header segment that can't be read yields plain rich text built from the whole
     * expression, so an ordinary string always comes back as rich text and is never rejected.
     */
    public static MDFRichText convertExpressionToRichText(String expression,boolean useNativeXmlFormat){
        //format: <Length of UUID> <UUID> <LengthOfFileID> <FileID> <Length of Checksum> <Checksum> <Length of XML> XML
        int currentPosition = 0;
        //extract UUID
        int lastPosition = findSegmentEnd(expression, currentPosition);
        if(lastPosition<0){
            return RichTextUtil.createRichText(expression, true);
        }
        String uuid = expression.substring(currentPosition+1, lastPosition);
        // An empty UUID segment means the string is not read as the encoded form, unless it
        // starts with the empty header of the native format.
        if(uuid.isEmpty() && !expression.startsWith("000")){
            return RichTextUtil.createRichText(expression, true);
        }
        currentPosition = lastPosition;
        //extract FileId
        lastPosition = findSegmentEnd(expression, currentPosition);
        if(lastPosition<0){
            return RichTextUtil.createRichText(expression, true);
        }
        String fileID = expression.substring(currentPosition+1, lastPosition);
        currentPosition = lastPosition;
        //extract checksum
        lastPosition = findSegmentEnd(expression, currentPosition);
        if(lastPosition<0){
            return RichTextUtil.createRichText(expression, true);
        }
        String checksum = expression.substring(currentPosition+1, lastPosition);
        currentPosition = lastPosition;
        //extract Length of XML
        lastPosition = findSegmentEnd(expression, currentPosition);
        if(lastPosition<0){
            return RichTextUtil.createRichText(expression, true);
        }
        String xmlLengthString = expression.substring(currentPosition+1, lastPosition);
        currentPosition = lastPosition;
        // An empty length segment at the very end means there is no XML. A missing file ID is
        // replaced by a newly generated non-committed ID, and an empty checksum becomes null.
        if(xmlLengthString.isEmpty() && currentPosition+1>=expression.length()){
            // no XML content
            return new MDFRichText(null, uuid,(fileID==null||fileID.isEmpty())?(IMDFFileManager.NON_COMMITED_FILEID_PREFIX).concat(UUIDFactory.generateGUID()):fileID, (checksum!=null&&!checksum.isEmpty())?checksum:null);
        }
        try{
            long xmlLength = Base62Utilities.parseBase62(xmlLengthString);
            // The XML is taken from the end of the length segment, so its length is
            // expression.length() - currentPosition. For example, a length segment ending at 20 in
            // a 120-character string needs a parsed length of 100. The native format skips this
            // check.
            if(useNativeXmlFormat||currentPosition+xmlLength == expression.length()){
                String xml = expression.substring(currentPosition);
                if(uuid!=null && uuid.isEmpty() && fileID!=null && fileID.isEmpty() && checksum!=null && checksum.isEmpty() && expression.startsWith("000")){
                    return RichTextUtil.parseRichText(xml);
                }
                // Without a stored checksum, one is computed from the XML bytes in the platform
                // default charset.
                if((checksum==null || checksum.isEmpty())&&xml!=null&&!xml.isEmpty()){
                    checksum=MDFRichText.createCheckSum(Collections.singletonList(xml.getBytes()));
                }
                return new MDFRichText(xml, uuid,(fileID==null||fileID.isEmpty())?(IMDFFileManager.NON_COMMITED_FILEID_PREFIX).concat(UUIDFactory.generateGUID()):fileID, checksum);
            }
        }catch(NumberFormatException nfe){
            // invalid length, handled as plain rich text below
        }
        // Reached when the parsed length doesn't match the remaining text or can't be parsed.
        return RichTextUtil.createRichText(expression, true);
    }
    /**
     * finds the end of a richtext segment <digit> <digit length> characters
     * @param rtString the complete richtext string
     * @param startIndex startindex of the segment ( segment start )
     * @return the end index of the segment or -1 if no segment was found
     */
    private static int findSegmentEnd(String rtString,int startIndex){
        // A segment is one base-62 digit giving its length, followed by that many characters. The
        // result is the index just past the segment, which is where the next segment starts. A
        // digit worth 3 at index 0 returns 4, with the payload at characters 1 to 3. A digit worth
        // 0 gives an empty segment.
        if (startIndex <= -1 || startIndex >= rtString.length()){
            return -1;
        }
        char uuidLengthPrefixBase62 = rtString.charAt(startIndex);
        int uuidLength = Base62Utilities.getBase62Digit(uuidLengthPrefixBase62);
        // A character that isn't a base-62 digit, or a payload running past the end of the string,
        // gives -1.
        if (uuidLength <= -1 || (startIndex + 1 + uuidLength - 1 >= rtString.length())) {
            return -1;
        }
        else {
            return (startIndex + 1 + uuidLength);
        }
    }
    /**
     * Returns the payload of the first segment only.
     */
    public static String getRichTextUUID(String rtString) {
        //format: <Length of UUID> <UUID> <LengthOfFileID> <FileID> <Length of Checksum> <Checksum> <Length of XML> XML
        long currentPosition = 0;
        String uuid=null;
        int newPosition = findSegmentEnd(rtString, (int) currentPosition);
        if(newPosition<0){
            return uuid;
        }
        uuid = rtString.substring((int)currentPosition+1,newPosition);
        return uuid;
    }
    /**
     * parses only the uuid and file id part of a rich text string
     */
    public static Pair<String,String> getRichTextUUIDandFileId(String rt){
        if (rt==null) return null;
        //format: <Length of UUID> <UUID> <LengthOfFileID> <FileID> ...
        long currentPosition = 0;
        String uuid=null;
        int lastPosition = findSegmentEnd(rt,(int)currentPosition);
        if(lastPosition<0){
            return new Pair<String, String>(null, null);
        }
        uuid = rt.substring((int)currentPosition+1,lastPosition);
        currentPosition = lastPosition;
        lastPosition = findSegmentEnd(rt,(int)currentPosition);
        if(lastPosition<0){
            return new Pair<String, String>(uuid, null);
        }
        String fileID = rt.substring((int)currentPosition+1, lastPosition);
        return new Pair<String, String>(uuid, fileID);
    }
    /**
     * The feature name is shortened before the lookup. A feature the class doesn't have is logged
     * and counts as not rich text rather than being thrown.
     */
    public static boolean isRichText(MDFObject artifact, String mdfRichTextFeatureName){
        try{
            if(!MDFRichText.class.isAssignableFrom(artifact.mdfGetFeatureType(MDFObjectUtil.shortenName(mdfRichTextFeatureName)))){
                return false;
            }
        }catch(IllegalArgumentException iae){
            Log.warning("trying to set attribute \"{0}\", which does not exist for artifacts of class \"{1}\"", new Object[]{mdfRichTextFeatureName,artifact.refGetType()} );
            return false;
        }
        return true;
    }
}
