package ru.jallezo.mdf.generator.impl.object;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;

/**
 * Common base of the association writers of an implementation class: they write into the buffer
 * of the class being generated and use the member writers of GenMMImplObject.
 */
public class GenImplAsc extends GenMMImplObject
{
	/**
	 * Holds no state of its own; the class being generated goes to GenMMImplObject.
	 */
	public GenImplAsc(CommonState state, MofClass thisCls)
	{
		super(state, thisCls);
	}
}
