/*
 * Checks AbstractManifestLoader.getModuleList, which gives the mandatory modules and then the
 * optional ones as a comma-separated string. The list comes from ProductModuleList.xml in the
 * modules folder when that file exists, and from compiler variables otherwise. InstallationType 1
 * together with the CD flag switches to the server list through CDManifestLoader. A missing
 * compiler variable raises an exception naming it. getProxy is checked to hand the authenticator
 * the proxy user with no password.
 */
package com.beltavia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.drtax.ModuleJobs;
import com.beltavia.tm.config.AllModuleDefinitions;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AbstractManifestLoader.getModuleList: the product's module list, or the compiler variables without one. */
class ManifestLoaderModuleListTest
{
    @TempDir
    Path m_dir;

    /**
     * These optional modules are the same for both kinds; the server list adds ldap after them.
     */
    private static final String OPTIONAL = "ZH,MWST,ConverterMwst,LA,TAXCALC,KL,CHTaxData,SwissTaxRates,SnapformModule";

    @Test
    void moduleListGivesTheMandatoryThenTheOptionalModulesOfTheInstallationKind() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false))
        {
            assertEquals("DrTax3,DrTaxCore2,Reporting,H2Skin," + OPTIONAL, new ManifestLoader(f.ic, true).getModuleList());
            // SwissTaxRates stays in the list even though its appType is Special.Hidden.
            assertEquals("Special.Hidden", AllModuleDefinitions.modules().get("SwissTaxRates").appType);

            f.ic.setVariable("InstallationType", 1);
            // Both the type and the CD flag are set before the loader is built, and
            // getMandatoryModulesList sees the same server kind.
            Constants.setCDInstallation(f.ic, true);
            assertEquals("DrTaxServer3,Reporting,PostgresSkin2,DrTaxCHSrvInstaller," + OPTIONAL + ",ldap",
                    new CDManifestLoader(f.ic).getModuleList());
            assertEquals("DrTaxServer3,Reporting,PostgresSkin2,DrTaxCHSrvInstaller", Constants.getMandatoryModulesList(f.ic));
        }
    }

    @Test
    void withoutAModuleListTheCompilerVariablesAreUsed() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false))
        {
            // Removing the list file forces the compiler-variable fallback for both loaders below.
            new File(f.modules, "ProductModuleList.xml").delete();
            assertEquals("DrTax3,Reporting,ZH", new ManifestLoader(f.ic, true).getModuleList());

            f.ic.setVariable("InstallationType", 1);
            Constants.setCDInstallation(f.ic, true);
            assertEquals("DrTaxServer3,DrTaxCHSrvInstaller,ldap", new CDManifestLoader(f.ic).getModuleList());
            assertEquals("DrTaxServer3,DrTaxCHSrvInstaller", Constants.getMandatoryModulesList(f.ic));
            // With ServerMandatoryModules gone there is no fallback left, and the error message
            // names the variable.
            f.compiler.remove("ServerMandatoryModules");
            assertEquals("Variable compiler:ServerMandatoryModules is not defined",
                    assertThrows(Exception.class, () -> new CDManifestLoader(f.ic).getModuleList()).getMessage());
        }
    }

    @Test
    void proxyCredentialsGoToTheProxyAlone() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false))
        {
            f.ic.setVariable("ProxyHost", "proxy.example");
            f.ic.setVariable("ProxyPort", 3128);
            f.ic.setVariable("ProxyUser", "bob");
            // Only a user is set, so the recorded answer pairs "bob" with a null password.
            new ManifestLoader(f.ic, true).getProxy();
            assertEquals("bob/null", ModuleJobs.authenticatorAnswers());
        }
    }
}
