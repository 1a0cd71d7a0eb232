package com.lanvovel.nf2sl.data.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Message received from the flow engine.
 */
@XmlRootElement(name = "message")
public class PceMessageDto extends ApplicationLogDto {
}
