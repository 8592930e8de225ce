/*
 * Lists the stages of an update, each tied to an optional 16x16 icon file. getIcon loads that icon
 * from the classpath under /resources/images/ anew on every call.
 */
package com.beltavia.tm.config;

import com.install4j.api.Util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public enum UpdateStatus {
    /**
     * Unknown has no icon file, so getIcon returns null for it.
     */
    Unknown(null),
    Prepare("data_time_16x16.png"),
    Updating("data_replace_16x16.png"),
    Completed("data_ok_16x16.png"),
    Failed("error_16x16.png"),
    Cancelled("data_forbidden_16x16.png");

    private final String m_iconName;

    private UpdateStatus(String iconName) {
        m_iconName = iconName;
    }

    public ImageIcon getIcon() {
        if (m_iconName != null) {
            return getImageIcon(m_iconName);
        } else {
            return null;
        }
    }

    private ImageIcon getImageIcon(String name) {
        String path = "/resources/images/" + name;
        URL imageUrl = getClass().getResource(path);
        try {
            // A missing resource returns null before ImageIO.read is reached. Read errors are
            // logged and also give null, so callers must accept a null icon.
            if (imageUrl == null) {
                return null;
            }

            BufferedImage img = ImageIO.read(imageUrl);
            return new ImageIcon(img);
        } catch (IOException e) {
            Util.logInfo(this, "Error loading image [" + path + "] - " + e.getMessage());
            return null;
        }
    }

}
