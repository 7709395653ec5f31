/*
 * Wraps a set of named server commands behind typed Java methods. Most operations build a
 * URLVariables set of named string parameters, plus a file part for uploads, and post it through
 * the inherited getResponseFromPOST. The reply is then either returned as raw bytes or parsed with
 * parseBuffer and handed to a factory that builds the typed result, such as a User, Category,
 * Project array or Language list. Request field names come from shared private constants, so every
 * command spells them the same way. Project-scoped commands identify a project by its id together
 * with its type. The debug helpers at the end render LinkedHashMap contents with indentation taken
 * from two-digit key prefixes, and a test entry point runs them on the Swing event thread.
 */
package com.t4l.online;

import com.t4l.Application;
import com.t4l.dshields.StringUtils;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class K12Share extends OnlineApp {
// ================================ CONSTANTS ===================================

    private static final String DAYS = "days";

    private static final String ORDER_BY = "orderBy";

    private static final String DATE = "date";

    private static final String LIMIT = "limit";

    private static final String SET_AS_DEFAULT = "setAsDefault";

    private static final String EXTENSION = "extension";

    private static final String HOW_MANY = "howMany";

    private static final String LANG_ID = "langId";

    private static final String ACTION = "action";

    private static final String UNCATEGORIZE_FILES = "uncategorizeFiles";

    private static final String CAT_ID = "catId";

    private static final String DESC = "desc";

    private static final String PARENT_ID = "parentId";

    private static final String PARENT_DIR_PATH = "parentDirPath";

    private static final String TITLE = "title";

    private static final String TYPE = "type";

    private static final String FILE_ID = "fileId";

    private static final String NAME = "name";

    private static final String FILE = "file";

// ============================= CLASS METHODS ==================================

    public static boolean isEnabled() {
        // Reads the "k12share.enabled" flag from the roaming preferences; when nothing has been
        // stored, the default of true means the service counts as enabled.
        return (PreferenceManager.roaming.getBoolean("k12share.enabled", true));
    }

// ============================== CONSTRUCTOR ===================================

    public K12Share(Application app, String subdomain, String domain, String root_xml_element, String user, String password, String organizationID) {
        // The connection details go to OnlineApp unchanged; this class declares only static
        // constants, so every request below relies on the state the superclass keeps.
        super(app, subdomain, domain, root_xml_element, user, password, organizationID);
        System.out.println("K12Share class constructor invoked");
    }

// ========================= OVERALL USER OPERATIONS ============================

    public User whoAmI() throws IOException {
        // whoami is posted with an empty variable set, and the parsed reply is turned into a User
        // by UserFactory.
        byte[] response = getResponseFromPOST("whoami", new URLVariables());
        return new UserFactory().createUser(parseBuffer(response));
    }

    public Object updateUserProfile(LinkedHashMap params, Boolean parseDataFlag) throws IOException {
        // These keys are handed to parseParamsForPostData together with the caller's map; the
        // other LinkedHashMap-based operations below follow the same pattern with their own key
        // lists.
        String[] arRequiredKeys = {"gradeLevels", "subjects", FILE_ID, LANG_ID, DESC, "keywords", TITLE, TYPE};
        parseParamsForPostData(params, arRequiredKeys);
        // The response bytes are returned unparsed and typed as Object, so callers must cast them
        // to byte[] themselves.
        return (getResponseFromPOST("updateprofile", new URLVariables()));
    }

    public Object logout() throws IOException {
        return (getResponseFromPOST("logout", new URLVariables()));
    }

// ========================== CATEGORY OPERATIONS ===============================

    public Category createCategory(Category parent, String name, String description) throws IOException {
        // The name is sent on every call, while parentId and desc are added only when parent and
        // description are non-null. For example, createCategory(null, "Art", null) posts just
        // name=Art.
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(NAME, name));
        if (parent != null) {
            params.addValue(new URLVariables.StringVariable(PARENT_ID, parent.getId()));
        }
        if (description != null) {
            params.addValue(new URLVariables.StringVariable(DESC, description));
        }
        byte[] response = getResponseFromPOST("createcategory", params);
        // The reply is parsed and turned into a Category, so the caller gets the category as the
        // server reports it rather than as it was requested.
        return new CategoryFactory().createCategory(parseBuffer(response));
    }

    public Category renameFolder(Category category, String name, String description) throws IOException {
        URLVariables params = new URLVariables();
        // category must be non-null because getId is called on it before anything is sent.
        params.addValue(new URLVariables.StringVariable(CAT_ID, category.getId()));
        // Name and description are each optional. renameFolder(cat, "Maths", null) sends catId and
        // name but no desc, so a null argument omits that field instead of clearing it.
        if (name != null) {
            params.addValue(new URLVariables.StringVariable(NAME, name));
        }
        if (description != null) {
            params.addValue(new URLVariables.StringVariable(DESC, description));
        }
        byte[] response = getResponseFromPOST("renamecategory", params);
        return new CategoryFactory().createCategory(parseBuffer(response));
    }

    public Category deleteCategory(Category category) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(CAT_ID, category.getId()));
        // uncategorizeFiles is fixed at "1" on every delete, and no parameter lets a caller send
        // anything else.
        params.addValue(new URLVariables.StringVariable(UNCATEGORIZE_FILES, "1"));
        byte[] response = getResponseFromPOST("deletecategory", params);
        return new CategoryFactory().createCategory(parseBuffer(response));
    }

// =========================== PROJECT OPERATIONS ===============================

    public SaveSessionResponse startSaveSession(Project project) throws IOException {
        // The start, commit and cancel methods differ only in the action string they pass, so they
        // all share the single "savesession" command.
        return saveSession(project, "start");
    }

    public SaveSessionResponse commitSaveSession(Project project) throws IOException {
        return saveSession(project, "commit");
    }

    public SaveSessionResponse cancelSaveSession(Project project) throws IOException {
        return saveSession(project, "cancel");
    }

    private SaveSessionResponse saveSession(Project project, String action) throws IOException {
        URLVariables params = new URLVariables();
        // The project's id and type identify it and the action selects the step; a null project
        // throws NullPointerException here, before any request is posted.
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        params.addValue(new URLVariables.StringVariable(ACTION, action));
        byte[] response = getResponseFromPOST("savesession", params);
        // The reply goes through SaveSessionFactory whatever the action, so start, commit and
        // cancel all return the same response type.
        return new SaveSessionFactory().createSaveSessionResponse(parseBuffer(response));
    }

    public Project createProjectEntry(String title, Language language, String extension, boolean isDefault) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(TITLE, title));
        // language must be non-null because its id is read here.
        params.addValue(new URLVariables.StringVariable(LANG_ID, language.getId()));
        // howMany is fixed at "1", so each call asks for a single entry. isDefault is encoded
        // below as "1" or "0".
        params.addValue(new URLVariables.StringVariable(HOW_MANY, "1"));
        params.addValue(new URLVariables.StringVariable(EXTENSION, extension));
        params.addValue(new URLVariables.StringVariable(SET_AS_DEFAULT, isDefault ? "1" : "0"));
        byte[] response = getResponseFromPOST("create", params);
        return new ProjectFactory().createProject(parseBuffer(response));
    }

    /**
     * Opening and closing send the same fileId and type pair and return the raw response bytes
     * without parsing them.
     */
    public Object openProject(Project project) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        return getResponseFromPOST("open", params);
    }

    public Object closeProject(Project project) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        return getResponseFromPOST("close", params);
    }

    public Object assignProjectToFolder(LinkedHashMap params, Boolean parseDataFlag) throws IOException {
        // The literals "catId" and "type" are the same strings as the CAT_ID and TYPE constants.
        String[] arRequiredKeys = {"catId", FILE_ID, "type"};
        parseParamsForPostData(params, arRequiredKeys);
        return (getResponseFromPOST("categorizeproject", new URLVariables()));
    }

// =========================== FILE OPERATIONS ==================================

    public ProjectFile uploadFile(Project project, String filename, String dirPath, File file) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        // dirPath gives the directory inside the project, and filename is the name the upload
        // carries, which is kept separate from the local File's own name.
        params.addValue(new URLVariables.StringVariable(PARENT_DIR_PATH, dirPath));
        params.addValue(new URLVariables.FileVariable(FILE, filename, file));
        // Passing true as the third argument here and in uploadFileImmediately is the only place
        // that form of getResponseFromPOST is used, and these are also the only requests that
        // carry a FileVariable.
        byte[] response = getResponseFromPOST("savefile", params, true);
        return new ProjectFileFactory().createProjectFile(parseBuffer(response));
    }

    /**
     * Builds the same fields as uploadFile and differs only in posting the "savefileimmediately"
     * command.
     */
    public ProjectFile uploadFileImmediately(Project project, String filename, String dirPath, File file) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        params.addValue(new URLVariables.StringVariable(PARENT_DIR_PATH, dirPath));
        params.addValue(new URLVariables.FileVariable(FILE, filename, file));
        byte[] response = getResponseFromPOST("savefileimmediately", params, true);
        return new ProjectFileFactory().createProjectFile(parseBuffer(response));
    }

    public byte[] downloadFile(ProjectFile file) throws IOException {
        URLVariables params = new URLVariables();
        // The file is addressed by its project id, name, type and directory path, all taken from
        // the ProjectFile; the response bytes are returned as they arrive.
        params.addValue(new URLVariables.StringVariable(FILE_ID, file.getProjectId()));
        params.addValue(new URLVariables.StringVariable(NAME, file.getName()));
        params.addValue(new URLVariables.StringVariable(TYPE, file.getType()));
        params.addValue(new URLVariables.StringVariable(PARENT_DIR_PATH, file.getDirPath()));
        return (getResponseFromPOST("loadfile", params));
    }

    public byte[] downloadProjectAsZIP(Project project) throws IOException {
        URLVariables params = new URLVariables();
        // Uses the same "loadfile" command as downloadFile but sends neither name nor
        // parentDirPath, so the request names only the project.
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        return (getResponseFromPOST("loadfile", params));
    }

    public Object getProjectPreview(LinkedHashMap params, Boolean parseDataFlag) throws IOException {
        // The key here is spelled "fileID" with a capital D, which is a different string from the
        // FILE_ID constant "fileId" used elsewhere.
        String[] arRequiredKeys = {"fileID", "authKey", TYPE};
        parseParamsForPostData(params, arRequiredKeys);
        return (getResponseFromPOST("getpreview", new URLVariables()));
    }

    public Object deleteFile(LinkedHashMap params, Boolean parseDataFlag) throws IOException {
        String[] arRequiredKeys = {FILE_ID, NAME, TYPE};
        parseParamsForPostData(params, arRequiredKeys);
        return (getResponseFromPOST("deletefile", new URLVariables()));
    }

// ============================== LIST OPERATIONS ==============================

    public DeleteRecord deleteProject(Project project) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        byte[] response = getResponseFromPOST("deleteproject", params);
        // The reply is parsed into a DeleteRecord instead of being returned raw.
        return new DeleteRecordFactory().createDeleteRecord(parseBuffer(response));
    }

    public Category[] listCategories() throws IOException {
        URLVariables params = new URLVariables();
        // All three listing methods post "listprojects"; only this one sends excludeFiles "true",
        // and its result is read as a Category list.
        params.addValue(new URLVariables.StringVariable("excludeFiles", "true"));
        byte[] response = getResponseFromPOST("listprojects", params);
        Category[] allCategories = new CategoryFactory().createCategoryList(parseBuffer(response));
        return allCategories;
    }

    public OnlineEntity[] listDirectory(Category category) throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable("excludeFiles", "false"));
        // A null category sends no catId, so the request is the same as the one in listAllProjects
        // apart from the factory that reads the reply.
        if (category != null) {
            params.addValue(new URLVariables.StringVariable(CAT_ID, category.getId()));
        }
        byte[] response = getResponseFromPOST("listprojects", params);
        // DirectoryFactory returns OnlineEntity entries, so callers must check each element's
        // runtime type to tell categories from projects.
        OnlineEntity[] allDirectoryEntries = new DirectoryFactory().createDirectoryList(parseBuffer(response));
        return allDirectoryEntries;
    }

    public Project[] listAllProjects() throws IOException {
        URLVariables params = new URLVariables();
        params.addValue(new URLVariables.StringVariable("excludeFiles", "false"));
        byte[] response = getResponseFromPOST("listprojects", params);
        Project[] allProjects = new ProjectFactory().createProjectList(parseBuffer(response));
        return allProjects;
    }

    public Project[] listRecentProjects(int days, int limit) throws IOException {
        URLVariables variables = new URLVariables();
        // Both numbers are sent as decimal text with no range check here; listRecentProjects(7,
        // 20) posts days=7 and limit=20.
        variables.addValue(new URLVariables.StringVariable(DAYS, Integer.toString(days)));
        variables.addValue(new URLVariables.StringVariable(LIMIT, Integer.toString(limit)));
        byte[] response = getResponseFromPOST("listrecentprojects", variables);
        return new ProjectFactory().createProjectList(parseBuffer(response));
    }

// ============================ UPDATE PROJECT OPERATIONS ==========================

    public Object renameProject(LinkedHashMap params, Boolean parseDataFlag) throws IOException {
        String[] arRequiredKeys = {FILE_ID, DESC, TITLE, TYPE};
        parseParamsForPostData(params, arRequiredKeys);
        return (getResponseFromPOST("rename", new URLVariables()));
    }

    public Object updateProjectInfo(Project project, Map newInfo) throws IOException {
        URLVariables params = new URLVariables();
        // The project's id, type and current title are sent first, followed by every entry of
        // newInfo as an extra field.
        params.addValue(new URLVariables.StringVariable(FILE_ID, project.getId()));
        params.addValue(new URLVariables.StringVariable(TYPE, project.getType()));
        params.addValue(new URLVariables.StringVariable(TITLE, project.getTitle()));
        for (Iterator iter = newInfo.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Each key and value is cast to String, so a non-String entry throws
            // ClassCastException before the request is posted.
            params.addValue(new URLVariables.StringVariable((String) entry.getKey(), (String) entry.getValue()));
        }
        byte[] response = getResponseFromPOST("updateprojectinfo", params);
        // The reply is parsed by SaveSessionFactory but returned typed as Object.
        return (new SaveSessionFactory().createSaveSessionResponse(parseBuffer(response)));
    }

    public Object getProjectComments(LinkedHashMap params, Boolean parseDataFlag) throws IOException {
        String[] arRequiredKeys = {FILE_ID, TYPE};
        parseParamsForPostData(params, arRequiredKeys);
        return (getResponseFromPOST("getprojectcomments", new URLVariables()));
    }

// ===================== ACTIVITY / STORAGE / LANG AND METADATA OPERATIONS ============================

    public Activity[] listActivities(int limit, String date, String orderBy) throws IOException {
        URLVariables params = new URLVariables();
        // limit is converted to decimal text, while date and orderBy are passed through as given.
        params.addValue(new URLVariables.StringVariable(LIMIT, Integer.toString(limit)));
        params.addValue(new URLVariables.StringVariable(DATE, date));
        params.addValue(new URLVariables.StringVariable(ORDER_BY, orderBy));
        byte[] response = getResponseFromPOST("listactivities", params);
        return (new ActivityFactory().createActivityList(parseBuffer(response)));
    }

    public Language[] getLanguages() throws IOException {
        // Languages, grade levels and subjects are each fetched with no parameters and parsed into
        // a list by their own factory.
        byte[] response = getResponseFromPOST("getlanguages", new URLVariables());
        return (new LanguageFactory().createLanguageList(parseBuffer(response)));
    }

    public GradeLevel[] getGradeLevels() throws IOException {
        byte[] response = getResponseFromPOST("getgradelevels", new URLVariables());
        return (new GradeLevelFactory().createGradeLevelList(parseBuffer(response)));
    }

    public Object getSubjects() throws IOException {
        byte[] response = getResponseFromPOST("getsubjects", new URLVariables());
        return (new SubjectFactory().createSubjectList(parseBuffer(response)));
    }

    public Object getAccountStorage() throws IOException {
        // Returned as raw response bytes typed as Object, with no parsing.
        return (getResponseFromPOST("getaccountstorage", new URLVariables()));
    }

// ============================= TESTING HELPER METHODS ==================================


    /**
     * prints the entries of a LinkedHashMap to the console.
     * @param lHashMap the LinkedHashMap whose entries are printed
     */
    public void printLinkedHashMapValues(LinkedHashMap lHashMap) {
        // Delegates with printFlag true; the string that is built is discarded here.
        returnAndPrintLinkedHashMapValues(lHashMap, true);
    }

    public String getLinkedHashMapValues(LinkedHashMap lHashMap) {
        // Delegates with printFlag false, so nothing is printed and only the built text comes
        // back.
        return returnAndPrintLinkedHashMapValues(lHashMap, false);
    }

    /**
     * prints and/or returns the entries of a LinkedHashMap.
     * @param lHashMap the LinkedHashMap whose entries are described
     * @param printFlag set to true to print to console and false to not
     * print to console. In either case, values are returned in a string object.
     */
    public String returnAndPrintLinkedHashMapValues(LinkedHashMap lHashMap, boolean printFlag) {
        // A null map is reported with the caller location from stack frame 1, which is this
        // method, and then rejected with IllegalArgumentException.
        if (null == lHashMap) {
            StackTraceElement trElem2 = Thread.currentThread().getStackTrace()[1];
            System.out.print(StringUtils.getClassMethodLine(this, trElem2));
            String msg = "the lHashMap argument is NULL";
            System.out.println(msg);
            throw new IllegalArgumentException("In K12Share.returnAndPrintLinkedHashMapValues(), " + msg);
        }
        // retVal collects the text whether or not printFlag is set, so printFlag only decides
        // whether the console output is also produced.
        StringBuffer retVal = new StringBuffer("");
        Set set = lHashMap.entrySet();
        // Get an iterator
        Iterator i = set.iterator();
        // Display elements
        int indent;
        // previousIndent starts at 0, so the first entry at level 00 gets no blank line in front
        // of it, while the first entry at any other level does.
        int previousIndent = 0;
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            Object[] args = {entry.getKey(),entry.getValue()};
            // A null value fails every instanceof test and reaches the last branch, where it is
            // reported as null.
            if (entry.getValue() instanceof String) {
                // For a String value the key sets the layout: null and blank keys get marker
                // lines, and any other key must begin with two decimal digits, otherwise substring
                // or parseInt throws.
                if (null == entry.getKey()) {
                    if (printFlag) {
                        System.out.println("------Null Key String-----");
                    }
                    retVal.append("------Null Key String-----\n");
                } else if (1 > entry.getKey().toString().trim().length()) {
                    if (printFlag) {
                        System.out.println("------Blank Key String-----");
                    }
                    retVal.append("------Blank Key String-----\n");
                } else {
                    // the first two characters of the key give the nesting level
                    indent = 3 * Integer.parseInt(entry.getKey().toString().substring(0,2));
                    // A blank line is emitted whenever the level changes between consecutive
                    // String entries. For example, key "02name" gives parseInt("02") = 2 and an
                    // indent of 6, and a key sequence at levels 00, 01, 01, 00 produces blank
                    // lines before the first 01 and before the return to 00.
                    if (previousIndent != indent) {
                        // visually separate different classes of nested nodes
                        if (printFlag) {
                            System.out.println();
                        }
                        retVal.append("\n");
                        previousIndent = indent;
                    }
                    if (printFlag) {
                        System.out.print(getIndentSpaces(indent));
                    }
                    retVal.append(getIndentSpaces(indent));
                    // A value that is empty after trimming is shown as an unquoted [empty]. For
                    // example, "  " is printed as value => [empty], while "x" is printed as value
                    // => "x".
                    if (1 > entry.getValue().toString().trim().length()) {
                        // key contains a blank value
                        args[1] = "[empty]";
                        if (printFlag) {
                            System.out.printf("key => \"%s\", value => %s\n",args);
                        }
                        retVal.append("key => \"");
                        retVal.append(args[0].toString());
                        retVal.append("\", value => ");
                        retVal.append(args[1].toString());
                        retVal.append("\n");
                    } else {
                        if (printFlag) {
                        // key value pair are non-blank
                        System.out.printf("key => \"%s\", value => \"%s\"\n", args);
                        }
                        retVal.append("key => \"");
                        retVal.append(args[0].toString());
                        retVal.append("\", value => \"");
                        retVal.append(args[1].toString());
                        retVal.append("\"\n");
                    }
                }
            } else if (entry.getValue() instanceof LinkedHashMap) {
                // just print a marker that there is a LinkedHashMap node
                // but do not attempt to parse this recursively here in this method
                if (printFlag) {
                    System.out.println("-----LinkedHashMap node-----");
                }
                // Nested maps are not descended into; each one produces only a marker line.
                retVal.append("------LinkedHashMap node-----\n");
            } else {
                // Any other value type, including a null value, is described by its class or by
                // the word null.
                String msg = new StringBuffer().append("-----Value is type ").append(entry.getValue() == null ? "null" : entry.getValue().getClass()).append("-----").toString();
                if (printFlag) {
                    System.out.println(msg);
                }
                retVal.append(msg);
            }
        }
        return retVal.toString();
    }

    public static void printReturnValuesToConsole(K12Share objInstance, StackTraceElement trElem, String methodName, LinkedHashMap lHashMap) {
        // lHashMap must be non-null because its size is read before printing. trElem is supplied
        // by the caller so that the header names the caller's location.
        System.out.print(StringUtils.getClassMethodLine(objInstance, trElem));
        System.out.println(new StringBuffer().append("Printing LinkedHashMap Values from ").append(methodName).append("()...").toString());
        System.out.print(new StringBuffer().append("There are ").append(lHashMap.size()).append(" entries ").toString());
        System.out.println("in the LinkedHashMap\n");
        objInstance.printLinkedHashMapValues(lHashMap);
        System.out.println("\n...end of LinkedHashMap Values...\n");
    }
    
    public static void defineAndRunTests() {
        // Exceptions and errors raised in the body are caught below and written to stderr with
        // their class, message and stack trace, so nothing propagates out of this method.
        StackTraceElement trElem = null;
        LinkedHashMap lHashMap = null;
        try {
            // MockWebBlender is used as the Application, and its own constructor also builds a
            // separate K12Share.
            Application app = new MockWebBlender();
            String subdomain = "dev";
            K12Share objInstance = new K12Share(app,
                                    subdomain,
                                    "schoolportal.example", 
                                    "ShareOnline", 
                                    "tester@demo.example", 
                                    "password", 
                                    null);
                                        
            if (null == objInstance) {
                throw new RuntimeException("In the K12Share.defineAndRunTests() static method...\n   the K12Share object instance is NULL");
            }
            System.out.println("Still active in defineAndRunTests() BEFORE the call to K12Share.login()");
            System.out.println("Still active in defineAndRunTests() AFTER the call to K12Share.login()");
            // trElem is captured again before each print so the reported location is the current
            // line of defineAndRunTests, frame 1 of the stack.
            trElem = Thread.currentThread().getStackTrace()[1];
            K12Share.printReturnValuesToConsole(objInstance, trElem, "login",  lHashMap);
            if (null == lHashMap) {
                System.out.println("In K12Share.defineAndRunTests() static method...\n   the lHashMap returned from the K12Share.whoAmI() method is null");
                return;
            }
            trElem = Thread.currentThread().getStackTrace()[1];
            K12Share.printReturnValuesToConsole(objInstance, trElem, "whoAmI",  lHashMap);
            trElem = Thread.currentThread().getStackTrace()[1];
            K12Share.printReturnValuesToConsole(objInstance, trElem, "getLanguages",  lHashMap);
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("In the In K12Share.defineAndRunTests() static method...\n   this Exception was caught: ").append(e.getClass()).append(" ").append(e.getMessage()).append("\n").append(Arrays.toString(e.getStackTrace())).toString());
        } catch (Throwable e) {
            System.err.println(new StringBuffer().append("In the In K12Share.defineAndRunTests() static method...\n   this Throwable was caught: ").append(e.getClass()).append(" ").append(e.getMessage()).append("\n").append(Arrays.toString(e.getStackTrace())).toString());
        }
    }
    
    public static void nmain(String[] args) {
        // Run the tests on the event-dispatching thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                defineAndRunTests();
            }
        });
    }

}
