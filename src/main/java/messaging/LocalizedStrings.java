/*
 * Holds the program's localized text in static string arrays, each filled by reading a resource
 * text file through MsnUtils.readResourceText and splitting it on "%#". A language index picks the
 * row of file paths: 0 reads the "_en" files and 1 the "_tw" files. detectLanguage settles that
 * index first, then loadAll fills the label arrays, while loadHelp and the release methods load or
 * drop help text and XMSN labels on their own.
 */
package messaging;

public final class LocalizedStrings
{
    private static int language;
    private static int requestedLanguage;
    /**
     * Rows are indexed by language; column 0 is the help title file, column 1 the help message
     * file.
     */
    private static final String[][] helpFiles = {
        { "/lang/HelpTitle_en.txt", "/lang/HelpMsg_en.txt" },
        { "/lang/HelpTitle_tw.txt", "/lang/HelpMsg_tw.txt" } };

    private static final String[][] labelFiles = {
        { "/lang/UILabelStr_en.txt", "/lang/XMSNLabel_en.txt", "/lang/errMsg_en.txt", "/lang/Languages_en.txt", "/lang/UIPopIDStr_en.txt", "/lang/CannedMessage_en.txt" },
        { "/lang/UILabelStr_tw.txt", "/lang/XMSNLabel_tw.txt", "/lang/errMsg_tw.txt", "/lang/Languages_tw.txt", "/lang/UIPopIDStr_tw.txt", "/lang/CannedMessage_tw.txt" } };

    public static String[][] helpText = null;
    public static String[] uiLabels = null;
    public static String[] xmsnLabels = null;
    public static String[] errorMessages = null;

    public static String[] languageNames = null;
    public static String[] popIdStrings = null;
    public static String[] cannedMessages = null;

    /**
     * language must be 0 or 1, since each path table has two rows; other values throw
     * ArrayIndexOutOfBoundsException. Old arrays are dropped and collected before reading, so old
     * and new copies are not held together.
     */
    public static void loadAll(int language)
    {
        uiLabels = null;
        System.gc();
        xmsnLabels = null;
        System.gc();
        errorMessages = null;
        System.gc();
        languageNames = null;
        System.gc();
        popIdStrings = null;
        System.gc();
        System.gc();

        loadUiLabels(language);
        loadXmsnLabels(language);

        errorMessages = MsnUtils.splitString(MsnUtils.readResourceText(labelFiles[language][2], language), "%#");
        System.gc();
        languageNames = MsnUtils.splitString(MsnUtils.readResourceText(labelFiles[language][3], language), "%#");
        System.gc();
        popIdStrings = MsnUtils.splitString(MsnUtils.readResourceText(labelFiles[language][4], language), "%#");
        System.gc();
        cannedMessages = MsnUtils.splitString(MsnUtils.readResourceText(labelFiles[language][5], language), "%#");
        System.gc();
    }

    public static void loadUiLabels(int language) {
        uiLabels = MsnUtils.splitString(MsnUtils.readResourceText(labelFiles[language][0], language), "%#");
        System.gc();
    }

    public static void loadXmsnLabels(int language) {
        xmsnLabels = MsnUtils.splitString(MsnUtils.readResourceText(labelFiles[language][1], language), "%#");
        System.gc();
    }

    public static void loadHelp(int language) {
        helpText = null;
        System.gc();
        helpText = new String[2][];
        helpText[0] = MsnUtils.splitString(MsnUtils.readResourceText(helpFiles[language][0], language), "%#");
        helpText[1] = MsnUtils.splitString(MsnUtils.readResourceText(helpFiles[language][1], language), "%#");
        System.gc();
    }

    public static void releaseXmsnLabels()
    {
        xmsnLabels = null;
        System.gc();
    }

    public static void releaseHelp() {
        helpText = null;
        System.gc();
    }

    /**
     * Values above 1 are resolved from the device locale: "zh-HK" gives 1, a locale starting "en"
     * gives 0, any other gives 1. For example, initLanguage 2 with "en-US" leaves language 0 and
     * requestedLanguage 2.
     */
    public static void detectLanguage(int initLanguage)
    {
        language = initLanguage;
        requestedLanguage = initLanguage;

        if (initLanguage > 1) {
            String s = System.getProperty("microedition.locale");
            if (!s.startsWith("zh-HK"))
            {
                if (!s.startsWith("en"))
                    language = 1;
                else
                    language = 0;
            }
            else
                language = 1;
        }
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * Returns the value given to detectLanguage before resolution, which can be above 1 and so
     * cannot index the path tables.
     */
    public static int getRequestedLanguage() {
        return requestedLanguage;
    }
}
