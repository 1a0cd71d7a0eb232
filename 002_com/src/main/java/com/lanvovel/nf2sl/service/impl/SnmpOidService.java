/*
 * Maintains named SNMP OID sets and their selected OIDs as data records in two watch lists of
 * module 10103: list 1 holds one record per set, and list 2 holds the items, grouped in ascending
 * set-id order. It also keeps a store of known OIDs that refreshSnmpOidForest fills from the Coss
 * output service. OIDs are handled as dotted ASCII bytes, and every tree builder first sorts them
 * with compareOid so that a stack walk can attach each OID to its nearest whole-component prefix.
 * getSnmpOidForest merges the store with one set's items for display, and setItemTypesAndNames
 * uses the store to classify items as scalar, table or index columns before they are saved. Sets
 * are created, partly updated, deleted, enabled or disabled by editing records and passing them to
 * moduleService.updateDataRecords, and they are exported or imported as a zip holding both data
 * sets.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ISnmpDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.ISnmpOidService;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.entity.OidType;
import com.lanvovel.nf2sl.service.entity.SnmpObject;
import com.lanvovel.nf2sl.service.entity.SnmpObjectsSet;
import com.lanvovel.nf2sl.service.entity.SnmpOid;
import com.lanvovel.nf2sl.service.entity.SnmpOidSet;
import com.lanvovel.nf2sl.service.entity.SnmpOidSetItem;
import com.lanvovel.nf2sl.service.exception.DataSetNotFoundException;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.ServiceException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.service.validation.SnmpDeviceGroupsValidator;
import com.lanvovel.nf2sl.service.validation.snmp.SnmpValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class SnmpOidService implements ISnmpOidService {

   private static final Log log = LogFactory.getLog(SnmpOidService.class);
   /**
    * Zip entry names written by exportSnmpOidSets and required by importSnmpOidSets; an imported
    * archive entry with any other name is logged and skipped.
    */
   private static final String OID_SET_FILE_NAME = "snmp_oid_set.csv";
   private static final String OID_SET_ITEMS_FILE_NAME = "snmp_oid_set_items.csv";

   /**
    * Component separator inside the ASCII byte form of an OID; compareOid and maxCommonPrefix work
    * on these bytes directly rather than on parsed numbers.
    */
   private static final byte SEPARATOR = (byte) '.';

   /**
    * Column positions in an item record (set id, name, OID, type ordinal); ITEM_NAME_IDX also
    * indexes the name column of a set record, whose layout is id, name, interval count, device
    * group, rule expression.
    */
   private static final int ITEM_NAME_IDX = 1;
   private static final int ITEM_OID_IDX = 2;
   private static final int ITEM_TYPE_IDX = 3;

   // the flags:
   private static final int TABLE_FLAG = 1 << 3;
   /**
    * Bits tested in SnmpOidDto flags: isTable checks TABLE_FLAG on a leaf's parent, isIndex checks
    * INDEX_FLAG on the leaf itself, and itemToSnmpOid sets only INDEX_FLAG for custom index items.
    */
   private static final int INDEX_FLAG = 1 << 0;

   // the object types:
   private static final int TRAP_TYPE = 20; // Trap-Type
   private static final int NOTIF_TYPE = 21; // Notification-Type

   // the not-accessible access value
   private static final int NOACCESS = 21;

   /**
    * Collaborators injected through the setters below; dao is the flat OID store that
    * refreshSnmpOidForest rewrites and that the forest methods read.
    */
   private ISnmpDao dao;
   private IDataSetDao dataSetDao;
   private IDataSetService dataSetService;
   private IPolicyModuleService moduleService;
   private ISnmpService snmpService;
   private IApplicationLogService logService;
   private ICossOutputService cossService;

   /** {@inheritDoc} */
   @Override
   public void setSnmpDao(ISnmpDao dao) {
      this.dao = dao;
   }

   /** {@inheritDoc} */
   @Override
   public void setDataSetDao(IDataSetDao dataSetDao) {
      this.dataSetDao = dataSetDao;
   }

   /** {@inheritDoc} */
   @Override
   public void setDataSetService(IDataSetService dataSetService) {
      this.dataSetService = dataSetService;
   }

   /** {@inheritDoc} */
   @Override
   public void setModuleService(IPolicyModuleService moduleService) {
      this.moduleService = moduleService;
   }

   /** {@inheritDoc} */
   @Override
   public void setSnmpService(ISnmpService snmpService) {
      this.snmpService = snmpService;
   }

   @Required
   public void setLogService(IApplicationLogService logService) {
      this.logService = logService;
   }

   /** {@inheritDoc} */
   @Override
   public void setCossService(ICossOutputService cossService) {
      this.cossService = cossService;
   }

   /** {@inheritDoc} */
   @Override
   public List<SnmpOidSetItem> getOidSetItems(long oidSetId) {
      // An id of 0, a missing data set or a set with no item records all give an empty list.
      return getOidSetItems(oidSetId, SnmpOidService::toOidSetItem);
   }

   /** {@inheritDoc} */
   @Override
   public List<SnmpOid> getSnmpOidForest(long oidSetId) {
      // prepare a list of OID set items sorted by OID
      List<SnmpOidSetItem> selected = getOidSetItems(oidSetId);
      // Sorting the items and the stored OIDs with the same comparator lets the loop below merge
      // both lists in one pass, with the item iterator only moving forward.
      sortItems(selected);

      List<SnmpOidDto> oidDtos = dao.getAllOids();
      // sort by OID
      sort(oidDtos);
      /*
       * building a selected forest and merging with all OIDs database forest simultaneously
       */
      List<SnmpOid> rootList = new ArrayList<>();
      // Items whose OID is not in the store; they are collected in OID order and appended as extra
      // roots after the stored forest.
      List<SnmpOid> customOids = new ArrayList<>();
      // Stack holding the current root-to-node path: the top is the last placed node, and each
      // entry below it is a whole-component prefix of the entry above.
      Deque<Node> prevNodeStack = new ArrayDeque<>();
      Iterator<SnmpOidSetItem> itemIter = selected.iterator();
      // item is the smallest selected entry not yet consumed; null means every item has been
      // matched or taken as custom.
      SnmpOidSetItem item = itemIter.hasNext() ? itemIter.next() : null;
      // for each OID in the sorted database list
      for (SnmpOidDto dto : oidDtos) {
         Node curNode = new Node(dto);
         // check is it selected or not
         Node prevNode = prevNodeStack.peek();

         // update the entity
         if (item != null) {
            // compare next DTO with selected item from the oidSetId OID set
            int cmp;
            while ((cmp = compareOid(dto.getOid(), item.getOid())) > 0) {
               // write custom entity only
               customOids.add(itemToSnmpOid(item));

               // When the iterator runs out inside the loop, cmp stays positive, so the match
               // branch below is skipped.
               if (!itemIter.hasNext()) {
                  item = null;
                  break;
               }
               item = itemIter.next();
            }

            // On an exact match the stored node is marked selected, and the item's name is kept as
            // alias only when it differs from the stored name.
            if (cmp == 0) {
               // mark entity as selected
               if (!curNode.entity.getName().equals(item.getName())) {
                  curNode.entity.setAlias(item.getName());
               }
               curNode.entity.setSelected(Boolean.TRUE);
               // get next selected item for comparison
               item = itemIter.hasNext() ? itemIter.next() : null;
            }
         }

         // put node to forest
         if (prevNode != null) {
            // finding where to add new node
            int l = maxCommonPrefix(dto.getOid(), prevNode.oid);
            while (prevNode != null && l < prevNode.oid.length) {
               prevNodeStack.poll();
               prevNode = prevNodeStack.peek();
            }

            if (prevNode != null) {
               // adding new node to the nearest common prefix node
               prevNode.entity.addChild(curNode.entity);
               // put current node to the stack
               prevNodeStack.push(curNode);
               continue;
            }
         }

         // Reached for the first OID and whenever no stacked node is a prefix of the current one,
         // so the node starts a new root.
         rootList.add(curNode.entity);
         // put current node to the stack
         prevNodeStack.push(curNode);
      }

      // write rest custom entities at the end
      while (item != null) {
         // Items ordered after the last stored OID are custom as well.
         customOids.add(itemToSnmpOid(item));
         item = itemIter.hasNext() ? itemIter.next() : null;
      }
      // custom oids are sorted
      rootList.addAll(customOids);

      return rootList;
   }

   /** {@inheritDoc} */
   @Override
   public void refreshSnmpOidForest(boolean refreshOIDsRequired) throws UnexpectedServerStatusException {
      // The stored OIDs are removed only after the request, sort, de-duplication, tree build and
      // pruning have finished, so a failure in those steps leaves the previous store in place.
      try {
         // read OIDs from Coss
         List<SnmpOidDto> oidList = cossService.requestOIDs();
         log.debug("Received OIDs: " + oidList.size());
         sort(oidList);
         // Sorting must come first, because removeDuplicateOIDs compares only neighbours.
         oidList = removeDuplicateOIDs(oidList);

         // make OIDs hierarchy: a table - with an index - with indexed OIDs of this table - with NO-ACCESS table augmentations...
         List<OidNode> nodeList = buildOidForest(oidList);
         // remove traps and notifications
         removeTraps(nodeList);
         // and append zero suffix for scalar nodes
         oidWalk(null, nodeList, (dto, type) -> {
            // Leaves at root level and leaves whose parent lacks TABLE_FLAG are classified SCALAR,
            // and only they receive the .0 instance suffix.
            if (type == OidType.SCALAR) {
               appendZeroSuffix(dto);
            }
         });

         // From here on the store is rewritten: every node of the pruned forest is saved, inner
         // nodes included, because oidWalk passes each inner node to the consumer with a null type
         // before its children.
         dao.removeAllOids();
         // An AtomicInteger is used because a lambda can't reassign a captured local counter.
         AtomicInteger counter = new AtomicInteger();
         oidWalk(null, nodeList, (dto, type) -> {
            try {
               dao.saveOid(dto);
               counter.getAndIncrement();
            } catch (Exception e) {
               // A failed save is rethrown as ServiceException, which ends the walk before the
               // count below is logged.
               throw new ServiceException("OID save failed: " + dto + ": " + e.getMessage(), e);
            }
         });

         log.debug("SNMP OID forest saved: " + counter.get());
      } catch (IOException e) {
         throw new ServiceException("MIB files read failed: " + e.getMessage(), e);
      } catch (UnexpectedServerStatusException e) {
         // A bad server status is rethrown only when the caller demands fresh OIDs; otherwise it
         // is logged and the method returns normally.
         if (refreshOIDsRequired) {
            throw e;
         } else {
            log.info(e.getMessage());
         }
      }
   }

   /**
    * Appends the SNMP scalar instance suffix, so 1.3.6.1.2.1.1.5 becomes 1.3.6.1.2.1.1.5.0; an OID
    * already ending in .0 is left as it is, so the suffix is never doubled.
    */
   private static void appendZeroSuffix(SnmpOidDto dto) {
      byte[] originOid = dto.getOid();

      if (originOid.length >= 2 && originOid[originOid.length - 1] == '0'
            && originOid[originOid.length - 2] == '.') {
         return;
      }

      byte[] oid = new byte[originOid.length + 2];
      System.arraycopy(originOid, 0, oid, 0, originOid.length);
      oid[oid.length - 2] = '.';
      oid[oid.length - 1] = '0';

      dto.setOid(oid);
   }

   /*
    * It doesn't matter which traps order to choose according to the invariant: a trap T1 is in position N.
    * And trap T2 is in position M>N. Both T1 and T2 are removed - the same result.
    * 
    * But actually for robustness in case when invariant is broken next implementation is chosen
    * 
    */
   private static void removeTraps(List<OidNode> nodeList) {
      // Iterator.remove lets nodes be dropped from the same list while it is being traversed,
      // without a ConcurrentModificationException.
      Iterator<OidNode> iter = nodeList.iterator();
      while (iter.hasNext()) {
         OidNode n = iter.next();
         // A leaf (null children) is removed when isTrap holds. An inner node is pruned
         // recursively and then removed if none of its children survive, so a subtree holding only
         // traps disappears entirely, whether or not the inner node is a trap itself.
         if (n.children == null) {
            if (isTrap(n.dto)) {
               iter.remove();
               if (log.isTraceEnabled())
                  log.trace("Remove trap: " + n.dto);
            }
         } else {
            // remove sub traps and empty nodes if any
            removeTraps(n.children);
            if (n.children.isEmpty()) {
               iter.remove();
               if (log.isTraceEnabled())
                  log.trace("Remove empty node: " + n.dto.toString());
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public List<SnmpOidSet> getSnmpOidSets() {
      // Watch list 1 of module 10103 holds one record per OID set; a missing data set or a null
      // record list gives an empty result.
      DataSetDto ds = dataSetDao.getDataSetForModule(10103, 1);
      if (ds == null || ds.getDataRecords() == null) {
         return Collections.emptyList();
      }

      List<SnmpOidSet> oidSetList = new ArrayList<SnmpOidSet>(ds.getDataRecords().size());
      for (DataRecordDto rec : ds.getDataRecords()) {
         oidSetList.add(toOidSet(rec));
      }
      return oidSetList;
   }

   /**
    * Reads one set's item records from watch list 2 and converts them with objectConverter. This
    * relies on each set's records being contiguous and in ascending set-id order, which
    * saveSnmpOidSetItems and importSnmpOidSets keep.
    */
   private <R> List<R> getOidSetItems(long oidSetId, Function<DataRecordDto, R> objectConverter) {
      if (oidSetId == 0) {
         return Collections.emptyList();
      }

      DataSetDto ds = dataSetDao.getDataSetForModule(10103, 2);
      if (ds == null || ds.getDataRecords() == null) {
         return Collections.emptyList();
      }

      // the data records set must be sorted by OID set id
      int firstIdx = findFirst(ds.getDataRecords(), oidSetId);
      if (firstIdx < 0) {
         return Collections.emptyList();
      }
      int size = ds.getDataRecords().size();
      List<R> items = new ArrayList<>();
      for (int i = firstIdx; i < size; i++) {
         DataRecordDto rec = ds.getDataRecords().get(i);
         if (getOidSetID(rec) != oidSetId) {
            break;
         }
         items.add(objectConverter.apply(rec));
      }
      return items;
   }

   /** {@inheritDoc} */
   @Override
   public SnmpOidSet saveSnmpOidSet(SnmpOidSet oidSet) {
      return saveSnmpOidSet(oidSet, false, false);
   }

   /**
    * With overwrite, a set with id 0 replaces the stored set of the same name, and
    * createMissingGroups is passed on to the device group validator. The first set saved when no
    * data set exists gets id 1 and creates that data set.
    */
   private SnmpOidSet saveSnmpOidSet(SnmpOidSet oidSet, boolean overwrite, boolean createMissingGroups) {
      DataSetDto ds = dataSetDao.getDataSetForModule(10103, 1);
      // Trimming first means a blank name becomes null and fails the required-field check in
      // validateOidSet.
      trimOidSetValues(oidSet);
      if (ds == null) {
         log.debug("OID Set data set not found, creating a new one for " + oidSet);
         validateOidSet(oidSet);
         validateDeviceGroup(new SnmpDeviceGroupsValidator(snmpService), oidSet, createMissingGroups);
         oidSet.setId(1);

         saveDataSet("OID Set", 1, Collections.singletonList(toDataRecord(oidSet)));
         logSaveOidSet(oidSet);
      } else {
         log.debug("OID Set data set found: " + ds.getId());
         List<DataRecordDto> dataRecords = ds.getDataRecords();
         if (dataRecords == null) {
            dataRecords = new ArrayList<>(1);
         }

         // With overwrite and no id, an existing set of the same name is updated in place; if none
         // exists, the id stays 0 and a new set is added.
         if (overwrite && oidSet.getId() == 0) {
            oidSet.setId(findOidSetIdByName(dataRecords, oidSet.getName()));
         }

         boolean changed;
         if (oidSet.getId() != 0) {
            changed = updateOIDSet(oidSet, dataRecords, createMissingGroups);
         } else {
            addNewOIDSet(oidSet, dataRecords, createMissingGroups);
            logSaveOidSet(oidSet);
            changed = true;
         }
         // When updateOIDSet reports no difference, nothing is written back, but oidSet has still
         // been completed from the stored values.
         if (!changed) {
            log.debug("Data records aren't changed");
            return oidSet;
         }
         moduleService.updateDataRecords(10103, 1, dataRecords);
      }
      return oidSet;
   }

   private void logSaveOidSet(SnmpOidSet oidSet) {
      logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.oid.set.save",
             oidSet.getName(), oidSet.getInterval(), oidSet.getDeviceGroup(),
             (oidSet.isDisabled() ? "disabled" : "enabled"), oidSet.getRuleExpr());
   }

   /**
    * Appends a validated new set record to dataRecords, and the caller writes the list back. The
    * new id is one more than the largest existing id: records with ids 1 and 4 give 5. Any
    * existing record with the same name is rejected.
    */
   private void addNewOIDSet(SnmpOidSet oidSet, List<DataRecordDto> dataRecords, boolean createMissingGroups) {
      log.debug("Adding new " + oidSet);
      validateOidSet(oidSet);
      validateDeviceGroup(new SnmpDeviceGroupsValidator(snmpService), oidSet, createMissingGroups);

      long maxId = 0;
      for (DataRecordDto rec : dataRecords) {
         maxId = Math.max(maxId, getOidSetID(rec));
         if (rec.getValue(ITEM_NAME_IDX).equals(oidSet.getName())) {
            throw new WatchListException("Duplicate OID Set name: " + oidSet.getName());
         }
      }
      oidSet.setId(maxId + 1);
      dataRecords.add(toDataRecord(oidSet));
   }

   /**
    * Returns the id of the first record whose name matches exactly, or 0 when none does; 0 sends
    * the caller on to addNewOIDSet.
    */
   private long findOidSetIdByName(List<DataRecordDto> dataRecords, String name) {
      for (DataRecordDto rec : dataRecords) {
         if (rec.getValue(ITEM_NAME_IDX).equals(name)) {
            return getOidSetID(rec);
         }
      }
      return 0;
   }

   /**
    * Applies a partial update to the record with the set's id. A null name, group or rule, or an
    * interval of zero or less, means the stored value is kept, and kept values are copied back
    * into oidSet so the caller gets a complete set. Changed columns are written into the record in
    * place. Returns true, after an update control log with old and new values, only when something
    * changed.
    */
   private boolean updateOIDSet(SnmpOidSet oidSet, List<DataRecordDto> dataRecords, boolean createMissingGroups) {
      SnmpOidSet old = null;
      boolean found = false;
      log.debug("Updating " + oidSet);
      for (DataRecordDto rec : dataRecords) {
         long osId = getOidSetID(rec);
         if (osId == oidSet.getId()) {
            boolean changed = false;
            old = toOidSet(rec);
            if (oidSet.getName() != null) {
               if (!oidSet.getName().equals(old.getName())) {
                  rec.setValue(ITEM_NAME_IDX, oidSet.getName());
                  changed = true;
               }
            } else {
               oidSet.setName(old.getName());
            }

            // A supplied interval must be a positive multiple of 10, and it is stored in column 2
            // as interval / 10.
            if (oidSet.getInterval() > 0) {
               validateInterval(oidSet);
               if (old.getInterval() != oidSet.getInterval()) {
                  rec.setValue(2, toCronCount(oidSet.getInterval()));
                  changed = true;
               }
            } else {
               oidSet.setInterval(old.getInterval());
            }

            if (oidSet.getDeviceGroup() != null) {
               if (!oidSet.getDeviceGroup().equals(old.getDeviceGroup())) {
                  // ensure all groups exist
                  validateDeviceGroup(new SnmpDeviceGroupsValidator(snmpService), oidSet, createMissingGroups);
                  rec.setValue(3, oidSet.getDeviceGroup());
                  changed = true;
               }
            } else {
               oidSet.setDeviceGroup(old.getDeviceGroup());
            }

            if (oidSet.getRuleExpr() != null) {
               if (!oidSet.getRuleExpr().equals(old.getRuleExpr())) {
                  rec.setValue(4, oidSet.getRuleExpr());
                  changed = true;
               }
            } else {
               oidSet.setRuleExpr(old.getRuleExpr());
            }

            if (old.isDisabled() != oidSet.isDisabled()) {
               rec.comment(oidSet.isDisabled());
               changed = true;
            }

            // old is cleared when nothing changed, so after the loop it serves as the change flag
            // for logging and the return value.
            if (!changed) {
               old = null;
            }
            found = true;
         } else if (rec.getValue(ITEM_NAME_IDX).equals(oidSet.getName())) {
            throw new WatchListException("Duplicate OID Set name");
         }
      }
      if (!found) {
         throw new EntityNotFoundException("OID Set not found: " + oidSet.getId());
      }

      if (old != null) {
         logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.oid.set.update",
                old.getName(), oidSet.getName(),
                old.getInterval(), oidSet.getInterval(),
                old.getDeviceGroup(), oidSet.getDeviceGroup(),
                !oidSet.isDisabled(), oidSet.getRuleExpr());
         return true;
      }
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public void saveSnmpOidSetItems(long osId, List<SnmpOidSetItem> items) {
      // Replaces all items of set osId with the given list, so an empty list removes them. At most
      // 64 items are accepted.
      if (osId == 0) {
         throw new IllegalArgumentException("OID Set id is not provided");
      }
      validateItemsSize(items);
      if (log.isTraceEnabled()) {
         StringBuilder buf = new StringBuilder();
         buf.append("OID Set ").append(osId).append(':');
         for (SnmpOidSetItem item : items) {
            buf.append(item.getOidString()).append(' ').append(item.getName()).append(";");
         }
         log.trace(buf);
      }
      log.debug("Saving OID Set items: " + items.size());
      // The order matters: OID format and duplicates are checked first. Then setItemTypesAndNames
      // sorts the list by OID and fills types and missing names from the stored forest, and only
      // after that can names be checked for emptiness and duplicates.
      if (!items.isEmpty()) {
         validateDuplicateItems(items);
         setItemTypesAndNames(osId, items);
         validateDuplicateNames(items);
      }

      // Throws EntityNotFoundException for an unknown set; the set's disabled flag decides how the
      // item set ids are written.
      SnmpOidSet oidSet = getSnmpOidSet(osId);
      DataSetDto ds = dataSetDao.getDataSetForModule(10103, 2);
      if (ds == null) {
         log.debug("OID Set Items data set not found, creating a new one");
         List<DataRecordDto> records = toDataRecordsList(oidSet, items);
         saveDataSet("OID Set Items", 2, records);
      } else {
         log.debug("OID Set items data set found: " + ds.getId());
         List<DataRecordDto> records;
         if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            records = toDataRecordsList(oidSet, items);
         } else {
            // Records of lower set ids come first, then the new items, then higher set ids; this
            // keeps watch list 2 ordered by set id, as findFirst needs. Example: stored ids 1, 1,
            // 3 and osId 2 give 1, 1, the new items with id 2, then 3.
            records = new ArrayList<>(ds.getDataRecords().size() + items.size());
            for (DataRecordDto rec : ds.getDataRecords()) {
               if (getOidSetID(rec) < osId) {
                  records.add(rec);
               }
            }
            records.addAll(toDataRecordsList(oidSet, items));
            for (DataRecordDto rec : ds.getDataRecords()) {
               if (getOidSetID(rec) > osId) {
                  records.add(rec);
               }
            }
         }
         moduleService.updateDataRecords(10103, 2, records);
      }
   }

   /**
    * Comments out (disable) or restores every item record of set osId. It returns how many records
    * belong to the set, counting those already in the requested state, and writes the data set
    * back whenever at least one record matched.
    */
   @Override
   public int disableSnmpOidSetItems(long osId, boolean disable) {
      if (osId == 0) {
         throw new IllegalArgumentException("OID Set id is not provided");
      }

      if (log.isDebugEnabled()) {
         log.debug((disable ? "Disabling" : "Enabling") + " oid set items: " + osId);
      }

      DataSetDto ds = dataSetDao.getDataSetForModule(10103, 2);
      if (ds == null) {
         log.warn("OID set items data set not found");
         return 0;
      }

      if (CollectionUtils.isEmpty(ds.getDataRecords())) {
         log.debug("OID set items data set is empty");
         return 0;
      }

      int cnt = 0;
      for (DataRecordDto rec : ds.getDataRecords()) {
         if (getOidSetID(rec) == osId) {
            if (rec.isComment() != disable) {
               rec.comment(disable);
            }
            cnt++;
         }
      }

      if (cnt > 0) {
         moduleService.updateDataRecords(10103, 2, ds.getDataRecords());
         log.info((disable ? "Disable " : "Enable ") + cnt + " oid set items: " + osId);
      } else {
         log.debug("Nothing to enable/disable");
      }

      return cnt;
   }

   /**
    * Sorts the items, builds a tree from the sorted stored OIDs and walks it with OidTypeSetter in
    * step with the items. A mismatch between selected and expected index columns is only logged.
    * Items absent from the store must already have a type, and two selected base tables throw. The
    * list must not be empty, because OidTypeSetter reads the first item eagerly.
    */
   private void setItemTypesAndNames(long osId, List<SnmpOidSetItem> items) {
      sortItems(items);

      List<SnmpOidDto> oidDtos = dao.getAllOids();
      // sort by OID
      sort(oidDtos);

      List<OidNode> nodeList = buildOidForest(oidDtos);
      OidTypeSetter typeSetter = new OidTypeSetter(items);
      oidWalk(null, nodeList, typeSetter);

      // getExpectedIndexesCnt must be called after the walk, since it folds in the count of the
      // last table, which accept has not yet added.
      if (typeSetter.getExpectedIndexesCnt() != typeSetter.getIndexesCnt()) {
         log.warn("OID set indexes expected " + typeSetter.getExpectedIndexesCnt()
               + ", but selected " + typeSetter.getIndexesCnt());
         logService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.oid.set.invalid.indexes", osId);
      }

      typeSetter.validateRestItemsTypes();
      typeSetter.validateAugments();
   }

   /** {@inheritDoc} */
   @Override
   public void deleteSnmpOidSet(long id) {
      // The set record is removed from the in-memory list first, and that step throws if the data
      // set or the set is missing, so nothing is written in that case. The items are written back
      // only when some were removed, then the shortened set list is written and a delete control
      // log is made.
      log.debug("Removing OID Set " + id);
      DataSetDto osDS = dataSetDao.getDataSetForModule(10103, 1);
      DataRecordDto osRecordRemoved = removeOidSet(osDS, id);

      DataSetDto osItemsDS = dataSetDao.getDataSetForModule(10103, 2);
      List<DataRecordDto> osItemsRecords = removeOidSetItems(osItemsDS, id);
      if (osItemsRecords != null) {
         moduleService.updateDataRecords(10103, 2, osItemsRecords);
      }

      if (osRecordRemoved != null) {
         moduleService.updateDataRecords(10103, 1, osDS.getDataRecords());
         logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.oid.set.delete",
                osRecordRemoved.getValue(ITEM_NAME_IDX));
      }
   }

   /** {@inheritDoc} */
   @Override
   public void exportSnmpOidSets(OutputStream output) throws IOException {
      log.debug("Snmp OID Sets are requested");
      // Closing the ZipOutputStream at the end of the try block also closes the caller's output
      // stream.
      try (ZipOutputStream zipOut = new ZipOutputStream(output)) {
         putZipEntry(zipOut, OID_SET_FILE_NAME, 1);
         putZipEntry(zipOut, OID_SET_ITEMS_FILE_NAME, 2);
      }
   }

   /**
    * Writes the stored records of watch list wlId as one zip entry; a missing data set throws
    * after the entry has already been opened.
    */
   private void putZipEntry(ZipOutputStream zipOut, String name, int wlId) throws IOException {
      log.debug("Adding " + name + " to the zip archive");
      zipOut.putNextEntry(new ZipEntry(name));
      long dsId = dataSetDao.getDataSetIdForModule(10103, wlId);
      if (dsId == 0) {
         throw new DataSetNotFoundException("Data Set for module 10103 and watch list " + wlId + "not found");
      }
      byte[] raw = dataSetService.getDataRecords(dsId);
      IOUtils.write(raw, zipOut);
      zipOut.closeEntry();
   }

   /** {@inheritDoc} */
   @Override
   public List<SnmpOidSet> importSnmpOidSets(InputStream input) {
      List<DataRecordDto> oidSetRecords = null;
      List<DataRecordDto> oidSetItemRecords = null;

      // Each of the two known entries is read once. Directories are skipped, and a repeated known
      // name or an unknown name is logged and skipped.
      try (ZipInputStream zip = new ZipInputStream(input)) {
         ZipEntry entry;
         while ((entry = zip.getNextEntry()) != null) {
            try {
               if (entry.isDirectory()) {
                  continue;
               }

               log.debug("Processing " + entry.getName());
               switch (entry.getName()) {
                  case OID_SET_FILE_NAME:
                     if (oidSetRecords == null) {
                        oidSetRecords = readDataRecords(zip);
                     } else {
                        log.warn("Duplicate " + OID_SET_FILE_NAME);
                     }
                     break;
                  case OID_SET_ITEMS_FILE_NAME:
                     if (oidSetItemRecords == null) {
                        oidSetItemRecords = readDataRecords(zip);
                     } else {
                        log.warn("Duplicate " + OID_SET_ITEMS_FILE_NAME);
                     }
                     break;
                  default:
                     log.warn("Unexpected file: " + entry.getName());
                     break;
               }

            } finally {
               // closeEntry in finally closes every entry, including skipped ones, before the next
               // one is read.
               zip.closeEntry();
            }
         }
      } catch (IOException e) {
         throw new WatchListException("OID Set zip archive read failed: " + e.getMessage(), e);
      }

      if (oidSetRecords == null) {
         throw new IllegalArgumentException("Invalid OID sets zip: " + OID_SET_FILE_NAME + " isn't provided");
      }
      if (oidSetItemRecords == null) {
         throw new IllegalArgumentException("Invalid OID sets zip: " + OID_SET_ITEMS_FILE_NAME + " isn't provided");
      }

      // All records are validated before anything is stored, but missing device groups are created
      // during set validation, before any data set is written.
      Map<Long, SnmpOidSet> oidSetMap = validateOidSetRecords(oidSetRecords);
      Map<SnmpOidSet, List<SnmpOidSetItem>> oidSetItemsMap = validateOidSetItemRecords(oidSetMap, oidSetItemRecords);

      // Both watch lists are then written with only the imported records, set list first.
      saveOidSets(oidSetMap);
      saveOidSetItems(oidSetItemsMap, oidSetItemRecords.size());

      return new ArrayList<>(oidSetMap.values());
   }

   private static List<DataRecordDto> readDataRecords(InputStream input) {
      List<DataRecordDto> records = new ArrayList<>();
      // CloseShieldInputStream stops the reader from closing the shared zip stream, so later
      // entries can still be read.
      CSVUtils.readDataRecords(new InputStreamReader(CloseShieldInputStream.wrap(input), Const.Protocol.CHARSET),
            records, 0);
      // the export writes a header row first
      CSVUtils.removeHeaders(new DataSetDto(records));
      return records;
   }

   /**
    * The map iterates in ascending id order because validateOidSetRecords returns a TreeMap.
    */
   private void saveOidSets(Map<Long, SnmpOidSet> oidSetMap) {
      List<DataRecordDto> records = new ArrayList<>(oidSetMap.size());
      oidSetMap.forEach((k, v) -> records.add(toDataRecord(v)));
      saveOrUpdateDataSet("OID Set", 1, records);
   }

   private void saveOidSetItems(Map<SnmpOidSet, List<SnmpOidSetItem>> items, int expectedSize) {
      List<DataRecordDto> records = new ArrayList<>(expectedSize);
      // The TreeMap keyed by set id yields the items grouped in ascending set-id order, which
      // keeps watch list 2 sorted for findFirst; expectedSize only presizes the list.
      items.forEach((k, v) -> records.addAll(toDataRecordsList(k, v)));
      saveOrUpdateDataSet("OID Set Items", 2, records);
   }

   /**
    * Updates the data set of the watch list, or creates one when getDataSetIdForModule returns 0.
    */
   private void saveOrUpdateDataSet(String name, int wlId, List<DataRecordDto> records) {
      long id = dataSetDao.getDataSetIdForModule(10103, wlId);
      if (id != 0) {
         moduleService.updateDataRecords(10103, wlId, records);
      } else {
         saveDataSet(name, wlId, records);
      }
   }

   /**
    * Converts and validates each set record into a TreeMap keyed by id. Duplicate ids or names
    * throw WatchListException, and missing device groups are created because the validator is
    * called with createMissing set to true.
    */
   private Map<Long, SnmpOidSet> validateOidSetRecords(List<DataRecordDto> records) {
      Map<Long, SnmpOidSet> oidSetMap = new TreeMap<>();
      Set<String> names = new HashSet<>();
      SnmpDeviceGroupsValidator groupsValidator = new SnmpDeviceGroupsValidator(snmpService);
      for (DataRecordDto rec : records) {
         SnmpOidSet oidSet = null;
         try {
            oidSet = toOidSet(rec);
         } catch (Exception e) {
            // onInvalidRecord always throws, so oidSet is never null past this point.
            onInvalidRecord(OID_SET_FILE_NAME, rec, e);
         }

         if (oidSetMap.put(oidSet.getId(), oidSet) != null) {
            throw new WatchListException(OID_SET_FILE_NAME + ": duplicate OID Set ID: " + oidSet.getId());
         }

         trimOidSetValues(oidSet);

         try {
            validateOidSet(oidSet);
            validateDeviceGroup(groupsValidator, oidSet, true);
         } catch (Exception e) {
            onInvalidRecord(OID_SET_FILE_NAME, rec, e);
         }

         // Names are compared after trimming, so two names that differ only in surrounding spaces
         // count as duplicates.
         if (!names.add(oidSet.getName())) {
            throw new WatchListException(OID_SET_FILE_NAME + ": duplicate OID Set name: " + oidSet.getName());
         }
      }
      return oidSetMap;
   }

   /**
    * Groups item records by set, and item records whose set is not in the archive are logged and
    * skipped. A record that fails to convert stops the import. Each group is then checked for
    * size, OID format and duplicate OIDs and names, and sorted by OID, while types stay as the
    * ordinals read from the file.
    */
   private Map<SnmpOidSet, List<SnmpOidSetItem>> validateOidSetItemRecords(Map<Long, SnmpOidSet> oidSetMap,
         List<DataRecordDto> records) {
      // Keys are ordered and matched by set id alone.
      Map<SnmpOidSet, List<SnmpOidSetItem>> items = new TreeMap<>(Comparator.comparingLong(SnmpOidSet::getId));
      for (DataRecordDto rec : records) {
         try {
            long id = getOidSetID(rec);
            SnmpOidSet oidSet = oidSetMap.get(id);
            if (oidSet != null) {
               items.computeIfAbsent(oidSet, k -> new ArrayList<>()).add(toOidSetItem(rec));
            } else {
               log.warn(OID_SET_ITEMS_FILE_NAME + ": line " + rec.getId()
                     + ". OID set item skipped, OID set not found: " + id);
            }
         } catch (Exception e) {
            onInvalidRecord(OID_SET_ITEMS_FILE_NAME, rec, e);
         }
      }

      items.forEach((k, v) -> {
         try {
            validateItemsSize(v);
            validateDuplicateItems(v);
            validateDuplicateNames(v);
         } catch (Exception e) {
            throw new WatchListException(OID_SET_ITEMS_FILE_NAME
                  + ": set " + k.getId() + ". " + e.getMessage());
         }
         sortItems(v);
      });
      return items;
   }

   private static void onInvalidRecord(String fileName, DataRecordDto rec, Exception e) throws WatchListException {
      String msg = e instanceof WatchListException
            ? e.getMessage()
            : e.getClass().getSimpleName() + ": " + e.getMessage();
      throw new WatchListException(fileName + ": line " + rec.getId() + ". " + msg, e);
   }

   @Override
   public SnmpObjectsSet getObjectsSet(long osId) {
      // Throws EntityNotFoundException for an unknown set; the objects come in stored record
      // order.
      SnmpObjectsSet objSet = getSnmpOidSet(osId, SnmpOidService::toObjectsSet);
      List<SnmpObject> objects = getOidSetItems(osId, SnmpOidService::toSnmpObject);
      objSet.setObjects(objects);
      return objSet;
   }

   /** {@inheritDoc} */
   @Override
   public SnmpOidSet saveObjectsSet(SnmpObjectsSet objSet, boolean overwrite) {
      // Objects become items with a trimmed OID, name and type name, and blank values become null.
      List<SnmpOidSetItem> items;
      if (objSet.getObjects() != null && !objSet.getObjects().isEmpty()) {
         items = objSet.getObjects().stream().map(SnmpOidService::toOidSetItem)
               .collect(Collectors.toList());
      } else {
         items = Collections.emptyList();
      }

      // The rule expression is checked only against the custom names given in the objects; names
      // filled in later from the stored forest are not known yet.
      if (StringUtils.isNotEmpty(objSet.getRuleExpr())) {
         Set<String> oidNames = items.stream().map(SnmpOidSetItem::getName)
               .collect(Collectors.toSet());
         SnmpValidator.validate(objSet.getRuleExpr(), oidNames);
      }

      // The set is always saved with id 0 and the caller's overwrite flag, so an existing set is
      // matched only by name, and missing device groups are created.
      SnmpOidSet oidSet = new SnmpOidSet(0, StringUtils.trim(objSet.getName()), objSet.getInterval());
      oidSet.setDeviceGroup(StringUtils.trim(objSet.getDeviceGroup()));
      oidSet.setRuleExpr(StringUtils.trim(objSet.getRuleExpr()));
      oidSet.setDisabled(!objSet.isEnabled());
      oidSet = saveSnmpOidSet(oidSet, overwrite, true);

      // With no objects, the stored items of an overwritten set are left as they were.
      if (items.isEmpty()) {
         return oidSet;
      }

      saveSnmpOidSetItems(oidSet.getId(), items);

      return oidSet;
   }

   /**
    * Create SNMP groups if they do not exist
    */
   @Override
   public void synchronizeGroups() {
      // Column 3 of each set record is the device group. Any exception is logged here, so none
      // reaches the caller.
      try {
         DataSetDto ds = dataSetDao.getDataSetForModule(10103, 1);
         if (ds != null && ds.getDataRecords() != null) {
            SnmpDeviceGroupsValidator groupsValidator = new SnmpDeviceGroupsValidator(snmpService);
            for (DataRecordDto rec : ds.getDataRecords()) {
               String group = StringUtils.trim(rec.getValue(3));
               groupsValidator.validate(group, true);
            }
         }
      } catch (Exception e) {
         log.error("SNMP groups synchronization failed", e);
      }
   }

   /**
    * Creates an internal data set with a name made unique by dataSetService and assigns it to
    * watch list wlId of module 10103.
    */
   private void saveDataSet(String name, int wlId, List<DataRecordDto> records) {
      DataSetDto ds = new DataSetDto(records);
      ds.setName(dataSetService.getUniqueDataSetName(String.valueOf(10103), name));
      ds.setInternal(true);
      moduleService.assignDataSetToWatchList(10103, wlId, ds);
   }

   private SnmpOidSet getSnmpOidSet(long osId) {
      return getSnmpOidSet(osId, SnmpOidService::toOidSet);
   }

   /**
    * A linear scan converts the first record with this id; no match, or no records at all, throws
    * EntityNotFoundException.
    */
   private <R> R getSnmpOidSet(long osId, Function<DataRecordDto, R> converter) {
      DataSetDto ds = dataSetDao.getDataSetForModule(10103, 1);
      if (ds != null && ds.getDataRecords() != null) {
         for (DataRecordDto rec : ds.getDataRecords()) {
            if (osId == getOidSetID(rec)) {
               return converter.apply(rec);
            }
         }
      }
      throw new EntityNotFoundException("OID set not found: " + osId);
   }

   /**
    * Removes the first record with the id from the data set's own list, so osDS holds the
    * shortened list for the later write. It returns the removed record, whose name goes into the
    * delete log.
    */
   private DataRecordDto removeOidSet(DataSetDto ds, long oidSetId) throws EntityNotFoundException {
      if (ds == null) {
         log.warn("OID Set data set not found");
         throw new DataSetNotFoundException();
      }

      if (ds.getDataRecords() != null) {
         Iterator<DataRecordDto> iter = ds.getDataRecords().iterator();
         while (iter.hasNext()) {
            DataRecordDto rec = iter.next();
            if (getOidSetID(rec) == oidSetId) {
               iter.remove();
               log.debug("OID set removed: " + rec.getValue(ITEM_NAME_IDX));
               return rec;
            }
         }
      }

      throw new EntityNotFoundException("OID Set not found: " + oidSetId);
   }

   /**
    * Builds a new list without the set's items and returns it only when something was removed;
    * null tells the caller not to write.
    */
   private List<DataRecordDto> removeOidSetItems(DataSetDto ds, long oidSetId) {
      if (ds == null) {
         log.debug("OID Set Items data set not found");
         return null;
      }

      if (ds.getDataRecords() != null) {
         List<DataRecordDto> newRecords = new ArrayList<>(ds.getDataRecords().size());
         for (DataRecordDto rec : ds.getDataRecords()) {
            if (getOidSetID(rec) != oidSetId) {
               newRecords.add(rec);
            }
         }
         int removed = ds.getDataRecords().size() - newRecords.size();
         log.debug("Remove " + removed + " OID Set items, leave " + newRecords.size() + " items");
         return (removed > 0) ? newRecords : null;
      }
      return null;
   }

   /**
    * Set record columns are 0 id, 1 name, 2 interval count, 3 device group, 4 rule expression. A
    * commented record means a disabled set and is uncommented before parsing.
    */
   private static SnmpOidSet toOidSet(DataRecordDto rec) {
      String[] values = rec.getStringValues();
      boolean disabled = WatchListUtils.isComment(values);
      if (disabled) {
         WatchListUtils.uncomment(values);
      }

      long id = Long.parseLong(values[0]);
      int interval = toCronInterval(values[2]);

      SnmpOidSet os = new SnmpOidSet();
      os.setId(id);
      os.setName(values[1]);
      os.setInterval(interval);
      os.setDeviceGroup(values[3]);
      os.setRuleExpr(values[4]);
      os.setDisabled(disabled);
      return os;
   }

   /**
    * Reads the same columns as toOidSet except the id, with enabled being the inverse of the
    * comment mark.
    */
   private static SnmpObjectsSet toObjectsSet(DataRecordDto rec) {
      String[] values = rec.getStringValues();
      boolean enabled = !WatchListUtils.isComment(values);
      if (!enabled) {
         WatchListUtils.uncomment(values);
      }

      SnmpObjectsSet os = new SnmpObjectsSet();
      os.setName(values[1]);
      os.setInterval(toCronInterval(values[2]));
      os.setDeviceGroup(values[3]);
      os.setRuleExpr(values[4]);
      os.setEnabled(enabled);

      return os;
   }

   /**
    * Reverse of toOidSet: a disabled set is written as a commented record.
    */
   private static DataRecordDto toDataRecord(SnmpOidSet os) {
      DataRecordDto rec = new DataRecordDto(new String[] {
            String.valueOf(os.getId()), os.getName(), toCronCount(os.getInterval()),
            os.getDeviceGroup(), os.getRuleExpr() });
      if (os.isDisabled()) {
         rec.comment(true);
      }
      return rec;
   }

   /**
    * The stored count is the interval divided by 10: "6" gives 60, and toCronCount(60) gives "6".
    * validateInterval keeps intervals at multiples of 10, so the division loses nothing.
    */
   private static int toCronInterval(String cronCount) {
      return Integer.parseInt(cronCount) * 10;
   }

   private static String toCronCount(int interval) {
      return String.valueOf(interval / 10);
   }

   /**
    * Column 3 holds the OidType ordinal. A non-numeric or out-of-range value becomes a
    * WatchListException, which the import reports with the file name and record id.
    */
   private static SnmpOidSetItem toOidSetItem(DataRecordDto rec) {
      String[] values = rec.getStringValues();
      SnmpOidSetItem item = new SnmpOidSetItem(values[ITEM_OID_IDX], values[ITEM_NAME_IDX]);
      try {
         item.setType(OidType.values()[Integer.parseInt(values[ITEM_TYPE_IDX])]);
      } catch (Exception e) {
         throw new WatchListException("Invalid OID type: " + values[ITEM_TYPE_IDX]);
      }
      return item;
   }

   /**
    * Blank fields become null, and a missing name is later filled from the stored forest by
    * setItemTypesAndNames.
    */
   private static SnmpOidSetItem toOidSetItem(SnmpObject obj) {
      SnmpOidSetItem item = new SnmpOidSetItem(
            StringUtils.trimToNull(obj.getOid()),
            StringUtils.trimToNull(obj.getCustomName()));
      item.setType(OidType.getByName(StringUtils.trimToNull(obj.getType())));
      return item;
   }

   /**
    * Unlike toOidSetItem, a bad type column here lets the raw parse or index exception propagate.
    */
   private static SnmpObject toSnmpObject(DataRecordDto rec) {
      String[] values = rec.getStringValues();
      SnmpObject obj = new SnmpObject();
      obj.setOid(values[ITEM_OID_IDX]);
      obj.setCustomName(values[ITEM_NAME_IDX]);
      obj.setType(OidType.values()[Integer.parseInt(values[ITEM_TYPE_IDX])].toString());
      return obj;
   }

   private static List<DataRecordDto> toDataRecordsList(SnmpOidSet oidSet, List<SnmpOidSetItem> items) {
      List<DataRecordDto> records = new ArrayList<DataRecordDto>(items.size());

      String oidSetIdStr = oidSet.isDisabled() ? "@@@" + oidSet.getId() : String.valueOf(oidSet.getId());
      for (SnmpOidSetItem osItem : items) {
         records.add(new DataRecordDto(new String[] { oidSetIdStr,
               osItem.getName(), osItem.getOidString(), String.valueOf(osItem.getType().ordinal()) }));
      }
      return records;
   }

   /**
    * Reads column 0 as a long after removing the comment mark when present, so disabled records
    * still sort and match by id.
    */
   private static long getOidSetID(DataRecordDto rec) {
      String v = rec.getValue(0);
      return Long.parseLong(WatchListUtils.isComment(v)
            ? WatchListUtils.uncomment(v)
            : v);
   }

   /**
    * A blank name becomes null and fails validateOidSet, while group and rule are only trimmed, so
    * a blank group becomes an empty string rather than null.
    */
   private static void trimOidSetValues(SnmpOidSet oidSet) {
      oidSet.setName(StringUtils.trimToNull(oidSet.getName()));
      oidSet.setDeviceGroup(StringUtils.trim(oidSet.getDeviceGroup()));
      oidSet.setRuleExpr(StringUtils.trim(oidSet.getRuleExpr()));
   }

   /**
    * Name and device group must be non-null after trimming, and the interval must be a positive
    * multiple of 10.
    */
   private static void validateOidSet(SnmpOidSet os) throws WatchListException {
      if (os.getName() == null) {
         throw new WatchListException("OID Set name is a required field");
      }
      if (os.getDeviceGroup() == null) {
         throw new WatchListException("OID Set device group is a required field");
      }
      validateInterval(os);
   }

   private static void validateDeviceGroup(SnmpDeviceGroupsValidator groupsValidator, SnmpOidSet os, boolean createMissing) {
      groupsValidator.validate(os.getDeviceGroup(), createMissing);
   }

   private static void validateInterval(SnmpOidSet os) throws WatchListException {
      if (os.getInterval() <= 0 || os.getInterval() % 10 != 0) {
         throw new WatchListException("Invalid OID Set cron interval: " + os.getInterval());
      }
   }

   /**
    * The limit of 64 items per set applies both when saving and when importing.
    */
   private static void validateItemsSize(List<SnmpOidSetItem> itemsList) {
      if (itemsList.size() > 64) {
         throw new IllegalArgumentException("Too many OIDs selected, maximum 64 OIDs expected, but actual "
               + itemsList.size() + " selected");
      }
   }

   private static void validateDuplicateItems(List<SnmpOidSetItem> itemsList) {
      Set<String> oids = newSet(itemsList.size());
      Pattern oidPattern = Pattern.compile("\\d+(\\.\\d+)*");
      for (SnmpOidSetItem item : itemsList) {
         if (!oidPattern.matcher(item.getOidString()).matches()) {
            throw new IllegalArgumentException("Invalid OID format: " + item.getOidString());
         }

         if (!oids.add(item.getOidString())) {
            throw new WatchListException("Duplicate OID: " + item.getOidString());
         }
      }
   }

   /**
    * Names are required and unique within a set, so a custom name may not equal another item's
    * name once default names have been filled in.
    */
   private static void validateDuplicateNames(List<SnmpOidSetItem> itemsList) {
      Set<String> names = newSet(itemsList.size());
      for (SnmpOidSetItem item : itemsList) {
         if (StringUtils.isEmpty(item.getName())) {
            throw new WatchListException("OID name not provided: " + item.getOidString());
         }

         if (!names.add(item.getName())) {
            throw new WatchListException("Duplicate OID name/alias: " + item.getName());
         }
      }
   }

   /**
    * A depth-first walk in list order: each inner node is passed with a null type before its
    * children, and each leaf is classified by accept from its direct parent prev. Roots are walked
    * with a null parent, so root leaves are scalars.
    */
   private static void oidWalk(SnmpOidDto prev, List<OidNode> nodeList, BiConsumer<SnmpOidDto, OidType> consumer) {
      for (OidNode node : nodeList) {
         if (node.children != null) {
            consumer.accept(node.dto, null); // inform current table
            oidWalk(node.dto, node.children, consumer);
         } else {
            accept(prev, node.dto, consumer);
         }
      }
   }

   /**
    * Uses the same stack technique as getSnmpOidForest, on raw DTOs. oidList must be sorted by
    * compareOid so that every prefix comes before the OIDs it prefixes.
    */
   private static List<OidNode> buildOidForest(List<SnmpOidDto> oidList) {
      // building a selected forest
      List<OidNode> rootList = new ArrayList<>();
      Deque<OidNode> prevNodeStack = new ArrayDeque<>();
      // for each OID in the selected list, the list is sorted
      for (SnmpOidDto dto : oidList) {
         OidNode curNode = new OidNode(dto);
         OidNode prevNode = prevNodeStack.peek();
         if (prevNode != null) {
            // finding where to add new node
            int l = maxCommonPrefix(dto.getOid(), prevNode.dto.getOid());
            while (prevNode != null && l < prevNode.dto.getOid().length) {
               prevNodeStack.poll();
               prevNode = prevNodeStack.peek();
            }

            if (prevNode != null) {
               // adding new node to the nearest common prefix node
               prevNode.addChild(curNode);
               // put current node to the stack
               prevNodeStack.push(curNode);
               continue;
            }
         }

         rootList.add(curNode);
         // put current node to the stack
         prevNodeStack.push(curNode);
      }
      return rootList;
   }

   private static void accept(SnmpOidDto prevNode, SnmpOidDto leafNode, BiConsumer<SnmpOidDto, OidType> consumer) {
      if (prevNode != null && isTable(prevNode)) {
         if (isIndex(leafNode)) {
            consumer.accept(leafNode, OidType.INDEX);
         } else {
            consumer.accept(leafNode, OidType.TABLE);
         }
      } else {
         consumer.accept(leafNode, OidType.SCALAR);
      }
   }

   private static boolean isTable(SnmpOidDto dto) {
      return (dto.getFlags() & TABLE_FLAG) != 0;
   }

   private static boolean isTrap(SnmpOidDto dto) {
      return dto.getType() == TRAP_TYPE || dto.getType() == NOTIF_TYPE;
   }

   private static boolean isIndex(SnmpOidDto dto) {
      return (dto.getFlags() & INDEX_FLAG) != 0;
   }

   /**
    * Expects a sorted list and keeps only the last of each run of equal neighbours, by nulling the
    * earlier ones and compacting. Example: a, a, a, b nulls indexes 0 and 1 and returns a new list
    * of a, b; with no duplicates, the same list is returned.
    */
   private static List<SnmpOidDto> removeDuplicateOIDs(List<SnmpOidDto> oidList) {
      int duplicateCnt = 0;
      for (int i = 1; i < oidList.size(); i++) {
         byte[] prevOid = oidList.get(i - 1).getOid();
         byte[] curOid = oidList.get(i).getOid();
         if (compareOid(prevOid, curOid) == 0) {
            log.debug("Duplicate OID: " + ASCIIUtils.decode(curOid));
            oidList.set(i - 1, null);
            duplicateCnt++;
         }
      }

      if (duplicateCnt == 0) {
         return oidList;
      }

      List<SnmpOidDto> res = new ArrayList<>(oidList.size() - duplicateCnt);
      for (SnmpOidDto dto : oidList) {
         if (dto != null) {
            res.add(dto);
         }
      }
      log.debug("Remove " + duplicateCnt + " duplicate OIDs");
      return res;
   }

   private static void sort(List<SnmpOidDto> oidList) {
      oidList.sort((dto1, dto2) -> compareOid(dto1.getOid(), dto2.getOid()));
   }

   private static void sortItems(List<SnmpOidSetItem> itemsList) {
      itemsList.sort((item1, item2) -> compareOid(item1.getOid(), item2.getOid()));
   }

   /*
    * It is assumed that xx.0 must follow right after xx: xx.0 < xx.1
    * In the opposite case business logic error may occurs
    */
   private static int compareOid(byte[] oid1, byte[] oid2) {
      // Orders OIDs numerically per component without parsing, assuming no leading zeros: a
      // shorter digit run is a smaller number, and runs of equal length compare by their first
      // differing byte, which res holds until the run ends. Example: 1.3.9 vs 1.3.10: '9' vs '1'
      // makes res positive, but 1.3.10 is longer and its next byte is a digit, so -1 is returned.
      int limit = Math.min(oid1.length, oid2.length);
      int res = 0;
      for (int i = 0; i < limit; i++) {
         byte b1 = oid1[i];
         byte b2 = oid2[i];

         // When one run ends earlier, its component has fewer digits and so is smaller: for 1.5.2
         // vs 1.12, '.' meets '2' in the second component and -1 is returned.
         if (b1 == SEPARATOR) {
            if (b2 != SEPARATOR) {
               return -1;
            }
            if (res != 0) {
               return res;
            }
         } else {
            if (b2 == SEPARATOR) {
               return 1;
            }
            if (res == 0 && b1 != b2) {
               res = b1 - b2;
            }
         }
      }

      // Past the shared length, res decides only if it is set and the longer OID's run also ends
      // there; otherwise the longer OID is greater, so 1.2 sorts before 1.2.0 and 1.2.5 before
      // 1.2.50.
      if (oid1.length > oid2.length) {
         return res != 0 && oid1[limit] == SEPARATOR ? res : 1;
      } else if (oid1.length < oid2.length) {
         return res != 0 && oid2[limit] == SEPARATOR ? res : -1;
      } else {
         return res;
      }
   }

   private static int maxCommonPrefix(byte[] oid1, byte[] oid2) {
      int limit = Math.min(oid1.length, oid2.length);
      for (int i = 0; i < limit; i++) {
         if (oid1[i] != oid2[i]) {
            return componentPrefix(oid1, oid2, i);
         }
      }
      return componentPrefix(oid1, oid2, limit);
   }

   // Shortens a common prefix to whole components, e.g. 1.3.6.1 and 1.3.6.10 share only 1.3.6.
   private static int componentPrefix(byte[] oid1, byte[] oid2, int len) {
      // If len ends a component in both OIDs, the prefix is already whole. Otherwise it backs up
      // to the start of the partial component and drops the dot before it, giving 0 when even the
      // first components differ.
      if ((len == oid1.length || oid1[len] == SEPARATOR) && (len == oid2.length || oid2[len] == SEPARATOR)) {
         return len;
      }
      while (len > 0 && oid1[len - 1] != SEPARATOR) {
         len--;
      }
      return Math.max(len - 1, 0);
   }

   /**
    * Leftmost binary search over records ordered by set id: on a match, high moves to mid instead
    * of returning, until low meets high. Example: ids 1, 2, 2, 3 and id 2: mid 1 matches so high =
    * 1, mid 0 is smaller so low = 1, then low == high returns 1. An absent id gives -1.
    */
   private static int findFirst(List<DataRecordDto> records, long oidSetId) {
      int low = 0;
      int high = records.size() - 1;

      while (low <= high) {
         int mid = (low + high) >>> 1;
         int cmp = Long.compare(getOidSetID(records.get(mid)), oidSetId);
         if (cmp < 0) {
            low = mid + 1;
            continue;
         }
         if (cmp > 0) {
            high = mid - 1;
            continue;
         }
         if (low == high) {
            return mid;
         }
         high = mid;
      }

      return -1;
   }

   /**
    * Sizes a HashSet so that size elements fit under the default 0.75 load factor without
    * rehashing, never below 16; 64 items give a capacity of 86.
    */
   private static <E> Set<E> newSet(int size) {
      return new HashSet<>(Math.max((int) (size / .75f) + 1, 16));
   }

   /**
    * Builds a display entry for an item that is not in the store, marked selected and custom, with
    * its name as alias; the item's type must be set because its ordinal is read.
    */
   private static SnmpOid itemToSnmpOid(SnmpOidSetItem item) {
      SnmpOid oid = new SnmpOid();
      oid.setOid(item.getOidString());
      oid.setType(item.getType().ordinal());
      oid.setFlags(item.getType() == OidType.INDEX ? INDEX_FLAG : 0);
      oid.setAlias(item.getName());
      oid.setSelected(true);
      oid.setCustom(true);
      return oid;
   }

   /**
    * Pairs the display entity built from a stored DTO with the DTO's raw OID bytes, which
    * getSnmpOidForest compares while placing nodes.
    */
   private static class Node {

      final SnmpOid entity;
      final byte[] oid;

      private Node(SnmpOidDto dto) {
         entity = DtoUtils.dtoToSnmpOid(dto);
         oid = dto.getOid();
      }
   }

   /**
    * children stays null for leaves, and oidWalk and removeTraps use that null test to tell leaves
    * from inner nodes.
    */
   private static class OidNode {

      final SnmpOidDto dto;

      List<OidNode> children;

      public OidNode(SnmpOidDto dto) {
         this.dto = dto;
      }

      void addChild(OidNode child) {
         if (children == null) {
            children = new ArrayList<>(8);
         }
         children.add(child);
      }
   }

   /**
    * Consumer for oidWalk that moves through the sorted items in step with the stored leaves.
    * Matched items get their OidType and a default name, and items passed over must already have a
    * type. It counts index columns per table so the caller can compare expected and selected
    * counts, and it records which table each table with a selected column augments.
    */
   private static class OidTypeSetter implements BiConsumer<SnmpOidDto, OidType> {

      private final Iterator<SnmpOidSetItem> itemIter;
      // iterator is expected to be not empty
      private SnmpOidSetItem item;
      /**
       * The current inner node when it has TABLE_FLAG, otherwise null; set on each null-type call.
       */
      private SnmpOidDto table;
      /**
       * Accessible index columns seen so far under the current inner node, whether selected or
       * not.
       */
      private int tableIdxCnt;
      /**
       * Set once any column of the current table is selected. The table's index count is then
       * added to expectedIndexesCnt when the next inner node starts or the getter is called, so
       * index columns ordered after the selected column are still counted.
       */
      private boolean saveExpectedIndexesCnt = false;

      /**
       * Maps each decoded table OID with a selected column to the decoded OID it augments, or to
       * null for a base table.
       */
      private final Map<String, String> augments = new HashMap<>();
      /**
       * expectedIndexesCnt sums the accessible index columns of every table with a selected
       * column, and indexesCnt counts the selected index columns.
       */
      private int expectedIndexesCnt;
      private int indexesCnt;

      private OidTypeSetter(List<SnmpOidSetItem> itemList) {
         itemIter = itemList.iterator();
         // An empty list throws NoSuchElementException here; saveSnmpOidSetItems calls
         // setItemTypesAndNames only for non-empty lists.
         item = itemIter.next();
      }

      private int getIndexesCnt() {
         return indexesCnt;
      }

      /**
       * The flag makes each table's count fold in only once, so calling this both from accept and
       * after the walk is safe.
       */
      private int getExpectedIndexesCnt() {
         if (saveExpectedIndexesCnt) {
            expectedIndexesCnt += tableIdxCnt;
            saveExpectedIndexesCnt = false;
         }
         return expectedIndexesCnt;
      }

      /** {@inheritDoc} */
      @Override
      public void accept(SnmpOidDto node, OidType type) {
         // A null type marks an inner node: the previous table's pending count is folded in and
         // counting restarts, also for inner nodes without TABLE_FLAG.
         if (type == null) {
            // new table encountered
            table = isTable(node) ? node : null;
            getExpectedIndexesCnt(); // save current expected indexes count
            tableIdxCnt = 0; // reinitialize current table indexes count
            return; // next node
         }

         // Index columns are counted only when accessible, since selecting a NOACCESS column
         // throws below.
         if (type == OidType.INDEX && node.getAccess() != NOACCESS) {
            tableIdxCnt++;
         }

         if (item == null) {
            return; // no more selected items
         }

         // compare the current node OID with the next selected from the items list
         int cmp;
         // Items ordered before this leaf matched no stored leaf, including items that name an
         // inner node, so they are treated as custom and must carry a type.
         while ((cmp = compareOid(node.getOid(), item.getOid())) > 0) {
            checkNotNullItemType();

            if (!itemIter.hasNext()) {
               // there are custom OIDs or etc objects
               item = null;
               break;
            }
            item = itemIter.next();
         }

         if (cmp != 0) {
            return; // next node
         }
         if (node.getAccess() == NOACCESS) {
            // internal error
            throw new IllegalArgumentException("NOACCESS OID is selected: " + item);
         }
         // set OID item type
         item.setType(type);
         // set OID name if not provided
         if (StringUtils.isEmpty(item.getName())) {
            item.setName(node.getName());
         }

         // Scalars need no table bookkeeping, while a table or index column records its table's
         // augments target and marks the table's index count as expected.
         if (type == OidType.SCALAR) {
            return; // next node
         } else if (table == null) {
            log.error("Unknown table for node " + node); // should never be on invariant
            return; // next node
         }

         // save augment of the table
         augments.put(ASCIIUtils.decode(table.getOid()),
               node.getAugments() == null ? null : ASCIIUtils.decode(node.getAugments()));
         saveExpectedIndexesCnt = true;
         if (type == OidType.INDEX) {
            indexesCnt++;
         }
      }

      /**
       * Items left after the walk lie beyond the last stored leaf, so each of them must already
       * have a type; the current item is checked too, which passes when it was matched.
       */
      public void validateRestItemsTypes() {
         if (item != null) {
            checkNotNullItemType();
            while (itemIter.hasNext()) {
               item = itemIter.next();
               checkNotNullItemType();
            }
         }
      }

      private void checkNotNullItemType() {
         if (item.getType() == null) {
            throw new IllegalArgumentException("Type is required for Custom OID: " + item);
         }
      }

      /**
       * At most one selected table may be a base table with null augments, and a second one
       * throws. For each augmenting table, the chain is followed through the map to a table with
       * no recorded target, and a final table that is not among the keys is logged. Example: T2
       * augments T1 and only T2 is selected, so the chain ends at T1, which is not a key, and T1
       * is reported.
       */
      public void validateAugments() {
         if (augments.isEmpty()) {
            return;
         }

         String base = null;
         Set<String> notFoundAugments = null;
         for (Map.Entry<String, String> entry : augments.entrySet()) {
            String a = entry.getValue();
            if (a == null) {
               if (base == null) {
                  base = entry.getKey();
                  continue;
               }
               throw new IllegalArgumentException("OIDs from different tables are selected: "
                     + base + " and " + entry.getKey()
                     + ". You can select OIDs from several tables only if "
                     + "one is a base table and other are augmented.");
            }

            // follow the augments chain to its end
            String tmp;
            while ((tmp = augments.get(a)) != null) {
               a = tmp;
            }

            if (!augments.containsKey(a)) {
               if (notFoundAugments == null) {
                  notFoundAugments = new HashSet<>();
               }
               notFoundAugments.add(a);
            }
         }

         if (notFoundAugments != null) {
            for (String a : notFoundAugments) {
               log.warn("Augments table not found or not selected: " + a);
            }
         }
      }
   }
}
