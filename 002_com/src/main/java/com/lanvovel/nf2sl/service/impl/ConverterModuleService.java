/*
 * Manages converter modules on top of the generic module service. It loads and unloads them
 * through the output service, applies edits to custom parameters and output templates, and
 * maintains the output data sets that record which template fields a converter emits and in what
 * order. Each output data set holds two-integer records, field id then position. setModuleOutput
 * and exportModuleOutput read that layout; importModuleOutput and updateModuleOutput write it
 * after checking the selection against the converter's output template. On upload,
 * onModuleUploaded creates an internal data set for each watch list that lacks one, or prunes
 * stale records from an existing one, and an inner assigner routes generic watch list operations
 * to the converter DAO.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ModuleOutput;
import com.lanvovel.nf2sl.data.dto.OutputTemplateDto;
import com.lanvovel.nf2sl.data.dto.OutputTemplateField;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.ConverterModuleProxy;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.ModuleBackup;
import com.lanvovel.nf2sl.service.exception.DataSetNotFoundException;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.ModuleException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.scheduling.WatchListConfiguratorTask;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converter module service implementation
 */
public class ConverterModuleService extends AbstractModuleService<ConverterModule, ConverterModuleDto>
        implements IConverterModuleService
{
    private static final Log log = LogFactory.getLog(ConverterModuleService.class);


    /**
     * Used by onModuleUploaded for unique data set names and for reading and updating records;
     * updateModuleOutput writes through the inherited dsService instead.
     */
    private IDataSetService dataSetService;


    @Override
    public void setDataSetService(IDataSetService dataSetService)
    {
        this.dataSetService = dataSetService;
    }

    @Override
    public ConverterModule getModuleByNativeId(int id)
    {
        // The base lookup result is passed through setModuleOutput, so each converter carrying an
        // output template gets its current output attached.
        return setModuleOutput(super.getModuleByNativeId(id));
    }

    /**
     * For each converter with an output template, builds a ModuleOutput named after the watch list
     * whose id equals the converter's dfsId. If a data set is stored for that dfsId, the fields
     * come from its records in position order, along with its modified date and user; otherwise
     * the template's own fields are used. The same module object is mutated and returned.
     */
    private ConverterModule setModuleOutput(ConverterModule cm)
    {
        for (ConverterDto cvt : cm.getConverters())
        {
            if (cvt.hasOutputTemplate())
            {
                DataSetDto ds = dataSetDao.getDataSetByDfsId(cvt.getDfsId());
                ModuleOutput out = new ModuleOutput();
                // The name stays null when no watch list of the module has this id.
                out.setName(getWatchListNameByDfsId(cm, cvt.getDfsId()));
                out.setOutputTemplate(cvt.getOutputTemplate());
                if (ds == null)
                {
                    log.warn("Output data set not found for dfsId " + cvt.getDfsId());
                    // In this fallback the output lists every template field in template order,
                    // with no modified date or user.
                    out.setFields(cvt.getOutputTemplate().getFields());
                }
                else
                {
                    out.setFields(recordsToOutputTemplateFields(ds.getDataRecords()));
                    out.setModifiedDate(ds.getModifiedDate());
                    out.setUser(ds.getUser());
                }
                cvt.setOutput(out);
            }
        }
        return cm;
    }

    /**
     * Linear search that returns null when the module has no watch lists or none has this id.
     */
    private static String getWatchListNameByDfsId(ConverterModule cm, int dfsId)
    {
        if (cm.getWatchLists() != null)
        {
            for (WatchListDto wl : cm.getWatchLists())
            {
                if (wl.getId() == dfsId)
                {
                    return wl.getName();
                }
            }
        }
        return null;
    }

    /**
     * Turns stored records into fields ordered by position. The second value of each record is the
     * position and the first is the field id, and both are parsed as ints, so a non-numeric value
     * throws NumberFormatException. For example, records ("17","1") and ("5","0") yield fields 5
     * then 17.
     */
    private static List<OutputTemplateField> recordsToOutputTemplateFields(List<DataRecordDto> records)
    {
        List<OutputTemplateField> tmplFields = new ArrayList<>(records.size());
        for (DataRecordDto rec : records)
        {
            // The record id is overwritten with the position only so the sort below can use it,
            // which alters the caller's DataRecordDto objects.
            rec.setId(Integer.parseInt(rec.getValue(1))); // set order
        }
        // Sorts the passed list in place, so the caller's list is reordered too.
        records.sort(Comparator.comparingInt(DataRecordDto::getId));
        for (DataRecordDto rec : records)
        {
            // Only the id is set here; exportModuleOutput swaps in the template's field to get the
            // label and description.
            tmplFields.add(new OutputTemplateField(Integer.parseInt(rec.getValue(0)))); // field id expected
        }
        return tmplFields;
    }

    /**
     * Runs the whole check, save and notify sequence under the connection lock. It rejects an id
     * of 0, an unknown id, or a moduleId that differs from the stored one. It then copies the
     * read-only file name, name and enabled flag from the stored module, so the client cannot
     * change them. The module is saved only if its custom parameters or output template differ
     * from the stored ones. Returns the reloaded module with its output attached.
     */
    @Override
    public ConverterModule updateModule(ConverterModule module)
    {
        connectionContext.lock();
        try
        {
            if (module.getId() == 0)
            {
                throw new IllegalArgumentException("Module ID is not provided");
            }
            ConverterModuleDto oldDto = converterModuleDao.getModule(module.getId());
            if (oldDto == null)
            {
                throw new IllegalArgumentException("Module not found: " + module.getId());
            }
            // The moduleId sent by the client must match the one stored under this id.
            if (oldDto.getModuleId() != module.getModuleId())
            {
                throw new IllegalArgumentException("Inconsistent moduleId and id");
            }
            ConverterModule moduleOld = dtoToEntity(oldDto);

            // restore read-only parameters
            module.setFileName(moduleOld.getFileName());
            module.setName(moduleOld.getName());
            module.setEnabled(moduleOld.isEnabled());

            // Collects each changed parameter, so audit entries with old and new values can be
            // written after the save.
            ParamChangeActionImpl changes = new ParamChangeActionImpl();
            boolean needUpdate = CustomParamUtils.validateCustomParameters(moduleOld, module, changes);
            // Called on its own rather than or-ed with the line above, so the template check runs
            // whatever the parameter result.
            if (TemplateUtils.validateOutputTemplate(moduleOld, module))
            {
                needUpdate = true;
            }
            if (needUpdate)
            {
                // Runs before the DAO update and before the module command, so any exception it
                // throws stops both.
                customValidation(moduleOld, module); // custom validation
                log.info("Save or update converter module: " + moduleOld.getModuleId());
                // The parameters are stored first; the command to the loaded module follows and
                // may still throw RuleModuleException.
                converterModuleDao.updateCustomParams(entityToDto(module));
                sendUpdateConverterModuleCmd(moduleOld, module);

                // One rollback-capable audit entry per changed parameter, written only once the
                // save and the command have returned.
                for (ParamChangeActionImpl.Change c : changes.getChanges())
                {
                    appLogService.saveCtrlLogRollbackSupport(LogLevel.INFO, "cm.update", moduleOld.getModuleId(),
                            c.getName(), c.getOldValue(), c.getNewValue());
                }
                appLogService.sendRefresh("cm.href");
            }
            else
            {
                log.info("Converter parameters not changed: " + moduleOld.getModuleId());
            }

            // reload the stored module
            return setModuleOutput(getModule(module.getId()));
        }
        finally
        {
            // Releasing the lock in finally frees it on validation errors and on command failures
            // alike.
            connectionContext.unlock();
        }
    }

    /**
     * Writes the selected output fields as CSV: a header row, then one row per stored record in
     * position order, giving id, label and description. The label and description come from the
     * converter's template; an id missing from the template keeps the bare field built from the
     * record. A missing converter, template or data set throws before anything is written.
     */
    @Override
    public void exportModuleOutput(int cvtId, int dfsId, OutputStream outputStream) throws IOException
    {
        ConverterDto cvt = getConverterByDfsId(dfsId);
        DataSetDto ds = getDataSetByDfsId(dfsId);
        Map<Integer, OutputTemplateField> fieldIds = TemplateUtils.outputTemplateToMap(cvt.getOutputTemplate());
        List<OutputTemplateField> fields = recordsToOutputTemplateFields(ds.getDataRecords());
        try
        {
            // The printer is flushed but never closed, which leaves the caller's stream open.
            CSVPrinter csv = new CSVPrinter(new OutputStreamWriter(outputStream), CSVUtils.CSV_FORMAT);
            csv.printRecord("### Field ID", "### Label", "### Description");

            for (OutputTemplateField fld : fields)
            {
                fld = fieldIds.getOrDefault(fld.getId(), fld);
                csv.printRecord(fld.getId(), fld.getLabel(), fld.getDescription());
            }

            csv.flush();
        }
        catch (IOException e)
        {
            // Write errors are rethrown wrapped as NfiException.
            throw new NfiException("Watch list export failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads CSV records and parses the first value of each as a field id; row order becomes the
     * new positions. All checking and saving is delegated to updateModuleOutput.
     */
    @Override
    public void importModuleOutput(int cvtId, int dfsId, InputStream inputStream) throws IOException
    {
        List<DataRecordDto> records = new ArrayList<>();
        // No charset is given, so the platform default charset is used; closing the reader also
        // closes the input stream.
        try (Reader reader = new InputStreamReader(inputStream))
        {
            CSVUtils.readDataRecords(reader, records, 0);
        }
        log.debug("Read " +records.size() + " output fields");
        List<OutputTemplateField> tmplFields = new ArrayList<>(records.size());
        for (DataRecordDto rec : records)
        {
            // A non-numeric id throws NumberFormatException before anything is stored.
            tmplFields.add(new OutputTemplateField(Integer.parseInt(rec.getValue(0)))); // field id expected
        }
        ModuleOutput mOut = new ModuleOutput(tmplFields);
        updateModuleOutput(cvtId, dfsId, mOut);
    }

    /**
     * Validates a user's field selection and replaces the data set records with it. Every id must
     * exist in the template and appear only once, otherwise IllegalArgumentException is thrown and
     * nothing is saved. Positions follow list order, so a selection of 5 then 17 yields records
     * ("5","0") and ("17","1"). Template key fields left unselected are reported in a NOTICE log
     * entry but do not block the save.
     */
    @Override
    public ModuleOutput updateModuleOutput(int cvtId, int dfsId, ModuleOutput output)
    {
        // A null or empty selection is rejected before any lookup.
        if (CollectionUtils.isEmpty(output.getFields()))
        {
            throw new IllegalArgumentException("No output fields selected");
        }
        ConverterDto cvt = getConverterByDfsId(dfsId);
        DataSetDto ds = getDataSetByDfsId(dfsId);
        Map<Integer, OutputTemplateField> fieldIds
                = TemplateUtils.outputTemplateToMap(cvt.getOutputTemplate());
        // Key fields are removed from this map as they are selected, so whatever remains
        // afterwards is the set of unselected key fields.
        Map<Integer, OutputTemplateField> fieldKeys
                = TemplateUtils.outputTemplateToKeyMap(cvt.getOutputTemplate());
        Set<Integer> selected = new HashSet<>();
        List<DataRecordDto> records = new ArrayList<>(output.getFields().size());
        int i = 0;

        for (OutputTemplateField fld : output.getFields())
        {
            if (fieldIds.containsKey(fld.getId()))
            {
                // add returns false for the second occurrence of an id, which is then rejected as
                // a duplicate.
                if (selected.add(fld.getId()))
                {
                    // record is of two fields: 1 - field id, 2 - position, both integer
                    records.add(new DataRecordDto(new String[] {String.valueOf(fld.getId()), Integer.toString(i++)}));
                    // Has no effect when the field is not a key field.
                    fieldKeys.remove(fld.getId());
                }
                else
                {
                    throw new IllegalArgumentException("Duplicate field id selected: " + fld.getId());
                }
            }
            else
            {
                throw new IllegalArgumentException(String.format("Output field id \"%d\" not found for dfs id %d",
                        fld.getId(), dfsId));
            }
        }

        if (!fieldKeys.isEmpty()) // some key fields haven't been selected by the user
        {
            List<String> labels = new ArrayList<>(fieldKeys.size());
            fieldKeys.forEach((k,f) -> labels.add(f.getLabel()));
            // Only a notice; the records are still replaced.
            appLogService.saveCtrlLog(LogLevel.NOTICE, "cm.output.key.not.selected", cvtId, labels, dfsId);
        }

        // replace the "dataRecords" table content
        dsService.updateDataRecords(ds, records);

        // The same output object is filled in from the data set and the template, then returned.
        output.setName(ds.getName());
        output.setOutputTemplate(cvt.getOutputTemplate());
        output.setUser(ds.getUser());
        output.setModifiedDate(ds.getModifiedDate());
        return output;
    }

    /**
     * The converter is looked up only after the DAO confirms that this dfsId has an output
     * template. A missing converter or template throws EntityNotFoundException.
     */
    private ConverterDto getConverterByDfsId(int dfsId)
    {
        // When the first query returns an empty list, the second query is skipped and cvt stays
        // null.
        ConverterDto cvt = converterModuleDao.getDfsIdsWithOutputTemplate(List.of(dfsId)).isEmpty() ? null
                : converterModuleDao.getConverterByDfsId(dfsId);
        if (cvt == null)
        {
            throw new EntityNotFoundException("Converter not found for dfs id " + dfsId);
        }
        if (!cvt.hasOutputTemplate())
        {
            throw new EntityNotFoundException("Output template not found for dfs id " + dfsId);
        }
        return cvt;
    }

    /**
     * Throws DataSetNotFoundException, unlike setModuleOutput, which falls back to the template
     * fields.
     */
    private DataSetDto getDataSetByDfsId(int dfsId)
    {
        DataSetDto ds = dataSetDao.getDataSetByDfsId(dfsId);
        if (ds == null)
        {
            throw new DataSetNotFoundException("Output data set not found for dfs id " + dfsId);
        }
        return ds;
    }

    @Override
    protected void loadModule(ConverterModule module) throws IOException
    {
        // The module is loaded into the output service before its watch list configuration task is
        // handed to the task manager.
        outputService.loadConverterModule(module);
        taskManager.execute(new WatchListConfiguratorTask(springThis, List.of(ConverterModuleProxy.proxy(module))));
    }

    @Override
    protected void unloadModule(ConverterModule module) throws IOException
    {
        outputService.unloadConverterModule(module);
    }

    @Override
    protected void beforeModuleEnable(ConverterModuleDto dto)
    {
        // no pre-checks required
    }

    @Override
    protected void afterModuleEnabled(ConverterModuleDto dto)
    {
        // The message code is chosen from the enabled state held by dto.
        String msgCode = dto.isEnabled() ? "cm.enable" : "cm.disable";
        appLogService.saveCtrlLog(LogLevel.INFO, msgCode, dto.getFileName());
    }

    @Override
    protected List<ModuleBackup<?>> onModuleDeleted(ConverterModuleDto dto)
    {
        // create audit record
        appLogService.saveCtrlLog(LogLevel.INFO, "cm.delete", dto.getFileName());
        // Because null is returned, deleteIndependentConverterModules adds no backups for this
        // module.
        return null; // ignore all associated delete execution artifacts
    }

    /**
     * For each converter with an output template, finds the watch list with the same id and checks
     * its template. If no data set is assigned, builds an internal one that lists every template
     * field in template order and assigns it. Otherwise it drops records whose field id is no
     * longer in the template, and saves only when something was dropped. Returns at once if there
     * are no converters or no watch lists.
     */
    @Override
    protected void onModuleUploaded(ConverterModuleDto dto)
    {
        // assign auto generated data record templates to the module
        if (CollectionUtils.isEmpty(dto.getConverters()))
        {
            return; // nothing to do
        }
        if (CollectionUtils.isEmpty(dto.getWatchLists()))
        {
            return; // nothing to do
        }

        // create watch lists
        for (ConverterDto c : dto.getConverters())
        {
            if (c.hasOutputTemplate())
            {
                // Throws if no watch list matches or its template is invalid, ending the
                // processing of the remaining converters.
                WatchListDto wl = getWatchListByDfsId(dto, c.getDfsId());
                if (wl.getDataSet() == null) // not assigned, create new
                {
                    DataSetDto ds = new DataSetDto();
                    // The name is made unique from the converter id and the watch list name.
                    ds.setName(dataSetService.getUniqueDataSetName(c.getId(), wl.getName()));
                    ds.setTemplate(wl.getTemplate());
                    ds.setDataRecords(outputTemplateToDataRecords(c.getOutputTemplate()));
                    ds.setInternal(true); // this is not user DS but converter's output one
                    wl.setDataSet(ds);
                    // The data set is also attached to the in-memory watch list above, so dto
                    // reflects the assignment.
                    assignDataSetToWatchList(dto.getId(), wl.getId(), ds);
                    log.debug("Data set is assigned to the watch list: " + wl.getName());
                }
                else
                {
                    // test output to template correlation and update data records.
                    List<DataRecordDto> records = dataSetService.getDataRecordsList(wl.getDataSet().getId());
                    // A null result means every record still matches, so no write is made.
                    records = correlateOutputTemplateAndDataRecords(c.getOutputTemplate(), records);
                    if (records != null)
                    {
                        dataSetService.updateDataRecords(wl.getDataSet(), records);
                    }
                }
            }
        }
    }

    @Override
    protected ConverterModuleDto entityToDto(ConverterModule module)
    {
        return DtoUtils.converterToDto(module);
    }

    @Override
    protected ConverterModule dtoToEntity(ConverterModuleDto dto)
    {
        return DtoUtils.dtoToConverter(dto);
    }

    @Override
    public List<ConverterModule> findConverterModules(String fingerprint)
    {
        List<ConverterModuleDto> dtoList = converterModuleDao.findConverterModules(fingerprint);
        return dtoListToEntityList(dtoList);
    }

    /**
     * Deletes each module the DAO reports as independent and collects the backups each deletion
     * returns. If any deletion throws, the backups gathered so far are restored and the failure is
     * rethrown as ModuleException; otherwise the backups are returned to the caller.
     */
    @Override
    public List<ModuleBackup<?>> deleteIndependentConverterModules()
    {
        List<ConverterModuleDto> modules = converterModuleDao.findIndependentConverterModules();
        List<ModuleBackup<?>> backups = new ArrayList<>(modules.size() + 1);
        try
        {
            for (ConverterModuleDto m : modules)
            {
                List<ModuleBackup<?>> tmp = deleteModule(m.getId());
                if (tmp != null)
                {
                    backups.addAll(tmp);
                }
            }
            return backups;
        }
        catch (Exception e)
        {
            restoreBackups(backups);
            throw new ModuleException("Converter delete failed: " + e.getMessage(), e);
        }
    }

    /**
     * Enables or disables, one at a time, the modules the DAO lists for the policy. A failure on
     * one module is logged and audited as a warning, and the loop goes on with the rest.
     */
    @Override
    public void enableDependantConverterModules(long policyId, boolean enable)
    {
        List<ConverterModuleDto> modules = enable
                ? converterModuleDao.findConverterModulesToBeEnabled(policyId)
                : converterModuleDao.findConverterModulesToBeDisabled(policyId);

        for (ConverterModuleDto m : modules)
        {
            try
            {
                springThis.enableModule(m.getId(), enable, false);
            }
            catch (Exception e)
            {
                log.warn(e.getMessage(), e);
                String msgCode = enable ? "cm.enable.failed" : "cm.disable.failed";
                appLogService.saveCtrlLog(LogLevel.WARNING, msgCode, e.getMessage());
            }
        }
    }

    /**
     * Skipped when the new module is disabled or there is no connection, in which case the stored
     * change stands alone. Both the old and the new module are proxied; an IOException is rethrown
     * as RuleModuleException.
     */
    private void sendUpdateConverterModuleCmd(ConverterModule moduleOld, ConverterModule moduleNew) throws NfiException
    {
        if (moduleNew.isEnabled() && connectionContext.isConnected()) // disabled module is not loaded to the NFI
        {
            try
            {
                outputService.updateModule(ConverterModuleProxy.proxy(moduleOld), ConverterModuleProxy.proxy(moduleNew));
            }
            catch (IOException e)
            {
                log.warn("Converter module custom parameters update failed", e);
                throw new RuleModuleException("Module custom parameters update failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    protected ConverterWatchListAssigner getWLAssigner()
    {
        // A new assigner is created on each call.
        return new ConverterWatchListAssigner();
    }


    /**
     * Returns the watch list whose id equals dfsId, after checking that its stored template has
     * exactly two fields, both number types, to match the id and position record layout. A missing
     * template throws NfiException, and a missing watch list throws IllegalArgumentException.
     */
    private WatchListDto getWatchListByDfsId(ConverterModuleDto dto, int dfsId)
    {
        for (WatchListDto wl : dto.getWatchLists())
        {
            if (wl.getId() == dfsId)
            {
                WatchListTemplate tmpl = converterModuleDao.getWatchListTemplate(dto.getId(), dfsId);
                if (tmpl == null)
                {
                    throw new NfiException("Internal error, watch list template not found: " + dfsId);
                }
                List<TemplateField> tmplFields = tmpl.getFields();
                if (tmplFields.size() != 2)
                {
                    throw new IllegalArgumentException("Invalid watch list output template size: " + dfsId);
                }
                // the first field should be of type "integer" whatever its format is (numeric or hex)
                if (!(tmplFields.get(0).getField().getType() instanceof TmplNumberFieldTypeDto))
                {
                    throw new IllegalArgumentException("Invalid watch list output template field id type: " + dfsId);
                }
                // the second field should be of type "integer" whatever its format is (numeric or hex)
                if (!(tmplFields.get(1).getField().getType() instanceof TmplNumberFieldTypeDto))
                {
                    throw new IllegalArgumentException("Invalid watch list output template field order type: " + dfsId);
                }
                return wl;
            }
        }
        throw new IllegalArgumentException("Invalid converter module, watch list " + dfsId + " not found");
    }

    /**
     * Produce data record list assuming the following assumptions are true:
     * 1) template fields are of type "integer"
     * 2) the first field is the output field id, the second is the output field position in the output record
     * @param tmpl Output template
     * @return List of data records
     */
    private static List<DataRecordDto> outputTemplateToDataRecords(OutputTemplateDto tmpl)
    {
        List<DataRecordDto> records = new ArrayList<>(tmpl.getFields().size());
        int i = 0;
        for (OutputTemplateField fld : tmpl.getFields())
        {
            // Template fields 5, 17 and 9 become ("5","0"), ("17","1") and ("9","2").
            records.add(new DataRecordDto(new String[] {String.valueOf(fld.getId()), Integer.toString(i++)}));
        }
        return records;
    }

    /**
     * Link data records and output fields identifiers
     * @param tmpl Output template
     * @param records Data records
     * @return Records whose field ids exist in the template, or null if all records match
     */
    private static List<DataRecordDto> correlateOutputTemplateAndDataRecords(OutputTemplateDto tmpl,
                                                                             List<DataRecordDto> records)
    {
        List<DataRecordDto> out = new ArrayList<>(records.size());
        Map<Integer, ?> fieldIds = TemplateUtils.outputTemplateToMap(tmpl);
        for (DataRecordDto rec : records) // for each data record
        {
            // A non-numeric first value throws NumberFormatException.
            int id = Integer.parseInt(rec.getValue(0)); // first field is id
            if (fieldIds.containsKey(id))
            {
                out.add(rec);
            }
        }
        // With records for ids 5 and 17 and a template holding only 5, a list with just the record
        // for 5 is returned. If both ids are in the template, or the records are empty, null is
        // returned.
        return out.size() != records.size() ? out : null;
    }


    /**
     * Plugs converter DAO lookups into the generic watch list assigner; as an inner class it reads
     * the outer service's DAOs and passes the outer data set, connection and log services to the
     * base constructor.
     */
    private class ConverterWatchListAssigner extends WatchListAssigner<ConverterModule>
    {

        protected ConverterWatchListAssigner()
        {
            super(ConverterModuleService.this.dataSetDao, ConverterModuleService.this.dsService,
                    ConverterModuleService.this.connectionContext, ConverterModuleService.this.appLogService);
        }

        @Override
        protected IConfigurableModule toConfigurableModule(ConverterModule module)
        {
            return ConverterModuleProxy.proxy(module);
        }

        @Override
        protected ConverterModule findService(long moduleId)
        {
            return getModule(moduleId);
        }

        @Override
        protected WatchListDto findWatchList(long moduleId, int watchListId)
        {
            return converterModuleDao.getWatchList(moduleId, watchListId);
        }

        @Override
        protected WatchListTemplate findWatchListTemplate(long serviceId, int watchListId)
        {
            return converterModuleDao.getWatchListTemplate(serviceId, watchListId);
        }

        @Override
        protected DataSetDto getAssignedDataSet(long serviceId, int wlId)
        {
            return converterModuleDao.getAssignedDataSet(serviceId, wlId);
        }

        @Override
        protected void updateWatchList(WatchListDto wl)
        {
            converterModuleDao.updateWatchList(wl);
        }

        @Override
        protected boolean updateCmdAllowed(ConverterModule module)
        {
            return module.isEnabled(); // disabled modules are not loaded, therefore update command is to be rejected
        }

        @Override
        protected void enableWL(ConverterModule svc, WatchListDto wl)
        {
            // Stores the enabled flag of wl for this module id and watch list id.
            converterModuleDao.enableWatchList(svc.getId(), wl.getId(), wl.isEnabled());
        }

        @Override
        protected void notifyWatchListStatusChanged(ConverterModule svc, WatchListDto wl)
        {
            // no action is to be taken
        }
    }
}
