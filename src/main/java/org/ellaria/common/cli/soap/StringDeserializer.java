/*
 * Turns an element whose child named bytes holds base64 data into a String. The child is parsed by
 * an Axis base64 deserializer, and its decoded byte array goes to a target that builds a UTF-8
 * String and sets it as this deserializer's value.
 */
package org.ellaria.common.cli.soap;

import java.io.UnsupportedEncodingException;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.Target;
import org.apache.axis.encoding.ser.Base64Deserializer;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Deserializes a base64 encoded "bytes" child element into a String, decoding
 * the bytes as UTF-8.
 */
public class StringDeserializer extends DeserializerImpl {
    private static final long serialVersionUID = 1L;

    public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
            DeserializationContext context) throws SAXException {
        Deserializer dser = null;

        // Any namespace has to be compatible with "bytes".
        if (localName.equals("bytes")) {
            dser = new Base64Deserializer(byte[].class, Constants.XSD_BASE64);
            // The callback runs once the child has been decoded, and it stores the String through
            // the enclosing deserializer's setValue, not the child's.
            dser.registerValueTarget(new Target() {
                public void set(Object value) throws SAXException {
                    byte[] tmp = (byte[]) value;
                    try {
                        setValue(new String(tmp, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            });

            addChildDeserializer(dser);
        }

        // For any other child name, dser is still null, so null is returned.
        return (SOAPHandler) dser;
    }

}
