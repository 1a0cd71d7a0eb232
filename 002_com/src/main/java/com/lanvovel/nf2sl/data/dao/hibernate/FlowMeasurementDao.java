/*
 * Stores and queries license-metering data through the inherited Hibernate template. Raw samples
 * (`TimeFlowMeasurement`) are reduced to one `DateFlowMeasurement` per day by taking the value at
 * the rank just below the highest 5%. The daily rows, or the `LicenseUsageSum` rows, are then
 * checked against block limits to build `LicenseViolations`. Per-peer `LicenseUsageDto` rows are
 * replaced from each peer's earliest incoming date onward. License-manager settings are kept as
 * key/value properties through the inherited `getProperty`, `saveProperty` and `deleteProperty`.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IFlowMeasurementDao;
import com.lanvovel.nf2sl.data.dto.DateFlowMeasurement;
import com.lanvovel.nf2sl.data.dto.FlowMeasurement;
import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.data.dto.TimeFlowMeasurement;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.query.Query;
import org.hibernate.type.DateType;
import org.hibernate.type.LocalDateType;
import org.hibernate.type.LongType;
import org.hibernate.type.TimestampType;

public class FlowMeasurementDao extends HibernateCommonDao implements IFlowMeasurementDao {
    // Omit highest 5%
    private final static double TOP_OMITTED = 0.05;
    private static final String LICENSE_MANAGER_URL = "LICENSE_MANAGER_URL";
    private static final String LICENSE_MANAGER_TOKEN = "LICENSE_MANGER_TOKEN";
    private static final String LICENSE_MANAGER_TOKEN_HASH = "LICENSE_MANGER_TOKEN_HASH";
    private static final String LICENSE_MANAGER_ROLE_FLAG = "LICENSE_MANAGER_ROLE";
    private static final String LICENSE_MANAGER_PEER = "LICENSE_MANAGER_PEER";

    @Override
    public Date getMinTimeFlowMeasurement(Date fromDay) {
        // Binds `fromDay` as a date-only value. The SQL `min` over no matching rows yields null,
        // so callers get null when no sample exists on or after that day.
        return getHibernateTemplate().executeWithNativeSession(s ->
                (Date)s.createQuery("select min(date) from TimeFlowMeasurement where date >= ?0")
            .setParameter(0, fromDay, DateType.INSTANCE).uniqueResult());
    }
    
    @Override
    public DateFlowMeasurement calcDateBlocks(Date day) {
        if (logger.isDebugEnabled())
            logger.debug("Find 5% license measurements for " + day);

        // The day is the half-open window `[day, day + 1 day)`, bound as timestamps so that
        // samples at any time of that day fall inside it.
        Date nextDay = DateUtils.addDays(day, 1);

        return getHibernateTemplate().executeWithNativeSession(session -> {
            int recNum = ((Number)session.createQuery("select count(*) from TimeFlowMeasurement where date >= ?0 and date < ?1")
                .setParameter(0, day, TimestampType.INSTANCE)
                .setParameter(1, nextDay, TimestampType.INSTANCE).uniqueResult()).intValue();

            // With no samples, `unitPos` below would be 0 and `setFirstResult(-1)` would be
            // invalid, so a zero measurement for the day is returned instead.
            if (recNum == 0) {
                return new DateFlowMeasurement(day, 0, 0);
            }

            // Get highest 5%
            int unitPos = (int) Math.ceil(recNum * TOP_OMITTED);
            // Keeps the rank within the row count, so the offset `unitPos - 1` always points at an
            // existing row.
            unitPos = Math.min(unitPos, recNum);

            // The unit and SNMP values are ranked in separate sorted queries, so the two results
            // can come from different samples of the same day.
            Long flowBlocks = (Long)
                session.createQuery("select unit from TimeFlowMeasurement where date >= ?0 and date < ?1 order by unit desc")
                    .setParameter(0, day, TimestampType.INSTANCE)
                    .setParameter(1, nextDay, TimestampType.INSTANCE)
                    .setFirstResult(unitPos - 1)
                    .setMaxResults(1).uniqueResult();

            Long snmpBlocks = (Long)
                session.createQuery("select snmpBlocks from TimeFlowMeasurement where date >= ?0 and date < ?1 order by snmpBlocks desc")
                    .setParameter(0, day, TimestampType.INSTANCE)
                    .setParameter(1, nextDay, TimestampType.INSTANCE)
                    .setFirstResult(unitPos - 1)
                    .setMaxResults(1).uniqueResult();

            // A null column value, or a rank that found no row, is stored as 0.
            return new DateFlowMeasurement(day,
                flowBlocks != null ? flowBlocks : 0,
                snmpBlocks != null ? snmpBlocks : 0);
        });
    }

    @Override
    public void saveTimeFlowUnit(Date time, long unit, long snmpBlocks) {
        TimeFlowMeasurement dto = new TimeFlowMeasurement(time, unit, snmpBlocks);
        // The flush pushes the insert to the database right away instead of leaving it queued in
        // the session.
        getHibernateTemplate().save(dto);
        getHibernateTemplate().flush();
    }

    @Override
    public void clearTimeFlowMeasurement(Date day) {
        if (logger.isDebugEnabled()) {
            logger.debug("Clear time flow measurement before " + day);
        }
        // Bulk HQL delete through the inherited `update`. Rows dated exactly `day` are kept; only
        // strictly older ones go.
        update("delete from TimeFlowMeasurement where date < ?0", day);
    }

    @Override
    public List<FlowMeasurement> getDateFlowMeasurement(Date beginDate, Date endDate) {
        // Each null bound is left out of the `where` clause, so with both null every daily row is
        // returned, newest date first.
        return getHibernateTemplate().executeWithNativeSession(session -> {
            CriteriaBuilder bld = session.getCriteriaBuilder();
            CriteriaQuery<FlowMeasurement> query = bld.createQuery(FlowMeasurement.class);
            Root<DateFlowMeasurement> root = query.from(DateFlowMeasurement.class);

            List<Predicate> predicates = new ArrayList<>(2);
            if (beginDate != null) {
                predicates.add(bld.greaterThanOrEqualTo(root.get("date"), beginDate));
            }
            if (endDate != null) {
                predicates.add(bld.lessThan(root.get("date"), endDate));
            }

            query.select(root).where(predicates.toArray(new Predicate[predicates.size()]))
                    .orderBy(bld.desc(root.get("date")));

            return session.createQuery(query).list();
        });
    }

    @Override
    public LicenseViolations getBlocksViolations(Date beginDate, long maxBlocks, long maxSnmpBlocks) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Counts the days since `beginDate` whose unit exceeds `maxBlocks`.
            int blocks = ((Number)(session.createQuery("select count(*) from DateFlowMeasurement where date >= ?0 and unit > ?1")
                .setParameter(0, beginDate, DateType.INSTANCE)
                .setParameter(1, maxBlocks, LongType.INSTANCE).uniqueResult())).intValue();

            // When more than four days exceed the limit, offset 4 gives the fifth-largest
            // exceeding unit, otherwise 0. For exceeding units 90, 80, 70, 60, 50, 40, the result
            // is 50.
            long nthMax = blocks > 4 ?
                ((Number)(session.createQuery("select unit from DateFlowMeasurement where date >= ?0 and unit > ?1 order by unit desc")
                    .setParameter(0, beginDate, DateType.INSTANCE)
                    .setParameter(1, maxBlocks,LongType.INSTANCE)
                    .setFirstResult(4).setMaxResults(1)).uniqueResult()).longValue() : 0;

            // SNMP blocks come from the most recent day only, not from a maximum. The value is 0
            // when no row exists since `beginDate`.
            Number snmpBlocks = (Number) session.createQuery("select snmpBlocks from DateFlowMeasurement where date >= ?0 order by date desc")
                .setParameter(0, beginDate, DateType.INSTANCE)
                .setMaxResults(1).uniqueResult();

            // `maxSnmpBlocks` is only passed through; no query here compares against it.
            return new LicenseViolations(maxBlocks, maxSnmpBlocks, blocks, nthMax, snmpBlocks != null ? snmpBlocks.longValue() : 0);
        });
    }

    @Override
    public void saveDateMeasurement(DateFlowMeasurement m) {
        // The date is the entity key. An existing row is merged by keeping the larger value per
        // column: stored (10, 5) with incoming (8, 7) becomes (10, 7). The row is written only
        // when a value rose.
        DateFlowMeasurement dto = getHibernateTemplate().get(DateFlowMeasurement.class, m.getDate());
        if (dto != null) {
            logger.warn("Trying to overwrite date license measurements: " + dto.getUnit() + ", " + dto.getSnmpBlocks());
            boolean changed = false;
            if (m.getUnit() > dto.getUnit()) {
                dto.setUnit(m.getUnit());
                changed = true;
            }
            if (m.getSnmpBlocks() > dto.getSnmpBlocks()) {
                dto.setSnmpBlocks(m.getSnmpBlocks());
                changed = true;
            }
            if (changed) {
                getHibernateTemplate().update(dto);
            }
        } else {
            getHibernateTemplate().save(m);
        }
    }

    @Override
    public void clearDateFlowMeasurement(Date day) {
        if (logger.isDebugEnabled()) {
            logger.debug("Clear date flow measurement before " + day);
        }
        update("delete from DateFlowMeasurement where date < ?0", day);
        // The flush makes the bulk delete take effect before later work in the same session.
        getHibernateTemplate().flush();
    }

    @Override
    public List<LicensePeerDto> getAllLicensePeers() {
        return find("from LicensePeerDto order by nfoUuid");
    }

    @Override
    public void saveLicensePeer(LicensePeerDto peer) {
        // Inserts or updates depending on whether Hibernate sees the peer as new or already
        // persisted.
        getHibernateTemplate().saveOrUpdate(peer);
    }

    @Override
    public void saveLicenseUsage(List<LicenseUsageDto> licUsage) {
        // An empty list deletes and saves nothing.
        if (licUsage.isEmpty()) {
            return;
        }
        // Sorts the caller's list in place. Sorting by uuid, then date, puts each peer's earliest
        // incoming date first in its group.
        licUsage.sort(Comparator.comparing(LicenseUsageDto::getNfoUuid).thenComparing(LicenseUsageDto::getDate));
        // Tracks the uuid whose stored rows were last cleared, so each peer is cleared once.
        String uuid = "";
        for (LicenseUsageDto usage : licUsage) {
            if (!uuid.equals(usage.getNfoUuid())) {
                uuid = usage.getNfoUuid();
                // Removes that peer's stored rows from its earliest incoming date onward, so
                // re-sent days replace old ones. For incoming days 3 to 5, stored rows dated 3 and
                // later are deleted, and earlier days are kept.
                update("delete from LicenseUsageDto where nfoUuid = ?0 and date >= ?1", uuid, usage.getDate());
            }
        }
        // All deletes run before any save, so rows just saved cannot be removed by a later peer's
        // delete.
        getHibernateTemplate().executeWithNativeSession(s -> {
            for (LicenseUsageDto usage : licUsage) {
                s.save(usage);
            }
            return null;
        });
    }

    @Override
    public void deleteLicenseUsage(String nfoUuid) {
        update("delete from LicenseUsageDto where nfoUuid = ?0", nfoUuid);
    }

    @Override
    public List<LicenseUsageDto> getLicenseUsage(LocalDate beginDate) {
       // A null `beginDate` returns all rows. Rows are ordered newest date first, then by uuid.
       return getHibernateTemplate().executeWithNativeSession(s -> {
           Query<LicenseUsageDto> q;
           if (beginDate != null) {
               q = s.createQuery("from LicenseUsageDto where date >= ?0 order by date desc, nfoUuid",
                      LicenseUsageDto.class)
                    .setParameter(0, beginDate, LocalDateType.INSTANCE);
           } else {
               q = s.createQuery("from LicenseUsageDto order by date desc, nfoUuid",
                      LicenseUsageDto.class);
           }
           return q.getResultList();
       });
    }

    @Override
    public List<LicenseUsageSum> getLicenseUsageSum(LocalDate beginDate) {
        return getHibernateTemplate().executeWithNativeSession(s -> {
            Query<LicenseUsageSum> q;
            // A null `beginDate` returns all sums, newest date first.
            if (beginDate != null) {
                q = s.createQuery("from LicenseUsageSum where date >= ?0 order by date desc",
                       LicenseUsageSum.class)
                     .setParameter(0, beginDate, LocalDateType.INSTANCE);
            } else {
                q = s.createQuery("from LicenseUsageSum order by date desc",
                       LicenseUsageSum.class);
            }
            return q.getResultList();
        });
    }

    @Override
    public LicenseViolations getLicenseUsageViolations(LocalDate beginDate, long maxBlocks, long maxSnmpBlocks) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Same counting as `getBlocksViolations`, but over the `blocks` column of
            // `LicenseUsageSum`, with `LocalDate` binding.
            int blocks = ((Number)(session.createQuery("select count(*) from LicenseUsageSum where date >= ?0 and blocks > ?1")
                .setParameter(0, beginDate, LocalDateType.INSTANCE)
                .setParameter(1, maxBlocks, LongType.INSTANCE).uniqueResult())).intValue();

            // Fifth-largest exceeding `blocks` value, used only when at least five days exceed the
            // limit.
            long nthMax = blocks > 4 ?
                ((Number)(session.createQuery("select blocks from LicenseUsageSum where date >= ?0 and blocks > ?1 order by blocks desc")
                    .setParameter(0, beginDate, LocalDateType.INSTANCE)
                    .setParameter(1, maxBlocks,LongType.INSTANCE)
                    .setFirstResult(4).setMaxResults(1)).uniqueResult()).longValue() : 0;

            // SNMP blocks from the latest sum row since `beginDate`, or 0 when there is none.
            Number snmpBlocks = (Number) session.createQuery("select snmpBlocks from LicenseUsageSum where date >= ?0 order by date desc")
                .setParameter(0, beginDate, LocalDateType.INSTANCE)
                .setMaxResults(1).uniqueResult();

            return new LicenseViolations(maxBlocks, maxSnmpBlocks, blocks, nthMax, snmpBlocks != null ? snmpBlocks.longValue() : 0);
        });
    }

    @Override
    public String getLicenseManagerUrl() {
        return getProperty(LICENSE_MANAGER_URL);
    }

    @Override
    public void saveLicenseManagerUrl(String licMngUrl) {
        saveProperty(LICENSE_MANAGER_URL, licMngUrl);
    }

    @Override
    public String getLicenseManagerToken() {
        return getProperty(LICENSE_MANAGER_TOKEN);
    }

    @Override
    public void saveLicenseManagerToken(String token) {
        saveProperty(LICENSE_MANAGER_TOKEN, token);
    }

    @Override
    public String getLicenseManagerTokenHash() {
        return getProperty(LICENSE_MANAGER_TOKEN_HASH);
    }

    @Override
    public void saveLicenseManagerTokenHash(String hash) {
        saveProperty(LICENSE_MANAGER_TOKEN_HASH, hash);
    }

    @Override
    public boolean isLicenseManagerRole() {
        // True when any non-empty value is stored under the key, as decided by `getBoolean`.
        return getBoolean(LICENSE_MANAGER_ROLE_FLAG);
    }

    @Override
    public void setLicenseManagerRole(boolean flag) {
        saveBoolean(LICENSE_MANAGER_ROLE_FLAG, flag);
    }

    @Override
    public boolean isLicenseMangerPeer() {
        return getBoolean(LICENSE_MANAGER_PEER);
    }

    @Override
    public void setLicenseeMangerPeer(boolean flag) {
        saveBoolean(LICENSE_MANAGER_PEER, flag);
    }

    /**
     * Any non-empty stored value counts as true. A missing or empty value counts as false.
     */
    private boolean getBoolean(String prop) {
        return StringUtils.isNotEmpty(getProperty(prop));
    }
    /**
     * False deletes the key rather than storing a false value, so `getBoolean` then reads it as
     * absent.
     */
    private void saveBoolean(String prop, boolean flag) {
        if (flag) {
            saveProperty(prop, "true");
        } else {
            deleteProperty(prop);
        }
    }
}
