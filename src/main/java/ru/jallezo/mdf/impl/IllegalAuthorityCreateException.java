/*
 * Reports that creation of a model object was refused. It keeps the MDF base object that refused
 * creation and the caller's message, and getMessage returns that message instead of the superclass
 * one.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Исключение, возникающее при запрете создания объекта. Базируется на
 * {@link com.elredor.generalStore.model.GIllegalModelAccessException} и хранит ссылку на объект,
 * запретивший создание.
 * @see com.elredor.generalStore.model.GIllegalModelAccessException
 */
public class IllegalAuthorityCreateException  extends GIllegalModelAccessException {
  /**
   * Объект, запрещающий создание.
   */
  private MDFBaseObject _baseObject = null;

  /**
   * Message given to the constructor; getMessage returns it unchanged.
   */
  private String _detailMessage = null;

  /**
   * targetObject must be an MDFBaseObject, or the cast throws ClassCastException; the same holds
   * for the two-argument constructor.
   */
  public IllegalAuthorityCreateException(String message, MDFObject targetObject, Throwable cause) {
    super(message, targetObject, cause);
    _baseObject = (MDFBaseObject) targetObject;
    this._detailMessage = message;
  }

   public IllegalAuthorityCreateException(String message, MDFObject targetObject) {
    super(message, targetObject);
    _baseObject = (MDFBaseObject) targetObject;
    this._detailMessage = message;
  }

  /**
   * The superclass receives the meta object of disabledCreationObject, while the object itself is
   * kept as the denying object.
   */
  public IllegalAuthorityCreateException(String message, MDFBaseObject disabledCreationObject) {
    super(message, (MDFObject)disabledCreationObject.refMetaObject());
    _baseObject = disabledCreationObject;
    this._detailMessage = message;
  }

  public MDFBaseObject getDenyingBaseObject()
  {
    return _baseObject;
  }

  @Override
  public String getMessage()
  {
    return _detailMessage;
  }
}
