/*
 * Replacement of the native part of the "dorvoza" library (libdorvoza.so), whose source is not in
 * the tree: the JNI side of dorvoza.Database and dorvoza.Stmt over SQLite with SpatiaLite, the
 * RTreeIntersects R*Tree callback, and the PROJ file finder of org.rennetor.Proj4FileFinder.
 * Built by the Maven build with gcc against Debian's libsqlite3 and libspatialite.
 * dumpShp writes shapefiles with SpatiaLite's dump_shapefile.
 * Native methods of CacheDatabase, RasterDatabase and VectorDatabase have no body here.
 */
#include <jni.h>
#include <sqlite3.h>
#include <spatialite.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* What Database.handle points to: the connection and its SpatiaLite cache. */
typedef struct {
	sqlite3 *db;
	void *cache;
} conn;

static jlong get_handle(JNIEnv *env, jobject obj) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "handle", "J");
	return (*env)->GetLongField(env, obj, f);
}

static void set_handle(JNIEnv *env, jobject obj, jlong h) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "handle", "J");
	(*env)->SetLongField(env, obj, f, h);
}

static sqlite3 *get_db(JNIEnv *env, jobject obj) {
	conn *c = (conn *) (intptr_t) get_handle(env, obj);
	return c ? c->db : NULL;
}

static sqlite3_stmt *get_stmt(JNIEnv *env, jobject obj) {
	return (sqlite3_stmt *) (intptr_t) get_handle(env, obj);
}

/* Throws dorvoza.Exception with the given UTF-16 message. */
static void throw_msg16(JNIEnv *env, const void *msg) {
	const jchar *m = msg;
	jsize n = 0;
	while (m[n]) n++;
	jclass cls = (*env)->FindClass(env, "dorvoza/Exception");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
	jobject ex = (*env)->NewObject(env, cls, ctor, (*env)->NewString(env, m, n));
	(*env)->Throw(env, ex);
}

/* Throws SQLite's message for the connection (or for the code when there is none). */
static void throw_db(JNIEnv *env, sqlite3 *db, int rc) {
	if (db) {
		throw_msg16(env, sqlite3_errmsg16(db));
	} else {
		jclass cls = (*env)->FindClass(env, "dorvoza/Exception");
		(*env)->ThrowNew(env, cls, sqlite3_errstr(rc));
	}
}

/* pkid MATCH RTreeIntersects(minx, miny, maxx, maxy): the R*Tree box (xmin, xmax, ymin, ymax)
 * meets the rectangle. */
static int rtree_intersects(sqlite3_rtree_geometry *g, int n, sqlite3_rtree_dbl *c, int *res) {
	if (g->nParam != 4 || n != 4) return SQLITE_ERROR;
	double *p = g->aParam;
	*res = !(c[0] > p[2] || c[1] < p[0] || c[2] > p[3] || c[3] < p[1]);
	return SQLITE_OK;
}

JNIEXPORT void JNICALL Java_dorvoza_Database__1open(JNIEnv *env, jobject obj, jstring jpath, jint mode) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
	sqlite3 *db = NULL;
	int rc = sqlite3_open_v2(path, &db, mode, NULL);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (rc != SQLITE_OK) {
		throw_db(env, db, rc);
		sqlite3_close(db);
		return;
	}
	conn *c = malloc(sizeof(conn));
	c->db = db;
	c->cache = spatialite_alloc_connection();
	spatialite_init_ex(db, c->cache, 0);
	sqlite3_rtree_geometry_callback(db, "RTreeIntersects", rtree_intersects, NULL);
	set_handle(env, obj, (jlong) (intptr_t) c);
}

JNIEXPORT void JNICALL Java_dorvoza_Database__1close(JNIEnv *env, jobject obj) {
	conn *c = (conn *) (intptr_t) get_handle(env, obj);
	if (!c) return;
	/* Statements left open keep the connection until they are closed. */
	sqlite3_close_v2(c->db);
	spatialite_cleanup_ex(c->cache);
	free(c);
	set_handle(env, obj, 0);
}

JNIEXPORT void JNICALL Java_dorvoza_Database__1exec(JNIEnv *env, jobject obj, jstring jsql, jobject cb) {
	sqlite3 *db = get_db(env, obj);
	const char *sql = (*env)->GetStringUTFChars(env, jsql, 0);
	int rc = sqlite3_exec(db, sql, NULL, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, jsql, sql);
	if (rc != SQLITE_OK) throw_db(env, db, rc);
}

JNIEXPORT jlong JNICALL Java_dorvoza_Database_last_1insert_1rowid(JNIEnv *env, jobject obj) {
	return sqlite3_last_insert_rowid(get_db(env, obj));
}

JNIEXPORT jint JNICALL Java_dorvoza_Database_last_1error(JNIEnv *env, jobject obj) {
	return sqlite3_errcode(get_db(env, obj));
}

JNIEXPORT jstring JNICALL Java_dorvoza_Database_error_1message(JNIEnv *env, jobject obj) {
	const jchar *m = sqlite3_errmsg16(get_db(env, obj));
	jsize n = 0;
	while (m[n]) n++;
	return (*env)->NewString(env, m, n);
}

/* Writes the table as a shapefile set with SpatiaLite's dump_shapefile; geomType "NULL" lets it take
 * the type from geometry_columns. DBF widths come from the data: the field sizes are not applied. */
JNIEXPORT jint JNICALL Java_dorvoza_Database_dumpShp(JNIEnv *env, jobject obj, jstring jtable, jstring jcol,
		jstring jpath, jstring jcharset, jstring jgtype, jobjectArray fields) {
	const char *table = (*env)->GetStringUTFChars(env, jtable, 0);
	const char *col = (*env)->GetStringUTFChars(env, jcol, 0);
	const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
	const char *charset = (*env)->GetStringUTFChars(env, jcharset, 0);
	const char *gtype = (*env)->GetStringUTFChars(env, jgtype, 0);
	char err[1024] = "";
	int rows = 0;
	int ret = dump_shapefile(get_db(env, obj), (char *) table, (char *) col, (char *) path, (char *) charset,
			strcmp(gtype, "NULL") == 0 ? NULL : (char *) gtype, 0, &rows, err);
	if (!ret) fprintf(stderr, "dumpShp %s: %s\n", table, err);
	(*env)->ReleaseStringUTFChars(env, jtable, table);
	(*env)->ReleaseStringUTFChars(env, jcol, col);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	(*env)->ReleaseStringUTFChars(env, jcharset, charset);
	(*env)->ReleaseStringUTFChars(env, jgtype, gtype);
	return ret;
}

/* Compiles the first statement of sql into stmt (skipping empty ones) and keeps the rest of the
 * text in stmt.tail. */
static void compile(JNIEnv *env, sqlite3 *db, jstring jsql, jobject stmt) {
	jsize len = (*env)->GetStringLength(env, jsql);
	const jchar *sql = (*env)->GetStringChars(env, jsql, 0);
	const jchar *pos = sql, *end = sql + len;
	sqlite3_stmt *st = NULL;
	int rc = SQLITE_OK;
	while (!st && pos < end) {
		const void *tail = NULL;
		rc = sqlite3_prepare16_v2(db, pos, (int) ((end - pos) * sizeof(jchar)), &st, &tail);
		if (rc != SQLITE_OK) break;
		pos = tail ? (const jchar *) tail : end;
	}
	if (rc != SQLITE_OK) {
		(*env)->ReleaseStringChars(env, jsql, sql);
		throw_db(env, db, rc);
		return;
	}
	jstring rest = (*env)->NewString(env, pos, (jsize) (end - pos));
	(*env)->ReleaseStringChars(env, jsql, sql);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, stmt), "tail", "Ljava/lang/String;");
	(*env)->SetObjectField(env, stmt, f, rest);
	set_handle(env, stmt, (jlong) (intptr_t) st);
}

JNIEXPORT void JNICALL Java_dorvoza_Database_stmt_1prepare(JNIEnv *env, jobject obj, jstring jsql, jobject stmt) {
	compile(env, get_db(env, obj), jsql, stmt);
}

JNIEXPORT jboolean JNICALL Java_dorvoza_Stmt_prepare(JNIEnv *env, jobject obj) {
	sqlite3_stmt *st = get_stmt(env, obj);
	if (!st) return JNI_FALSE;
	sqlite3 *db = sqlite3_db_handle(st);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "tail", "Ljava/lang/String;");
	jstring tail = (*env)->GetObjectField(env, obj, f);
	sqlite3_finalize(st);
	set_handle(env, obj, 0);
	compile(env, db, tail, obj);
	if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
	return get_stmt(env, obj) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dorvoza_Stmt_step(JNIEnv *env, jobject obj) {
	sqlite3_stmt *st = get_stmt(env, obj);
	int rc = sqlite3_step(st);
	if (rc == SQLITE_ROW) return JNI_TRUE;
	if (rc == SQLITE_DONE) return JNI_FALSE;
	throw_db(env, st ? sqlite3_db_handle(st) : NULL, rc);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_close(JNIEnv *env, jobject obj) {
	sqlite3_stmt *st = get_stmt(env, obj);
	if (!st) return;
	sqlite3_finalize(st);
	set_handle(env, obj, 0);
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_reset(JNIEnv *env, jobject obj) {
	sqlite3_reset(get_stmt(env, obj));
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_clear_1bindings(JNIEnv *env, jobject obj) {
	sqlite3_clear_bindings(get_stmt(env, obj));
}

static void check_bind(JNIEnv *env, sqlite3_stmt *st, int rc) {
	if (rc != SQLITE_OK) throw_db(env, st ? sqlite3_db_handle(st) : NULL, rc);
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_bind__II(JNIEnv *env, jobject obj, jint pos, jint v) {
	sqlite3_stmt *st = get_stmt(env, obj);
	check_bind(env, st, sqlite3_bind_int(st, pos, v));
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_bind__IJ(JNIEnv *env, jobject obj, jint pos, jlong v) {
	sqlite3_stmt *st = get_stmt(env, obj);
	check_bind(env, st, sqlite3_bind_int64(st, pos, v));
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_bind__ILjava_lang_String_2(JNIEnv *env, jobject obj, jint pos, jstring v) {
	sqlite3_stmt *st = get_stmt(env, obj);
	if (!v) {
		check_bind(env, st, sqlite3_bind_null(st, pos));
		return;
	}
	jsize n = (*env)->GetStringLength(env, v);
	const jchar *s = (*env)->GetStringChars(env, v, 0);
	int rc = sqlite3_bind_text16(st, pos, s, (int) (n * sizeof(jchar)), SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, v, s);
	check_bind(env, st, rc);
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_bind__I_3B(JNIEnv *env, jobject obj, jint pos, jbyteArray v) {
	sqlite3_stmt *st = get_stmt(env, obj);
	if (!v) {
		check_bind(env, st, sqlite3_bind_null(st, pos));
		return;
	}
	jsize n = (*env)->GetArrayLength(env, v);
	jbyte *b = (*env)->GetByteArrayElements(env, v, 0);
	int rc = sqlite3_bind_blob(st, pos, b, n, SQLITE_TRANSIENT);
	(*env)->ReleaseByteArrayElements(env, v, b, JNI_ABORT);
	check_bind(env, st, rc);
}

JNIEXPORT void JNICALL Java_dorvoza_Stmt_bind__I(JNIEnv *env, jobject obj, jint pos) {
	sqlite3_stmt *st = get_stmt(env, obj);
	check_bind(env, st, sqlite3_bind_null(st, pos));
}

JNIEXPORT jint JNICALL Java_dorvoza_Stmt_column_1count(JNIEnv *env, jobject obj) {
	return sqlite3_column_count(get_stmt(env, obj));
}

static jstring text16(JNIEnv *env, const void *t) {
	if (!t) return NULL;
	const jchar *m = t;
	jsize n = 0;
	while (m[n]) n++;
	return (*env)->NewString(env, m, n);
}

JNIEXPORT jstring JNICALL Java_dorvoza_Stmt_column_1name(JNIEnv *env, jobject obj, jint col) {
	return text16(env, sqlite3_column_name16(get_stmt(env, obj), col));
}

JNIEXPORT jint JNICALL Java_dorvoza_Stmt_column_1type(JNIEnv *env, jobject obj, jint col) {
	return sqlite3_column_type(get_stmt(env, obj), col);
}

JNIEXPORT jint JNICALL Java_dorvoza_Stmt_column_1int(JNIEnv *env, jobject obj, jint col) {
	return sqlite3_column_int(get_stmt(env, obj), col);
}

JNIEXPORT jlong JNICALL Java_dorvoza_Stmt_column_1long(JNIEnv *env, jobject obj, jint col) {
	return sqlite3_column_int64(get_stmt(env, obj), col);
}

JNIEXPORT jdouble JNICALL Java_dorvoza_Stmt_column_1double(JNIEnv *env, jobject obj, jint col) {
	return sqlite3_column_double(get_stmt(env, obj), col);
}

JNIEXPORT jstring JNICALL Java_dorvoza_Stmt_column_1string(JNIEnv *env, jobject obj, jint col) {
	sqlite3_stmt *st = get_stmt(env, obj);
	const void *t = sqlite3_column_text16(st, col);
	if (!t) return NULL;
	return (*env)->NewString(env, t, sqlite3_column_bytes16(st, col) / sizeof(jchar));
}

JNIEXPORT jbyteArray JNICALL Java_dorvoza_Stmt_column_1bytes(JNIEnv *env, jobject obj, jint col) {
	sqlite3_stmt *st = get_stmt(env, obj);
	if (sqlite3_column_type(st, col) == SQLITE_NULL) return NULL;
	const void *b = sqlite3_column_blob(st, col);
	int n = sqlite3_column_bytes(st, col);
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, b);
	return a;
}

/* The PROJ file finder: one registered folder, in which files are looked up by name. */
static char *finder_folder = NULL;

JNIEXPORT void JNICALL Java_org_rennetor_Proj4FileFinder_registerFileFinder(JNIEnv *env, jclass cls, jstring jpath) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, 0);
	free(finder_folder);
	finder_folder = strdup(path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL Java_org_rennetor_Proj4FileFinder_unregisterFileFinder(JNIEnv *env, jclass cls) {
	free(finder_folder);
	finder_folder = NULL;
}

/* The full path of the file in the registered folder; the bare name when it is not there. */
JNIEXPORT jstring JNICALL Java_org_rennetor_Proj4FileFinder_findFilePath(JNIEnv *env, jclass cls, jstring jname) {
	if (!finder_folder) return jname;
	const char *name = (*env)->GetStringUTFChars(env, jname, 0);
	size_t n = strlen(finder_folder) + strlen(name) + 2;
	char *path = malloc(n);
	snprintf(path, n, "%s/%s", finder_folder, name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	jstring result = access(path, F_OK) == 0 ? (*env)->NewStringUTF(env, path) : jname;
	free(path);
	return result;
}
