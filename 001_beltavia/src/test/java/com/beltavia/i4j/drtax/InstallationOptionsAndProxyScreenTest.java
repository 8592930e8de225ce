/*
 * Tests the installation options screen and the proxy server screen, each on a fresh context from
 * StandInFixture. The options screen writes AdvancedSelectionMode and ProxyScreenFlag and empties
 * ApplicationTypes. The proxy screen shows when that flag is true, then checks and stores
 * ProxyHost, ProxyPort, ProxyUser and ProxyPassword. Fields are found by type and index in the
 * shown panel, so the tests depend on the order in which each screen adds them.
 */
package com.beltavia.i4j.drtax;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static com.beltavia.i4j.drtax.StandInFixture.find;
import static com.beltavia.i4j.drtax.StandInFixture.show;
import static com.beltavia.i4j.drtax.StandInFixture.visibleLabels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.tm.config.ApplicationTypes;

import java.net.Authenticator;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstallationOptionsAndProxyScreenTest
{
    private StandInContext m_ctx;

    @BeforeEach
    void setUp() throws Exception
    {
        // A new context per test keeps variables set by one test out of the next.
        m_ctx = context();
    }

    /** Shows the proxy screen on the stored host, port and user, as it comes after the options screen. */
    private JComponent showProxy(ProxyServerScreen screen, String host, int port, String user) throws Exception
    {
        m_ctx.setVariable("ProxyHost", host);
        m_ctx.setVariable("ProxyPort", port);
        m_ctx.setVariable("ProxyUser", user);
        // A password is stored only when a user is given, and a null user leaves it null.
        m_ctx.setVariable("ProxyPassword", user == null ? null : "secret");
        // The flag is set as the options screen would leave it, so the proxy screen is not hidden.
        m_ctx.setVariable("ProxyScreenFlag", true);
        return show(m_ctx.attach(screen));
    }

    private String i18n(String key)
    {
        return m_ctx.getInstallerContext().getMessage(key);
    }

    @Test
    void optionsStoreTheModeAndTheProxyChoiceAndClearTheApplicationTypes() throws Exception
    {
        InstallationOptionsScreen unattended = m_ctx.attach(new InstallationOptionsScreen());
        unattended.setUseAdvancedMode(true);
        // Looks up an entry first, so the size check below shows that the options screen empties
        // the cache.
        ApplicationTypes.getInstance(m_ctx.getInstallerContext()).get(ApplicationTypes.LEGACY);
        assertTrue(unattended.handleUnattended());
        assertEquals(true, m_ctx.getVariable("AdvancedSelectionMode"));
        // An unattended run keeps the advanced mode from the property and turns the proxy screen
        // off.
        assertEquals(false, m_ctx.getVariable("ProxyScreenFlag"));
        assertEquals(0, ApplicationTypes.getInstance(m_ctx.getInstallerContext()).size());

        InstallationOptionsScreen screen = m_ctx.attach(new InstallationOptionsScreen());
        JComponent panel = show(screen);
        // Ticking the first check box and the first radio button gives simple mode and leaves the
        // proxy screen visible.
        find(panel, JCheckBox.class, 0).setSelected(true);
        find(panel, JRadioButton.class, 0).setSelected(true);
        assertTrue(screen.next());
        assertEquals(false, m_ctx.getVariable("AdvancedSelectionMode"));
        assertFalse(m_ctx.attach(new ProxyServerScreen()).isHidden());

        InstallationOptionsScreen hiddenMode = m_ctx.attach(new InstallationOptionsScreen());
        hiddenMode.setHideInstallationMode(true);
        hiddenMode.setUseAdvancedMode(true);
        // Hiding the mode only hides the radio buttons' container, not the screen itself.
        assertFalse(hiddenMode.isHidden());
        panel = show(hiddenMode);
        assertFalse(find(panel, JRadioButton.class, 0).getParent().isVisible());
        find(panel, JCheckBox.class, 0).setSelected(true);
        // With the buttons hidden, the useAdvancedMode property decides the stored mode.
        assertTrue(hiddenMode.next());
        assertEquals(true, m_ctx.getVariable("AdvancedSelectionMode"));
        assertEquals(true, m_ctx.getVariable("ProxyScreenFlag"));

        // On a CD installation, isHidden() itself rewrites the variables, turning the proxy flag
        // back to false.
        m_ctx.setVariable("IsCDInstallation", true);
        assertTrue(unattended.isHidden());
        assertEquals(true, m_ctx.getVariable("AdvancedSelectionMode"));
        assertEquals(false, m_ctx.getVariable("ProxyScreenFlag"));
    }

    @Test
    void proxyScreenStoresHostPortAndCredentialsAndHidesAfterNext() throws Exception
    {
        ProxyServerScreen screen = new ProxyServerScreen();
        showProxy(screen, "proxy.example", 3128, "bob");
        // Next accepts the shown values, stores them unchanged and hides the screen afterwards.
        assertTrue(screen.next());
        assertEquals("proxy.example", m_ctx.getVariable("ProxyHost"));
        assertEquals(3128, m_ctx.getVariable("ProxyPort"));
        assertEquals("bob", m_ctx.getVariable("ProxyUser"));
        assertEquals("secret", m_ctx.getVariable("ProxyPassword"));
        assertTrue(screen.isHidden());
    }

    @Test
    void proxyCredentialsGoToTheProxyAlone() throws Exception
    {
        Authenticator.setDefault(new ProxyAuthenticator("bob", "secret"));
        // The authenticator's answer, as ModuleJobs reports it, holds the user name with null
        // after the slash.
        assertEquals("bob/null", ModuleJobs.authenticatorAnswers());
    }

    @Test
    void proxyGoesBackOnAnyPortAndShowsNoAuthenticationForTheEmptyUserItStores() throws Exception
    {
        ProxyServerScreen screen = new ProxyServerScreen();
        JComponent panel = showProxy(screen, "proxy.example", 3128, "");
        // An empty stored user leaves the third text field disabled, since authentication is off.
        assertFalse(find(panel, JTextField.class, 2).isEnabled());
        assertTrue(screen.next());

        panel = showProxy(screen = new ProxyServerScreen(), "proxy.example", 3128, null);
        // Previous succeeds even with the port field cleared and keeps the stored port of 3128, so
        // going back skips the checks.
        find(panel, JTextField.class, 1).setText("");
        assertTrue(screen.previous());
        assertEquals(3128, m_ctx.getVariable("ProxyPort"));
    }

    @Test
    void proxyChecksThePortOnlyWithAHostAndTheUserOnlyWithAuthentication() throws Exception
    {
        ProxyServerScreen screen = new ProxyServerScreen();
        // Both values lie just outside the valid TCP port range of 1 to 65535.
        for (int port : new int[] {0, 65536})
        {
            JComponent panel = showProxy(screen, "proxy.example", port, null);
            assertFalse(screen.next());
            assertTrue(visibleLabels(panel).contains(i18n("proxy_server_invalid_port_value")));
            // A rejected port stays in the variable exactly as given.
            assertEquals(port, m_ctx.getVariable("ProxyPort"));
        }

        JComponent panel = showProxy(screen = new ProxyServerScreen(), "proxy.example", 8080, "bob");
        // Clearing the user while authentication is on must block Next with the empty-user
        // message.
        find(panel, JTextField.class, 2).setText("");
        assertFalse(screen.next());
        assertTrue(visibleLabels(panel).contains(i18n("proxy_server_empty_username")));

        // With no host, the port text "x" is not checked and Next succeeds. The port stays 0, and
        // the user and password are stored as empty strings.
        panel = showProxy(screen = new ProxyServerScreen(), "", 0, "bob");
        find(panel, JTextField.class, 1).setText("x");
        assertTrue(screen.next());
        assertEquals(0, m_ctx.getVariable("ProxyPort"));
        assertEquals("", m_ctx.getVariable("ProxyUser"));
        assertEquals("", m_ctx.getVariable("ProxyPassword"));
    }
}
