package com.lanvovel.nf2sl.data.dto;

/**
 * IPFIX template: its fields may carry enterprise numbers.
 */
public class IpfixTemplateDto extends TemplateDto {
}
