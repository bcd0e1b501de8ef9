package ru.jallezo.mdf.ownership;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * To get information about the ownership of an MDFObject.
 */
public interface IOwnershipInfoProvider {

    /**
     * 
     * @param sourceObject
     * @return the ownership of an MDFObject. If no information is available for
     *         this type return null.
     */
    MDFOwnershipEnum getOwnershipForMdfObject(MDFObject sourceObject);

    /**
     * 
     * @return the mapping from artifactName where the artifactName is converted
     *         so that the first letter of the class is in captial letter
     */
    Map<String, MDFOwnershipEnum> getArtifactOwnership();

    /**
     * @return true if we have the ownership information available in this provider
     */
    boolean isOwnershipInformationAvailable(MDFObject sourceObject);
}
