/*
 * Stand-in for the native engine that JNItoSqlPlusBridge loads. The real engine is a whole host
 * program that can't be had here; this is not it. It keeps a small fixed table of sessions with
 * their system variables, remembers each user's password from the first login, loads scripts from
 * URLs through java.net.URL and runs two script commands, PROMPT and ACCEPT, through the bridge's
 * callbacks, so that the Java side can be built, run and tested. The Maven build compiles it into
 * target/libisqlplus.so.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include "oracle_sqlplus_iplus_jni_JNItoSqlPlusBridge.h"

#define J(name) JNICALL Java_oracle_sqlplus_iplus_jni_JNItoSqlPlusBridge_##name
#define C(name) oracle_sqlplus_iplus_jni_JNItoSqlPlusBridge_##name
#define SESSIONS 64
#define DEFINES 32
#define SYS_VARS 60

typedef struct {
	int open, connected, defines;
	char user[64], connectId[64];
	char vars[SYS_VARS][128];
	char names[DEFINES][32], values[DEFINES][128];
} Session;

static Session sessions[SESSIONS];

/* There is no account store: a user's password is the one given at the first login. */
static struct {
	char user[64], password[64];
} accounts[SESSIONS];

/* [allowUserMarkup, allowURL, connect ids...], as config() hands them to init */
static char *config[16];
static int configured;

/* The stand-in's own messages, by number, as getSP2 gives them */
static const char *messages[] = {
	"",
	"a user name is needed",
	"unknown connect identifier",
	"not connected",
	"unknown command",
	"no free session",
	"unknown system variable",
	"markup may not be set",
	"wrong password",
	"the new password is empty",
	"loading from a URL is not allowed",
	"cannot read the URL",
	"password changed",
};
#define MESSAGES (int) (sizeof messages / sizeof *messages)

enum { ADD_OUTPUT, CONSUME_TASK, SET_GC_INT, SET_GC_LONG, GET_INPUT, LOGGING, INFO, ERROR,
	GET_KEYS, GET_VALUES, SET_VARIABLES, SET_SCRIPT, METHODS };
static const char *methods[METHODS][2] = {
	{"addOutput", "(Ljava/lang/String;I)I"}, {"consumeTask", "()[Ljava/lang/String;"},
	{"setGc", "(I)V"}, {"setGc", "(J)V"}, {"getInputVariable", "()Ljava/lang/String;"},
	{"isLoggingEnabled", "()Z"}, {"info", "(Ljava/lang/String;)V"}, {"error", "(Ljava/lang/String;)V"},
	{"getSystemVariableKeys", "()[I"}, {"getSystemVariableValues", "()[Ljava/lang/String;"},
	{"setSystemVariables", "([I[Ljava/lang/String;)V"}, {"setScriptFromURL", "(Ljava/lang/String;)V"},
};
static jmethodID ids[METHODS];

/* A malloc'ed copy of a Java string, "" for null; the local reference is let go. */
static char *copy(JNIEnv *env, jobject string) {
	if (!string)
		return strdup("");
	const char *utf = (*env)->GetStringUTFChars(env, string, NULL);
	char *result = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, string, utf);
	(*env)->DeleteLocalRef(env, string);
	return result;
}

static int out(JNIEnv *env, jobject self, const char *text, int kind) {
	jstring string = (*env)->NewStringUTF(env, text);
	int status = (*env)->CallIntMethod(env, self, ids[ADD_OUTPUT], string, kind);
	(*env)->DeleteLocalRef(env, string);
	return status;
}

static void say(JNIEnv *env, jobject self, int level, const char *text) {
	if (!(*env)->CallBooleanMethod(env, self, ids[LOGGING]))
		return;
	jstring string = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, self, ids[level], string);
	(*env)->DeleteLocalRef(env, string);
}

static void message(int n, char *text, size_t size) {
	snprintf(text, size, "SP2-%04d: %s", n, messages[n]);
}

/* message n as a line, followed by detail when there is one */
static void messageLine(int n, const char *detail, char *line, size_t size) {
	message(n, line, size);
	size_t length = strlen(line);
	snprintf(line + length, size - length, "%s%s\n", *detail ? ": " : "", detail);
}

static int fail(JNIEnv *env, jobject self, int n, const char *detail) {
	char line[1024];
	messageLine(n, detail, line, sizeof line);
	return out(env, self, line, C(AFIFMT_ERROR));
}

static Session *find(jlong context) {
	return context > 0 && context <= SESSIONS && sessions[context - 1].open ? &sessions[context - 1] : NULL;
}

static void connectedAs(Session *session, char *text, size_t size) {
	if (!session || !session->connected)
		*text = 0;
	else
		snprintf(text, size, "%s%s%s", session->user, *session->connectId ? "@" : "", session->connectId);
}

static const char *defined(Session *session, const char *name, size_t length) {
	for (int i = 0; i < session->defines; i++)
		if (strlen(session->names[i]) == length && !strncasecmp(session->names[i], name, length))
			return session->values[i];
	return NULL;
}

static void define(Session *session, const char *name, const char *value) {
	char *old = (char *) defined(session, name, strlen(name));
	if (!old && session->defines < DEFINES) {
		snprintf(session->names[session->defines], sizeof session->names[0], "%s", name);
		old = session->values[session->defines++];
	}
	if (old)
		snprintf(old, sizeof session->values[0], "%s", value);
}

/* text with each &name replaced by the value accepted for it, and a newline */
static void substitute(Session *session, const char *text, char *line, size_t size) {
	size_t n = 0;
	while (*text && n + 2 < size) {
		size_t length = 1;
		while (*text == '&' && (isalnum((unsigned char) text[length]) || text[length] == '_'))
			length++;
		const char *value = *text == '&' ? defined(session, text + 1, length - 1) : NULL;
		if (value) {
			snprintf(line + n, size - n - 1, "%s", value);
			n = strlen(line);
			text += length;
		} else
			line[n++] = *text++;
		line[n] = 0;
	}
	strcpy(line + n, "\n");
}

/* text without its leading and trailing blanks */
static char *trim(char *text) {
	while (isspace((unsigned char) *text))
		text++;
	for (char *end = text + strlen(text); end > text && isspace((unsigned char) end[-1]); )
		*--end = 0;
	return text;
}

static int isWord(const char *text, const char *word) {
	size_t length = strlen(word);
	return !strncasecmp(text, word, length) && (!text[length] || isspace((unsigned char) text[length]));
}

/* The account of user, made with password when there is none yet; NULL when the table is full. */
static char *account(const char *user, const char *password) {
	for (int i = 0; i < SESSIONS; i++)
		if (!*accounts[i].user || !strcmp(accounts[i].user, user)) {
			if (!*accounts[i].user) {
				snprintf(accounts[i].user, sizeof accounts[i].user, "%s", user);
				snprintf(accounts[i].password, sizeof accounts[i].password, "%s", password);
			}
			return accounts[i].password;
		}
	return NULL;
}

static int login(JNIEnv *env, jobject self, jlong *context, char **params) {
	char *user = params[0], *password = params[1], *connectId = params[2], text[256], who[160];
	int known = configured <= 2;
	for (int i = 2; i < configured; i++)
		known |= !strcmp(config[i], connectId);
	Session *session = find(*context);
	for (int i = 0; !session && i < SESSIONS; i++)
		if (!sessions[i].open)
			session = &sessions[i];
	int refused = !*user ? 1 : !known ? 2 : !session ? 5 : 0;
	char *remembered = refused ? NULL : account(user, password);
	if (remembered && strcmp(remembered, password))
		refused = 8;
	if (refused) {
		snprintf(text, sizeof text, "login refused: %s@%s", user, connectId);
		say(env, self, ERROR, text);
		return fail(env, self, refused, refused == 2 ? connectId : "");
	}
	if (!session->open)
		strcpy(session->vars[C(SYS_VAR_PAGESIZE)], "14");
	session->open = session->connected = 1;
	snprintf(session->user, sizeof session->user, "%s", user);
	snprintf(session->connectId, sizeof session->connectId, "%s", connectId);
	*context = session - sessions + 1;
	(*env)->CallVoidMethod(env, self, ids[SET_GC_INT], (jint) *context);
	(*env)->CallVoidMethod(env, self, ids[SET_GC_LONG], *context);
	connectedAs(session, who, sizeof who);
	snprintf(text, sizeof text, "login %s", who);
	say(env, self, INFO, text);
	snprintf(text, sizeof text, "Connected as %s\n", who);
	return out(env, self, text, C(AFIFMT_BANNER));
}

/* Sends a line, then a page end after every PAGESIZE lines. */
static int sendLine(JNIEnv *env, jobject self, Session *session, int *lines, const char *line, int kind) {
	int status = out(env, self, line, kind), size = atoi(session->vars[C(SYS_VAR_PAGESIZE)]);
	if (status != C(CANCEL) && size > 0 && ++*lines % size == 0)
		status = out(env, self, "", C(AFIFMT_IPAGE));
	return status;
}

/* ACCEPT name [PROMPT text] [HIDE] */
static int accept(JNIEnv *env, jobject self, Session *session, char *command) {
	char name[32] = "";
	int skipped = 0;
	sscanf(command, "%31s %n", name, &skipped);
	char *text = command + skipped;
	size_t length = strlen(text);
	int hide = length >= 4 && !strcasecmp(text + length - 4, "HIDE") && (length == 4 || isspace((unsigned char) text[length - 5]));
	if (hide)
		text[length - 4] = 0;
	text = trim(text);
	if (isWord(text, "PROMPT"))
		text = trim(text + 6);
	int status = out(env, self, text, C(AFIFMT_PROMPT));
	if (status != C(CANCEL) && hide)
		status = out(env, self, "", C(AFIFMT_HIDE));
	if (status != C(CANCEL))
		status = out(env, self, "", C(AFIFMT_INPUT));
	if (status != C(CANCEL)) {
		char *value = copy(env, (*env)->CallObjectMethod(env, self, ids[GET_INPUT]));
		define(session, name, value);
		free(value);
	}
	return status;
}

static int execute(JNIEnv *env, jobject self, Session *session, char *script) {
	int status = C(CONTINUE), lines = 0;
	for (char *line = script, *next; line && status != C(CANCEL); line = next) {
		next = strchr(line, '\n');
		if (next)
			*next++ = 0;
		line = trim(line);
		if (!*line)
			continue;
		if (isWord(line, "PROMPT")) {
			char text[4096];
			substitute(session, trim(line + 6), text, sizeof text);
			status = sendLine(env, self, session, &lines, text, C(AFIFMT_LINE));
		} else if (isWord(line, "ACCEPT"))
			status = accept(env, self, session, line + 6);
		else {
			char text[1024];
			messageLine(4, line, text, sizeof text);
			status = sendLine(env, self, session, &lines, text, C(AFIFMT_ERROR));
		}
	}
	return status;
}

static int getVariables(JNIEnv *env, jobject self, Session *session) {
	jintArray keys = (*env)->CallObjectMethod(env, self, ids[GET_KEYS]);
	int count = (*env)->GetArrayLength(env, keys);
	jint *key = (*env)->GetIntArrayElements(env, keys, NULL);
	jobjectArray values = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++) {
		jstring value = (*env)->NewStringUTF(env, key[i] >= 0 && key[i] < SYS_VARS ? session->vars[key[i]] : "");
		(*env)->SetObjectArrayElement(env, values, i, value);
		(*env)->DeleteLocalRef(env, value);
	}
	(*env)->ReleaseIntArrayElements(env, keys, key, JNI_ABORT);
	(*env)->CallVoidMethod(env, self, ids[SET_VARIABLES], keys, values);
	return C(CONTINUE);
}

static int setVariables(JNIEnv *env, jobject self, Session *session) {
	jintArray keys = (*env)->CallObjectMethod(env, self, ids[GET_KEYS]);
	jobjectArray values = (*env)->CallObjectMethod(env, self, ids[GET_VALUES]);
	int count = (*env)->GetArrayLength(env, keys), status = C(CONTINUE);
	if ((*env)->GetArrayLength(env, values) < count)
		count = (*env)->GetArrayLength(env, values);
	jint *key = (*env)->GetIntArrayElements(env, keys, NULL);
	for (int i = 0; i < count && status != C(CANCEL); i++) {
		char number[16], *value = copy(env, (*env)->GetObjectArrayElement(env, values, i));
		snprintf(number, sizeof number, "%d", key[i]);
		if (key[i] < 0 || key[i] >= SYS_VARS)
			status = fail(env, self, 6, number);
		else if (key[i] >= C(SYS_VAR_MARKUP_HEAD) && key[i] <= C(SYS_VAR_MARKUP_PREFORMAT) && !strcmp(config[0], "none"))
			status = fail(env, self, 7, number);
		else
			snprintf(session->vars[key[i]], sizeof session->vars[0], "%s", value);
		free(value);
	}
	(*env)->ReleaseIntArrayElements(env, keys, key, JNI_ABORT);
	return status;
}

static int changePassword(JNIEnv *env, jobject self, Session *session, char **params) {
	char *password = session && session->connected ? account(session->user, "") : NULL, line[256];
	int refused = !password ? 3 : strcmp(password, params[0]) ? 8 : !*params[1] ? 9 : 0;
	if (refused)
		return fail(env, self, refused, "");
	snprintf(password, sizeof accounts[0].password, "%s", params[1]);
	messageLine(12, "", line, sizeof line);
	return out(env, self, line, C(AFIFMT_LINE));
}

/* The whole text behind a URL, read through java.net.URL; NULL, with an exception pending, when it can't be read. */
static jstring readUrl(JNIEnv *env, const char *spec) {
	jclass urlClass = (*env)->FindClass(env, "java/net/URL"), scannerClass = (*env)->FindClass(env, "java/util/Scanner");
	jstring string = (*env)->NewStringUTF(env, spec), charset = (*env)->NewStringUTF(env, "UTF-8"), all = (*env)->NewStringUTF(env, "(?s).*");
	jobject url = (*env)->NewObject(env, urlClass, (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V"), string);
	jobject in = url ? (*env)->CallObjectMethod(env, url, (*env)->GetMethodID(env, urlClass, "openStream", "()Ljava/io/InputStream;")) : NULL;
	if (!in)
		return NULL;
	jobject scanner = (*env)->NewObject(env, scannerClass, (*env)->GetMethodID(env, scannerClass, "<init>", "(Ljava/io/InputStream;Ljava/lang/String;)V"), in, charset);
	jstring text = (*env)->CallObjectMethod(env, scanner, (*env)->GetMethodID(env, scannerClass, "findWithinHorizon", "(Ljava/lang/String;I)Ljava/lang/String;"), all, 0);
	(*env)->CallVoidMethod(env, scanner, (*env)->GetMethodID(env, scannerClass, "close", "()V"));
	return text;
}

static int loadUrl(JNIEnv *env, jobject self, const char *spec) {
	if (strcmp(config[1], "true"))
		return fail(env, self, 10, "");
	jstring text = readUrl(env, spec);
	if (!text) {
		(*env)->ExceptionClear(env);
		return fail(env, self, 11, spec);
	}
	(*env)->CallVoidMethod(env, self, ids[SET_SCRIPT], text);
	return C(CONTINUE);
}

static int perform(JNIEnv *env, jobject self, int type, jlong *context, char **params) {
	Session *session = find(*context);
	char text[64];
	switch (type) {
	case C(TASK_LOGIN):
		return login(env, self, context, params);
	case C(TASK_LOGOUT):
		if (session)
			session->connected = 0;
		return C(CONTINUE);
	case C(TASK_EXECUTE):
		return session && session->connected ? execute(env, self, session, params[0]) : fail(env, self, 3, "");
	case C(TASK_NEXT_PAGE):
		return C(CONTINUE);
	case C(TASK_GET):
		return session ? getVariables(env, self, session) : fail(env, self, 3, "");
	case C(TASK_SET):
	case C(TASK_SET_STATE):
		return session ? setVariables(env, self, session) : fail(env, self, 3, "");
	case C(TASK_PASSWORD):
		return changePassword(env, self, session, params);
	case C(TASK_LOAD_URL):
		return loadUrl(env, self, params[0]);
	default:
		snprintf(text, sizeof text, "unknown task %d", type);
		say(env, self, ERROR, text);
		return C(CONTINUE);
	}
}

/* Takes tasks [task id, context, params...] until TASK_NONE; a task queued with context 0 before a
 * login opened a session runs in that session. Gives back the last context. */
static jlong run(JNIEnv *env, jobject self, jlong context) {
	for (;;) {
		jobjectArray given = (*env)->CallObjectMethod(env, self, ids[CONSUME_TASK]);
		int count = (*env)->GetArrayLength(env, given);
		char *task[5] = {"", "", "", "", ""};
		for (int i = 0; i < count && i < 5; i++)
			task[i] = copy(env, (*env)->GetObjectArrayElement(env, given, i));
		(*env)->DeleteLocalRef(env, given);
		int type = atoi(task[0]);
		if (type != C(TASK_NONE)) {
			if (atoll(task[1]))
				context = atoll(task[1]);
			if (perform(env, self, type, &context, task + 2) != C(CANCEL))
				out(env, self, "", C(AFIFMT_NO_MORE_DATA));
		}
		for (int i = 0; i < count && i < 5; i++)
			free(task[i]);
		if (type == C(TASK_NONE))
			return context;
	}
}

static void end(jlong context) {
	Session *session = find(context);
	if (session)
		memset(session, 0, sizeof *session);
}

static jstring sp2(JNIEnv *env, int n) {
	char text[256];
	message(n, text, sizeof text);
	return (*env)->NewStringUTF(env, n > 0 && n < MESSAGES ? text : "");
}

static jstring connectedAsString(JNIEnv *env, jlong context) {
	char text[256];
	connectedAs(find(context), text, sizeof text);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void J(init)(JNIEnv *env, jclass bridge, jobjectArray given) {
	for (int i = 0; i < METHODS; i++)
		ids[i] = (*env)->GetMethodID(env, bridge, methods[i][0], methods[i][1]);
	for (configured = 0; configured < (*env)->GetArrayLength(env, given) && configured < 16; configured++)
		config[configured] = copy(env, (*env)->GetObjectArrayElement(env, given, configured));
}

JNIEXPORT jint J(doTask__)(JNIEnv *env, jobject self) {
	return (jint) run(env, self, 0);
}

JNIEXPORT jlong J(doTask__J)(JNIEnv *env, jobject self, jlong context) {
	return run(env, self, context);
}

JNIEXPORT void J(terminate__I)(JNIEnv *env, jobject self, jint context) {
	end(context);
}

JNIEXPORT void J(terminate__J)(JNIEnv *env, jobject self, jlong context) {
	end(context);
}

JNIEXPORT jstring J(getSP2__II)(JNIEnv *env, jobject self, jint context, jint n) {
	return sp2(env, n);
}

JNIEXPORT jstring J(getSP2__JI)(JNIEnv *env, jobject self, jlong context, jint n) {
	return sp2(env, n);
}

JNIEXPORT jstring J(getConnectedAs__I)(JNIEnv *env, jobject self, jint context) {
	return connectedAsString(env, context);
}

JNIEXPORT jstring J(getConnectedAs__J)(JNIEnv *env, jobject self, jlong context) {
	return connectedAsString(env, context);
}
