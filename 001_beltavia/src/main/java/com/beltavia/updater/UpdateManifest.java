package com.beltavia.updater;

import com.install4j.api.Util;
import com.install4j.api.beans.AbstractBean;
import com.install4j.api.beans.UndefinedVariableException;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.tm.exceptions.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The installer's update manifest: the modules installed in the local library
 * (&lt;InstallationDataPath&gt;/lib) with the update server's or the media's manifest merged
 * over them.
 */
public class UpdateManifest extends AbstractUpdateManifest
{
    public UpdateManifest(Document xmlManifest) throws ConfigurationException
    {
        super(xmlManifest);
    }

    /**
     * All modules with this id, one per year and type; an empty array when there is none.
     */
    public Module2[] getModuleByName(String id)
    {
        return getModuleByNameAndType(id, null);
    }

    /**
     * The modules with this id and type (any type for null), one per year.
     */
    public Module2[] getModuleByNameAndType(String id, String type)
    {
        List<Module2> found = new ArrayList<>();
        for (Module2 module : getModules())
        {
            if (module.getId().equals(id) && (type == null || module.getType().equals(type)))
                found.add(module);
        }
        return found.toArray(new Module2[0]);
    }

    /**
     * Called from the super constructor, before this object's fields are set, so the path comes
     * from install4j's installer variables and not from a context.
     */
    @Override
    protected String getLibraryRootPath() throws ConfigurationException
    {
        try
        {
            String dataPath = AbstractBean.replaceVariables("${installer:" + Constants.VAR_INSTALLATION_DATA_PATH + "}");
            if (dataPath == null || dataPath.isEmpty() || dataPath.startsWith("${"))
                throw new ConfigurationException("Variable " + Constants.VAR_INSTALLATION_DATA_PATH + " is not defined");
            return new File(dataPath, "lib").getAbsolutePath();
        }
        catch (UndefinedVariableException e)
        {
            throw new ConfigurationException("Variable " + Constants.VAR_INSTALLATION_DATA_PATH + " is not defined", e);
        }
    }

    /**
     * The installer keeps no installed products of its own.
     */
    @Override
    protected void fillLocalProducts(Element products)
    {
    }

    /**
     * Installed modules are listed with the versions found in the library.
     */
    @Override
    protected boolean isDebugging()
    {
        return false;
    }

    /**
     * The installer does not update itself; the products of the manifest are only logged.
     */
    @Override
    protected void checkApplicationUpdate()
    {
        for (Product2 product : getProducts())
            Util.logInfo(this, "Product " + product.getId() + " " + product.getVersion() + " is available");
    }
}
