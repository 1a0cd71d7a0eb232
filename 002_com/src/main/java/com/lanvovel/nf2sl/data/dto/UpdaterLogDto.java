package com.lanvovel.nf2sl.data.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Message posted by an updater.
 */
@XmlRootElement(name = "message")
public class UpdaterLogDto extends ApplicationLogDto {
}
