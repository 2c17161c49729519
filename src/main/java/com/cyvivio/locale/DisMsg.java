/*
 * Keeps the message texts shared by the server and its agents as String constants, so every caller
 * of an event uses one wording. Most entries are String.format templates: each %s or %d consumes
 * one argument in order. Too few arguments make String.format throw
 * MissingFormatArgumentException, while extra ones are silently ignored. The S_ entries are mostly
 * uppercase operation titles and lines tagged [Server], [Server Validator] or a watchdog name; the
 * A_ entries are mostly lines tagged [Agent] and agent-side status texts. A few entries use {}
 * pairs rather than percent specifiers, and the class holds no state and cannot be instantiated.
 */
package com.cyvivio.locale;

/**
 * Each field is a constant variable in the Java sense, a static final String initialised with a
 * literal, so referencing classes get the text inlined when they are compiled. Changing a wording
 * here therefore shows up in a caller only after that caller is recompiled as well. Callers look
 * entries up by field name, so the order of declarations has no effect on behaviour.
 */
public class DisMsg {
    // Common
    public static final String S_00001 = "SAVE SUMMARIZR CONFIGURATION";
    /**
     * Takes one argument, printed inside the brackets: the argument X gives GENERATING DSN [X].
     * With %s a null argument is printed as the text null rather than causing an error, so a
     * missing value stays visible in the output.
     */
    public static final String S_00002 = "GENERATING DSN [%s]";
    public static final String S_00003 = "SET LICENSE";
    public static final String S_00004 = "SCAN INSTALLED VERSIONS ON SITE HOSTS";
    public static final String S_00005 = "RESET INSTALLED VERSIONS ON SITE";
    /**
     * The two %s specifiers sit next to each other after the period with nothing between them, so
     * the caller controls any spacing. For example, the arguments A and B produce INSTALL VERSION
     * WITHOUT CONFIGURATION. AB, and passing only one argument throws
     * MissingFormatArgumentException.
     */
    public static final String S_00006 = "INSTALL VERSION WITHOUT CONFIGURATION. %s%s";
    /**
     * Takes three arguments. The first goes inside the brackets; the second and third are appended
     * after the period with no separator. The arguments 7, A and B give INSTALL VERSION WITH
     * CONFIGURATION FROM VERSION [7]. AB.
     */
    public static final String S_00007 = "INSTALL VERSION WITH CONFIGURATION FROM VERSION [%s]. %s%s";
    public static final String S_00008 = "ACTIVATE VERSION";
    public static final String S_00009 = "STOP VERSION";
    public static final String S_00010 = "START VERSION";
    /**
     * Argument order sets the direction shown: the first fills the FROM bracket and the second the
     * TO bracket. The arguments 1 and 2 yield COPYING CONFIGURATION FROM VERSION [1] TO VERSION
     * [2], and swapping them reverses the reported copy direction without any error.
     */
    public static final String S_00011 = "COPYING CONFIGURATION FROM VERSION [%s] TO VERSION [%s]";
    /**
     * One argument, placed in brackets at the end, for example X gives INVALIDATE HOST FOR VERSION
     * OPERATION [X].
     */
    public static final String S_00012 = "INVALIDATE HOST FOR VERSION OPERATION [%s]";
    public static final String S_00013 = "DELETE VERSION";
    public static final String S_00014 = "REPAIR VERSION";
    /**
     * The single argument follows a colon and a space with no brackets, so the value X yields
     * REPAIR SITE: X.
     */
    public static final String S_00015 = "REPAIR SITE: %s";
    public static final String S_00016 = "START ALL DISCONNECTED HOSTS";
    /**
     * This title prints its argument bare, whereas the neighbouring S_00018 wraps the same kind of
     * value in brackets. The argument T gives DELETE TAG T here, but DELETE TAG [T] FROM HOSTS
     * there.
     */
    public static final String S_00017 = "DELETE TAG %s";
    public static final String S_00018 = "DELETE TAG [%s] FROM HOSTS";
    /**
     * The %d specifier accepts only integral values such as Integer, Long or BigInteger: 3 gives 3
     * HOSTS. A String argument makes String.format throw IllegalFormatConversionException, unlike
     * S_00661, whose %s accepts any object.
     */
    public static final String S_00019 = "%d HOSTS";
    /**
     * One argument in brackets: T gives CREATE TAG [T].
     */
    public static final String S_00020 = "CREATE TAG [%s]";
    public static final String S_00021 = "ADD TAG TO HOSTS";
    public static final String S_00022 = "UPLOAD DIS 2.0 CONFIGURATION";
    public static final String S_00023 = "DOWNLOADING AGENT SETUP FILE";
    public static final String S_00024 = "SAVE DIS SERVER CONFIGURATION";
    /**
     * The argument is appended after a colon and space, so the value f.exe yields UPLOAD SETUP:
     * f.exe.
     */
    public static final String S_00025 = "UPLOAD SETUP: %s";
    public static final String S_00026 = "DELETE SETUP";
    public static final String S_00027 = "SET SETUP REPOSITORY";
    public static final String S_00028 = "DELETE DOMAIN CONTROLLER";
    public static final String S_00029 = "EDIT DOMAIN CONTROLLER";
    public static final String S_00030 = "ADD DOMAIN CONTROLLER";
    public static final String S_00031 = "CREATE USER";
    public static final String S_00032 = "UPDATE USER";
    public static final String S_00033 = "DELETE USER";
    public static final String S_00034 = "CREATE SITE";
    public static final String S_00035 = "UPDATE SITE";
    public static final String S_00036 = "APPROVE CONFIGURATION";
    public static final String S_00037 = "DELETE SITE";
    public static final String S_00038 = "CREATE HOST(S)";
    public static final String S_00039 = "UPDATE HOST";
    public static final String S_00040 = "DELETE HOST(S)";

    //REPAIR OPERATION
    public static final String S_00041 = "[Server] - Host [%s] ignored for this operation";
    /**
     * The validator texts come in sets: a progress line ending in an ellipsis, an uppercase step
     * title, a pass line, a fail line and often a plain remedy sentence. The agent-running set
     * from S_00042 to S_00046 takes no arguments, so any of these five can be used without
     * formatting.
     */
    public static final String S_00042 = "[Server Validator] - Checking Agent...";
    public static final String S_00043 = "CHECKING AGENT RUNNING";
    public static final String S_00044 = "[Server Validator] - Agent is running";
    public static final String S_00045 = "[Server Validator] - Agent is not running";
    public static final String S_00046 = "Starting CyvivioInstallerService on Host";
    public static final String S_00047 = "[Server Validator] - Checking Agent port...";
    public static final String S_00048 = "CHECKING AGENT PORT";
    public static final String S_00049 = "[Server Validator] - Agent port is free";
    public static final String S_00050 = "[Server Validator] - Agent port is in use";
    /**
     * The port number is fixed text, not a specifier, so this remedy takes no arguments and prints
     * the same number whatever value a caller holds.
     */
    public static final String S_00051 = "Agent port 9999 must be free";
    public static final String S_00052 = "[Server Validator] - Checking disk space...";
    public static final String S_00053 = "CHECKING DISK SPACE";
    public static final String S_00054 = "[Server Validator] - Enough Disk space";
    public static final String S_00055 = "[Server Validator] - Not enough disk space";
    /**
     * The unit is glued directly to the specifier, so the argument 20 gives Minimum disk space
     * required is 20Gb. A string that already ends in a unit would print that unit twice.
     */
    public static final String S_00056 = "Minimum disk space required is %sGb";
    public static final String S_00057 = "[Server Validator] - Checking OS compatibility...";
    public static final String S_00058 = "CHECKING OS COMPATIBILITY";
    public static final String S_00059 = "[Server Validator] - OS is compatible";
    public static final String S_00060 = "[Server Validator] - OS is not compatible!";
    public static final String S_00061 = "Install a compatible operating system on Host";
    public static final String S_00062 = "[Server Validator] - Checking user credentials...";
    public static final String S_00063 = "CHECKING DIS AND CYVIVIO USER CREDENTIALS";
    public static final String S_00064 = "[Server Validator] - User credentials are valid";
    public static final String S_00065 = "[Server Validator] - User credentials are not valid!";
    public static final String S_00066 = "Verify Users on this Host";
    /**
     * The availability set takes the host as its only argument in the progress, pass and fail
     * lines, while the title S_00068 and the remedy S_00071 take none. For example h1 gives
     * [Server Validator] - Checking Host [h1] availability...
     */
    public static final String S_00067 = "[Server Validator] - Checking Host [%s] availability...";
    public static final String S_00068 = "CHECKING HOST AVAILABILITY";
    public static final String S_00069 = "[Server Validator] - Host [%s] is available";
    public static final String S_00070 = "[Server Validator] - Host [%s] is not available";
    public static final String S_00071 = "Checking Host";
    /**
     * The membership check follows the same pattern with one host argument in S_00072, S_00074 and
     * S_00075. Its remedy S_00076 contains the bracketed label [Apply Changes] as fixed text, not
     * a specifier.
     */
    public static final String S_00072 = "[Server Validator] - Checking that Host [%s] belongs to Site...";
    public static final String S_00073 = "CHECKING THAT HOST BELONGS TO SITE";
    public static final String S_00074 = "[Server Validator] - Host [%s] belongs to Site";
    public static final String S_00075 = "[Server Validator] - Host [%s] does not belong to Site";
    public static final String S_00076 = "Add Host to Site or click [Apply Changes]";
    /**
     * The repository set takes the repository path as its single argument, for example R gives
     * [Server Validator] - Checking that repository [R] is shared...
     */
    public static final String S_00077 = "[Server Validator] - Checking that repository [%s] is shared...";
    public static final String S_00078 = "CHECKING THAT REPOSITORY IS SHARED";
    public static final String S_00079 = "[Server Validator] - Repository [%s] is shared";
    /**
     * Unlike most remedy texts, this one needs an argument: the repository in brackets. Calling it
     * without one throws MissingFormatArgumentException. It is declared before the fail line
     * S_00081, which does not matter because callers refer to each constant by name.
     */
    public static final String S_00080 = "Share Repository [%s] on the network";
    public static final String S_00081 = "[Server Validator] - Repository [%s] is not shared";
    /**
     * Two arguments in order: the version, then the repository. For example, 5 and R give [Server
     * Validator] - Checking that the setup file for Version [5] is in repository [R]... The pass
     * and fail lines S_00084 and S_00086 use the same order.
     */
    public static final String S_00082 = "[Server Validator] - Checking that the setup file for Version [%s] is in repository [%s]...";
    public static final String S_00083 = "CHECKING IF THE SETUP FILE IS IN THE REPOSITORY";
    public static final String S_00084 = "[Server Validator] - Setup file for Version [%s] found in repository [%s]";
    public static final String S_00085 = "Copy setup file to current repository";
    public static final String S_00086 = "[Server Validator] - Cannot find the setup file for Version [%s] in repository [%s]";
    public static final String S_00087 = "[Server Validator] - Agent performs validation...";
    /**
     * These texts cover the round trip of a repair request to the agent. The progress line, title,
     * received line, no-answer line and remedy S_00092 are all argument-free.
     */
    public static final String S_00088 = "[Server Validator] - Validate that the repair message was sent to the agent...";
    public static final String S_00089 = "CHECKING AGENT IS ACTIVE";
    public static final String S_00090 = "[Server Validator] - A message from agent validator received";
    public static final String S_00091 = "[Server Validator] - Could not receive a repair answer from agent";
    public static final String S_00092 = "Did not receive an answer. Host may be busy";
    /**
     * The titles of agent-run checks start with AGENT: to set them apart from server-run titles.
     * The queue-listener and queue-content sets that follow take no arguments.
     */
    public static final String S_00093 = "AGENT: CHECKING QUEUE LISTENER";
    public static final String S_00094 = "[Server Validator] - Agent queue is running";
    public static final String S_00095 = "[Server Validator] - Agent queue is not running";
    public static final String S_00096 = "Restart or re-install agent";
    public static final String S_00097 = "AGENT: CHECKING QUEUE";
    public static final String S_00098 = "[Server Validator] - Agent queue is empty";
    public static final String S_00099 = "[Server Validator] - Agent queue is not empty";
    /**
     * A fixed remedy sentence with no specifiers.
     */
    public static final String S_00100 = "Restart Agent. If the problem persists, remove broker DB on Host and restart";

    /**
     * Two arguments: the site in brackets, then the failure text after the colon. The values S and
     * timeout give [Server] - Check Hosts Details sending to Site [S] failed: timeout.
     */
    public static final String S_00101 = "[Server] - Check Hosts Details sending to Site [%s] failed: %s";
    /**
     * Host first, then the error text: h1 and denied give [Server] - Add tag to Host [h1] failed:
     * denied. S_00103 uses the same two-argument layout.
     */
    public static final String S_00102 = "[Server] - Add tag to Host [%s] failed: %s";
    public static final String S_00103 = "[Server] - Delete tag from Host [%s] failed: %s";
    /**
     * Two arguments: the host in brackets and the failure detail after the colon.
     */
    public static final String S_00104 = "[Server] - Can not send  StartStop CyvivioService message to Host [%s] failed: %s";

    public static final String S_00105 = "AGENT: CHECKING VERSION DIRECTORIES";
    public static final String S_00106 = "[Server Validator] - All Version directories exist";
    public static final String S_00107 = "[Server Validator] - Not all Version directories exist on the Host";
    /**
     * The locked-directory set is argument-free, and its remedy S_00111 is a plain sentence.
     */
    public static final String S_00108 = "AGENT: CHECKING UNLOCKED VERSION DIRECTORIES";
    public static final String S_00109 = "[Server Validator] - Version directories are not locked";
    public static final String S_00110 = "[Server Validator] - Version directories are locked";
    public static final String S_00111 = "Stop all Cyvivio processes for this Version on the Host";

    /**
     * Two arguments: the site, then the status that blocked the operation. S and BUSY give
     * [Server] - Installation on Site [S] was canceled because Site Status is [BUSY]. Several
     * later cancel texts repeat this site-then-status order.
     */
    public static final String S_00112 = "[Server] - Installation on Site [%s] was canceled because Site Status is [%s]";
    /**
     * A long single-argument text: only the site name is substituted. The rest, including the
     * advice about repairing or ignoring hosts, is fixed.
     */
    public static final String S_00113 = "[Server] - Activation of Site [%s] was canceled because an operation with the current Active Version did not complete of failed. If failed, please, repair operation or ignore failed hosts";
    public static final String S_00114 = "[Server] - Activation of Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00115 = "[Server] - Operation on Site [%s] was canceled because the Site is empty";
    /**
     * Version first, then host: 5 and h1 give [Server] - Start Version [5] activation on Host
     * [h1]... The send-failure text S_00117 adds a third argument after the colon for the error.
     */
    public static final String S_00116 = "[Server] - Start Version [%s] activation on Host [%s]...";
    public static final String S_00117 = "[Server] - Can not send Version [%s] activation message to Host [%s]: %s";
    /**
     * Three arguments, in the order new version, previous version, host. The values 6, 5 and h1
     * give [Server] - Start Version [6] switching from [5] on Host [h1]...
     */
    public static final String S_00118 = "[Server] - Start Version [%s] switching from [%s] on Host [%s]...";
    public static final String S_00119 = "[Server] - Can not send Version [%s] switching message to Host [%s]: %s";
    /**
     * S_00130 to S_00132 have no source tag and take one identifier each. S_00121 and S_00122
     * expect an identifier, while S_00120 expects a site.
     */
    public static final String S_00120 = "Cannot find Site [%s] in database";
    public static final String S_00121 = "Cannot find Host with ID [%s] in database";
    public static final String S_00122 = "Cannot find Tag with ID [%s] in database";
    public static final String S_00123 = "Tag added to Host [%s]";
    public static final String S_00124 = "[Server] - Site [%s] is not in database";
    /**
     * The duration is fixed text; the constant takes no arguments.
     */
    public static final String S_00125 = "[Server] - Agent setup started. This should take about 25 seconds";
    public static final String S_00126 = "[Server] - Agent setup not started: %s";
    public static final String S_00127 = "[Server] - Site Configuration changed";
    public static final String S_00128 = "[Server] - Configuration change on Site [%s] was canceled because the Site Status is [%s]";
    public static final String S_00129 = "[Server] - Checking Host [%s] compatibility...";
    /**
     * The bracketed message type name is fixed text, not a specifier, so only two values are
     * substituted: the host and the error. S_00131 keeps the same fixed name and takes host and
     * host status.
     */
    public static final String S_00130 = "[Server] - Cannot send [CheckHostForSoftwareCompatibilityMessage] to Host [%s]: [%s]";
    public static final String S_00131 = "[Server] - Error sending [CheckHostForSoftwareCompatibilityMessage] to Host [%s] because Host Status is [%s]";

    public static final String S_00132 = "[Server] - Version configuration on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00133 = "[Server] - Error updating CyvivioService Credentials on Site [%s] because Site Status is [%s]";
    /**
     * Source version first, then target, then the failure text. The values 5, 6 and err give
     * [Server] - Copy configuration from Version [5] to Version [6] failed: err.
     */
    public static final String S_00134 = "[Server] - Copy configuration from Version [%s] to Version [%s] failed: %s";
    public static final String S_00135 = "[Server] - Version [%s] configuration on Host [%s] was canceled because Version Status is [%s]";
    /**
     * This text names the target version first and the source second, the reverse of S_00134. Its
     * arguments must be target, source, host: 6, 5 and h1 give Copy configuration to Version [6]
     * from Version [5] is in progress on Host [h1]...
     */
    public static final String S_00136 = "[Server] - Copy configuration to Version [%s] from Version [%s] is in progress on Host [%s]...";
    public static final String S_00137 = "[Server] - Version [%s] configuration failed ";

    public static final String S_00138 = "[Server] - Domain Controller [%s] created";
    public static final String S_00139 = "[Server] - Domain Controller [%s] creation failed: %s";
    public static final String S_00140 = "[Server] - GUI config for [%s] created";
    public static final String S_00141 = "[Server] - GUI config creation for [%s] failed ";

    /**
     * Two arguments: the host name, then the reason after the colon. S_00201 has the identical
     * wording.
     */
    public static final String S_00142 = "[Server] - Cannot create Host [%s]: %s";
    public static final String S_00143 = "[Server] - Cannot create Host. Host already exists in the site";
    /**
     * The tagged S_00143 takes no arguments, while this untagged variant takes the host, then the
     * site. The values h1 and S give Cannot create Host [h1]. Host already exists in the Site [S].
     */
    public static final String S_001431 = "Cannot create Host [%s]. Host already exists in the Site [%s]";
    public static final String S_00144 = "[Server] - Cannot create Host. Host already exists on another other site";
    /**
     * Two arguments, host then site. The host specifier is glued to the word Host, so h1 and S
     * give Cannot create Host[h1] it the Site [S]...
     */
    public static final String S_001441 = "Cannot create Host[%s] it the Site [%s]. Host already exists on another other site";
    public static final String S_00145 = "[Server] - Update Version [%s] CyvivioService Credentials on Host [%s]...";
    public static final String S_00146 = "[Server] - Host [%s] created in database";
    public static final String S_00147 = "[Server] - Cannot create Host with name [%s]";

    public static final String S_00148 = "[Server] - Site [%s] created";
    public static final String S_00149 = "[Server] - Site [%s] creation failed ";
    /**
     * Starts with a space and has no specifiers. Concatenated after another text, it is separated
     * from it by at least that one space. S_00153 is built the same way.
     */
    public static final String S_00150 = " Site already exists. Please, choose another name or click continue wizzard in site view";
    public static final String S_00151 = "[Server] - Tag [%s] created";
    public static final String S_00152 = "[Server] - Tag [%s] creation failed ";
    public static final String S_00153 = " Tag already exists";

    public static final String S_00154 = "[Server] - Created new SummarizR Configuration for site [%s] ";

    public static final String S_00155 = "[Server] - User [%s] created";
    public static final String S_00156 = "[Server] - User [%s] creation failed ";

    /**
     * The identifier is formatted with %d, so it must be an integral value: 12 gives [Server] -
     * Domain Controller with id [12] deleted. A String identifier throws
     * IllegalFormatConversionException.
     */
    public static final String S_00157 = "[Server] - Domain Controller with id [%d] deleted";
    public static final String S_00158 = "[Server] - Deletion of Domain Controller [%s] failed : %s";

    /**
     * The first argument precedes the word Setup with a space and the second is the repository. X
     * and R give [Server] - X Setup file deleted from repository [R].
     */
    public static final String S_00159 = "[Server] - %s Setup file deleted from repository [%s]";
    /**
     * Here the first specifier is glued to setup, so X and f give [Server] - Deletion of Xsetup
     * file [f] from repository failed. The caller supplies any space inside the first argument.
     */
    public static final String S_00160 = "[Server] - Deletion of %ssetup file [%s] from repository failed ";
    public static final String S_00161 = "[Server] - GUI config for [%s] deleted";
    public static final String S_00162 = "[Server] - Deletion of GUI config for [%s] failed : %s";

    /**
     * Three arguments in order: host, site, status. The values h1, S and BUSY give ... Host [h1]
     * from Site [S] was canceled because Site Status is [BUSY].
     */
    public static final String S_00163 = "[Server] - Deletion of Host [%s] from Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00164 = "[Server] - Cannot find Host [%s] in database";
    public static final String S_00165 = "[Server] - Start deletion of Host [%s]...";
    public static final String S_00166 = "[Server] - Host [%s] deleted from database";
    public static final String S_00167 = "[Server] - Deletion of Host [%s] failed : %s";

    public static final String S_00168 = "[Server] - Agent Service on Host [%s] deleted";
    public static final String S_00169 = "[Server] - Deletion of Agent Service on Host [%s] failed: %s";
    public static final String S_00170 = "[Server] - Agent Service on Host [%s] deleted";

    public static final String S_00171 = "REFRESHING LICENSE";
    public static final String S_00172 = "[Server] - Site [%s] deleted";
    public static final String S_00173 = "[Server] - Stopped scan license keys from hosts: site [%s] has not an active version";
    public static final String S_00174 = "[Server] - Deletion of Site [%s] failed : %s";

    /**
     * One argument, the server name; S_00375 has the same shape.
     */
    public static final String S_00175 = "[Server] - DIS Primary Server [%s] does not exist on the network";
    public static final String S_00176 = "[Server] - Path [%s] does not exist";

    public static final String S_00177 = "[Server] - Tag deleted from Host [%s]";
    public static final String S_00178 = "Cannot find Tag [%s] in database";
    public static final String S_00179 = "Cannot delete predefined Tag [%s]";
    public static final String S_00180 = "[Server] - Tag [%s] deleted";

    public static final String S_00181 = "[Server] - User [%s] deleted";
    public static final String S_00182 = "[Server] - Deletion of User [%s] failed : %s";

    public static final String S_00183 = "[Server] - Process deletion on Site [%s] was canceled because Site Status is [%s]";
    /**
     * The site-level text takes only the version, while the host-level S_00187 takes version and
     * host, and S_00188 adds the version status as a third argument.
     */
    public static final String S_00184 = "[Server] - Active Version [%s] deletion was canceled. The Active Version must be deleted last";
    public static final String S_00185 = "[Server] - Version [%s] will be deleted from Host [%s]...";
    public static final String S_00186 = "[Server] - Cannot delete Version [%s] from Host [%s]";
    public static final String S_00187 = "[Server] - Active Version [%s] deletion from Host [%s] was canceled. The Active Version must be deleted last";
    public static final String S_00188 = "[Server] - Active Version [%s] deletion from Host [%s] was canceled because Version Status is [%s]";

    /**
     * The site-level config generation cancel takes site and status. The version-level S_00191
     * takes version, site and status, in that order.
     */
    public static final String S_00189 = "[Server] - Generation of [config.ini] files on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00190 = "[Server] - Cannot find Version [%s] on Site [%s]";
    public static final String S_00191 = "[Server] - Generation of [config.ini] files for Version [%s] on Site [%s] was canceled because Version Status is [%s]";
    public static final String S_00192 = "FULL REPAIR VERSION ON SITE";
    public static final String S_00193 = "[Server] - Operation canceled due to missing Name Servers on Site [%s]";
    public static final String S_00194 = "[Server] - Start generating [config.ini] file for Version [%s] on Host [%s]...";
    public static final String S_00195 = "[Server] - Generation of [config.ini] file for Version [%s] on Host [%s] failed : %s";

    public static final String S_00196 = "[Server] - Generation of [DSN] on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00197 = "[Server] - Start generating DSN [%s] on Host [%s]...";
    /**
     * A fixed sentence with no specifiers.
     */
    public static final String S_00197B = "[Server] - Any host for generating [DSN] does not found! Operation has been performed on hosts with DSN tag only";
    public static final String S_00198 = "[Server] - Generation of [DSN] on Host [%s] failed : %s";

    /**
     * Four arguments; the first stands before the word Manualfix with a space. The order is
     * prefix, version, site, version status: X, 5, S and BUSY give [Server] - X Manualfix for
     * Version [5] on Site [S] was canceled because Version Status is [BUSY].
     */
    public static final String S_00199 = "[Server] - %s Manualfix for Version [%s] on Site [%s] was canceled because Version Status is [%s]";
    public static final String S_00200 = "[Server] - Cannot get primary/secondary server canonical name";
    public static final String S_00201 = "[Server] - Cannot create Host [%s]: %s";
    public static final String S_00202 = "[Server] - Import configuration has started";
    /**
     * One argument, the config file, placed in brackets at the end.
     */
    public static final String S_002023 = "Import failed on file parsing, please check config file [%s]";

    /**
     * The count is formatted with %d, so it must be integral: 2 gives 2 site(s) created.
     */
    public static final String S_00203 = "%d site(s) created";
    /**
     * Begins with a space and takes an integral count through %d. For example 4 gives " 4 Hosts
     * not added because of wrong host or host already present."
     */
    public static final String S_00204 = " %d Hosts not added because of wrong host or host already present.";

    public static final String S_00205 = "[Server] - File '%s' is not a Cyvivio setup or not compatible with current DIS server version";

    public static final String S_00206 = "[Server] - Install/update Agent on Host [%s] was canceled because Agent Status is [%s]";
    public static final String S_00207 = "[Server] - Cannot save Host [%s] status in the database. Error: [%s]";
    public static final String S_00208 = "[Server] - Agent setup initialized on Host [%s]. In 10-15 seconds Host should become ACTIVE...";
    public static final String S_00209 = "[Server] - Install or update Agent on Host [%s] failed. Error: %s";
    public static final String S_00209B = "[Server] - Install or update Agent on Host [%s] failed";
    public static final String S_00210 = "[Server] - Checking DNS configuration for Host Canonical Name [%s]...";
    /**
     * Two arguments: the canonical name in brackets, then the error after the colon.
     */
    public static final String S_00211 = "DNS configuration problem: Host Canonical Name [%s] cannot be used to communicate with Host: %s";

    /**
     * Two arguments, each following fixed text: the first after the first period, the second after
     * Error:. For example A and B give Remote Agent setup failed . A. Error: B.
     */
    public static final String S_00212 = "Remote Agent setup failed . %s. Error: %s";
    public static final String S_00213 = "Please verify that Anti Virus and firewall policies exclude the DIS 2 application and that the WMI Service is running.";
    public static final String S_00214 = "Cannot start Agent setup on Host. DNS configuration is wrong: %s";
    /**
     * Two arguments: a detail inserted after the first period, then the error after the colon. The
     * values X and E give Cannot start Agent setup on Host. X Perhaps the Host is not running: E.
     */
    public static final String S_00215 = "Cannot start Agent setup on Host. %s Perhaps the Host is not running: %s";
    public static final String S_00216 = "[Server] - MQ Broker Network Connection to Host [%s] created";
    public static final String S_00217 = "[Server] - Could not create MQ Broker Network Connection to Host [%s]";
    public static final String S_00218 = "[Server] - Source configuration Version with ID [%s] was not found in the database. Installation will continue without configuration";
    public static final String S_00219 = "[Server] - Tag [NameServer] is needed at one host at least";
    /**
     * The site is the only argument. S_00219_1 appends the host as a second one, while S_00219
     * takes none.
     */
    public static final String S_00219_0 = "[Server] - Site [%s]. Tag [Deployment] is needed at one host at least";
    public static final String S_00219_1 = "[Server] - Site [%s]. Tag [Deployment] is needed at one host at least. Tag is signed to Host [%s]";
    public static final String S_00220 = "[Server] - Version(s) installation on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00221 = "[Server] - Adding Version [%s] failed: %s";

    public static final String S_00222 = "[Server] - Installation of Version [%s] on Host [%s] is in progress...";
    public static final String S_00223 = "[Server] - Adding Version [%s] on Host [%s] failed: %s";

    public static final String S_00224 = "[Server] - Invalidation of Host [%s] for Version [%s] on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00225 = "[Server] - Host was invalidated by User or by silent Active Version updater";

    public static final String S_00226 = "[Server] - Site [%s] repair was canceled because Site Status is [%s]";
    public static final String S_00227 = "[Server] - Start Site [%s] repair...";
    public static final String S_00228 = "[Server] - Site [%s] repaired successfully";
    /**
     * In the source each backslash is escaped, so the printed example begins with two backslashes
     * and has one before the folder part. The one argument is the rejected path: P gives ...
     * non-UNC path [P] if the torrent protocol is deactivated. Use [\\<host-name>\<folder>].
     */
    public static final String S_00229 = "[Server] - You can not use a non-UNC path [%s] if the torrent protocol is deactivated. Use [\\\\<host-name>\\<folder>]";

    public static final String S_00230 = "[Server] - Cannot place the retry Command Message in queue: %s";
    public static final String S_00231 = "[Server] - Version repair on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00232 = "[Server] - Cannot find Version on Site [%s]";
    public static final String S_00233 = "[Server] - Version repair on Site [%s] was canceled because Version Status is [%s]";
    /**
     * Two arguments: the operation identifier, then the site.
     */
    public static final String S_00234 = "[Server] - No suitable Hosts for Operation ID [%s] on Site [%s]";
    public static final String S_00235 = "[Server] - Cannot read Agent Message from database: %s";
    public static final String S_00236 = "[Server] - Cannot save Site [%s] status in database";
    public static final String S_00237 = "[Server] - Start retry of Version [%s]...";
    public static final String S_00238 = "[Server] - Sending retry of Version [%s] to Host(s) failed: %s";
    /**
     * The host-level retry failure takes the host and the site-level one takes the site; both say
     * retry was stopped.
     */
    public static final String S_00239 = "[Server] - Retry Validation for Host [%s] failed. Retry was stopped";
    public static final String S_00240 = "[Server] - Retry Validation for Site [%s] failed. Retry was stopped for all Hosts";
    public static final String S_00241 = "[Server] - Retry Version deactivation failed: %s";
    public static final String S_00242 = "[Server] - Retry Version activation failed: %s";
    public static final String S_00243 = "[Server] - Retry Version failed: %s";

    public static final String S_00244 = "[Server] - Reset Installed Versions on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00245 = "[Server] - Scan Installed Versions on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00246 = "[Server] - Abort Installation of Version [%s] on Host [%s] is in progress...";
    public static final String S_00247 = "[Server] - Scan Installed Versions Command was sent to Host [%s]...";
    public static final String S_00248 = "[Server] - Sending the Scan Installed Versions Command to Site [%s] failed: %s";
    public static final String S_00249 = "GENERATING CONFIG.INI";
    public static final String S_00250 = "WITH JAVA UNPACKING";
    public static final String S_00251 = "WITHOUT JAVA UNPACKING";
    public static final String S_00252 = "[Server] - Start refreshing Version [%s] License Keys on Host [%s]...";
    public static final String S_00253 = "[Server] - Set License for Version [%s] failed: %s";
    public static final String S_00254 = "[Server] - Set Cyvivio License for Version [%s] on Host [%s] was canceled because Version Status is [%s]";
    public static final String S_00255 = "[Server] - Start setting Cyvivio License for Version [%s] on Host [%s]...";
    public static final String S_00256 = "[Server] - Set Cyvivio License for Version[%s] on Host [%s] failed: %s";
    /**
     * One argument, the path, appended after the colon.
     */
    public static final String S_00257 = "[Server] - Path is already set. No need to replace: %s";
    public static final String S_00258 = "[Server] - Repository [%s] was set";
    public static final String S_00259 = "[Server] - Cannot set Repository [%s]: %s";
    public static final String S_00260 = "[Server] - Refresh Cyvivio License for Version[%s] on Host [%s] failed: %s";
    public static final String S_00261 = "[Server] - Starting Agent on Host [%s]...";
    public static final String S_00262 = "[Server] - Re-installing Agent on Host [%s]!";
    public static final String S_00263 = "[Server] - Agent on Host [%s] already started";
    public static final String S_00264 = "[Server] - Try to start Agent on Host [%s]...";
    public static final String S_00265 = "[Server] - Start Host [%s] was canceled because Host Status is [%s]";
    public static final String S_00266 = "[Server] - Start Agent on Host [%s] failed: %s";
    public static final String S_00267 = "[Server] - Start Active Version on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00268 = "[Server] - Cannot find Active Version on Site [%s]";
    public static final String S_00269 = "[Server] - Start Active Version on Site [%s] was canceled because Version Status is [%s]";
    public static final String S_00270 = "[Server] - Refresh Cyvivio License for Version [%s] on Site [%s] was canceled because Version Status is [%s]";
    public static final String S_00271 = "[Server] - Start Version [%s] failed: %s";
    public static final String S_00272 = "[Server] - Starting Active Version [%s] on Host [%s]...";
    public static final String S_00273 = "[Server] - Start Version [%s] on Host(s) failed: %s";
    public static final String S_00274 = "[Server] - Agent on Host [%s] already stopped";
    public static final String S_00275 = "[Server] - Cannot stop Host [%s] because a Version operation is running";
    public static final String S_00276 = "[Server] - Agent on Host [%s] stopped";
    public static final String S_00277 = "[Server] - Stop Host [%s] failed: %s";
    public static final String S_00278 = "[Server] - Stop Host [%s] was canceled because Host Status is [%s]";
    public static final String S_00279 = "[Server] - Stop Active Version on Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00280 = "[Server] - Cannot find Active Version on Site [%s]";
    public static final String S_00281 = "[Server] - Stop Active Version on Site [%s] was canceled because Version Status is [%s]";
    public static final String S_00282 = "[Server] - Stop Version [%s] failed: %s";
    public static final String S_00283 = "[Server] - Stopping Active Version [%s] on Host [%s]...";
    public static final String S_00284 = "[Server] - Stop Version [%s] on Host(s) failed: %s";
    public static final String S_00285 = "Host [%s] removed from Group";
    public static final String S_00286 = "[Server] - GUI config for user [%s] updated";
    public static final String S_00287 = "[Server] - GUI config update for user [%s] failed: %s";
    public static final String S_00288 = "[Server] - Host [%s] updated";
    public static final String S_00289 = "[Server] - Host [%s] update failed: %s";
    public static final String S_00290 = "[Server] - Site name [%s] changed to [%s]";
    public static final String S_00290B = "[Server] - Site [%s] updated";
    public static final String S_00291 = "[Server] - Update of Site name [%s] failed: %s";
    public static final String S_00292 = "[Server] - User [%s] updated";
    public static final String S_00293 = "[Server] - Update of User [%s] failed: %s";
    public static final String S_00294 = "[Server] - Version [%s] activated on Host [%s]";
    public static final String S_00295 = "[Server] - Could not activate Version [%s] on Host [%s]";
    public static final String S_00296 = "START VERSION [IN THE FRAMEWORK OF REPAIR SITE]";
    public static final String S_00297 = "[Server] - Started stage [START] for Version [%s] in the framework of repair Site";
    public static final String S_00298 = "[Server] - Cannot start stage [START] for Version [%s] in the framework of repair Site";

    /**
     * Three arguments: version, host and a result detail after the colon. The values 5, h1 and OK
     * give [Server] - Setup for Version [5] completed on Host [h1]: OK. Version Consistency Report
     * request was sent to host.
     */
    public static final String S_00299 = "[Server] - Setup for Version [%s] completed on Host [%s]: %s. Version Consistency Report request was sent to host";
    public static final String S_00300 = "[Server] - Checking Version [%s] consistency on Host [%s] after installation...";
    public static final String S_00301 = "[Server] - Cannot complete setup for Version [%s] on Host [%s]: %s";
    public static final String S_00302 = "ACTIVATE VERSION [IN THE FRAMEWORK OF REPAIR SITE]";
    public static final String S_00303 = "[Server] - Started stage [ACTIVATION] for Version [%s] in a framework of repair site";
    public static final String S_00304 = "[Server] - Cannot start stage [ACTIVATION] for Version [%s] in a framework of repair site";
    public static final String S_00305 = "[Server] - Host [%s] is compatible";
    public static final String S_00306 = "[Server] - Host [%s] is non-compatible: %s";

    /**
     * Version, host, then the result text in that order.
     */
    public static final String S_00307 = "[Server] - Checking Version [%s] Consistency on Host [%s] result: %s";
    public static final String S_00308 = "[Server] - Configuration copied successfully from Version [%s] to Version [%s] on Host [%s]";
    public static final String S_00309 = "[Server] - Copy Configuration from Version [%s] to Version [%s] on Host [%s] failed";
    public static final String S_00310 = "[Server] - Version [%s] was successfully de-activated on Host [%s]";
    public static final String S_00311 = "[Server] - Version [%s] was deactivation on Host [%s] failed";
    public static final String S_00312 = "[Server] - Version [%s] was deleted from Host [%s]";
    public static final String S_00313 = "[Server] - Could not delete Version [%s] from Host [%s]";
    public static final String S_00314 = "[Server] - [config.ini] file generation for Version [%s] was completed on Host [%s]";
    public static final String S_00315 = "[Server] - [DSN] generation was completed on Host [%s]";
    public static final String S_00316 = "[Server] - Heartbeat for Operation ID [%s] processed";
    public static final String S_00317 = "[Server] - Version [%s] configuration on Host [%s] was restored";
    public static final String S_00318 = "[Server] - Cannot restore Version [%s] configuration on Host [%s]";
    public static final String S_00319 = "[Server] - Version [%s] found and added on Host [%s] after scanning";
    public static final String S_00320 = "[Server] - Checking Version [%s] consistency on Host [%s] after scanning...";
    public static final String S_00321 = "[Server] - Set Cyvivio License for Version [%s] was completed on Host [%s]. Version Consistency Report request was sent to host";
    public static final String S_00322 = "[Server] - Checking Version [%s] consistency on Host [%s] after installation...";
    public static final String S_00323 = "[Server] - Cannot complete set Cyvivio License for Version [%s] on Host [%s]";
    public static final String S_00324 = "[Server] - Active Version [%s] started on Host [%s]";
    public static final String S_00325 = "[Server] - Start Active Version [%s] on Host [%s] failed";
    public static final String S_00326 = "[Server] - Active Version [%s] stopped on Host [%s]";
    public static final String S_00327 = "[Server] - Stop Active Version [%s] on Host [%s] failed";
    /**
     * The deactivation line takes the deactivated version first and the version switched to
     * second. S_00376 reverses the roles: activated version first, previous version second. The
     * values 5 and 6 give [Server] - Version [5] deactivated. Switched to Version [6].
     */
    public static final String S_00328 = "[Server] - Version [%s] deactivated. Switched to Version [%s]";
    public static final String S_00329 = "[Server] - Version [%s] activated. Switched from Version [%s]";
    /**
     * The failure forms keep the same order as their success counterparts: S_00377 pairs with
     * S_00375 and S_00378 with S_00376.
     */
    public static final String S_00330 = "[Server] - Could not deactivate (switch) Version [%s] to Version [%s]";
    public static final String S_00331 = "[Server] - Could not activate (switch) Version [%s] from Version [%s]";
    public static final String S_00332 = "[Server] - Message from Agent host Validator received";

    public static final String S_00333 = "RESTORE GUI CONFIGURATION";
    public static final String S_00334 = "SAVE GUI CONFIGURATION";

    /**
     * The watchdog texts take the elapsed limit as a plain %s, so 300 gives ... did not change for
     * more than [300] seconds.
     */
    public static final String S_00335 = "[Host Operation Watchdog] ROLLBACK VERSION STATUS - Version Status did not change for more than [%s] seconds";
    public static final String S_00336 = "[Host Operation Watchdog] ROLLBACK SITE STATUS - Site scanning lasted more than [%s] seconds";
    /**
     * Two arguments: host first, then the seconds limit. The antivirus and firewall advice is
     * fixed text, shared in wording with S_00213.
     */
    public static final String S_00337 = "[Host Operation Watchdog] SET HOST [%s] STATUS AS DISCONNECTED - Host Agent installation/connecting lasted more than [%s] seconds. Please verify that Anti Virus and firewall policies exclude the DIS 2 application and that the WMI Service is running.";
    public static final String S_00338 = "[Server] - Try to truncate User Logs...";
    public static final String S_00339 = "[Server] - User Logs truncated";
    public static final String S_00340 = "[Server] - Truncation of User Logs failed: %s" ;
    public static final String S_00341 = "IGNORE HOST FOR OPERATION";
    public static final String S_00342 = "[Version Operation Watchdog] ROLLBACK VERSION STATUS - Version Status dis not change for more than [%s] seconds";
    public static final String S_00343 = "[Server] - Cannot find Host ID [%s] in database";
    public static final String S_00344 = "[Server] - MQ Network Bridge Advisor activated for Agent [%s] connection";
    /**
     * The agent's revision comes first and the server's second: r1 and r2 give [Server] - Host
     * Agent has incompatible Revision [r1] (Server: [r2]). Agent will be updated...
     */
    public static final String S_00345 = "[Server] - Host Agent has incompatible Revision [%s] (Server: [%s]). Agent will be updated...";
    public static final String S_00346 = "[Server] - Host [%s] is active";
    public static final String S_00347 = "[Server] - Host [%s] is disconnected";
    /**
     * A fixed warning with no specifiers.
     */
    public static final String S_00348 = "[Server] - Scan detected multiple Active Versions on Hosts. All Versions will be marked as [INSTALLED]. Please manually activate one Version";
    public static final String S_00349 = "ABORT VERSION INSTALLATION ON SITE";

    public static final String S_00350 = "[Server] - Refresh Cyvivio License for Version [%s] was completed on Host [%s]. Version Consistency Report request sent to host";
    public static final String S_00351 = "[Server] - Checking Version [%s] consistency on Host [%s]...";
    public static final String S_00352 = "[Server] - Cannot complete refresh Cyvivio License for Version [%s] on Host [%s]";
    public static final String S_00353 = "[Server] - Refresh Cyvivio Licenses operation is already running";
    /**
     * One argument, the repository path in the first brackets.
     */
    public static final String S_00354 = "[Server] - Currently, the setup repository [%s] is locked. Operation stopped. Maybe torrent indexing works now. Try to repeat your operation later";

    public static final String S_00355 = "CHECK CREDENTIALS";
    public static final String S_00356 = "[Site Watchdog] ROLLBACK REFRESH LICENSE - Refresh License keys on Site [%s] lasted more than [%s] seconds";
    public static final String S_00357 = "[Server] - DIS User or Cyvivio User is not set for Host [%s]";
    public static final String S_00358 = "[Server] - DIS User credentials are wrong for Host [%s]";
    public static final String S_00359 = "[Server] - Cyvivio User credentials are wrong for Host [%s]";

    public static final String S_00360 = "[Server] - Abort installation of Version [%s] failed : %s";
    public static final String S_00361 = "[Server] - Abort Version [%s] installation on Host [%s] failed : %s";
    public static final String S_00362 = "[Server] - Version [%s] installation aborted on Host [%s]";
    public static final String S_00363 = "[Server] - Abort Version [%s] installation on Host [%s] failed ";

    public static final String S_00364 = "UPLOAD FILE TO SETUP REPOSITORY";
    /**
     * String.format treats apostrophes as ordinary characters, so each doubled pair around ACTIVE
     * prints as two apostrophes. The two %s take the site, then its current state.
     */
    public static final String S_00365 = "[Server] - Operation canceled because the Active Version on Site [%s] has [%s] state (must be ''ACTIVE'')";
    public static final String S_00366 = "UPDATE CYVIVIO SERVICE CREDENTIALS ON SITE";
    public static final String S_00367 = "[Server] - CyvivioService User Credentials changed for Host [%s]. Please stop the Site and update credentials";
    public static final String S_00368 = "[Server] - Update CyvivioService Credentials for Version [%s] failed : %s";
    public static final String S_00369 = "[Server] - Updating Version [%s] CyvivioService Credentials on Host [%s] failed : %s";
    public static final String S_00370 = "[Server] - Updated Version [%s] CyvivioService Credentials on Host [%s]";
    public static final String S_00371 = "[Server] - Update Version [%s] CyvivioService Credentials on Host [%s] failed ";

    /**
     * Two arguments: the busy site, then its status.
     */
    public static final String S_00372 = "[Server] - You can not change DIS system configuration while there is a site with current activity. Site [%s] has status [%s]";
    /**
     * The command goes in brackets and the error text after the colon.
     */
    public static final String S_00373 = "Execution of command [%s] caused the error: %s";

    public static final String S_00374 = "[Server SummarizR] - Report root directory creation failed";
    public static final String S_00375 = "[Server] - DIS Secondary Server [%s] does not exist on the network";
    public static final String S_00376 = "[Server SummarizR] - Add site [%s] to Summarizr Web Server failed";
    public static final String S_00377 = "[Server SummarizR] - Config for site [%s] not found";
    public static final String S_00378 = "[Server] - Cyvivio Service status changed for Host [%s] - now it is [%s]";

    public static final String S_00379 = "START CYVIVIO SERVICE";
    public static final String S_00380 = "STOP CYVIVIO SERVICE";
    public static final String S_00381 = "[Server] - Command [%s] for Cyvivio Service (Active Version [%s]) executed";

    /**
     * The repository is the only argument. The matching title S_00383 and the completion line
     * S_00384 follow.
     */
    public static final String S_00382 = "[Server] - Started generate torrent files and announce in Repository [%s]";
    public static final String S_00383 = "REBUILD TORRENT FILES AND ANNONCE";
    public static final String S_00384 = "[Server] - Repository [%s] torrent files and announce generated";
    public static final String S_00385 = "[Server] - DIS server configuration updated";
    public static final String S_00386 = "PREPARE VERSION REPAIR [IN THE FRAMEWORK OF REPAIR SITE]";
    public static final String S_00387 = "[Server] - Start Version [%s] on Host [%s] failed: wrong Version status [%s]";

    public static final String S_00388 = "DOWNLOAD SETUP(S) FROM AWS S3 REPOSITORY";
    public static final String S_00389 = "[Server] - Can not find active LDAP Server! DIS Server will work in [WORKGROUP] configuration";
    public static final String S_00390 = "[Server] - LDAP Server found! DIS Server will work in [DOMAIN] configuration";
    public static final String S_00391 = "[Server] - Download failed: %s";
    public static final String S_00392 = "[Server] - Upgrade Cyvivio database of Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00393 = "[Server] - Site [%s] has not Hosts with tag [Deployment]";
    /**
     * One argument, the selected host, printed in brackets at the end.
     */
    public static final String S_00394 = "[Server] - No active Hosts with tag [Deployment]. Selected Host is [%s]";
    public static final String S_00395 = "[Server] - Cyvivio database is up-to-date";
    public static final String S_00396 = "[Server] - Start upgrade Cyvivio database from Host [%s]...";
    public static final String S_00397 = "[Server] - Can not send upgrade Cyvivio database message to Host [%s]: %s";
    public static final String S_00398 = "[Server] - Upgraded Cyvivio database successfully for Version [%s] from Host [%s]";
    public static final String S_00399 = "[Server] - Upgrade Cyvivio database for Version [%s] from Host [%s] failed";

    public static final String S_00400 = "SAVE SITE CONFIGURATION AS PART OF FORMATION";
    public static final String S_00401 = "VALIDATE SITE CONFIGURATION AS PART OF FORMATION";
    public static final String S_00402 = "DEPLOY SITE AS PART OF FORMATION";
    public static final String S_00403 = "[Server] - Site [%s] deployment started";
    public static final String S_00404 = "[Server] - Site [%s] deployment was canceled because Site Status is [%s]";
    public static final String S_00405 = "GENERATE SITE DATABASE AS PART OF FORMATION";

    /**
     * Two arguments: site, then the status described as incompatible.
     */
    public static final String S_00406 = "[Server] - Site [%s] generation was canceled because Site Status [%s] is incompatible with the operation";
    public static final String S_00407 = "[Server] - Site [%s] generation started";
    public static final String S_00408 = "[Server] - Cannot start Active Version: Cyvivio database version is higher than current Version - no DB downgrade";
    public static final String S_00409 = "ACTIVATE VERSION [IN THE FRAMEWORK OF SITE WIZARD]";
    public static final String S_00410 = "[Server] - Can not find driver for MS SQL Server";
    public static final String S_00411 = "Connecting to Cyvivio MS SQL Server";
    public static final String S_00412 = "Uploading of template DB file to SQL Server";
    public static final String S_00413 = "Reading aliases from Cyvivio database";
    public static final String S_00414 = "Reading DB backup file info";
    public static final String S_00415 = "[Server] - Connected to Site MS SQL Server database";
    public static final String S_00416 = "[Server] - Site [%s] database generation completed";
    public static final String S_00417 = "[Server] - Site [%s] database generation failed: %s";
    /**
     * Two arguments: site, then the file name. The completion line S_00420 uses the same order.
     */
    public static final String S_00418 = "[Server] - Restoring Site [%s] database from file [%s]...";
    public static final String S_00419 = "[Server] - MS SQL Server restore progress listener started";
    public static final String S_00420 = "[Server] - Restoring Site [%s] database from file [%s] completed";
    public static final String S_00421 = "[Server] - Reading Aliases from Site [%s] database...";
    public static final String S_00422 = "[Server] - Aliases [%s] were read from Site [%s] database";
    public static final String S_00423 = "[Server] - Can not read Aliases from Site [%s] database: %s";
    public static final String S_00424 = "[Server] - Can not start listener for Site [%s] database: %s";
    public static final String S_00425 = "[Server] - File [%s] uploading to Site [%s] database failed: %s";
    public static final String S_00426 = "[Server] - Processing template DB file [%s] for Site [%s]...";
    /**
     * Three arguments: template file, site, then a context text after Context:.
     */
    public static final String S_00427 = "[Server] - Template DB file [%s] for Site [%s] processed. Context: %s";
    public static final String S_00428 = "[Server] - Template DB file [%s] for Site [%s] processing failed: %s";
    public static final String S_00429 = "[Server] - Site [%s] validation was canceled because Site Status is [%s]";
    public static final String S_00430 = "[Server] - Site [%s] validation started";
    public static final String S_00431 = "INVALIDATE SITE GENERATION STATUS AS PART OF FORMATION";
    public static final String S_00432 = "Saving Site name, Host and Storage mappings to Cyvivio database";
    public static final String S_00433 = "Starting agents installation on Hosts";
    public static final String S_00434 = "Starting Version [%s] installation on Site";
    public static final String S_00435 = "Template DB file validation";
    public static final String S_00436 = "Template DB file [%s] does not exist";
    public static final String S_00437 = "MS SQL Server driver validation";
    public static final String S_00438 = "MS SQL Server connection validation";
    /**
     * The escaped backslash prints as one, so the first two arguments are joined by a single
     * backslash. A third argument names the database: a, b and c give Can not connect to SQL
     * Server [a\b], database [c].
     */
    public static final String S_00439 = "Can not connect to SQL Server [%s\\%s], database [%s]";
    public static final String S_00440 = "Cannot find Alias with ID [%s] in database";
    public static final String S_00441 = "[Server] - Add Aliases to Host [%s] failed: %s";
    public static final String S_00442 = "[Server] - Aliases added to Host [%s]";
    public static final String S_00443 = "ADD ALIASES TO HOST";
    public static final String S_00444 = "[Server] - Aliases were updated on Site [%s]";
    public static final String S_00445 = "[Server] - Removing Aliases from Host [%s] failed: %s";
    public static final String S_00446 = "[Server] - Aliases removed from Host [%s]";
    public static final String S_00447 = "REMOVE ALIASES FROM HOST";
    public static final String S_00448 = "RELOADING ALIASES FROM CYVIVIO DATABASE";
    public static final String S_00449 = "UPDATING HOST ALIASES";
    public static final String S_00450 = "[Server] - Updating Aliases on Site [%s] failed: %s";
    public static final String S_00451 = "UNMAP ALIASES";
    public static final String S_00452 = "[Server] - [%s] Aliases unmapped";
    public static final String S_00453 = "[Server] - Unmap [%s] Aliases failed: %s";
    public static final String S_00454 = "Check Cyvivio database [%s] is absent";
    public static final String S_00455 = "Cyvivio database [%s] exists, but you can not overwrite it";
    public static final String S_00456 = "[Server] - Site [%s] validation completed";
    public static final String S_00457 = "[Server] - Site [%s] validation failed: %s";
    public static final String S_00458 = "[Server] - Can not read Site [%s] Cyvivio database version. Check MSSQL Server";
    public static final String S_00459 = "[Server] - Can not connect to MS SQL Server [%s], User [%s]";
    public static final String S_00460 = "[Server] - Selected Deployment Host has not [DSN] tag. The operation will be interrupted";
    public static final String S_00461 = "[Server] - [DSN] did not define for any host. The operation will be interrupted";
    public static final String S_00462 = "START UPGRADE CYVIVIO DATABASE [IN THE FRAMEWORK OF SITE WIZARD]";
    public static final String S_00463 = "[Server] - Started stage [UPGRADE CYVIVIO DATABASE] for Version [%s] in the framework of Site Wizard";
    public static final String S_00464 = "[Server] - UNC Storages [%s] were read from Site [%s] database";

    public static final String S_00465 = "[Server] - Can not read UNC Storages from Site [%s] database: %s";
    public static final String S_00466 = "RELOADING UNC Storages FROM CYVIVIO DATABASE";
    /**
     * Three arguments in order: site, old path, new path. S, p1 and p2 give ... Site [S] updated:
     * old path: [p1], new path: [p2].
     */
    public static final String S_00467 = "[Server] - UNC Storage for Site [%s] updated: old path: [%s], new path: [%s]";
    public static final String S_00468 = "[Server] - UNC Storage update for Site [%s] failed: %s";
    public static final String S_00469 = "Reading UNC Storages from Cyvivio database";
    public static final String S_00470 = "[Server] - Reading UNC Storages from Site [%s] database...";
    public static final String S_00471 = "UPDATE UNC STORAGE PATH";
    public static final String S_00472 = "Please, close Wizard and go to [Version Management] tab";
    public static final String S_00473 = "[Server] - Started stage [INSTALL] for Version [%s] in the framework of Site Wizard";
    public static final String S_00474 = "INSTALL VERSION [IN THE FRAMEWORK OF SITE WIZARD]";
    public static final String S_00475 = "DB data file must have .mdf extension";
    public static final String S_00476 = "DB log file must have .ldf extension";
    public static final String S_00477 = "[Server] - Can not copy file [%s] to repository: %s";
    public static final String S_00478 = "[Server] - File [%s] copied to repository";
    public static final String S_00479= "Checking free disk space on SQL Server";
    public static final String S_00480 = "[Server] - Can not check free disk space for Site [%s] database: %s";
    /**
     * Two arguments: the backup in the first brackets, then the database name after the colon.
     */
    public static final String S_00481 = "Not enough disk space for bkp [%s]  on SQL Server for restoring database : [%s] ";
    public static final String S_00482 = "[Server] - Free disk space for Site [%s] database template uploading enough";
    public static final String S_00483 = "Build Site database with selected collation [%s]";
    public static final String S_00484 = "[Server] - Building Site database with SQL Server collation completed";
    public static final String S_00485 = "[Server] - Created target Site database [%s] on SQL Server";
    public static final String S_00486 = "[Server] - Disabled Foreign Keys on all tables on the target Site database [%s] on SQL Server";
    public static final String S_00487 = "[Server] - Disabled Triggers on all tables on the target Site database [%s] on SQL Server";
    public static final String S_00488 = "[Server] - All data was copied from temporary database [%s] to target database [%s] on SQL Server";
    public static final String S_00489 = "[Server] - Enabled Foreign Keys on all tables on the target Site database [%s] on SQL Server";
    public static final String S_00490 = "[Server] - Enabled Triggers on all tables on the target Site database [%s] on SQL Server";
    public static final String S_00491 = "[Server] - Removed Site temporary database [%s] from SQL Server";
    public static final String S_00492 = "[Server] - Hosts and Aliases were saved to database [%s] on SQL Server";
    public static final String S_00493 = "[Server] - Can not dave Hosts and Aliases to database [%s] on SQL Server: %s";
    public static final String S_00494 = "[Server] - Can not build Site [%s] database with SQL Server collation: %s";
    public static final String S_00495 = "[Server] - Cloning database objects from the temporary database [%s] to target Site database [%s] on SQL Server";
    public static final String S_00496 = "[Server] - Cloning database objects from the temporary database [%s] to target Site database [%s] completed";
    /**
     * Five arguments in order: script, temporary database, target database, exit code, output.
     * Exit code uses %s, so any object, including an Integer, is accepted.
     */
    public static final String S_00497 = "[Server] - Can not create script [%s] for objects cloning from the temporary database [%s] to target Site database [%s]. Exit code: %s, output: %s";
    public static final String S_00498 = "[Server] - Dropped existing database [%s] on SQL Server";
    public static final String S_00499 = "[Server] - Generating DSN [%s] on Site as part of formation";
    /**
     * The DSN name goes first and the error text last, after the warning sentence.
     */
    public static final String S_00500 = "[Server] - Can not create DSN [%s] on Site on formation stage. It can affect on Upgrade Wizard and Data Integrity later: %s";
    public static final String S_00501 = "[Server] - UNC Storages are resetting for Site [%s]...";
    public static final String S_00502 = "RESET UNC STORAGE PATHS";
    public static final String S_00503 = "[Server] - Storage path [%s] not found";
    public static final String S_00504 = "GENERATING CONFIG.INI [IN THE FRAMEWORK OF SITE WIZARD]";
    public static final String S_00505 = "MS SQL Server Data path validation";
    public static final String S_00506 = "Warning! DIS did not find DB DATA path";
    public static final String S_00507 = "MS SQL Server Log path validation";
    public static final String S_00508 = "Warning! DIS did not find DB LOG path";
    public static final String S_00509 = "Create a new Cyvivio Site database [%s]";
    public static final String S_00510 = "[Server] - Created a new Site database [%s] on SQL Server";
    public static final String S_00511 = "[Server] - Can not create a new [%s] database with SQL Server collation: %s";
    public static final String S_00512 = "[Server] - Creation of Site database [%s] completed";
    public static final String S_00513 = "[Server] - Site [%s] has non-permitted Status [%s] for this operation. The operation will be interrupted";
    public static final String S_00514 = "[Server] - Can not remove Storage Unit [%s] from Site [%s]: %s";
    public static final String S_00515 = "[Server] - Can not read Storage Units for Site [%s]: %s";
    public static final String S_00516 = "[Server] - Site [%s] MSSQL database delete failed: %s";
    public static final String S_00517 = "[Server] - Site [%s] Database [%s] removed from MSSQL server";
    public static final String S_00518 = "[Server] - Site name [%s] updated in MSSQL database";
    public static final String S_00519 = "[Server] - Can not update Site name [%s] in MSSQL database: %s";

    public static final String S_00520 = "[Server] - Starting torrent server on path: %s, process can take CPU for torrent file generation";
    public static final String S_00521 = "[Server] - Can not start torrent server on path: %s";

    public static final String S_00522 = "DISCARD CONFIGURATION";
    public static final String S_00523 = "CREATE VERSION INSTALLATION DELAY GROUP [%s]";
    public static final String S_00524 = "UPDATE VERSION INSTALLATION DELAY GROUP [%s]";
    public static final String S_00525 = "DELETE VERSION INSTALLATION DELAY GROUP [%s]";
    public static final String S_00526 = "UPGRADE CYVIVIO DATABASE";
    public static final String S_00527 = "[Server] - Version [%s] does not exist on the host";
    public static final String S_00528 = "[Server] - Can not connect to Amazon S3: %s";
    public static final String S_00529 = "Cyvivio database [%s] not exists and you can not use [Use existing Cyvivio DB] option";

    public static final String S_00530 = "Reading Non-UNC Storages from Cyvivio database";
    public static final String S_00531 = "[Server] - Reading Non-UNC Storages from Site [%s] database...";
    public static final String S_00532 = "[Server] - Non-UNC Storages [%s] were read from Site [%s] database";
    public static final String S_00533 = "[Server] - Can not read Non-UNC Storages from Site [%s] database: %s";
    public static final String S_00534 = "Remove old Hosts from Cyvivio database";
    public static final String S_00535 = "[Server] - Remove old Hosts from Site [%s] database...";
    public static final String S_00536 = "[Server] - Old Hosts were removed from Site [%s] database";
    public static final String S_00537 = "[Server] - Can not remove old Hosts from Site [%s] database: %s";
    public static final String S_00538 = "RELOADING Non-UNC Storages FROM CYVIVIO DATABASE";
    public static final String S_00539 = "[Server] - Non-UNC Storage [%s] for Site [%s] updated";
    public static final String S_00540 = "[Server] - Non-UNC Storage update for Site [%s] failed: %s";
    public static final String S_00541 = "UPDATE Non-UNC STORAGE";
    public static final String S_00542 = "RESET Non-UNC STORAGES";
    public static final String S_00543 = "[Server] - Non-UNC Storages are resetting for Site [%s]...";

    /**
     * The reload-cancel texts from S_00544 to S_00549 all take site then status, like the earlier
     * cancel texts.
     */
    public static final String S_00544 = "[Server] - Reloading UNC Storages for Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00545 = "[Server] - Reloading Non-UNC Storages for Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00546 = "[Server] - Reloading Transfer sessions for Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00547 = "[Server] - Reloading other mapping sources for Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00548 = "[Server] - Reloading Aliases for Site [%s] was canceled because Site Status is [%s]";
    public static final String S_00549 = "[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]";
    /**
     * One argument, the number of hosts, formatted with %s, so any numeric type is accepted.
     */
    public static final String S_00550 = "[Server] - Retry Version installation on [%s] Host(s)";
    public static final String S_00551 = "[Server] - You try to restart Version installation on Hosts, but installation on Site is already finished";
    public static final String S_00552 = "[Server] - Retry Version installation on Host [%s] started";
    public static final String S_00553 = "[Server] - Can not retry Version installation on Hosts: %s";
    /**
     * Host first, then the version found active on it.
     */
    public static final String S_00554 = "[Server] - Host [%s] has wrong Active Version [%s] and was added to queue for silent Version update";
    public static final String S_00555 = "[Server] - Silent Version full repair started";
    public static final String S_00556 = "[Server] - Cleaning Site [%s] database from legacy data after Version [%s] installation and activation";
    public static final String S_00557 = "[Server] - Can not connect to Site [%s] Cyvivio database [%s] for cleaning legacy data: %s";
    /**
     * Three arguments: site, database, error text.
     */
    public static final String S_005571 = "[Server] - Cleaning Site [%s] Cyvivio database [%s] error: %s";
    public static final String S_00558 = "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_SOCIAL_ACCOUNT] is switch off, all legacy Social Account stay in database";
    public static final String S_00559 = "[Server] - Cleaning Cyvivio database: update NameServer list";
    public static final String S_00560 = "[Server] - Cleaning Cyvivio database: delete all MediaInfos";
    /**
     * The escaped quotes print as literal double quotes around Offline. The text has no
     * specifiers.
     */
    public static final String S_005601 = "[Server] - Cleaning Cyvivio database: set all MediaInfos \"Offline\"";
    public static final String S_00561 = "[Server] - Cleaning Cyvivio database: delete all Titles";
    /**
     * The flag names in brackets in the following cleaning texts are fixed text, not specifiers,
     * so these lines take no arguments.
     */
    public static final String S_00562  = "[Server] - Cleaning Cyvivio database: all flags are switch off, all legacy data stays in database";
    public static final String S_00563  = "[Server] - Cleaning Cyvivio database: flag [MEDIA_INFOS] set to \"Do nothing\", all legacy MediaInfos stay in database";
    public static final String S_00564  = "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_TITLES] is switch off, all legacy Titles stay in database";
    public static final String S_00565  = "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_RUNDOWNS] is switch off, all legacy Rundowns stay in database";
    public static final String S_00566  = "[Server] - Cleaning Cyvivio database: flag [WIPE_ALL_CREDENTIALS] is switch off, all legacy Credentials stay in database";
    public static final String S_00567  = "[Server] - Cleaning Cyvivio database: delete all Rundowns";
    public static final String S_00568  = "[Server] - Cleaning Cyvivio database: wipe all Credentials";
    public static final String S_00569 = "[Server] - Cleaning Cyvivio database: flag [RESET_ALL_MTA_AFFINITIES] is switch off, all legacy MTA Affinities stay in database";
    public static final String S_00570 = "[Server] - Cleaning Cyvivio database: delete all Social Media Accounts";
    public static final String S_00571 = "[Server] - Cleaning Cyvivio database: reset all Affinities to MTA";
    public static final String S_00572 = "[Server] - Cleaning Cyvivio database: delete all BrokerJobs";
    public static final String S_00573 = "[Server] - Cleaning Cyvivio database: delete all Pending Heavy Tasks";
    public static final String S_00574 = "[Server] - Cleaning Cyvivio database: delete all BPM Data";
    public static final String S_00575 = "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_JOBS_FROM_BROKER_JOBS] is switch off, all legacy Jobs on JobsBroker stay in database";
    public static final String S_00576 = "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_TASKS_FOR_HEAVY_TASK_SERVER] is switch off, all legacy Tasks for HeavyTaskServer stay in database";
    public static final String S_00577 = "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_BPM_DATA] is switch off, all legacy BPM data stays in database";
    public static final String S_005771 = "[Server] - Cleaning Cyvivio database: delete legacy hosts from database";

    /**
     * One argument, the path, at the end after for.
     */
    public static final String S_00578 = "Create path for storage unit failed.  mkdirs failed for %s";
    public static final String S_00579 = "[Server] - Site deploy canceled: %s";
    public static final String S_00580 = "[Server] - Cyvivio database already cleaned, all legacy data stays in database";
    public static final String S_00581 = "Storage unit [%s] content parsing error";
    public static final String S_00582 = "[Server] - File '%s' is not a Cyvivio Database backup or not compatible with current DIS server version";
    public static final String S_00583 = "UPLOAD Database backup: %s";
    public static final String S_00584 = "[Server] - Cleaning Cyvivio database is interrupted!";
    public static final String S_00585 = "[Server] - Cyvivio database version getting error [%s]";
    public static final String S_00586 = "[Server] - Cyvivio database is not set";
    public static final String S_00587 = "[Server] - Cyvivio DB backup file deleted from repository [%s]";
    public static final String S_00588 = "[Server] - Deletion of Cyvivio DB backup file [%s] from repository failed ";
    public static final String S_00589 = "DELETE CYVIVIO DB BACKUP";
    public static final String S_00590 = "Reading Transfer Sessions from Cyvivio database";
    public static final String S_00591 = "[Server] - Reading Transfer Sessions from Site [%s] database...";

    public static final String S_00592 = "[Server] - Transfer Sessions [%s] were read from Site [%s] database";
    public static final String S_00593 = "[Server] - Can not read Transfer Sessions from Site [%s] database: %s";
    public static final String S_00594 = "[Server] - Transfer Session [%s] for Site [%s] updated";
    public static final String S_00595 = "[Server] - Transfer Session update for Site [%s] failed: %s";
    public static final String S_00596 = "UPDATE TRANSFER SESSION";
    public static final String S_00597 = "RESET TRANSFER SESSIONS";
    public static final String S_00598 = "[Server] - Transfer Session are resetting for Site [%s]...";
    public static final String S_00599 = "RELOADING Transfer Session FROM CYVIVIO DATABASE";
    public static final String S_00600 = "Reading other mapping sources from Cyvivio database";
    public static final String S_00601 = "[Server] - Reading other mapping sources from Site [%s] database...";

    public static final String S_00602 = "[Server] - Other mapping sources [%s] were read from Site [%s] database";
    public static final String S_00603 = "[Server] - Can not read other mapping sources from Site [%s] database: %s";
    public static final String S_00604 = "[Server] - Other mapping source [%s] for Site [%s] updated";
    public static final String S_00605 = "[Server] - Other mapping source update for Site [%s] failed: %s";
    public static final String S_00606 = "UPDATE OTHER MAPPING SOURCES";
    public static final String S_00607 = "RESET OTHER MAPPING SOURCES";
    public static final String S_00608 = "[Server] - Other mapping sources are resetting for Site [%s]...";
    public static final String S_00609 = "RELOADING other mapping sources FROM CYVIVIO DATABASE";
    /**
     * The second specifier is glued to ignored, so the caller passes the negation with its own
     * trailing space. For example, the values x, S and "not " give [Server] - mapping item(s) [x]
     * for Site [S] is not ignored.
     */
    public static final String S_00610 = "[Server] - mapping item(s) [%s] for Site [%s] is %signored";
    public static final String S_00611 = "[Server] - Set(reset) mapping ignore for Site [%s] failed: %s;";
    public static final String S_00612 = "Can not connect to sql server, please check connection settings";
    public static final String S_00613 = "DOWNLOADING AGENT CONFIG.CONF";
    public static final String S_00614 = "[Server] - Site [%s] mapping validation was canceled because Site Status is [%s]";
    public static final String S_00615 = "[Server] - Site [%s] mapping validation failed: [%s]";
    public static final String S_00616 = "Unmapped aliases are present.";
    public static final String S_00617 = "Unmapped storages are present.";
    public static final String S_00618 = "VALIDATE SITE MAPPING AS PART OF FORMATION";
    public static final String S_00619 = "RESUME SITE MAPPING AS PART OF FORMATION";
    public static final String S_00620 = "[Server] - Site [%s] resume mapping was canceled because Site Status is [%s]";
    public static final String S_00621 = "RESUME SITE EDITING AS PART OF FORMATION";
    public static final String S_00622 = "[Server] - Site [%s] resume editing was canceled because Site Status is [%s]";
    /**
     * The {} pair is not a String.format specifier, so String.format prints it literally and
     * ignores the value. The value appears only when the template goes through a formatter that
     * fills {} pairs in order.
     */
    public static final String S_00623 = "Unknown resume wizard action [{}]";
    public static final String S_00624 = "Upgrade wizard can not be launched because Cyvivio database is not set for site [%s]";
    public static final String S_00625 = "Upgrade wizard is not launched. Cyvivio database is up-to-date for site [%s]";
    public static final String S_00626 = "Cyvivio database version getting error for site [%s]: %s";
    public static final String S_00627 = "DIS Db backup is canceled. Backup folder is not set.";
    public static final String S_00628 = "DIS Db backup is completed";
    public static final String S_00629 = "DIS Db backup starting...";
    public static final String S_00630 = "DIS Db restoring from backup starting...";
    public static final String S_00631 = "DIS Db restoring from backup is canceled. Backup folder is not set.";
    public static final String S_00632 = "DIS Db restoring from backup is canceled. Backup list is exceeded";
    public static final String S_00633 = "DIS Db restoring from backup is completed";
    public static final String S_00634 = "Operation is canceled by user";
    /**
     * Two {} pairs, filled in order by a {}-style formatter with the site, then its status.
     * String.format would leave both as literal braces.
     */
    public static final String S_00635 = "Silent installation can not be run for Site [{}] because it status is [{}]. Host(s) return to queue";
    /**
     * The host is followed by a trailing space. The failure form S_00637 takes the host and then a
     * message, separated by one space.
     */
    public static final String S_00636 = "[Server] Executing ZET tool for host: %s ";
    public static final String S_00637 = "[Server] Executing ZET tool failed host: %s %s";
    public static final String S_00638 = "Active version is running on Site [%s]. ZET tool will not be launched";
    public static final String S_00639 = "Site [%s] is reset manually. Previous status is [%s]";
    public static final String S_00640 = "[Server] - Scanning version on Site [%s] was canceled because (running) hosts are absent";
    /**
     * Three arguments: the site, the number of omitted hosts and their listing. S, 2 and h1,h2
     * give DIS agent on running hosts only scan versions. Site [S]. 2 hosts are omitted: h1,h2.
     */
    public static final String S_00641 = "DIS agent on running hosts only scan versions. Site [%s]. %s hosts are omitted: %s";
    public static final String S_00642 = "Scanning version error: %s";
    public static final String S_00643 = "Scanning version error. Site:[%s], Host: [%s], message: %s";
    public static final String S_00644 = "Scanning version is omitted because host status is not RUNNING";
    /**
     * Nine %s arguments must be passed in the order the labels appear: name, user, targetSite,
     * targetHost, sourceIp, tag, version, hotfix, revision. Dropping one shifts later values into
     * the wrong labels, or throws MissingFormatArgumentException if the last is missing.
     */
    public static final String S_00645 = "New Operation. Name: [%s], user: [%s], targetSite: [%s], targetHost: [%s], sourceIp: [%s], tag: [%s], version: [%s}, hotfix: [%s], revision: [%s]";
    /**
     * Ten %s arguments, starting with logLevel and the message text, then the same eight labels as
     * S_00645 in the same order.
     */
    public static final String S_00646 = "DbUserLog: logLevel: [%s], Message: [%s], user: [%s], targetSite: [%s], targetHost: [%s], sourceIp: [%s], tag: [%s], version: [%s}, hotfix: [%s], revision: [%s]";
    public static final String S_00647 = "Wait for restarting DIS Server with new configuration...";
    public static final String S_00648 = "CREATE COPY CONFIG RULE [%s]";
    /**
     * Two arguments printed as [a] -> [b], for example a and b.
     */
    public static final String S_00649 = "UPDATE COPY CONFIG RULE [%s] -> [%s]";
    public static final String S_00650 = "DELETE COPY CONFIG RULE [%s]";
    public static final String S_00651 = "[Server] - Deleting Version [%s] failed: %s";
    public static final String S_00652 = "RESET COPY CONFIG RULES TO DEFAULT";
    public static final String S_00653 = "Cant load SQL server connection driver";
    public static final String S_00654 = "SQL server connection driver is not loaded";
    public static final String S_00655 = "Open SQL connection failed";
    public static final String S_00656 = "DELETE MF SETUP";
    /**
     * The first argument is glued after MF#, so 3, 5 and h1 give [Server] - MF#3 setup for Version
     * [5] is completed on Host [h1]. S_00658 and S_00659 use the same leading MF# argument.
     */
    public static final String S_00657 = "[Server] - MF#%s setup for Version [%s] is completed on Host [%s]";
    public static final String S_00658 = "[Server] - Cannot complete MF#%s setup for Version [%s] on Host [%s]";
    public static final String S_00659 = "[Server] - MF#%s setup for Version %s is absent in repository";
    public static final String S_00660 = "Finished successfully! FAILED status mean version is absent";
    public static final String S_00661 = "%s SELECTED HOSTS";
    /**
     * Three arguments: version, host, then the number after MF# <.
     */
    public static final String S_00662 = "[Server] - Version [%s] on Host [%s] has not MF or MF# < %s";
    /**
     * The MF set from S_00663 to S_00667 mirrors the setup-file check S_00082 to S_00086. The MF
     * number is added as a glued MF#%s argument, so the validator texts take version, number and
     * repository in that order.
     */
    public static final String S_00663 = "CHECKING IF THE MF#%s SETUP FILE IS IN THE REPOSITORY";
    public static final String S_00664 = "[Server Validator] - Setup file for Version [%s] MF#%s found in repository [%s]";
    public static final String S_00665 = "Copy MF setup file to current repository";
    public static final String S_00666 = "[Server Validator] - Cannot find the setup file for Version [%s] MF#%s in repository [%s]";
    public static final String S_00667 = "[Server Validator] - Checking that the setup file for Version [%s] MF#%s is in repository [%s]...";
    /**
     * Two arguments: the operation name, then the version.
     */
    public static final String S_00668 = "[Server] - [%s] operation on Version [%s] is canceled because previous operation on this Version is not finished";
    public static final String S_00669 = "[Server] - Activation of Site [%s] was canceled because Version [%s] does not present on the site";
    public static final String S_00670 = "[Server] - no versions on Site[%s]. Nothing to repair!";
    /**
     * Site first, then version. The site-only form S_00673 takes one argument.
     */
    public static final String S_00672 = "[Server] - Site [%s] Version [%s]. No host can generate artifacts report now";
    public static final String S_00673 = "[Server] - Site [%s]. No host can generate artifacts report now";
    public static final String S_00674 = "CREATE REPORT";
    public static final String S_00675 = "CREATE REPORT(S)";
    public static final String S_00676 = "";

    public static final String S_00677 = "";
    public static final String S_00678 = "";
    public static final String S_00679 = "";



    // AGENT MESSAGES
    public static final String A_00001 = "[Agent] - JMS can not access Queue [%s] on Broker: %s";
    public static final String A_00002 = "[Agent] - MXBean can not access Queue [%s] information: %s";
    public static final String A_00003 = "[Agent] - Cannot find a Queue with the name [%s]";
    public static final String A_00004 = "[Agent] - Start repair validation for Version [%s]...";
    public static final String A_00005 = "[Agent] - Repair validation for Version [%s] was completed";
    public static final String A_00006 = "[Agent] - Start Activate Version...";
    public static final String A_00007 = "[Agent] - Version activated";
    public static final String A_00008 = "[Agent] - Version activation failed";
    public static final String A_00009 = "[Agent] - Start Check Host Compatibility...";
    public static final String A_00010 = "[Agent] - Host Compatibility checked";
    public static final String A_00011 = "[Agent] - Host Compatibility check failed";
    public static final String A_00012 = "[Agent] - Start Check Version [%s] Consistency...";
    public static final String A_00013 = "[Agent] - Check Version [%s] Consistency completed";
    public static final String A_00014 = "[Agent] - Check Version [%s] Consistency failed";
    public static final String A_00015 = "[Agent] - Start Copy Configuration...";
    public static final String A_00016 = "[Agent] - Copy Configuration completed";
    public static final String A_00017 = "[Agent] - Copy Configuration failed";
    public static final String A_00018 = "[Agent] - Start Deactivate Version...";
    public static final String A_00019 = "[Agent] - Version deactivation completed";
    public static final String A_00020 = "[Agent] - Version deactivation failed";
    public static final String A_00021 = "[Agent] - Start Delete Version [%s]...";
    public static final String A_00022 = "[Agent] - Version [%s] deleted";
    public static final String A_00023 = "[Agent] - Delete Version [%s] failed";
    public static final String A_00024 = "[Agent] - Start generate [config.ini] file...";
    public static final String A_00025 = "[Agent] - [config.ini] file generated";
    public static final String A_00026 = "[Agent] - Start generate DSN...";
    public static final String A_00027 = "[Agent] - Start Restore Version Configuration from backup...";
    public static final String A_00028 = "[Agent] - Version Configuration restored from backup";
    public static final String A_00029 = "[Agent] - Restore Version Configuration from backup failed";
    public static final String A_00030 = "[Agent] - Start scanning installed Versions on Host...";
    public static final String A_00031 = "[Agent] - Scanning installed Versions on Host completed";
    public static final String A_00032 = "[Agent] - Start Setting license...";
    public static final String A_00033 = "[Agent] - License set";
    public static final String A_00034 = "[Agent] - Set license failed";
    public static final String A_00035 = "[Agent] - Starting Cyvivio Service...";
    public static final String A_00036 = "[Agent] - Cyvivio Service started";
    /**
     * One argument: the error log text appended after the colon.
     */
    public static final String A_00037 = "[Agent] - Start Cyvivio Service failed. Error log: %s";
    public static final String A_00038 = "[Agent] - Stopping Cyvivio Version...";
    public static final String A_00039 = "[Agent] - Cyvivio Version [%s] stopped";
    public static final String A_00040 = "[Agent] - Stop Cyvivio Version failed";
    public static final String A_00041 = "[Agent] - Version [%s] installed";
    public static final String A_00042 = "[Agent] - Switched to Version [%s]";
    public static final String A_00043 = "[Agent] - Switch Version failed. Returned to Version [%s]";
    public static final String A_00044 = "[Agent] - Cannot create active Version directory: cannot find folder %s";
    /**
     * The user name is the single argument, after User:.
     */
    public static final String A_00045 = "[Agent] - Check User/Password for CyvivioService failed. User: %s";
    public static final String A_00046 = "[Agent] - Cannot create [CyvivioPlus] active Version Junction, an error has occurred";
    public static final String A_00047 = "[Agent] - Cannot create [CyvivioPlusData] active Version Junction, an error has occurred";
    /**
     * The exit code fills %s, so an Integer is accepted as well as a String.
     */
    public static final String A_00048 = "[Agent] - Cannot re-create CyvivioService. Exit code: %s";
    public static final String A_00049 = "[Agent] - Can not delete [%s]. Will try to unlock";
    public static final String A_00050 = "[Agent] - Unlock/delete Folder [%s] failed: %s";
    public static final String A_00051 = "[Agent] - Create Junction [%s] for path [%s] failed: %s";
    public static final String A_00052 = "[Agent] - Start installation of Version [%s]...";
    public static final String A_00053 = "[Agent] - Version [%s] setup process completed";
    public static final String A_00054 = "[Agent] - Start Copy configuration from Version [%s]...";
    public static final String A_00055 = "[Agent] - Run Version [%s] setup failed";
    public static final String A_00056 = "execution of Version Setup failed";
    public static final String A_00057 = "[Agent] - Delete Junction [%s] failed: %s";
    public static final String A_00058 = "[Agent] - Not enough space for Version [%s] installation";
    public static final String A_00059 = "[Agent] - Version [%s] installation exception: %s";
    public static final String A_00060 = "[Agent] - Copy configuration from Version [%s] completed";
    public static final String A_00061 = "[Agent] - Version [%s] installation failed";
    public static final String A_00062 = "[Agent] - Running setup : %s";
    /**
     * Two arguments joined by an arrow: the command, then the exception text.
     */
    public static final String A_00063 = "[Agent] - Exception occurred while executing: %s -> %s";
    /**
     * Three arguments: the command, the exit status and the error text.
     */
    public static final String A_00064 = "[Agent] - Error while executing: %s. ExitStatus = %s. Error: %s";
    public static final String A_00065 = "[Agent] - Command executed: %s";
    public static final String A_00066 = "[Agent] - The downloaded file was not found: %s";
    public static final String A_00067 = "[Agent] - Torrent download failed: %s";
    public static final String A_00068 = "[Agent] - Missing Setup file: %s";
    public static final String A_00069 = "[Agent] - Cannot find the setup file [%s]";
    /**
     * Source path first, then destination. The completion line A_00071 uses the same order inside
     * brackets.
     */
    public static final String A_00070 = "[Agent] - Copying file %s to %s";
    public static final String A_00071 = "[Agent] - File [%s] copied to [%s]";
    public static final String A_00072 = "[Agent] - Compatibility message: %s";
    public static final String A_00073 = "Host is fully compatible";
    public static final String A_00074 = "Incompatible .Net Version";
    /**
     * A_00075 to A_00077 begin with a space and have no tag, so they can follow one another in one
     * compatibility text. A_00076 and A_00077 each take a user name: the value u gives " DIS User
     * [u] does not have sufficient rights".
     */
    public static final String A_00075 = " Incompatible OS Version";
    public static final String A_00076 = " DIS User [%s] does not have sufficient rights";
    public static final String A_00077 = " Cyvivio Service User [%s] does not have sufficient rights";
    public static final String A_00078 = " Host does not have sufficient usable disk space (less than 20%)";

    /**
     * Two arguments: the source configuration version, then the target.
     */
    public static final String A_00079 = "[Agent] - Copy Version Configuration from [%s] to [%s]";
    public static final String A_00080 = "[Agent] - Start Deactivate Version [%s]...";
    public static final String A_00081 = "[Agent] - Version [%s] deactivated";
    /**
     * Version first, then the error text.
     */
    public static final String A_00082 = "[Agent] - Deactivate Version [%s] failed. Error: %s";
    public static final String A_00083 = "[Agent] - Start Delete Version [%s]...";
    public static final String A_00084 = "[Agent] - Version [%s] deleted";
    public static final String A_00085 = "[Agent] - CyvivioPlusData link deleted";
    public static final String A_00086 = "[Agent] - CyvivioPlus link deleted";
    /**
     * One argument, the version that could not be restored.
     */
    public static final String A_00087 = "[Agent] - Switching failed. Returning to Version [%s] also failed. Host is in an unpredictable state";
    public static final String A_00088 = "[Agent] - Directories unlocked by DIS Agent";
    public static final String A_00089 = "[Agent] - Restore Version Configuration from Backup";
    public static final String A_00090 = "[Agent] - Delete folder [%s] failed: %s";
    public static final String A_00091 = "[Agent] - Start Switch Version from [%s] to [%s]...";
    /**
     * A fixed sentence with no specifiers.
     */
    public static final String A_00092 = "[Agent] - Can not rename existing Cyvivio Version directory on the Host. When [Unpack Java] unchecked it can Cyvivio setup hanging";
    public static final String A_00093 = "[Agent] - Switch Version from [%s] to [%s] failed: %s";
    public static final String A_00094 = "[Agent] - Rolling back Switch Version from [%s] to [%s]...";
    public static final String A_00095 = "[Agent] - Version [%s] data backed up successfully";
    public static final String A_00096 = "[Agent] - Backup problem in Version [%s]: %s";
    public static final String A_00097 = "[Agent] - Can not unlock directory [%s]";
    public static final String A_00098 = "[Agent] - CyvivioNameServiceServer Service started";
    public static final String A_00099 = "[Agent] - Start CyvivioNameServiceServer Service failed. Error: %s";
    public static final String A_00100 = "[Agent] - Can not recreate the NameServiceServer. Exit code: %s";
    public static final String A_00101 = "[Agent] - Can not unlock the directory of the Active Version [%s]. Error: %s";
    public static final String A_00102 = "[Agent] - Start Refresh license...";
    public static final String A_00103 = "[Agent] - License refreshed";
    public static final String A_00104 = "[Agent] - Refresh license failed";
    public static final String A_00105 = "[Agent] - Start Delete Version directories...";
    public static final String A_00106 = "[Agent] - Try to abort setup process...";
    public static final String A_00107 = "[Agent] - ActiveX registered";
    public static final String A_00108 = "[Agent] - Start Abort Version Installation...";
    public static final String A_00109 = "[Agent] - Version Installation aborted";
    public static final String A_00110 = "[Agent] - Abort Version Installation failed";
    public static final String A_00111 = "[Agent] - Abort command sent. Waiting...";
    public static final String A_00112 = "[Agent] - ActiveX registering failed";
    public static final String A_00113 = "[Agent] - Could not send the Abort Installation command";
    public static final String A_00114 = "[Agent] - Import Host [%s] was canceled. The Host already belongs to a site";
    public static final String A_00115 = "[Agent] - Repository is accessible from Host";
    public static final String A_00116 = "[Agent] - Cannot rebuild shortcuts";
    public static final String A_00118 = "[Agent] - Cyvivio data folder exists";
    public static final String A_00119 = "[Agent] - DIS User credentials are OK";
    public static final String A_00120 = "[Agent] - Previous symbolic links removed";
    public static final String A_00121 = "[Agent] - A new symbolic link for CyvivioPlus was created";
    public static final String A_00122 = "[Agent] - A new symbolic link for CyvivioPlusData was created";
    public static final String A_00123 = "[Agent] - NameServerService re-created";
    public static final String A_00124 = "[Agent] - CyvivioService re-created";
    public static final String A_00125 = "[Agent] - Shortcuts rebuilt";
    public static final String A_00126 = "[Agent] - All Version processes stopped";
    public static final String A_00127 = "[Agent] - Version directories unlocked";
    public static final String A_00128 = "[Agent] - Symbolik links removed";
    public static final String A_00129 = "[Agent] - Start Update CyvivioService Credentials...";
    public static final String A_00130 = "[Agent] - CyvivioService Credentials updated";
    public static final String A_00131 = "[Agent] - Update CyvivioService Credentials failed";
    public static final String A_00132 = "[Agent] - Exception when reading License Keys: %s";
    /**
     * The license-key texts from A_00133 to A_00137 each take one reason text after Reason:. The
     * saving and copying failures that follow take the error text in the same position.
     */
    public static final String A_00133 = "[Agent] - Client License Keys not found. Reason: %s";
    public static final String A_00134 = "[Agent] - Dispatch License Keys not found. Reason: %s";
    public static final String A_00135 = "[Agent] - OneCut License Keys not found. Reason: %s";
    public static final String A_00136 = "[Agent] - Server License Keys not found. Reason: %s";
    public static final String A_00137 = "[Agent] - WebService License Keys not found. Reason: %s";
    public static final String A_00138 = "[Agent] - Saving Client License Keys failed . Error: %s";
    public static final String A_00139 = "[Agent] - Saving Dispatch License Keys failed . Error: %s";
    public static final String A_00140 = "[Agent] - Saving OneCut License Keys failed . Error: %s";
    public static final String A_00141 = "[Agent] - Saving Server License Keys failed . Error: %s";
    public static final String A_00142 = "[Agent] - Saving WebService License Keys failed . Error: %s";
    public static final String A_00143 = "[Agent] - Fatal problem with Keys Repository: %s";
    public static final String A_00144 = "";
    public static final String A_00145 = "[Agent] - Operation time exceeded [%s] seconds";
    public static final String A_00146 = "[Agent] - Can not copy Client License Keys. Error: %s";
    public static final String A_00147 = "[Agent] - Can not copy Dispatch License Keys. Error: %s";
    public static final String A_00148 = "[Agent] - Can not copy OneCut License Keys. Error: %s";
    public static final String A_00149 = "[Agent] - Can not copy Server License Keys. Error: %s";
    public static final String A_00150 = "[Agent] - Can not copy WebService License Keys. Error: %s";
    /**
     * These key-reading texts have no tag. Only A_00153 and A_00154 take an argument: the key name
     * and the thrown exception respectively.
     */
    public static final String A_00151 = "Can not read key, [CyvivioConfigurations.db] not found";
    public static final String A_00152 = "Key does not exist";
    public static final String A_00153 = "Cannot read key [%s]";
    public static final String A_00154 = "Read operation throw %s";
    public static final String A_00155 = "Key is empty";
    public static final String A_00156 = "[Agent] - CyvivioSetup link deleted";
    public static final String A_00157 = "[Agent] - CyvivioPlusData old style -> new style link deleted";
    /**
     * The escaped backslash prints as one. The text has no specifiers.
     */
    public static final String A_00158 = "[Agent] - Programdata\\CyvivioPlusData deleted";
    public static final String A_00159 = "[Agent] - UpgradeWizard log was cleaned";
    public static final String A_00160 = "[Agent] - Directories renamed";
    /**
     * Two arguments: the directory being renamed, then the target name.
     */
    public static final String A_00161 = "[Agent] - Can not rename active Version directory! %s to %s";
    public static final String A_00162 = "[Agent] - Executing [%s] for Cyvivio Service...";
    public static final String A_00163 = "[Agent] - Executing [%s] for Cyvivio Service is completed";
    /**
     * The time range is fixed text; the constant takes no arguments.
     */
    public static final String A_00164 = "Torrent file for version is missed, regenerating torrent files for repository, operation can take long time, 5-20 min.";
    /**
     * Three arguments: the existing path, then the rename source and target.
     */
    public static final String A_00165 = "[Agent] - Version structure Error! Path %s already exists. %s rename to %s";
    public static final String A_00166 = "[Agent] - Unexpected active version detected!";
    public static final String A_00167 = "[Agent] - isJunction() check exit with exception for %s";
    public static final String A_00168 = "[Agent] - Can not rename Cyvivio Version directories on deactivation";
    public static final String A_00169 = "[Agent] - UpgradeWizard progress listener is started";
    public static final String A_00170 = "[Agent] - UpgradeWizard started";
    public static final String A_00171 = "[Agent] - Deletion of renamed Cyvivio directory [%s] started...";
    public static final String A_00172 = "[Agent] - Deletion of renamed Cyvivio directory [%s] completed";
    /**
     * Two arguments: the detected version, then the name it will be renamed to.
     */
    public static final String A_00173 = "[Agent] - DIS Agent detected Version [%s] which is not registered in DIS. The found installation will be renamed to [%s] and deleted";
    public static final String A_00174 = "[Agent] - Start Data Integrity check";
    public static final String A_00175 = "[Agent] - Data Integrity failed: %s";
    public static final String A_00176 = "[Agent] - Stop CyvivioService after Data Integrity";
    public static final String A_00177 = "[Agent] - Start CyvivioService after Data Integrity";
    public static final String A_00178 = "Starting Data Integrity...";
    public static final String A_00179 = "Attempting to stop Version...";
    public static final String A_00180 = "Restarting CyvivioService after Data Integrity";
    public static final String A_00181 = "Version started on host";
    public static final String A_00182 = "Attempting to start Version...";
    public static final String A_00183 = "[Agent] - DPAutoconfig started";
    public static final String A_00184 = "Cyvivio Galaxy Service on the host";
    public static final String A_00185 = "Cyvivio Galaxy Name Server Service on the host";
    public static final String A_00186 = "[Agent] - Starting upgrade Cyvivio database...";
    public static final String A_00187 = "[Agent] - Upgrade Cyvivio database completed";
    public static final String A_00188 = "[Agent] - Upgrade Cyvivio database failed";
    /**
     * One argument, the DSN name. The created and failed forms A_00190 and A_00191 follow, the
     * latter adding the error text.
     */
    public static final String A_00189 = "[Agent] - DSN [%s] does not exist or configured for other database. Will create...";
    public static final String A_00190 = "[Agent] - DSN [%s] created";
    public static final String A_00191 = "[Agent] - Can not create DSN [%s]: %s";
    public static final String A_00192 = "CyvivioPlusPath %s already exist, skipping setup execution";
    public static final String A_00193 = "Processing [Some upgrade wizard routine. Completion percent is estimated]...";
    public static final String A_00194 = "[Agent] - Cannot create active Version directory: already activated and running, Please stop version first if you want to recreate DS/NS";
    /**
     * One argument, placed before do not stop.
     */
    public static final String A_00195 = "%s do not stop";
    public static final String A_00196 = "System lock {} directory. Please check antivirus/firewall settings. Process pid: {}, name: {}";
    public static final String A_00197 = "Process pid: {}, name: {} need to be killed because it lock folder: {}";
    public static final String A_00198 = "Can not kill process. Pid: %s, name: %s, output: [%s], exception message: [%s]";
    public static final String A_00199 = "Process with pid: {}, name: {} is excluded from killing";
    public static final String A_00200 = "Killing process cmd: {}";
    public static final String A_00201 = "Process has been killed. Pid: {}, name: {}";
    public static final String A_00202 = "Can not kill process. Pid: {}, name: {}, exitCode: {}, output: [{}]";
    public static final String A_00203 = "handle.exe return: {}";
    public static final String A_00204 = "Parse locked pids for directory {}";
    public static final String A_00205 = "Can not delete Galaxy Start Menu Path: {}";
    public static final String A_00206 = "[Agent] activate version failed";
    public static final String A_00207 = "[Agent] Generate config.ini failed";
    /**
     * One argument, the host, appended at the end.
     */
    public static final String A_00208 = "[Agent] Zet tool operation finished on host %s";
    public static final String A_00209 = "Configuring NameServerService and CyvivioService...";
    public static final String A_00210 = "[Agent] - Executing for Cyvivio Service is failed, service is missed";

    /**
     * The private constructor blocks instantiation from outside the class, so the constants are
     * reached only through the class name.
     */
    private DisMsg() {
    }
}
