package org.ellaria.common.cli.soap;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.namespace.QName;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.junit.Test;

/**
 * A SOAP response whose value is a base64 "bytes" element, read through Axis with the factory
 * registered for its type.
 */
public class StringDeserializerTest {

    @Test
    public void bytesChildBecomesUtf8String() throws Exception {
        String text = "Grüße, Ørsted – 東京";
        QName type = new QName("urn:test", "EncodedString");
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:t=\"urn:test\">"
                + "<soapenv:Body><t:getTextResponse><return xsi:type=\"t:EncodedString\"><bytes>"
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))
                + "</bytes></return></t:getTextResponse></soapenv:Body></soapenv:Envelope>";

        MessageContext context = new MessageContext(new AxisClient());
        TypeMapping mapping = (TypeMapping) context.getTypeMappingRegistry().getDefaultTypeMapping();
        mapping.register(String.class, type, null, new StringDeserializerFactory(String.class, type));
        Message message = new Message(xml);
        message.setMessageContext(context);

        RPCElement body = (RPCElement) message.getSOAPEnvelope().getFirstBody();
        assertEquals(text, ((RPCParam) body.getParams().get(0)).getObjectValue());
    }
}
