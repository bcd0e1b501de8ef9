package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * 
 * Contains all attributes of all MOF Objects which are relevant for
 * synchronization.
 * 
 * Most of the time there is a mapping from reference-role to attribute. (But
 * not from attribute to reference-role).
 * 
 *  
 */
public interface IKnowledgeBase {

    /**
     * Channel id that implementations can use when no other channel is configured.
     */
    public String DEFAULT_CHANNEL_ID = "default";

    boolean isSyncRelevant(MDFObject artifact, String attributeName);

    boolean isSyncRelevantClass(MDFObject instance);

    /**
     * 
     * @param artifact
     * @return a url in the CCF repository to be able to rebuild a reference
     *         from nameSpace->myManager->myUUID.
     */
    String getURLForExternalLinks(MDFObject artifact);
    
    /**
     * Identifies the channel this knowledge base serves.
     */
    String getChannelId();

    /** 
     * @param inputElementName
     * @return the information how this element is (usually) named in the CCF. 
     */
    IMappingInformation getMappingInformation(String inputElementName);

    /**
     * Returns the attribute name for the uuid of the Preevision in the artifacts.
     */
    String getPreevisionUUIDAttributeName();
    /**
     * Returns the attribute name for the user in all the artifacts.
     * @return may be null , if such an attribute does not exist at all .
     */
    abstract String getUserAuthorityName();

}
