/*
 * Tests the server port screen in a server installation with an MSSQL database type: the defaults
 * it sets unattended, its checks on Next, and its port test button. setUp builds and shows one
 * screen and records the labels visible before any input, so errors returns only the labels that
 * appear later. next and portTest fill the fields by index and trigger the screen on the event
 * thread, then read back the context variables or the messages shown.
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerPortConfigurationScreenTest
{
    private StandInContext m_ctx;

    private ServerPortConfigurationScreen m_screen;

    private JComponent m_panel;

    private List<String> m_labels;

    @BeforeEach
    void setUp() throws Exception
    {
        m_ctx = context();
        // Type 1 shows the screen, and the first test shows that type 0 hides it.
        m_ctx.setVariable("InstallationType", 1);
        m_ctx.setVariable("DBType", "MSSQL");
        m_screen = m_ctx.attach(new ServerPortConfigurationScreen());
        m_panel = show(m_screen);
        m_labels = visibleLabels(m_panel);
    }

    /** The messages the screen shows beside its fields. */
    private String errors()
    {
        List<String> shown = visibleLabels(m_panel);
        // Removing the starting labels leaves only the messages added since, joined with no
        // separator; an empty result means no message is shown.
        shown.removeAll(m_labels);
        return String.join("", shown);
    }

    private String i18n(String key)
    {
        return m_ctx.getInstallerContext().getMessage(key);
    }

    /** Types the port and the URL and presses Next; the messages shown, or "next" when it went on. */
    private String next(String port, String url) throws Exception
    {
        // Field 0 is the port, and field 1 is the client URL.
        find(m_panel, JTextField.class, 0).setText(port);
        find(m_panel, JTextField.class, 1).setText(url);
        boolean[] ok = new boolean[1];
        // next runs on the event thread, as in the wizard, and the one-element array carries its
        // result out of the lambda.
        SwingUtilities.invokeAndWait(() -> ok[0] = m_screen.next());
        return ok[0] ? "next" : errors();
    }

    @Test
    void setsTheDefaultPortsUnattendedAndStoresTheChoicesOnNext() throws Exception
    {
        assertFalse(m_screen.isHidden());
        // Each row holds the value set and the port expected after unattended handling: null and 0
        // fall back to 14673, and values up to 65535 are kept.
        for (Object[] c : new Object[][] {{null, 14673}, {40000, 40000}, {65535, 65535}, {0, 14673}})
        {
            m_ctx.setVariable("ServerPort", c[0]);
            m_ctx.setVariable("PostgreSQLPort", c[0]);
            assertTrue(m_ctx.attach(new ServerPortConfigurationScreen()).handleUnattended());
            assertEquals(c[1], m_ctx.getVariable("ServerPort"));
        }
        // The last row set PostgreSQLPort to 0, and unattended handling replaced it with 5432.
        assertEquals(5432, m_ctx.getVariable("PostgreSQLPort"));

        assertEquals("next", next("8443", " https://server.example:8443 "));
        assertEquals("MSSQL", m_ctx.getVariable("DBType"));
        assertEquals(8443, m_ctx.getVariable("ServerPort"));
        // The URL is stored exactly as typed, spaces included, and the port is stored as an
        // Integer.
        assertEquals(" https://server.example:8443 ", m_ctx.getVariable("RemoteServerUrl"));
        assertTrue(m_ctx.getResponseFileVariables().containsAll(Arrays.asList("DBType", "ServerPort", "RemoteServerUrl")));
        m_ctx.setVariable("InstallationType", 0);
        assertTrue(m_screen.isHidden());
    }

    @Test
    void nextNeedsAPortUpTo65535AndAnHttpsUrl() throws Exception
    {
        // 65536 is one above the highest TCP port and an empty field is not a number, so both get
        // the port message.
        assertEquals(i18n("srv_port_config_invalid_port_value"), next("65536", "https://server.example"));
        assertEquals(i18n("srv_port_config_invalid_port_value"), next("", "https://server.example"));
        assertEquals(i18n("srv_port_config_invalid_clientUrl"), next("14673", "  "));
        assertEquals(i18n("srv_port_config_invalid_clientUrl"), next("14673", "https://"));
        assertEquals(i18n("srv_port_config_invalid_clientUrl"), next("14673", "htps:/server.example"));
        // A well-formed http URL gets the protocol message, not the URL message.
        assertEquals(i18n("srv_port_config_invalid_protocol"), next("14673", "http://server.example"));
        assertEquals("next", next("65535", "https://server.example"));
        assertEquals(65535, m_ctx.getVariable("ServerPort"));

        find(m_panel, JTextField.class, 0).setText("");
        boolean[] back = new boolean[1];
        SwingUtilities.invokeAndWait(() -> back[0] = m_screen.previous());
        assertTrue(back[0]);
        // Back neither checks nor stores the port, so the empty field leaves 65535 in place.
        assertEquals(65535, m_ctx.getVariable("ServerPort"));
    }

    @Test
    void portTestReportsABusyAndAFreePort() throws Exception
    {
        int port;
        // Binding port 0 on loopback takes a free port. It is busy while the socket is open and
        // free again once the block closes it.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = busy.getLocalPort();
            assertEquals(i18n("srv_port_config_port_busy"), portTest(port));
        }
        assertEquals(i18n("srv_port_config_test_passed"), portTest(port));
    }

    private String portTest(int port) throws Exception
    {
        find(m_panel, JTextField.class, 0).setText(Integer.toString(port));
        // The second button is the test button, and its label is checked.
        JButton test = find(m_panel, JButton.class, 1);
        assertEquals(i18n("srv_port_config_test"), test.getText());
        SwingUtilities.invokeAndWait(test::doClick);
        // Polls up to 100 times at 50 ms, about five seconds, for a message, so a result that
        // appears after the click returns is still caught.
        for (int i = 0; i < 100 && errors().isEmpty(); i++)
            Thread.sleep(50);
        return errors();
    }
}
