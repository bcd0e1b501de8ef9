package vellavex.mdf.util;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public class CheckinUtil {
    
    
    
    /**
    * @param artefacts the objects intended for check-in
    * @return the given objects together with the further objects needed for their check-in
    */
   public static <T extends MDFObject> Collection<MDFObject> collectNeededObjectsForCheckin(Collection<T> artefacts)  {
       // Passes false for ignoreLocking, so the search follows only checked-out objects.
       return new CheckinArtifactCalculator().calculateObjectsToBeCheckedIn(artefacts, false);
   }
    

   
   /**
    * @param artefacts the objects intended for check-in
    * @param checkedInDemanded
    * @return the given objects together with the further objects needed for their check-in
    */
   public static <T extends MDFObject> Collection<MDFObject> collectNeededObjectsForCheckin(Collection<T> artefacts, boolean checkedInDemanded)  {
       // The flag is passed as ignoreLocking, so true means objects are followed regardless of
       // checkout state.
       return new CheckinArtifactCalculator().calculateObjectsToBeCheckedIn(artefacts, checkedInDemanded);
   }

   
   /**
    * Uses the {@link JustHierarchyCheckinArtifactCalculator} to collect the objects needed for check-in.
    */
   public static <T extends MDFObject> Collection<MDFObject> collectNeedObjectsForCheckinJustHierarchy(Collection<T> artefacts)  {
       // Like the single-argument variant, follows only checked-out objects.
       return new JustHierarchyCheckinArtifactCalculator().calculateObjectsToBeCheckedIn(artefacts, false);
   }

}
