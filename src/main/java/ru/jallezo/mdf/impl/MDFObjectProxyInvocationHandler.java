package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * {@link InvocationHandler} for the {@link MDFObjectProxy}.
 */
public class MDFObjectProxyInvocationHandler implements InvocationHandler 
{
    /**
     * The proxy to handle the calls for.
     */
    private AbstractMDFObjectProxy proxy;
    
    /**
     * Constructs a <code>MDFObjectProxyInvocationHandler</code> for a {@link MDFObjectProxy}
     *
     * @param aProxy the proxy to handle the methods for.
     */
    public MDFObjectProxyInvocationHandler(AbstractMDFObjectProxy aProxy)
    {
        super();
        this.proxy = aProxy;
    }
    
    /* (non-Javadoc)
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public Object invoke(Object object, Method method, Object[] arguments) throws Throwable 
    {
        // Delegate the call to the proxy class
        String methodName = method.getName();
        // Dispatch goes by method name only, so overloads with the same name share one branch and
        // the arguments are never read.
        if ( methodName.equals("getUUID") ) {
            return this.proxy.getUuid();
        } else if ( methodName.equals("getXMIID") ) {
            return this.proxy.getXmiid();
        } else if ( methodName.equals("mdfGetMDFObjectProxyKind") ) {
            return this.proxy.getProxyKind();
        } else if ( methodName.equals("toString") ) {
            return this.proxy.toString();
        } else if ( methodName.equals("hashCode") ) {
            // Hash code and string form come from the proxy object held here, not from the
            // generated proxy instance.
            return this.proxy.hashCode();
        } else if ( methodName.equals("equals") ) {
            // A generated proxy instance is compared by the proxy object it stands for.
            Object other = arguments[0];
            if (other != null && Proxy.isProxyClass(other.getClass())
                    && Proxy.getInvocationHandler(other) instanceof MDFObjectProxyInvocationHandler) {
                other = ((MDFObjectProxyInvocationHandler) Proxy.getInvocationHandler(other)).proxy;
            }
            return this.proxy.equals(other);
        } else if (methodName.equals("mdfGetQualifiedType")) {
        	// Only the two known proxy kinds get a type name. Any other kind falls through to the
        	// exception below.
        	if (this.proxy.getProxyKind().equals(MDFObjectProxyKind.NO_READ_ACCESS)) {
        		return "MDFNoReadAccessProxy";
        	} else if (this.proxy.getProxyKind().equals(MDFObjectProxyKind.PROXY)) {
        		return "MDFObjectProxy";
        	}
        } else if (methodName.equals("mdfGetOutermostPackage")) {
        	// A proxy belongs to no outermost package.
        	return null;
        }
        // Every other method, including all model access, is rejected.
        throw new UnsupportedOperationException(
        		method.getName() + " is not supported for MDFObject event proxies");
    }

}
