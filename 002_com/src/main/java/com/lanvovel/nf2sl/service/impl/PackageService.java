/*
 * Installs, enables, disables, deletes and re-synchronizes module sets: zip archives holding a
 * manifest.xml, policy and converter modules, data-set files and validator jars. An install unzips
 * to a temporary directory and reads the manifest. It checks version and platform, then uploads
 * policies and then converters. It saves dependencies, moves the zip into the packages directory
 * and records it through the DAO, then replaces validators. Each step collects backups that the
 * catch block restores in reverse category order. Mutating public methods hold connectionContext's
 * lock and call installPackage, enableAndGet and deletePackage through the injected springThis
 * reference rather than directly.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dto.ControllerLogDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DependencyDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.ICustomValidatorsService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IModuleService;
import com.lanvovel.nf2sl.service.IPackageService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IWatchListService;
import com.lanvovel.nf2sl.service.entity.IModule;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.ModuleBackup;
import com.lanvovel.nf2sl.service.exception.IncompatibleVersionException;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.exception.RuleSetException;
import com.lanvovel.nf2sl.service.io.DataSetDefinition;
import com.lanvovel.nf2sl.service.io.IPackageDefinitionFactory;
import com.lanvovel.nf2sl.service.io.IPackageDefinitionReader;
import com.lanvovel.nf2sl.service.io.ModuleAction;
import com.lanvovel.nf2sl.service.io.ModuleDefinition;
import com.lanvovel.nf2sl.service.io.ModuleDependencyDefinition;
import com.lanvovel.nf2sl.service.io.PackageDefinition;
import com.lanvovel.nf2sl.service.io.Platform;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class PackageService extends ConnectionAwareService implements IPackageService {

	private static final Log log = LogFactory.getLog( PackageService.class );

	/**
	 * Matched case-insensitively when scanning the packages directory, so "A.ZIP" is picked up
	 * too.
	 */
	private static final String PKG_SUFFIX = ".zip";
	/**
	 * Looked up first at the unpack root, then depth-first in subdirectories.
	 */
	private static final String PKG_MANIFEST = "manifest.xml";

	private IPolicyModuleDao policyDao;
	private IConverterModuleDao converterDao;
	private IPolicyModuleService policyService;
	private IConverterModuleService converterService;
	private IDataSetService dataSetService;
	private IApplicationLogService appLogService;
	private ICustomValidatorsService validatorsService;
	private IPackageDefinitionFactory packageDefinitionFactory;
	/**
	 * Always ends with a separator once setPackagesDir ran, so plain string concatenation builds
	 * valid child paths.
	 */
	private String packagesDir;
	private String packagesDirBak;
	/**
	 * Compared against package and module versions by VersionUtils.versionIncompatible; an
	 * incompatible result blocks uploads and enabling.
	 */
	private String nfoVersion;
	/**
	 * Self-reference used for the calls to installPackage, enableAndGet and deletePackage instead
	 * of calling them on this.
	 */
	private IPackageService springThis;

	@Override
	public void setPolicyDao( IPolicyModuleDao policyDao ){
		this.policyDao = policyDao;
	}

	@Override
	public void setConverterDao( IConverterModuleDao converterDao ){
		this.converterDao = converterDao;
	}

	@Override
	public void setPolicyService( IPolicyModuleService policyService ){
		this.policyService = policyService;
	}

	@Override
	public void setConverterService( IConverterModuleService converterService ){
		this.converterService = converterService;
	}

	@Override
	public void setDataSetService( IDataSetService dataSetService ){
		this.dataSetService = dataSetService;
	}

	@Override
	public void setAppLogService( IApplicationLogService appLogService ){
		this.appLogService = appLogService;
	}

	@Override
	public void setValidatorsService( ICustomValidatorsService validatorsService ){
		this.validatorsService = validatorsService;
	}

	@Override
	public void setPackageDefinitionFactory( IPackageDefinitionFactory packageDefinitionFactory ){
		this.packageDefinitionFactory = packageDefinitionFactory;
	}

	@Override
	public void setPackagesDir( String packagesDir ){
		// Normalizes the trailing separator and derives the backup folder, e.g. "/opt/pkgs" gives
		// packagesDir "/opt/pkgs/" and packagesDirBak "/opt/pkgs/bak/".
		this.packagesDir = packagesDir.endsWith( File.separator ) ? packagesDir : packagesDir + File.separatorChar;
		this.packagesDirBak = this.packagesDir + "bak" + File.separatorChar;
	}

	@Required
	public void setNfoVersion( String nfoVersion ){
		this.nfoVersion = nfoVersion;
	}

	@Required
	public void setSpringThis( IPackageService springThis ){
		this.springThis = springThis;
	}

	@Override
	public String getPackagesDir(){
		return packagesDir;
	}

	/**
	 * Creates the directory on demand; an IOException from forceMkdir becomes an unchecked
	 * RuleSetException with a fixed message.
	 */
	private File getPackagesDirFile(){
		try{
			File dir = new File( packagesDir );
			FileUtils.forceMkdir( dir );
			return dir;
		}
		catch( IOException e ){
			throw new RuleSetException( "Module Set directory doesn't exist and can't be created" );
		}
	}

	@Override
	public List<PackageDto> getAllPackages(){
		return policyDao.getAllPackages();
	}

	@Override
	public PackageDto getPackage( int id ){
		return policyDao.getPackage( id );
	}

	@Override
	public PackageDto enablePackage( int packageId, boolean enable ){
		connectionContext.lock();
		try{
			PackageDto pkg = springThis.enableAndGet( packageId, enable );
			// Stays null when disabling, or when the license lookup throws; then no module counts
			// as restricted.
			License lic = null;
			StringBuilder restrictedModules = null;
			if( enable ){
				try{
					lic = LicenseManager.getInstance().getLicense();
				}
				catch( LicenseException ignored ){
				}
				// Checked only when enabling, and only after enableAndGet has already saved the
				// new enable date.
				if( VersionUtils.versionIncompatible( nfoVersion, pkg.getVersion() ) ){
					throw new IncompatibleVersionException(
							appLogService.getMessage( "pkg.incompatible.version", pkg.getName() ) );
				}
			}
			for( PolicyModuleDto pm : pkg.getRuleModules() ){
				if( lic != null && !lic.isModuleAllowed( pm.getModuleId() ) ){
					if( restrictedModules == null ){
						// Builds a comma list, e.g. restricted module ids 12 then 40 give "12,
						// 40".
						restrictedModules = new StringBuilder( String.valueOf( pm.getModuleId() ) );
					}
					else{
						restrictedModules.append( ", " ).append( pm.getModuleId() );
					}
					continue;
				}
				// Modules already in the requested state are left untouched, so repeated calls do
				// no extra work.
				if( pm.isEnabled() != enable ){
					try{
						policyService.enableModule( pm.getId(), enable, false );
					}
					catch( Exception e ){
						log.warn( "Rule module enable/disable failed: " + pm.getModuleId() + ": " + e.getMessage(), e );
						String msgCode = enable ? "pm.enable.failed" : "pm.disable.failed";
						appLogService.saveCtrlLog( LogLevel.WARNING, msgCode, pm.getModuleId(), e.getMessage() );
					}
				}
			}
			String msgCode = enable ? "pkg.enable" : "pkg.disable";
			appLogService.saveCtrlLog( LogLevel.INFO, msgCode, pkg.getName() );
			appLogService.sendRefresh( "pkg.href" );
			if( restrictedModules != null ){
				String msg = appLogService.getMessage( "lic.modules.restricted", restrictedModules );
				appLogService.saveAppLog( new ControllerLogDto( LogLevel.NOTICE, msg ) );
				throw new LicenseException( msg );
			}
			// Re-read from the DAO so the returned package reflects the module toggles made above.
			return getPackage( packageId );
		}
		finally{
			connectionContext.unlock();
		}
	}

	@Override
	public PackageDto enableAndGet( int packageId, boolean enable ){
		PackageDto pkg = policyDao.getPackage( packageId );
		if( pkg == null ){
			throw new RuleSetException( "Module Set not found: " + packageId );
		}
		else if( CollectionUtils.isEmpty( pkg.getRuleModules() ) ){
			throw new RuleSetException( "Module Set doesn't have rules" );
		}
		pkg.setEnableDate( new Date() );
		policyDao.savePackage( pkg );
		return pkg;
	}

	@Override
	public void deletePackage( int packageId ) throws IOException{
		connectionContext.lock();
		try{
			log.debug( "About to delete rule set " + packageId );

			PackageDto pkg = policyDao.getPackage( packageId );
			if( pkg == null ){
				throw new RuleSetException( "Module set not found: " + packageId );
			}
			final File pkgFile = new File( packagesDir, pkg.getFileName() );
			// The enabled-module guard only applies while connected and while the zip still
			// exists. Deprecated sets bypass it entirely.
			if( connectionContext.isConnected() && pkgFile.exists() ){
				if( pkg.isDeprecated() ){
					// deprecated module sets are deleted regardless of module status
				}
				else if( pkg.getStatus() != 0 ){
					throw new RuleSetException(
							"Some modules are enabled, please disable them first or stop NetFlow Optimizer server." );
				}
			}

			// The package row is removed before the module cleanup, so getUnpackedPolices below
			// can see policies no longer referenced by this package.
			policyDao.deletePackage( packageId );

			List<ModuleBackup<?>> mBackups = new ArrayList<>();
			try{
				// Each returned id is deleted through policyService; the backups it returns are
				// collected so a later failure can restore every module removed so far.
				List<Long> policiesIds = policyDao.getUnpackedPolices();
				for( Long pmId : policiesIds ){
					List<ModuleBackup<?>> tmp = policyService.deleteModule( pmId );
					if( tmp != null ){
						mBackups.addAll( tmp );
					}
				}
				// Hands the zip to IOUtils.backupFile with the bak directory; a null result just
				// skips the info log.
				File packBackup = backupPackage( pkgFile );
				if( packBackup != null ){
					log.info( "Rule set deleted, backup: " + packBackup.getPath() );
				}
				appLogService.saveCtrlLog( LogLevel.INFO, "pkg.delete", packageId );
				appLogService.sendRefresh( "pkg.href" );

			}
			catch( Exception e ){
				restoreBackups( mBackups );
				// Precise rethrow: the try body throws only IOException or unchecked exceptions,
				// so this compiles under throws IOException.
				throw e;
			}
		}
		finally{
			connectionContext.unlock();
		}
	}

	@Override
	public Set<Integer> synchronizeAllPackages(){
		connectionContext.lock();
		try{
			Set<Integer> installed = new HashSet<>();
			Set<Long> toBeEnabled = new HashSet<>();
			FilenameFilter ff = new SuffixFileFilter( PKG_SUFFIX, IOCase.INSENSITIVE );
			File pkgsDir = getPackagesDirFile();
			File[] packages = pkgsDir.listFiles( ff );
			// Sorting by path makes the install order deterministic, e.g. "a.zip" installs before
			// "b.zip".
			Arrays.sort( packages );
			for( File pf : packages ){
				if( pf.exists() ){
					PackageDto pak = policyDao.getPackageByFileName( pf.getName() );
					if( pak != null && pak.isDeprecated() ){
						log.info( pak + " deprecated" );
					}
					else if( pak != null && pak.getLastModified() == pf.lastModified() ){
						log.debug( "Rule Set is already installed: " + pak );
						validatorsService.loadValidators( pak.getId() );
					}
					else{
						log.debug( "Installing rule set " + pf.getName() + " ..." );
						try{
							// archiveZipFile is false because the file already lives in the
							// packages directory; archivePackage then keeps it where it is.
							PackageDto p = springThis.installPackage( pf, false, toBeEnabled );
							addModuleIDs( installed, p.getConverterModules() );
							addModuleIDs( installed, p.getRuleModules() );
						}
						catch( Exception e ){
							log.error( e.getMessage(), e );
						}
					}
				}
				else if( log.isDebugEnabled() ){
					log.debug( pf.getName() + " already removed, skip" );
				}
			}
			enablePolicyModules( toBeEnabled );
			return installed;
		}
		finally{
			connectionContext.unlock();
		}
	}

	/**
	 * Tolerates a null module list, which getModulesDtos returns when a set has no modules of that
	 * kind.
	 */
	private static void addModuleIDs( Set<Integer> installed, List<? extends IModule> modules ){
		if( modules != null ){
			modules.forEach( m -> installed.add( m.getModuleId() ) );
		}
	}

	@Override
	public void removeDeprecatedPackages(){
		List<PackageDto> pkgsList = policyDao.getAllPackages();
		for( PackageDto pkg : pkgsList ){
			try{
				if( pkg.isDeprecated() || CollectionUtils.isEmpty( pkg.getRuleModules() ) )
					springThis.deletePackage( pkg.getId() );
			}
			catch( Exception e ){
				log.warn( e.getMessage(), e );
			}
		}
	}

	@Override
	public void validateModulesDependencies(){
		List<PolicyModuleDto> pModules = policyService.getEnabledModules();
		List<DependencyDto> dependencies = policyDao.getAllDependencies();
		Map<Long,Boolean> cvtMap = new HashMap<>();
		converterService.getEnabledModules().forEach( c -> cvtMap.put( c.getId(), false ) );
		for( PolicyModuleDto p : pModules ){
			for( DependencyDto d : dependencies ){
				if( d.getPolicyModuleId() == p.getId() ){
					Boolean hasPolicy = cvtMap.get( d.getConverterModuleId() );
					// A null value means the converter was not enabled at the start and has not
					// been enabled by this loop yet.
					if( hasPolicy != null ){
						if( hasPolicy.booleanValue() == false ){
							cvtMap.put( d.getConverterModuleId(), true );
						}
					}
					else{
						// On failure the converter is not put in the map, so a later dependency on
						// it tries enabling again.
						try{
							converterService.enableModule( d.getConverterModuleId(), true, false );
							cvtMap.put( d.getConverterModuleId(), true );
						}
						catch( Exception e ){
							log.warn( "Converter module enable failed", e );
							appLogService.saveCtrlLog( LogLevel.WARNING, "cm.enable.failed", e.getMessage() );
						}
					}
				}
			}
		}
		// Converters enabled in the loop above were stored as true, so they are never disabled
		// here.
		cvtMap.forEach( ( cvtId, hasPolicy ) -> {
			if( !hasPolicy ){
				try{
					converterService.enableModule( cvtId, false, false );
				}
				catch( Exception e ){
					log.warn( "Converter module disable failed", e );
					appLogService.saveCtrlLog( LogLevel.WARNING, "cm.disable.failed", e.getMessage() );
				}
			}
		} );
		// Uses the policy list read at the start, so modules enabled during this call are not
		// version-checked.
		pModules.forEach( p ->{
			try{
				if( VersionUtils.versionIncompatible( nfoVersion, p.getVersion() ) ){
					policyService.enableModule( p.getId(), false, false );
					appLogService.saveCtrlLog( LogLevel.WARNING, "pm.incompatible.version", p.getName() );
				}
			}
			catch( Exception e ){
				log.warn( "Policy version validation failed: ", e );
			}
		} );
	}

	@Override
	public void uploadPackageBin( String fileName, byte[] data ) throws IOException{
		if( ArrayUtils.isEmpty( data ) ){
			throw new IllegalArgumentException( "Package file is empty" );
		}
		uploadPackage( fileName, new ByteArrayInputStream( data ) );
	}

	@Override
	public PackageDto uploadPackage( String fileName, InputStream input ) throws IOException{
		if( input == null ){
			throw new IllegalArgumentException( "Package file is not provided" );
		}
		if( log.isDebugEnabled() ){
			log.debug( "Starting upload rule set: " + fileName );
		}
		File tmpPkg = File.createTempFile( "nfc_", ".zip" );
		try{
			FileUtils.copyInputStreamToFile( input, tmpPkg );
			connectionContext.lock();
			try{
				Set<Long> toBeEnabled = new HashSet<>();
				PackageDto pkg = springThis.installPackage( tmpPkg, true, toBeEnabled );
				enablePolicyModules( toBeEnabled );
				return pkg;
			}
			finally{
				connectionContext.unlock();
			}
		}
		finally{
			// After a successful install the file has been moved, so isFile is false and nothing
			// is deleted; after a failure the leftover copy is removed.
			if( tmpPkg.isFile() && !tmpPkg.delete() ){
				log.warn( tmpPkg.getPath() + " can't be deleted" );
			}
		}
	}

	/**
	 * Enables each id independently; one failure is logged and the rest still run.
	 */
	private void enablePolicyModules( Set<Long> toBeEnabled ){
		if( toBeEnabled != null ){
			for( Long pId : toBeEnabled ){
				try{
					policyService.enableModule( pId, true, false );
				}
				catch( Exception e ){
					log.warn( "Policy module enabled failed", e );
				}
			}
		}
	}

	@Override
	public PackageDto installPackage( File zipFile, boolean archiveZipFile, Set<Long> modulesToBeEnabled ){
		connectionContext.lock();
		try{
			// Backup lists stay null for steps not reached; restoreBackups skips null lists, so
			// rollback only undoes what actually ran.
			List<ModuleBackup<PolicyModuleDto>> pBakList = null;
			List<ModuleBackup<ConverterModuleDto>> cBakList = null;
			List<ModuleBackup<?>> removedCvtList = null;
			List<File> uploadedValidators = null;
			List<File> validatorsBakList = null;
			File packageBackup = null;

			// The current time in milliseconds keeps concurrent unpack directories apart.
			File unpackDir = new File( IOUtils.TMP_DIR, "nfc_rule_set_" + System.currentTimeMillis() );
			try{
				IOUtils.unzip( zipFile, unpackDir.getPath() );

				File manifest = findManifest( unpackDir );
				if( manifest == null ){
					throw new RuleSetException( PKG_MANIFEST + " is not found" );
				}
				PackageDefinition pkgDef = readPackageDef( manifest );
				// Only uploads are version-checked here; files synchronized from disk are checked
				// later, when enablePackage is called.
				if( archiveZipFile && VersionUtils.versionIncompatible( nfoVersion, pkgDef.getVersion() ) ){
					throw new IncompatibleVersionException(
							appLogService.getMessage( "pkg.incompatible.version", pkgDef.getName() ) );
				}
				// Runs before any change, so platform or enabled-module rejections leave nothing
				// to roll back.
				validatePkgDef( pkgDef );

				// Old dependency rows are cleared before modules change; saveDependencies runs
				// after both uploads because it must resolve policy and converter native ids to
				// stored ids.
				deletePreviousDependencies( pkgDef );

				File tmpPkgDir = manifest.getParentFile();
				pBakList = uploadPolicies( pkgDef, tmpPkgDir );
				cBakList = uploadConverters( pkgDef, tmpPkgDir );
				saveDependencies( pkgDef );
				List<PolicyModuleDto> pkgPolices = getModulesDtos( pBakList );
				List<ConverterModuleDto> pkgConverters = getModulesDtos( cBakList );

				// Needs the DTO lists built from the upload backups, so it runs after both module
				// uploads.
				packageBackup = archivePackage( zipFile, pkgDef, pkgPolices, pkgConverters, archiveZipFile );

				// Current validators are backed up before new jars are saved so restoreValidators
				// can bring them back.
				validatorsBakList = validatorsService.backupValidators( pkgDef.getId() );
				uploadedValidators = uploadValidators( unpackDir, pkgDef );
				validatorsService.loadValidators( pkgDef.getId() );

				if( archiveZipFile ){
					logChanges( pBakList, cBakList );
					appLogService.saveCtrlLog( LogLevel.INFO, "pkg.upload", pkgDef.getName() );
					appLogService.sendRefresh( "pkg.href" );
				}

				log.info( "Rule Set uploaded: " + pkgDef.getId() );

				getPolicyModulesToBeEnabled( pBakList, modulesToBeEnabled );
				// Runs last; the converters it removes are the first thing restored in the catch
				// block.
				removedCvtList = converterService.deleteIndependentConverterModules();

				return getPackage( pkgDef.getId() );
			}
			catch( Exception e ){
				restoreBackups( removedCvtList );
				restoreBackups( pBakList );
				restoreBackups( cBakList );
				restorePackageBackup( packageBackup );
				validatorsService.restoreValidators( uploadedValidators, validatorsBakList );
				throw new RuleSetException( "Module Set upload failed: " + e.getMessage(), e );
			}
			finally{
				try{
					FileUtils.deleteDirectory( unpackDir );
				}
				catch( Exception de ){
					log.warn( "Temporary Rule Set directory deletion failed", de );
				}
			}
		}
		finally{
			connectionContext.unlock();
		}
	}

	/**
	 * Selects policies that have UPDATE action and are marked enabled in the manifest, whose
	 * stored module is disabled with revision number 1. For example, a disabled module at revision
	 * 1 is added, while one at revision 2 is not.
	 */
	private void getPolicyModulesToBeEnabled( List<ModuleBackup<PolicyModuleDto>> pBakList, Set<Long> toBeEnabled ){
		if( pBakList != null ){
			for( ModuleBackup<PolicyModuleDto> p : pBakList ){
				if( p.getDefinition().isEnabled() && p.getDefinition().getAction() == ModuleAction.UPDATE ){
					if( p.getDto() != null && !p.getDto().isEnabled() && p.getDto().getRevisionNumber() == 1 ){
						toBeEnabled.add( p.getDto().getId() );
					}
				}
			}
		}
	}

	/**
	 * Depth-first search; the top level is checked first, but among sibling subdirectories the
	 * order follows File.listFiles.
	 */
	private File findManifest( File dir ) throws IOException{
		File manifest = new File( dir, PKG_MANIFEST );
		if( manifest.isFile() ){
			return manifest;
		}
		File[] list = dir.listFiles();
		// listFiles returns null when the path is not a readable directory.
		if( list == null ) return null;
		for( File f : list ){
			if( f.isDirectory() ){
				manifest = findManifest( f );
				if( manifest != null ){
					return manifest;
				}
			}
		}
		return null;
	}

	private PackageDefinition readPackageDef( File manifest ) throws IOException{
		// The reader is created per call from the factory; try-with-resources closes the manifest
		// stream.
		try( InputStream manifestInput = FileUtils.openInputStream( manifest ) ){
			IPackageDefinitionReader pkgReader = packageDefinitionFactory.createPackageDefinitionReader();
			return pkgReader.readPackage( manifestInput );
		}
	}

	/**
	 * Rejects Windows sets on Linux and Linux sets on Windows, and any other OS outright. A 64-bit
	 * set on x86 only logs a warning with code 400. While connected, rejects the upload if any
	 * policy or converter it defines is currently enabled. Example message ends in " modules [3,
	 * 7],  converters [2]".
	 */
	private void validatePkgDef( PackageDefinition pkgDef ){
		Platform p = pkgDef.getPlatform();
		if( NativeUtils.IS_OS_LINUX ){
			if( p == Platform.WIN32 || p == Platform.WIN64 ){
				throw new RuleSetException( "You're trying to upload windows module set to linux platform" );
			}
		}
		else if( NativeUtils.IS_OS_WINDOWS ){
			if( p == Platform.LINUX32 || p == Platform.LINUX64 ){
				throw new RuleSetException( "You're trying to upload linux module set to windows platform" );
			}
		}
		else{
			throw new RuleSetException( "Unsupported OS" );
		}
		if( NativeUtils.isX86() && ( p == Platform.LINUX64 || p == Platform.WIN64 ) ){
			appLogService.saveCtrlLog( 400, LogLevel.WARNING, "pkg.upload.x64.to.x86" );
		}

		if( connectionContext.isConnected() ){
			Set<Integer> pIds = pkgDef.getDefinedPolicies();
			Set<Integer> cIds = pkgDef.getDefinedConverters();
			List<Integer> enabledPolicies = policyDao.getEnabledModules( pIds );
			List<Integer> enabledConverters = converterDao.getEnabledModules( cIds );

			StringBuilder msg = null;
			if( !enabledPolicies.isEmpty() ){
				msg = getModuleEnabledMsg();
				msg.append( " modules " ).append( enabledPolicies );
			}
			if( !enabledConverters.isEmpty() ){
				if( msg == null ){
					msg = getModuleEnabledMsg();
				}
				else{
					msg.append( ", " );
				}
				msg.append( " converters " ).append( enabledConverters );
			}
			if( msg != null ){
				throw new RuleSetException( msg.toString() );
			}
		}
	}

	private StringBuilder getModuleEnabledMsg(){
		return new StringBuilder( "You have to disable some modules or stop NFO Server before module set upload: " );
	}

	/**
	 * Returns null when the manifest lists no policies. After the modules upload it defragments
	 * content ranks and removes unused data sets and watch-list templates. Only then does it
	 * assign the package's data sets, so the cleanup never sees the new ones.
	 */
	private List<ModuleBackup<PolicyModuleDto>> uploadPolicies( PackageDefinition pkgDef, File pkgDir ) throws Exception{
		if( pkgDef.getPolicies() != null ){
			List<ModuleBackup<PolicyModuleDto>> bList = uploadAllModules( policyService, pkgDef.getPolicies(), pkgDir );
			policyDao.contentPoliciesRankDefragmentation();
			dataSetService.deleteUnusedDataSets();
			policyDao.deleteUnusedWatchListTemplates();
			uploadDataSets( policyService, pkgDir, bList );
			return bList;
		}
		return null;
	}

	/**
	 * Same flow as uploadPolicies without rank defragmentation; a null converter list gives a null
	 * result.
	 */
	private List<ModuleBackup<ConverterModuleDto>> uploadConverters( PackageDefinition pkgDef, File pkgDir ) throws
			Exception{
		if( pkgDef.getConverters() != null ){
			List<ModuleBackup<ConverterModuleDto>> bList = uploadAllModules( converterService,
			                                                                 pkgDef.getConverters(), pkgDir );
			dataSetService.deleteUnusedDataSets();
			policyDao.deleteUnusedWatchListTemplates();
			uploadDataSets( converterService, pkgDir, bList );
			return bList;
		}
		return null;
	}

	private String getDataSetName( ModuleDefinition mDef, WatchListDto wl ){
		// Delegates uniqueness to dataSetService, keyed by module id and watch-list name.
		return dataSetService.getUniqueDataSetName( mDef.getId(), wl.getName() );
	}

	/**
	 * Throws instead of returning null when the id is absent, so a manifest naming an unknown
	 * watch list aborts the install.
	 */
	private WatchListDto getWatchListById( ModuleDto dto, int wlId ){
		if( dto.getWatchLists() != null ){
			for( WatchListDto wl : dto.getWatchLists() ){
				if( wl.getId() == wlId ){
					return wl;
				}
			}
		}
		throw new RuleModuleException( "Module " + dto.getName() + " doesn't have watch list " + wlId );
	}

	/**
	 * Handles only UPDATE modules that declare data sets. A watch list gets a data set from the
	 * package only when it has none yet, so existing assignments are kept. Each file path is
	 * confined to the package directory, and each stream is closed after assignment.
	 */
	private <M extends ModuleDto> void uploadDataSets( IWatchListService<Integer> service, File pkgDir,
	                                                   List<ModuleBackup<M>> bList ) throws IOException{
		for( ModuleBackup<?> bak : bList ){
			ModuleDefinition m = bak.getDefinition();
			if( m.getAction() == ModuleAction.UPDATE && CollectionUtils.isNotEmpty( m.getDataSets() ) ){
				for( DataSetDefinition dsDef : m.getDataSets() ){
					WatchListDto wl = getWatchListById( bak.getDto(), dsDef.getWatchListId() );
					if( wl != null && wl.getDataSet() == null ){
						File f = resolvePackageFile( pkgDir, dsDef.getFile() );
						try( InputStream input = new FileInputStream( f ) ){
							DataSetDto ds = new DataSetDto();
							ds.setName( getDataSetName( m, wl ) );
							service.assignDataSetStream( m.getId(), wl.getId(), ds, input );
						}
					}
				}
			}
		}
	}

	/**
	 * UPDATE uploads the module file and takes the backup the service returns. REMOVE deletes the
	 * stored module found by native id and then backs up its files. An already-removed module or
	 * an unknown action is only logged. Each backup is tagged with its definition for later steps.
	 * On failure, this list's backups are restored before the exception propagates.
	 */
	private <D extends ModuleDto> List<ModuleBackup<D>> uploadAllModules(
			IModuleService<?, D> moduleService, List<? extends ModuleDefinition> modules, File pkgDir ) throws Exception{
		List<ModuleBackup<D>> backupList = new ArrayList<>( modules.size() );
		try{
			for( ModuleDefinition m : modules ){
				ModuleBackup<D> b = null;
				if( m.getAction() == ModuleAction.UPDATE ){
					b = moduleService.uploadModule( resolvePackageFile( pkgDir, m.getFile() ), m.isDeprecated() );
				}
				else if( m.getAction() == ModuleAction.REMOVE ){
					D dto = moduleService.getModuleDao().getModuleByNativeModuleId( m.getId() );
					if( dto != null ){
						moduleService.getModuleDao().deleteModule( dto.getId() );
						b = new ModuleBackup<>( dto, moduleService.getModuleFileProvider() );
						b.backup();
					}
					else{
						log.warn( "Module " + m.getId() + " is already removed" );
					}
				}
				else{
					log.warn( "[manifest] Unexpected module action: " + m.getAction() );
				}
				if( b != null ){
					b.setDefinition( m );
					backupList.add( b );
				}
			}
			return backupList;
		}
		catch( Exception e ){
			restoreBackups( backupList );
			throw e;
		}
	}

	/**
	 * Canonical paths confine the entry to the package directory. With pkgDir "/tmp/x", name
	 * "../y.so" resolves to "/tmp/y.so" and is rejected. A sibling "/tmp/xy/a" also fails thanks
	 * to the appended separator, and "." fails because "/tmp/x" lacks the trailing separator.
	 */
	private static File resolvePackageFile( File pkgDir, String name ) throws IOException{
		File f = new File( pkgDir, name );
		String base = pkgDir.getCanonicalPath();
		if( !f.getCanonicalPath().startsWith( base.endsWith( File.separator ) ? base : base + File.separator ) ){
			throw new RuleSetException( "Invalid file path in " + PKG_MANIFEST + ": " + name );
		}
		return f;
	}

	/**
	 * Clears dependencies for every policy the manifest names, whatever its action, as long as a
	 * stored id exists for it.
	 */
	private void deletePreviousDependencies( PackageDefinition pkgDef ){
		if( pkgDef.getPolicies() != null ){
			for( ModuleDefinition m : pkgDef.getPolicies() ){
				Long mid = policyDao.getModuleIdByNativeId( m.getId() );
				if( mid != null ){
					policyDao.deleteDependencies( mid );
				}
			}
		}
	}

	/**
	 * Both ends must already exist after the uploads; an unknown policy or converter native id
	 * throws, which rolls back the whole install.
	 */
	private void saveDependencies( PackageDefinition pkgDef ){
		if( pkgDef.getDependencies() != null ){
			for( ModuleDependencyDefinition d : pkgDef.getDependencies() ){
				Long pId = policyDao.getModuleIdByNativeId( d.getPolicyId() );
				Long cId = converterDao.getModuleIdByNativeId( d.getConverterId() );
				if( pId == null ){
					throw new RuleSetException( "Module " + d.getPolicyId() + " not found" );
				}
				else if( cId == null ){
					throw new RuleSetException( "Converter " + d.getConverterId() + " not found" );
				}
				policyDao.saveDependency( new DependencyDto( pId, cId ) );
			}
		}
	}

	/**
	 * Null-tolerant; restores each backup in list order.
	 */
	private void restoreBackups( List<? extends ModuleBackup<?>> backupList ){
		if( backupList != null ){
			for( ModuleBackup<?> b : backupList ){
				b.restore();
			}
		}
	}

	/**
	 * Records the package in the DAO and places its zip. A new record is named "p_<id>.zip" when
	 * archiving, e.g. id 17 gives "p_17.zip"; otherwise it keeps the file's own name. An existing
	 * record keeps its name and gets a modified date. The stored lastModified drives the skip
	 * check in synchronizeAllPackages. Returns the backup of any replaced zip for rollback.
	 */
	private File archivePackage( File tmpPkg, PackageDefinition pkgDef, List<PolicyModuleDto> pkgPolices,
	                             List<ConverterModuleDto> pkgConverters, boolean archiveZipFile ) throws IOException{
		File packDir = getPackagesDirFile();
		// A non-archived file outside the packages directory is logged and switched to archiving,
		// so the record never points at a temporary file.
		if( !archiveZipFile && !tmpPkg.getCanonicalFile().getParent().equals( packDir.getCanonicalPath() ) ){
			log.error( "Unexpected rule set is archived: " + tmpPkg.getPath() );
			archiveZipFile = true;
		}

		PackageDto pack = policyDao.getPackage( pkgDef.getId() );
		if( pack == null ){
			String fileName = archiveZipFile ? "p_" + pkgDef.getId() + ".zip" : tmpPkg.getName();
			pack = new PackageDto( pkgDef.getId(), fileName );
			pack.setCreateDate( new Date() );
		}
		else{
			pack.setModifiedDate( new Date() );
		}
		// Falls back to the file name when the manifest has no name.
		pack.setName( pkgDef.getName() != null ? pkgDef.getName() : pack.getFileName() );
		pack.setVersion( pkgDef.getVersion() );
		pack.setInternal( pkgDef.isInternal() );
		pack.setRuleModules( pkgPolices );
		pack.setConverterModules( pkgConverters );

		File packBackup = null;
		File packFile = new File( packDir, pack.getFileName() );
		try{
			if( archiveZipFile ){
				packBackup = backupPackage( packFile );
				// commons-io moveFile refuses an existing destination, so packFile must no longer
				// be there once backupPackage has run.
				FileUtils.moveFile( tmpPkg, packFile );
			}
			else if( !packFile.getName().equals( tmpPkg.getName() ) ){
				packBackup = backupPackage( packFile );
				packFile = tmpPkg;
				pack.setFileName( packFile.getName() );
			}
			pack.setLastModified( packFile.lastModified() );
			policyDao.savePackage( pack );
			return packBackup;
		}
		catch( Exception e ){
			restorePackageBackup( packBackup );
			throw e;
		}
	}

	private File backupPackage( File pkgFile ) throws IOException{
		return IOUtils.backupFile( pkgFile, packagesDirBak );
	}

	/**
	 * Failures are only logged, so a failed restore during rollback does not hide the original
	 * exception.
	 */
	private void restorePackageBackup( File bakFile ){
		try{
			IOUtils.restoreBackup( bakFile, packagesDir );
		}
		catch( Exception e ){
			log.warn( e.getMessage(), e );
		}
	}

	/**
	 * Saves every jar found anywhere under the unpack directory under the package id. If a save
	 * fails, the files saved so far are removed through restoreValidators with no backups. The
	 * saved files are returned so installPackage can undo them.
	 */
	private List<File> uploadValidators( File unpackDir, PackageDefinition pkgDef ) throws IOException{
		Collection<File> validators = findValidators( unpackDir );
		if( validators != null ){
			List<File> uploadedFiles = new ArrayList<>( validators.size() );
			try{
				for( File v : validators ){
					File f = validatorsService.saveValidatorFile( pkgDef.getId(), v );
					uploadedFiles.add( f );
				}
				return uploadedFiles;
			}
			catch( Exception e ){
				validatorsService.restoreValidators( uploadedFiles, null );
				throw e;
			}
		}
		return null;
	}

	private Collection<File> findValidators( File dir ) throws IOException{
		// Recursive search keyed on the "jar" extension.
		return FileUtils.listFiles( dir, new String[]{"jar"}, true );
	}

	/**
	 * A backup with a module file is logged as an upload with id and version; one without is
	 * logged as a delete.
	 */
	private void logChanges( List<ModuleBackup<PolicyModuleDto>> pBakList,
	                         List<ModuleBackup<ConverterModuleDto>> cBakList ){
		if( pBakList != null ){
			for( ModuleBackup<PolicyModuleDto> pb : pBakList ){
				if( pb.getModuleFile() != null ){
					appLogService.saveCtrlLog( LogLevel.INFO, "pm.upload", pb.getDto().getModuleId(),
					                           pb.getDto().getVersion() );
				}
				else{
					appLogService.saveCtrlLog( LogLevel.INFO, "pm.delete", pb.getDto().getModuleId() );
				}
			}
		}
		if( cBakList != null ){
			for( ModuleBackup<ConverterModuleDto> cb : cBakList ){
				if( cb.getModuleFile() != null ){
					appLogService.saveCtrlLog( LogLevel.INFO, "cm.upload", cb.getDto().getModuleId(),
					                           cb.getDto().getVersion() );
				}
				else{
					appLogService.saveCtrlLog( LogLevel.INFO, "cm.delete", cb.getDto().getModuleId() );
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty list. Only UPDATE entries are kept, so removed modules drop
	 * out of the package's module lists, and a list holding only REMOVE entries gives an empty
	 * list rather than null.
	 */
	private <D extends ModuleDto> List<D> getModulesDtos( List<ModuleBackup<D>> backups ){
		if( CollectionUtils.isEmpty( backups ) ){
			return null;
		}
		List<D> modules = new ArrayList<>( backups.size() );
		for( ModuleBackup<D> bak : backups ){
			if( bak.getDefinition().getAction() == ModuleAction.UPDATE ){
				modules.add( bak.getDto() );
			}
		}
		return modules;
	}
}
