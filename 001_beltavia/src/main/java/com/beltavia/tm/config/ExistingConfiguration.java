/*
 * Holds one chosen configuration of an installation, together with the installation's path, server
 * flag and clients path, all copied once from an ExistingInstallation. Its update status starts as
 * Unknown and is the only value that can change. For server installations, it can also parse the
 * client installation found under the clients path.
 */
package com.beltavia.tm.config;

import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.tm.ConfigurationInfo;
import com.beltavia.i4j.tm.InstallationParser;

import java.io.File;
import java.util.Map;

public class ExistingConfiguration {
    private final File                  m_installationPath;
    private final boolean               m_serverInstallation;
    private final ConfigurationInfo     m_configInfo;
    private final String m_clientsInstallationPath;
    
    private UpdateStatus m_updateStatus;
    
    /**
     * inst.getConfigurations() must already be set, or this throws NullPointerException. An id
     * that is not a key in that map leaves m_configInfo null.
     */
    public ExistingConfiguration(ExistingInstallation inst, int configId) {
        m_installationPath = inst.getInstallationPath();
        m_serverInstallation = inst.isServerInstallation();
        m_clientsInstallationPath = inst.getClientsInstallationPath();
        m_updateStatus = UpdateStatus.Unknown;
        Map<Integer, ConfigurationInfo> configMap = inst.getConfigurations();
        m_configInfo = configMap.get(configId);
    }

    public UpdateStatus getUpdateStatus() {
        return m_updateStatus;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.m_updateStatus = updateStatus;
    }

    public File getInstallationPath() {
        return m_installationPath;
    }

    public boolean isServerInstallation() {
        return m_serverInstallation;
    }

    public ConfigurationInfo getConfigInfo() {
        return m_configInfo;
    }

    /**
     * Throws NullPointerException when the id given to the constructor was not found.
     */
    public int getConfigurationId() {
        return m_configInfo.getKey();
    }

    public String getClientsInstallationPath() {
        return m_clientsInstallationPath;
    }

    /**
     * Returns null for non-server installations. Otherwise it parses the "apps" folder under the
     * clients path and returns the client configuration stored under key 0, or null if there is
     * none.
     */
    public ConfigurationInfo getClientConfigurationInfo(InstallerContext context) {
        if (!this.isServerInstallation()) {
            return null;
        }
        String clientsInstPath = this.getClientsInstallationPath();
        File clientAppsDir = new File(clientsInstPath, "apps");
        ExistingInstallation clientCfg = new InstallationParser(clientAppsDir.getAbsolutePath(), context).parseClientInstallation();
        return clientCfg.getConfigurations().get(0);
    }
}
