/*
 * Plain version value extended by the database-backed VersionInfo: version, hotfix, revision,
 * manual-fix number, status, last status command and an MSI GUID. Its static helpers map between
 * these values and installer file names in a repository, trying each given prefix in order.
 * Another helper reads a version from an XML file. Equality and hashing use only version, hotfix
 * and revision.
 */
package com.cyvivio.datamodel;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for representing info about a version: version, hotfix and revision.
 */
public class VersionInfoBase implements Serializable {
	/**
	 * Matches a prefix plus a name such as 5.1_1234_x64_English.exe or
	 * 5.1_1234_x64_English_msi.exe: group 1 is the version (digit, dot, digit) and group 2 the
	 * revision.
	 */
	private static final String TRUNK_NAME_PATTERN = "(\\d\\.\\d)_(\\d+)_x64_English(_msi)?.exe";
	/**
	 * Hotfix form, for example 5.1.3_1234_x64_English.exe: the groups are version, hotfix and
	 * revision.
	 */
	private static final String HOTFIX_NAME_PATTERN = "(\\d\\.\\d)\\.(\\d+)_(\\d+)_x64_English(_msi)?.exe";
	/**
	 * Format arguments are the version, the hotfix with a leading dot or nothing, the revision,
	 * and ".torrent" or nothing.
	 */
	private static final String SETUP_FILE_NAME_TEMPLATE = "%s%s_%s_x64_English.exe%s";
	private static final String SETUP_FILE_NAME_TEMPLATE_MSI = "%s%s_%s_x64_English_msi.exe%s";

	protected long id;
	protected String version;
	protected String hotfix;
	protected String revision;
	protected String manualFix;
	protected VersionStatus status;
	protected VersionStatus.ChangeCommand lastOperationName;
	private String msiGuid;

	public VersionInfoBase() {}

	public VersionInfoBase(String version, String hotfix, String revision) {
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHotfix() {
		return hotfix;
	}

	public void setHotfix(String hotfix) {
		this.hotfix = hotfix;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public VersionStatus getStatus() {
		return status;
	}

	public void setStatus(VersionStatus status) {
		this.status = status;
	}

	public VersionStatus.ChangeCommand getLastOperationName() {
		return this.lastOperationName;
	}

	/**
	 * Length of a bare version such as 5.1; in fromFile a longer version is split, with the part
	 * after its last dot taken as the hotfix.
	 */
	private static final int CYVIVIO_VERSION_SYMBOLS_QTY = 3;

	/**
	 * Получает путь к скачанному в репо установщику; если его там нет,
	 * возвращает имя установщика, построенное для последнего префикса
	 * @param repository путь к локальной репе
	 * @param version версия
	 * @param hotfix хотфикс
	 * @param revision ревизия
	 * @param useTorrent использовать ли торрент-файлы
	 * @param prefixes возможные префиксы имени файла
	 * @return путь к установщику, или его имя, если скачанного установщика нет
	 */
	public static String getSetupFileName(
			String repository, String version, String hotfix, String revision, boolean useTorrent,
			List<String> prefixes
	) {
		// Stays empty when prefixes is empty; after the loop it holds the non-MSI name built for
		// the last prefix.
		String setupName = "";
		for (String prefix : prefixes) {
			// For each prefix the plain installer is checked before the MSI one, and the first
			// file that exists in the repository wins. For prefix X, version 5.1, hotfix 3,
			// revision 1234 and no torrent, this looks for X5.1.3_1234_x64_English.exe, then
			// X5.1.3_1234_x64_English_msi.exe.
			setupName = getSetupName(prefix + SETUP_FILE_NAME_TEMPLATE, version, hotfix, revision, useTorrent);
			File file = new File(repository, setupName);
			if (file.exists()){
				return file.getAbsolutePath();
			}
			String setupNameMsi = getSetupName(prefix + SETUP_FILE_NAME_TEMPLATE_MSI, version, hotfix, revision, useTorrent);
			file = new File(repository, setupNameMsi);
			if (file.exists()){
				return file.getAbsolutePath();
			}
		}
		return setupName;
	}

	private static String getSetupName(String nameTemplate, String version, String hotfix, String revision,
											  boolean useTorrent) {
		// A null version or revision yields null instead of a name.
		if(version == null || revision == null)
			return null;
		// A hotfix that is null, empty or the text "null" adds nothing; any other hotfix is added
		// after a dot.
		return String.format(
				nameTemplate,
				version,
				hotfix == null || hotfix.length() == 0 || hotfix.equals("null") ? "" : ("." + hotfix),
				revision,
				useTorrent ? ".torrent" : ""
		);
	}

	/**
	 * Разбирает имя файла установщика на версию, хотфикс и ревизию
	 * @param setupFile файл установщика
	 * @param prefixes возможные префиксы имени файла
	 * @return версия, хотфикс и ревизия из имени файла
	 * @throws ParseException если имя не подходит ни под один префикс
	 */
	public static VersionInfoBase parseSetupFileName(File setupFile, List<String> prefixes) throws ParseException {
		String name = setupFile.getName();
		// Each prefix is placed into the regular expression as is, and matching ignores case.
		for (String prefix : prefixes) {
			Matcher matcher = Pattern
					.compile(prefix + TRUNK_NAME_PATTERN, Pattern.CASE_INSENSITIVE)
					.matcher(name);
			// The trunk form is tried first; if it does not match, the hotfix form for the same
			// prefix is tried, then the next prefix.
			if (!matcher.matches()) {
				matcher = Pattern
						.compile(prefix + HOTFIX_NAME_PATTERN, Pattern.CASE_INSENSITIVE)
						.matcher(name);

				if (matcher.matches()) {
					VersionInfoBase res = new VersionInfoBase();
					res.setVersion(matcher.group(1));
					res.setHotfix(matcher.group(2));
					res.setRevision(matcher.group(3));
					return res;
				}
			} else {
				VersionInfoBase res = new VersionInfoBase();
				res.setVersion(matcher.group(1));
				res.setRevision(matcher.group(2));
				// Trunk installers get an empty hotfix, not null.
				res.setHotfix("");
				return res;
			}
		}

		throw new ParseException("cant parse name: " + name, 0);
	}

	/**
	 * Accepts entries whose revision equals the given one and whose status is INSTALLED.
	 */
	static Predicate<VersionInfoBase> customMatchVersionAndState(String svnRevision) {
		return
				x ->
						x.getRevision().equals(svnRevision)
								&&
								(x.getStatus() == VersionStatus.INSTALLED);
	}

	private static void closeStream(InputStream stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			// errors on close are ignored
		}
	}

	/**
	 * Reads the XML root as a map and takes svnRevision and cyvivioVersion from it. Returns null
	 * when the version has no dot.
	 */
	static VersionInfoBase fromFile(File file) throws IOException, JsonParseException, JsonMappingException {
		// The XML root is read as a map, and only its svnRevision and cyvivioVersion entries are
		// used.
		final TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
		};
		ObjectMapper mapper = new XmlMapper();
		VersionInfoBase cyvivioVersionInfo = new VersionInfoBase();
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			Map<String, String> map = (Map) mapper.readValue(
					bufferedInputStream, typeRef);
			cyvivioVersionInfo.setRevision(map.get("svnRevision"));
			cyvivioVersionInfo.setVersion(map.get("cyvivioVersion"));
			String v;
			// A version without a dot gives null.
			if ( cyvivioVersionInfo.getVersion().contains(".") == false ) return null;
			// 5.1.3 becomes version 5.1 with hotfix 3; 5.1 keeps its value and leaves the hotfix
			// null.
			if (cyvivioVersionInfo.getVersion().length() > CYVIVIO_VERSION_SYMBOLS_QTY) {
				v = cyvivioVersionInfo.getVersion();
				cyvivioVersionInfo.setVersion(v.substring(0, v.lastIndexOf('.')));
				cyvivioVersionInfo.setHotfix(v.substring(v.lastIndexOf('.') + 1));
			}
			// Status is ACTIVE when the upper-cased absolute path contains one particular
			// backslash-delimited directory name, and INSTALLED otherwise.
			cyvivioVersionInfo.setStatus(file.getAbsolutePath().toUpperCase().contains("\\DALETPLUS\\") ? VersionStatus.ACTIVE : VersionStatus.INSTALLED);
			return cyvivioVersionInfo;
		} finally {
			// Both streams are closed on every exit; closeStream swallows any error from close.
			closeStream(fileInputStream);
			closeStream(bufferedInputStream);
		}
	}

	public String getManualFix() {
		return manualFix;
	}

	public void setManualFix(String manualFix) {
		this.manualFix = manualFix;
	}

	/**
	 * Only version, hotfix and revision are compared; here a null hotfix and the text "null"
	 * differ, unlike in VersionInfo.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VersionInfoBase that = (VersionInfoBase) o;
		return Objects.equals(version, that.version) &&
				Objects.equals(hotfix, that.hotfix) &&
				Objects.equals(revision, that.revision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(version, hotfix, revision);
	}

	public void setMsiGuid(String msiGuid) {
		this.msiGuid = msiGuid;
	}

	public String getMsiGuid() {
		return msiGuid;
	}

	@Override
	public String toString() {
		return String.format("%s%s_%s",
				version,
				hotfix != null && !hotfix.equals("null") ? "." + hotfix : "",
				revision);
	}
}
