/*
 * Marker subtype of WatchListDto that adds no fields or behaviour.
 */
package com.lanvovel.nf2sl.data.dto;

public class ConverterWatchListDto extends WatchListDto {

}
