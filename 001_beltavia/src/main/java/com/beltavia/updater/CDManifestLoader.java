/*
 * Builds an update manifest from module zip files on the installation media. It looks in the
 * media's Data/modules folder and keeps zips named module_year_type_version.zip whose module part
 * is in the comma-separated module list. These are grouped into module, year, type and version
 * elements in the layout AbstractUpdateManifest reads, and the products section is left empty.
 * Each version gets an empty URL, is marked released and records the size of its zip. After the
 * scan, a download directory is registered next to the checked folders.
 */
package com.beltavia.updater;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CDManifestLoader extends AbstractManifestLoader
{
	public CDManifestLoader(InstallerContext installerContext)
	{
		super(installerContext);
	}

	public Document buildManifest()
	{
		Document doc = null;

		File mediaDir = Constants.getMediaDirectory(getInstallerContext());
		File modulesDir = new File(mediaDir, "Data");
		try
		{
			if (modulesDir.exists() && modulesDir.isDirectory())
			{
				modulesDir = new File(modulesDir, "modules");
				if (modulesDir.exists() && modulesDir.isDirectory())
				{
					// Names are split on commas without trimming, so spaces around a name stop it
					// from matching a file's module part.
					String moduleList = getModuleList();
					String[] moduleNames = moduleList.split(",");

					try
					{
						DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
						DocumentBuilder b = f.newDocumentBuilder();
						doc = b.newDocument();
					}
					catch (ParserConfigurationException e)
					{
						Util.logError(this, "Unexpected error creating XML document: " + e.toString());
						return null;
					}
					Element root = doc.createElement("manifest");
					Element modules = doc.createElement("modules");
					fillLocalModules(modules, modulesDir, moduleNames);
					root.appendChild(modules);

					Element products = doc.createElement("products");
					root.appendChild(products);

					doc.appendChild(root);
				}
			}
		}
		catch (Exception e) 
		{
			Util.logError(this, "Unexpected error creating CD Manifest: " + e.getMessage());
			return null;
		}
		// Also runs when a folder was missing and doc is still null. With Data present this
		// registers the Data folder; with Data missing it registers the media folder itself.
		Constants.setDownloadDirectory(getInstallerContext(), modulesDir.getParentFile());

		return doc;
	}

	/**
	 * A TreeSet sorts the names, so every file sharing a "module_" prefix, and within it a "year_"
	 * and "type_" prefix, sits next to the others. Each module, year and type element is therefore
	 * opened once and closed when the next part changes.
	 */
	private void fillLocalModules(Element modules, File modulesDir, String[] moduleNames)
	{
		// Collect all entries
		TreeSet<String> entries = new TreeSet<>();

		// Build the list of modules
		Document doc = modules.getOwnerDocument();
		String[] filenames = modulesDir.list(new ModulesFiler(moduleNames));
		entries.addAll(Arrays.asList(filenames));

		String currentModule = null;
		String currentYear = null;
		String currentType = null;
		Element module = null;
		Element year = null;
		Element type = null;
		Iterator<String> i = entries.iterator();
		while (i.hasNext())
		{
			String filename = i.next();
			// The filter only passes names with at least four parts, so parts[0] to parts[2]
			// always exist.
			String[] parts = filename.split("_");

			// A new module puts the open type into its year and that year into the previous
			// module, appends the previous module, and then opens fresh elements for all three
			// levels.
			if (currentModule == null || !currentModule.equals(parts[0]))
			{
				if (type != null && year != null)
				{
					year.appendChild(type);
				}
				currentType = parts[2];
				type = doc.createElement("type");
				type.setAttribute("value", currentType);
				if (year != null && module != null)
				{
					module.appendChild(year);
				}
				currentYear = parts[1];
				year = doc.createElement("year");
				year.setAttribute("value", currentYear);
				if (module != null)
				{
					modules.appendChild(module);
				}
				currentModule = parts[0];
				module = doc.createElement("module");
				module.setAttribute("name", currentModule);
			}

			// A new year within the same module closes the type and year the same way; the type
			// check below then finds the type already set.
			if (currentYear == null || !currentYear.equals(parts[1]))
			{
				if (type != null && year != null)
				{
					year.appendChild(type);
				}
				currentType = parts[2];
				type = doc.createElement("type");
				type.setAttribute("value", currentType);
				if (module != null)
				{
					module.appendChild(year);
				}
				currentYear = parts[1];
				year = doc.createElement("year");
				year.setAttribute("value", currentYear);
			}

			// A new type within the same year only closes the previous type into the current year.
			if (currentType == null || !currentType.equals(parts[2]))
			{
				if (year != null)
				{
					year.appendChild(type);
				}
				currentType = parts[2];
				type = doc.createElement("type");
				type.setAttribute("value", currentType);
			}

			// Example of the version cut: for "tax_2021_X_3.0.1.zip" it starts at 3+4+1+3 = 11 and
			// stops 4 before the end, giving "3.0.1"; "tax_2021_X_3_0.zip" gives "3_0".
			File moduleFile = new File(modulesDir, filename);
			// The rest of the name after the third underscore, so that Module2.getModuleZipName gives
			// the name back. The filter checks ".zip" case-insensitively, so ".ZIP" is cut too.
			String version = filename.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3,
					filename.length() - 4); // Cut the ".zip" from the end

			Element prop = doc.createElement("property");
			prop.setAttribute("released", "true");

			Element ver = doc.createElement("version");
			ver.setAttribute("value", version);
			ver.setAttribute("relativeUrl", "");
			// Zip size in bytes, read back as the length attribute by applyModuleVersions.
			ver.setAttribute("length", Long.toString(moduleFile.length()));
			ver.appendChild(prop);

			if (module == null)
				throw new NullPointerException("module tag is null");
			if (type != null)
				type.appendChild(ver);
		}

		// After the loop, the last type, year and module are still open and are appended here.
		if (type != null && year != null)
		{
			year.appendChild(type);
		}
		if (year != null && module != null)
		{
			module.appendChild(year);
		}
		if (module != null)
		{
			modules.appendChild(module);
		}

	}

	/**
	 * Accepts only zips (".zip" in any case) whose name has more than three underscore-separated
	 * parts and whose first part is a listed module name.
	 */
	private static final class ModulesFiler implements FilenameFilter
	{
		private final Set<String> m_requiredModules = new HashSet<>();

		public ModulesFiler(String[] moduleNames)
		{
			this.m_requiredModules.addAll(Arrays.asList(moduleNames));
		}

		@Override
		public boolean accept(File dir, String name)
		{
			if (!name.toLowerCase().endsWith(".zip"))
				return false;
			String[] parts = name.split("_");
			if (parts.length <= 3)
				return false;
			return this.m_requiredModules.contains(parts[0]);
		}

	}

}
