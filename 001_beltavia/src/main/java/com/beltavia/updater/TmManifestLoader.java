package com.beltavia.updater;

import com.install4j.api.context.InstallerContext;

/**
 * Loads the manifest of one module (the installed application's TM module) from the update
 * server, with the request ManifestLoader sends, for that module alone and without products.
 */
public class TmManifestLoader extends ManifestLoader
{
    private final String m_moduleName;

    public TmManifestLoader(InstallerContext ctx, String moduleName)
    {
        super(ctx, true);
        m_moduleName = moduleName;
    }

    @Override
    protected String getModuleList()
    {
        return m_moduleName;
    }
}
