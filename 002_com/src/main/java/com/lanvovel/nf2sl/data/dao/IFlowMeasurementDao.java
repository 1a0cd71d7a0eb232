/*
 * Declares the persistence operations for flow measurements, license peers and usage, and
 * license-manager settings. Counts are stored per time unit and per date block, license violations
 * are checked against limits on plain events and on SNMP events, and the license manager's URL,
 * token, token hash and role and peer flags are read and saved individually.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.DateFlowMeasurement;
import com.lanvovel.nf2sl.data.dto.FlowMeasurement;
import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

public interface IFlowMeasurementDao
{
   Date getMinTimeFlowMeasurement( Date aBateTime );
   DateFlowMeasurement calcDateBlocks( Date aFromDate );
   void saveTimeFlowUnit( Date aDate, long aCount, long aFreeCount );
   void clearTimeFlowMeasurement( Date aDate );

   List< FlowMeasurement > getDateFlowMeasurement( Date aFrom, Date aTo );
   /**
    * Checks stored date blocks from aFrom against two limits, one on plain events and one on SNMP
    * events, and reports the outcome as a LicenseViolations object.
    */
   LicenseViolations getBlocksViolations( Date aFrom, long aMaxEvents, long aMaxSnmpEvents );
   void saveDateMeasurement( DateFlowMeasurement aMeasurement );
   void clearDateFlowMeasurement( Date aDate );

   List< LicensePeerDto > getAllLicensePeers();
   void saveLicensePeer( LicensePeerDto aLicensePeer );

   void saveLicenseUsage( List< LicenseUsageDto > aLicenseUsages );
   void deleteLicenseUsage( String aPeerId );
   List< LicenseUsageDto > getLicenseUsage( LocalDate aDate );
   List< LicenseUsageSum > getLicenseUsageSum( LocalDate aDate );
   /**
    * Performs the same two-limit check as getBlocksViolations, but on the license usage recorded
    * for a calendar day instead of on date blocks.
    */
   LicenseViolations getLicenseUsageViolations( LocalDate aDate, long aMaxEvents, long aMaxSnmpEvents );
   String getLicenseManagerUrl();
   void saveLicenseManagerUrl( String aUrl );
   String getLicenseManagerToken();
   void saveLicenseManagerToken( String aToken );
   String getLicenseManagerTokenHash();
   void saveLicenseManagerTokenHash( String aTokenHash );
   boolean isLicenseManagerRole();
   void setLicenseManagerRole( boolean aFlag );

   boolean isLicenseMangerPeer();
   void setLicenseeMangerPeer( boolean aFlag );
}
