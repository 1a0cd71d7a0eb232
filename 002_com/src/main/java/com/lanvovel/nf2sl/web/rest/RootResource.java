package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.web.entity.PceServerElement;
import com.lanvovel.nf2sl.web.entity.RootElement;
import com.lanvovel.nf2sl.web.entity.VersionElement;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.HrefUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/")
public class RootResource extends NfiResource {
	private String application;
	private String buildNumber;
	private String buildDate;
	private String copyright;
	private int apiVersion;

	@Required
	public void setApplication(String application) {
		this.application = application;
	}

	@Required
	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
		log.info("buildNumber: " + buildNumber);
	}

	@Required
	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
		log.info("buildDate: " + buildDate);
	}

	@Required
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	@Required
	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
		log.info("apiVersion: " + apiVersion);
	}

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public RootElement getRootElement() {
		RootElement e = new RootElement();
		// The inherited uriInfo supplies the request base, so the links match the address the
		// client used.
		e.href = HrefUtils.getRootHref(uriInfo);
		// Works because RootElement must be a VersionElement subtype to pass here, so the root
		// shares the version fields.
		setVersion(e);
		e.setCopyright(copyright);
		e.setOs(getOS());
		// Each collection is built with a null second argument, and the agents collection with
		// two. The result is a link set covering all resource families.
		e.setRuleSets(CollectionsFactory.getRuleSetsCollection(uriInfo, null));
		e.setRuleModules(CollectionsFactory.getPolicyModulesCollection(uriInfo, null));
		e.setConverterModules(CollectionsFactory.getConverterModulesCollection(uriInfo, null));
		e.setServices(CollectionsFactory.getServicesCollection(uriInfo, null));
		e.setDataSets(CollectionsFactory.getDataSetsCollection(uriInfo, null));
		e.setMessages(CollectionsFactory.getMessagesCollection(uriInfo, null));
		e.setTemplates(CollectionsFactory.getTemplatesCollection(uriInfo, null));
		e.setServer(new PceServerElement());
		e.setUpdaters(CollectionsFactory.getUpdatersCollection(uriInfo, null));
		e.setAgents(CollectionsFactory.getAgentsCollection(uriInfo, null, null));
		return e;
	}

	@GET
	@Path("version")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public VersionElement getVersion() {
		VersionElement e = new VersionElement();
		e.href = HrefUtils.getVersionHref(uriInfo);
		setVersion(e);
		return e;
	}

	/**
	 * Keeps both endpoints reporting identical version data from the injected fields.
	 */
	private void setVersion(VersionElement e) {
		e.setApplication(application);
		e.setBuildNumber(buildNumber);
		e.setBuildDate(buildDate);
		e.setApiVersion(apiVersion);
	}

	/**
	 * Returns a fixed label for Windows and Linux; any other system is reported by its raw name.
	 */
	private String getOS() {
		if (NativeUtils.IS_OS_WINDOWS) {
			return "Windows";
		} else if (NativeUtils.IS_OS_LINUX) {
			return "Linux";
		}
		return NativeUtils.OS_NAME;
	}
}
