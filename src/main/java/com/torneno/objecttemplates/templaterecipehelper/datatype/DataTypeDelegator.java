/*
 * Wraps one object facade: the namespace and qualified name are computed once in the constructor,
 * and the other getters read straight from the facade on each call.
 */
package com.torneno.objecttemplates.templaterecipehelper.datatype;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;

import javax.xml.namespace.QName;

/**
 * Wraps AppianObjectFacade to provide convenience methods for generating TemplateTargetObject.
 */
public class DataTypeDelegator {

    private final AppianObjectListFacade.AppianObjectFacade appianObjectFacade;
    private final QName qname;
    private final String namespace;

    /**
     * @param appianObjectFacade Facade used to retrieve additional datatype info.
     */
    DataTypeDelegator(AppianObjectListFacade.AppianObjectFacade appianObjectFacade) {
        this.appianObjectFacade = appianObjectFacade;
        // Namespace is resolved before the QName because the QName is built from it; with no
        // namespace entry, getNamespace returns null while the QName's namespace URI becomes the
        // empty string.
        this.namespace = resolveNamespace(appianObjectFacade.getDictionary());
        this.qname = new QName(namespace, appianObjectFacade.getName());
    }

    private static String resolveNamespace(Dictionary dictionary) {
        // An absent namespace entry gives null rather than an empty string.
        Variant nsVariant = dictionary.get(ObjectPropertyName.NS.getParameterName());
        return nsVariant == null ? null : nsVariant.toString();
    }

    public QName getQName() {
        return qname;
    }

    public String getUuid() {
        return appianObjectFacade.getUuid();
    }

    public String getName() {
        return appianObjectFacade.getName();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getDescription() {
        return appianObjectFacade.getDescription();
    }

}
