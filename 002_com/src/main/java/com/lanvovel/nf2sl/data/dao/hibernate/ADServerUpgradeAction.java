/*
 * Runs as a database upgrade step that rewrites every row of NF2SL.AD_CONFIGURATION with fixed
 * login templates. For each row, it derives an LDAP search base from the row's DOMAIN column and
 * issues one native UPDATE keyed by the row's ID.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.springframework.context.ApplicationContext;

public class ADServerUpgradeAction implements IDataBaseUpdateAction
{
   @Override
   public void update( Session aSession, ApplicationContext aAppContext ) throws SQLException
   {
      // Each result row holds the ID in position 0 and the DOMAIN in position 1. When the table is
      // empty, no update is issued.
      List< Object[] > servers = aSession.createSQLQuery( "select ID, DOMAIN from NF2SL.AD_CONFIGURATION" ).list();
      if( CollectionUtils.isNotEmpty( servers ) )
      {
         for( Object[] svr : servers )
         {
            String searchBase = getSearchBase( svr );
            aSession.createSQLQuery( "update NF2SL.AD_CONFIGURATION set USER_DN=?, SEARCH_BASE=?, " +
                   "FILTER=?, GROUP_ATTR=?" +
                  "where ID=?" )
                  .setParameter( 1, "${userName}@${domain}", StringType.INSTANCE )   // user dn
                  .setParameter( 2, searchBase, StringType.INSTANCE )   // search base
                  .setParameter( 3, "(&(objectClass=person)(userPrincipalName=${userName}@${domain}))",
                        StringType.INSTANCE )   // filter
                  .setParameter( 4, "memberOf", StringType.INSTANCE )   // group attr
                  .setParameter( 5, ((Number)svr[ 0 ]).longValue(), LongType.INSTANCE ).executeUpdate();
         }
      }
   }

   /**
    * Turns each dot-separated label of the domain into a dc= component. For example, "x.y.z"
    * becomes "dc=x,dc=y,dc=z". A null domain yields a null search base, and String.split drops
    * trailing empty labels.
    */
   private String getSearchBase( Object[] aSvr )
   {
      if( aSvr[ 1 ] == null )
         return null;
      String[] arr = aSvr[ 1 ].toString().split( "\\." );
      StringBuilder buf = new StringBuilder();
      for( int i = 0; i < arr.length; ++i )
      {
         if( i > 0 )
            buf.append( ',' );
         buf.append( "dc=" ).append( arr[ i ] );
      }
      return buf.toString();
   }
}
