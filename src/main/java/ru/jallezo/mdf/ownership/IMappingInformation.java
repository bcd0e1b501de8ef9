package ru.jallezo.mdf.ownership;

public interface IMappingInformation {
    /**
     * In which way is the attribute within the MDF Model named
     */
    public String getRoleName();

    /**
     * Class that the attribute is belonging to
     */
    public String getClassName();
}
