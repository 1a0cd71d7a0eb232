package com.lanvovel.nf2sl.data.dto;

/**
 * NetFlow v9 template.
 */
public class NFTemplateDto extends TemplateDto {
}
