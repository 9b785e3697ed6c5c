import java.io.File;

class Util {

    private static final String FAILED_TO_GET_PATHNAME_STR =
        "Failed to get the canonical pathname for the file or directory.";

    private Util() {
    }

    /**
     * Return the canonical path for a file or directory.
     *
     * @param file A File object identifying a file or directory.
     * @return The canonical path for the file or directory.
     */
    public static String getPathname(File file) {
        // Falls back to the absolute path if the canonical path fails, printing the reason. If
        // getting the absolute path throws a SecurityException, the unresolved path is used. A
        // null file gives null.
        String pathname = null;
        if (file != null) {
            try {
                try {
                    pathname = file.getCanonicalPath();
                } catch (Exception e) {
                    System.err.println(file.getPath());
                    System.err.println(FAILED_TO_GET_PATHNAME_STR);
                    System.err.println("(" + e + ")");
                    pathname = file.getAbsolutePath();
                }
            } catch (SecurityException e) {
                System.err.println(e);
                pathname = file.getPath();
            }
        }
        return pathname;
    }
}
