package ru.jallezo.mdf.ext;

import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.utilities.status.IResultStatus;

import almeRel.ModelMetadataIndex;

import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Structured sync checks over artifact sets or whole packages; the three strings are switch keys
 * that turn checks off.
 */
public interface IMDFStructuredSyncChecker
{
  /**
   * Suppresses only the exception from a failed check.
   */
  String DISABLE_ALL_STRUCTURE_CHECK_EXCEPTION = "disableAllStructureSyncCheckException";
  /**
   * Skips structure sync checking entirely.
   */
  String DISABLE_ALL_STRUCTURE_CHECK = "disableAllStructureSyncCheck";
  /**
   * Skips the model state part of the check.
   */
  String DISABLE_CHECK_MODEL_STATE = "disableModelStateCheckStructureSync";
  
  /**
   * Fresh set to fill through registerArtifact before passing it to checkArtifactSet.
   */
  public abstract IMDFStructuredSyncCheckerArtifactSet createArtifactSet();

  /**
   * linked selects whether linked artifacts are also checked.
   */
  public abstract IResultStatus<ModelMetadataIndex> checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet artifactSet,
      boolean linked);

  /**
   * Variant limited to the delta model's error-relevant artifacts, optionally checking locks held
   * by the current user.
   */
  public abstract IResultStatus<ModelMetadataIndex> checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet artifactSet, 
      ErrorRelevantArtifacts deltaModelErrorRelevantArtifacts, 
      boolean checkLockedForCurrentUser);


  /**
   * checkEarly asks for the check at an earlier stage of the operation.
   */
  public abstract IResultStatus<ModelMetadataIndex> checkOutermostPackage(
      MDFOutermostPackage mdfOutermostPackage, boolean checkEarly);

  /**
   * True forbids cloning the external relation to uuid.
   */
  public abstract boolean denyCloneExternalRelation(MDFObject mdfObject,
      MDFRelationInfo relationInfo, String uuid);

  /**
   * Checks the given outermostPackage and handles an Exception catched by intermediate results. Means,
   * the exception is rethrown and the resultStatus (no more attached to the exception, but returned instead)
   * is included within an exception, which handles the checked objects changes.
   *
   * @param mdfOutermostPackage MDFOutermostPackage to be checked.
   * @return all checked <code>refObjects</code> within the structured sync check.
   */
  public abstract IResultStatus<ModelMetadataIndex> checkOutermostPackageWitResult(
      MDFOutermostPackage mdfOutermostPackage);
  
  /**
   * Structured sync check is dependent of used ModelMetadata-Adapter. The returned string will make the used Model
   * clear.
   *
   * @return a string containing the name of the internally used metamodel.
   */
  public abstract String getStructuredSyncIdentifier();

  /**
   * Reads the switch keys for this package.
   */
  public abstract boolean isStructureSyncCheckExceptionDisabled(MDFOutermostPackage mdfOutermostPkg);

  public abstract boolean isStructureSyncCheckDisabled(MDFOutermostPackage mdfOutermostPkg);
  
}
