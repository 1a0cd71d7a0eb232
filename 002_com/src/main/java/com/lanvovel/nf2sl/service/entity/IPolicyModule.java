package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;

import java.util.List;

/**
 * A rule (policy) module, as entity or as DTO.
 */
public interface IPolicyModule extends IModule {

    long getId();

    List<ContentPolicyDto> getContentPolicies();

    List<CronPolicyDto> getCronPolicies();
}
