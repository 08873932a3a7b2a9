package oracle.sqlplus.iplus.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.sqlplus.iplus.core.Settings;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used as the JNI interface to "talk" to SQLPlus.
 * <p>The algorithm is as follows:
 *<ul>
 *<li>Tasks for SQLPlus (C++ code) are queued, such as:<ul>
 * <li>LOGIN, LOGOUT, EXECUTE</ul>
 * <li>Also other housekeeping tasks including:<ul>
 * <li>SET STATE, GET session variables
 * </ul>
 * </ul>
 * These tasks are listed in a task Q.<br>
 * SQLPlus takes the tasks from this Q through consumeTask() and
 * passes its output back through addOutput().<br><br>
 * When a page of output is complete, this class signals that the
 * page is ready.<br>
 * Once there are no more tasks, consumeTask() returns a task of type -1.<br>
 */
public class JNItoSqlPlusBridge {
	
	/**
	 * Page-end and input waits in addOutput park on this monitor, not on this object, so unBlock
	 * can wake them while addOutput still holds this object's monitor.
	 */
	Object lock = new Object();

	static Logger log = Logger.getLogger(JNItoSqlPlusBridge.class.getName());

	/**
	 * The system property picks the native library name; without it "isqlplus" is loaded.
	 */
	final private static String lib = System.getProperty("oracle.sqlplus.iplus.jni.version","isqlplus");

	/**
	 * The data recieved from a page 
	 */
	private StringBuffer buffer = new StringBuffer();
	private int gc ;
	private long gcl ;
	private String inputVariable = "";
	
	//Tasks that have been submitted but not yet exicuted
	private Vector tasks = new Vector();
	//The system variable keys and values each queued task was added with
	private Map taskVariables = new IdentityHashMap();
	private String[] taskArgs;
	
	public static final int TASK_NONE = -1;
	/**
	 * The task id of the Connectt To SQLPlus command
	 */
	public static final int TASK_LOGIN = 0;
	/**
	 * The task id of the Disconnect From SQLPlus command
	 */
	public static final int TASK_LOGOUT = 1;
	/**
	 * The task id of the Execute A Statement command
	 */
	public static final int TASK_EXECUTE = 2;
	/**
	 * The task id of the Get The Next Page of results
	 */
	public static final int TASK_NEXT_PAGE = 3;	
	/**
	 * The task id of the Get System Variables Values command
	 */
	public static final int TASK_GET = 4;	
	/**
	 * The task id of the Set System Variables Value command
	 */
	public static final int TASK_SET = 5;
	/**
	 * The task id of the Alter Password command
	 */
	public static final int TASK_PASSWORD = 6;
	/**
	 * The task id of the Get Script from URL command
	 */
	public static final int TASK_LOAD_URL = 7;
	/**
	 * The task id of the Set System Variables Value command.<br/>These set up the initial state of the SQLPlus object
	 */
	public static final int TASK_SET_STATE = 8;	
	
	/**
	 * Identifies a line of output
	 */
	public static final int AFIFMT_LINE          =   1;
	/**
	 * Identifies that there was an error during the SQLPlus command
	 */
	public static final int AFIFMT_ERROR         =   2;
	/**
	 * Identifies a data set is part of the Help command result
	 */
	public static final int AFIFMT_HELP          =   3;
	/**
	 * Identifies a data set is part of the Connect to SQLPlus result
	 */
	public static final int AFIFMT_BANNER        =   4;
	/**
	 * Identifies a data set is part of the input prompt text
	 */
	public static final int AFIFMT_PROMPT        =   5;
	public static final int AFIFMT_ITRACE        =   6;
	/**
	 * Identifies the end of a page of output; more pages may follow
	 */
	public static final int AFIFMT_IPAGE        =   7;	
	/**
	 * Identifies that there are no more data sets to come back
	 * and put into the resultant page.
	 */
	public static final int AFIFMT_NO_MORE_DATA         =   8;
	/**
	 * Identifies that the Prompt is an enterable value
	 */
	public static final int AFIFMT_INPUT        =   9;	
	/**
	 * identifies that the next input should not be visable
	 */
	public static final int AFIFMT_HIDE        =   10;
	
	//Return types 
	/**
	 * continue after signal that the that the data has been proceesed 
	 */
	public static final int CONTINUE = 0;
	/**
	 * End after signal that the that the data has been proceesed 
	 */	
	public static final int CANCEL = -1;
	
	
	/**
	 * Last status from the native side: an AFIFMT code, or CONTINUE/CANCEL once unBlock,
	 * cancelAddOutput or an error overwrites it.
	 */
	private int dataStatus = CONTINUE ; // in SQLP
	
	/**
	 * Value addOutput hands back; CANCEL tells the native side to stop producing output.
	 */
	private int returnStatus = CANCEL ; //in JCP
	
//System Variables
	public static final int SYS_VAR_APPINFO  =  0;
	public static final int SYS_VAR_ARRAYSIZE  =  1;
	public static final int SYS_VAR_AUTOCOMMIT  =  2;
	public static final int SYS_VAR_AUTOPRINT  =  3;
	public static final int SYS_VAR_AUTORECOVERY  =  4;
	public static final int SYS_VAR_AUTOTRACE_FLAG  =  5;
	public static final int SYS_VAR_AUTOTRACE_EXPLAIN  =  6;
	public static final int SYS_VAR_AUTOTRACE_STATS  =  7;
	public static final int SYS_VAR_BLOCKTERMINATOR  =  8;
	public static final int SYS_VAR_CMDSEP  =  9;
	public static final int SYS_VAR_COLSEP  =  10;
	public static final int SYS_VAR_COMPATIBILITY  =  11;
	public static final int SYS_VAR_CONCAT  =  12;
	public static final int SYS_VAR_COPYCOMMIT  =  13;
	public static final int SYS_VAR_COPYTYPECHECK  =  14;
	public static final int SYS_VAR_DEFINE  =  15;
	public static final int SYS_VAR_DESCRIBE_DEPTH_ALL  =  16;
	public static final int SYS_VAR_DESCRIBE_LINENUM  =  17;
	public static final int SYS_VAR_DESCRIBE_INDENT  =  18;
	public static final int SYS_VAR_ECHO  =  19;
	public static final int SYS_VAR_EMBEDDED  =  20;
	public static final int SYS_VAR_ESCAPE  =  21;
	public static final int SYS_VAR_FEEDBACK  =  22;
	public static final int SYS_VAR_FLAGGER  =  23;
	public static final int SYS_VAR_HEADING  =  24;
	public static final int SYS_VAR_HEADSEP  =  25;
	public static final int SYS_VAR_APPINFO_TEXT  =  26;
	public static final int SYS_VAR_LINESIZE  =  27;
	public static final int SYS_VAR_LOBOFFSET  =  28;
	public static final int SYS_VAR_LOGSOURCE  =  29;
	public static final int SYS_VAR_LONG  =  30;
	public static final int SYS_VAR_LONGCHUNKSIZE  =  31;
	public static final int SYS_VAR_MARKUP_HEAD  =  32;
	public static final int SYS_VAR_MARKUP_BODY  =  33;
	public static final int SYS_VAR_MARKUP_TABLE  =  34;
	public static final int SYS_VAR_MARKUP_ENTMAP  =  35;
	public static final int SYS_VAR_MARKUP_PREFORMAT  =  36;
	public static final int SYS_VAR_NEWPAGE  =  37;
	public static final int SYS_VAR_NULL  =  38;
	public static final int SYS_VAR_NUMFORMAT  =  39;
	public static final int SYS_VAR_NUMWIDTH  =  40;
	public static final int SYS_VAR_PAGESIZE  =  41;
	public static final int SYS_VAR_PAUSE  =  42;
	public static final int SYS_VAR_RECSEP  =  43;
	public static final int SYS_VAR_RECSEPCHAR  =  44;
	public static final int SYS_VAR_SERVER_OUTPUT  =  45;
	public static final int SYS_VAR_SERVER_OUTPUT_SIZE  =  46;
	public static final int SYS_VAR_SERVER_OUTPUT_FORMAT  =  47;
	public static final int SYS_VAR_SQLCASE  =  48;
	public static final int SYS_VAR_SQLPLUSCOMPATIBILITY  =  49;
	public static final int SYS_VAR_SQLTERMINATOR  =  50;
	public static final int SYS_VAR_TIMING  =  51;	
	public static final int SYS_VAR_UNDERLINE  =  52;
	public static final int SYS_VAR_VERIFY  =  53;
	public static final int SYS_VAR_WRAP  =  54;
	public static final int SYS_VAR_XQUERY_BASEURI  =  55;
	public static final int SYS_VAR_XQUERY_CONTEXT  =  56;
	public static final int SYS_VAR_XQUERY_NODEIDENTITY  =  57;
	public static final int SYS_VAR_XQUERY_ORDERING  =  58;
	public static final int SYS_VAR_ALLOW_URL  =  59;
	
	
	// passed to getGc(long) to select the 64-bit context
	public final static long SYS_VAR_LONGTYPE =  1;	

	private int[] systemVariableKeys = new int[0];
	private String[] systemVariableValues = new String[0];
	private String scriptFromURL = "";
	
	private static final String[] NO_TASK_TYPE = {"" + TASK_NONE};


	//Task Controles
	private boolean blocked = false;
	private boolean inputRequired = false;
	private boolean pageIsReady = false;
	private boolean hasNextPage = false;
	private boolean hasError = false;
	private String errorTextKey = null;
	private boolean hasPrompt = false;	// have we got a prompt
	private String promptText = "";	// what does the prompt look like
	private boolean hideText = false;	// should we hide text
	private boolean userInterrupt;

	private int mode = 0;
	public final static String SYS_VAR_VMNAME = System.getProperty("sun.arch.data.model");
	/**
	 * The property must be present; a null value fails class initialization here. The result
	 * decides whether tasks carry gc or gcl as their context.
	 */
	public final static boolean SYS_VAR_PLATFORM64 = SYS_VAR_VMNAME.indexOf("64")>-1;

	
	static {
		if (log.isDebugEnabled())
			log.debug("java.library.path:" + System.getProperty("java.library.path"));
		log.info("Loading "+lib +" library at this time");
			// If the library cannot be loaded the class fails to initialize, so init is never
			// reached.
			System.loadLibrary(lib);
			log.debug("passing init()");
			// Must follow loadLibrary, because config calls the native init.
			config();
	}	
	
	/**
	 * Releases a thread parked in addOutput; keepGoing false makes that addOutput return CANCEL.
	 * blocked is cleared before the notify so a thread that has not yet entered its wait skips it.
	 */
	void unBlock(boolean keepGoing){
		log.debug("unblock()");
		returnStatus = keepGoing?CONTINUE:CANCEL;
		dataStatus = returnStatus;
		blocked = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		log.debug("unblock() done");
	}
	boolean isBlocked(){
		return blocked;
	}
	boolean pageIsReady(){
		return pageIsReady;
	}
	
	boolean hasNextPage(){
		return hasNextPage;
	}
	
	/**
	 * Synchronized, and it keeps this object's monitor while parked on lock, so other synchronized
	 * calls on this object wait until unBlock. Error state is reset on every call, so an error
	 * flag lasts only until the next output arrives.
	 */
	public synchronized int addOutput(String newOutput, int dataStatus) {
		
		log.debug("addOutput::dataStatus="+dataStatus);
		this.dataStatus = dataStatus;
		hasError = false;
		errorTextKey = null;
		try {
			switch (dataStatus) {
			case AFIFMT_LINE:
			case AFIFMT_ERROR:
			case AFIFMT_HELP:
			case AFIFMT_BANNER:
			case AFIFMT_ITRACE:
				buffer.append(newOutput);
				pageNotReady();
				// Set by interrupt(); it is honoured on the next line-type output, which is
				// dropped and answered with CANCEL.
				if(userInterrupt){
					userInterrupt = false;
					returnStatus =CANCEL;
					this.dataStatus = returnStatus;
					clearOutput();
				}else{				
					returnStatus = CONTINUE;
				}
				inputRequired = false;
				break;
			case AFIFMT_NO_MORE_DATA:
				buffer.append(newOutput);
				pageReady();
				hasNextPage = false;
				inputRequired = false;
				returnStatus = CONTINUE;
				if(log.isDebugEnabled())
					log.debug("addOutput(): NO_MORE_DATA called");
				break;
			case AFIFMT_IPAGE:				
				buffer.append(newOutput);
				// Only mode 0 pauses at a page end; other modes run straight through and never
				// mark the page ready.
				if (mode == 0) {
					blocked = true;
					hasNextPage = true;
					pageReady();
				} else {
					blocked = false;
					hasNextPage = false;
					pageNotReady();
				}
				inputRequired = false;
				if(log.isDebugEnabled())
					log.debug("addOutput() AFIFMT_IPAGE: Page end, about to block");
				synchronized (lock) {
					// Checked under the lock, so an unBlock that already ran means no wait at all.
					if (blocked) {
						if(log.isDebugEnabled())
							log.debug("addOutput(): Entering block");
						try {
							lock.wait();
							if(log.isDebugEnabled())
								log.debug("addOutput(): AfterWait");
						} catch (InterruptedException ie) {
							if(log.isDebugEnabled())
								log.debug("addOutput(): Block Interrupted");
						}
					}
				}
				if(log.isDebugEnabled())
					log.debug("addOutput(): Page end unblocked....returnStatus:" + returnStatus);
				break;
			case AFIFMT_INPUT:
				// In mode 0 the call parks until input is supplied; in other modes input is
				// skipped and the input variable is emptied.
				if (mode == 0) {
					blocked = true;
					inputRequired = true;
				} else {
					blocked = false;
					inputRequired = false;
					inputVariable = "";
				}
				hasNextPage = false;
				pageNotReady();
				if(log.isDebugEnabled())
					log.debug("addOutput() AFIFMT_INPUT: Input ...about to block");
				synchronized (lock) {
					if (blocked) {
						if(log.isDebugEnabled())
							log.debug("addOutput():Input Entering block");
						try {
							lock.wait();
						} catch (InterruptedException ie) {
							if(log.isDebugEnabled())
								log.debug("addOutput(): Block Interrupted");
						}
					}
				}
				if(log.isDebugEnabled())
					log.debug("addOutput(): Input...unblocked....returnStatus:"
							+ returnStatus+ "<<<<<<<<<<<<<<<<<<<");
				// Prompt text and hiding apply to one input only; they are reset after release.
				promptText = "";
				hideText = false;
				break;
			case AFIFMT_HIDE:
				hideText = true;
				returnStatus = CONTINUE;
				if(log.isDebugEnabled())
					log.debug("addOutput() AFIFMT_HIDE: NoEcho");				
				break;
			case AFIFMT_PROMPT:
					// Prompt fragments accumulate until the next AFIFMT_INPUT; outside mode 0 they
					// are discarded.
					if(mode == 0){																
						promptText = promptText+newOutput;
					}
					returnStatus = CONTINUE;
					if(log.isDebugEnabled())
						log.debug("addOutput() AFIFMT_PROMPT: Prompt ...appended");
					break;
			default:
				log.fatal("addOutput(): ERROR....unspecificved dataStatus supplied");
				returnStatus = CANCEL; 
				this.dataStatus = returnStatus;
				clearOutput();
				break;
			}
		} catch (OutOfMemoryError oome) {
			log.fatal("addOutput(): ERROR....out of memory error");
			returnStatus = CANCEL;
			this.dataStatus = returnStatus;
			// The page is marked ready so a reader sees the error key, then the partial output is
			// dropped.
			pageReady();
			hasError = true;
			errorTextKey = "scriptExecution.outofmemory.text";
			clearOutput();
			
			System.gc();
		}
		
		return returnStatus;
	}

	String getOutput() {
		return buffer.toString();
	}
	public int getGc(){
		return gc;
	}

	/**
	 * The argument is ignored; this always returns the 64-bit context.
	 */
	public long getGc(long type){
			return gcl;
	}

	void setGc(int newGc){
		gc = newGc;
	}
	void setGc(long newGc){
		gcl = newGc;
	}
	void clearOutput(){
		log.debug("ClearingOutput()");
		buffer = new StringBuffer();//make new buffer
		log.debug("done clearing buffer");
		hasNextPage= false;
		hasPrompt = false;
	}
    native int doTask();
    native long doTask(long context);
    native void terminate(int context);
    native void terminate(long context);
    
    native String getSP2(int context, int index);
    native String getSP2(long context, int index);
    
    native String getConnectedAs(int context);
    native String getConnectedAs(long context);
	
    //////////tasks
	void addTask(int taskId, String[] additionalParams) {		
		// Task layout: [task id, context, extra params...]; for example a URL load gives {"7",
		// context, url}.
		String[] task = new String[additionalParams.length + 2];
		task[0] = taskId + "";
		if(!SYS_VAR_PLATFORM64)
			task[1] = gc+"";	
		else
			task[1] = gcl+"";
		System.arraycopy(additionalParams, 0, task, 2, additionalParams.length);
		addTask(task);
	}
	void addLoadFromURLTask(String url) {
		addTask(TASK_LOAD_URL, new String[] {url});
	}
	void addGetTask(int[] sysVariableKeys) {
		
		// GET and SET keys and values travel in fields; consumeTask puts back the ones each
		// task was added with.
		systemVariableKeys= sysVariableKeys;
		if(!SYS_VAR_PLATFORM64 )
			addTask(new String[] { "" + TASK_GET, gc+"" });
		else
			addTask(new String[] { "" + TASK_GET, gcl+"" });
	}
	void addSetTask(int[] sysVariableKeys, String[] sysVariablesValues) {
		systemVariableKeys = sysVariableKeys;
		systemVariableValues = sysVariablesValues;
		if(!SYS_VAR_PLATFORM64 )
			addTask(new String[] { "" + TASK_SET, gc+"" });
		else
			addTask(new String[] { "" + TASK_SET, gcl+"" });
	}
	private void addTask(String[] task) {
		log.debug("addTask(): hasNextPage=false, pageIsReady=false");
		hasNextPage = false;
		pageNotReady();
		inputRequired = false;
		// A task added while output is still streaming cancels it first, including a one-second
		// pause; not after NO_MORE_DATA, CANCEL or a page end.
		if(canCancelAddOutput()){			
			cancelAddOutput();			
		}
		// Added at the tail and consumed from the head, so the oldest task is consumed first.
		taskVariables.put(task, new Object[] {systemVariableKeys, systemVariableValues});
		tasks.add(task); // put it at the tail of the task Q
	}
	public String[] consumeTask() {
		String[] task = null;
			// An empty queue yields the shared {"-1"} array, TASK_NONE; callers must not modify
			// it.
			if (tasks.isEmpty()) {
				task = NO_TASK_TYPE;
			} else {
				task = (String[]) tasks.remove(0);
				int taskType = Integer.parseInt(task[0]);
				Object[] variables = (Object[]) taskVariables.remove(task);
				if (taskType == TASK_GET || taskType == TASK_SET || taskType == TASK_SET_STATE)
					setSystemVariables((int[]) variables[0], (String[]) variables[1]);
				// Login and password tasks are logged by name only so their arguments stay out of
				// the log.
				if (taskType == TASK_LOGIN || taskType == TASK_PASSWORD)
					log.info("task=" + descTask(taskType));
				else
					log.info("task="+Arrays.asList(task));
				// Arrays.asList is backed by the array, so the nulls are replaced inside task
				// itself even though the result is unused.
				checkAndFixNulls(task);
			}
		log.debug("consumeTask: consumed:" + descTask(Integer.parseInt(task[0])));
		return task;
	}
	
	int peekAtNextTaskType() {
		int type;
			if (!tasks.isEmpty()) {
				type = Integer.parseInt(peekAtNextTask()[0]);
			} else {
				type = TASK_NONE;
			}
		return type;
	}
	String[] peekAtNextTask() {
			if (!tasks.isEmpty()) {
				return (String[]) tasks.elementAt(0);
			} else {
				return NO_TASK_TYPE;
			}
	}
	private String descTask(int taskId) {
		String desc = "";
		switch (taskId) {
		case TASK_NONE:
			desc = "TASK_NONE";
			break;
		case TASK_LOGIN:
			desc = "TASK_LOGIN";
			break;
		case TASK_LOGOUT:
			desc = "TASK_LOGOUT";
			break;
		case TASK_EXECUTE:
			desc = "TASK_EXECUTE";
			break;
		case TASK_NEXT_PAGE:
			desc = "TASK_NEXT_PAGE";
			break;
		case TASK_PASSWORD:
			desc = "TASK_PASSWORD";
			break;
		case TASK_LOAD_URL:
			desc = "TASK_LOAD_URL";
			break;
		default:
			desc = "UNKNOWN TASK";
		}
		return desc;
	}
	public String getInputVariable() {
		return inputVariable;
	}
	public void setSystemVariables(int[] keys, String[] values){
		systemVariableKeys = keys;
		systemVariableValues = values;		
	}
	public void setScriptFromURL(String script){
		scriptFromURL = script;
	}
	public  String getScriptFromURL(){
		return scriptFromURL;
	}
	public String[] getSystemVariableValues() {
		return systemVariableValues;
	}
	public int[] getSystemVariableKeys() {
		return systemVariableKeys;
	}
	public boolean isInputRequired() {
		return inputRequired;
	}
	public void setInputVariable(String input) {
		log.debug("setInputVariable");
		inputVariable = input;
	}
	public String getInputPrompt() {
		return promptText;
	}
	public void interrupt(boolean interrupt){
		if(log.isDebugEnabled())
			log.debug("userInterrupt(): "+interrupt);
		// Buffered output is dropped at once; the flag itself is consumed by the next line-type
		// output in addOutput.
		userInterrupt = interrupt;
		buffer = new StringBuffer();
	}

	/**
	 * init is only called from the static scope.
	 */
	private static native void init(String[] config);
	  private static void config(){
		  ArrayList configList = new ArrayList(Settings.connectIdList);
		  configList.add(0,Boolean.toString(Settings.allowURL));
		  // Inserted at index 0 after allowURL, so the order is [allowUserMarkup, allowURL as
		  // "true"/"false", connect ids...]; two ids give four entries.
		  configList.add(0,Settings.allowUserMarkup);
		  // Sized exactly, so toArray fills this array rather than allocating another.
		  String[] config = new String[Settings.connectIdList.size()+2];
		  config = (String[])configList.toArray(config);
		  if (log.isDebugEnabled()) {				
			for (int i =0; i< config.length; i++){
					log.debug("Config[" + i + "]: " + config[i]);
				}
		}
		  init(config);
	  }

	public boolean getHideText() {
		return hideText;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int newMode) {
		log.debug("newMode="+newMode);
		mode = newMode;
	}
	public boolean hasError() {
		return hasError;
	}

	public String getErrorTextKey() {
		return errorTextKey;
	}
	/**
	 * False once output is complete, cancelled, or paused at a page end; CANCEL and TASK_NONE
	 * share the value -1.
	 */
	public boolean canCancelAddOutput(){
		if( dataStatus != AFIFMT_NO_MORE_DATA
				&& dataStatus != CANCEL
				&& dataStatus != AFIFMT_IPAGE ){
			return true;
		}else{
			return false;
		}
	}
	void pageReady(){
		pageIsReady = true;
	}
	void pageNotReady(){
		pageIsReady = false;
	}
	void cancelAddOutput(){
		returnStatus = JNItoSqlPlusBridge.CANCEL;
		dataStatus = returnStatus;
		try{
				// Pause before the buffer is cleared; an interruption of the sleep is logged and
				// the buffer is still cleared.
				Thread.sleep(1000);
		}catch (Exception e){
			log.error(e.getMessage());
		}
		clearOutput();
	}


	public void debug(String text) {
		log.debug("JNI:" + text);
	}

	public void info(String text) {
		log.info("JNI:" + text);
	}

	public void warn(String text) {
		log.warn("JNI:" + text);
	}

	public void error(String text) {
		log.error("JNI:" + text);
	}

	public void fatal(String text) {
		log.fatal("JNI:" + text);
	}

	public boolean isLoggingEnabled() {
		return (!(Logger.getRootLogger().getLevel()==Level.OFF));
	}
	
	private String[] checkAndFixNulls(String[] task){
		List l = Arrays.asList(task);
		Collections.replaceAll(l, null, "");
		task = (String[])l.toArray(new String[l.size()]);
		return task;		
	}
}
