/*
 * Mutable record describing one detected installation, filled through setters and later read by
 * ExistingConfiguration to select one configuration. Only the path and server flag come from the
 * constructor; everything else starts at a default.
 */
package com.beltavia.tm.config;

import com.beltavia.i4j.tm.ConfigurationInfo;

import java.io.File;
import java.util.Map;

public class ExistingInstallation
{
    private File                        m_installationPath;
    private boolean                     m_serverInstallation;
    private boolean                     m_selectedForUpdate;
    private Map<Integer, ConfigurationInfo> m_configurations;
    private String                      m_clientsInstallationPath;
    private UpdateStatus m_updateStaus;
    /**
     * Starts selected for update, with status Unknown. The configurations map and the clients path
     * stay null until their setters run, so setConfigurations must be called before an
     * ExistingConfiguration is built from this object.
     */
    public ExistingInstallation(File installationPath, boolean isServer)
    {
        super();
        this.m_installationPath = installationPath;
        this.m_serverInstallation = isServer;
        this.m_selectedForUpdate = true;
        this.m_configurations = null;
        this.m_clientsInstallationPath = null;
        this.m_updateStaus = UpdateStatus.Unknown;
    }

    public File getInstallationPath()
    {
        return m_installationPath;
    }

    public void setInstallationPath(File m_installationPath)
    {
        this.m_installationPath = m_installationPath;
    }

    public boolean isServerInstallation()
    {
        return m_serverInstallation;
    }

    public void setServerInstallation(boolean m_serverInstallation)
    {
        this.m_serverInstallation = m_serverInstallation;
    }

    public boolean isSelectedForUpdate()
    {
        return m_selectedForUpdate;
    }

    public void setSelectedForUpdate(boolean m_selectedForUpdate)
    {
        this.m_selectedForUpdate = m_selectedForUpdate;
    }

    /**
     * Keeps the given map reference; its keys are the configuration ids that ExistingConfiguration
     * looks up.
     */
    public void setConfigurations(Map<Integer, ConfigurationInfo> configurations)
    {
        this.m_configurations = configurations;
    }

    public Map<Integer, ConfigurationInfo> getConfigurations()
    {
        return this.m_configurations;
    }

    public void setClientsInstallationPath(String m_clientsInstallationPath) {
        this.m_clientsInstallationPath = m_clientsInstallationPath;
    }

    /**
     * Null until setClientsInstallationPath has been called.
     */
    public String getClientsInstallationPath() {
        return m_clientsInstallationPath;
    }

    public UpdateStatus getUpdateStatus() {
        return m_updateStaus;
    }

    public void setUpdateStatus(UpdateStatus updateStaus) {
        this.m_updateStaus = updateStaus;
    }
}
