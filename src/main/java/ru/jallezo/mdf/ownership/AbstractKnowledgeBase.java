/*
 * Answers sync-relevance questions from a map of interface class to attribute names, which the
 * subclass supplies through getData, and looks up mapping information by interface name. Both
 * relevance checks are synchronized on this instance.
 */
package ru.jallezo.mdf.ownership;

import vellavex.utilities.collections.MultiValueMap;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractKnowledgeBase implements IKnowledgeBase {
    @SuppressWarnings("unchecked")
    public synchronized boolean isSyncRelevant(MDFObject mdfObject, String attributeName) {
        Class interfaceClass = MDFObjectUtil.getInterfaceClass(mdfObject);
        List<String> attributeNames = getMap().get(interfaceClass);
        if (attributeNames == null || attributeNames.size() == 0) return false;
        if (attributeNames.contains(attributeName)) {
            return true;
        } else {
            return false;
        }
    }

    protected abstract IKnowledgeBaseData getData();

    @SuppressWarnings("unchecked")
    public synchronized boolean isSyncRelevantClass(MDFObject mdfObject) {
        Class c = MDFObjectUtil.getInterfaceClass(mdfObject);
        if (getMap().containsKey(c)) {
            return true;
        }
        return false;
    }

    private MultiValueMap<Class<? extends MDFObject>, String> getMap() {
        return getData().getMap();
    }

    public IMappingInformation getMappingInformation(String interfaceName) {
        Map<String, IMappingInformation> classMappingInformation = getData().getClassMappingInformation();
        // With no mapping table, every lookup returns null instead of throwing.
        if (classMappingInformation == null) return null;
        return classMappingInformation.get( interfaceName);
    }

}
