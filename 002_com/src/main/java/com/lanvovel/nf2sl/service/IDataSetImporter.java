package com.lanvovel.nf2sl.service;

/**
 * Common interface for data set importers.
 */
public interface IDataSetImporter {
}
