/*
 * Holds five fixed tables of prefixed attribute strings, each either a bare name or a name with a
 * value, and offers a factory for encoders. buildTokenTables registers the tables as pages 0 to 4
 * of a new TokenCodes on each call, so callers get separate objects built from the same static
 * arrays. Null slots inside the tables keep the later entries at their array positions.
 */
package app.wbxml;

public abstract class TokenTables {

    private static String[] docTokens = new String[]{"c:id", "c:changenumber", "c:service=", "c:service=passport", "c:service=alerts", "c:service=mobilemyservices", "c:service=mycontacts", "c:service=myprofile", "c:service=messaging", "c:service=myinbox", "c:genresponse=always", "c:genresponse=never", "c:genresponse=faultonly", "c:selectednodecount", "c:status=success", "c:status=failure", "c:select", "c:select=/", "c:basechangenumber", "c:cpid", "c:hotmail=True", null, "c:status=synchronize", "c:genresponse=faultorfailure", "c:document=/content/folder[@id=", "c:status=duplicateblue", "c:subject", "c:previouschangenumber", "c:type=3des", "c:objectid", "c:method=message", "c:method=invite", "c:method=refer", "c:method=notification", "c:contenttype=text/xml", "c:status=notprovisioned", "c:status=notauthorized", "c:nid", "c:contenttype=text/mime", "c:emailaddress", "c:status=passwordreset", "c:hotmail=False", "c:messenger=True", "c:messenger=False", "c:method", "c:length", "c:keepalive=True", "c:status=infected", "c:status=incomplete"};
    /**
     * Page 1 strings, with null gaps at positions 6 to 8 and 13 to 15, so the status entries start
     * at 16.
     */
    private static String[] presenceTokens = new String[]{"mc:id", "mc:changenumber", "mc:presenceupdates=True", "mc:presenceupdates=False", "mc:mobileenabled=True", "mc:mobileenabled=False", null, null, null, "mc:cat=home", "mc:cat=work", "mc:cat=mobile", "mc:select=/mycontacts/*[@id=", null, null, null, "mc:status=offline", "mc:status=online", "mc:status=busy", "mc:status=be-right-back", "mc:status=away", "mc:status=on-the-phone", "mc:status=out-to-lunch", "mc:select=/myprofile/profile[@id=", "mc:select=/myprofile/quickmessage[@id=", "mc:mobilelogin=True", "mc:mobilelogin=False", "mc:select=/myprofile/quickmessage", "mc:propertyupdates=True", "mc:propertyupdates=False", "mc:select=/myprofile/profile"};
    /**
     * Page 2 strings; positions 2 to 13 are null, so the first status entry sits at 14.
     */
    private static String[] sipTokens = new String[]{"sip:id", "sip:changenumber", null, null, null, null, null, null, null, null, null, null, null, null, "sip:status=success", "sip:status=failure", "sip:status=offline", "sip:status=online", "sip:status=busy", "sip:status=be-right-back", "sip:status=away", "sip:status=on-the-phone", "sip:status=out-to-lunch", "sip:status=expired", "sip:status=trying", "sip:status=ringing", "sip:mobilelogin=True", "sip:mobilelogin=False", "sip:presenceupdates=all", "sip:presenceupdates=filtered", "sip:status=newregistration", "sip:select=/messaging/call[@id="};
    /**
     * Page 3 strings, with nulls at positions 14, 20 and 21.
     */
    private static String[] inboxTokens = new String[]{"mi:first", "mi:count", "mi:selectednodecount", "mi:status=success", "mi:status=failure", "mi:id", "mi:changenumber", "mi:select", "mi:select=/myinbox/folder", "mi:select=/myinbox/message[@id=", "mi:select=/myinbox/message[@grpid=", "mi:select=/myinbox/folder[@id=", "mi:markasread=True", "mi:markasread=False", null, "mi:totalchars", "mi:totalbytes", "mi:type=to", "mi:trunc=1", "mi:trunc=0", null, null, "mi:type=cc", "mi:type=bcc", "mi:max", "mi:appendoriginalmsg=True", "mi:appendoriginalmsg=False", "mi:startbyte", "mi:endbyte", "mi:status=incomplete"};
    private static String[] sessionTokens = new String[]{"ss:header", "ss:binary=True", "ss:binary=False", "ss:size", "ss:sessioninitiationonly=True", "ss:sessioninitiationonly=False"};

    /**
     * Each call returns a separate encoder, so buffers, string table and page state are never
     * shared between callers.
     */
    public static WbxmlEncoder newEncoder() {
        return new WbxmlEncoder();
    }

    /**
     * The page numbers here are fixed: each table is always registered under the same number, in
     * the order 0 to 4.
     */
    public static TokenCodes buildTokenTables() {
        TokenCodes tokenCodes = new TokenCodes();
        tokenCodes.addPage(0, docTokens);
        tokenCodes.addPage(1, presenceTokens);
        tokenCodes.addPage(2, sipTokens);
        tokenCodes.addPage(3, inboxTokens);
        tokenCodes.addPage(4, sessionTokens);
        return tokenCodes;
    }
}
