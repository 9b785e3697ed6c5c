/**
 * Constants shared by the application's classes.
 */
interface AppConstants {

    /**
     * The prefix for temporary files that are not retained.
     */
    String TEMP_FILE_PREFIX = "_$_";
}
