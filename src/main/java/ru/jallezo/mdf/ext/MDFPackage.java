/*
 * A JMI RefPackage that is also an MDFBaseObject and reports a MOF name.
 */
package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefPackage;

public interface MDFPackage extends RefPackage, MDFBaseObject {

	String mdfGetMofName();
}
