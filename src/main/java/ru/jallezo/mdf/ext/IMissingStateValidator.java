package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.Pair;

import java.util.Collection;

/**
 * A class that attempts to add missing artifacts sensibly
 */
public interface IMissingStateValidator
{
    /**
     * Validates a missing artifact from a closed team if a team is being integrated
     *
     * @param artifact
     *            Artifact, that is missing in development line
     * @param missingArtifact
     *            Status of the missing artifact
     * @return A pair containing a sensible realization of the missing artifact in the development line
     */
    public abstract Collection<Pair<MDFObject, ModifiableState>> validate(MDFObjectWrapper artifact,
            ModifiableState missingArtifact);

}
