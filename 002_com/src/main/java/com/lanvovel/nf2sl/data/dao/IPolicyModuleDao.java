/*
 * Extends the generic module access for policy modules with storage of related records: content
 * policy ranks, found by fingerprint and defragmented; watch lists and their templates;
 * dependencies between modules; packages; and custom validators. Packages and validators are tied
 * together by an int package id.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.CustomValidatorDto;
import com.lanvovel.nf2sl.data.dto.DependencyDto;
import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.List;

public interface IPolicyModuleDao extends IModuleDao<PolicyModuleDto> {

	void updateCronIntsAndCustParams(PolicyModuleDto pModule);

	boolean isEnabled(int i);

	public abstract List<ContentPolicyRank> getAllContentPolicies();

	public abstract List<ContentPolicyRank> findContentPoliciesByFingerprint(String fingerpr);

	void updateContentPolicies(List<ContentPolicyRank> cpRanks);

	void contentPoliciesRankDefragmentation();

	List<WatchListDto> findWatchLists(long moduleID, boolean tmpls);

	void deleteUnusedWatchListTemplates();

	void saveDependency(DependencyDto dependency);

	void deleteDependencies(long pModuleId);

	List<DependencyDto> getAllDependencies();

	List<PackageDto> getAllPackages();

	void savePackage(PackageDto pkgDto);

	void deletePackage(int pkgId);

	List<Long> getUnpackedPolices();

	PackageDto getPackage(int pkgId);

	PackageDto getPackageByFileName(String fileName);

	List<CustomValidatorDto> getAllValidators();

	/**
	 * Validators are grouped by the same int package id that getPackage and deletePackage use.
	 */
	List<CustomValidatorDto> getValidatorsByPkgId(int pkgId);

	void deletePkgValidators(int pkgId);

	void saveValidator(CustomValidatorDto cfvDto);

}
