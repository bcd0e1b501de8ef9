/*
 * Immutable pair describing a shadow: the original object it stands in for, and whether it
 * represents a newly created artifact rather than a copy.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.ext.IShadowableObject;

public class ShadowInfo
{
   private final IShadowableObject original;
   private final boolean newArtifact;

   public ShadowInfo(IShadowableObject anOriginal, boolean isNewArtifact)
   {
      super();
      original = anOriginal;
      newArtifact = isNewArtifact;
   }

   public IShadowableObject getOriginal()
   {
      return original;
   }

   public boolean isNewArtifactShadow()
   {
      return newArtifact;
   }
}
