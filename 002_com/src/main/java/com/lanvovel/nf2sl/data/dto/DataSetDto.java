/*
 * Carries a data set between storage, listings and serialization as a plain bean. Constructors and
 * setters fill it, and getters return the same references without copying. Only equals, hashCode
 * and clone add behaviour. Identity rests on id alone, so two instances with different names,
 * records or counts still compare equal and hash alike, and any two instances still at id 0 are
 * equal. clone is shallow: the copy shares the record, module, converter and service lists, the
 * user and the template with the original.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.Service;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Data set assignable to watch lists with its template. Records are stored in slots
 * (slotCount 0: one slot without slot numbering); operations not yet merged into the records are
 * counted in opsTotal. Data sets with the same id are equal. The modules, converters and services
 * using the data set are filled for listings and are not written out.
 */
public class DataSetDto implements Cloneable {

    private long id;
    private String name;
    private boolean internal;
    /**
     * Starts true, so a set built by any constructor is editable until setEditable(false) is
     * called.
     */
    private boolean editable = true;
    /**
     * Only the list constructor derives total from the records; setDataRecords leaves it
     * unchanged, so callers must keep the two in step themselves.
     */
    private int total;
    private int opsTotal;
    /**
     * hasSlots is true only for a positive count, so 0 and any negative value both read as
     * unslotted.
     */
    private int slotCount;
    private Date modifiedDate;
    private SimpleUserDto user;
    private WatchListTemplate template;
    private List<DataRecordDto> dataRecords;
    private List<PolicyModuleDto> modules;
    private List<ConverterModuleDto> converters;
    private List<Service> services;

    public DataSetDto() {
    }

    public DataSetDto(long id) {
        this.id = id;
    }

    /**
     * Reading size throws NullPointerException on a null list; the list itself is kept, not
     * copied, so later changes to it show here while total stays at the count taken now.
     */
    public DataSetDto(List<DataRecordDto> dataRecords) {
        this.dataRecords = dataRecords;
        this.total = dataRecords.size();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getOpsTotal() {
        return opsTotal;
    }

    public void setOpsTotal(int opsTotal) {
        this.opsTotal = opsTotal;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }

    public boolean hasSlots() {
        return slotCount > 0;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public SimpleUserDto getUser() {
        return user;
    }

    public void setUser(SimpleUserDto user) {
        this.user = user;
    }

    public WatchListTemplate getTemplate() {
        return template;
    }

    public void setTemplate(WatchListTemplate template) {
        this.template = template;
    }

    public List<DataRecordDto> getDataRecords() {
        return dataRecords;
    }

    /**
     * total is not recalculated here; e.g. replacing 10 records with 3 still reports 10 until
     * setTotal(3) is called.
     */
    public void setDataRecords(List<DataRecordDto> dataRecords) {
        this.dataRecords = dataRecords;
    }

    @XmlTransient
    public List<PolicyModuleDto> getModules() {
        return modules;
    }

    public void setModules(List<PolicyModuleDto> modules) {
        this.modules = modules;
    }

    @XmlTransient
    public List<ConverterModuleDto> getConverters() {
        return converters;
    }

    public void setConverters(List<ConverterModuleDto> converters) {
        this.converters = converters;
    }

    @XmlTransient
    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, e.g. two sets with id 5 and different names are equal; hashCode
        // uses the same id, so the two stay consistent in hash sets and maps.
        return this == o || o instanceof DataSetDto && id == ((DataSetDto) o).getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * Declared to throw the checked CloneNotSupportedException even though the class is Cloneable,
     * so callers must still catch it.
     */
    @Override
    public DataSetDto clone() throws CloneNotSupportedException {
        return (DataSetDto) super.clone();
    }
}
