/*
 * Upgrades one stored agent by adding a credentials watch list at the front of its watch lists
 * and, where possible, moving credentials from an AWS credentials file into it. The agent is saved
 * with the new watch list before any file is read, so later early returns still leave that list in
 * place. If the agent's first custom parameter names a readable absolute path, or is empty and the
 * default profile file has profiles, each profile with both keys becomes a four-value record. The
 * records are stored as an internal, encrypted data set on the new watch list. Read failures end
 * in a warning control log asking for manual reconfiguration rather than an exception.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.security.crypto.keygen.KeyGenerators;

import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.profiles.ProfileFileLocation;

public class AwsAgentUpgradeAction implements IDataBaseUpdateAction {

	private final Log log = LogFactory.getLog(getClass());

	@Override
	public void update(Session session, ApplicationContext appContext) throws SQLException {
		final IUpdaterDao dao = (IUpdaterDao) appContext.getBean(IUpdaterDao.class);
		final IUpdaterService updService = (IUpdaterService) appContext.getBean(IUpdaterService.class);
		final IDataSetService dsService = (IDataSetService) appContext.getBean(IDataSetService.class);
		final IApplicationLogService logService =
				(IApplicationLogService) appContext.getBean(IApplicationLogService.class);

		// No agent with this id means there is nothing to upgrade, so the step ends without
		// changes.
		ConfigurableAgentDto agent = dao.getAgent(102010);
		if (agent == null) {
			log.debug("AWS agent not found");
			return;
		}

		// Ids are shifted before the insert so the new list can take id 1 without a clash;
		// existing ids 1 and 2 become 2 and 3.
		agent.getWatchLists().forEach(wl -> wl.setId(wl.getId() + 1));
		agent.getWatchLists().add(0, buildProfilesWatchList());
		// Runs after the insert, so the agent passed in already holds the new watch list.
		updService.correlateTemplates(agent);
		dao.saveAgent(agent);
		log.debug("Save AWS agent and profiles configuration list");

		if (CollectionUtils.isEmpty(agent.getCustomParams())) {
			log.debug("AWS agent empty custom parameters");
			return;
		}
		// Only the first custom parameter is read; its value is used as a file path and may be
		// empty, which selects the default location.
		String cred = ((CustomParameterDto) agent.getCustomParams().get(0)).getValue();
		final List<DataRecordDto> records = new ArrayList<>();

		try {
			final ProfileFile f = getProfile(cred, logService);
			if (f == null) {
				log.debug("AWS agent no credentials file");
				return;
			}
			log.debug("Found " + f.profiles().size() + " aws profiles");
			// Profiles lacking either key are skipped; the region falls back to us-east-1. Value
			// order matches the field order built in buildProfilesWatchList.
			f.profiles().forEach((name, p) -> {
				Optional<String> keyId = p.property("aws_access_key_id");
				Optional<String> secret = p.property("aws_secret_access_key");
				if (keyId.isPresent() && secret.isPresent()) {
					records.add(new DataRecordDto(new String[] {
							name,
							keyId.get(),
							secret.get(),
							p.property("region").orElse("us-east-1")
					}));
				}
			});

		} catch (Exception e) {
			// Any parse failure stops the import after the agent was saved; the warning names the
			// given path, or the resolved default path when the parameter is empty.
			log.error("AWS credentials read failed: " + cred, e);
			onManualActionRequired(getAwsCredentialsPathString(cred), logService);
			return;
		}
		if (records.isEmpty()) {
			log.debug("AWS agent: no credentials");
			return;
		}

		log.debug("Saving " + records.size() + " aws profiles");
		saveDataSet(dao, dsService, agent, records);

		// This notice is written only after the data set has been saved.
		logService.saveCtrlLog(LogLevel.WARNING,
				"Amazon VPC Flow Logs input: AWS credentials were moved from the file \""
						+ getAwsCredentialsPathString(cred)
						+ "\" to AWS Credentials tab and the credentials file is no longer needed and can be removed");
	}

	/**
	 * Returns null whenever nothing should be imported, and logs a manual-action warning where a
	 * file was expected but cannot be used.
	 */
	private ProfileFile getProfile(String cred, IApplicationLogService logService) {
		if (StringUtils.isEmpty(cred)) {
			log.debug("AWS agent: empty credentials parameter");
			// When an instance id is set, the default file is never imported; a warning is raised
			// only if that file exists and is readable.
			if (NativeUtils.AWS_INSTANCE_ID != null) {
				log.debug("AWS instance installation");
				var credPath =  ProfileFileLocation.credentialsFilePath();
				if (Files.isRegularFile(credPath) && Files.isReadable(credPath)) {
					onManualActionRequired(credPath.toString(), logService);
				}
				return null;
			}
			ProfileFile pf = ProfileFile.defaultProfileFile();
			if (pf.profiles().isEmpty()) {
				log.debug("AWS agent: no default credentials file or it is empty");
				return null;
			}
			return pf;
		}
		log.debug("AWS agent: importing credentials " + cred);
		var credPath = Path.of(cred);
		// A relative path is rejected even if the file exists.
		if (!credPath.isAbsolute() || !Files.isRegularFile(credPath) || !Files.isReadable(credPath)) {
			log.debug("AWS agent: credentials file not found");
			onManualActionRequired(credPath.toString(), logService);
			return null;
		}

		var pf = ProfileFile.builder()
				.type(ProfileFile.Type.CREDENTIALS)
				.content(credPath)
				.build();
		Optional<Path> configFile = ProfileFileLocation.configurationFileLocation();
		// The credentials file is combined with the configuration file when one exists, so
		// properties such as region can come from either; otherwise the credentials file alone is
		// returned.
		return configFile.map(path -> ProfileFile.aggregator().addFile(pf).addFile(
				ProfileFile.builder()
						.type(ProfileFile.Type.CONFIGURATION)
						.content(path)
						.build()).build())
				.orElse(pf);
	}

	private static void onManualActionRequired(String cred, IApplicationLogService logService) {
		logService.saveCtrlLog(LogLevel.WARNING,
				"Amazon VPC Flow Logs input: Reading credentials from file  \"" + cred
				+ "\" failed. Please reconfigure Amazon VPC Flow Logs input on \"AWS Credentials\" tab");
	}

	/**
	 * A non-empty value is returned unchanged; an empty one is replaced by the SDK's default
	 * credentials path, or by a fixed text if that lookup throws.
	 */
	private static String getAwsCredentialsPathString(String cred) {
		if (StringUtils.isEmpty(cred)) {
			try {
				cred = ProfileFileLocation.credentialsFilePath().toAbsolutePath().toString();
			} catch (Exception e) {
				// the path is only used for a message, so fall back to the usual location
				cred = "~/.aws/credentials";
			}
		}
		return cred;
	}

	/**
	 * The agent key is reused if stored, otherwise generated and stored first, so the encryptor
	 * below always has a key.
	 */
	private void saveDataSet(IUpdaterDao dao, IDataSetService dsSvc, ConfigurableAgentDto agent, List<DataRecordDto> records) {
		String key = dao.getAgentKey(agent.getId());
		if (key == null) {
			key = KeyGenerators.string().generateKey();
			dao.saveAgentKey(agent.getId(), key);
		}
		// Index 0 is the credentials watch list inserted by update.
		final WatchListDto wl = (WatchListDto) agent.getWatchLists().get(0);
		DataSetDto ds = new DataSetDto();
		ds.setName(dsSvc.getUniqueDataSetName(agent.getId(), wl.getName()));
		ds.setTemplate(wl.getTemplate());
		ds.setDataRecords(records);
		ds.setInternal(true);
		// The data set must be attached before encryptDataSet, which is given the watch list
		// rather than the data set.
		wl.setDataSet(ds);
		PasswordEncryptor encryptor = new PasswordEncryptor(key);
		encryptor.encryptDataSet(wl);
		dsSvc.saveOrUpdateDataSet(ds, 0L, 0);
		dao.assignDataSet(wl, agent.getId());
		log.debug("AWS profiles data set is assigned to a watch list: " + wl.getName());
	}

	private static WatchListDto buildProfilesWatchList() {
		TemplateDto tmpl = new IpfixTemplateDto();
		// Three string fields and one password field, in the same order as the record values and
		// the four option labels below.
		tmpl.setFields(Arrays.asList(buildStringField(), buildStringField(), buildPasswordField(), buildStringField()));
		// The fingerprint is computed only after the fields are set, since it is derived from the
		// template.
		tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));

		final WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
				new WLFieldOption("Profile name"),
				new WLFieldOption("Access key ID"),
				new WLFieldOption("Secret access key"),
				new WLFieldOption("Default region")));
		// Id 1 is the slot freed by the id shift in update.
		final WatchListDto wl = new WatchListDto(1, "AWS Credentials", wlTmpl);
		wl.setEnabled(true);
		return wl;
	}

	private static TemplateField buildStringField() {
		final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94, Integer.valueOf(0));
		fldDef.setType(new TmplStringFieldTypeDto("string", null));
		final TemplateField tmplFld = new TemplateField(fldDef, 255);
		return tmplFld;
	}

	private static TemplateField buildPasswordField() {
		final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, Integer.valueOf(39001));
		fldDef.setType(new TmplPasswordFieldTypeDto("password"));
		final TemplateField tmplFld = new TemplateField(fldDef, 255);
		return tmplFld;
	}

}
