/*
 * Writes broadcast messages as XML through the inherited write helper and Jersey's message body
 * workers. Null writes nothing. An NfiRestMessage gets a generic type built from its content's
 * class, so the content is written by its actual type. Any other object uses its own class as both
 * type and generic type.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.NfiRestMessageType;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.message.MessageBodyWorkers;

public class XmlSerializer extends AbstractSerializer
{
    public XmlSerializer(MessageBodyWorkers messageBodyWorkers) {
        super(messageBodyWorkers);
    }

    @Override
    public void write(OutputStream os, Object o) throws IOException
    {
        if (o == null)
            return;

        if (o instanceof NfiRestMessage)
        {
            NfiRestMessage msg = (NfiRestMessage) o;
            write(os, msg, NfiRestMessage.class,
                    new NfiRestMessageType(msg.getContent().getClass()),
                    MediaType.APPLICATION_XML_TYPE);
        }
        else
        {
            Class objClass = o.getClass();
            write(os, o, objClass, objClass, MediaType.APPLICATION_XML_TYPE);
        }
    }
}
