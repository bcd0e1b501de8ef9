package ru.jallezo.mdf.impl;

import javax.jmi.reflect.RefAssociationLink;
import javax.jmi.reflect.RefObject;

/**
 * Связь ассоциации между двумя концами.
 * 
 * <b>ВНИМАНИЕ!</b> {@link #hashCode()} требует, чтобы <code>firstEnd</code> и
 * <code>secondEnd</code> были заданы.
 *
 */
public class MDFAssociationLinkImpl implements RefAssociationLink
{
	private RefObject firstEnd;
	private RefObject secondEnd;
   
    /**
     * Создаёт и инициализирует.
	 *
	 * @param firstEnd - первый конец связи.
	 * @param secondEnd - воторой конец связи. 
     */
    public MDFAssociationLinkImpl(RefObject firstEnd, RefObject secondEnd)
    {
        super();
        init(firstEnd, secondEnd);
    }
    
    /**
     * Задаёт концы связи.
     * 
     * @param firstEnd - первый конец связи.
	 * @param secondEnd - воторой конец связи.
     */
    public final void init(RefObject firstEnd, RefObject secondEnd) 
    {
        this.firstEnd = firstEnd;
        this.secondEnd = secondEnd;
    }
    
	@Override
	public RefObject refFirstEnd() 
    {
		return firstEnd;
	}

	@Override
	public RefObject refSecondEnd() 
    {
		return secondEnd;
	}
	
	@Override
	public boolean equals(Object obj) 
    {
		// Ends are compared by identity, not by equals.
		if(obj instanceof MDFAssociationLinkImpl){
			MDFAssociationLinkImpl rAssocLnk = (MDFAssociationLinkImpl)obj;
			if(firstEnd==rAssocLnk.firstEnd && secondEnd==rAssocLnk.secondEnd)
				return true;
			return false;
		}
		// An object of another type is never equal, since Object.equals compares identity.
		return super.equals(obj);
	}

	@Override
	public int hashCode() 
    {
		// Sum of the ends' hash codes, so a link and its reverse hash alike. A null end throws
		// NullPointerException.
		return firstEnd.hashCode()+secondEnd.hashCode();
	}
}
