/*
 * Runs as a one-time database upgrade that moves Azure AD credentials out of files and into the
 * fourth watch list of a fixed agent. It checks several guards and returns early if any of them
 * fails. It then swaps the watch list's template for a five-field one. Next it rewrites each data
 * record from file-path form into inline credentials, encrypts the data set with the agent's key,
 * saves it, and finally deletes the old template. It reports each credential file's outcome to the
 * application control log.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.security.crypto.keygen.KeyGenerators;

/**
 * Uses TemplateUpdateAction for saveTemplate, deleteTemplate and the log field.
 */
public class AccountMonitorAzureUpgradeAction extends TemplateUpdateAction implements IDataBaseUpdateAction
{
   @Override
   public void update( Session aSession, ApplicationContext aAppContext ) throws SQLException
   {
      IUpdaterDao dao = aAppContext.getBean( IUpdaterDao.class );
      IDataSetService dsService = aAppContext.getBean( IDataSetService.class );
      IDataSetDao dataSetDao = aAppContext.getBean( IDataSetDao.class );
      ITemplateDao tmplDao = aAppContext.getBean( ITemplateDao.class );
      IApplicationLogService logService = aAppContext.getBean( IApplicationLogService.class );
      
      // A missing agent is not an error; the upgrade simply does nothing.
      ConfigurableAgentDto agent = dao.getAgent( 100620 );
      if( agent == null )
      {
         log.debug( "User Identity agent not found" );
         return;
      }

      // The code reads index 3, so at least four watch lists are required.
      if( agent.getWatchLists() == null || agent.getWatchLists().size() < 4 )
      {
         log.warn( "User Identity agent: no watch lists" );
         return;
      }
      WatchListDto wl = agent.getWatchLists().get( 3 );

      // A data set id of 0 or a total of 0 both count as empty, so no migration is needed.
      if( wl.getDataSet() == null || wl.getDataSet().getId() == 0 || wl.getDataSet().getTotal() == 0 )
      {
         log.debug( "Azure AD watch list is empty" );
         return;
      }
      
      DataSetDto ds = dsService.getDataSet( wl.getDataSet().getId() );
      if( ds == null )
      {
         log.warn( "Azure AD data set not found" );
         return;
      }
      if( ds.getDataRecords() == null || ds.getDataRecords().isEmpty() )
      {
         log.warn( "Azure AD empty data set" );
         return;
      }

      WatchListTemplate wlTmpl = wl.getTemplate();
      // The new template has five fields, so a five-field template means this upgrade already ran;
      // this check keeps reruns from converting records twice.
      if( wlTmpl.getFields().size() == 5 )
      {
         log.warn( "Azure AD watch list template has been already updated" );
         return;
      }
      // The old template is kept so it can be deleted last, after the watch list template no
      // longer points to it.
      TemplateDto tmplOld = wlTmpl.getOriginTemplate();
      TemplateDto tmpl = saveTemplate( tmplDao, getTemplate() );
      wlTmpl.setOriginTemplate( tmpl );
      wlTmpl.setFieldOptions( getFieldOptions() );
      aSession.update( wlTmpl );
      // Flushes the template change before the records are rewritten and saved through the DAOs.
      aSession.flush();
      log.debug( "Update Azure AD WL template" );

      updateDataRecords( ds, logService );
      saveDataSet( dataSetDao, dao, agent, ds );
      deleteTemplate( tmplDao, tmplOld.getId() );
   }

   /**
    * Converts each record from [name, credentials path, timeout] to [name, tenant, client, key,
    * timeout], matching the field order of getTemplate. If the path is empty, relative, not a
    * regular file, unreadable or fails to load, the three credential values stay null. In the
    * failure cases the user is told to re-enter them by hand.
    */
   private void updateDataRecords( DataSetDto aDs, IApplicationLogService aLogService )
   {
      for( DataRecordDto dr : aDs.getDataRecords() )
      {
         String[] values = dr.getStringValues();
         String name = values[ 0 ];
         String credPath = values[ 1 ];
         String timeout = values[ 2 ];

         String tenantID = null;
         String appID = null;
         String secretKey = null;
         
         if( StringUtils.isNotEmpty( credPath ) )
         {
            Path p = Path.of( values[ 1 ] );
            if( !p.isAbsolute() || !Files.isRegularFile( p ) || !Files.isReadable( p ) )
            {
               log.warn( "Azure AD credentials file not found: " + credPath );
               onManualActionRequired( credPath, aLogService );
            }
            else
            {
               Properties authProps = new Properties();
               try( InputStream input = Files.newInputStream( p ) )
               {
                  authProps.load( input );
                  // Properties files are read with the keys tenant, client and key; a missing key
                  // leaves that value null.
                  tenantID = authProps.getProperty( "tenant" );
                  appID = authProps.getProperty( "client" );
                  secretKey = authProps.getProperty( "key" );
                  onImportSuccess( credPath, aLogService );
               }
               catch( Exception e )
               {
                  log.warn( "Azure AD credentials file read failed: " + credPath, e );
                  onManualActionRequired( credPath, aLogService );
               }
            }
         }
         // The record is rewritten even when the credentials are null, so every record ends up
         // with five values.
         dr.setStringValues( new String[] { name, tenantID, appID, secretKey, timeout } );
      }
   }
   
   /**
    * Reuses the agent's stored key, or creates and saves a new one. That key encrypts the watch
    * list's data set before the data set is persisted.
    */
   private void saveDataSet( IDataSetDao aDsDao, IUpdaterDao aUpdDao, ConfigurableAgentDto aAgent, DataSetDto aDs )
   {
      String key = aUpdDao.getAgentKey( aAgent.getId() );
      if( key == null )
      {
         // A newly generated key is saved right away, so later reads of this agent's data use the
         // same key.
         key = KeyGenerators.string().generateKey();
         aUpdDao.saveAgentKey( aAgent.getId(), key );
      }
      
      PasswordEncryptor encryptor = new PasswordEncryptor( key );
      // Attaches the updated data set to the same fourth watch list that update checked, so the
      // encryptor works on the new five-value records.
      WatchListDto wl = aAgent.getWatchLists().get( 3 );
      wl.setDataSet( aDs );
      encryptor.encryptDataSet( wl );
      
      log.info( "Azure AD watch list: update " + aDs.getDataRecords().size() + " data records" );
      aDsDao.saveOrUpdateDataSet( aDs );
   }
   
   private static void onManualActionRequired( String cred, IApplicationLogService aLogService )
   {
      aLogService.saveCtrlLog( LogLevel.WARNING, 
            "User Identity agent: Reading Azure AD credentials from file  \"" + cred + 
            "\" failed. Please reconfigure User Identity on \"Azure AD Input\" tab" );      
   }

   /**
    * Logged at WARNING level even on success, so the user sees that the file can now be removed.
    */
   private static void onImportSuccess( String cred, IApplicationLogService aLogService )
   {
      aLogService.saveCtrlLog( LogLevel.WARNING, 
            "User Identity agent: Azure AD credentials were moved from the file \"" + cred + 
            "\" to \"Azure AD Input\" tab and the credentials file is no longer needed and can be removed" );      
   }

   /**
    * The five fields line up with the record values written by updateDataRecords and with the
    * labels in getFieldOptions: three strings, then a password, then a timeout.
    */
   private static TemplateDto getTemplate()
   {
      TemplateDto tmpl = new IpfixTemplateDto();
      tmpl.setName( "Azure AD IDP" );
      tmpl.setFields( List.of( buildStringField(),
                               buildStringField(),
                               buildStringField(),
                               buildPasswordField(),
                               buildTimeoutField() ) );
      return tmpl;
   }

   private static List<WLFieldOption> getFieldOptions()
   {
      return List.of(
            new WLFieldOption( "IDP name" ),
            new WLFieldOption( "Tenant ID" ),
            new WLFieldOption( "Application (client) ID" ),
            new WLFieldOption( "Secret key" ),
            new WLFieldOption( "Session timeout" ) );
   }

   private static TemplateField buildStringField()
   {
      TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto( 94, 0 );
      fldDef.setType( new TmplStringFieldTypeDto( "string", null ) );
      return new TemplateField( fldDef, 64 );
   }

   private static TemplateField buildPasswordField()
   {
      TmplFieldDefinitionDto fldDef =
              new TmplFieldDefinitionDto( 999, 39001 );
      fldDef.setType( new TmplPasswordFieldTypeDto( "password" ) );
      return new TemplateField( fldDef, 64 );
   }

   /**
    * The duration type receives 60 and TimeUnit.DAYS.toSeconds(30), which is 2,592,000. The field
    * has size 4, while the string and password fields have size 64.
    */
   private static TemplateField buildTimeoutField()
   {
      TmplFieldDefinitionDto fldDef =
              new TmplFieldDefinitionDto( 998, 39001 );
      fldDef.setType( new TmplDurationFieldTypeDto( "timeout", 60L,
                                                    TimeUnit.DAYS.toSeconds( 30 ) ) );
      return new TemplateField( fldDef, 4 );
   }
}
