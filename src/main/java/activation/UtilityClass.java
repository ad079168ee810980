/*
 * Strips a file name's last extension, but keeps a name whose only dot comes first, as ".olm".
 */
package activation;

import java.io.File;

public class UtilityClass {

    public static String FileNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
