/*
 * Holds, for one reference met during an extraction, the referencing object, the relation name,
 * the artifact referred to and the proxy meant to replace it; the values are set only in the
 * constructor.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFObjectProxy;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Dient zum temporären zwischenhalten von Referencen bei Extrahierungen.
 * 
 */
public class ReferenceToReplaceWithProxy {
	private MDFObject _source;
	private String relationName;
	private MDFObject artifactToReplace;
	private MDFObjectProxy proxy;
	
	public ReferenceToReplaceWithProxy(MDFObject source, String relationName,
			MDFObject artifactToReplace, MDFObjectProxy proxy) {
		super();
		_source = source;
		this.relationName = relationName;
		this.artifactToReplace = artifactToReplace;
		this.proxy = proxy;
	}
	
	public MDFObject getSource() {
		return _source;
	}
	
	public String getRelationName() {
		return relationName;
	}
	
	public MDFObject getArtifactToReplace() {
		return artifactToReplace;
	}
	
	public MDFObjectProxy getProxy() {
		return proxy;
	}
}
