/*
 * A refused-action event whose source is an AbstractMDFObjectProxy. It extends the base event
 * directly, and getSource narrows the return type so callers need no cast.
 */
package ru.jallezo.mdf.ext.event;

import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Wenn ein MDFObjectProxy geloescht wurde und darauf zugegriffen wird.
 */
public class MDFRefusedObjectProxyAccessAction
			extends MDFRefusedActionEvent
{
	private static final long serialVersionUID = 2106914914836531231L;

	public MDFRefusedObjectProxyAccessAction(AbstractMDFObjectProxy source)
	{
		super(source);
	}

	public AbstractMDFObjectProxy getSource()
	{
		return (AbstractMDFObjectProxy)super.getSource();
	}

}
