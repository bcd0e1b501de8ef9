package ru.jallezo.mdf.ownership;

/**
 * get an information base containing all mappings roles: attribute names in MDF and in the XMI files produced by Preevision.
 */
public interface IKnowledgeBaseProvider {

}
