package code;

public class ChilkatLibraryLoader {

    // Chilkat's Java classes call into the native library "chilkat" (libchilkat.so / chilkat.dll)
    public static void loadChilkatLibrary() {
        // Throws UnsatisfiedLinkError when the library is not on java.library.path.
        System.loadLibrary("chilkat");
    }
}
