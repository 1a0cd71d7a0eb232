/*
 * Declares the persistence operations for updaters and the configurable agents assigned to them.
 * Updaters can be addressed by numeric id, by UID string or by address, and getUpdaterID and
 * getUpdaterUID convert between the first two. Agents are looked up by int id, by updater or by
 * service id, and each agent can be given a watch-list data set and a stored key.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.UpdaterDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.List;

public interface IUpdaterDao
{
   List< UpdaterDto > getAllUpdaters();
   List<String> getAllUpdatersUIDs();
   UpdaterDto getUpdater( long aUpdaterId );
   UpdaterDto getUpdaterByUID( String aUpdaterUID );
   UpdaterDto getUpdaterAddress( String aUpdaterAddress );

   /**
    * Returns strings, not DTOs, for the updaters linked to the given agent id.
    */
   List<String> findUpdatersByAgentId( int aAgentID );

   UpdaterDto findUpdater( String aUpdaterUID, String aAddress );

   Long getUpdaterID( String aUpdaterUID );
   String getUpdaterUID( long aUpdaterId );

   List< ConfigurableAgentDto > getAllAgents();
   List< ConfigurableAgentDto > getAllAgents( long aUpdaterId );
   ConfigurableAgentDto getAgent( int aAgentId );
   String getAgentCronExpr( int aAgentId );
   List< ConfigurableAgentDto > findAgents( int aAgentID, int aServiceId );
   List< ConfigurableAgentDto > findAgentsByServiceId( String aUpdaterUID, int aServiceId );

   void saveUpdater( UpdaterDto aUpdater );
   void saveAgent( ConfigurableAgentDto aAgent );
   void updateCustomParameters( ConfigurableAgentDto aAgent );
   void updateAgentFields( ConfigurableAgentDto aAgent );
   void updateAgentStatus( int aAgentId, AgentStatus aState );
   /**
    * The updater id is a boxed Long here, unlike the primitive long in most other methods.
    */
   void assignAgentToUpdater( Long aUpdaterId, int aAgentId );

   void assignDataSet( WatchListDto aWatchList, int aAgentId );

   void deleteUpdater( long aUpdaterId );
   /**
    * Unlike deleteUpdater, which takes a numeric id and returns nothing, this variant takes a UID
    * and returns an UpdaterDto.
    */
   UpdaterDto deleteUpdaterByUID( String aUpdaterUID );
   void deleteAgentsWithoutUpdater();

   void deleteAgent( int aAgentId );

   /**
    * True if the updater is shared by NFO Central.
    */
   boolean isShared( Long aUpdaterId );

   /**
    * The string stored under an agent id; AccountMonitorAzureUpgradeAction reads it, or generates
    * and saves a new one, as the key for PasswordEncryptor.
    */
   String getAgentKey( int aAgentId );
   void saveAgentKey( int aAgentId, String key );
}
