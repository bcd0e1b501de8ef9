package ru.jallezo.mdf.ext;

/**
 * Interface to check information of serialized models. Used for deserialization of models.
 */
public interface ISerializedModelInfoChecker<T_Exception extends Exception>
{
    /**
     *
     * @param uuid UUID whose of serialized model, which should be checked.
     * @return True, if deserialization should be performed, false otherwise.
     */
    public boolean checkModelUUID(String uuid);

    /**
     *
     * @param dynamicLoad True, if a model is supposed to be loaded dynamically, false otherwise.
     * @return True, if deserialization should be performed, false otherwise.
     * @throws T_Exception
     */
    public boolean checkDynamicLoad(boolean dynamicLoad) throws T_Exception;

    /**
     *
     * @param gdmDeltaUuid UUID of a GDM Delta which is used to generate a delta model.
     * @return True, if deserialization should be performed, false otherwise.
     */
    public boolean checkDeltaId(String gdmDeltaUuid);

}
