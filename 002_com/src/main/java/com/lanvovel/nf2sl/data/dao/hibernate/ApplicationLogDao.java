/*
 * Stores and queries application log entries through Hibernate. Search builds a criteria query
 * from optional filters, and the unread and all-entries lookups delegate to it. Saving caps the
 * stored message length, and bulk HQL statements change read flags and purge old entries.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IApplicationLogDao;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;

public class ApplicationLogDao extends HibernateCommonDao implements IApplicationLogDao
{
   /**
    * Messages are stored with at most this many characters.
    */
   private static final int MAX_MSG_WIDTH = 256;

   @Override
   public ApplicationLogDto getApplicationLog( long aAppLogId )
   {
      return getHibernateTemplate().get( ApplicationLogDto.class, aAppLogId );
   }

   @Override
   public List<ApplicationLogDto> getAllApplicationLogs()
   {
      return searchLogs( null, null, null );
   }

   /**
    * Each non-null argument adds one predicate, and the predicates are combined with AND. Both
    * date bounds are inclusive. With all arguments null, every entry is returned, newest id first.
    */
   @Override
   public List<ApplicationLogDto> searchLogs( Boolean readFlag, Date afterDate, Date beforeDate )
   {
      return getHibernateTemplate().executeWithNativeSession( session ->
      {
         CriteriaBuilder bld = session.getCriteriaBuilder();
         CriteriaQuery<ApplicationLogDto> criteriaQuery = bld.createQuery(ApplicationLogDto.class);
         Root<ApplicationLogDto> root = criteriaQuery.from( ApplicationLogDto.class );

         List<Predicate> predicates = new ArrayList<>();
         if( readFlag != null )
            predicates.add( bld.equal( root.get("readFlag"), readFlag ) );
         if( afterDate != null )
            predicates.add( bld.greaterThanOrEqualTo( root.get( "date" ), afterDate ) );
         if( beforeDate != null )
            predicates.add( bld.lessThanOrEqualTo( root.get( "date" ), beforeDate ) );

         criteriaQuery.select(root)
                 .where(predicates.toArray( new Predicate[predicates.size()] ) )
                 .orderBy(bld.desc(root.get("id")));

         return session.createQuery(criteriaQuery).list();
      });
   }

   @Override
   public List<ApplicationLogDto> getUnreadApplicationLogs()
   {
      return searchLogs( false, null, null );
   }

   @Override
   public void saveApplicationLog( ApplicationLogDto aLog )
   {
      String originMsg = aLog.getMessage();
      // StringUtils.abbreviate cuts longer messages to 253 characters plus "...". Shorter or null
      // messages are returned unchanged, as the same object.
      String abbrMsg = StringUtils.abbreviate( originMsg, MAX_MSG_WIDTH );
      aLog.setMessage( abbrMsg );

      getHibernateTemplate().save( aLog );

      // The reference comparison works because abbreviate returns the same instance when nothing
      // was cut. After the save, the caller's object again holds the full message.
      if( originMsg != abbrMsg )
      {
         // Persist the abbreviated message, then detach the entity so that
         // restoring the full message does not get written back.
         getHibernateTemplate().flush();
         getHibernateTemplate().evict( aLog );

         aLog.setMessage( originMsg );
      }
   }

   @Override
   public void readApplicationLog( long aAppLogId, boolean aIsRead )
   {
      update( "update ApplicationLogDto set readFlag = ?0 where id = ?1", aIsRead, aAppLogId );
   }

   @Override
   public void readAllApplicationLogs( boolean aIsRead )
   {
      update( "update ApplicationLogDto set readFlag = ?0", aIsRead );
   }

   @Override
   public Date getAppLogDate( int aPosition )
   {
      // aPosition is 1-based: 1 gives the newest log date and 2 the next newest. If fewer entries
      // exist, the result is null.
      return getHibernateTemplate().executeWithNativeSession( ( session ) -> ( Date )session
              .createQuery( "select date from ApplicationLogDto order by date desc" )
              .setFirstResult( aPosition - 1 ).setMaxResults( 1 ).uniqueResult() );
   }

   @Override
   public void deleteAppLogs( final Date aBeforeDate )
   {
      // The comparison is strict, so entries dated exactly at aBeforeDate are kept.
      update( "delete from ApplicationLogDto where date < ?0", aBeforeDate );
   }
}
