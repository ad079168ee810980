package activation;

import java.awt.Color;

/**
 * Shared branding, colours and the trial limit. brand also forms the icon resource name that
 * MainFrame loads.
 */
public class AllData {

    public static String brand = "OlmToAll";
    public static String messageboxtitle = "OLM to all";

    public static Color color1 = new Color(12, 76, 137);
    public static Color color2 = new Color(41, 128, 185);
    public static Color colorWhite = Color.WHITE;

    // Trial limit: items converted of each file while MainFrame.demo is true
    public static int demoCount = 25;
}
