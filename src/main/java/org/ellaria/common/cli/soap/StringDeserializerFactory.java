/*
 * Hands StringDeserializer instances to Axis through the base factory, but only when the
 * configured Java type is String; for any other type, getDeserializerAs returns null.
 */
package org.ellaria.common.cli.soap;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

public class StringDeserializerFactory extends BaseDeserializerFactory {
    private static final long serialVersionUID = 1L;

    /**
     * The raw cast lets any Class reach the base constructor.
     */
    public StringDeserializerFactory(Class<?> javaType, QName xmlType) {
        super(StringDeserializer.class, xmlType, (Class) javaType);
    }

    @SuppressWarnings("deprecation")
    public Deserializer getDeserializerAs(String mechanismType) throws JAXRPCException {
        if (javaType != String.class) {
            return null;
        }

        return new StringDeserializer();
    }

}
