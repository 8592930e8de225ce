// Stand-in for the install4j installer: the wizard window, its control buttons, progress and navigation events.
package com.beltavia.stubs.installer;

import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.WizardContext;
import com.install4j.api.screens.Screen;
import com.install4j.runtime.installer.frontend.Messages;

import javax.imageio.ImageIO;
import javax.swing.*;
import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The target of the context's WizardContext and ProgressInterface. In GUI mode it owns one window (title,
 * subtitle, the screen's component, progress, Back / Next / Cancel); otherwise it keeps the button states
 * and prints progress status to stdout. System properties for runs under Xvfb: standin.autoNext=ms presses
 * an enabled Next and closes open dialogs every ms; standin.screenshots=dir saves a PNG of each screen shown.
 */
public class Wizard {
    final StandInContext ctx;
    final Object proxy;
    /** Navigation events for the installer loop: {kind, screen index or null, args...}. */
    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    final Map<ControlButtonType, JButton> buttons = new EnumMap<>(ControlButtonType.class);
    final JLabel title = new JLabel(), subTitle = new JLabel(), status = new JLabel(" ");
    final JProgressBar bar = new JProgressBar();
    final JPanel content = new JPanel(new GridBagLayout());
    volatile int shown = -1;
    JFrame frame;
    Timer auto;
    int shots;

    Wizard(StandInContext ctx) {
        this.ctx = ctx;
        proxy = StandInContext.proxy(this, WizardContext.class, ProgressInterface.class);
        for (ControlButtonType t : ControlButtonType.values()) {
            JButton b = new JButton(t.name());
            b.addActionListener(e -> events.add(new Object[] {t.name(), shown}));
            buttons.put(t, b);
        }
    }

    void post(String kind, Object... args) {
        Object[] e = new Object[args.length + 2];
        e[0] = kind;
        System.arraycopy(args, 0, e, 2, args.length);
        events.add(e);
    }

    void open() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame(Messages.formatString("SetupWindowTitle", ctx.getApplicationName()));
            JPanel head = new JPanel(new GridLayout(2, 1)), south = new JPanel(new BorderLayout());
            JPanel nav = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
            head.add(title);
            head.add(subTitle);
            head.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            south.add(status, BorderLayout.NORTH);
            bar.setStringPainted(true);
            south.add(bar);
            buttons.values().forEach(nav::add);
            south.add(nav, BorderLayout.SOUTH);
            frame.add(head, BorderLayout.NORTH);
            frame.add(content);
            frame.add(south, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) { buttons.get(ControlButtonType.CANCEL).doClick(); }
            });
            frame.setSize(720, 540);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    void close() {
        if (auto != null) auto.stop();
        if (frame != null) SwingUtilities.invokeLater(frame::dispose);
        frame = null;
    }

    /** Before willActivate: buttons as the screen asks, enabled (Back not on the first screen), Next reads Finish on the last. */
    void reset(Screen s, boolean first, boolean last) {
        set(ControlButtonType.PREVIOUS, s.isPreviousVisible(), "< " + Messages.getString("ButtonBack"));
        buttons.get(ControlButtonType.PREVIOUS).setEnabled(!first);
        set(ControlButtonType.NEXT, s.isNextVisible(), Messages.getString(last ? "ButtonFinish" : "ButtonNext") + (last ? "" : " >"));
        set(ControlButtonType.CANCEL, s.isCancelVisible(), Messages.getString("ButtonCancel"));
    }

    private void set(ControlButtonType t, boolean visible, String text) {
        JButton b = buttons.get(t);
        b.setVisible(visible);
        b.setEnabled(true);
        b.setText(text);
    }

    /** After willActivate, on the event thread: shows the screen's title, subtitle and component. */
    void show(Screen s, JComponent c) {
        title.setText(s.getTitle());
        subTitle.setText(s.getSubTitle());
        content.removeAll();
        if (c != null) {
            boolean h = s.isFillHorizontal(), v = s.isFillVertical();
            content.add(c, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                    h && v ? GridBagConstraints.BOTH : h ? GridBagConstraints.HORIZONTAL : v ? GridBagConstraints.VERTICAL
                            : GridBagConstraints.NONE, new Insets(8, 8, 8, 8), 0, 0));
        }
        content.revalidate();
        content.repaint();
        String ms = System.getProperty("standin.autoNext");
        if (ms != null) {
            if (auto != null) auto.stop();
            auto = new Timer(Integer.parseInt(ms), e -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        System.out.println("[stand-in] auto-closing dialog: " + ((JDialog) w).getTitle());
                        w.dispose();
                    }
                JButton b = buttons.get(ControlButtonType.NEXT);
                if (b.isShowing() && b.isEnabled()) b.doClick();
            });
            auto.start();
        }
        SwingUtilities.invokeLater(() -> shot(s.getClass().getSimpleName()));
    }

    private void shot(String name) {
        String dir = System.getProperty("standin.screenshots");
        if (dir == null || frame == null) return;
        JRootPane c = frame.getRootPane();
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        try {
            new File(dir).mkdirs();
            ImageIO.write(img, "png", new File(dir, String.format("%02d_%s.png", ++shots, name)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Runs r on the event thread when the window is up, else at once. */
    private void ui(Runnable r) {
        if (frame == null || SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    public String getButtonText(ControlButtonType t) { return buttons.get(t).getText(); }

    public boolean isButtonEnabled(ControlButtonType t) { return buttons.get(t).isEnabled(); }

    // ---- WizardContext ----

    public void setControlButtonEnabled(ControlButtonType t, boolean b) { ui(() -> buttons.get(t).setEnabled(b)); }

    public void setControlButtonVisible(ControlButtonType t, boolean b) { ui(() -> buttons.get(t).setVisible(b)); }

    public void setControlButtonText(ControlButtonType t, String s) { ui(() -> buttons.get(t).setText(s)); }

    // ---- ProgressInterface ----

    public void setStatusMessage(String s) {
        if (frame == null && s != null && !s.isEmpty()) System.out.println("[progress] " + s);
        ui(() -> status.setText(s == null || s.isEmpty() ? " " : s));
    }

    public void setDetailMessage(String s) { ui(() -> bar.setString(s)); }

    public void setPercentCompleted(int p) { ui(() -> bar.setValue(p)); }
}
